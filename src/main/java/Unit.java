import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Unit {
    static Unit[] all;

    int health;

    int posX;

    int posY;

    int status;

    boolean visible;
}
