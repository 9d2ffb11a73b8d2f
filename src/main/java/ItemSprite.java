/**
 * Draws a world item as an icon when it is ready (stage 0), visible, active and on screen. A tap
 * on its cell either sets a pending menu action, when the item is already the hero's type-5
 * selection, or makes it the new selection.
 */
public final class ItemSprite extends Sprite {

    short kind;

    byte frameA;

    byte frameB;

    byte dirA;

    byte dirB;

    short posX;

    short posY;

    int timer;

    String label;

    byte colorIndex;

    boolean visible;

    byte stage;

    byte dirC;

    public ItemSprite() {
        colorIndex = -1;
        visible = true;
    }

    public final void update() {
        if (!isReady()) {
            return;
        }
        if (!visible) {
            return;
        }
        if (GameCanvas.isActive && GameCanvas.hitTestRect(worldX, worldY, width, height) && active) {
            if (GameCanvas.gridModel.cols <= 0) {
                return;
            }
            int drawX = worldX - TileMap.viewX;
            int drawY = worldY - TileMap.viewY + 6;

                MenuScreen.drawIcon(drawX, drawY, frameA, frameB, 33);

                // The hotspot is a unitSize square that is centred horizontally on drawX and ends
                // at drawY.
                if (GameCanvas.currentScreen == 4 && GameCanvas.checkHotspot(drawX - TileMap.unitSize / 2, drawY - TileMap.unitSize, TileMap.unitSize, TileMap.unitSize)) {
                    if (Hero.isSelected((byte) 5, spriteX)) {
                        GameCanvas.pendingMenuAction = 131072;
                    } else {
                        Hero.selectedType = 0;
                        GameCanvas.animationPlayer.select((byte) 5, spriteX, worldX, worldY);
                    }
                }
        }
    }

    public final void onActive(boolean screen) {
    }

    public final boolean isReady() {
        return this.stage == 0;
    }

    byte resourceType;
}
