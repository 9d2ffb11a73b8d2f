import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class AnimationList {
    static int[] ids;
}
