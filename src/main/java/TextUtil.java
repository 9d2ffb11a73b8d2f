public final class TextUtil {
    static String delimiter;

    static Object formatText(String a0) {
        return null;
    }
}
