/**
 * Sprite is the base for drawable map objects: it holds the id, image, name, position and size,
 * and takes the game canvas as its world. Its own update draws only active sprites whose name
 * starts with "_TS_", as a tile from the grid model; subclasses override update and onActive.
 */
public class Sprite implements AppResources {

    short spriteX;

    int spriteImage;

    String spriteName;

    short worldX;

    short worldY;

    short width;

    short height;

    boolean active;

    GameCanvas world;

    public Sprite() {
        world = GameCanvas.instance;
    }

    public void update() {
        if (spriteName.startsWith("_TS_") && active) {
            // sizes are stored as unsigned bytes
            int wdth = width < 0 ? width + 0x100 : (int) width;
            int hght = height < 0 ? height + 0x100 : (int) height;
            int x = worldX - TileMap.viewX;
            // y is the top edge, since worldY marks the sprite's bottom.
            int y = worldY - hght - TileMap.viewY;
            boolean visible = false;
            if (x >= -wdth) {
                visible = true;
            }
            if (x <= GameCanvas.screenWidth + wdth) {
                visible = true;
            }
            if (y >= -hght) {
                visible = true;
            }
            if (y <= GameCanvas.canvasHeight) {
                visible = true;
            }
            if (visible) {
                GameCanvas.gridModel.drawTile(GameCanvas.canvasGraphics, spriteImage, x,y, 1, spriteX);
            }
        }
    }

    public void onActive(boolean flag) {
    }
}
