import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Texts {
    static String[] characterTexts;

    static String[] characterActionTexts;

    static Object[] optionLabels;

    static String[] startTexts;

    static String[] statTexts;

    static String[] statusTexts;
}
