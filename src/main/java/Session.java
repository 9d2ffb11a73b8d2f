import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Session {
    static void readSession(DataInputStream a0) {
    }
}
