import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface StateConstants {

}
