import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class TileSet {
    Image getImage(int a0) {
        return null;
    }

    int getImageCount() {
        return 0;
    }

    void load(DataInputStream a0) {
    }

    void prepareFrame(byte a0, Object a1) {
    }

    void setImages(Image[] a0) {
    }

    void split(Image a0, short a1) {
    }
}
