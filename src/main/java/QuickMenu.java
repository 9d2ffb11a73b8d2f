public final class QuickMenu {
    static void hide() {
    }

    static void show() {
    }
}
