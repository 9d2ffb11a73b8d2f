import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound, through MIDP's media API: the sounds are MIDI files /snd/<n>.mid in the jar.
 * The answer to the start's music question (Settings.MUSIC) turns it on or off; the volume
 * setting (Settings.VOLUME: 0 quiet, 1 medium, 2 loud) sets the player's VolumeControl.
 */
public final class SoundPlayer {

    /** The VolumeControl level of each volume setting. */
    private static final int[] LEVELS = {30, 60, 100};

    /** The player of the sound playing last, null before any. */
    private Player player;
    /** The VolumeControl level given to the last sound. */
    private int volume;

    int getLevel() {
        // This returns the raw setting, which play uses as an index into LEVELS. A value outside 0
        // to 2 throws, the catch turns it into silence.
        return Settings.values[Settings.VOLUME];
    }

    /** Plays sound n when the music is on, at the volume of the setting. */
    void play(int sound) {
        if (Settings.values[Settings.MUSIC] == 0) {
            return;
        }
        try {
            // The last sound is closed first, so only one player holds the device at a time.
            stop();
            InputStream in = getClass().getResourceAsStream("/snd/" + sound + ".mid");
            // A missing sound file plays nothing, and the last sound is already stopped.
            if (in == null) {
                return;
            }
            this.player = Manager.createPlayer(in, "audio/midi");
            // The player must be realized before getControl, since an unrealized player cannot
            // give its controls.
            this.player.realize();
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            this.volume = LEVELS[getLevel()];
            // Without a VolumeControl the sound plays at the device's own volume.
            if (control != null) {
                control.setLevel(this.volume);
            }
            this.player.start();
        } catch (Exception e) {
            // Any failure closes the half-built player, so none is left open.
            stop();
        }
    }

    /** Stops and lets go of the sound playing. */
    void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /** The music question is answered (or the music row changed): keeps the answer; off stops the sound. */
    void setMusic(boolean on) {
        Settings.values[Settings.MUSIC] = on ? 1 : 0;
        // The answer is saved before anything stops, so it holds on the next start.
        Settings.save();
        if (!on) {
            stop();
        }
    }
}
