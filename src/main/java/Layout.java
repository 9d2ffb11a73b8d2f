public final class Layout {
    static int listTop;

    static int rowHitHeight;

    static int rowSpacing;
}
