/**
 * Decodes a reply body that the server sent with flag 0: run-length encoded, as pairs of
 * (count, byte), count 1..255.
 */
public final class PacketCodec {

    static byte[] decode(byte[] data) {
        int size = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            size += data[i] & 0xFF;
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            for (int n = data[i] & 0xFF; n > 0; n--) {
                out[pos++] = data[i + 1];
            }
        }
        return out;
    }
}
