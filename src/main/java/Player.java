import java.io.DataInputStream;

public class Player extends Sprite {
    int hp;

    boolean local;

    int rank;

    int seen;

    String title;

    Object readUpdate(DataInputStream a0) {
        return null;
    }

    void addEffect(short a0) {
    }

    static int getMarkerColor(RemotePlayer a0) {
        return 0;
    }

    void setAction(byte a0, short a1) {
    }
}
