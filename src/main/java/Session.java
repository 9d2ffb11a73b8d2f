import java.io.DataInputStream;

public final class Session {
    static void readSession(DataInputStream a0) {
    }
}
