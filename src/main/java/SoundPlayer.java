import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class SoundPlayer {
    int getLevel() {
        return 0;
    }

    void play(int a0) {
    }
}
