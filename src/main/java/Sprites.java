/** The avatar views of the comparison screen: the hero's model per style and its effect. */
public final class Sprites {
    /** The hero's animation per style (0 male, 1 female); Effect.init fills it. */
    static ItemData[] models = new ItemData[2];

    /** Draws an avatar effect (9009 + n) under the avatar's feet, on the frame counter. */
    static void drawEffect(ItemData effect, int x, int y) {
        // No state is kept here; the frame drawn follows the frame counter.
        Effect.draw(effect, x, y);
    }

    /** Steps the avatar's state (drawn by GameCanvas.drawAvatar) for the next frame. */
    static void nextFrame(ItemData model, int[] state) {
        // The state array is changed in place, so the caller must keep the same array between
        // frames.
        Effect.nextFrame(model, state);
    }
}
