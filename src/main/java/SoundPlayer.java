public final class SoundPlayer {
    int getLevel() {
        return 0;
    }

    void play(int a0) {
    }
}
