public final class Unit {
    static Unit[] all;

    int health;

    int posX;

    int posY;

    int status;

    boolean visible;
}
