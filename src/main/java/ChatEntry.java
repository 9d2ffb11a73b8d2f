import java.io.DataInputStream;

public final class ChatEntry extends Player {
    int hp;

    boolean inWorld;

    short level;

    int playerId;

    byte[] equipSlots;

    byte grade;

    String guild;

    byte job;

    long lastTick;

    byte mapIndex;

    byte mapLayer;

    int maxHp;

    String nickname;

    int seen;

    String title;

    byte titleRank;

    boolean visible;

    void readPlayer(DataInputStream a0) {
    }

    void die() {
    }

    void drawPortrait(int a0, int a1) {
    }

    void setHp(byte a0) {
    }

    void setMp(byte a0) {
    }

    void setPose(short a0, short a1, byte a2) {
    }

    String spriteName;
}
