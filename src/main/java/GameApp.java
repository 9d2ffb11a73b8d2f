import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends MIDlet {

    private GameCanvas canvas;

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        } else {
            GameCanvas.showCanvas(this.canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }

    /** A payment by phone starts: the form of the phone number (ActionScreen mode 34, S:16012). */
    static void startPayment() {
        GameCanvas.instance.openMenu((byte) 34);
    }

    /** The payment is given up: its form closes, back to the game. */
    static void stopPayment() {
        GameCanvas.showCanvas(GameCanvas.instance);
    }
}
