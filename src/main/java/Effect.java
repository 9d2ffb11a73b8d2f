import javax.microedition.lcdui.Graphics;

/**
 * Draws and steps animations (ItemData). Actors and effects are drawn with their feet, the
 * bottom centre of the frame, at (x, y); drawSprite draws from the top left corner. Shared
 * animations (markers, NPCs, effects) run on the game's frame counter; an actor's own
 * animation runs on its state int[] {sequence, tick} (see ItemData), stepped by nextFrame.
 * Every method does nothing (or answers "done") for a null animation.
 */
public final class Effect {
    /** The hero's animation per style (0 male, 1 female), for the new-character preview. */
    static ItemData[] presets = new ItemData[2];

    private static final int FEET = Graphics.BOTTOM | Graphics.HCENTER;

    /** Loads the hero's animations into presets and Sprites.models. */
    static void init() {
        for (int i = 0; i < presets.length; ++i) {
            presets[i] = GameCanvas.loadAnimation(ItemData.HERO + i);
            Sprites.models[i] = presets[i];
        }
    }

    /** Draws a sequence of a shared animation (an NPC's, an object's) on the frame counter. */
    static void drawFrame(ItemData anim, int x, int y, int sequence) {
        if (anim != null) {
            anim.drawFrame(GameCanvas.canvasGraphics, anim.sequenceOf(sequence), anim.stepAt(GameCanvas.frameCounter), x, y, false, FEET);
        }
    }

    /** Draws the first sequence of a shared animation (the map marker) on the frame counter. */
    static void draw(ItemData anim, int x, int y) {
        drawFrame(anim, x, y, 0);
    }

    /** Draws the first sequence of an animation from its top left corner (the title effect). */
    static void drawSprite(ItemData anim, int x, int y) {
        if (anim != null) {
            anim.drawFrame(GameCanvas.canvasGraphics, 0, anim.stepAt(GameCanvas.frameCounter), x, y, false, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws an actor's animation at its state; mirror when it faces left. */
    static void drawAnimation(ItemData anim, int x, int y, int[] state, boolean mirror) {
        if (anim != null) {
            anim.drawFrame(GameCanvas.canvasGraphics, anim.sequenceOf(state[0]), anim.stepAt(state[1]), x, y, mirror, FEET);
        }
    }

    /** Steps an actor's state by one tick; the sequence starts again after its last step. */
    static void nextFrame(ItemData anim, int[] state) {
        if (anim != null && ++state[1] >= anim.length()) {
            state[1] = 0;
        }
    }

    /** Whether the state is at the last tick of its sequence. */
    static boolean isDone(ItemData anim, int[] state) {
        return anim == null || state[1] >= anim.length() - 1;
    }

    /** Starts a state (short[] {sequence, tick, ...}) on the first sequence at a step. */
    static void apply(ItemData anim, short[] state, short step) {
        state[0] = 0;
        state[1] = (short) (anim == null ? 0 : step % anim.steps * anim.delay);
    }

    /**
     * Draws a character preview at its state and steps it; it stays on its last step until
     * restarted. The style is already chosen by the animation, so appearance is not needed.
     */
    static void drawPreview(ItemData anim, int x, int y, int[] state, boolean mirror, int[] appearance) {
        if (anim != null) {
            drawAnimation(anim, x, y, state, mirror);
            if (state[1] < anim.length() - 1) {
                ++state[1];
            }
        }
    }

    /** Whether a preview has played to its end. */
    static boolean isFinished(ItemData anim, int[] state) {
        return isDone(anim, state);
    }

    /** Plays a preview again after a pause of some game frames. */
    static void restart(ItemData anim, int[] state, short pause) {
        state[1] = -pause;
    }
}
