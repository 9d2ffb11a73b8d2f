import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Resources {
    static Image effectFrame;

    static Object backgroundPrefix;

    static Object mapPrefix;

    static Object mapSuffix;
}
