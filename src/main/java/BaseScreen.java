/*
 * Gives the menu screens one set of drawing helpers for text, boxes, item slots, tiled bars,
 * blinking frames, number strips and touch buttons. Most methods are thin aliases that pass their
 * arguments, sometimes reordered, to a few core routines: drawOutlinedText, which wraps
 * PathFinder.drawText, and fillBox, tile, drawFrame and GraphicsUtil.drawDigits. The constructor
 * copies the screen size into static fields, so every screen shares the values set by the last one
 * built. The instance methods that call screen() cast this to MenuScreen, so they work only on a
 * MenuScreen. drawArrow and drawSoftKey test the touch hotspot while they draw and set
 * GameCanvas.pendingMenuAction, so taps are picked up during painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

    /**
     * These static sizes are shared by all screens and are rewritten each time a BaseScreen is
     * constructed.
     */
    static int viewWidth;
    static int viewHeight;
    static int width;
    static byte lineHeight;
    static final int highlightColor = 0xFF6600;
    static final int iconSize = 16;
    static final int softkeyBarHeight = 30;
    static final int softKeyHeight = 25;
    static final int bottomMargin = 30;
    static final int sideMargin = 40;
    static final int marginWidth = 40;
    static final int topMargin = 30;
    static final int tabBarY = 30;
    static final int headerHeight = 30;
    static final int extraInfo = 35;
    static final int tabBarHeight = 26;
    static final int tabHeight = 26;
    // wrap widths of the mail body and of a chat line
    static int mailWrapWidth;
    static int wrapWidth;
    static int scrollPos;
    // 1 = draw drawTextLine text with a light outline, 0 = plain
    static int outlineLines = 1;
    // outline of drawBorderedString, 1 = none
    static int textOutlineColor = 1;

    // the colours of the '|NN' text codes
    static final int[] colorTable = {0x000000, 0xFF0000, 0x00A000, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000, 0x8000FF,
        0x808080, 0xC0C0C0, 0xFFFFFF, 0x80FF80, 0x8080FF, 0xE8DFC8, 0xD8CDB0, 0xFFC0C0, 0xA0A0A0};
    // the colour codes a player can pick for chat
    static final int[] entries = {1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 13, 16};
    /**
     * colorCodes is the same array object as entries, not a copy, so a change through one name
     * shows through the other.
     */
    static final int[] colorCodes = entries;

    /**
     * Read from GameCanvas.instance at construction, so that instance and its characterScreen must
     * already exist when a screen is built.
     */
    CharacterScreen characterScreen;
    /**
     * These instance copies are taken once at construction and do not follow later changes to
     * GameCanvas's sizes.
     */
    final int screenWidth = GameCanvas.screenWidth;
    final int screenHeight = GameCanvas.screenHeight;
    final int contentWidth = GameCanvas.screenWidth;
    final int screenBottom = GameCanvas.screenHeight;
    final int gridColumns = 8;
    final int columnCount = 8;
    final int columns = 8;
    final byte minGridRows = 3;
    byte listRows;
    final int sidePanelWidth = 60;
    final int sidePanelHeight = 60;
    final int footerHeight = 30;
    final int buttonHeight = 20;
    final int titleHeight = 30;
    final int contentTop = 35;
    final int extraRowHeight = 26;
    final int labelBarHeight = 20;
    final int slotSize = 18;
    final int slotRows = 2;
    // the backpack rows start below the four rows of the trade panels
    final int tradeRows = 4;
    // 0 = drawButtonText / drawShadowString draw with an outline / shadow
    int textStyle = 1;
    int fontStyle = 1;
    // per bar kind (hp, mp, exp): colour of the upper and the lower line
    final int[][] barColors = {{0xF29A64, 0xF4290B}, {0x7FB2FF, 0x1E5AFF}, {0xF8E67A, 0xE0B000}};

    BaseScreen() {
        viewWidth = width = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        // The cast to byte wraps for a character height above 123.
        lineHeight = (byte) (GameCanvas.charHeight + 4);
        // On a 240-pixel-wide screen this gives a mail wrap width of 140 and a chat wrap width of
        // 190.
        mailWrapWidth = viewWidth - 100;
        wrapWidth = viewWidth - 50;
        characterScreen = GameCanvas.instance.characterScreen;
    }

    /**
     * Throws ClassCastException if the subclass is not a MenuScreen.
     */
    private MenuScreen screen() {
        return (MenuScreen) this;
    }

    /**
     * Every text routine here ends in this call, so a null text is skipped without drawing
     * anything.
     */
    static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
        if (text != null) {
            PathFinder.drawText(GameCanvas.canvasGraphics, text, x, y, color, outlineColor, anchor);
        }
    }

    static void drawStringAnchored(String text, int x, int y, int anchor, int color) {
        // Outline colour 1 means no outline, the same convention textOutlineColor documents.
        drawOutlinedText(text, x, y, color, 1, anchor);
    }

    static void drawString(String text, int x, int y, int color) {
        drawStringAnchored(text, x, y, Graphics.TOP | Graphics.LEFT, color);
    }

    static void drawText(Graphics g, String text, int x, int y, int color) {
        PathFinder.drawText(g, text, x, y, color, 1, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    static void drawText(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    static void drawLabel(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    static void drawLabel(String text, int x, int y, int color) {
        drawString(text, x, y, color);
    }

    static void drawTextAt(String text, int x, int y, int color) {
        drawString(text, x, y, color);
    }

    static void drawAnchoredText(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    void drawLabelText(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    void drawTextCentered(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    void drawLine(String text, int x, int y, int anchor, int color) {
        drawStringAnchored(text, x, y, anchor, color);
    }

    void drawOutlinedString(String text, int x, int y, int color, int outlineColor, int anchor) {
        drawOutlinedText(text, x, y, color, outlineColor, anchor);
    }

    void drawBorderedString(String text, int x, int y, int anchor, int color) {
        drawOutlinedText(text, x, y, color, textOutlineColor, anchor);
    }

    void drawButtonText(String text, int x, int y, int anchor, int color) {
        // textStyle 0 gives a black outline (colour 0); any other value passes 1, which draws no
        // outline.
        drawOutlinedText(text, x, y, color, textStyle == 0 ? 0 : 1, anchor);
    }

    void drawTextLine(String text, int x, int y, int color) {
        // When outlineLines is nonzero the outline is white; otherwise 1 is passed and no outline
        // is drawn.
        drawOutlinedText(text, x, y, color, outlineLines != 0 ? 0xFFFFFF : 1, Graphics.TOP | Graphics.LEFT);
    }

    void drawStatusText(String text, int x, int y, int anchor, int color) {
        drawOutlinedText(text, x, y, color, 0xFFFFFF, anchor);
    }

    void drawCenteredCaption(String text, int x, int y) {
        drawOutlinedText(text, x, y, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // a white outlined label, e.g. a name above a slot or a marker
    void drawTextRow(int x, int y, String text, int anchor) {
        drawOutlinedText(text, x, y, 0xFFFFFF, 0, anchor);
    }

    void drawText(int x, int y, String text, int anchor) {
        drawTextRow(x, y, text, anchor);
    }

    void drawNoticeLine(int x, int y, String text, int anchor) {
        drawTextRow(x, y, text, anchor);
    }

    void drawBoldString(String text, int x, int y, int anchor, int color) {
        // Drawing the same text one pixel apart thickens the strokes into a bold look.
        drawStringAnchored(text, x + 1, y, anchor, color);
        drawStringAnchored(text, x, y, anchor, color);
    }

    static void drawShadowText(String text, int x, int y, int anchor, int color) {
        // Draws a black copy one pixel down and to the right first, so the coloured text sits over
        // its shadow.
        drawStringAnchored(text, x + 1, y + 1, anchor, 0);
        drawStringAnchored(text, x, y, anchor, color);
    }

    void drawShadowString(String text, int x, int y, int anchor, int color) {
        // Only fontStyle 0 draws the shadow; the default of 1 draws plain text.
        if (fontStyle == 0) {
            drawShadowText(text, x, y, anchor, color);
        } else {
            drawStringAnchored(text, x, y, anchor, color);
        }
    }

    // in the current colour
    static void drawHint(String text, int x, int y, int anchor) {
        PathFinder.drawPlainText(text, x, y, anchor);
    }

    void drawSmallText(String text, int x, int y, int anchor) {
        drawHint(text, x, y, anchor);
    }

    static void drawChar(char c, int x, int y, int anchor) {
        drawOutlinedText(String.valueOf(c), x, y, 0xFFFFFF, 0, anchor);
    }

    static void drawMarker(char c, int x, int y, int anchor) {
        drawChar(c, x, y, anchor);
    }

    void drawPercent(int x, int y, int hundredths) {
        // The remainder is padded to two digits: 1234 gives "12.34%" and 705 gives "7.05%".
        int rest = hundredths % 100;
        drawOutlinedText(hundredths / 100 + (rest < 10 ? ".0" : ".") + rest + "%", x, y, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // value: a number or its text
    void drawValue(int x, int y, Object value, int anchor) {
        Image digits = GameCanvas.getIconImage(41);
        // Each glyph is a tenth of the strip's width, so the image holds ten digits side by side.
        // The value's text must parse as an int, or Integer.parseInt throws NumberFormatException.
        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, Integer.parseInt(String.valueOf(value)), x, y, digits.getWidth() / 10, anchor);
    }

    void drawValue(int x, int y, int value) {
        drawValue(x, y, String.valueOf(value), Graphics.TOP | Graphics.LEFT);
    }

    void drawSmallNumber(int x, int y, int value, int anchor) {
        Image digits = GameCanvas.getIconImage(40);
        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, value, x, y, digits.getWidth() / 10, anchor);
    }

    // returns the number of lines drawn
    static int drawTextBlock(String[] lines, int x, int y, int lineStep, int maxLines, int color) {
        // A null array draws nothing and returns 0, and maxLines caps the count even when more
        // lines are given.
        int count = lines == null ? 0 : Math.min(lines.length, maxLines);
        for (int i = 0; i < count; i++) {
            drawString(lines[i], x, y + i * lineStep, color);
            // The next line starts in whatever colour the Graphics holds after drawing this one,
            // so a colour switched inside a line carries on to the lines below.
            color = GameCanvas.canvasGraphics.getColor();
        }
        return count;
    }

    static int drawLines(String[] lines, int x, int y, int maxLines, int color) {
        return drawTextBlock(lines, x, y, GameCanvas.lineSpacing, maxLines, color);
    }

    // wraps the text to the width the left margin x leaves
    static void drawTextBlock(String text, int x, int y, int maxLines, int color) {
        if (text != null) {
            // The wrap width leaves the same margin x on both sides: x = 10 on a 240-pixel-wide
            // screen wraps at 220.
            drawLines(PathFinder.wrapText(text, GameCanvas.screenWidth - 2 * x), x, y, maxLines, color);
        }
    }

    void drawParagraph(String text, int x, int y, int maxLines, int color) {
        drawTextBlock(text, x, y, maxLines, color);
    }

    void drawWrappedLines(String text, int x, int y, int maxLines, int color) {
        drawTextBlock(text, x, y, maxLines, color);
    }

    static void drawWrappedString(String text, int x, int y, int maxLines, int color) {
        drawTextBlock(text, x, y, maxLines, color);
    }

    // draws the lines from first on that fit in height; returns the number of scroll positions
    static byte drawScrolledText(int x, int y, int height, String[] lines, int first, int color) {
        // At least one row is shown even when height is smaller than a line.
        int rows = Math.max(1, height / GameCanvas.lineSpacing);
        int count = lines == null ? 0 : lines.length;
        first = Math.max(0, Math.min(first, count - rows));
        for (int i = 0; i < rows && first + i < count; i++) {
            drawString(lines[first + i], x, y + i * GameCanvas.lineSpacing, color);
            color = GameCanvas.canvasGraphics.getColor();
        }
        // With 10 lines and 4 rows this returns 7, for first values 0 to 6, and it never returns
        // less than 1. The byte cast wraps above 127 positions.
        return (byte) Math.max(1, count - rows + 1);
    }

    static byte drawScrollText(int x, int y, int height, String[] lines, int first, int color) {
        return drawScrolledText(x, y, height, lines, first, color);
    }

    int drawScrollableList(int x, int y, int height, String[] lines, int first, int color) {
        return drawScrolledText(x, y, height, lines, first, color);
    }

    static int getColor(int code) {
        // A code outside the table yields -1, which callers such as colorOf pass on as "no
        // colour".
        return code >= 0 && code < colorTable.length ? colorTable[code] : -1;
    }

    static int colorValueOf(int code) {
        return getColor(code);
    }

    int resolveTileColor(int code) {
        return getColor(code);
    }

    // the text code that switches to colour code: "|NN"
    static String getLabel(int code) {
        // Pads single digits so the code is always two characters for codes 0 to 99: 5 gives "|05"
        // and 12 gives "|12".
        return (code < 10 ? "|0" : "|") + code;
    }

    String colorCode(int code) {
        return getLabel(code);
    }

    // the colour of a text that starts with a "|NN" code, -1 when it has none
    static int colorOf(String text) {
        try {
            // Reads the two characters after '|' as the code. A null, empty or too-short text, or
            // non-digits, throw a RuntimeException that the catch turns into -1, and a code beyond
            // colorTable also yields -1.
            return text.charAt(0) == '|' ? getColor(Integer.parseInt(text.substring(1, 3))) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    int getColor(String text) {
        return colorOf(text);
    }

    static int itemIconStyle(Object item) {
        // Uses the item's toString, so an item colours its frame only if that text starts with a
        // '|NN' code.
        return item == null ? -1 : colorOf(item.toString());
    }

    static void drawIcon(int x, int y, int set, int index, int anchor) {
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.getTileImage(set, index), x, y, anchor);
    }

    void drawSmallIcon(int x, int y, int set, int index, int anchor) {
        drawIcon(x, y, set, index, anchor);
    }

    // an item icon in an 18x18 slot: frame in the quality colour (-1 none), lock mark, level
    static void drawItemIcon(int x, int y, int set, int index, int color, boolean bound, int level) {
        // The frame is an 18x18 outline in the given colour with no fill, and -1 skips it. The
        // icon sits one pixel inside the frame.
        fillBox(GameCanvas.canvasGraphics, x, y, iconSize + 2, iconSize + 2, color, -1);
        drawIcon(x + 1, y + 1, set, index, Graphics.TOP | Graphics.LEFT);
        if (bound) {
            // The lock mark is tile 11 of set 0, drawn over the item icon at the same spot.
            drawIcon(x + 1, y + 1, 0, 11, Graphics.TOP | Graphics.LEFT);
        }
        if (level > 0) {
            Image digits = GameCanvas.getIconImage(40);
            // The level uses the small digit strip (icon 40) and overlays the icon's top-left
            // corner.
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, level, x + 1, y + 1, digits.getWidth() / 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawItemIcon(int x, int y, int set, int index, int color, boolean bound) {
        drawItemIcon(x, y, set, index, color, bound, 0);
    }

    void drawItemSlot(int x, int y, int set, int index, int color, boolean bound) {
        drawItemIcon(x, y, set, index, color, bound, 0);
    }

    void drawSaleIcon(int x, int y, int set, int index, int color, boolean bound) {
        drawItemIcon(x, y, set, index, color, bound, 0);
    }

    // tiles img from x, y over length pixels; along = the image runs along that direction unrotated
    private static void tile(Image img, int transform, int x, int y, int length, boolean along, boolean vertical) {
        Graphics g = GameCanvas.canvasGraphics;
        // The run advances by the image height when vertical equals along. Horizontal with along
        // true steps by the width. Horizontal with along false steps by the height, because the
        // image is turned and its height lies along the run.
        boolean alongHeight = vertical == along;
        int step = alongHeight ? img.getHeight() : img.getWidth();
        int across = alongHeight ? img.getWidth() : img.getHeight();
        // The current clip is saved, then clipRect intersects it with the run's box so the last
        // tile is cut off at length. The clip is restored after the loop, or all later drawing
        // would stay confined to this strip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, vertical ? across : length, vertical ? length : across);
        // The image needs a nonzero size along the run, since step is the amount each pass
        // advances.
        for (int offset = 0; offset < length; offset += step) {
            GraphicsUtil.drawFrame(g, img, transform, vertical ? x : x + offset, vertical ? y + offset : y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void tileHorizontal(Image img, int transform, int x, int y, int length, boolean along) {
        tile(img, transform, x, y, length, along, false);
    }

    void tileVertical(Image img, int transform, int x, int y, int length, boolean along) {
        tile(img, transform, x, y, length, along, true);
    }

    // a bar width wide: cap, the middle tiled, the cap mirrored
    void drawStretchedBar(int x, int y, int width, Image cap, Image middle) {
        // The middle fills the width minus both caps: for width 60 and a 6-pixel cap, 48 pixels
        // are tiled from x + 6. The closing cap is drawn with transform 2 and anchored by its
        // right edge at x + width.
        int capWidth = cap.getWidth();
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cap, x, y, Graphics.TOP | Graphics.LEFT);
        tileHorizontal(middle, 0, x + capWidth, y, width - 2 * capWidth, true);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, cap, 2, x + width, y, Graphics.TOP | Graphics.RIGHT);
    }

    void drawBannerBar(int x, int y, int width, Image cap, Image middle) {
        drawStretchedBar(x, y, width, cap, middle);
    }

    void drawTextFieldBox(int x, int y, int width, Image cap, Image middle) {
        drawStretchedBar(x, y, width, cap, middle);
    }

    void drawStatBar(int x, int y, int width, Image cap, Image middle) {
        drawStretchedBar(x, y, width, cap, middle);
    }

    static Image parseText(String text) {
        // Renders the text white on black into an off-screen image. The size is kept at least 1x1
        // because Image.createImage rejects zero sizes.
        Image image = Image.createImage(Math.max(1, PathFinder.measureText(text)), Math.max(1, GameCanvas.charHeight));
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        PathFinder.drawText(g, text, 0, 0, 0xFFFFFF, 1, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    // -1 draws no border / no fill
    static void fillBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        // The fill is drawn before the border so the border stays visible. drawRect takes w - 1
        // and h - 1 so the outline stays inside the w by h box.
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (border != -1) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    void drawIconBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        fillBox(g, x, y, w, h, border, fill);
    }

    void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        fillBox(g, x, y, w, h, border, fill);
    }

    static void drawBox(int x, int y, int w, int h) {
        fillBox(GameCanvas.canvasGraphics, x, y, w, h, 0x8C7853, 0x1E1E1E);
    }

    static void drawBar(int x, int y, int w, int h) {
        fillBox(GameCanvas.canvasGraphics, x, y, w, h, -1, 0x000000);
    }

    void drawMapBackground(int x, int y, int w, int h) {
        fillBox(GameCanvas.canvasGraphics, x, y, w, h, 0x8C7853, 0x2A3A2A);
    }

    static void drawSlotBackground(int x, int y) {
        fillBox(GameCanvas.canvasGraphics, x, y, iconSize + 2, iconSize + 2, 0x6E5A3C, 0xC8B48C);
    }

    static void drawSlotFrame(int x, int y) {
        drawSlotBackground(x, y);
    }

    static void drawSlot(int x, int y) {
        drawSlotBackground(x, y);
    }

    void drawSlotBox(int x, int y) {
        drawSlotBackground(x, y);
    }

    void drawHeaderIcon(int x, int y) {
        drawSlotBackground(x, y);
    }

    // a blinking highlight around a field
    void drawFrame(int x, int y, int w, int h) {
        Graphics g = GameCanvas.canvasGraphics;
        // frameCounter / 3 % 2 switches between orange and white every three frames, which makes
        // the frame blink.
        g.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? highlightColor : 0xFFFFFF);
        g.drawRect(x, y, w, h);
        // The second, inner rectangle makes the frame two pixels thick.
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    void drawFocusFrame(int x, int y, int w, int h) {
        drawFrame(x, y, w, h);
    }

    void drawCursor(int x, int y) {
        // Surrounds an 18-pixel slot with a 21-pixel frame that starts 2 pixels above and to the
        // left of it.
        drawFrame(x - 2, y - 2, slotSize + 3, slotSize + 3);
    }

    void drawTitleBadge(boolean active, int x, int y, int width) {
        if (active) {
            drawFrame(x - 2, y - 1, width + 4, GameCanvas.charHeight + 2);
        }
    }

    void drawFrame(int x, int y, int w, int h, boolean withHandles) {
        screen().drawPanel(x, y, w, h, withHandles);
    }

    void drawSelectionBar(int x, int y, int width) {
        screen().drawSmallButton(x, y, width);
    }

    void drawSelection(int x, int y, int width) {
        drawSelectionBar(x, y, width);
    }

    void drawSlotFrame(int x, int y, int width) {
        drawSelectionBar(x, y, width);
    }

    void drawBarFrame(int x, int y, int w, int h) {
        fillBox(GameCanvas.canvasGraphics, x, y, w, h, 0x000000, 0x5A4A3A);
    }

    // value: a number or its text
    void drawBar(int x, int y, int width, Object value, int max) {
        // The value is parsed from its text and clamped to the range 0 to max. Math.max(1, max)
        // keeps a max of 0 from dividing by zero, and the fill is then empty. For width 50, value
        // 30 and max 120, the fill is 48 * 30 / 120 = 12 pixels.
        int filled = Math.max(0, Math.min(Integer.parseInt(String.valueOf(value)), max));
        drawBarFrame(x, y, width, 6);
        GameCanvas.canvasGraphics.setColor(0x3C8CFF);
        GameCanvas.canvasGraphics.fillRect(x + 1, y + 1, (width - 2) * filled / Math.max(1, max), 4);
    }

    // the key a touch on an arrow sends: by its label, else by the way it points
    private static int arrowKey(char label, int transform) {
        // A labelled arrow picks its key by label. An unlabelled one picks it by transform: 2 or 3
        // gives the same key as '-', 5 gives 0x4000, 6 gives 0x2000, and any other gives the same
        // key as '+'.
        switch (label) {
            case '*':
                return 2048;
            case '#':
                return 4096;
            case '-':
                return 0x8000;
            case '+':
                return 0x10000;
            default:
                return transform == 2 || transform == 3 ? 0x8000 : transform == 5 ? 0x4000 : transform == 6 ? 0x2000 : 0x10000;
        }
    }

    void drawArrow(int x, int y, int anchor, int transform, Image img, char label) {
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, img, transform, x, y, anchor);
        // Transforms 4 and up turn the image a quarter turn, so width and height are swapped to
        // match the box actually drawn.
        int w = transform >= 4 ? img.getHeight() : img.getWidth();
        int h = transform >= 4 ? img.getWidth() : img.getHeight();
        // anchorX and anchorY turn the anchored point into the top-left corner, so the tapped box
        // matches the drawn image.
        if (GameCanvas.checkHotspot(GraphicsUtil.anchorX(x, w, anchor), GraphicsUtil.anchorY(y, h, anchor), w, h)) {
            GameCanvas.pendingMenuAction = arrowKey(label, transform);
        }
    }

    void drawStepButton(int x, int y, int anchor, int transform, Image img, char label) {
        drawArrow(x, y, anchor, transform, img, label);
    }

    void drawImageText(int x, int y, int anchor, int transform, Image img, char label) {
        drawArrow(x, y, anchor, transform, img, label);
    }

    void drawSwitchArrow(int x, int y, int anchor, int transform, Image img, char label) {
        drawArrow(x, y, anchor, transform, img, label);
    }

    // a soft key button; the left one ends at x, the right one starts there
    void drawSoftKey(String label, int x, int y) {
        // Keys in the left half of the screen are treated as the left soft key. For a 30-pixel
        // label at x = 100, w is 42 and the button spans 58 to 100.
        boolean left = x < GameCanvas.screenWidth / 2;
        Image cap = GameCanvas.getIconImage(2);
        int w = PathFinder.measureText(label) + 12;
        if (left) {
            x -= w;
        }
        drawStretchedBar(x, y, w, cap, GameCanvas.getIconImage(3));
        drawText(label, x + w / 2, y + cap.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF);
        // The hotspot height is the fixed softKeyHeight, not the cap image's height. A tap sets
        // 0x40000 for the left key and 0x80000 for the right one.
        if (GameCanvas.checkHotspot(x, y, w, softKeyHeight)) {
            GameCanvas.pendingMenuAction = left ? 0x40000 : 0x80000;
        }
    }

    void setSoftKeys(String left, String right) {
        screen().drawBottomButtons(left, right);
    }

    // the status panel, mini map, target and quick slots over the world map
    void paint() {
        // Drawn in this order, so the target info and the bottom bar paint over the status panel
        // and the mini map where they overlap.
        MenuScreen screen = screen();
        screen.drawStatusPanel(0, 0);
        screen.drawMiniMap(0, 0, true);
        screen.drawSelectedInfo();
        screen.drawBottomBar(GameCanvas.canvasGraphics);
    }

    int drawBottomBarLine(String title) {
        return screen().drawDialogFrame(title);
    }

    int showMenu(String title, String[] items, int selected, String[] flags) {
        return screen().drawOptionGrid(title, items, selected, flags);
    }

    void showPopup(MenuScreen2 panel, int x, int y) {
        screen().drawItemList(panel, x, y);
    }

    // the views of the server windows, by MenuScreen2.type
    void drawTextScreen(MenuScreen2 panel, boolean showNpc, boolean showTimer) {
        screen().drawDialog(panel, showNpc, showTimer);
    }

    void drawListScreen(MenuScreen2 panel) {
        screen().drawTextPanel(panel);
    }

    void drawDetail(MenuScreen2 panel) {
        screen().drawScrollList(panel);
    }

    void drawTabbedList(MenuScreen2 panel, int type) {
        screen().drawOptionsList(panel, type);
    }

    void drawScrollText(MenuScreen2 panel) {
        screen().drawDialogLines(panel);
    }

    void drawGrid(MenuScreen2 panel) {
        screen().drawSaleItem(panel);
    }

    void drawEquipment(MenuScreen2 panel) {
        screen().drawWrappedText(panel);
    }
}
