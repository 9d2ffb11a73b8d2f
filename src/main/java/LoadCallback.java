import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class LoadCallback {
    void onEvent(int a0, int a1) {
    }
}
