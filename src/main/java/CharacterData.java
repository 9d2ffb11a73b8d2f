import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** State of the character panel (screen 30) kept between frames. */
public final class CharacterData {
    // the tab of the panel; tabs other than 0 are server windows
    static int selectedTab;

    static boolean tabLocked;

    // a row of the spirit screen was picked by a tap
    static boolean changed;

    /** "+value" in small digits, the points a stat gains. */
    static void drawIncrement(int x, int y, int value) {
        Image digits = GameCanvas.getIconImage(40);
        BaseScreen.drawChar('+', x, y, Graphics.TOP | Graphics.RIGHT);
        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, value, x, y, digits.getWidth() / 10, Graphics.TOP | Graphics.LEFT);
    }
}
