import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class PanelItem {
    String label;

    String value;

    byte iconIndex;

    byte iconSet;

    boolean scaleW;

    int count;

    byte scaleH;
}
