import java.io.DataInputStream;
import java.io.IOException;

/**
 * Another player on the map, kept in GameCanvas.accountTable by id (packets 2401, 2402, 2302,
 * 2309, 2502, 2503) and drawn among the map's sprites (GameCanvas.visibleDrops): it walks to the
 * poses of 2302, is selected by a tap, and shows its name.
 */
public final class ChatEntry extends RemotePlayer {

    // pixels walked per frame towards the last pose
    private static final int SPEED = 4;

    // a pose farther than this (pixels) is jumped to
    private static final int JUMP = 64;

    // on the map: from 2401 until 2402
    boolean inWorld;

    byte grade;

    // the rank of the title (2309/2)
    byte titleRank;

    // the tick of the last pose (2302)
    long lastTick;

    private short targetX;

    private short targetY;

    // the direction of the last pose, taken on arrival
    private byte targetDirection;

    /**
     * Packet 2401, after the i32 id (ServerMessageHandler sets playerId):
     * utf name, u8 style, u8 job, u8 level, i32 hp, i32 maxHp, 5 x u8 equipment looks (Player.readPlayer),
     * i16 x, i16 y (1/16 tile, as the poses of 2302), u8 direction.
     */
    final void readPlayer(DataInputStream in) throws IOException {
        super.readPlayer(in);
        this.spriteImage = this.playerId;
        short x = TileMap.scale(in.readShort());
        short y = TileMap.scale(in.readShort());
        this.direction = in.readByte();
        this.worldX = x;
        this.worldY = y;
        this.targetX = x;
        this.targetY = y;
        this.targetDirection = this.direction;
        this.inWorld = true;
        this.seen = 0;
        syncMarker();
    }

    /** Packet 2302: the player's pose, x and y in 1/16 tile; he walks there, or jumps when it is far or out of view. */
    final void setPose(short x, short y, byte direction) {
        short px = TileMap.scale(x);
        short py = TileMap.scale(y);
        this.targetX = px;
        this.targetY = py;
        this.targetDirection = direction;
        if (Math.abs(px - this.worldX) + Math.abs(py - this.worldY) > JUMP
                || !GameCanvas.hitTestRect(this.worldX, this.worldY, this.width, this.height)) {
            this.worldX = px;
            this.worldY = py;
        }
        if (!isWalking()) {
            this.direction = direction;
        }
        if (this.hp > 0 && this.action == 5) {
            this.action = 0;
        }
        syncMarker();
    }

    final void die() {
        super.die();
        this.targetX = this.worldX;
        this.targetY = this.worldY;
        syncMarker();
    }

    /** Copies the values the minimap reads (RemotePlayer) from this player's own. */
    final void syncMarker() {
        this.activity = this.inWorld && this.hp > 0 ? 1 : 0;
        this.mapSlot = this.seen;
        this.posX = this.worldX;
        this.posY = this.worldY;
    }

    private boolean isWalking() {
        return this.worldX != this.targetX || this.worldY != this.targetY;
    }

    /** A step towards the last pose, x first. */
    private void walk() {
        int dx = this.targetX - this.worldX;
        int dy = this.targetY - this.worldY;
        if (dx != 0) {
            this.direction = dx > 0 ? (byte) 0 : 2;
            this.worldX += dx > 0 ? Math.min(SPEED, dx) : -Math.min(SPEED, -dx);
        } else if (dy != 0) {
            this.direction = dy > 0 ? (byte) 1 : 3;
            this.worldY += dy > 0 ? Math.min(SPEED, dy) : -Math.min(SPEED, -dy);
        }
    }

    /** Called by TileMap for the sprites in view: walks, draws the body, and takes a tap (select, then act). */
    public final void update() {
        if (!this.inWorld) {
            return;
        }
        boolean walking = isWalking() && this.hp > 0;
        if (walking) {
            walk();
            if (!isWalking()) {
                this.direction = this.targetDirection;
            }
        }
        tickAction();
        tickEffect();
        if (this.nickname != this.spriteName) {
            // 2309/11 renames the player through nickname
            setName(this.nickname);
        }
        syncMarker();
        int x = this.worldX - TileMap.viewX;
        int y = this.worldY - TileMap.viewY;
        if (this.hp > 0) {
            GameCanvas.drawShadow(x, y);
        }
        drawBody(x, y, walking);
        if (GameCanvas.currentScreen == 4 && GameCanvas.checkHotspot(x - this.width / 2, y - this.height, this.width, this.height)) {
            if (Hero.isSelected((byte) 1, this.playerId)) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                Hero.selectedType = 0;
                GameCanvas.animationPlayer.select((byte) 1, this.playerId, this.worldX, this.worldY);
            }
        }
    }

    /** Called by TileMap after the sprites: the name, the hit effect. */
    public final void onActive(boolean screen) {
        this.visible = screen && this.inWorld;
        if (this.visible) {
            int x = this.worldX - TileMap.viewX;
            int y = this.worldY - TileMap.viewY;
            drawName(x, y, Hero.isSelected((byte) 1, this.playerId) ? 0xFFFF00 : 0xFFFFFF);
            drawEffect(x, y);
        }
    }
}
