import java.io.UnsupportedEncodingException;

/** The client's wire encoding: strings go out as UTF-8 bytes, each frame body carries a checksum. */
public final class TextCodec {

    static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** 31-based rolling hash of the bytes, as the server checks it. */
    static int checksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum = 31 * sum + (data[i] & 0xFF);
        }
        return sum;
    }
}
