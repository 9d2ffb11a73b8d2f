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

    static void startPayment() {
    }

    static void stopPayment() {
    }
}
