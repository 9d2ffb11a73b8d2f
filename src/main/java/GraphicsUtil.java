import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GraphicsUtil {
    static void drawImage(Graphics a0, Image a1, int a2, int a3, int a4) {
    }

    static void drawRegion(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {
    }

    static int drawDigits(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6) {
        return 0;
    }

    static void drawFrame(Graphics a0, Image a1, int a2, int a3, int a4, int a5) {
    }

    static void drawImageFrame(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6) {
    }

    static void drawNumber(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6) {
    }

    static int alignX(int a0, int a1, int a2) {
        return 0;
    }

    static int anchorX(int a0, int a1, int a2) {
        return 0;
    }

    static int anchorY(int a0, byte a1, int a2) {
        return 0;
    }

    static void drawImageRegion(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {
    }

    static Image loadImage(String a0) {
        return null;
    }

    static void drawTransformed(Graphics a0, Image a1, int a2, int a3, int a4, int a5) {
    }

    static void drawFrame(Graphics a0, Image a1, int a2, int a3, int a4, int a5, int a6) {
    }

    static Object alignX(int a0, Object a1, int a2) {
        return null;
    }
}
