import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Notice {
    Notice(String a0, String a1) {
    }
}
