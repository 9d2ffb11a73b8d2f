import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface Commandable {
    int dd = 0;
}
