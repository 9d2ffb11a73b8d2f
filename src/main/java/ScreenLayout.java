/** The x of the minus buttons of the spirit screen's point rows (the plus buttons sit at the right edge). */
public final class ScreenLayout {
    /**
     * A fixed x in pixels; the plus buttons do not use it.
     */
    static final int minusButtonX = 22;
}
