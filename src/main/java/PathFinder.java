/*
 * Combines a grid path search with static text helpers. The search is best-first over a grid with
 * four neighbours per cell. Each open PathNode carries a cost and the full list of points from the
 * start, and the open list is kept sorted by cost. A cell is marked visited when first queued, so
 * it is reached at most once; the search vectors and points are reused between calls. The text
 * helpers share one markup: "|NN" sets a colour, "#NNN" places an icon one lineSpacing wide,
 * "{text^value}" is a link shown by its text, and wrapTextWithLinks also breaks at "/n".
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PathFinder {
    
    /**
     * Holds the goal point that expandNodes compares each path's last point with.
     */
    private GridPoint mapGrid;
    /**
     * Open nodes in ascending cost order; index 0 is expanded next.
     */
    private Vector openNodes;
    private Vector pathNodes;
    /**
     * Keys are points already queued or tested; the values are unused placeholders.
     */
    private Hashtable visitedNodes;
    private PathNode rootNode;
    private GridPoint startNode;
    private GridPoint goalNode;
    /**
     * Rows are indexed by y and columns by x; a cell whose sign bit is set is blocked.
     */
    private int[][] grid;
    private boolean ignoreBlocks = false;
    private Vector neighbors;
    
    public PathFinder(int[][] grid) {
        this.grid = grid;
    }
    
    /**
     * A successful search sets grid to null, so this has to be called again before the next
     * findPath.
     */
    public final void setGrid(int[][] grid, boolean ignoreBlocks) {
        this.ignoreBlocks = ignoreBlocks;
        this.grid = grid;
    }
    
    /**
     * endPos is a row-major cell index, e.g. with rows 20 wide, 45 is x = 5, y = 2.
     */
    public final byte[][] findPath(int startX, int startY, int endPos) {
        int goalX = endPos % this.grid[0].length;
        int goalY = endPos / this.grid[0].length;
        
        String debug = goalX + ",,,,," + goalY;
        GameCanvas.onIdle();
        
        return this.searchPath(startX, startY, goalX, goalY);
    }
    
    /**
     * Returns null when start equals goal, when either end is blocked or off the grid, or when the
     * open list runs out. Otherwise it returns one {x, y} byte pair per step, start first.
     */
    private byte[][] searchPath(int xs, int ys, int xe, int ye) {
        if (xs == xe && ys == ye) return null;
        
        if (this.isBlocked(xs, ys) || this.isBlocked(xe, ye)) return null;
        
        if (this.startNode == null) {
            this.startNode = new GridPoint(xs, ys);
        } else {
            this.startNode.set(xs, ys);
        }
        
        if (this.goalNode == null) {
            this.goalNode = new GridPoint(xe, ye);
        } else {
            this.goalNode.set(xe, ye);
        }
        
        GridPoint start = this.startNode;
        GridPoint goal = this.goalNode;
        GridPoint origin = start;
        PathFinder self = this;
        this.mapGrid = goal;
        if (self.visitedNodes == null) {
            self.visitedNodes = new Hashtable();
        } else {
            self.visitedNodes.clear();
        }
        
        if (self.openNodes == null) {
            self.openNodes = new Vector();
        } else {
            self.openNodes.removeAllElements();
        }
        
        // The start is marked visited so no neighbour ever queues it again.
        self.visitedNodes.put(origin, "");
        if (self.pathNodes == null) {
            self.pathNodes = new Vector();
        } else {
            self.pathNodes.removeAllElements();
        }
        
        self.pathNodes.addElement(origin);
        // The root node is reused between searches and reset in place to cost 0 with the path
        // holding only the start.
        if (self.rootNode == null) {
            self.rootNode = new PathNode(self, 0, self.pathNodes);
        } else {
            PathNode.setCost(self.rootNode, 0);
            PathNode.setPath(self.rootNode, self.pathNodes);
        }
        
        self.openNodes.addElement(self.rootNode);
        
        Vector path;
        if ((path = this.expandNodes()) == null) return null;
        
        byte[][] solution = new byte[path.size()][2];
        
        for (int i = 0; i < path.size(); i++) {
            GridPoint node = (GridPoint) path.elementAt(i);
            solution[i][0] = (byte) node.x;
            solution[i][1] = (byte) node.y;
        }
        
        // Clearing runs only after a path is found; failed searches leave their state until the
        // next call resets it.
        this.resetSearch();
        return solution;
    }
    
    private void resetSearch() {
        for (int i = 0; i < this.openNodes.size(); ++i) {
            PathNode node = (PathNode) this.openNodes.elementAt(0);
            PathNode.getPath(node).removeAllElements();
        }
        
        this.openNodes.removeAllElements();
        if (this.pathNodes != null) {
            this.pathNodes.removeAllElements();
        }
        
        this.visitedNodes.clear();
        this.grid = null;
    }

    /**
     * Pops the cheapest node and returns its path once the last point equals the goal. Otherwise
     * it queues the last point's neighbours in the order up, right, down, left. Returns null when
     * nothing is left to expand.
     */
    private Vector expandNodes() {
        Vector candidates;
        while (this.openNodes.size() > 0) {
            PathNode node = (PathNode) this.openNodes.elementAt(0);
            this.openNodes.removeElementAt(0);
            GridPoint last;
            if ((last = (GridPoint) PathNode.getPath(node).elementAt(PathNode.getPath(node).size() - 1)).equals(this.mapGrid)) {
                return PathNode.getPath(node);
            }

            PathFinder self = this;
            int x;
            int y;
            GridPoint neighbor;
            
            if (this.neighbors == null) {
                self.neighbors = new Vector(8);
            } else {
                self.neighbors.removeAllElements();
            }

            x = last.x;
            y = last.y;
            neighbor = new GridPoint(x, y - 1);
            self.neighbors.addElement(neighbor);
            neighbor = new GridPoint(x + 1, y);
            self.neighbors.addElement(neighbor);
            neighbor = new GridPoint(x, y + 1);
            self.neighbors.addElement(neighbor);
            neighbor = new GridPoint(x - 1, y);
            self.neighbors.addElement(neighbor);
            candidates = self.neighbors;
            
            if (candidates.size() <= 0) {
                return null;
            }
            
            for (int i = 0; i < candidates.size(); ++i) {
                GridPoint next = (GridPoint) candidates.elementAt(i);
                // A neighbour is marked visited before the block test, so a blocked cell is tested
                // once and then ignored.
                if (!this.visitedNodes.containsKey(next)) {
                    this.visitedNodes.put(next, "");
                    if (!this.isBlocked(next.x, next.y)) {
                        // Each child gets its own copy of the parent's path, so sibling paths
                        // never share a vector.
                        Vector extended = new Vector();

                        for (int k = 0; k < PathNode.getPath(node).size(); ++k) {
                            extended.addElement(PathNode.getPath(node).elementAt(k));
                        }

                        extended.addElement(next);
                        int cost = PathNode.getCost(node);
                        GridPoint target = this.mapGrid;
                        // cost so far plus the Manhattan distance to the goal
                        this.enqueueNode(cost + (Math.abs(next.x - target.x) + Math.abs(next.y - target.y)), extended);
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Points outside the grid count as blocked; with ignoreBlocks every point, on or off the grid,
     * counts as open.
     */
    private boolean isBlocked(int x, int y) {
        if (this.ignoreBlocks) return false;
        if (y >= 0 && x >= 0 && y < this.grid.length && x < this.grid[0].length) {
            // the sign bit of a cell marks it as blocked
            return (this.grid[y][x] >> 31 & 1) == 1;
        }
        return true;
    }
    
    /**
     * Inserts before the first node whose cost is greater or equal, so a tie goes ahead of older
     * nodes, e.g. costs [3, 5, 5] take a new 5 at index 1.
     */
    private void enqueueNode(int cost, Vector path) {
        for (int i = 0; i < this.openNodes.size(); i++) {
            PathNode currentNode = (PathNode) this.openNodes.elementAt(i);
            
            if (PathNode.getCost(currentNode) >= cost) {
                this.openNodes.insertElementAt(new PathNode(this, cost, path), i);
                return;
            }
        }
        
        this.openNodes.addElement(new PathNode(this, cost, path));
    }
    
    public PathFinder() {}

    /**
     * Cuts the text at its first "/n" and trims it, e.g. "Hi /nthere" gives "Hi"; text without
     * "/n" comes back unchanged.
     */
    public static String stripLineBreaks(String text) {
        int index = 0;

        while ((index = text.indexOf("/n")) != -1) {
            text = text.substring(0, index).trim();
        }

        return text;
    }
    
    public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        drawCodedText(g, text, x, y, color, outlineColor, anchor, false);
    }

    /**
     * The glyph font is used whenever it is on and loaded. Otherwise plain mode draws in the
     * graphics' current font with no outline, and the other mode draws outlined text in
     * AppResources.font.
     */
    private static void drawRun(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor, boolean plain) {
        if (GameCanvas.useGlyphFont && GameCanvas.instance.glyphFont != null) {
            GameCanvas.instance.glyphFont.drawString(g, text, x, y, color, outlineColor, anchor);
        } else if (plain) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        } else {
            drawOutlinedText(g, text, x, y, color, outlineColor, anchor);
        }
    }

    /**
     * Draws the text with the codes that measureText skips: "|NN" goes on in the colour BaseScreen.colorTable[NN],
     * "#NNN" is the icon GameCanvas.getTileImage(NNN / 100, NNN % 100) one lineSpacing wide, "{text^value}" shows its text.
     * The graphics keep the last colour, which the next line of a message goes on in.
     */
    private static void drawCodedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor, boolean plain) {
        // Text with none of the three code chars is drawn in one run.
        if (text.indexOf('|') == -1 && text.indexOf('#') == -1 && text.indexOf('{') == -1) {
            drawRun(g, text, x, y, color, outlineColor, anchor, plain);
            return;
        }
        // The left edge comes from the width without codes. The anchor is then forced to LEFT,
        // keeping its vertical bits, because the runs are drawn one after another from that edge.
        int left = GraphicsUtil.anchorX(x, measureText(text), anchor);
        anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        StringBuffer run = new StringBuffer();
        int caret;
        for (int i = 0; i <= text.length(); i++) {
            // A zero char past the end flushes the last run through the same path as a code.
            char ch = i < text.length() ? text.charAt(i) : 0;
            int nextColor = color;
            Image icon = null;
            int end = i;
            try {
                if (ch == '|') {
                    nextColor = BaseScreen.getColor(Integer.parseInt(text.substring(i + 1, i + 3)));
                    // An index getColor rejects with -1 keeps the '|' as ordinary text.
                    end = nextColor == -1 ? i : i + 2;
                } else if (ch == '#') {
                    // Three digits split into type and index, e.g. "#215" asks for tile type 2,
                    // index 15.
                    int code = Integer.parseInt(text.substring(i + 1, i + 4));
                    icon = GameCanvas.getTileImage(code / 100, code % 100);
                    end = icon == null ? i : i + 3;
                } else if (ch == '{' && (caret = text.indexOf('^', i)) != -1 && text.indexOf('}', caret) != -1) {
                    // the link's text stands in its place, its codes read as the rest's
                    text = text.substring(0, i) + text.substring(i + 1, caret) + text.substring(text.indexOf('}', caret) + 1);
                    i--;
                    continue;
                }
            } catch (RuntimeException e) {
                end = i;
            }
            if (end == i && ch != 0) {
                run.append(ch);
                continue;
            }
            // The run before a code is drawn in the colour in force until now; only after it does
            // nextColor take over.
            drawRun(g, run.toString(), left, y, color, outlineColor, anchor, plain);
            left += measureText(run.toString());
            run.setLength(0);
            if (icon != null) {
                GraphicsUtil.drawImage(g, icon, left, GraphicsUtil.anchorY(y, icon.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
                // The pen moves by lineSpacing, not by the icon's own width, matching measureText.
                left += GameCanvas.lineSpacing;
            }
            color = nextColor;
            // Jumps to the code's last digit, so the loop's increment continues after it.
            i = end;
        }
        g.setColor(color);
    }

    /**
     * An outline colour of 1 means no outline; otherwise four copies shifted one pixel each way
     * are drawn under the main colour.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int mainColor, int outlineColor, int anchor) {
        g.setFont(AppResources.font);
        
        if (outlineColor != 1) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        
        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws in the canvas's current colour, with no outline and in plain mode.
     */
    public static void drawPlainText(String text, int x, int y, int anchor) {
        drawCodedText(GameCanvas.canvasGraphics, text, x, y, GameCanvas.canvasGraphics.getColor(), 1, anchor, true);
    }
    
    /**
     * Empty pieces between delimiters are kept, but an empty tail is dropped, e.g. "a,,b," with
     * "," gives ["a", "", "b"]. A null source returns null.
     */
    public static String[] splitText(String source, String delimiter) {
        if (source == null) return null;
        
        Vector list = new Vector();
        
        while (true) {
            int index;
            if ((index = source.indexOf(delimiter)) == -1) {
                if (source != null && !source.equals("")) list.addElement(source);

                String[] tokens = new String[list.size()];
                list.copyInto(tokens);
                return tokens;
            }

            int length = delimiter.length();
            list.addElement(source.substring(0, index));
            source = source.substring(index + length, source.length());
        }
    }

    /**
     * Trims the text and wraps it without collecting links.
     */
    public static String[] wrapText(String text, int maxWidth) {
        text = text.trim();
        byte lineSpacing = GameCanvas.lineSpacing;
        return wrapTextWithLinks(text, maxWidth, (Vector) null);
    }

    /**
     * Breaks greedily: char widths are added up, and when the next char would pass maxWidth the
     * line ends before it. maxWidth is first raised to charWidth so one full-width glyph-font char
     * fits.
     */
    public static String[] wrapTextWithLinks(String text, int maxWidth, Vector links) {
        if (text == null) return null;
        
        String rest = "" + text;
        byte minWidth = GameCanvas.charWidth;

        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }

        int pos = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
            
        while (rest.length() > pos) {
            char ch = rest.charAt(pos);
            int charWidth;
            
            if (!GameCanvas.useGlyphFont) {
                charWidth = AppResources.font.charWidth(ch);
            } else if (GlyphFont.isHalfWidth((short) ch)) {
                charWidth = GameCanvas.charWidth / 2;
            } else {
                charWidth = GameCanvas.charWidth;
            }

            if (lineWidth + charWidth > maxWidth) {
                lines.addElement(rest.substring(0, pos));
                rest = rest.substring(pos);
                lineWidth = 0;
                pos = 0;
            }

            switch (ch) {
                // A valid icon adds lineSpacing and skips four chars. A missing image or a bad
                // number leaves the '#' as an ordinary char.
                case '#':
                    // '#' followed by three digits: icon type and index
                    try {
                        int enumValue = Integer.parseInt(rest.substring(pos + 1, pos + 4));
                        byte enumType = (byte) (enumValue / 100);
                        byte enumIndex = (byte) (enumValue % 100);
                        if (GameCanvas.getTileImage(enumType, enumIndex) != null) {
                            // the icon is one lineSpacing wide: the line breaks before it when it does not fit
                            if (lineWidth + GameCanvas.lineSpacing > maxWidth) {
                                lines.addElement(rest.substring(0, pos));
                                rest = rest.substring(pos);
                                lineWidth = 0;
                                pos = 0;
                            }
                            lineWidth += GameCanvas.lineSpacing;
                            pos += 4;
                            continue;
                        }
                        break;
                    } catch (Exception e) {
                        lineWidth += charWidth;
                        pos++;
                        continue;
                    }
                // "/n" ends the line and both chars are dropped; a lone '/' at the end is measured
                // as a normal char.
                case '/':
                    if (rest.length() <= pos + 1) {
                        lineWidth += charWidth;
                        pos++;
                        continue;
                    }
                    if (rest.charAt(pos + 1) == 'n') {
                        lines.addElement(rest.substring(0, pos));
                        rest = rest.substring(pos + 2);
                        lineWidth = 0;
                        pos = 0;
                        continue;
                    }
                    lineWidth += charWidth;
                    pos++;
                    continue;
                case '{': {
                    // "{first^second}" is collected into links
                    int hashPos = rest.indexOf('^', pos);
                    int braceClose = rest.indexOf('}', hashPos);
                    if (hashPos != -1 && braceClose != -1) {
                        StringBuffer edited = new StringBuffer(rest);
                        if (links != null) {
                            String linkText = rest.substring(pos + 1, hashPos);
                            String linkValue = rest.substring(hashPos + 1, braceClose);
                            links.addElement(new String[]{linkText, linkValue});
                            String debug = linkText + "  ==> " + linkValue;
                            GameCanvas.onIdle();
                        }

                        edited.delete(pos, pos + 1);
                        edited.delete(hashPos - 1, braceClose);
                        edited.insert(hashPos - 1, text.substring(0, 3));
                        rest = edited.toString();
                        GameCanvas.onIdle();
                    }

                    pos++;
                    continue;
                }
                // A code below colorTable.length takes no width and skips three chars. A larger
                // code, or one that does not parse, leaves the '|' as an ordinary char.
                case '|':
                    // '|' followed by a two-digit code
                    try {
                        int code = Integer.parseInt(rest.substring(pos + 1, pos + 3));
                        if (code >= BaseScreen.colorTable.length) {
                            lineWidth += charWidth;
                            pos++;
                            continue;
                        }
                        pos += 3;
                        continue;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }

            lineWidth += charWidth;
            ++pos;
        }

        // Whatever remains is the last line, so text ending in "/n" yields an empty final line.
        lines.addElement(rest);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Adds up widths the same way wrapTextWithLinks does. Valid colour codes add nothing, a valid
     * icon adds lineSpacing, and a link adds one width per char of its text and skips everything
     * up to '}'.
     */
    public static int measureText(String text) {
        if (text == null) return 0;

        int totalWidth = 0;
        byte charWidth = GameCanvas.charWidth;
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int width;
            if (!GameCanvas.useGlyphFont) {
                width = AppResources.font.charWidth(chars[i]);
            } else if (GlyphFont.isHalfWidth((short) chars[i])) {
                width = GameCanvas.charWidth / 2;
            } else {
                width = GameCanvas.charWidth;
            }
            
            switch (chars[i]) {
                case '#':
                    try {
                        int iconCode = Integer.parseInt(text.substring(i + 1, i + 4));
                        byte iconType = (byte) (iconCode / 100);
                        byte iconIndex = (byte) (iconCode % 100);
                        // Without an image the '#' is measured as one char and the digits that
                        // follow as ordinary chars.
                        if (GameCanvas.getTileImage(iconType, iconIndex) == null) {
                            totalWidth += width;
                            continue;
                        }
                        totalWidth += GameCanvas.lineSpacing;
                        i += 3;
                        continue;
                    } catch (Exception e) {
                        totalWidth += width;
                        continue;
                    }
                case '{': {
                    int caretPos = text.indexOf('^', i);
                    int closePos = text.indexOf('}', caretPos);
                    if (caretPos != -1 && closePos != -1) {
                        for (int j = i + 1; j < caretPos; ++j) {
                            totalWidth += width;
                        }

                        i = closePos;
                        continue;
                    }
                    totalWidth += width;
                    continue;
                }
                case '|':
                    try {
                        // A valid code skips its two digits with no width; a parse error falls
                        // through and counts the '|'.
                        int code = Integer.parseInt(text.substring(i + 1, i + 3));
                        if (code >= BaseScreen.colorTable.length) {
                            totalWidth += width;
                            continue;
                        }
                        i += 2;
                        continue;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }

            totalWidth += width;
        }

        return totalWidth;
    }
}
