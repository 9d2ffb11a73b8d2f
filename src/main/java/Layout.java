import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Layout {
    static int listTop;

    static int rowHitHeight;

    static int rowSpacing;
}
