import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Hero extends Player {
    int mapIndex;

    Hashtable hateTargets;

    int playerId;

    static byte selectedType;

    ListItem[] equipment;

    int exp;

    byte[] origin;

    int[][] path;

    boolean attacking;

    int job;

    byte level;

    boolean moving;

    int progressMax;

    Object displayName;

    byte[] equipSlots;

    int hp;

    byte kind;

    int lastSendTime;

    byte mapLayer;

    Image markerImage;

    int maxExp;

    int maxHp;

    int maxSp;

    static byte menuPage;

    byte mode;

    String nickname;

    int posY;

    int progress;

    boolean ready;

    int score;

    static short selectedId;

    static boolean showPath;

    int sp;

    boolean visible;

    static boolean isSelected(byte a0, int a1) {
        return false;
    }

    void select(byte a0, int a1, short a2, short a3) {
    }

    void updatePosition() {
    }

    void clearCarry() {
    }

    void clearPath() {
    }

    void draw() {
    }

    void readEquip(DataInputStream a0) {
    }

    void readPlayer(DataInputStream a0) {
    }

    void readState(DataInputStream a0) {
    }

    Object readUpdate(DataInputStream a0) {
        return null;
    }

    void readVitals(DataInputStream a0) {
    }

    void refresh() {
    }

    void refreshSelection() {
    }

    static void resetSelection() {
    }

    void setGuild(String a0) {
    }

    void setHp(byte a0) {
    }

    void setMp(byte a0) {
    }

    void setPosition(short a0, short a1) {
    }

    void setTitle(String a0) {
    }

    void stopMoving(boolean a0) {
    }

    int[] appearance;

    int effectId;

    Image portrait;

    int posX;

    int previewOffset;





    int maxMp;

    int mp;

    boolean hasFlag(int a0) {
        return false;
    }

    void drawInfo(int a0, int a1) {
    }
}
