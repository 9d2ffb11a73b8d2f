/**
 * Holds names, ids, counts, frame and direction bytes as plain fields, with no methods.
 */
public final class DropItem {
    String name;
    byte frameA;

    int posY;

    int itemId;

    int spriteImage;

    int amount;

    byte dirA;

    byte colorIndex;

    String description;

    int dirB;

    byte frameB;

    short quantity;

    String spriteName;

    Object timer;
}
