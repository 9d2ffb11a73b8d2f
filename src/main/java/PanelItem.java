public final class PanelItem {
    String label;

    String value;

    byte iconIndex;

    byte iconSet;

    boolean scaleW;

    int count;

    byte scaleH;
}
