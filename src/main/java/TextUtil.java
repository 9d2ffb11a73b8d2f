/**
 * The delimiter is the two characters '/' and 'n', not the newline character.
 */
public final class TextUtil {
    // the line break of the server's texts, as PathFinder.wrapText reads it
    static final String delimiter = "/n";
}
