import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GridPoint {
    GridPoint(int a0, int a1) {
    }

    byte x;

    byte y;

    void set(int a0, int a1) {
    }
}
