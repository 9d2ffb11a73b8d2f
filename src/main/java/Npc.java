/*
 * Npc is a map character placed by ServerLoader.readWorld. When the NPC is not hidden, update
 * draws it and its shadow if it is on screen, and onActive adds its name and an optional facing
 * marker above it. drawNpc uses the animation loaded for spriteId at the current frame, or a
 * fallback icon. A tap either sets a pending menu action, for the hero's current type-4 selection,
 * or makes this NPC the new selection.
 */
import javax.microedition.lcdui.Image;

public final class Npc extends Sprite {

    public byte facing;

    public short spriteId;

    public byte frame;

    public short npcPos;

    public byte hidden;

    public Npc() {
        facing = -1;
        spriteId = -1;
        frame = 0;
        active = false;
    }

    public final void drawNpc(int i, int j) {
        // Only the fallback icon uses the shifted j; the shadow and the animation use j - 5, the
        // original value.
        j += 5;
        GameCanvas.drawShadow(i, j - 5);
        ItemData anim;

        if ((anim = GameCanvas.loadAnimation(spriteId)) != null) {
            Effect.drawFrame(anim, i, j - 5, frame);
        } else {
            Image image = GameCanvas.getIconImage(70);

            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, i, j, 33);
        }
        // The tap area is 10 wider and 10 taller than the NPC, reaching 10 pixels above its top.
        if (GameCanvas.currentScreen == 4 && GameCanvas.checkHotspot(i - width / 2 - 5, j - height - 10, width + 10, height + 10)) {
            if (Hero.isSelected((byte) 4, spriteX)) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                Hero.selectedType = 0;
                GameCanvas.animationPlayer.select((byte) 4, spriteX, worldX, worldY);
            }
        }
    }

    public final void update() {
        if (hidden == 1) {
            return;
        }
        if (GameCanvas.isActive && GameCanvas.hitTestRect(worldX, worldY, width, height)) {
            int j = worldX - TileMap.viewX;
            int k = worldY - TileMap.viewY;

            drawNpc(j, k);
        }
    }

    public final void drawLabel(int i, int j, int k, boolean flag) {
        // A nonzero setting 11 hides labels unless flag forces them.
        if (Settings.values[11] != 0&&!flag) return;
        GlyphFont font = world.glyphFont;
        GameCanvas.applyFontSize(true);

        PathFinder.drawText(GameCanvas.canvasGraphics, spriteName, i, j, 65279, 7453, 33);
    }

    public final void onActive(boolean flag) {
    	 if (hidden == 1) {
    		return;
    	 }
        if (flag) {
            drawLabel(worldX - TileMap.viewX, worldY - TileMap.viewY - height, 33, false);
            if (facing >= 0 && facing <= 3) {
                // facing 0 to 3 selects tile image 3 to 6, drawn twice the character height above
                // the NPC's top; the default of -1 draws no marker.
                Image image = GameCanvas.getTileImage(0, 3 + facing);
                int i = worldY - TileMap.viewY - height - (GameCanvas.charHeight << 1);

                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, worldX - TileMap.viewX + 4, i, 24);
            }
        }
    }
}
