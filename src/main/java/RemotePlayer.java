public final class RemotePlayer {
    int activity;

    int mapSlot;

    int posX;

    int posY;
}
