import java.io.DataInputStream;

/**
 * readSession leaves the packet's bytes unread, which is harmless because every packet has its own
 * stream.
 */
public final class Session {
    /** Packet 5000: no line of the client says what it holds, so nothing is read (each packet has its own stream). */
    static void readSession(DataInputStream in) {
    }
}
