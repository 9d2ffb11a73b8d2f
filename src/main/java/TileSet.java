import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The images of one tileset. In the tileset file "<Resources.mapSuffix>/<id>.bin" they follow
 * the header TileMap.loadTileset reads: byte n, then n times int length + that many bytes of
 * PNG. A plain tileset has one sheet, which split cuts into square tiles numbered left to
 * right, top to bottom; each tile is cut from the sheet when first asked for.
 */
public final class TileSet {
    private Image[] images = new Image[0];
    private Image sheet;
    private int tileSize;
    private int columns;

    final void load(DataInputStream in) throws IOException {
        Image[] loaded = new Image[in.readUnsignedByte()];
        for (int i = 0; i < loaded.length; ++i) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            loaded[i] = Image.createImage(png, 0, png.length);
        }
        this.setImages(loaded);
    }

    /** From now on the images are the tiles of the sheet. */
    final void split(Image sheet, short tileSize) {
        if (sheet != null && tileSize > 0) {
            this.sheet = sheet;
            this.tileSize = tileSize;
            this.columns = sheet.getWidth() / tileSize;
            this.images = new Image[this.columns * (sheet.getHeight() / tileSize)];
        }
    }

    final void setImages(Image[] images) {
        this.images = images;
        this.sheet = null;
    }

    final int getImageCount() {
        return this.images.length;
    }

    /** Image or tile number frame; null when there is none. */
    final Image getImage(int frame) {
        if (frame < 0 || frame >= this.images.length) {
            return null;
        }
        if (this.images[frame] == null && this.sheet != null) {
            this.images[frame] = Image.createImage(this.sheet, frame % this.columns * this.tileSize, frame / this.columns * this.tileSize, this.tileSize, this.tileSize, 0);
        }
        return this.images[frame];
    }

    /** Cuts a tile the map uses before it is drawn (the callers pass no image; none is needed). */
    final void prepareFrame(byte frame, Image unused) {
        this.getImage(frame & 255);
    }
}
