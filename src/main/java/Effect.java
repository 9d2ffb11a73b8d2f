public final class Effect {
    static Object[] presets;

    static void drawFrame(ItemData a0, int a1, int a2, int a3) {
    }

    static boolean isDone(Object a0, int[] a1) {
        return false;
    }

    static void apply(ItemData a0, short[] a1, short a2) {
    }

    static void draw(ItemData a0, int a1, int a2) {
    }

    static void drawAnimation(Object a0, int a1, int a2, int[] a3, boolean a4) {
    }

    static void drawPreview(Object a0, int a1, int a2, Object a3, boolean a4, int[] a5) {
    }

    static void drawSprite(Object a0, int a1, int a2) {
    }

    static void init() {
    }

    static boolean isFinished(Object a0, Object a1) {
        return false;
    }

    static void nextFrame(Object a0, int[] a1) {
    }

    static void restart(Object a0, Object a1, short a2) {
    }
}
