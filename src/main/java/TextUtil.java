import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class TextUtil {
    static String delimiter;

    static Object formatText(String a0) {
        return null;
    }
}
