/*
 * Draws text with a bitmap font loaded from a byte array. The array holds the glyph size, a glyph
 * count, then per glyph a char code and a square 1-bit bitmap kept in glyphMap. drawChars measures
 * the whole string, places it by anchor, then renders each char into an ARGB buffer with a
 * one-pixel border for an outline. That buffer is either drawn directly or turned into an Image
 * cached under the char and its two colours. Chars missing from glyphMap fall back to the platform
 * font. glyphSize and spacing are static, so loading a font changes them for every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont implements AppResources {
    private Hashtable glyphMap;
    private int[] pixelBuffer;
    private Hashtable glyphCache = new Hashtable();
    /**
     * Side of a glyph in pixels, replaced by the first byte of loaded font data.
     */
    private static byte glyphSize = 12;
    /**
     * Advance of a full-width char, one pixel more than glyphSize after loading; half-width chars
     * advance spacing / 2, e.g. 13 and 6.
     */
    public static byte spacing = 12;
    private boolean useCache;
    
    private static final char[][] FULL_WIDTH_PAIRS = {
        {'（', '('}, {'）', ')'}, {'〈', '<'}, {'〉', '>'}, {'？', '?'},
        {'！', '!'}, {'，', ','}, {'：', ':'}, {'；', ';'}
    };
    
    /**
     * A char cast to short is negative from U+FF01 upward, so those codes fall in -255..-1 and
     * count as half-width along with 0..255 and 12280..12300.
     */
    public static boolean isHalfWidth(short c) {
        if (-255 <= c && c <= 255) return true;
        if (12280 <= c && c <= 12300) return true;
        return false;
    }
    
    public GlyphFont(byte[] fontData) {
        this.loadGlyphs(fontData);
        this.useCache = true;
    }
    
    public GlyphFont() {
        this.glyphMap = new Hashtable();
        this.useCache = true;
    }
    
    /**
     * Loads at most once: a second call, or a call after the no-argument constructor made an empty
     * map, returns true and keeps the glyphs already there. A read error returns false and leaves
     * the glyphs read so far.
     */
    private boolean loadGlyphs(byte[] data) {
        if (this.glyphMap != null) return true;
        
        this.glyphMap = new Hashtable();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        try {
            spacing = (byte) ((glyphSize = dis.readByte()) + 1);
            // Bitmaps are packed one bit per pixel, e.g. 12 * 12 / 8 = 18 bytes per glyph.
            int bytesPerGlyph = glyphSize * glyphSize / 8;
            short glyphCount = dis.readShort();
            
            for (int i = 0; i < glyphCount; i++) {
                Short charCode = new Short(dis.readShort());
                byte[] bitmap = new byte[bytesPerGlyph];
                dis.read(bitmap);
                this.glyphMap.put(charCode, bitmap);
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public final void clearCache() {
        this.glyphCache.clear();
    }
    
    public final void drawString(Graphics g, String text, int x, int y, int fgColor, int bgColor, int anchor) {
        this.drawChars(g, text.toCharArray(), x, y, fgColor, bgColor, anchor, this.useCache);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y, int fgColor, int bgColor, int anchor, boolean useCache) {
        int totalWidth = 0;
        
        // The total width is measured before full-width punctuation is swapped for ASCII, so those
        // chars still count at full spacing.
        for (int i = 0; i < chars.length; i++) {
            totalWidth += isHalfWidth((short) chars[i]) ? spacing / 2 : spacing;
        }
        
        int startX = GraphicsUtil.anchorX(x, totalWidth, anchor);
        int startY = GraphicsUtil.anchorY(y, glyphSize, anchor);
        
        for (int ci = 0; ci < chars.length; ci++) {
            int charX = startX;
            char ch = chars[ci];
            boolean cacheGlyph = useCache;
            int outline = bgColor;
            int color = fgColor;
            int drawY = startY;
            int drawX = startX;
            
            // full-width punctuation is drawn with the ASCII glyph
            for (int j = 0; j < FULL_WIDTH_PAIRS.length; j++) {
                if (FULL_WIDTH_PAIRS[j][0] == ch) {
                    ch = FULL_WIDTH_PAIRS[j][1];
                    break;
                }
            }
            
            byte[] glyphData = (byte[]) this.glyphMap.get(new Short((short) ch));
            boolean checkRange;
            
            // The listed chars are drawn half a spacing further left, while their advance stays
            // the same.
            switch (ch) {
                case '《':
                case '）':
                    checkRange = true;
                    break;
                default:
                    checkRange = false;
                    break;
            }

            if (checkRange) {
                drawX -= spacing / 2;
            }
            
            int width;
            if (glyphData != null && glyphData.length != 0) {
                // rendered glyphs are only cached on screens 4 and 24
                if (cacheGlyph && GameCanvas.currentScreen != 4 && GameCanvas.currentScreen != 24) {
                    cacheGlyph = false;
                }
                
                // The cache key joins the char and both colours as text, e.g. 'A' in 16777215 on 0
                // gives "A167772150".
                String cacheKey = "" + ch + color + "" + outline;
                Image cached;
                if (!cacheGlyph || (cached = (Image) this.glyphCache.get(cacheKey)) == null) {
                    // Opaque alpha is added because the buffer is drawn with alpha processing,
                    // where zero cells stay transparent.
                    color |= 0xff000000;
                    // One margin pixel on each side leaves room for the outline, e.g. a 12-pixel
                    // glyph uses a 14 * 14 buffer.
                    int side = glyphSize + 2;
                    this.pixelBuffer = new int[side * side];
                    
                    for (int pixelIdx = 0; pixelIdx < glyphSize * glyphSize; pixelIdx++) {
                        // Pixels run row by row, and pixel i is bit i % 8 of byte i / 8.
                        if ((glyphData[pixelIdx / 8] >> pixelIdx % 8 & 1) == 1) {
                            // The glyph position is shifted one row and one column into the
                            // buffer: with glyphSize 12, pixel 13 (row 1, column 1) goes to 1 * 14
                            // + 1 + 1 + 14 = 30.
                            int pixelPos = pixelIdx / glyphSize * side + pixelIdx % glyphSize + 1 + side;
                            
                            // an outline color of 1 means no outline
                            if (outline != 1) {
                                outline |= 0xff000000;
                                
                                // Outline only fills empty cells, and the glyph pixel set after it
                                // overwrites any outline left by a neighbour.
                                if (this.pixelBuffer[pixelPos - 1] == 0) {
                                    this.pixelBuffer[pixelPos - 1] = outline;
                                }
                                
                                if (this.pixelBuffer[pixelPos + 1] == 0) {
                                    this.pixelBuffer[pixelPos + 1] = outline;
                                }
                                
                                if (this.pixelBuffer[pixelPos - side] == 0) {
                                    this.pixelBuffer[pixelPos - side] = outline;
                                }
                                
                                if (this.pixelBuffer[pixelPos + side] == 0) {
                                    this.pixelBuffer[pixelPos + side] = outline;
                                }
                            }
                            
                            this.pixelBuffer[pixelPos] = color;
                        }
                    }
                    
                    if (cacheGlyph) {
                        Image image = Image.createRGBImage(this.pixelBuffer, side, side, true);
                        this.glyphCache.put(cacheKey, image);
                        GraphicsUtil.drawImage(g, image, drawX, drawY, 20);
                        width = isHalfWidth((short) ch) ? spacing / 2 : spacing;
                    } else {
                        g.drawRGB(this.pixelBuffer, 0, side, drawX, drawY, side, side, true);
                        if (isHalfWidth((short) ch)) {
                            width = spacing / 2;
                        } else {
                            width = spacing;
                        }
                    }
                } else {
                    GraphicsUtil.drawImage(g, cached, drawX, drawY, 20);
                    width = isHalfWidth((short) ch) ? spacing / 2 : spacing;
                }
            } else {
                // Fallback to the platform font. Anchor 36 is BOTTOM | LEFT, so drawing at drawY
                // plus the font height puts the char's top at drawY.
                g.setColor(color);
                g.drawChar(ch, drawX, drawY + AppResources.font.getHeight(), 36);
                width = isHalfWidth((short) ch) ? AppResources.font.stringWidth("国") / 2 : AppResources.font.stringWidth("国");
            }
            
            // The next char starts from this char's own left edge, so the half-spacing shift of
            // one char does not carry over to the next.
            startX = charX + width;
        }
    }
}
