public final class Geometry {
    static boolean contains(int a0, int a1, int a2, int a3, short a4, short a5) {
        return false;
    }

    static int indexOf(int a0, int[] a1) {
        return 0;
    }

    static String replaceAll(String a0, Object a1, String a2) {
        return null;
    }
}
