import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class RemotePlayer {
    int activity;

    int mapSlot;

    int posX;

    int posY;
}
