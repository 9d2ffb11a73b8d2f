import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class TextCodec {
    static int checksum(byte[] a0, int a1, int a2) {
        return 0;
    }

    static byte[] encode(String a0) {
        return null;
    }
}
