public final class ScreenLayout {
    static int iconX;
}
