import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Utils {
    static int random(int a0, int a1) {
        return 0;
    }

    static int distance(int a0, short a1, short a2, short a3) {
        return 0;
    }

    static byte[] loadBytes(String a0) {
        return null;
    }

    static int distance(int a0, int a1, int a2, int a3) {
        return 0;
    }

    static short nextInt(int a0, int a1) {
        return 0;
    }

    static int range(int a0, int a1) {
        return 0;
    }
}
