import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the hero (Hero), the other players (ChatEntry) and the monsters (Actor, Monster) have in
 * common: the values the packets set on any of them and the handlers read through a Player
 * (ServerMessageHandler 2307/7, 2302, 2502, 2503), and the drawing they share.
 *
 * Directions: 0 right, 1 down, 2 left, 3 up (a monster faces 0 or 2 and is drawn mirrored on 2).
 * Positions: worldX/worldY are the foot point in pixels; the foot of a cell (col, row) is
 * (col * unitSize + unitSize / 2, row * unitSize + unitSize), as at the spawn of packet 2201.
 */
public class Player extends Sprite {

    // the number of equipment looks (packets 2104, 2401; 2307/9 and 2309/9 set the fifth)
    static final int EQUIP_SLOTS = 5;

    // the frames a hit effect (packet 2503) stays on a sprite
    private static final int EFFECT_FRAMES = 8;

    // the frames an action of packet 2503 lasts when it gives no duration
    static final int ACTION_FRAMES = 8;

    // the server's id of a player (Hero, ChatEntry); also kept in spriteImage
    int playerId;

    String nickname;

    String title;

    // the rank of the title (2307/7)
    int rank;

    String guild;

    short level;

    int hp;

    int maxHp;

    int mp;

    int maxMp;

    // the profession (2307/13, 2309/13)
    byte job;

    // the kind of sprite (monsters 4; the hero: CharacterScreen, from the character list)
    byte kind;

    // a player's style: 0 male, 1 female; his animation is ItemData.HERO + style
    byte style;

    // the mount (2307/8, 2309/8; 4400); 0 on foot
    byte mount;

    byte mapLayer;

    // the looks of the equipment
    byte[] equipSlots;

    // players: the sprite is on the map and drawn (not left, not hidden); monsters: 2301's flag
    boolean visible;

    // the hero himself: the 2302 loop skips him
    boolean local;

    // -1: missing from the last pose packet (2302), 0: in it
    int seen;

    byte direction;

    // 0 stand, 1 attack, 2 cast, 3 hurt, 4 walk, 5 dead (packet 2503 and the monsters' states)
    int action;

    // the state of the animation for Effect: [0] the sequence shown, [1] the tick in it
    int[] frames;

    // frames left of an action of packet 2503
    int actionTime;

    // state bits (Hero: packets 3004/3007/3016; MenuScreen.drawStatusPanel tests 1, 2 and 11)
    int stateFlags;

    // the animation id of the last hit effect (packet 2503) and its frames left
    short effect;

    int effectTime;

    Player() {
        this.spriteName = "";
        this.nickname = "";
        this.title = "";
        this.guild = "";
        this.equipSlots = new byte[EQUIP_SLOTS];
        this.frames = new int[2];
        this.visible = true;
        this.width = 24;
        this.height = 32;
    }

    /**
     * The block of a player that the hero (2104) and another player (2401) share:
     * utf name, u8 style (0 male, 1 female), u8 job, u8 level, i32 hp, i32 maxHp, 5 x u8 equipment looks.
     */
    void readPlayer(DataInputStream in) throws IOException {
        // The order of the reads below is the order of the packet's fields; reading one field out
        // of turn shifts every later one.
        setName(in.readUTF());
        this.style = in.readByte();
        this.job = in.readByte();
        // The level is read unsigned, so a byte of 0xC8 gives level 200, not -56.
        this.level = (short) (in.readByte() & 0xFF);
        this.hp = in.readInt();
        this.maxHp = in.readInt();
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            this.equipSlots[i] = in.readByte();
        }
        // A player sent with hp 0 or less starts lying dead (5) instead of standing.
        this.action = this.hp > 0 ? 0 : 5;
    }

    /**
     * A fight update of a player: packet 2300 (the hero) and 2502 with kind != 2 (another player):
     * i32 hp, i32 mp.
     */
    void readUpdate(DataInputStream in) throws IOException {
        int newHp = in.readInt();
        this.mp = in.readInt();
        // Only the step from alive to dead calls die(), which also ends any timed action. Any
        // other update stores the sent hp, and a dead player sent hp above 0 stands again.
        if (this.hp > 0 && newHp <= 0) {
            die();
        } else {
            this.hp = newHp;
            if (newHp > 0 && this.action == 5) {
                this.action = 0;
            }
        }
    }

    /** Hp goes to 0 and the player lies dead. */
    void die() {
        this.hp = 0;
        this.action = 5;
        this.actionTime = 0;
    }

    final void setName(String name) {
        this.spriteName = name;
        this.nickname = name;
    }

    /** Hp as a percentage of maxHp (packets 2307/8 and 2309/8 send it in a byte). */
    final void setHp(byte percent) {
        // The multiplication comes first so integer division loses little: maxHp 250 at 40 gives
        // 250 * 40 / 100 = 100.
        this.hp = this.maxHp * clampPercent(percent) / 100;
    }

    /** Mp as a percentage of maxMp (packets 2307/8 and 2309/8). */
    final void setMp(byte percent) {
        this.mp = this.maxMp * clampPercent(percent) / 100;
    }

    private static int clampPercent(byte percent) {
        // A byte above 127 arrives negative and counts as 0, and anything over 100 counts as 100,
        // so hp never passes maxHp.
        return percent < 0 ? 0 : percent > 100 ? 100 : percent;
    }

    void setPosition(short x, short y) {
        this.worldX = x;
        this.worldY = y;
    }

    /** Shows a sequence of the animation (0 stand, 1 walk, 2 attack, 3 hit, 4 run, 5 die); starts it over only when it is another one. */
    final void setAction(int sequence) {
        // drawBody calls this every frame, so the tick restarts only when the sequence changes.
        // Setting it again with the same sequence keeps it running.
        if (this.frames[0] != sequence) {
            this.frames[0] = sequence;
            this.frames[1] = 0;
        }
    }

    /** Packet 2503: an action (1 attack, 2 cast, 3 hurt, 5 die...) that lasts arg frames (0: a default). */
    final void setAction(byte action, short arg) {
        this.action = action;
        // An arg of 0 or less gets ACTION_FRAMES (8) frames.
        this.actionTime = arg > 0 ? arg : ACTION_FRAMES;
    }

    /** Packet 2503: shows the animation effect on the sprite for a few frames. */
    final void addEffect(short effect) {
        this.effect = effect;
        this.effectTime = EFFECT_FRAMES;
    }

    boolean hasFlag(int bit) {
        // Bits count from 0: hasFlag(11) tests 0x800.
        return (this.stateFlags >> bit & 1) != 0;
    }

    /** The id of the animation the sprite is drawn with. */
    int animationId() {
        return ItemData.HERO + this.style;
    }

    final ItemData getAnimation() {
        return GameCanvas.loadAnimation(animationId());
    }

    /** Counts down a timed action of packet 2503; the sprite then stands again. */
    final void tickAction() {
        // The countdown runs only while actionTime > 0, so 0 means untimed. When it runs out,
        // walking (4) and dead (5) are kept, and any other action goes back to standing.
        if (this.actionTime > 0 && --this.actionTime == 0 && this.action != 4 && this.action != 5) {
            this.action = 0;
        }
    }

    final void tickEffect() {
        if (this.effectTime > 0) {
            --this.effectTime;
        }
    }

    /** Whether the animation has art to draw (ItemData keeps blank frames when the jar has none). */
    static boolean hasArt(ItemData anim) {
        return anim != null && anim.strip != null;
    }

    /** The sequence of a player's body: 5 dead, 2 attack or cast, 3 hurt, 1 walking, 0 standing. */
    private int bodySequence(boolean walking) {
        switch (this.action) {
            case 5:
                return 5;
            case 1:
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return walking ? 1 : 0;
        }
    }

    /**
     * Draws the body with its foot at x, y (screen), mirrored when it faces left, and steps the
     * animation (the death stays on its last step); a placeholder when the animation has no art.
     */
    final void drawBody(int x, int y, boolean walking) {
        int sequence = bodySequence(walking);
        setAction(sequence);
        ItemData anim = getAnimation();
        if (hasArt(anim)) {
            Effect.drawAnimation(anim, x, y, this.frames, this.direction == 2);
            // Once the death sequence is done it is not stepped again, so it holds its last step;
            // every other sequence keeps stepping.
            if (sequence != 5 || !Effect.isDone(anim, this.frames)) {
                Effect.nextFrame(anim, this.frames);
            }
        } else {
            Image image = GameCanvas.getIconImage(70);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** The name (and the title above it) over a sprite whose foot is at x, y (screen). */
    final void drawName(int x, int y, int color) {
        GameCanvas.applyFontSize(true);
        // The text sits 2 pixels above the sprite's height (32 by default), and the title sits one
        // text line above the name.
        int top = y - this.height - 2;
        PathFinder.drawText(GameCanvas.canvasGraphics, this.spriteName, x, top, color, 7453, Graphics.BOTTOM | Graphics.HCENTER);
        if (this.title != null && this.title.length() > 0) {
            PathFinder.drawText(GameCanvas.canvasGraphics, this.title, x, top - GameCanvas.charHeight, 0xFFCC00, 7453, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** The hit effect of packet 2503 over a sprite whose foot is at x, y (screen). */
    final void drawEffect(int x, int y) {
        if (this.effectTime > 0) {
            ItemData anim = GameCanvas.loadAnimation(this.effect);
            if (hasArt(anim)) {
                // Only frame 0 of the effect is drawn; effectTime decides how long it shows.
                Effect.drawFrame(anim, x, y, 0);
            }
        }
    }

    /** The small picture of the selected target (MenuScreen.drawSelectedInfo): its right foot corner at x, y. */
    final void drawPortrait(int x, int y) {
        ItemData anim = getAnimation();
        if (hasArt(anim)) {
            // The frame is drawn half its width to the left of x, so it stands to the left of x
            // like the placeholder that is anchored at its right edge.
            Effect.drawFrame(anim, x - anim.frameWidth / 2, y, 0);
        } else {
            Image image = GameCanvas.getIconImage(70);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, x, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** The colour of another player's dot on the minimap: the selected one, the hero's guild, the rest. */
    static int getMarkerColor(RemotePlayer other) {
        // Selection wins over the guild colour.
        if (Hero.isSelected((byte) 1, other.playerId)) {
            return 0xFFFF00;
        }
        Hero hero = GameCanvas.animationPlayer;
        // An empty guild never matches, so two players with no guild are not coloured as guild
        // mates.
        if (hero != null && other.guild != null && other.guild.length() > 0 && other.guild.equals(hero.guild)) {
            return 0x00FF00;
        }
        return 0x00A0FF;
    }
}
