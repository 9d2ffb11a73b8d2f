import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation, as GameCanvas.loadAnimation(id) returns it: frames of one size in a grid,
 * one row per sequence (an action: 0 stand, 1 walk, 2 attack, 3 hit, 4 run, 5 die for
 * actors; one row for effects), one column per step. Art faces right; it is mirrored for
 * actors facing left.
 *
 * The frame size and the number of sequences and steps follow from the id (see load); the
 * art is the PNG "/anim/<id>.png" when the jar has one (its grid gives the sequences and
 * steps), otherwise the frames are blank: the animation has its size and timing but draws
 * nothing.
 *
 * A playing animation keeps its state in an int[2] (or short[]) owned by the caller:
 * [0] the sequence, [1] the tick within it (step = tick / delay; negative = waiting on
 * step 0). Effect steps and draws it.
 */
public final class ItemData {
    /** The hero's animation: HERO + style (0 male, 1 female). */
    static final int HERO = 1000;

    /** Width and height of one frame. */
    final short frameWidth;
    final short frameHeight;
    /** Rows of the grid. */
    final byte sequences;
    /** Columns of the grid. */
    final byte steps;
    /** Game frames each step is shown. */
    final byte delay;
    /** The grid; null when the frames are blank. */
    final Image strip;

    private ItemData(int frameWidth, int frameHeight, int sequences, int steps, int delay, Image strip) {
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
        this.sequences = (byte) sequences;
        this.steps = (byte) steps;
        this.delay = (byte) delay;
        this.strip = strip;
    }

    /**
     * The animation with this id, or null when there is none. Frame size, sequences, steps
     * and delay by id: 500-999 title effects (530) 160x60, 1x4; 1000-1999 hero 32x48, 6x2;
     * 3000-3999 status effects (3030) 32x32, 1x4; 4000-4999 monsters (4000 + n) 32x32, 6x2;
     * 5000-5999 NPCs (5000 + sprite) 32x48, 1x2; 6000-6999 map markers (6003) 16x16, 1x4;
     * 9000-9999 avatar effects (9009 + n) 64x32, 1x4. Other ids, among them the tileset
     * ids 0-127, have no animation.
     */
    static ItemData load(int id) {
        int width;
        int height;
        int sequences = 1;
        int steps = 4;
        int delay = 3;
        switch (id / 1000) {
            case 0:
                if (id < 500) {
                    return null;
                }
                width = 160;
                height = 60;
                break;
            case 1:
                width = 32;
                height = 48;
                sequences = 6;
                steps = 2;
                delay = 4;
                break;
            case 3:
                width = 32;
                height = 32;
                break;
            case 4:
                width = 32;
                height = 32;
                sequences = 6;
                steps = 2;
                delay = 4;
                break;
            case 5:
                width = 32;
                height = 48;
                steps = 2;
                delay = 6;
                break;
            case 6:
                width = 16;
                height = 16;
                break;
            case 9:
                width = 64;
                height = 32;
                break;
            default:
                return null;
        }

        Image strip = GraphicsUtil.loadImage("/anim/" + id + ".png");
        if (strip != null && strip.getWidth() >= width && strip.getHeight() >= height) {
            steps = strip.getWidth() / width;
            sequences = strip.getHeight() / height;
        } else {
            strip = null;
        }
        return new ItemData(width, height, sequences, steps, delay, strip);
    }

    /** Ticks one pass of a sequence lasts. */
    final int length() {
        return this.steps * this.delay;
    }

    /** The sequence drawn for a wanted one: the first when there is no such row. */
    final int sequenceOf(int sequence) {
        return sequence >= 0 && sequence < this.sequences ? sequence : 0;
    }

    /** The step shown at a tick of a sequence. */
    final int stepAt(int tick) {
        return tick <= 0 ? 0 : tick / this.delay % this.steps;
    }

    /** Draws one frame; anchor as Graphics anchors. */
    final void drawFrame(Graphics g, int sequence, int step, int x, int y, boolean mirror, int anchor) {
        if (this.strip != null) {
            // 2 = Sprite.TRANS_MIRROR
            GraphicsUtil.drawRegion(g, this.strip, step * this.frameWidth, sequence * this.frameHeight, this.frameWidth, this.frameHeight, mirror ? 2 : 0, x, y, anchor);
        }
    }
}
