public class Actor extends Player {
    Actor(byte a0) {
    }

    byte direction;

    int hp;

    short boxHeight;

    short boxWidth;

    byte deathTimer;

    int[] frames;

    short prevX;

    long attackTime;

    byte facingMode;

    short level;

    int moveSteps;

    byte objectType;

    int action;

    short prevY;

    boolean removed;

    int baseValue;

    byte flags;

    int kind;

    int maxHp;

    String nickname;

    void setAction(int a0) {
    }

    void setPosition(short a0, short a1) {
    }

    Object getAnimation() {
        return null;
    }

    void clearAttack() {
    }

    boolean isIdle() {
        return false;
    }

    void drawExtras(boolean a0) {
    }

    void drawPortrait(int a0, int a1) {
    }

    boolean hasFlag(int a0) {
        return false;
    }

    void resetState() {
    }

    void setTarget(int a0, int a1, boolean a2, byte a3) {
    }

    void tickEffects() {
    }

    void tickStatus() {
    }
}
