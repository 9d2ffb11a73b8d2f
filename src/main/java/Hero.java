import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's own character (GameCanvas.animationPlayer): its HUD values, its walk (a path of
 * cells or a step per key) and the target it has selected on the map.
 *
 * Moving sets `positionChanged`, which makes ServerConnection send its position (packet 2204) and
 * clears it; `moving` goes out in the same packet.
 */
public final class Hero extends Player {

    // pixels walked per frame
    private static final int SPEED = 4;

    /**
     * Indexed by direction (0 right, 1 down, 2 left, 3 up), the same index as STEP_Y; a dir
     * outside 0..3 throws in step().
     */
    private static final int[] STEP_X = {1, 0, -1, 0};

    private static final int[] STEP_Y = {0, 1, 0, -1};

    // the selected target: 1 player, 2 monster, 4 NPC, 5 ground item (0 none); the same as Target.type/id
    static byte selectedType;

    /**
     * -1 together with selectedType 0 means nothing is selected, as resetSelection() sets them.
     */
    static int selectedId = -1;

    static byte menuPage;

    // TileMap draws the cells of the path (debug)
    static boolean showPath;

    private static PathFinder finder;

    // monsters that attack the hero, by "objectType,spriteImage"
    Hashtable hateTargets;

    // the items the key slots count (packet 2307/16): itemId, count
    ListItem[] bagItems;

    int exp;

    int maxExp;

    // set by CharacterScreen from the chosen character: [0] class, [1] style (Player.style, which 2104 sets again)
    byte[] origin;

    // the look drawn by GameCanvas.drawAvatar and MenuScreen: class, style, the equipment looks
    int[] appearance;

    // false: the look changed (2307/15), refresh() builds it again
    boolean ready;

    // the cells (col, row) the hero walks along; the first is the cell he starts from
    byte[][] path;

    private int pathIndex;

    // the position changed: ServerConnection sends it (2204) and clears this
    boolean positionChanged;

    boolean moving;

    // sent in 2204 after the position: the direction the hero faces
    byte sentDirection;

    // worldY, as MenuScreen.drawTimedPopup reads it
    int posY;

    String displayName;

    // a timed progress (packets 3004/3007/3016), drawn on the bottom bar
    int progress;

    int progressMax;

    byte mode;

    int score;

    Image markerImage;

    Image portrait;

    int effectId;

    int previewOffset;

    private short selectedX;

    private short selectedY;

    /**
     * Starts at -1 so that the first draw() runs tick(), unless frameCounter is itself -1.
     */
    private int lastTick = -1;

    Hero() {
        this.local = true;
        this.hateTargets = new Hashtable();
        this.bagItems = new ListItem[0];
        this.origin = new byte[2];
        // Two leading entries for class and style, then one per equipment slot, filled by
        // refresh().
        this.appearance = new int[2 + EQUIP_SLOTS];
        this.displayName = "";
        this.markerImage = GameCanvas.getImage(5);
    }

    /**
     * Packet 2104, after the session string:
     * i32 playerId,
     * utf name, u8 style, u8 job, u8 level, i32 hp, i32 maxHp, 5 x u8 equipment looks (Player.readPlayer),
     * i32 mp, i32 maxMp, i32 exp, i32 maxExp.
     * The position comes with the map (the spawn cell of 2200), the class (origin[0]) from the character list.
     */
    final void readPlayer(DataInputStream in) throws IOException {
        // The id comes first in 2104, so it must be read before super.readPlayer() consumes the
        // rest.
        this.playerId = in.readInt();
        this.spriteImage = this.playerId;
        super.readPlayer(in);
        // Copied only after super.readPlayer() has set style from the packet.
        this.origin[1] = this.style;
        this.displayName = this.spriteName;
        this.mp = in.readInt();
        this.maxMp = in.readInt();
        this.exp = in.readInt();
        this.maxExp = in.readInt();
        // Makes the next draw() rebuild appearance from the new style and equipment.
        this.ready = false;
        clearPath();
        this.moving = false;
    }

    /** Packet 2307/0: i32 hp, i32 maxHp, i32 mp, i32 maxMp, i32 maxExp. */
    final void readVitals(DataInputStream in) throws IOException {
        this.hp = in.readInt();
        this.maxHp = in.readInt();
        this.mp = in.readInt();
        this.maxMp = in.readInt();
        this.maxExp = in.readInt();
        // An hp above 0 returns action 5 to 0; any other action is left as it is.
        if (this.hp > 0 && this.action == 5) {
            this.action = 0;
        }
    }

    /** Packet 2307/16, the items of the bag: u8 n, n x {i16 itemId, i16 count, utf name}. */
    final void readBag(DataInputStream in) throws IOException {
        // Masked so a count byte of 128..255 is not negative; the bag holds at most 255 entries.
        int count = in.readByte() & 0xFF;
        ListItem[] items = new ListItem[count];
        for (int i = 0; i < count; i++) {
            short itemId = in.readShort();
            short amount = in.readShort();
            ListItem item = new ListItem((byte) 0, null, "", in.readUTF(), 0, 0, 0, amount);
            // The constructor has no item id parameter, so it is set afterwards.
            item.itemId = itemId;
            items[i] = item;
        }
        // Replaced only after the whole list is read, so a failed read keeps the previous bag.
        this.bagItems = items;
    }

    /** Packets 3004/3007/3016: i32 state bits, i32 progress, i32 progressMax (0: no progress bar). */
    final void readState(DataInputStream in) throws IOException {
        this.stateFlags = in.readInt();
        this.progress = in.readInt();
        this.progressMax = in.readInt();
    }

    final void setTitle(String title) {
        this.title = title;
    }

    final void setGuild(String guild) {
        this.guild = guild;
    }

    /** Builds the look again: class and style, then the equipment looks. */
    final void refresh() {
        this.appearance[0] = this.origin[0];
        this.appearance[1] = this.style;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            this.appearance[2 + i] = this.equipSlots[i];
        }
        this.ready = true;
    }

    final void die() {
        super.die();
        // Dropping the path and setting positionChanged sends the stopped position once more.
        stopMoving(true);
    }

    static boolean isSelected(byte type, int id) {
        return selectedType == type && selectedId == id;
    }

    /** Selects a target at x, y: 1 player, 2 monster, 4 NPC, 5 ground item. */
    final void select(byte type, int id, short x, short y) {
        selectedType = type;
        selectedId = id;
        Target.type = type;
        Target.id = id;
        this.selectedX = x;
        this.selectedY = y;
    }

    static void resetSelection() {
        selectedType = 0;
        selectedId = -1;
        Target.type = 0;
        Target.id = -1;
    }

    /** Follows the selected target to where it is now; drops it when it is gone. */
    final void refreshSelection() {
        Sprite target = null;
        switch (selectedType) {
            case 1:
                if (GameCanvas.accountTable != null) {
                    // accountTable is keyed by the id as a string.
                    ChatEntry entry = (ChatEntry) GameCanvas.accountTable.get("" + selectedId);
                    if (entry != null && entry.inWorld) {
                        target = entry;
                    }
                }
                break;
            case 2:
                if (Monster.monsters != null && selectedId >= 0 && selectedId < Monster.monsters.length) {
                    Monster monster = Monster.monsters[selectedId];
                    // A dead monster stays selectable while its deathTimer runs.
                    if (monster != null && (monster.hp > 0 || monster.deathTimer > 0)) {
                        target = monster;
                    }
                }
                break;
            case 4:
                if (GameCanvas.npcs != null && selectedId >= 0 && selectedId < GameCanvas.npcs.length) {
                    target = GameCanvas.npcs[selectedId];
                }
                break;
            // A ground item keeps the x, y given to select(); it is neither looked up nor dropped
            // here.
            case 5:
                return;
            default:
                return;
        }
        // A player who left the world, a vanished monster or a missing NPC clears the selection.
        if (target == null) {
            resetSelection();
            return;
        }
        this.selectedX = target.worldX;
        this.selectedY = target.worldY;
    }

    final void setPosition(short x, short y) {
        this.worldX = x;
        this.worldY = y;
        this.posY = y;
        clearPath();
    }

    /** The server has put the hero at worldX, worldY (2307/5, 6020): he stops there and the view follows. */
    final void updatePosition() {
        this.posY = this.worldY;
        clearPath();
        this.moving = false;
        if (GameCanvas.gridModel != null) {
            GameCanvas.resetView();
        }
    }

    final void clearPath() {
        this.path = null;
        this.pathIndex = 0;
    }

    /** Stops the walk; send: the position goes out again (2204) with moving = 0. */
    final void stopMoving(boolean send) {
        clearPath();
        this.moving = false;
        if (send) {
            this.positionChanged = true;
        }
    }

    /** Off a mount on a cell he cannot stand on (2307/8): the hero goes to the nearest free cell. */
    final void clearCarry() {
        stopMoving(true);
        TileMap map = GameCanvas.gridModel;
        if (map == null || map.tiles == null) {
            return;
        }
        int unit = TileMap.unitSize;
        // The foot is on the bottom edge of its cell, so y - 1 gives the row: with a unit of 16, y
        // 32 is row 1 (31 / 16).
        int col = this.worldX / unit;
        int row = (this.worldY - 1) / unit;
        // Searches square rings of radius 1..7 around the current cell; if none holds a walkable
        // cell, the hero stays where he is.
        for (int radius = 1; radius < 8; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Only the ring's border is tested; the inner cells were tested at a smaller
                    // radius. The current cell itself is never tested.
                    if (Math.abs(dx) != radius && Math.abs(dy) != radius) {
                        continue;
                    }
                    int c = col + dx;
                    int r = row + dy;
                    if (c >= 0 && r >= 0 && c < map.cols && r < map.rows && map.isWalkable(c, r)) {
                        // Centre of the cell in x, its bottom edge in y, the same foot point
                        // followPath aims for.
                        setPosition((short) (c * unit + unit / 2), (short) (r * unit + unit));
                        GameCanvas.resetView();
                        return;
                    }
                }
            }
        }
    }

    /** Whether the hero can stand with his foot at x, y. */
    private static boolean canStand(int x, int y) {
        TileMap map = GameCanvas.gridModel;
        // Java division truncates toward zero, so x of -15..-1 would give col 0 and y of 0 would
        // give row 0; both are rejected here first.
        if (map == null || map.tiles == null || x < 0 || y <= 0) {
            return false;
        }
        int col = x / TileMap.unitSize;
        int row = (y - 1) / TileMap.unitSize;
        return col < map.cols && row < map.rows && map.isWalkable(col, row);
    }

    /** One step (a held direction key): 0 right, 1 down, 2 left, 3 up. */
    final boolean step(int dir) {
        // A key step cancels any path being walked.
        clearPath();
        this.direction = (byte) dir;
        this.sentDirection = this.direction;
        int x = this.worldX + STEP_X[dir] * SPEED;
        int y = this.worldY + STEP_Y[dir] * SPEED;
        // The direction is already turned, so a blocked or dead hero still faces the key, but
        // positionChanged stays unset. A maxHp of 0 or below lets him move regardless of hp.
        if (this.hp <= 0 && this.maxHp > 0 || !canStand(x, y)) {
            return false;
        }
        moveTo(x, y);
        return true;
    }

    /** Finds a path to the cell col, row and walks it; false when there is none. */
    final boolean walkTo(int col, int row) {
        TileMap map = GameCanvas.gridModel;
        if (map == null || map.tiles == null) {
            return false;
        }
        if (finder == null) {
            finder = new PathFinder();
        }
        // Set on every call so the finder uses the current map's tiles.
        finder.setGrid(map.tiles, false);
        // The start is the foot's cell (col, row); the goal is one index, row * cols + col.
        byte[][] cells = finder.findPath(this.worldX / TileMap.unitSize, (this.worldY - 1) / TileMap.unitSize, row * map.cols + col);
        if (cells == null) {
            return false;
        }
        this.path = cells;
        this.pathIndex = 0;
        this.moving = true;
        return true;
    }

    /** A frame of the walk along the path: to the foot of the next cell, one axis at a time. */
    private void followPath() {
        if (this.pathIndex >= this.path.length) {
            stopMoving(true);
            return;
        }
        int unit = TileMap.unitSize;
        // Cells are read unsigned, so columns and rows up to 255 work.
        int targetX = (this.path[this.pathIndex][0] & 0xFF) * unit + unit / 2;
        int targetY = (this.path[this.pathIndex][1] & 0xFF) * unit + unit;
        int dx = targetX - this.worldX;
        int dy = targetY - this.worldY;
        // Reaching a cell only advances the index; the next cell is walked toward on the next
        // frame.
        if (dx == 0 && dy == 0) {
            if (++this.pathIndex >= this.path.length) {
                stopMoving(true);
            }
            return;
        }
        int x = this.worldX;
        int y = this.worldY;
        // x is closed first, then y, never more than SPEED per frame and never past the target: dx
        // -3 moves x by -3.
        if (dx != 0) {
            this.direction = dx > 0 ? (byte) 0 : 2;
            x += dx > 0 ? Math.min(SPEED, dx) : -Math.min(SPEED, -dx);
        } else {
            this.direction = dy > 0 ? (byte) 1 : 3;
            y += dy > 0 ? Math.min(SPEED, dy) : -Math.min(SPEED, -dy);
        }
        this.sentDirection = this.direction;
        moveTo(x, y);
    }

    private void moveTo(int x, int y) {
        this.worldX = (short) x;
        this.worldY = (short) y;
        this.posY = y;
        this.moving = true;
        this.positionChanged = true;
        // The view follows every move.
        GameCanvas.resetView();
    }

    /** A frame of the hero: the walk, the action and effect timers. draw() runs it when nobody has this frame. */
    final void tick() {
        // Set before the work so a draw() in the same frame does not tick again.
        this.lastTick = GameCanvas.frameCounter;
        tickAction();
        tickEffect();
        if (this.path != null) {
            followPath();
        }
    }

    /** Draws the hero (TileMap.render), his name, and the marker under the selected target. */
    final void draw() {
        // Keeps the walk and timers running once per frame whether or not anything else called
        // tick().
        if (this.lastTick != GameCanvas.frameCounter) {
            tick();
        }
        if (!this.ready) {
            refresh();
        }
        // Compares references, not text.
        if (this.nickname != this.spriteName) {
            // 2307/11 renames the hero through nickname
            setName(this.nickname);
            this.displayName = this.nickname;
        }
        Unit.refresh();
        refreshSelection();
        Graphics g = GameCanvas.canvasGraphics;
        if (selectedType != 0) {
            int mx = this.selectedX - TileMap.viewX;
            int my = this.selectedY - TileMap.viewY;
            // The marker switches colour every 3 frames.
            g.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 0xFFFF00 : 0xFF8000);
            // An ellipse 24 wide and 10 high, centred on the target's foot.
            g.drawArc(mx - 12, my - 5, 24, 10, 0, 360);
        }
        int x = this.worldX - TileMap.viewX;
        int y = this.worldY - TileMap.viewY;
        // No shadow for a dead hero once maxHp is known.
        if (this.hp > 0 || this.maxHp <= 0) {
            GameCanvas.drawShadow(x, y);
        }
        drawBody(x, y, this.moving);
        drawName(x, y, 0xFFFFFF);
        drawEffect(x, y);
    }

    /** The name on the status panel (MenuScreen.drawStatusPanel). */
    final void drawInfo(int x, int y) {
        PathFinder.drawText(GameCanvas.canvasGraphics, this.spriteName, x, y, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
    }
}
