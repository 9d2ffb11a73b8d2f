public final class GameData {
    static void load(byte[] a0) {
    }
}
