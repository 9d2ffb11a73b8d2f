import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface ScreenConstants {
    int VIEW_HEIGHT = 0;

    int VIEW_WIDTH = 0;
}
