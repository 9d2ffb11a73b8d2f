/** A tap on the status panel's frame hides the quick menu while the hero's state bit 11 is set, else shows it; no line of the client says what the menu holds. */
public final class QuickMenu {
    /**
     * Both methods do nothing, so a tap on the frame changes nothing.
     */
    static void hide() {
    }

    static void show() {
    }
}
