/** Row positions of the settings lists and the login panel's options. */
public final class Layout {
    static final int listTop = 45;

    static final int rowHitHeight = GameCanvas.charHeight + 2;

    static final int rowSpacing = 20;
}
