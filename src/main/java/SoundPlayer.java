/** The game's sound: its volume level (0 quiet, 1 medium, 2 loud). */
public final class SoundPlayer {

    private int level = 1;

    int getLevel() {
        return this.level;
    }

    void play(int sound) {
    }
}
