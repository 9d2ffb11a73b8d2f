import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class PacketCodec {
    static byte[] decode(byte[] a0) {
        return null;
    }
}
