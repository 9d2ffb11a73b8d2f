import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class QuickMenu {
    static void hide() {
    }

    static void show() {
    }
}
