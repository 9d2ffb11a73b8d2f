/*
 * Drawing helpers that skip a null image. drawRegion clips the source rectangle to the image so
 * that only a non-empty region inside it is drawn. Both drawFrame variants and drawDigits go
 * through drawRegion. drawDigits places a row of digit glyphs by its anchor, using anchorX and
 * anchorY. loadImage returns null on failure, and the draw methods then draw nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        // A negative source origin shrinks the region by the overhang and starts at the edge: srcX
        // -5 with w 20 becomes srcX 0 with w 15.
        if (srcX < 0) {
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            srcY = 0;
        }
        // Trims to the right and bottom edges; a region wholly outside the image ends with w or h
        // at most 0 and is skipped.
        w = Math.min(w, img.getWidth() - srcX);
        h = Math.min(h, img.getHeight() - srcY);
        if (w > 0 && h > 0) {
            g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
        }
    }

    // transform is a Sprite transform 0..7
    static void drawFrame(Graphics g, Image img, int transform, int x, int y, int anchor) {
        if (img != null) {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    // one frame of a horizontal strip of frames frameWidth wide
    static void drawFrame(Graphics g, Image img, int frame, int x, int y, int frameWidth, int anchor) {
        if (img != null) {
            // Frame n starts at n * frameWidth on the strip's single row: frame 3 of 12-wide
            // frames starts at x 36.
            drawRegion(g, img, frame * frameWidth, 0, frameWidth, img.getHeight(), 0, x, y, anchor);
        }
    }

    // img is a strip of the glyphs 0-9, each digitWidth wide
    static int drawDigits(Graphics g, Image img, int value, int x, int y, int digitWidth, int anchor) {
        // The sign is dropped, so -42 draws as 42, and the width is returned even when there is no
        // image.
        String digits = String.valueOf(Math.abs(value));
        int width = digits.length() * digitWidth;
        if (img != null) {
            // The whole number is placed by the anchor once: three digits 6 wide, anchored RIGHT
            // at x 100, start at 82.
            int left = anchorX(x, width, anchor);
            int top = anchorY(y, img.getHeight(), anchor);
            for (int i = 0; i < digits.length(); i++) {
                // Subtracting '0' from the character gives the glyph's frame in the 0-9 strip.
                drawFrame(g, img, digits.charAt(i) - '0', left + i * digitWidth, top, digitWidth, Graphics.TOP | Graphics.LEFT);
            }
        }
        return width;
    }

    static int anchorX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    static int anchorY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        // BASELINE is placed like BOTTOM.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - height : y;
    }

    /**
     * Any exception from createImage, such as a missing resource, gives null.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
