import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class ScreenState {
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
