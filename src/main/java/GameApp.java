import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GameApp {
    static void startPayment() {
    }

    static void stopPayment() {
    }
}
