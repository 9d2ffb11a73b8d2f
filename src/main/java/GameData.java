public final class GameData {
    /** Packet 9100 (i16 length, the bytes): no line of the client says what the bytes hold, so they are dropped. */
    static void load(byte[] data) {
    }
}
