public final class Sprites {
    static Object[] models;

    static void drawEffect(Object a0, int a1, int a2) {
    }

    static void applyModel(Object a0, Object a1) {
    }
}
