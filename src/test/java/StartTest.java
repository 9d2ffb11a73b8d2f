/*
 * Starts the Emulator client and walks it through screens 13, 1 and 112 by key presses, checking
 * that music is on after the first FIRE and how the soft key moves the character screen's two
 * cursors.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGoesFromSplashThroughMusicQuestionToTheTitleMenu() throws Exception {
        Emulator client = Emulator.start();
        client.waitForScreen(13, 15000);
        client.press(Emulator.FIRE);
        client.waitForScreen(1, 5000);
        assertEquals(Boolean.TRUE, client.get("GameCanvas", "musicOn"));

        client.press(Emulator.DOWN);
        assertEquals(1, client.canvas("characterScreen", "cursor"));
        // With cursor at 1, RIGHT_SOFT sets subCursor to 1 and puts cursor back to 0, asserted
        // with no wait; a second RIGHT_SOFT, RIGHT and FIRE then must reach screen 112.
        client.press(Emulator.RIGHT_SOFT);
        assertEquals(1, client.canvas("characterScreen", "subCursor"));
        assertEquals(0, client.canvas("characterScreen", "cursor"));
        client.press(Emulator.RIGHT_SOFT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.waitForScreen(112, 5000);
    }
}
