import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class ItemData {

}
