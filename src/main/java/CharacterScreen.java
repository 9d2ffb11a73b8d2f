/*
 * Runs key handling and painting for a group of pre-game and character screens, chosen by
 * GameCanvas.currentScreen: splash, music prompt, start menu, login options, character creation,
 * the character list, a stat allocation panel, a spirit property panel, a map picker and two
 * upgrade screens. onKey, paint and enterState each switch on that screen number. The cursor,
 * subCursor, toggle, editing, editSlot and selecting fields hold per-screen selection state, and
 * enterState resets them before a screen starts. load fills the per-slot character arrays from a
 * stream and then switches to the list. loadPoints fills the point arrays, and saveStats sends the
 * allocated points. Most actions go out as "S:" command strings through
 * GameCanvas.sender.handleServerCommand or as queued packets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CharacterScreen implements GameConstants, StateConstants, ScreenConstants, ResourceConstants {

    /**
     * Owning canvas, set once by the constructor; used for state changes, menus, popups and the
     * shared priceList, cardValues and cardCounts arrays.
     */
    private GameCanvas game;

    /**
     * Used on screen 8: keys 8192 and 16384 flip it, and it decides whether keys 32768 and 65536
     * move cursor (0..2) or subCursor (0..1).
     */
    boolean toggle;
    /**
     * Current selection, with a range set by each screen: 0..2 or 0..4 on screen 1, a slot index
     * on screen 9, 0..3 on screen 30, 0..10 on screen 60 and a map point index on screen 49.
     * enterState sets it to 0 before any screen-specific value.
     */
    int cursor;
    /**
     * On screen 1 it picks the option set (0 gives entries 0..2, 1 gives entries 0..4); on screen
     * 8 it is the second selector moved while toggle is true.
     */
    int subCursor;
    /**
     * True on screen 9 while the action chooser for the selected slot is open; while it is set,
     * every key is handled by the chooser branch and then returns.
     */
    boolean editing;
    /**
     * Action chosen in the screen 9 chooser, cycling 0..2. It is not reset when the chooser
     * reopens, so the chooser starts on the last choice until enterState clears it.
     */
    byte editSlot;
    /**
     * Slot names, three entries after load. An empty string marks a free slot, and confirming on
     * one opens the creation screen (state 8).
     */
    String[] names;
    String firstText;
    String secondText;
    /**
     * Parallel per-slot arrays, all indexed by the same slot number as names and filled by load in
     * wire order.
     */
    byte[] kinds;
    byte[] classIds;
    byte[] styleIds;
    short[] values;
    byte[] colorIds;
    byte[] extraIds;
    byte[] flags;
    /**
     * A locked slot cannot enter the world from the list; the chooser instead shows
     * characterTexts[3], the slot's level and characterTexts[4].
     */
    boolean[] locked;
    byte[] levels;
    /**
     * Read as the last two bytes of load and copied back into cursor and subCursor by
     * enterState(8).
     */
    private int savedCursor;
    private int savedSubCursor;

    /**
     * True while points are being allocated on screen 30 or screen 60; escape leaves this mode
     * before it leaves the screen.
     */
    public boolean selecting;

    /**
     * First block of five shorts read by loadPoints; element 4 seeds the unspent pool in
     * points[4].
     */
    public short[] basePoints = new short[5];
    /**
     * Allocation in progress: entries 0..3 hold points added to each stat and entry 4 holds the
     * unspent pool. Each move takes one point from one side and adds it to the other, so the total
     * stays constant.
     */
    public short[] points = new short[5];

    /**
     * Second block of five shorts read by loadPoints.
     */
    public short[] maxPoints = new short[5];

    // Per-class weight tables: [class][stat][attribute]
    private static byte[][][] weights = {
        {{2,0,0,0,0,0},{1,0,20,0,3,0},{0,1,0,30,0,12},{0,0,0,0,15,0}},
        {{1,1,0,0,0,4},{0,0,30,0,0,0},{2,0,0,20,0,12},{0,0,0,0,15,0}},
        {{0,1,0,0,0,0},{2,0,10,0,0,0},{1,0,0,50,0,12},{0,0,0,0,15,0}}
    };

    /**
     * Only stores the canvas; the slot arrays stay null until load runs.
     */
    public CharacterScreen(GameCanvas game) {
        this.game = game;
    }

    /**
     * Fills the rectangle, then tiles border image 43 along two opposite edges: with horizontal
     * true it steps down the left and right sides, otherwise across the top and bottom. Each step
     * advances by the image width. For example, a height of 50 with a 16-pixel image gives tiles
     * at offsets 0, 16, 32 and 48, the last one 2 pixels long.
     */
    public static void drawPanel(int x, int y, int width, int height, boolean horizontal) {
        GameCanvas.canvasGraphics.setColor(15590607);
        GameCanvas.canvasGraphics.fillRect(x, y, width, height);

        Image border = GameCanvas.getImage(43);
        int offset;
        if (horizontal) {
            for (offset = y; offset < y + height; offset += border.getWidth()) {
                // Clamps the last tile so it stops at the panel edge instead of overrunning it.
                int drawH = Math.min(border.getWidth(), y + height - offset);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, border, 0, 0, drawH, border.getHeight(), 6, x, offset, 20);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, border, 0, 0, drawH, border.getHeight(), 5, x + width + 1, offset, 24);
            }
        } else {
            for (offset = x; offset < x + width; offset += border.getWidth()) {
                int drawW = Math.min(border.getWidth(), x + width - offset);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, border, 0, 0, drawW, border.getHeight(), 2, offset, y, 20);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, border, 0, 0, drawW, border.getHeight(), 3, offset, y + height + 1, 36);
            }
        }

        // The outline is drawn after the border tiles so it stays visible on top of them.
        GameCanvas.canvasGraphics.setColor(4);
        GameCanvas.canvasGraphics.drawRect(x, y, width, height);
    }

    /**
     * Screen 60 handler. Cursor 0..6 walks a row of entries with keys 0x8000 and 0x10000. In
     * selecting mode, cursor 7..10 picks a stat row, and the same keys move one point between
     * game.priceList[cursor - 6] and the pool in priceList[0]. For example, with cursor 8,
     * priceList[2] = 3 and a pool of 0, key 0x8000 leaves priceList[2] = 2 and a pool of 1.
     */
    private void onKeySpirit(int key) {
        // While a detail grid is open, every key except the two confirm codes moves the grid
        // cursor instead of this screen's cursor.
        if (GameCanvas.inDetail && key != 0x40000 && key != 0x20000) {
            game.moveGridCursor(key);
        } else {
            switch (key) {
                case 0x2000: {
                    // Stat rows are clamped to 7..10 rather than wrapped, and the key is ignored
                    // outside selecting mode.
                    if (selecting) {
                        cursor--;
                        if (cursor < 7) {
                            cursor = 7;
                        }
                    }

                    GameCanvas.keyDelay = 30;
                    break;
                }

                case 0x4000: {
                    if (selecting) {
                        cursor++;
                        if (cursor > 10) {
                            cursor = 10;
                        }
                    }

                    GameCanvas.keyDelay = 30;
                    break;
                }

                case 0x8000: {
                    if (selecting) {
                        // Outside selecting, the cursor stops at 0 and at 6. In selecting mode, a
                        // cursor below 6 ends selection instead of moving a point.
                        if (cursor < 6) {
                            selecting = false;
                        } else if (game.priceList[cursor - 6] > 0) {
                            game.priceList[cursor - 6]--;
                            game.priceList[0]++;
                        }
                    } else if (cursor > 0 && cursor < 7) {
                        cursor--;
                    }

                    // Clearing actionPending makes the next confirm follow the cursor branches
                    // rather than being read as a menu choice.
                    GameCanvas.actionPending = false;
                    break;
                }

                case 0x10000: {
                    if (selecting) {
                        if (cursor < 6) {
                            selecting = false;
                        } else if (game.priceList[0] > 0) {
                            game.priceList[cursor - 6]++;
                            game.priceList[0]--;
                        }
                    } else if (cursor >= 0 && cursor < 6) {
                        cursor++;
                    }

                    GameCanvas.actionPending = false;
                    break;
                }

                case 0x20000:
                case 0x40000: {
                    // Confirming in the detail grid uses the index returned by
                    // moveGridCursor(131072) (131072 is 0x20000) to pick an entry of game.drops.
                    // An entry with no amount leaves the grid open and sends nothing.
                    if (GameCanvas.inDetail) {
                        int pressedLevel = game.moveGridCursor(131072);
                        if (game.drops[pressedLevel].amount <= 0) {
                            return;
                        }

                        // isSelecting was set by the menu action that sends "S:12214&3", so that
                        // path sends the 14508 command; the other path sends 14507 with two extra
                        // fields. For example, priceList[5] = 12, an amount of 3 and cursor 2 give
                        // "S:14508&12&3&2".
                        if (GameCanvas.isSelecting) {
                            ServerConnection sender = GameCanvas.sender;
                            ServerConnection sender2 = GameCanvas.sender;
                            StringBuffer buffer = new StringBuffer().append("S:14508&");
                            GameCanvas canvas = game;
                            buffer = buffer.append(game.priceList[5]).append("&");
                            canvas = game;
                            buffer = buffer.append(game.drops[pressedLevel].amount).append("&");
                            canvas = game;
                            sender.handleServerCommand(GameCanvas.sender, buffer.append(cursor).toString());
                        } else {
                            ServerConnection sender = GameCanvas.sender;
                            ServerConnection sender2 = GameCanvas.sender;
                            StringBuffer buffer = new StringBuffer().append("S:14507&0&3&");
                            GameCanvas canvas = game;
                            buffer = buffer.append(game.priceList[5]).append("&");
                            canvas = game;
                            buffer = buffer.append(game.drops[pressedLevel].amount).append("&");
                            canvas = game;
                            sender.handleServerCommand(GameCanvas.sender, buffer.append(cursor).toString());
                        }

                        // After sending, all five popup and detail flags are cleared together,
                        // which closes the grid and unpauses.
                        GameCanvas.inDetail = false;
                        GameCanvas.hasPopup = false;
                        GameCanvas.isSelecting = false;
                        GameCanvas.isPaused = false;
                        GameCanvas.autoSave = false;
                    } else if (GameCanvas.actionPending) {
                        GameCanvas.actionPending = false;
                        ServerConnection sender;
                        ServerConnection sender2;
                        StringBuffer buffer;
                        // The first label only acts when cursor indexes cardCounts; it sends that
                        // count together with priceList[5].
                        if (cursor < game.cardCounts.length && game.matchesCurrent("\u0412\u0438\u0434")) {
                            sender = GameCanvas.sender;
                            sender2 = GameCanvas.sender;
                            buffer = new StringBuffer().append("S:13524&2&0&").append(game.cardCounts[cursor]).append("&").append(game.priceList[5]);
                            sender.handleServerCommand(GameCanvas.sender, buffer.toString());
                        } else if (game.matchesCurrent("\u041e\u0442\u043a\u0440\u044b\u0442\u044b\u0435 \u0432\u0430\u043a\u0430\u043d\u0441\u0438\u0438")) {
                            // Expects labels[0] to contain a space; the word before it is placed
                            // between statTexts[0] and statTexts[1] in a dialog.
                            String abilityName = game.labels[0].substring(0, game.labels[0].indexOf(" "));
                            game.openScreen(new StringBuffer().append(Texts.statTexts[0]).append(abilityName).append(Texts.statTexts[1]).toString(), (byte)2);
                            GameCanvas.hasBanner = true;
                        } else if (game.matchesCurrent("\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c") || game.matchesCurrent("\u041e\u0431\u0443\u0447\u0435\u043d\u0438\u0435")) {
                            GameCanvas canvas = game;
                            // Input is locked before the request is sent, and stays locked until
                            // other code releases it.
                            GameCanvas.inputLocked = true;
                            sender2 = GameCanvas.sender;
                            sender = GameCanvas.sender;
                            sender2.handleServerCommand(GameCanvas.sender, "S:12214&2");
                        } else if (game.matchesCurrent("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c") && game.priceList[0] < game.cardValues[7]) {
                            GameCanvas canvas = game;
                            GameCanvas.sender.sendSpiritPoints();
                        } else if (game.matchesCurrent("\u041f\u0438\u0442\u0430\u043d\u0438\u0435")) {
                            GameCanvas canvas = game;
                            GameCanvas.inputLocked = true;
                            canvas = game;
                            GameCanvas.isSelecting = true;
                            sender = GameCanvas.sender;
                            sender2 = GameCanvas.sender;
                            sender.handleServerCommand(GameCanvas.sender, "S:12214&3");
                        } else if (game.matchesCurrent("\u0420\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c")) {
                            // Enters allocation mode on the first stat row, which is 7, the low
                            // end of the clamped range.
                            selecting = true;
                            cursor = 7;
                        } else if (game.matchesCurrent("\u0421\u0431\u0440\u043e\u0441")) {
                            game.openScreen(Texts.statTexts[2], (byte)2);
                        }
                    } else if (cursor == 0) {
                        game.showMenu(new String[]{"\u0421\u0431\u0440\u043e\u0441", "\u0420\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c"}, -1);
                    } else if (cursor < 7) {
                        if (game.cardValues[cursor] == -1) {
                            game.showMenu(new String[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044b\u0435 \u0432\u0430\u043a\u0430\u043d\u0441\u0438\u0438"}, -1);
                        } else if (game.cardValues[cursor] > 0) {
                            game.showMenu(new String[]{"\u0412\u0438\u0434", "\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c"}, -1);
                        } else {
                            game.showMenu(new String[]{"\u041e\u0431\u0443\u0447\u0435\u043d\u0438\u0435"}, -1);
                        }
                    } else if (cursor >= 7 && selecting) {
                        game.showMenu(new String[]{"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c"}, -1);
                    }
                    break;
                }

                case 0x80000: {
                    // Escape backs out one layer at a time: detail grid, then editing, then
                    // selecting, and only then switches to screen 24.
                    if (GameCanvas.inDetail) {
                        GameCanvas.inDetail = false;
                        GameCanvas.isSelecting = false;
                        GameCanvas.isPaused = false;
                        GameCanvas.autoSave = false;
                    } else if (editing) {
                        editing = false;
                    } else if (selecting) {
                        selecting = false;
                        // A cursor still on a stat row is moved back to entry 0, which is in range
                        // once selecting is off.
                        if (cursor >= 7) {
                            cursor = 0;
                        }

                        // Discards the allocation. For example, with cardValues[7] = 5 and rows
                        // holding 2 and 1, the pool returns to 5 and rows 1..4 return to 0.
                        game.priceList[0] = game.cardValues[7];

                        for (int i = 1; i < 5; i++) {
                            game.priceList[i] = 0;
                        }
                    } else {
                        GameCanvas.currentScreen = 24;
                    }
                }
            }

        }
    }

    /**
     * Screen 30 handler. Keys 0x2000 and 0x4000 wrap the cursor over stats 0..3. Keys 0x8000 and
     * 0x10000 move one point between points[cursor] and the pool in points[4], so the total is
     * kept. Confirm either opens the stat menu or asks before saving.
     */
    private void onKeyCharacterPanel(int input) {
        // A pending menu choice is handled first: one label enters allocation mode, the other
        // sends "S:12811&0". Either way the pending flag is cleared.
        if (GameCanvas.actionPending && (input == 0x20000 || input == 0x40000)) {
            if (game.matchesCurrent("\u0420\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c")) {
                selecting = true;
            } else if (game.matchesCurrent("\u0421\u0431\u0440\u043e\u0441")) {
                GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:12811&0");
            }

            GameCanvas.actionPending = false;
        } else {
            switch (input) {
                case 0x80000:
                    if (selecting) {
                        selecting = false;
                    } else {
                        GameCanvas.currentScreen = 24;
                    }
                    break;
                case 0x800:
                    // These two keys only switch screens outside allocation mode. The page index
                    // is set after changeState so the new state opens on page 3 or page 1.
                    if (!selecting) {
                        game.changeState(21);
                        game.screenState.currentIndex = 3;
                    }
                    break;
                case 0x1000:
                    if (!selecting) {
                        game.changeState(21);
                        game.screenState.currentIndex = 1;
                    }
                    break;
                case 0x2000:
                    if (selecting) {
                        --cursor;
                        if (cursor < 0) {
                            cursor = 3;
                        }
                    }
                    break;
                case 0x4000:
                    if (selecting) {
                        ++cursor;
                        if (cursor > 3) {
                            cursor = 0;
                        }
                    }
                    break;
                case 0x8000:
                    // Points can only be taken from a stat that holds some, and only added while
                    // the pool is above zero.
                    if (selecting && points[cursor] > 0) {
                        points[cursor]--;
                        points[4]++;
                    }
                    break;
                case 0x10000:
                    if (selecting && points[4] > 0) {
                        points[cursor]++;
                        points[4]--;
                    }
                    break;
                case 0x20000:
                case 0x40000:
                    if (selecting) {
                        // Adds up only entries 0..3, the allocated points. The pool in entry 4 is
                        // left out, so a sum of zero means nothing was allocated and selection
                        // just ends.
                        int totalPoints = 0;

                        for (int statIdx = 0; statIdx < 4; statIdx++) {
                            totalPoints += points[statIdx];
                        }

                        if (totalPoints <= 0) {
                            selecting = false;
                            // This break leaves the switch, so no confirm dialog opens when
                            // nothing was allocated.
                            break;
                        }

                        game.openScreen("OK, \u0447\u0442\u043e\u0431\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0432\u044b \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u0442\u0435?", (byte)2);
                    } else {
                        game.showMenu(new String[]{"\u0420\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c", "\u0421\u0431\u0440\u043e\u0441"}, -1);
                    }
                    break;
            }

        }
    }

    /**
     * Sends packet 2114 holding points[0..3] as four ints, in stat order; the unspent pool in
     * points[4] is not sent. It also leaves allocation mode, but the points themselves are not
     * reset.
     */
    final void saveStats() {
        selecting = false;
        ByteArrayOutputStream packet = GameCanvas.sender.beginPacket(2114);

        for (int i = 0; i < 4; i++) {
            ServerConnection client = GameCanvas.sender;
            ServerConnection.writeInt(packet, points[i]);
        }

        GameCanvas.sender.queuePacket(packet);
    }

    /**
     * Draws the options as vertical columns laid out right to left, so option 0 is the rightmost.
     * It returns the index of any column touched during this call, otherwise the selected value
     * passed in. The highlight image has already been drawn at the incoming selection, so a
     * touched option only shows highlighted once its index is passed back in.
     */
    public final int drawMenu(int x, int y, int selected, String[] options, boolean withArrows) {
        // Width grows by one character width per option. Height is at least three rows and grows
        // to fit the longest option. For example, 2 options with charWidth 12, charHeight 14 and a
        // longest option of 5 characters give width 77 and height max(62, 90) = 90.
        int dialogWidth = options.length * GameCanvas.charWidth + 53;
        int dialogHeight = GameCanvas.charHeight * 3 + 20;

        for (int i = 0; i < options.length; i++) {
            if (dialogHeight < options[i].length() * GameCanvas.charHeight + 20) {
                dialogHeight = options[i].length() * GameCanvas.charHeight + 20;
            }
        }

        drawPanel(x, y, dialogWidth, dialogHeight, true);

        if (withArrows) {
            game.dataManager.drawArrowPair(true, x - 7, y + dialogHeight / 2 - 5, dialogWidth + 15);
        }

        // Columns start 15 pixels inside the panel; the arrow pair is drawn before this shift.
        x += 15;

        // Despite its name this is an x coordinate: the selected column's left edge, 4 pixels to
        // the left.
        int yOffset = x + (options.length - selected - 1) * (GameCanvas.charHeight + 8) - 4;
        int scaleHeight = dialogHeight;
        int h = y;
        int xPos = yOffset;

        Image cornerImage = GameCanvas.getImage(44);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerImage, xPos, h + 5, 20);
        // A second copy of the highlight is drawn at the bottom only when the panel is taller than
        // the image, so short panels show a single copy.
        if (scaleHeight > cornerImage.getHeight()) {
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerImage, xPos, h + scaleHeight - 5, 36);
        }

        // Touching the highlighted column sets pendingMenuAction to 131072 (0x20000), the code the
        // key handlers treat as confirm.
        if (GameCanvas.checkHotspot(xPos, h, cornerImage.getWidth(), scaleHeight)) {
            GameCanvas.pendingMenuAction = 131072;
        }

        int textStartY = y + dialogHeight / 2;

        for (int i = 0; i < options.length; i++) {
            GameCanvas.canvasGraphics.setColor(selected == i ? 16777215 : 0);

            // Options are drawn vertically, one character per row
            for (int c = 0; c < options[i].length(); c++) {
                // Characters are centred on the panel's middle. For example, a 4-character option
                // with charWidth 12 starts 26 pixels above textStartY and steps 13 pixels per
                // character.
                PathFinder.drawPlainText(
                        options[i].substring(c, c + 1),
                        x + (options.length - i - 1) * (GameCanvas.charHeight + 8),
                        textStartY + c * (GameCanvas.charWidth + 1) - options[i].length() * (GameCanvas.charWidth + 1) / 2,
                        20
                );
            }

            // Each column's touch area spans the full panel height, and any column touched
            // replaces the returned index.
            if (GameCanvas.checkHotspot(
                    x + (options.length - i - 1) * (GameCanvas.charHeight + 8),
                    textStartY - dialogHeight / 2,
                    GameCanvas.charHeight,
                    dialogHeight
            )) {
                selected = i;
            }
        }

        return selected;
    }

    /**
     * Draws a box across VIEW_WIDTH at y, a 6-pixel strip just above status image 47 at the bottom
     * of the view, the image itself, and copies of image 45 in both lower corners and at y. The
     * text is drawn at y, moved up 4 pixels while game.overlay is set.
     */
    public final void drawStatusBar(int y, String text) {
        MenuScreen drawer = game.dataManager;
        BaseScreen.drawBox(0, y, ScreenConstants.VIEW_WIDTH, 80);

        Image statusIcon = GameCanvas.getImage(47);
        GameCanvas.canvasGraphics.setColor(13722210);
        GameCanvas.canvasGraphics.fillRect(0, ScreenConstants.VIEW_HEIGHT - statusIcon.getHeight() - 6, GameCanvas.screenWidth, 6);

        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(0, ScreenConstants.VIEW_HEIGHT - statusIcon.getHeight() - 6, GameCanvas.screenWidth - 1, 5);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, statusIcon, 0, 0, statusIcon.getWidth(), statusIcon.getHeight(), 0, 0, ScreenConstants.VIEW_HEIGHT - statusIcon.getHeight(), 20);

        Image decoration = GameCanvas.getImage(45);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, decoration, 0, 0, decoration.getWidth(), decoration.getHeight(), 0, 0, ScreenConstants.VIEW_HEIGHT - 5, 36);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, decoration, 0, 0, decoration.getWidth(), decoration.getHeight(), 2, ScreenConstants.VIEW_WIDTH, ScreenConstants.VIEW_HEIGHT - 5, 40);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, decoration, 0, 0, decoration.getWidth(), decoration.getHeight(), 0, 0, y, 36);

        int textY = y;
        if (game.overlay != null) {
            textY = y - 4;
        }

        drawer.drawLine(text, 0, textY, 36, 16777215);
    }

    /**
     * Draws the main screen first, so the outlined label near the bottom left is painted over it.
     */
    public final void drawVersion() {
        game.dataManager.drawMainScreen();

        MenuScreen menuDrawer = game.dataManager;
        BaseScreen.drawOutlinedText("7.01 RUS v3.0", 0, GameCanvas.screenHeight - 3, 16777215, 0, 36);
    }

    /**
     * Routes a key code to the handler for the current screen; screens not listed ignore keys.
     * Keys 131072 and 262144 act as the two confirm codes and 0x80000 as back on most screens,
     * although some screens react to only one of the two confirm codes.
     */
    public final void onKey(int key) {
        switch (GameCanvas.currentScreen) {
            case 0: {
                // Keys are ignored while the splash is running; paint moves on to the music prompt
                // by itself.
                return;
            }

            case 1: {
                // The start menu only takes keys while cacheCleared is false. lastItem gives the
                // wrap point of the current option set, 2 or 4.
                if (!GameCanvas.cacheCleared) {
                    int lastItem = this.subCursor == 0 ? 2 : 4;
                    switch (key) {
                        case 8192:
                        case 32768:
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = lastItem;
                            }
                            break;
                        case 16384:
                        case 65536:
                            ++this.cursor;
                            if (this.cursor > lastItem) {
                                this.cursor = 0;
                            }
                            break;
                        case 131072:
                        case 262144:
                            // Every branch of this inner switch returns, so the switch below only
                            // runs for option set 1.
                            if (this.subCursor == 0) {
                                switch (this.cursor) {
                                    case 0:
                                        GameCanvas.shopOpen = true;
                                        // The first entry tries stored credentials. On success it
                                        // starts loading with mode 3 and shows screen 112. On
                                        // failure it shows a message and moves the cursor to entry
                                        // 1.
                                        if (Settings.loadCredentials()) {
                                            GameCanvas.sceneChanged = true;
                                            ServerLoader.start2(true, (byte) 3, true, true, null);
                                            GameCanvas.currentScreen = 112;
                                        } else {
                                            this.game.openScreen(Texts.startTexts[0], (byte) 0);
                                            this.cursor = 1;
                                        }
                                        return;
                                    case 1:
                                        GameCanvas.shopOpen = false;
                                        this.game.setStateAndReset(112);
                                        return;
                                    case 2:
                                        this.game.openMenu((byte) 0);
                                        return;
                                    case 3:
                                    default:
                                        return;
                                }
                            }

                            switch (this.cursor) {
                                case 0:
                                    this.game.openScreen(Texts.startTexts[1], (byte) 2);
                                    return;
                                case 1:
                                    Settings.loadCredentials();
                                    ServerConnection sender = GameCanvas.sender;
                                    ServerConnection client = GameCanvas.sender;
                                    // Sends "S:14302&0&" + userName + "&" + mode. The user name
                                    // comes from the credentials loaded just before, and input is
                                    // locked once the command is sent.
                                    sender.handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:14302&0&").append(Settings.userName).append("&").append(GameCanvas.sender.mode).toString());
                                    GameCanvas.inputLocked = true;
                                    GameCanvas.loggedIn = true;
                                    return;
                                case 2:
                                    this.game.openMenu((byte) 26);
                                    return;
                                case 3:
                                    this.game.changeState(5);
                                    return;
                                case 4:
                                    this.game.changeState(3);
                                    return;
                                default:
                                    return;
                            }
                        case 0x80000:
                            // Switches between the two option sets and puts the cursor back on 0,
                            // because a cursor of 3 or 4 is out of range for set 0.
                            this.subCursor = (this.subCursor + 1) % 2;
                            this.cursor = 0;
                            break;
                        default:
                            break;
                    }

                    return;
                }
                break;
            }

            case 8: {
                // Creation screen: toggle picks which selector the keys move. Only 262144 goes
                // forward (to state 115), and 0x80000 returns to the character list.
                switch (key) {
                    case 8192:
                    case 16384:
                        this.toggle = !this.toggle;
                        break;
                    case 32768:
                        if (!this.toggle) {
                            ++this.cursor;
                            if (this.cursor > 2) {
                                this.cursor = 0;
                            }
                        } else {
                            ++this.subCursor;
                            if (this.subCursor > 1) {
                                this.subCursor = 0;
                            }
                        }
                        break;
                    case 65536:
                        if (!this.toggle) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 2;
                            }
                        } else {
                            --this.subCursor;
                            if (this.subCursor < 0) {
                                this.subCursor = 1;
                            }
                        }
                        break;
                    case 262144:
                        this.game.changeState(115);
                        break;
                    case 0x80000:
                        this.game.setStateAndReset(9);
                }

                return;
            }

            case 9: {
                // While the chooser is open, every key returns inside this block, so list
                // navigation below never sees it.
                if (this.editing) {
                    switch (key) {
                        case 8192:
                            if (this.editing) {
                                --this.editSlot;
                                if (this.editSlot < 0) {
                                    this.editSlot = 2;
                                }
                            }

                            // Locked slots always show the level message, whatever the chosen
                            // action, so the hint never offers entering a locked character.
                            if (this.locked[this.cursor]) {
                                this.game.showInfo(new StringBuffer().append(Texts.characterTexts[3]).append(this.levels[this.cursor]).append(Texts.characterTexts[4]).toString(), true);
                            } else {
                                this.game.showInfo(Texts.characterTexts[this.editSlot], true);
                            }

                            return;
                        case 16384:
                            if (this.editing) {
                                ++this.editSlot;
                                if (this.editSlot > 2) {
                                    this.editSlot = 0;
                                }
                            }

                            if (this.locked[this.cursor]) {
                                this.game.showInfo(new StringBuffer().append(Texts.characterTexts[3]).append(this.levels[this.cursor]).append(Texts.characterTexts[4]).toString(), true);
                            } else {
                                this.game.showInfo(Texts.characterTexts[this.editSlot], true);
                            }

                            return;
                        case 131072:
                        case 262144:
                            // Confirm closes the chooser before acting. Action 0 enters the world
                            // for an unlocked slot, and actions 1 and 2 open their texts.
                            this.editing = false;
                            switch (this.editSlot) {
                                case 0:
                                    if (this.locked[this.cursor]) {
                                        this.game.openScreen(Texts.characterActionTexts[0], (byte) 2);
                                        break;
                                    } else {
                                        // The status text is set after start2 so it replaces
                                        // whatever the loader shows at start.
                                        GameCanvas.sender.sendEnterWorld(this.names[this.cursor], false);
                                        ServerLoader.start2(true, (byte) 5, true, true, null);
                                        ServerLoader.statusText = Texts.statusTexts[14];
                                    }
                                    break;
                                case 1:
                                    this.game.openScreen(Texts.characterActionTexts[1], (byte) 2);
                                    break;
                                case 2:
                                    this.game.openScreen(Texts.characterActionTexts[2], (byte) 2);
                            }
                        // Reached by falling through from the confirm case as well as by back;
                        // both end with editing false and a return.
                        case 0x80000:
                            this.editing = false;
                        default:
                            return;
                    }
                }

                // List navigation wraps over all slots, empty ones included, and refreshes the
                // preview from the slot's parallel arrays.
                switch (key) {
                    case 32768:
                        ++this.cursor;
                        if (this.cursor > this.names.length - 1) {
                            this.cursor = 0;
                        }

                        if (this.cursor < this.names.length) {
                            this.game.drawSelectedInfo(this.classIds[this.cursor], this.styleIds[this.cursor], this.colorIds[this.cursor], this.extraIds[this.cursor], this.flags[this.cursor]);
                        }
                        break;
                    case 65536:
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = (byte) (this.names.length - 1);
                        }

                        if (this.cursor < this.names.length) {
                            this.game.drawSelectedInfo(this.classIds[this.cursor], this.styleIds[this.cursor], this.colorIds[this.cursor], this.extraIds[this.cursor], this.flags[this.cursor]);
                        }
                        break;
                    case 131072:
                        // Confirm code 131072 on a free slot opens creation with an empty message.
                        // On an unlocked slot it enters the world at once. On a locked slot it
                        // does nothing.
                        if (this.names[this.cursor].equals("")) {
                            this.game.lastMessage = "";
                            this.game.setStateAndReset(8);
                        } else if (!this.locked[this.cursor]) {
                            ServerLoader.menuAction = 5;
                            GameCanvas.sender.sendEnterWorld(this.names[this.cursor], false);
                            // The slot's kind, style and class are copied into the animation
                            // player before loading; weightedSum later reads the class from
                            // origin[0].
                            GameCanvas.animationPlayer.kind = this.kinds[this.cursor];
                            GameCanvas.animationPlayer.origin[1] = this.styleIds[this.cursor];
                            GameCanvas.animationPlayer.origin[0] = this.classIds[this.cursor];
                            ServerLoader.connected = false;
                            ServerLoader.start2(true, (byte) 5, true, true, null);
                        }
                        break;
                    case 262144:
                        // Code 262144 opens the chooser for an occupied slot and shows the hint
                        // for the current action, or the level message if the slot is locked.
                        if (this.names != null && this.names[this.cursor] != null && this.names[this.cursor].equals("")) {
                            this.game.lastMessage = "";
                            this.game.setStateAndReset(8);
                        } else {
                            this.editing = true;
                            if (this.locked[this.cursor]) {
                                this.game.showInfo(new StringBuffer().append(Texts.characterTexts[3]).append(this.levels[this.cursor]).append(Texts.characterTexts[4]).toString(), true);
                            } else {
                                this.game.showInfo(Texts.characterTexts[this.editSlot], true);
                            }
                        }
                        break;
                    case 0x80000:
                        // Back tears down the connection: both packet queues are emptied, the
                        // socket is closed and dropped, and the worker is stopped. Failures here
                        // are swallowed so the reconnect steps below always run.
                        try {
                            if (GameCanvas.sender.receivedPackets != null) {
                                GameCanvas.sender.receivedPackets.removeAllElements();
                            }

                            if (GameCanvas.sender.pendingPackets != null) {
                                GameCanvas.sender.pendingPackets.removeAllElements();
                            }

                            if (GameCanvas.sender.socket != null) {
                                GameCanvas.sender.socket.close();
                            }

                            GameCanvas.sender.socket = null;
                            GameCanvas.sender.stopWorker();
                        } catch (Exception ignored) {
                        }

                        GameCanvas.sender.parseServerAddress(GameCanvas.serverAddress);
                        ServerConnection client = GameCanvas.sender;
                        // Waits 100 ms after re-reading the server address before sending the
                        // hello, then restarts the loader without a target mode.
                        ServerConnection.sleepQuietly(100L);
                        GameCanvas.sender.sendHello();
                        ServerLoader.start2(false, (byte) -1, false, false, null);
                        break;
                    default:
                        break;
                }

                return;
            }

            case 13: {
                // Both confirm codes turn music on and back turns it off; either way the start
                // screen (state 1) follows. paint maps touches in the lower corners to these two
                // codes.
                switch (key) {
                    case 131072:
                    case 262144:
                        GameCanvas.musicOn = true;
                        this.game.changeState(1);
                        break;
                    case 0x80000:
                        GameCanvas.musicOn = false;
                        this.game.changeState(1);
                }

                return;
            }

            case 30:
                this.onKeyCharacterPanel(key);
                return;

            case 49: {
                switch (key) {
                    case 8192:
                        // mapNeighbours[cursor] holds the neighbour index for each of the four
                        // keys, and -1 leaves the cursor where it is.
                        if (this.game.dataManager.mapNeighbours[this.cursor][0] != -1) {
                            this.cursor = this.game.dataManager.mapNeighbours[this.cursor][0];
                        }
                        break;
                    case 16384:
                        if (this.game.dataManager.mapNeighbours[this.cursor][1] != -1) {
                            this.cursor = this.game.dataManager.mapNeighbours[this.cursor][1];
                        }
                        break;
                    case 32768:
                        if (this.game.dataManager.mapNeighbours[this.cursor][2] != -1) {
                            this.cursor = this.game.dataManager.mapNeighbours[this.cursor][2];
                        }
                        break;
                    case 65536:
                        if (this.game.dataManager.mapNeighbours[this.cursor][3] != -1) {
                            this.cursor = this.game.dataManager.mapNeighbours[this.cursor][3];
                        }
                        break;
                    case 131072:
                    case 262144:
                        // With the two-label menu pending, either label sends its command only
                        // when the chosen point's floor, mapPoints[cursor][2], differs from the
                        // current floor. Code 131072 with no menu sends the plain command at once,
                        // and 262144 opens the menu on label 0.
                        if (GameCanvas.actionPending) {
                            if (this.game.matchesCurrent("Автопуть")) {
                                if (GameCanvas.currentFloor != this.game.dataManager.mapPoints[this.cursor][2]) {
                                    GameCanvas.sender.sendTextCommandWithFlag(new StringBuffer().append("").append(this.game.dataManager.mapPoints[this.cursor][2]).toString());
                                }
                            } else if (this.game.matchesCurrent("Передача") && GameCanvas.currentFloor != this.game.dataManager.mapPoints[this.cursor][2]) {
                                GameCanvas.sender.sendTextCommand(new StringBuffer().append("").append(this.game.dataManager.mapPoints[this.cursor][2]).toString());
                            }
                        } else if (key == 131072) {
                            GameCanvas.sender.sendTextCommandPlain(new StringBuffer().append("").append(this.game.dataManager.mapPoints[this.cursor][2]).toString());
                        } else {
                            this.game.showMenu(new String[]{"Автопуть", "Передача"}, 0);
                        }
                        break;
                    case 0x80000:
                        if (GameCanvas.actionPending) {
                            GameCanvas.actionPending = false;
                        } else {
                            GameCanvas.currentScreen = 24;
                        }
                        break;
                    default:
                        break;
                }

                return;
            }

            case 60:
                this.onKeySpirit(key);
                return;

            case 62: {
                switch (key) {
                    case 8192:
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 1;
                        }
                        break;
                    case 16384:
                        ++this.cursor;
                        if (this.cursor > 1) {
                            this.cursor = 0;
                        }
                        break;
                    case 131072:
                    case 262144:
                        // Entry 0 toggles the shop view and requests its contents only when it
                        // becomes visible with no entries loaded. Entry 1 sends the same command
                        // with 2 in place of 1 and an amount that is 0 while the view is hidden.
                        // For example, counts {7, 4, 9} with the view visible give
                        // "S:14403&0&7&2&4&9".
                        switch (this.cursor) {
                            case 0:
                                this.game.shopVisible = !this.game.shopVisible;
                                if (this.game.shopVisible && this.game.shopCount <= 0) {
                                    GameCanvas.sender.handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:14403&0&").append(this.game.cardCounts[0]).append("&").append(1).append("&").append(this.game.cardCounts[1]).append("&").append(this.game.cardCounts[2]).toString());
                                }
                                return;
                            case 1:
                                int amount = this.game.shopVisible ? this.game.cardCounts[2] : 0;
                                GameCanvas.sender.handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:14403&0&").append(this.game.cardCounts[0]).append("&").append(2).append("&").append(this.game.cardCounts[1]).append("&").append(amount).toString());
                                return;
                            default:
                                return;
                        }
                    case 0x80000:
                        this.game.setStateAndReset(21);
                }

                return;
            }

            case 63: {
                switch (key) {
                    case 8192:
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 3;
                        }
                        break;
                    case 16384:
                        ++this.cursor;
                        if (this.cursor > 3) {
                            this.cursor = 0;
                        }
                        break;
                    case 262144:
                        // Only 262144 acts here. The stat picked by cursor is checked at
                        // cardCounts[cursor + 1] against the cap in cardCounts[5], so cursor 2
                        // checks cardCounts[3]. At or above the cap, only a message is shown.
                        if (this.game.cardCounts[this.cursor + 1] >= this.game.cardCounts[5]) {
                            this.game.openScreen("Растущее значение свойства достигло своего предела, обновить нельзя!", (byte) 0);
                        } else {
                            GameCanvas.sender.handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:14404&0&").append(this.game.cardCounts[0]).append("&").append(1).append("&").append(this.cursor).toString());
                        }
                        break;
                    case 0x80000:
                        this.game.setStateAndReset(21);
                        break;
                    default:
                }

                return;
            }

            case 112:
                switch (key) {
                    // The login list wraps over optionLabels.length + 3 entries, which are 0
                    // through optionLabels.length + 2.
                    case 8192:
                    case 32768:
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = (byte) (Texts.optionLabels.length + 2);
                        }
                        break;
                    case 16384:
                    case 65536:
                        ++this.cursor;
                        if (this.cursor > Texts.optionLabels.length + 2) {
                            this.cursor = 0;
                        }
                        break;
                    case 131072:
                    case 262144:
                        switch (this.cursor) {
                            case 0:
                            case 1:
                                this.game.openMenu((byte) 1);
                                return;
                            case 2:
                                Settings.savePassword = !Settings.savePassword;
                                Settings.save();
                                return;
                            case 3:
                                // Logging in from here needs a user name and password of at least
                                // 2 characters each, plus savePassword on; otherwise the
                                // credential menu opens instead.
                                if (Settings.userName.length() < 2 || Settings.password.length() < 2 || !Settings.savePassword) {
                                    this.game.openMenu((byte) 1);
                                    return;
                                }

                                GameCanvas.sceneChanged = true;
                                Settings.save();
                                ServerLoader.start2(true, (byte) 3, true, true, null);
                                return;
                            case 4:
                                this.game.openMenu((byte) 0);
                                return;
                            case 5:
                                this.game.openScreen("http://portal.example", (byte) 0);
                                return;
                            case 6:
                                this.game.openMenu((byte) 2);
                                return;
                            case 7:
                                this.game.setStateAndReset(11);
                                return;
                            case 8:
                                this.game.setStateAndReset(12);
                                return;
                            default:
                                return;
                        }
                    case 0x80000:
                        this.game.setStateAndReset(1);
                        return;
                    default:
                        // Any other key code while cursor is 0 or 1 opens menu 1, the same as
                        // confirming those entries.
                        if (this.cursor < 2) {
                            this.game.openMenu((byte) 1);
                        }
                }
        }

    }

    /**
     * Paints the current screen. Most screens are drawn by game.dataManager; the splash and the
     * music prompt are drawn here.
     */
    public final void paint() {
        switch (GameCanvas.currentScreen) {
            case 0:
                // Splash animation: logo halves slide in as the frame counter grows
                if (GameCanvas.frameCounter <= 400) {
                    GameCanvas.canvasGraphics.setColor(0xFFFFFF);
                    GameCanvas.canvasGraphics.fillRect(0, 0, GameCanvas.canvasSize, GameCanvas.screenHeight);

                    int logoX = (GameCanvas.canvasSize - 180) / 2;
                    int centerY = GameCanvas.screenHeight / 2;

                    Image image = GameCanvas.getImage(20);
                    // The two logo pairs are revealed as frameCounter grows. The upper image is
                    // shown from its top and the lower one from its bottom, meeting at centerY.
                    // For example, a 50-pixel image at frameCounter 10 shows 30 rows, and from
                    // frameCounter 30 on it shows all of them.
                    int shown = Math.min(image.getHeight(), image.getHeight() - 30 + GameCanvas.frameCounter);
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, 0, 0, image.getWidth(), shown, 0, logoX, centerY, 36);
                    image = GameCanvas.getImage(21);
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, 0, image.getHeight() - shown, image.getWidth(), shown, 0, logoX, centerY, 20);
                    logoX += image.getWidth();
                    image = GameCanvas.getImage(22);
                    int shownRight = Math.min(image.getHeight(), image.getHeight() - 30 + GameCanvas.frameCounter);
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, 0, 0, image.getWidth(), shownRight, 0, logoX, centerY, 36);
                    image = GameCanvas.getImage(23);
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, 0, image.getHeight() - shownRight, image.getWidth(), shownRight, 0, logoX, centerY, 20);
                    // From frame 30 the counter jumps 20 per paint. The last two images slide in
                    // from the right edge, and max() stops them at logoX once they arrive.
                    if (GameCanvas.frameCounter >= 30) {
                        GameCanvas.frameCounter += 20;
                        logoX += image.getWidth();
                        image = GameCanvas.getImage(24);
                        int slideX = Math.max(GameCanvas.canvasSize - GameCanvas.frameCounter + 30 + image.getWidth(), logoX);
                        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, slideX, centerY - 30, 40);
                        image = GameCanvas.getImage(25);
                        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, slideX, centerY + 30, 24);
                    }
                }

                // From frame 401 to 429, backgroundImage is shown on white when extraInfo is
                // non-empty and an image exists. Otherwise, once past frame 400, the image is
                // dropped and the music prompt (state 13) starts.
                if (GameCanvas.frameCounter > 400 && GameCanvas.extraInfo != null && !GameCanvas.extraInfo.equals("") && GameCanvas.backgroundImage != null && GameCanvas.frameCounter <= 429) {
                    GameCanvas.canvasGraphics.setColor(0xFFFFFF);
                    GameCanvas.canvasGraphics.fillRect(0, 0, GameCanvas.canvasSize, GameCanvas.screenHeight);
                    // Minus binds tighter than >>, so the y coordinate is (canvasHeight - image
                    // height) / 2.
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.canvasHeight - GameCanvas.backgroundImage.getHeight() >> 1, 17);
                } else {
                    if (GameCanvas.frameCounter > 400) {
                        GameCanvas.backgroundImage = null;
                        this.game.changeState(13);
                        return;
                    }
                }

                return;

            case 1:
                this.drawVersion();
                return;

            case 8:
                this.game.dataManager.drawCreateScreen();
                return;

            case 9:
                this.game.dataManager.drawCharacterList();
                return;

            case 13: {
                GameCanvas.canvasGraphics.setColor(0xFFFFFF);
                GameCanvas.canvasGraphics.fillRect(0, 0, GameCanvas.canvasSize, GameCanvas.screenHeight);
                int iconY = GameCanvas.screenHeight * 5 / 8;
                Image icon = GameCanvas.getImage(4);
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, icon, GameCanvas.canvasSize / 2, iconY, 33);
                MenuScreen screen = this.game.dataManager;
                BaseScreen.drawText("Включить музыку?", GameCanvas.canvasSize / 2, iconY + 5, 17, 0);
                // Low-memory devices draw the two choices with images 45, 46 and 47; the others
                // draw them as text labels.
                if (GameCanvas.isLowMemory()) {
                    Image frame = GameCanvas.getImage(45);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, frame, GameCanvas.canvasSize - 5, GameCanvas.screenHeight - 5, 40);
                    GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, frame, 2, 5, GameCanvas.screenHeight - 5, 36);
                    Image yesIcon = GameCanvas.getImage(46);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, yesIcon, 30, GameCanvas.screenHeight - 15, 36);
                    Image noIcon = GameCanvas.getImage(47);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, noIcon, GameCanvas.canvasSize - 55, GameCanvas.screenHeight - 15, 36);
                } else {
                    MenuScreen labelScreen = this.game.dataManager;
                    BaseScreen.drawText("Да", 10, GameCanvas.screenHeight - 5, 36, 0);
                    labelScreen = this.game.dataManager;
                    BaseScreen.drawText("Нет", GameCanvas.canvasSize - 10, GameCanvas.screenHeight - 5, 40, 0);
                }

                // Touch zones are the lower-left and lower-right thirds of the screen. For
                // example, on a 240x320 canvas the left zone starts at y 213 and is 80 pixels
                // wide. They map to the two codes onKey case 13 reads as music on and music off.
                if (GameCanvas.checkHotspot(0, (GameCanvas.screenHeight << 1) / 3, GameCanvas.canvasSize / 3, GameCanvas.screenHeight / 3)) {
                    GameCanvas.pendingMenuAction = 262144;
                } else if (GameCanvas.checkHotspot((GameCanvas.canvasSize << 1) / 3, (GameCanvas.screenHeight << 1) / 3, GameCanvas.canvasSize / 3, GameCanvas.screenHeight / 3)) {
                    GameCanvas.pendingMenuAction = 0x80000;
                }

                return;
            }

            case 30:
                this.game.dataManager.drawCharacterPanel();
                return;

            case 49:
                this.game.dataManager.drawSelectionMap();
                return;

            case 60:
                this.game.dataManager.drawSpiritProperties();
                return;

            case 62:
                this.game.dataManager.drawModernizeScreen();
                return;

            case 63:
                this.game.dataManager.drawGrowthScreen();
                return;

            case 112:
                this.game.dataManager.drawLoginScreen();
        }
    }

    /**
     * Resets all selection fields first, so each screen starts clean, then applies the screen's
     * own starting values.
     */
    public final void enterState(int stateId) {
        this.cursor = 0;
        this.subCursor = 0;
        this.editing = false;
        this.editSlot = 0;
        this.selecting = false;
        switch (stateId) {
            case 0:
                GameCanvas.frameCounter = 0;
                break;
            case 1:
                GameCanvas.frameCounter = 0;
                // Entering the start screen resets the game when the connection's host differs
                // from the configured server address.
                if (!GameCanvas.sender.host.equals(GameCanvas.serverAddress)) {
                    GameCanvas.instance.resetGame();
                }
                break;
            case 8:
                this.cursor = this.savedCursor;
                this.subCursor = this.savedSubCursor;
                break;
            case 9:
                GameCanvas.inWorld = false;
                // i is declared under case 9 but belongs to the whole switch block, so case 49
                // reuses it; both loops assign it before use.
                int i;
                if (Settings.lastSelection.equals("")) {
                    this.cursor = 0;
                } else {
                    // Every slot whose name equals the last selection sets the cursor, so the last
                    // match wins. With no match, the cursor stays 0.
                    for (i = 0; i < this.names.length; i++) {
                        if (this.names[i].equals(Settings.lastSelection)) {
                            this.cursor = (byte) i;
                        }
                    }
                }

                ServerLoader.connected = false;
                ServerLoader.percent = 100;
                // Requires names from load. If release has run since then, names is null and this
                // state cannot be entered until load runs again.
                if (this.cursor < this.names.length) {
                    this.game.drawSelectedInfo(this.classIds[this.cursor], this.styleIds[this.cursor], this.colorIds[this.cursor], this.extraIds[this.cursor], this.flags[this.cursor]);
                }
                break;
            case 30:
                // the panel opens on its own tab; the others are the character window's pages
                CharacterData.selectedTab = 0;
                this.game.applyLayout();
                break;
            case 49:
                // Starts on the first map point on the current floor; if none matches, the cursor
                // stays 0.
                for (i = 0; i < this.game.dataManager.mapPoints.length; i++) {
                    if (GameCanvas.currentFloor == this.game.dataManager.mapPoints[i][2]) {
                        this.cursor = i;
                        break;
                    }
                }
                break;
            case 60:
                this.selecting = false;
                break;
            case 112:
                // The login screen opens on entry 3, the entry that logs in with saved
                // credentials.
                this.cursor = 3;
        }

    }

    /**
     * Reads the account id and slot count, saves both to Settings, then reads one record per slot,
     * up to three. The read order below is the stream format, so reordering it breaks parsing. A
     * count of zero or less reads no records and leaves every slot free.
     */
    public final void load(DataInputStream stream) throws IOException {
        GameCanvas.sender.accountId = stream.readByte();
        byte count;
        Settings.characterCount = count = stream.readByte();
        Settings.accountId = GameCanvas.sender.accountId;
        Settings.save();
        this.names = new String[3];
        this.kinds = new byte[3];
        this.styleIds = new byte[3];
        this.classIds = new byte[3];
        this.values = new short[3];
        this.colorIds = new byte[3];
        this.extraIds = new byte[3];
        this.flags = new byte[3];
        this.locked = new boolean[3];
        this.levels = new byte[3];

        // Every slot starts as an empty name, so slots without a record count as free on the list.
        for (int i = 0; i < 3; i++) {
            this.names[i] = "";
        }

        if (count > 3) {
            count = 3;
        }

        for (int i = 0; i < count; i++) {
            this.names[i] = stream.readUTF();
            this.kinds[i] = stream.readByte();
            this.styleIds[i] = stream.readByte();
            this.classIds[i] = stream.readByte();
            this.values[i] = stream.readShort();
            this.colorIds[i] = stream.readByte();
            // A color or extra id of -1 is stored as 0, so the preview never gets -1 for these two
            // ids.
            if (this.colorIds[i] == -1) {
                this.colorIds[i] = 0;
            }

            this.extraIds[i] = stream.readByte();
            if (this.extraIds[i] == -1) {
                this.extraIds[i] = 0;
            }

            this.flags[i] = stream.readByte();
            this.locked[i] = stream.readBoolean();
            this.levels[i] = stream.readByte();
            StringBuffer summary = new StringBuffer();
            StringBuffer line = summary.append("Список ролей:  ").append(this.names[i]).append(",");
            line.append(this.styleIds[i]).append(", ").append(this.classIds[i]).append(",").append(this.extraIds[i]).append(",").append(this.colorIds[i]).append(",").append(this.flags[i]);
            GameCanvas.onIdle();
        }

        // The two bytes after the records are kept for enterState(8) to restore the creation
        // screen's selectors.
        this.savedCursor = stream.readByte();
        this.savedSubCursor = stream.readByte();
        // Parsing ends by switching to the character list, whose enterState reads the arrays
        // filled here.
        this.game.setStateAndReset(9);
    }

    /**
     * Clears the image caches and drops the names, kinds, style, class and value arrays; the other
     * slot arrays are kept.
     */
    public final void release() {
        GameCanvas.imageCache.clear();
        GameCanvas.clearSpecialImages();
        this.names = null;
        this.kinds = null;
        this.styleIds = null;
        this.classIds = null;
        this.values = null;
        GameCanvas.onIdle();
    }

    /**
     * Reads five base values and then five maximums, and clears the allocation. For example,
     * basePoints[4] = 6 gives points {0, 0, 0, 0, 6}.
     */
    public final void loadPoints(DataInputStream stream) throws IOException {
        for (int i = 0; i < 5; i++) {
            this.basePoints[i] = stream.readShort();
        }

        for (int i = 0; i < 5; i++) {
            this.maxPoints[i] = stream.readShort();
        }

        for (int i = 0; i < 5; i++) {
            this.points[i] = 0;
        }

        this.points[4] = this.basePoints[4];
    }

    /**
     * Picks the class row origin[0] % 3, which must be non-negative, and adds
     * weights[class][stat][column] * points[stat] over stats 0..3. For example, with class 0,
     * column 2 and points {0, 2, 1, 0}, the result is 2 * 20 + 1 * 0 = 40. Column must be in 0..5.
     */
    public final int weightedSum(int column) {
        int sum = 0;

        for (int stat = 0; stat < 4; stat++) {
            sum += weights[GameCanvas.animationPlayer.origin[0] % 3][stat][column] * this.points[stat];
        }

        return sum;
    }

    /**
     * Draws a '+' marker, then frame number frame of icon strip 41 ten pixels to its right. Each
     * frame is a tenth of the strip's width.
     */
    public final void drawMarker(int x, int y, int frame) {
        MenuScreen screen = this.game.dataManager;
        BaseScreen.drawMarker('+', x, y, 20);
        Image icons = GameCanvas.getIconImage(41);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, icons, frame, x + 10, y, icons.getWidth() / 10, 20);
    }

}
