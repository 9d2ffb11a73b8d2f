/**
 * Another player as the minimap draws him (MenuScreen.drawMiniMap, from GameCanvas.otherPlayers):
 * the base of ChatEntry, which is the same player as kept in GameCanvas.accountTable. ChatEntry
 * keeps these copies of its own values (see ChatEntry.syncMarker).
 */
public class RemotePlayer extends Player {

    // 1 while the player is on the map and alive (ChatEntry.inWorld and hp > 0), else 0
    int activity;

    // Player.seen: -1 when the last pose packet (2302) left him out
    int mapSlot;

    // worldX, worldY
    int posX;

    /**
     * These are copies: they change only when ChatEntry.syncMarker writes them.
     */
    int posY;
}
