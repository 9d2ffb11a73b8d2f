public final class Geometry {
    /** Whether the point px, py lies in the rectangle at x, y of that width and height. */
    static boolean contains(int px, int py, int x, int y, short width, short height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** The index of value in values, -1 if it is not there. */
    static int indexOf(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The text with every occurrence of from replaced by to (CLDC's String has no such replace). */
    static String replaceAll(String text, String from, String to) {
        for (int at = text.indexOf(from); at != -1; at = text.indexOf(from, at + to.length())) {
            text = text.substring(0, at) + to + text.substring(at + from.length());
        }
        return text;
    }
}
