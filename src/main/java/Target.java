/**
 * The selected target as MenuScreen.drawSelectedInfo reads it: the same as Hero.selectedType and
 * Hero.selectedId, which Hero.select and Hero.resetSelection set together with these.
 */
public final class Target {

    // 1 player, 2 monster, 4 NPC, 5 ground item; 0 none
    static int type;

    // the player id, the monster's or NPC's slot, the item's id
    static int id = -1;
}
