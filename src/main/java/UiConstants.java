import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface UiConstants {
    Font textFont = null;
}
