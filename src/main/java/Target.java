import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Target {
    static int id;

    static int type;
}
