import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite that acts by itself on the map: the base of Monster. Monster.update runs the
 * animation by the logical state `action` (0 stand, 1 attack, 4 walk, 5 dead, see Player);
 * tickStatus moves that state on (attack over, walk over, death timer), setTarget (packet 2301)
 * starts a walk and readUpdate (packet 2502) brings hp and the attack.
 */
public class Actor extends Player {

    // the selection type of the sprite (Hero.select/isSelected): 2 for monsters
    byte objectType;

    short boxWidth;

    short boxHeight;

    // frames left of the dying animation; the sprite is gone when hp <= 0 and it is 0
    byte deathTimer;

    // the position the sprite falls back to when out of view
    short prevX;

    short prevY;

    // the time until the next strike, in units of 1 << 21 per frame (2502's delay, see Monster.updateStatus)
    long attackTime;

    byte facingMode;

    // the steps of a walk (Monster.update moves unitSize / 2 per step)
    int moveSteps;

    boolean removed;

    int baseValue;

    // the type flags of packet 2201 (u8): hasFlag tests them
    byte flags;

    Actor(byte objectType) {
        this.objectType = objectType;
    }

    /** The sprite's animation id is kept in spriteX (Monster.spawn: 4000 + n). */
    final int animationId() {
        return this.spriteX;
    }

    /** Also keeps the fall-back position and the size TileMap tests (Sprite.width/height). */
    final void setPosition(short x, short y) {
        this.worldX = x;
        this.worldY = y;
        this.prevX = x;
        this.prevY = y;
        this.width = this.boxWidth;
        this.height = this.boxHeight;
    }

    /**
     * Packet 2301: the monster walks to x, y (1/16 tile like the spawns of 2201), or is hidden.
     * It walks along x only (Monster.update); y is taken at once. speed is not used.
     */
    final void setTarget(int x, int y, boolean visible, byte speed) {
        this.visible = visible;
        short targetX = TileMap.scale(x);
        this.worldY = TileMap.scale(y);
        this.prevY = this.worldY;
        int distance = targetX - this.worldX;
        int step = TileMap.unitSize / 2;
        if (distance != 0 && step > 0 && this.hp > 0) {
            this.direction = distance < 0 ? (byte) 2 : 0;
            this.moveSteps = (Math.abs(distance) + step - 1) / step;
            this.action = 4;
        }
    }

    /**
     * Packet 2502 for a monster (kind 2): i32 target (the player it attacks, 0 none),
     * i32 hp, i32 maxHp, bool attacking, i16 delay (frames to its next strike).
     */
    final void readUpdate(DataInputStream in) throws IOException {
        int target = in.readInt();
        int newHp = in.readInt();
        int newMaxHp = in.readInt();
        boolean attacking = in.readBoolean();
        short delay = in.readShort();
        this.maxHp = newMaxHp;
        updateStatus(target, newHp, attacking, delay);
        Hero hero = GameCanvas.animationPlayer;
        if (hero != null && target != 0 && target == hero.playerId && this.hp > 0) {
            // Monster.updateStatus takes these off again
            hero.hateTargets.put(this.objectType + "," + this.spriteImage, this);
        }
    }

    /** Monster.updateStatus: applies an update of 2502. */
    void updateStatus(int target, int newHp, boolean attacking, int delay) {
        this.hp = newHp;
    }

    /** The strike is called off: no attack pending, no walk. */
    final void clearAttack() {
        this.attackTime = 0;
        this.moveSteps = 0;
        if (this.action == 1 || this.action == 4) {
            this.action = 0;
        }
    }

    final boolean isIdle() {
        return this.action == 0 && this.moveSteps <= 0;
    }

    /** The type flags of 2201, read as a signed byte: bits from 7 up (TileMap's 10: drawn over the rest) are its top bit. */
    final boolean hasFlag(int bit) {
        return (this.flags >> bit & 1) != 0;
    }

    void resetState() {
        this.action = 0;
        this.actionTime = 0;
        this.frames[0] = 0;
        this.frames[1] = 0;
        this.moveSteps = 0;
        this.deathTimer = 0;
        this.attackTime = 0;
        this.effectTime = 0;
        this.stateFlags = 0;
        this.visible = true;
        this.removed = false;
    }

    final void tickEffects() {
        tickEffect();
    }

    /** Moves the state on: the death timer, the end of a walk, the strike when its delay runs out, the end of an attack. */
    final void tickStatus() {
        if (this.deathTimer > 0) {
            --this.deathTimer;
            this.action = 5;
            return;
        }
        if (this.hp <= 0) {
            return;
        }
        if (this.action == 5) {
            this.action = 0;
        }
        if (this.action == 4 && this.moveSteps <= 0) {
            this.action = 0;
        }
        if (this.attackTime > 0) {
            this.attackTime -= 1L << 21;
            if (this.attackTime <= 0) {
                this.attackTime = 0;
                if (this.action == 0) {
                    this.action = 1;
                    this.actionTime = ACTION_FRAMES;
                }
            }
        }
        if (this.action == 1 && this.frames[0] == 2 && Effect.isDone(getAnimation(), this.frames)) {
            this.action = 0;
        }
        tickAction();
    }

    /** The hit effect, and the hp bar over the selected monster. */
    final void drawExtras(boolean screen) {
        if (!screen || this.hp <= 0 && this.deathTimer <= 0) {
            return;
        }
        int x = this.worldX - TileMap.viewX;
        int y = this.worldY - TileMap.viewY;
        drawEffect(x, y);
        if (this.hp > 0 && this.maxHp > 0 && Hero.isSelected(this.objectType, this.spriteImage)) {
            Graphics g = GameCanvas.canvasGraphics;
            int top = y - this.boxHeight - 4;
            g.setColor(0);
            g.fillRect(x - 11, top, 22, 3);
            g.setColor(0xFF0000);
            g.fillRect(x - 10, top + 1, 20 * Math.min(this.hp, this.maxHp) / this.maxHp, 1);
        }
    }
}
