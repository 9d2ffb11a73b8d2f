import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface AppResources {
    Font font = null;

    Font titleFont = null;
}
