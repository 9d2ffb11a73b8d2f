import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GameData {
    static void load(byte[] a0) {
    }
}
