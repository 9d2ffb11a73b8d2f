import java.io.DataInputStream;
import java.util.Vector;

public final class ScreenState {
    GameCanvas canvas;

    int tabIndex;

    int index;

    int currentIndex;

    Object currentValue;

    Vector items;

    Vector screens;

    void readMenu(GameCanvas a0, DataInputStream a1) {
    }
}
