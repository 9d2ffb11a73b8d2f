import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and its loop thread. Each frame handles one key, ticks the loader and the
 * chat, repaints, then sleeps out the rest of frameDelay. Most of the game's state lives here, in
 * static and instance fields that the screens read and write directly.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;
    static MIDlet gameApp;
    static Graphics canvasGraphics;
    static Graphics graphics;
    static ServerConnection sender;
    static String serverAddress;
    static String version = "7.01";
    static int serverVersion = 3;
    static int protocolVersion = 1;

    static int screenWidth;
    static int screenHeight;
    static int canvasWidth;
    static int canvasHeight;
    static int canvasSize;
    static int textAreaWidth;
    static int viewHeight;
    static byte charWidth;
    static byte charHeight;
    static byte lineSpacing;
    static int lineHeight;
    static boolean useGlyphFont;

    static int currentScreen;
    static int returnScreen;
    /**
     * The screen resetState falls back to; changeState keeps it on the last base screen entered.
     */
    private static int baseScreen = 1;
    // a map header came: the loading screen shows until the world data is read
    private static boolean enteringWorld;
    static int frameCounter;
    // frame delay in milliseconds, settable by the server (packet 9xxx "SLEEP")
    static int frameDelay = 50;
    /**
     * The measured length of the last frame, never below 1 ms; fps is derived from it.
     */
    static int tickMillis = 50;
    static int fps = 20;
    static int keyDelay;
    static int repeatDelay;
    /**
     * Set by keyPressed and cleared at the end of each paint, so it holds only the key of the
     * frame being drawn.
     */
    static int pressedKey;
    /**
     * A key asked for by a touch on a drawn control. run() takes it only in a frame without a
     * queued key press.
     */
    static int pendingMenuAction;
    static int pointerX;
    static int pointerY;
    // 1 pressed, 4 released, 0 handled
    static int pointerState;
    private static boolean pointerUsed;
    static StringBuffer textBuffer = new StringBuffer();
    static Hashtable imageCache = new Hashtable();
    private static Hashtable uiImages = new Hashtable();
    private static Hashtable tileImages = new Hashtable();
    private static Hashtable specialImages = new Hashtable();
    private static Hashtable animations = new Hashtable();

    private Thread loop;
    // the cell the hero stood on at the last exit check
    private int lastCell = -1;
    /**
     * volatile because stop() runs on another thread, and the loop must see the change.
     */
    private volatile boolean running;
    /**
     * Written by keyPressed on the event thread and taken by run() under the same lock.
     */
    private int queuedKey;

    MenuScreen dataManager;
    CharacterScreen characterScreen;
    ActionScreen actionScreen;

    String[] messageLines;
    int messageType;
    int countdown;

    /**
     * The order matters. instance comes first because applyFontSize and the screens read it. Size
     * and font come before the screens, whose constructors copy them. CharacterScreen comes before
     * MenuScreen, whose BaseScreen constructor copies instance.characterScreen.
     */
    public GameCanvas(MIDlet app) {
        instance = this;
        gameApp = app;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        applyFontSize(false);
        serverAddress = setting("Server-Address", "127.0.0.1:8000~1");
        this.characterScreen = new CharacterScreen(this);
        this.dataManager = new MenuScreen();
        this.actionScreen = new ActionScreen(this);
        Settings.load();
        soundPlayer = new SoundPlayer();
        sender = new ServerMessageHandler(serverAddress, 0, 1);
    }

    /** A setting from the JAD or manifest, or the fallback where it has none. */
    static String setting(String name, String fallback) {
        // getAppProperty gives null for a missing name. gameApp must be set first, as the
        // constructor does.
        String value = gameApp.getAppProperty(name);
        return value != null ? value : fallback;
    }

    final void start() {
        this.running = true;
        // Screen 0 is set before the loop starts, so the first frame already has a screen.
        changeState(0);
        this.loop = new Thread(this);
        this.loop.start();
    }

    final void stop() {
        // The loop ends after the frame in progress; the connection's worker is told to stop at
        // once.
        this.running = false;
        sender.stopWorker();
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            ++frameCounter;
            if (keyDelay > 0) {
                --keyDelay;
            }
            if (repeatDelay > 0) {
                --repeatDelay;
            }
            int key;
            // Taken and cleared under the lock. keyPressed replaces the queued key rather than
            // adding to it, so of two presses in one frame only the later one is handled.
            synchronized (this) {
                key = this.queuedKey;
                this.queuedKey = 0;
            }
            if (key == 0) {
                // A touch action waits while a key press is queued; it stays in pendingMenuAction
                // until the next frame.
                key = pendingMenuAction;
                pendingMenuAction = 0;
            }
            if (key != 0) {
                // An exception in a key handler is printed and the frame goes on, so one key
                // cannot stop the loop.
                try {
                    handleKey(key);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            ServerLoader.tick();
            // Exits are checked only on the map screen, and only once the map's exit cells are
            // known.
            if (currentScreen == 4 && gridModel.markerCells != null) {
                checkExit();
            }
            // The world takes over only after the loader has stopped and reached 100 percent.
            // resetView centres the camera before the first frame of screen 4.
            if (enteringWorld && !ServerLoader.loading && ServerLoader.percent >= 100) {
                enteringWorld = false;
                inWorld = true;
                resetView();
                setStateAndReset(4);
            }
            if (this.chatPanel != null) {
                this.chatPanel.tick();
            }
            // Only a message of kind 10 goes away when its countdown runs out; other kinds keep
            // their lines.
            if (this.countdown > 0 && --this.countdown == 0 && this.messageType == 10) {
                this.messageLines = null;
            }
            for (int i = 0; i < this.keyCooldowns.length; i++) {
                if (this.keyCooldowns[i] > 0) {
                    --this.keyCooldowns[i];
                }
            }
            // serviceRepaints waits for paint to finish, so the time measured below includes the
            // drawing.
            repaint();
            serviceRepaints();
            long used = System.currentTimeMillis() - start;
            // Sleeps only the part of frameDelay the frame did not use: a 20 ms frame with a 50 ms
            // delay sleeps 30 ms.
            if (used < frameDelay) {
                ServerConnection.sleepQuietly(frameDelay - used);
            }
            // Kept at 1 ms or more so the division below never divides by zero: a 50 ms frame
            // gives 20 fps, an 80 ms frame gives 12.
            tickMillis = (int) Math.max(1L, System.currentTimeMillis() - start);
            fps = 1000 / tickMillis;
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Only the statics change here; screens already built keep the sizes they copied.
        screenWidth = canvasWidth = canvasSize = w;
        textAreaWidth = w - 20;
        screenHeight = canvasHeight = viewHeight = h;
    }

    public final void paint(Graphics g) {
        // Stored for the drawing helpers, which draw on canvasGraphics; it is valid only while
        // this paint runs.
        canvasGraphics = graphics = g;
        // The clip is reset each frame, so a clip left over from the previous paint does not cut
        // this one.
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (isCharacterScreen(currentScreen)) {
                this.characterScreen.paint();
            } else if (currentScreen == 3 || currentScreen == 12) {
                this.dataManager.drawSettingsMenu(currentScreen == 3);
            } else if (currentScreen == 5 || currentScreen == 11) {
                this.dataManager.drawNetworkSettings();
            } else if (currentScreen == 2) {
                this.dataManager.drawSettingsPanel();
            } else if (enteringWorld || currentScreen == 252) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.dataManager.drawLoading();
            } else if (currentScreen == 4 || currentScreen == 24) {
                // the sprites of the map draw and take taps while no window covers it
                isActive = true;
                gridModel.render();
                this.dataManager.drawChatOverlay();
                this.chatPanel.drawNotices();
                this.chatPanel.drawSystemLine();
                drawNoticeBoard(60);
                if (currentScreen == 24) {
                    this.gameMenu.updateMenu();
                }
            } else if (currentScreen == 21) {
                MenuScreen2 page = currentPage();
                if (page != null) {
                    page.render();
                }
                if (inDetail) {
                    // the item grid (2605) that a window's option asked for, over the window
                    this.dataManager.drawBackpackGrid(screenHeight - 140);
                }
            } else if (currentScreen == 39 || currentScreen == 300) {
                listBag();
                if (currentScreen == 39 && this.comparing) {
                    this.dataManager.drawCompareView();
                } else if (currentScreen == 39) {
                    this.dataManager.drawShopPanel();
                } else {
                    this.dataManager.drawStoragePanel();
                }
            } else if (currentScreen == 40) {
                this.dataManager.drawShortcutPanel();
            } else if (currentScreen == 320) {
                this.dataManager.drawAutoHuntPanel();
            } else if (currentScreen == 23) {
                this.dataManager.drawChatList();
            } else if (currentScreen == 121) {
                this.dataManager.drawDistributionScreen();
            } else if (currentScreen == 35) {
                this.dataManager.drawTradePanel();
            } else if (currentScreen >= 36 && currentScreen <= 38) {
                this.dataManager.drawMailCompose();
            } else if (currentScreen == 64) {
                this.dataManager.drawReinforceScreen();
            } else if (currentScreen == 65) {
                this.dataManager.drawStonesScreen();
            } else if (currentScreen == 66) {
                this.dataManager.drawClassScreen();
            } else if (currentScreen == 67) {
                this.dataManager.drawEquipmentScreen();
            } else if (currentScreen == 68) {
                this.dataManager.drawTransferScreen();
            } else if (currentScreen == 69) {
                this.dataManager.drawPrizeScreen();
            } else if (currentScreen == 22 || currentScreen == 61) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (currentScreen == 22) {
                    this.dataManager.drawIconGrid();
                } else {
                    this.dataManager.drawColorPicker();
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            // The overlays draw after the screen in this order, so each later one lies over the
            // ones before it.
            if (infoOpen) {
                this.dataManager.drawInfoWindow();
            }
            if (inputPending) {
                this.dataManager.drawConfirmDialog();
            }
            if (choiceVisible) {
                this.dataManager.drawChoiceMenu();
            }
            if (this.popupLines != null) {
                this.dataManager.drawTimedPopup();
            }
            // An open option list takes the place of the message box, since setTextLines also
            // keeps the list's title in messageLines.
            if (this.listItems != null) {
                this.dataManager.drawListMenu();
            } else if (this.messageLines != null) {
                this.dataManager.drawMessageBox();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Runs after everything is drawn, so a control that took the tap (pointerUsed) keeps it
        // from becoming a walk; it does not run while a message box is up. The tap becomes a cell
        // as pointer plus camera over the cell size: a tap at 100, 50 with the view at 320, 160
        // and 16-pixel cells walks to cell 26, 13.
        if (pointerState == 1 && !pointerUsed && currentScreen == 4 && this.messageLines == null) {
            // a tap on the ground: the hero walks there
            animationPlayer.walkTo((pointerX + TileMap.viewX) / TileMap.unitSize, (pointerY + TileMap.viewY) / TileMap.unitSize);
        }
        // A tap lasts one frame: pressed or released, it is cleared here whether or not anything
        // took it.
        pointerState = 0;
        // the key of this frame: drawTabBar has seen it
        pressedKey = 0;
    }

    protected final void keyPressed(int keyCode) {
        int key = 0;
        // Keys 1 to 9 give the bits 4 to 1024 (1 gives 4, 9 gives 1024), and 0 gives 2.
        // handleNumberKey reads them back the same way.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            key = 4 << (keyCode - KEY_NUM1);
        } else if (keyCode == KEY_NUM0) {
            key = 2;
        } else if (keyCode == KEY_STAR) {
            key = 2048;
        } else if (keyCode == KEY_POUND) {
            key = 4096;
        } else if (keyCode == -6 || keyCode == -21) {
            key = 0x40000;
        } else if (keyCode == -7 || keyCode == -22) {
            key = 0x80000;
        } else {
            // Any other key goes by its game action; a key with none maps to 0, which run() takes
            // as no key.
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 0x2000;
                    break;
                case DOWN:
                    key = 0x4000;
                    break;
                case LEFT:
                    key = 0x8000;
                    break;
                case RIGHT:
                    key = 0x10000;
                    break;
                case FIRE:
                    key = 0x20000;
                    break;
            }
        }
        pressedKey = key;
        synchronized (this) {
            this.queuedKey = key;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // A held key repeats as fresh presses, so cursors keep moving.
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerState = 1;
        // A new press can become a walk again until something drawn takes it.
        pointerUsed = false;
    }

    protected final void pointerReleased(int x, int y) {
        if (pointerState == 0) {
            // a press not yet drawn over keeps its state; the release counts after it
            pointerX = x;
            pointerY = y;
            pointerState = 4;
        }
    }

    /**
     * The order gives the key to the topmost thing: an option list, the gold amount, a message
     * box, the menu of showMenu, a pending server choice, the info window, and only then the
     * screen itself.
     */
    private void handleKey(int key) {
        if (this.listItems != null) {
            handleListKey(key);
            return;
        }
        if (inputPending && goldInputMode) {
            buyGold(key);
            return;
        }
        if (this.messageLines != null) {
            handleMessageKey(key);
            return;
        }
        // The menu passes a key on only when a choice was made; actionPending then tells the
        // screen's handler that this key is that choice.
        if (choiceVisible && !handleChoiceKey(key)) {
            return;
        }
        if (actionPending && choiceTitle != null) {
            // the server's choice (drawHud 33): its command gets the option's number
            actionPending = false;
            choiceTitle = null;
            dispatchCommand(this.cursorLabel, "" + this.choiceIndex);
            return;
        }
        if (infoOpen) {
            handleInfoKey(key);
            return;
        }
        if (isCharacterScreen(currentScreen)) {
            this.characterScreen.onKey(key);
        } else if (currentScreen == 3 || currentScreen == 5 || currentScreen == 11 || currentScreen == 12) {
            handleSettingsKey(key);
        } else if (currentScreen == 2) {
            handleGameSettingsKey(key);
        } else if (currentScreen == 4) {
            handleWorldKey(key);
        } else if (currentScreen == 24) {
            this.gameMenu.handleKey(key);
        } else if (currentScreen == 21 && !inputLocked) {
            MenuScreen2 page = currentPage();
            if (page != null) {
                page.onKey(sender, key);
            }
        } else if (currentScreen == 40 && !inputLocked) {
            handleShortcutKey(key);
        } else if (currentScreen == 320 && !inputLocked) {
            handleHuntKey(key);
        } else if (currentScreen == 23) {
            this.chatPanel.onSelect(key);
        } else if (currentScreen == 22) {
            this.chatPanel.onKeyPad(key);
        } else if (currentScreen == 61) {
            this.chatPanel.onScroll(key);
        } else if (currentScreen == 121) {
            handleLootKey(key);
        } else if (currentScreen == 35 && !inputLocked) {
            handleTradeKey(key);
        } else if ((currentScreen == 39 || currentScreen == 300) && !inputLocked) {
            handleStoreKey(key);
        } else if (currentScreen >= 36 && currentScreen <= 38) {
            handleMailKey(key);
        } else if (currentScreen >= 64 && currentScreen <= 68 && !inputLocked) {
            handleUpgradeKey(key);
        } else if (currentScreen == 69 && !inputLocked) {
            handlePrizeKey(key);
        }
    }

    /**
     * Keys of the item upgrade screens that MenuScreen draws: 64 reinforce (rows: equipment, talisman, "ОК"), 65 stones
     * (the equipment, six sockets), 66 class (the equipment, five classes), 67 equipment (the equipment, "Продвинутый",
     * "Уточнение душу"), 68 transfer (from, to, "ОК"). Each sends S:(14405 + screen - 64): FIRE on an empty slot asks for
     * the bag's items that fit it (&1&row, shown as the 2605 grid), a pick puts one there (&2&row&item), FIRE on any
     * other row acts on it (&3&row); the answers are 3407 (64, 65), 3463 (66), 3461 (67), 6000 (68).
     */
    private void handleUpgradeKey(int key) {
        int screen = currentScreen;
        String command = "S:" + (14405 + screen - 64);
        // Screens 64 and 65 keep their row in listCursor as well as in cursorPos.
        boolean byList = screen == 64 || screen == 65;
        if (inDetail) {
            int index = moveGridCursor(key);
            if ((key == 0x20000 || key == 0x40000) && index < this.dropCount) {
                inDetail = false;
                inputLocked = true;
                sender.handleServerCommand(sender, command + "&2&" + this.cursorPos + "&" + this.drops[index].itemId);
            }
            // moveGridCursor uses listCursor as the grid's column, so once the grid closes the row
            // is restored from cursorPos.
            if (!inDetail && byList) {
                this.listCursor = (byte) this.cursorPos;
            }
            return;
        }
        // Screen 65 has the equipment and six sockets, 66 the equipment and five classes, and the
        // others three rows.
        int rows = screen == 65 ? 7 : screen == 66 ? 6 : 3;
        int row = byList ? this.listCursor : this.cursorPos;
        if (key == 0x2000 || key == 0x4000 || key == 0x8000 || key == 0x10000) {
            // Every arrow moves the row and wraps: on 65, up from row 0 goes to row 6.
            row = (row + (key == 0x2000 || key == 0x8000 ? rows - 1 : 1)) % rows;
        } else if (key == 0x20000 || key == 0x40000) {
            // Row 0 always asks for the bag's items. On 64, row 1 does while cardCounts[2] is not
            // above 0. On 65, a socket row does when it is empty and an item is in row 0. On 68,
            // row 1 does.
            boolean slot = row == 0 || (screen == 64 ? row == 1 && this.cardCounts[2] <= 0
                    : screen == 65 ? this.cardCounts[row] == 0 && this.cardCounts[0] > 0 : screen == 68 && row == 1);
            // handleKey passes no keys to this screen while inputLocked is set.
            inputLocked = true;
            sender.handleServerCommand(sender, command + (slot ? "&1&" : "&3&") + row);
        } else if (key == 0x80000) {
            resetState();
        }
        this.cursorPos = row;
        if (byList) {
            this.listCursor = (byte) row;
        }
    }

    /**
     * Keys of the prize draw (69): FIRE or the left soft key draws (S:15301&0; the wheel turns with 5301 and stops
     * with 5303), then "ОК" readies the next draw; the right soft key closes the screen.
     */
    private void handlePrizeKey(int key) {
        if (key == 0x20000 || key == 0x40000) {
            // The first FIRE after the wheel stops only readies the next draw; the second one
            // draws.
            if (wheelStopped) {
                wheelStopped = false;
            } else {
                inputLocked = true;
                sender.handleServerCommand(sender, "S:15301&0");
            }
        } else if (key == 0x80000) {
            resetState();
        }
    }

    /** The settings screens open on their first row: 2 in game, 3/12 the title's, 5/11 the connection. */
    private void enterSettings(int state) {
        this.cursorPos = 0;
        this.scrollOffset = 0;
        // The connection screens start on the way saved in Settings.values[0]. Screen 3 starts on
        // row 0, and 12 on row 1, its first row (see first in handleSettingsKey).
        this.settingsRow = (byte) (state == 5 || state == 11 ? Settings.values[0] : state == 3 ? 0 : 1);
    }

    /**
     * Keys of the title's settings (3/12: up/down a row, left/right/FIRE its value) and of the
     * connection screens (5/11: the way of connecting); OK keeps them in the record store, X drops the changes.
     */
    private void handleSettingsKey(int key) {
        boolean connection = currentScreen == 5 || currentScreen == 11;
        // Screen 3 shows every row; the others start at row 1.
        int first = currentScreen == 3 ? 0 : 1;
        int row = this.settingsRow;
        switch (key) {
            case 0x2000:
            case 0x4000:
                if (!connection) {
                    int rows = GameStrings.settingsRows.length - first;
                    // Wraps within first..last: with four setting rows on screen 12 (rows 1-3), up
                    // from row 1 goes to row 3.
                    this.settingsRow = (byte) (first + (row - first + (key == 0x2000 ? rows - 1 : 1)) % rows);
                    return;
                }
                // fall through: on the connection screens up/down change the way too
            case 0x8000:
            case 0x10000:
            case 0x20000:
                // Up and left step back; down, right and FIRE step forward.
                int step = key == 0x8000 || key == 0x2000 ? -1 : 1;
                if (connection) {
                    // On the connection screens, settingsRow is the way being chosen, not a row;
                    // it reaches Settings.values[0] only on OK.
                    this.settingsRow = (byte) ((row + step + GameStrings.optionValues[0].length) % GameStrings.optionValues[0].length);
                } else if (row == 0) {
                    Settings.values[0] = (Settings.values[0] + step + GameStrings.optionValues[0].length) % GameStrings.optionValues[0].length;
                } else {
                    // Rows 1 and 2 both take their number of values from optionValues[1], and a
                    // row r above 2 takes optionValues[r - 1]. TITLE_ROWS gives the Settings slot
                    // of each row.
                    int count = GameStrings.optionValues[row - 1 == 0 ? 1 : row - 1].length;
                    int index = Settings.TITLE_ROWS[row - 1];
                    Settings.values[index] = (Settings.values[index] + step + count) % count;
                }
                return;
            case 0x40000:
                if (connection) {
                    Settings.values[0] = row;
                }
                keepSettings();
                return;
            case 0x80000:
                // Reading the record store again drops the changes made on this screen.
                Settings.load();
                resetState();
                return;
        }
    }

    /** Keys of the game's settings (2): up/down a row, left/right/FIRE its value; OK keeps them, X drops the changes. */
    private void handleGameSettingsKey(int key) {
        int rows = GameStrings.optionValueTable.length;
        switch (key) {
            case 0x2000:
            case 0x4000:
                this.cursorPos = (this.cursorPos + (key == 0x2000 ? rows - 1 : 1)) % rows;
                // Keeps the cursor in a seven-row window: cursor 9 with offset 0 moves the offset
                // to 3, and wrapping to row 0 brings it back to 0.
                this.scrollOffset = Math.max(Math.min(this.scrollOffset, this.cursorPos), this.cursorPos - 6);
                return;
            case 0x8000:
            case 0x10000:
            case 0x20000:
                int count = GameStrings.optionValueTable[this.cursorPos].length;
                // Settings.values[0] is the connection way, so game setting row r is stored in
                // values[r + 1].
                int index = this.cursorPos + 1;
                // Left steps back by adding count - 1; right and FIRE step forward.
                Settings.values[index] = (Settings.values[index] + (key == 0x8000 ? count - 1 : 1)) % count;
                return;
            case 0x40000:
            case 0x80000:
                // the row cursor is the shortcut editor's too: it starts there on its first row
                this.cursorPos = 0;
                if (key == 0x40000) {
                    keepSettings();
                } else {
                    Settings.load();
                    resetState();
                }
                return;
        }
    }

    /** OK on a settings screen: the record store keeps the values, the font and the music follow them. */
    private void keepSettings() {
        // Saved before apply, so the stored values are the ones the font and music follow.
        Settings.save();
        Settings.apply();
        soundPlayer.setMusic(Settings.values[Settings.MUSIC] != 0);
        resetState();
    }

    /** Keys on the map: the soft keys ask the server for the game menu (left) or the option menu (right). */
    private void handleWorldKey(int key) {
        switch (key) {
            // Up, down, left and right step the hero in directions 3, 1, 2 and 0.
            case 0x2000:
                animationPlayer.step(3);
                return;
            case 0x4000:
                animationPlayer.step(1);
                return;
            case 0x8000:
                animationPlayer.step(2);
                return;
            case 0x10000:
                animationPlayer.step(0);
                return;
            case 0x20000:
                actOnSelection();
                return;
            // 1024 is the 9 key: it opens the shortcut editor on its first kind.
            case 1024:
                this.pickKind = 0;
                setStateAndReset(40);
                return;
            // The 0 key opens the chat input.
            case 2:
                this.chatPanel.setInput((byte) 3, "", true);
                return;
            // The star key opens the chat list.
            case 2048:
                setStateAndReset(23);
                return;
        }
        for (int i = 0; i < 8; i++) {
            if (key == GameMenu.digitKeys[i]) {
                // With options[0] set, the number keys use quick slots 8-15 instead of 0-7.
                useSlot(i + (Settings.options[0] != 0 ? 8 : 0));
                return;
            }
        }
        if (key == 0x40000 || key == 0x80000) {
            // gameMenuShown records which of the two was asked for: the left soft key asks for the
            // game menu, the right one for the options.
            gameMenuShown = key == 0x40000;
            this.gameMenu.resetMenu();
            if (gameMenuShown) {
                sender.requestMenus();
            } else {
                sender.requestOptions();
            }
        }
    }

    /** FIRE on the map: talk to the chosen NPC, attack the chosen monster, gather the chosen node. */
    private void actOnSelection() {
        int id = Hero.selectedId;
        switch (Hero.selectedType) {
            // Selection kind 2 is a monster, 4 an NPC, 5 a gathering node.
            case 2:
                sender.sendAttackAction(2, id, 0);
                break;
            case 4:
                // The NPC id indexes npcs, which a new map replaces, so the index is
                // bounds-checked first.
                if (npcs != null && id >= 0 && id < npcs.length) {
                    sender.sendTalk(npcs[id]);
                }
                break;
            case 5:
                sender.sendGather((short) id);
                break;
        }
    }

    /** A quick slot is used: its item, or its skill (its attack action) on the chosen monster. */
    private void useSlot(int slot) {
        int type = this.keyTypes[slot];
        // Nothing happens for an empty slot (item id 0 or less), a slot still cooling down, or a
        // hero who cannot act.
        if (this.keyItemIds[slot] <= 0 || this.keyCooldowns[slot] > 0 || !canAct()) {
            return;
        }
        if (type == 4) {
            sender.sendUseItem(this.keyItemIds[slot], Hero.selectedType, Hero.selectedId);
        } else if (Hero.selectedType == 2 && (type == 1 || type == -1 && this.keyIds[slot] == 1)) {
            sender.sendAttackAction(2, Hero.selectedId, type == 1 ? this.keyIds[slot] : 0);
            if (type == 1) {
                sender.reportCooldown((byte) slot, 0, 0);
            }
        }
    }

    /** Keys of the shortcut editor (40): a slot, what kind goes in it, then which one (pickKind > 0). */
    private void handleShortcutKey(int key) {
        if (this.pickKind > 0) {
            DropItem choice = pickChoice(key);
            if (choice != null) {
                sender.sendShortcut(choice.itemId);
                this.pickKind = 0;
            }
            return;
        }
        if (actionPending) {
            actionPending = false;
            // The kinds come first in the menu and the clear option last, so an index past the
            // kinds clears the slot.
            if (this.choiceIndex < GameStrings.shortcutKinds.length) {
                this.pickKind = this.choiceIndex + 1;
                listChoices();
            } else {
                sender.sendShortcut(0);
            }
            return;
        }
        switch (key) {
            case 0x2000:
            case 0x4000:
                // Two rows, 0 and 1.
                this.cursorPos = 1 - this.cursorPos;
                break;
            case 0x8000:
                // Eight slots per row, wrapping: left from 0 goes to 7.
                this.pageCount = (this.pageCount + 7) % 8;
                break;
            case 0x10000:
                this.pageCount = (this.pageCount + 1) % 8;
                break;
            case 0x20000:
            case 0x40000:
                showMenu(new String[] {GameStrings.shortcutKinds[0], GameStrings.shortcutKinds[1], GameStrings.shortcutKinds[2], "Очистить"}, 0);
                break;
            case 0x80000:
                resetState();
                break;
        }
    }

    /** Keys over the grid of drawItemDetail: the entry chosen by FIRE, else null; the right soft key leaves it. */
    private DropItem pickChoice(int key) {
        int columns = this.dataManager.gridColumns;
        // The cursor is a row and a column of a grid gridColumns wide: with 8 columns, row 1
        // column 3 is entry 11.
        int index = this.menuCursor * columns + this.listCursor;
        switch (key) {
            case 0x2000:
                index -= columns;
                break;
            case 0x4000:
                index += columns;
                break;
            case 0x8000:
                index--;
                break;
            case 0x10000:
                index++;
                break;
            case 0x20000:
            case 0x40000:
                return index < this.dropCount ? this.drops[index] : null;
            case 0x80000:
                this.pickKind = 0;
                return null;
        }
        // A move that would leave the list keeps the cursor where it was. Left from a row's first
        // column goes to the end of the row before.
        if (index >= 0 && index < this.dropCount) {
            this.menuCursor = (byte) (index / columns);
            this.listCursor = (byte) (index % columns);
        }
        return null;
    }

    /** What can go in a slot, of kind pickKind: the skills of the slots, the items of the bag (2307/16), the actions. */
    private void listChoices() {
        Vector list = new Vector();
        if (this.pickKind == 1) {
            for (int i = 0; i < 16; i++) {
                // A skill on several slots is listed only once.
                if (this.keyTypes[i] == 1 && !listed(list, this.keyItemIds[i])) {
                    list.addElement(choice(this.keyItemIds[i], 1, this.keyIcons[i], this.keyLevels[i], this.labels[i], this.itemNames2[i]));
                }
            }
        } else if (this.pickKind == 2) {
            ListItem[] bag = animationPlayer.bagItems;
            for (int i = 0; i < bag.length; i++) {
                DropItem item = choice(bag[i].itemId, 4, 0, bag[i].count, bag[i].label, "");
                // An item that is also on a quick slot shows with that slot's icon and names; if
                // several slots hold it, the last one wins.
                for (int j = 0; j < 16; j++) {
                    if (this.keyTypes[j] == 4 && this.keyItemIds[j] == bag[i].itemId) {
                        item = choice(bag[i].itemId, 4, this.keyIcons[j], bag[i].count, this.labels[j], this.itemNames2[j]);
                    }
                }
                list.addElement(item);
            }
        } else {
            // The actions are numbered from 1: shortcutIcons is indexed by that number,
            // keyHelpPairs from 0.
            for (int i = 1; i <= GameStrings.keyHelpPairs.length; i++) {
                list.addElement(choice(i, 0, GameStrings.shortcutIcons[i], 0, GameStrings.keyHelpPairs[i - 1][0], GameStrings.keyHelpPairs[i - 1][1]));
            }
        }
        // The list replaces drops, and the grid shows it from its first entry.
        this.drops = new DropItem[list.size()];
        list.copyInto(this.drops);
        this.dropCount = this.drops.length;
        this.menuCursor = 0;
        this.listCursor = 0;
    }

    private static boolean listed(Vector list, int value) {
        for (int i = 0; i < list.size(); i++) {
            if (((DropItem) list.elementAt(i)).itemId == value) {
                return true;
            }
        }
        return false;
    }

    /** An entry of the grid as drawBackpackSlots draws it: icon set and icon, the count or level in its corner. */
    private static DropItem choice(int value, int set, int icon, int count, String name, String description) {
        DropItem item = new DropItem();
        item.itemId = value;
        item.spriteImage = value;
        item.frameA = (byte) set;
        item.frameB = (byte) icon;
        // posY holds the count or level that the grid shows in the slot's corner.
        item.posY = count;
        item.dirB = 1;
        item.name = name;
        item.description = description;
        return item;
    }

    /** Keys of the auto-hunt settings (320): FIRE toggles a target or cycles an option, or picks a slot's item; the left soft key saves. */
    private void handleHuntKey(int key) {
        MenuHelper menu = this.huntMenu;
        // selectedIndex 0-3 are the four item slots; 4 and up are the rows, with row =
        // selectedIndex - 4.
        int slot = menu.selectedIndex;
        if (this.pickKind > 0) {
            DropItem choice = pickChoice(key);
            if (choice != null) {
                menu.itemIds[slot] = (short) choice.itemId;
                menu.slotIcons[slot] = choice.frameB;
                menu.slotNames[slot] = choice.name;
                menu.slotCounts[slot] = choice.posY;
                this.pickKind = 0;
            }
            return;
        }
        int targets = menu.targetNames.length;
        int row = slot - 4;
        switch (key) {
            case 0x2000:
                if (row > 0) {
                    // Going up skips row targets + 1, and from row 1 the cursor goes back to the
                    // first slot, so row 0 is never chosen. Target rows are 1..targets, and option
                    // rows start at targets + 2: with 3 targets, rows 1-3, then 5 onward.
                    row = row - 1 == targets + 1 ? row - 2 : row - 1;
                    menu.selectedIndex = row > 0 ? row + 4 : 0;
                }
                break;
            case 0x4000:
                row = row < 1 ? 1 : row + 1;
                row = row == targets + 1 ? row + 1 : row;
                // The cursor goes no lower than rowCount - 2 in selectedIndex.
                if (row + 4 <= menu.rowCount - 2) {
                    menu.selectedIndex = row + 4;
                }
                break;
            case 0x8000:
            case 0x10000:
                if (row < 0) {
                    // On the slots, left and right move between slots 0 and 3 without wrapping.
                    menu.selectedIndex = Math.max(0, Math.min(3, slot + (key == 0x8000 ? -1 : 1)));
                } else {
                    changeHuntRow(menu, row, key == 0x8000 ? -1 : 1);
                }
                break;
            case 0x20000:
                if (row < 0) {
                    this.pickKind = 2;
                    listChoices();
                } else {
                    changeHuntRow(menu, row, 1);
                }
                break;
            case 0x40000:
                saveHunt(menu);
                break;
            case 0x80000:
                resetState();
                break;
        }
        row = menu.selectedIndex - 4;
        // Keeps the row in view; scrolling up leaves one row visible above it.
        if (row < menu.scrollTop) {
            menu.scrollTop = Math.max(0, row - 1);
        } else if (row >= menu.scrollTop + menu.visibleRows) {
            menu.scrollTop = row - menu.visibleRows + 1;
        }
    }

    /** A target row is switched on or off; an option row takes its next (step 1) or previous value. */
    private static void changeHuntRow(MenuHelper menu, int row, int step) {
        int targets = menu.targetNames.length;
        // With 3 targets, row 5 is option 0.
        int option = row - targets - 2;
        if (row >= 1 && row <= targets) {
            menu.targetEnabled[row - 1] = !menu.targetEnabled[row - 1];
        } else if (option >= 0 && option < menu.optionChoices.length && option < GameStrings.choiceLabelStrings.length) {
            int n = GameStrings.choiceLabelStrings[option].length;
            // Wraps both ways: stepping back from 0 gives the last value.
            menu.optionChoices[option] = (menu.optionChoices[option] + step + n) % n;
        }
    }

    /** S:12135&the hunted target ids&the options' values&the slots' item ids (comma lists). */
    private void saveHunt(MenuHelper menu) {
        StringBuffer types = new StringBuffer();
        for (int i = 0; i < menu.targetNames.length; i++) {
            if (menu.targetEnabled[i]) {
                types.append(types.length() > 0 ? "," : "").append(menu.targetIds[i]);
            }
        }
        // For example, targets 3 and 7 on, options 1 and 0, and items 12, 0, 0, 0 give
        // "S:12135&3,7&1,0&12,0,0,0". With no target on, the first field is empty.
        StringBuffer command = new StringBuffer("S:12135&").append(types.toString()).append('&');
        for (int i = 0; i < menu.optionChoices.length; i++) {
            command.append(i > 0 ? "," : "").append(menu.optionChoices[i]);
        }
        command.append('&');
        for (int i = 0; i < menu.itemIds.length; i++) {
            command.append(i > 0 ? "," : "").append(menu.itemIds[i]);
        }
        sender.handleServerCommand(sender, command.toString());
    }

    /** The counters and notice lines of 2600 (21, 23, 22), under the top of the map. */
    private void drawNoticeBoard(int y) {
        this.chatPanel.drawStatus(y);
        // The nick tag goes one line below y, and the notice lines start two lines below.
        this.chatPanel.drawNickTag(y + lineSpacing);
        for (int i = 0; this.noticeLines != null && i < this.noticeLines.length; i++) {
            BaseScreen.drawOutlinedText(this.noticeLines[i], screenWidth / 2, y + (i + 2) * lineSpacing, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Keys over the info window (2215): up and down scroll it, FIRE or the right soft key closes it. */
    private void handleInfoKey(int key) {
        // textScroll stays within 0..textScrollCount - 1.
        if (key == 0x2000 && this.textScroll > 0) {
            --this.textScroll;
        } else if (key == 0x4000 && this.textScroll < this.textScrollCount - 1) {
            ++this.textScroll;
        } else if (key == 0x20000 || key == 0x80000) {
            infoOpen = false;
        }
    }

    /** Keys of the team loot split (121): the cursor picks a way, FIRE sends it. */
    private void handleLootKey(int key) {
        int ways = GameStrings.lootModes.length;
        if (key == 0x2000 || key == 0x4000) {
            // The cursor wraps over the ways.
            this.cursorPos = (this.cursorPos + (key == 0x2000 ? ways - 1 : 1)) % ways;
        } else if (key == 0x20000 || key == 0x40000) {
            // The screen closes before the choice is sent.
            resetState();
            sender.handleServerCommand(sender, "S:12910&1&" + this.cursorPos);
        } else if (key == 0x80000) {
            resetState();
        }
    }

    /** A trade opens (3100): nothing offered, the partner's name, the bag to offer from. */
    private void openTrade() {
        ChatEntry partner = (ChatEntry) accountTable.get("" + this.accountId);
        this.playerName = partner != null ? partner.nickname : "";
        for (int i = 0; i < 12; i++) {
            this.cardValues[i] = 0;
            this.offerIds[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            this.prices[i] = 0;
        }
        // The two money amounts sit at indexes 0 and 2, because offer() writes index menuCursor *
        // 2.
        this.resourceCounts[0] = 0;
        this.resourceCounts[2] = 0;
        this.readyFlags = 0;
        // Builds the bag's drops through listChoices, then leaves pick mode so the bag shows with
        // no pick pending.
        this.pickKind = 2;
        listChoices();
        this.pickKind = 0;
        this.selectedRow = 0;
    }

    /**
     * Keys of the trade (35): rows 0-1 the money, 2-3 the offered slots (own on the left), then the bag.
     * FIRE asks how many to offer, or takes a slot back; the left soft key readies or cancels.
     */
    private void handleTradeKey(int key) {
        if (inputPending) {
            int amount = handleNumberKey(key);
            if (amount > 0) {
                offer(amount);
            }
            return;
        }
        if (actionPending) {
            actionPending = false;
            if (matchesCurrent(GameStrings.tradeTexts[2])) {
                this.readyFlags = 1;
                sender.sendTradeFlag((byte) 1);
            } else {
                cancelTrade();
            }
            return;
        }
        if (key == 512) {
            // a tap on the bag
            this.selectedRow = this.menuCursor;
            return;
        }
        if (this.selectedRow < 4) {
            this.menuCursor = this.selectedRow;
        }
        // Rows 4 and below hold the bag, eight to a row: row 5 column 2 is bag entry 10.
        int item = (this.menuCursor - 4) * 8 + this.listCursor;
        switch (key) {
            case 0x2000:
                this.menuCursor = (byte) Math.max(0, this.menuCursor - 1);
                break;
            case 0x4000:
                // The lowest row is the bag's last: 10 items give rows 4 and 5.
                this.menuCursor = (byte) Math.min(3 + (this.dropCount + 7) / 8, this.menuCursor + 1);
                break;
            case 0x8000:
            case 0x10000:
                int step = key == 0x8000 ? -1 : 1;
                if (this.menuCursor < 4) {
                    // Rows 2-3 have six columns that wrap; the first three are the hero's own
                    // offers.
                    this.selectedSlot = (this.selectedSlot + step + 6) % 6;
                } else {
                    this.listCursor = (byte) ((this.listCursor + step + 8) % 8);
                }
                break;
            case 0x20000:
                if (this.menuCursor < 2) {
                    // The money rows ask for at most the cash (row 0) or the points (row 1) the
                    // hero has.
                    promptQuantity(null, GameStrings.tradeTexts[0], this.menuCursor == 0 ? this.cash : this.points);
                } else if (this.menuCursor >= 4 && item < this.dropCount) {
                    promptQuantity(null, this.drops[item].name, this.drops[item].posY);
                } else if (this.menuCursor < 4 && this.selectedSlot < 3) {
                    // Row 2 holds own offers 0-2, and row 3 holds offers 3-5.
                    this.offerIds[(this.menuCursor - 2) * 3 + this.selectedSlot] = 0;
                    sender.sendTradeOffer(true);
                }
                break;
            case 0x40000:
                showMenu(new String[] {GameStrings.tradeTexts[2], GameStrings.tradeTexts[3]}, 0);
                break;
            case 0x80000:
                cancelTrade();
                break;
        }
        this.selectedRow = this.menuCursor;
    }

    /** The amount asked for goes into the own offer: money on rows 0-1, else the bag item under the cursor. */
    private void offer(int amount) {
        // Money goes to resourceCounts[0] for row 0, or to [2] for row 1.
        if (this.menuCursor < 2) {
            this.resourceCounts[this.menuCursor * 2] = amount;
        } else {
            int id = this.drops[(this.menuCursor - 4) * 8 + this.listCursor].itemId;
            // The item goes into the first empty offer, or into the one already holding it, whose
            // amount is then replaced. With all six taken by other items, the offer is sent
            // unchanged.
            for (int i = 0; i < 6; i++) {
                if (this.offerIds[i] == 0 || this.offerIds[i] == id) {
                    this.offerIds[i] = id;
                    this.offerAmounts[i] = amount;
                    break;
                }
            }
        }
        // Any change clears the ready flag, so the hero must ready again.
        this.readyFlags = 0;
        sender.sendTradeOffer(true);
    }

    private void cancelTrade() {
        sender.sendTradeFlag((byte) 0);
        resetState();
    }

    /** A new mail (36): empty fields, then the form of ActionScreen mode 9. */
    private void writeMail() {
        // labels[2] is the body that clearMail wraps, and labels[3] is the attached item's name.
        for (int i = 0; i < 4; i++) {
            this.labels[i] = "";
        }
        setStateAndReset(36);
        openMenu((byte) 9);
    }

    /** A mail to write (36, or 38 filled in by 3203): its text wrapped, no money, no item. */
    private void clearMail() {
        this.mailLines = PathFinder.wrapText(this.labels[2], BaseScreen.mailWrapWidth);
        this.resourceCounts[0] = 0;
        this.offerIds[0] = 0;
        this.mailItemCount[0] = "0";
        this.scrollOffset = 0;
    }

    /**
     * Keys of the mail: writing (36, 38) goes over its rows, FIRE edits one (the form, the amount, an item of the bag),
     * the left soft key sends; reading (37) answers with FIRE or the left soft key.
     */
    private void handleMailKey(int key) {
        if (currentScreen == 37) {
            if (key == 0x20000 || key == 0x40000) {
                this.chatPanel.inputText = this.labels[0];
                openMenu((byte) 12);
            } else if (key == 0x80000) {
                resetState();
            }
        } else if (inputPending) {
            int amount = handleNumberKey(key);
            if (amount > 0) {
                this.resourceCounts[0] = amount;
            }
        } else if (this.pickKind > 0) {
            DropItem item = pickChoice(key);
            if (item != null) {
                this.offerIds[0] = item.itemId;
                this.slotKind[0] = item.frameA;
                this.slotLevel[0] = item.frameB;
                this.labels[3] = item.name;
                this.mailItemCount[0] = "" + item.posY;
                this.pickKind = 0;
            }
            // The grid stays shown as long as a pick is pending.
            inDetail = this.pickKind > 0;
        } else if (key == 0x2000 || key == 0x4000) {
            // Five rows that wrap: up adds 4, which is one step back modulo 5. Rows 0-2 open the
            // form, row 3 asks for the money, and row 4 picks an item.
            this.scrollOffset = (this.scrollOffset + (key == 0x2000 ? 4 : 1)) % 5;
        } else if (key == 0x20000) {
            if (this.scrollOffset < 3) {
                openMenu((byte) 9);
            } else if (this.scrollOffset == 3) {
                promptQuantity(null, GameStrings.mailLabels[7], this.cash);
            } else {
                this.pickKind = 2;
                listChoices();
                inDetail = true;
            }
        } else if (key == 0x40000) {
            // The screen closes before the mail is sent.
            resetState();
            sender.sendMail();
        } else if (key == 0x80000) {
            resetState();
        }
    }

    /** The hero's foot on an exit cell of the map (2303) takes him through it (2200). */
    private void checkExit() {
        // The cell index is row * cols + col. The foot's y is reduced by 1, so a foot on a cell's
        // lower edge counts toward the cell above: with unitSize 16 and 50 columns, a foot at 40,
        // 33 gives row 2, column 2, cell 102.
        int cell = (animationPlayer.worldY - 1) / TileMap.unitSize * gridModel.cols + animationPlayer.worldX / TileMap.unitSize;
        // Only a new cell is checked, so standing on an exit sends it once. lastCell starts at -1,
        // so the first cell counts.
        if (cell == this.lastCell) {
            return;
        }
        this.lastCell = cell;
        for (int i = 0; i < gridModel.markerCount; i++) {
            if (gridModel.markerCells[i] == cell) {
                // The exit is sent by its index among the markers.
                sender.sendExit((byte) i);
                return;
            }
        }
    }

    /** The page of the server window on screen 21. */
    private MenuScreen2 currentPage() {
        ScreenState window = this.screenState;
        // null when no window is open, or when its page index is past its pages.
        return window != null && window.currentIndex < window.screens.size() ? (MenuScreen2) window.screens.elementAt(window.currentIndex) : null;
    }

    /** The screens that CharacterScreen draws and handles the keys of. */
    private static boolean isCharacterScreen(int screen) {
        switch (screen) {
            case 0:
            case 1:
            case 8:
            case 9:
            case 13:
            case 30:
            case 49:
            case 60:
            case 62:
            case 63:
            case 112:
                return true;
            default:
                return false;
        }
    }

    private void handleMessageKey(int key) {
        // Any other key leaves the box open.
        if (key == 0x20000 || key == 0x40000) {
            this.messageLines = null;
            answerMessage(true);
        } else if (key == 0x80000) {
            this.messageLines = null;
            answerMessage(false);
        }
    }

    /** The answer to the message box of openScreen: OK / yes, or no. */
    private void answerMessage(boolean yes) {
        String command = this.pendingCommand;
        // Cleared first, so a command runs at most once.
        this.pendingCommand = "";
        // The command must be longer than its "S:" or "L:" prefix.
        if (yes && command != null && command.length() > 2) {
            dispatchCommand(command, "");
            return;
        }
        // Kinds 0, 7 and 10 are plain notices; closing them sends nothing.
        if (this.messageType == 0 || this.messageType == 7 || this.messageType == 10) {
            return;
        }
        if (this.actionCode != 0 && (this.messageType == 2 || this.messageType == 3)) {
            // a question of the server (2603): S:1<code>&1 yes, 2 no&<the asking player>
            sender.handleServerCommand(sender, "S:1" + this.actionCode + "&" + (yes ? 1 : 2) + "&" + this.accountId);
            // Reset so a later message does not answer the same question again.
            this.actionCode = 0;
            return;
        }
        switch (currentScreen) {
            case 1:
                if (yes) {
                    stop();
                    gameApp.notifyDestroyed();
                }
                return;
            case 9:
                // the questions of the character list's menu: unlock, delete, rename
                if (yes) {
                    String name = this.characterScreen.names[this.characterScreen.cursor];
                    if (this.characterScreen.editSlot == 0) {
                        sender.sendUnlockCharacter(name);
                    } else if (this.characterScreen.editSlot == 1) {
                        sender.sendDeleteCharacter(name);
                    } else {
                        // asks to rename it: the server's 4823 opens the new name's form (254)
                        sender.sendNameChange(name);
                    }
                }
                return;
            case 30:
                if (yes) {
                    this.characterScreen.saveStats();
                }
                return;
            case 60:
                // the spirit's questions: open the skill slot under the cursor (hasBanner), else reset its points
                if (yes) {
                    sender.handleServerCommand(sender, "S:13524&" + (hasBanner ? 3 : 4) + "&0&" + this.characterScreen.cursor + "&" + this.priceList[5]);
                }
                hasBanner = false;
                return;
            case 118:
                // the server's question of 3480: the answer goes back as 3480, 1 yes, 2 no
                sender.sendAnswer(yes ? "1" : "2");
                return;
            case 252:
                if (yes) {
                    sender.handleServerCommand(sender, new StringBuffer().append("S:14821&")
                            .append(this.actionScreen.primaryField.getString().trim()).append("&")
                            .append(this.actionScreen.secondaryField.getString().trim()).append("&")
                            .append(this.actionScreen.tertiaryField.getString().trim()).toString());
                }
                // Goes back to the character list if one is known, else to screen 1.
                setStateAndReset(this.characterScreen.names != null ? 9 : 1);
                return;
            default:
                if (yes && this.messageType == 1) {
                    sender.sendLogout();
                }
        }
    }

    /** A menu of choices over the screen; its choice goes to the screen's keys as actionPending. */
    final void showMenu(String[] items, int selected) {
        this.choices = items;
        // A negative selection starts on the first item.
        this.choiceIndex = (byte) Math.max(0, selected);
        choiceTitle = null;
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, PathFinder.measureText(items[i]));
        }
        // Sized from the widest item, at about one column per 10 pixels plus 2: a widest item of
        // 64 pixels gives 8.
        choiceColumns = width / 10 + 2;
        choiceVisible = true;
    }

    /** Whether the choice made in the menu of showMenu is this one. */
    final boolean matchesCurrent(String item) {
        // Compares the text, so the caller must pass the same string it put in the menu.
        return this.choices != null && this.choiceIndex < this.choices.length && this.choices[this.choiceIndex].equals(item);
    }

    /** Keys while the menu of showMenu is open; true when the key goes on to the screen. */
    private boolean handleChoiceKey(int key) {
        switch (key) {
            case 0x2000:
                // Wraps both ways.
                this.choiceIndex = (byte) ((this.choiceIndex + this.choices.length - 1) % this.choices.length);
                return false;
            case 0x4000:
                this.choiceIndex = (byte) ((this.choiceIndex + 1) % this.choices.length);
                return false;
            case 0x20000:
            case 0x40000:
                choiceVisible = false;
                actionPending = true;
                return true;
            case 0x80000:
                choiceVisible = false;
                linkMenuOpen = false;
                return false;
            default:
                return false;
        }
    }

    /** Opens the form of ActionScreen for the mode. */
    final void openMenu(byte frameDelay) {
        this.actionScreen.showMode(frameDelay);
    }

    /** A timed text popup; boxed draws it in a panel, else over the hero. */
    final void showInfo(String text, boolean boxed) {
        this.popupLines = PathFinder.wrapText(text, screenWidth - 40);
        this.popupBoxed = boxed;
        popupTimer = scaleToPermille(3);
    }

    /** Runs a command of a menu or a chat action: "S:..." goes to the server, "L:n" is local. */
    final void dispatchCommand(String command, String argument) {
        if (command.startsWith("S:")) {
            // "&" is added only when there is an argument and the command does not already end in
            // one: "S:12215" with "7" gives "S:12215&7", and "S:1&" with "7" gives "S:1&7".
            sender.handleServerCommand(sender, command + (argument.length() > 0 && !command.endsWith("&") ? "&" : "") + argument);
        } else if (command.startsWith("L:")) {
            // Set before the local command runs, since several of them read it.
            this.actionText = argument;
            // The rest after "L:" must be a number, else parseInt throws.
            handleLocalCommand(Integer.parseInt(command.substring(2)));
        }
    }

    /** Local commands of the server windows and menus that MenuScreen2 does not handle itself. */
    final void handleLocalCommand(int code) {
        // Codes not listed do nothing.
        switch (code) {
            case 1:
                sender.sendLogout();
                break;
            case 5:
            case 11:
            case 21:
            case 34:
            case 38:
            case 40:
            case 41:
            case 44:
                openMenu((byte) code);
                break;
            case 8:
                openContactDialog("", false);
                break;
            case 9:
                writeMail();
                break;
            case 23:
                setStateAndReset(23);
                break;
            case 17:
                // the new name of the spirit on the focused line of the spirit list (S:14502&spirit&name)
                this.actionText = MenuScreen2.focusedItem.action;
                openMenu((byte) code);
                break;
            case 27:
                this.chatPanel.setInput((byte) 1, this.actionText, true);
                break;
            case 32:
                showTextDetail(this.actionText);
                break;
            case 114:
                // actionText must be a number here.
                this.chatPanel.setInput((byte) Integer.parseInt(this.actionText), "", true);
                break;
        }
    }

    /** The upgrade (64-68) and prize (69) screens start empty; their packets (3407, 3461, 3463, 6000, 5300) fill these. */
    private void openUpgradeScreen() {
        this.cardCounts = new int[10];
        this.itemNames2 = new String[10];
        this.itemCounts2 = new byte[10];
        this.itemTypes = new byte[10];
        this.descs = new String[10];
        this.listCursor = 0;
        this.cursorPos = 0;
        wheelStopped = false;
        inDetail = false;
    }

    /** Back to the home server, as at the start. */
    static void resetGame() {
        sender.parseServerAddress(serverAddress);
    }

    final void changeState(int state) {
        if (isBaseScreen(state)) {
            // Windows and menus return to the last base screen entered.
            baseScreen = state;
        }
        if (currentScreen == 13 && state == 1) {
            // the music question is answered
            soundPlayer.setMusic(musicOn);
        }
        if (state == 115) {
            // the name form of a new character: the class and style chosen on screen 8 go with the name
            this.characterScreen.firstText = String.valueOf(this.characterScreen.cursor);
            this.characterScreen.secondText = String.valueOf(this.characterScreen.subCursor);
        }
        // currentScreen changes before the per-screen setup and the forms opened below.
        currentScreen = state;
        this.characterScreen.enterState(state);
        if (state == 22 || state == 23 || state == 61) {
            this.chatPanel.resetCursor();
        } else if (state == 121) {
            this.cursorPos = Math.max(0, this.pathStep);
        } else if (state == 35) {
            openTrade();
        } else if (state == 36 || state == 38) {
            clearMail();
        } else if (state == 2 || state == 3 || state == 5 || state == 11 || state == 12) {
            enterSettings(state);
        } else if (state == 39 || state == 300) {
            this.comparing = false;
            this.listedBag = null;
            this.menuCursor = 0;
            this.listCursor = 0;
        } else if (state >= 64 && state <= 69) {
            openUpgradeScreen();
        }
        if (state == 114) {
            openMenu((byte) 4);
        } else if (state == 115) {
            openMenu((byte) 3);
        } else if (state == 31) {
            openMenu((byte) 31);
        } else if (state == 254) {
            // the server lets the chosen character be renamed: the new name's form
            openMenu((byte) 10);
        } else if (state == 364) {
            openMenu((byte) 42);
        }
    }

    final void setStateAndReset(int state) {
        // resetState runs first because it may send currentScreen back to the base screen, which
        // must not happen after the new state is set.
        resetState();
        changeState(state);
    }

    /** Closes what is open over the screen the player was on: windows, menus, forms. */
    static void resetState() {
        pendingMenuAction = 0;
        pointerState = 0;
        actionPending = false;
        inputLocked = false;
        if (currentScreen == 35 || currentScreen == 39 || currentScreen == 300) {
            // their rows above the bag are not the bag's: the bag window, which keeps its cursor here, starts on its first row
            instance.menuCursor = 0;
        }
        // A screen that is not a base screen closes back to the last base screen; a base screen
        // stays.
        if (!isBaseScreen(currentScreen)) {
            currentScreen = baseScreen;
        }
    }

    /** The screens that windows, menus and forms return to: title, login panel, character list, world. */
    private static boolean isBaseScreen(int screen) {
        return screen == 0 || screen == 1 || screen == 4 || screen == 9 || screen == 13 || screen == 112;
    }

    final void openScreen(String text, byte kind) {
        this.messageLines = PathFinder.wrapText(text, screenWidth - 40);
        this.messageType = kind;
        // Only kind 10 times out, after ten seconds' worth of frames at the current frame time.
        this.countdown = kind == 10 ? scaleToPermille(10) : 0;
    }

    static void showCanvas(GameCanvas canvas) {
        Display.getDisplay(gameApp).setCurrent(canvas);
    }

    static void setDisplay(Form form) {
        Display.getDisplay(gameApp).setCurrent(form);
    }

    static boolean checkHotspot(int x, int y, int w, int h) {
        // True only in the frame of the press.
        return pointerState == 1 && inside(x, y, w, h);
    }

    /** Whether the tap is inside; a tap inside a drawn thing is not a tap on the ground. */
    private static boolean inside(int x, int y, int w, int h) {
        // Half-open: the right and bottom edges count as outside. A tap inside is marked used, so
        // paint does not turn it into a walk.
        boolean in = pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
        if (in) {
            pointerUsed = true;
        }
        return in;
    }

    /**
     * Turns seconds into a number of frames at the last frame time: 3 seconds at 50 ms per frame
     * gives 60.
     */
    static short scaleToPermille(int seconds) {
        return (short) (seconds * 1000 / tickMillis);
    }

    static void applyFontSize(boolean bitmap) {
        // The glyph font is used only when it is both asked for and loaded.
        useGlyphFont = bitmap && instance != null && instance.glyphFont != null;
        Font f = AppResources.font;
        charWidth = (byte) f.charWidth('W');
        charHeight = (byte) f.getHeight();
        // Two pixels between lines.
        lineSpacing = (byte) (charHeight + 2);
        lineHeight = charHeight;
    }

    static void onIdle() {
        Thread.yield();
    }

    final void trace(String text) {
    }

    static boolean isLowMemory() {
        // totalMemory is the heap the VM holds now; under 1 MiB (1048576 bytes) counts as low.
        return Runtime.getRuntime().totalMemory() < 1048576;
    }

    static StringBuffer resetTextBuffer() {
        // One shared buffer: a caller must be done with it before the next call empties it.
        textBuffer.setLength(0);
        return textBuffer;
    }

    private static Image loadImage(Hashtable cache, String path) {
        Image image = (Image) cache.get(path);
        if (image == null) {
            try {
                // A failed load caches a blank 1x1 image, so the file is not tried again every
                // frame and callers never get null.
                image = Image.createImage(path);
            } catch (Exception e) {
                image = Image.createImage(1, 1);
            }
            cache.put(path, image);
        }
        return image;
    }

    static Image getImage(int id) {
        return loadImage(imageCache, "/img/a" + id + ".png");
    }

    static Image getIconImage(int id) {
        return loadImage(uiImages, "/img/u" + id + ".png");
    }

    static Image getTileImage(int set, int index) {
        String key = set + "_" + index;
        Image icon = (Image) tileImages.get(key);
        if (icon == null) {
            // A sheet is a row of square icons as tall as the sheet, so a 160x16 sheet holds icons
            // 0-9. The sheet is cached under its path, and the icons under "set_index".
            Image sheet = loadImage(tileImages, "/img/t" + set + ".png");
            int size = sheet.getHeight();
            // An index past the end of the sheet gives null, which is not cached.
            if ((index + 1) * size > sheet.getWidth()) {
                return null;
            }
            icon = Image.createImage(sheet, index * size, 0, size, size, 0);
            tileImages.put(key, icon);
        }
        return icon;
    }

    static Image getIcon(int set, int index) {
        return getTileImage(set, index);
    }

    static void clearSpecialImages() {
        specialImages.clear();
    }

    // ---- state and data read by the screens ----
    static Hero animationPlayer;
    int[] cardCounts;
    String[] itemNames2;
    static boolean inputLocked;
    static TileMap gridModel;
    byte listCursor;
    String[] labels = new String[16];
    ChatPanel chatPanel;
    static boolean inDetail;
    int[] priceList;
    byte[] itemCounts2;
    byte[] itemTypes;
    DropItem[] drops;

    // the bag listBag last made drops of
    private ListItem[] listedBag;

    // the text of the last tooltip (setFloatingText)
    String floatingText;

    // the shop shows the compare view (compare)
    boolean comparing;
    byte menuCursor;
    ItemSprite[] slots;
    static Npc[] npcs;
    int cursorPos;
    static int cursorTimer;
    // the sprites of the map: monsters, NPCs, players, nodes
    static Vector visibleDrops = new Vector();
    static boolean actionPending;
    int[] cardValues = new int[12];
    int[] offerIds = new int[12];
    static int currentFloor;
    byte menuKind;
    int scrollOffset;
    static Vector eventQueue = new Vector();
    // the look of the character shown on the list and creation screens: class, style, colour, variant, extra
    int[] appearance = new int[5];
    int pageCount;
    int accountId;
    String actionText;
    String bagDescription;
    static boolean cacheCleared;
    // the other players in view, ChatEntry by id
    static Hashtable accountTable = new Hashtable();
    int actionCode;
    static Vector nameQueue = new Vector();
    static boolean inputPending;
    byte pageNumber;
    // the gathering nodes of the map (2308), ItemSprite
    Vector resourceList = new Vector();
    GlyphFont glyphFont;
    static Image backgroundImage;
    int cardId;
    static boolean isSelecting;
    String[] popupLines;
    int[] prices = new int[4];
    static boolean sceneChanged;
    int settingsRow;
    short shopCount;
    byte[] tileBlock;
    byte[] tileDirs;
    byte[] tileLayers;
    static byte npcCount;
    byte choiceIndex;
    String lastMessage;
    static boolean autoSave;
    String bagCount;
    MenuHelper huntMenu;
    static byte monsterTypeCount;
    static String[] configNames;
    ScreenState screenState;
    int upgradePrice;
    static boolean hasEvent;
    static boolean inputActive;
    static boolean isActive;
    static boolean isPaused;
    static int mapId;
    static boolean mapOpen;
    static boolean shopOpen;
    boolean shopVisible;
    static boolean inWorld;
    static byte monsterCount;
    String[] chatFields = new String[3];
    static String choiceTitle;
    String[] choices;
    static int[] configBytes;
    String[] itemNames;
    int pickKind;
    byte listSelection;
    String[] noticeLines;
    int textScrollCount;
    int textScroll;
    int[] resourceCounts = new int[3];
    byte selectedTab;
    byte[] tileColors;
    int bagTitle;
    int maxQuantity;
    int cash;
    String[] descs;
    GameMenu gameMenu;
    static boolean linkMenuOpen;
    byte itemCount;
    short[] keyItemIds = new short[16];
    byte[] keyTypes = new byte[16];
    String[] listItems;
    static boolean loggedIn;
    static Image minimapImage;
    static int offsetX;
    static int offsetY;
    int pathStep;
    String pendingCommand;
    // the animation states of the character previews: sequence, tick
    int[] previewAnim = new int[2];
    int[] previewCanvas = new int[2];
    byte questStage;
    static boolean rewardGiven;
    byte upgradeChance;
    short[] slotItemCounts = new short[12];
    int[] slotFlags = new int[12];
    byte[] slotIconSets = new byte[12];
    byte[] slotIcons = new byte[12];
    static byte textStyle;
    int timerLeft;
    static boolean touchLocked;
    static boolean waitingResponse;
    String windowTitle;
    static int animTick;
    int[] bagSlots = new int[12];
    static int bonusC;
    int bonusPoints;
    static int popupTimer;
    static boolean choiceVisible;
    boolean dirty;
    byte[] exitLevels;
    short[] exitTargets;
    byte[] exitTypes;
    static boolean musicOn;
    static boolean gameMenuShown;
    static int gameMode;
    short goods;
    int dropCount;
    byte[] itemFlags;
    short[] itemLevels;
    int[] itemPrices;
    int[] itemSlots;
    short[] keyCooldowns = new short[16];
    byte[] keyIcons = new byte[16];
    byte[] keyIds = new byte[16];
    int lockedCash;
    String[] mailLines;
    String[] optionNames;
    static boolean overlayVisible;
    int points;
    boolean popupBoxed;
    int[] previewAppearance;
    int previewEffectId;
    static int progressValue;
    byte questFlags;
    byte questKind;
    static boolean rankOpen;
    byte shopTab;
    int[] skillIds;
    int[] skillLevels;
    byte slotCount;
    Object[] mailItemCount = new Object[1];
    byte[] slotGrades = new byte[12];
    static SoundPlayer soundPlayer;
    String statusText = "";
    static int tooltipOffset;
    static int tooltipTick;
    String accountName;
    static int actionDelay;
    int alertLevel;
    int bankCash;
    static int bonusA;
    static int bonusB;
    static boolean busy;
    static int lastReceivedId;
    static int receivedCount;
    static boolean wheelStopped;
    short cardKind;
    int chatChannel;
    static int choiceColumns;
    static boolean closeRequested;
    String confirmText;
    String cursorLabel;
    int quantity;
    static boolean debugFlag;
    static byte defaultMode;
    static boolean dialogOpen;
    static Effect effects;
    static Object extraInfo;
    int firstVisible;
    short[] frameIndexes;
    byte[] frameParams;
    static boolean gMode;
    static boolean goldInputMode;
    static boolean hasBanner;
    boolean hasMail;
    static boolean hasPopup;
    static boolean hasPrompt;
    static boolean infoOpen;
    int hideTimer;
    String hintText;
    static boolean isConfirming;
    static boolean itemListReady;
    short[] keyExtras = new short[16];
    byte[] keyFlags = new byte[16];
    int[] keyItemCounts = new int[16];
    byte[] keyLevels = new byte[16];
    short[] keyMaxValues = new short[16];
    short[] keyValues = new short[16];
    String[] menuNames;
    byte mode2;
    String optionInfo;
    Object overlay;
    byte questRank;
    byte questTimer;
    static int lastSentId;
    static int sentCount;
    int selectedSlot;
    static int selectionIndex;
    static boolean sessionActive;
    int[] slotKind = new int[1];
    int[] slotLevel = new int[1];
    int[] offerAmounts = new int[6];
    String[] textLines;
    static boolean waiting;
    byte selectedRow;
    Object customFont;
    Vector groundItems = new Vector();
    int readyFlags;
    String playerName;
    String softKeyHint;
    int effectCount;
    int[] effectMax;
    int[] effectIcons;
    String[] effectNames;
    Object[] effectTimes;
    Object[] effectValues;
    int showCounts;

    /** The prize (of 5300) that slot i of the prize wheel shows after the ones before it, -1 when none is left. */
    int prizeAt(int slot, int prize) {
        // A prize exists only among the first eight entries, and only for entries that 5300
        // filled.
        return this.itemTypes != null && prize < this.itemTypes.length && prize < 8 ? prize : -1;
    }

    /**
     * Slot i of the prize wheel at x, y: the prize that the turn brings there (turn = 8 - the page of 5301);
     * once the wheel stopped (5303) the top slot, the prize won, is framed.
     */
    void drawPrizeSlot(int slot, int prize, int turn, int x, int y, int size) {
        if (prize < 0) {
            return;
        }
        // turn shifts the slots: prize 2 at turn 3 shows entry 7, and turn 8 shows the prize
        // itself.
        int shown = (prize + 8 - turn) % 8;
        if (shown < this.itemTypes.length) {
            BaseScreen.drawItemIcon(x, y, this.itemTypes[shown], this.itemCounts2[shown], wheelStopped && slot == 0 ? 0xFF0000 : -1, false, 0);
        }
    }

    /** Whether a sprite standing at x, y (its foot, centred) with that size is in view. */
    static boolean hitTestRect(int x, int y, int width, int height) {
        // width and height reach both ways from x, y: a sprite at x 100 with width 20 counts from
        // 80 to 120.
        return x + width > TileMap.viewX && x - width < TileMap.viewX + screenWidth
                && y + height > TileMap.viewY && y - height < TileMap.viewY + screenHeight;
    }

    /** A tap, pressed or just released, inside the rectangle. */
    static boolean isTouched(int x, int y, int w, int h) {
        return pointerState != 0 && inside(x, y, w, h);
    }

    static boolean checkRect(int x, int y, int w, int h, boolean released) {
        // released selects the release state 4, otherwise the press state 1.
        return pointerState == (released ? 4 : 1) && inside(x, y, w, h);
    }

    /**
     * Keys on the item grid (drops, of 2605) shown over a screen: the arrows move the cursor, the right soft key
     * closes the grid. Returns the index of the item under the cursor.
     */
    int moveGridCursor(int key) {
        int columns = this.dataManager.gridColumns;
        int index = this.menuCursor * columns + this.listCursor;
        if (key == 0x2000) {
            index -= columns;
        } else if (key == 0x4000) {
            index += columns;
        } else if (key == 0x8000) {
            index--;
        } else if (key == 0x10000) {
            index++;
        } else if (key == 0x80000) {
            // closed as the pickers close it: none of their picks stays pending
            inDetail = false;
            isSelecting = false;
            isPaused = false;
            autoSave = false;
        }
        // Moves that would leave the list are ignored.
        if (index >= 0 && index < this.dropCount) {
            this.menuCursor = (byte) (index / columns);
            this.listCursor = (byte) (index % columns);
        }
        return this.menuCursor * columns + this.listCursor;
    }

    /** The lines of 4300 (13: channel 2, 14: the others) show as a popup; the other parts of the HUD are not drawn here. */
    void drawHud(byte part) {
        // The queue holds each event as three entries with the text last; the three are dropped
        // once used.
        if ((part == 13 || part == 14) && eventQueue.size() >= 3) {
            showInfo((String) eventQueue.lastElement(), part == 13);
            eventQueue.setSize(eventQueue.size() - 3);
        } else if (part == 38) {
            showInfo(this.actionText, true);
        } else if (part == 33 && eventQueue.size() >= 3) {
            // a choice of the server (4300, kind 38): its text as the title, its options; the answer goes to cursorLabel
            showMenu(this.itemNames2, 0);
            choiceTitle = (String) eventQueue.lastElement();
            eventQueue.setSize(eventQueue.size() - 3);
        }
    }

    /**
     * Slot index of an upgrade screen at x, y: the item there (cardCounts, itemNames2, its icon) with the count text,
     * or the label when the slot is empty; the text starts textOffset to the right.
     */
    void setSlotLabel(int index, String label, int x, int y, int textOffset, int color, String count) {
        this.dataManager.drawSlotBox(x, y);
        // An empty slot shows its label instead of an item.
        if (index < this.cardCounts.length && this.cardCounts[index] > 0) {
            BaseScreen.drawItemIcon(x, y, this.itemTypes[index], this.itemCounts2[index], -1, false, 0);
            this.dataManager.drawTextLine(this.itemNames2[index] + " " + count, x + textOffset, y, color);
        } else {
            this.dataManager.drawTextLine(label, x + textOffset, y, color);
        }
    }

    static ItemData loadAnimation(int id) {
        return loadAnimation(animations, id);
    }

    private static ItemData loadAnimation(Hashtable cache, int id) {
        Integer key = new Integer(id);
        ItemData animation = (ItemData) cache.get(key);
        // A failed load (null) is not cached, so the next call tries again.
        if (animation == null && (animation = ItemData.load(id)) != null) {
            cache.put(key, animation);
        }
        return animation;
    }

    /** The name of the item under the cursor, in a box over it. */
    void setFloatingText(String text, int x, int y) {
        this.floatingText = text;
        int width = PathFinder.measureText(text) + 6;
        // The box stays on the screen: centred on x, pushed in from the side edges, and never
        // above the top.
        int left = Math.max(0, Math.min(screenWidth - width, x - width / 2));
        int top = Math.max(0, y - charHeight - 6);
        BaseScreen.fillBox(canvasGraphics, left, top, width, charHeight + 4, 0, 0xFFFFE0);
        BaseScreen.drawLabel(text, left + 3, top + 2, 0);
    }

    /** After a bag or tabbed window (MenuScreen2 types 7, 21, 20) or the stat panel (30) opens: no line says what it changes; those screens lay themselves out as they draw. */
    void applyLayout() {
    }

    void closeCurrentScreen() {
        resetState();
    }

    /** Under the bag of the inventory window: the icon of a currency (0 money, 1 gold, 2 bonus; the trade's and shops' icons 10, 9, 8) and the hero's amount of it (2307/1). */
    void drawHintIcon(int x, int y, int currency) {
        BaseScreen.drawIcon(x, y, 0, 10 - currency, Graphics.TOP | Graphics.LEFT);
        BaseScreen.drawText("" + (currency == 0 ? this.cash : currency == 1 ? this.points : this.bonusPoints), x + 18, y - 3, Graphics.TOP | Graphics.LEFT, 0);
    }

    /** The hero's money (2307/1) under the shop (39) and the warehouse (300). */
    void drawScore(int y, boolean shop) {
        BaseScreen.drawLabel("\u0414\u0435\u043d\u044c\u0433\u0438: " + this.cash + "  \u0417\u043e\u043b\u043e\u0442\u043e: " + this.points, 20, y, 0);
    }

    /** Another character is chosen on the list: its preview starts again. */
    final void drawSelectedInfo(byte job, byte style, byte colour, byte extra, byte variant) {
        this.appearance[0] = job;
        this.appearance[1] = style;
        this.appearance[2] = colour;
        // A variant of 0 is replaced by job + 1.
        this.appearance[3] = variant == 0 ? job + 1 : variant;
        this.appearance[4] = extra;
        // The preview animation restarts from its first frame.
        this.previewAnim[0] = 0;
        this.previewAnim[1] = 0;
    }

    /** The search form (ActionScreen mode 8) for the name: add to the friends or the blacklist window shown (listed), else find a player. */
    final void openContactDialog(String name, boolean listed) {
        MenuScreen2 page = currentPage();
        // Mode 0 finds a player; a name from a listed window goes to list 2 or 1, depending on the
        // window's title.
        this.chatPanel.inputMode = (byte) (!listed || page == null ? 0 : page.title.startsWith("\u9ed1\u540d\u5355") ? 2 : 1);
        openMenu((byte) 8);
        // setString throws when the text is longer than the field allows, so a longer name is not
        // filled in.
        if (name.length() <= this.actionScreen.primaryField.getMaxSize()) {
            this.actionScreen.primaryField.setString(name);
        }
    }

    /** Empties the map of its sprites before another map loads. */
    final void clearScene() {
        visibleDrops.removeAllElements();
        this.resourceList.removeAllElements();
        npcs = null;
        Monster.monsters = null;
    }

    /** A character of that appearance (appearance[1] is the style) at x, y. */
    static void drawAvatar(int x, int y, int[] state, int[] appearance) {
        Effect.drawAnimation(Sprites.models[appearance[1] == 1 ? 1 : 0], x, y, state, false);
    }

    /** The hero as the character panels show him, at x, y. */
    final void drawPlayerPreview(int x, int y, boolean animate) {
        drawAvatar(x, y, this.previewCanvas, animationPlayer.appearance);
        if (animate) {
            Effect.nextFrame(Sprites.models[animationPlayer.appearance[1] == 1 ? 1 : 0], this.previewCanvas);
        }
    }

    static void drawShadow(int x, int y) {
        canvasGraphics.setColor(0x202020);
        canvasGraphics.fillArc(x - 8, y - 3, 16, 6, 0, 360);
    }

    static ItemData getSpriteData(int id) {
        return loadAnimation(id);
    }

    /** Keys while an amount is asked (promptQuantity): digits and up/down change it; the amount on FIRE, 0 when left, else -1. */
    final int handleNumberKey(int key) {
        int digit = key == 2 ? 0 : -1;
        for (int i = 0; i < 9; i++) {
            if (key == 4 << i) {
                digit = i + 1;
            }
        }
        if (digit >= 0) {
            // Each digit is appended. A digit that would go past the maximum starts the number
            // again from that digit: with max 250, 25 followed by 7 gives 7, not 257.
            this.quantity = this.quantity * 10 + digit > this.maxQuantity ? Math.min(digit, this.maxQuantity) : this.quantity * 10 + digit;
        } else if (key == 0x2000 || key == 0x4000) {
            // Up adds 1 and down takes 1 away, staying within 0..max.
            this.quantity = Math.max(0, Math.min(this.maxQuantity, this.quantity + (key == 0x2000 ? 1 : -1)));
        } else if (key == 0x20000 || key == 0x40000 || key == 0x80000) {
            inputPending = false;
            // Callers treat only an amount above 0 as a choice; 0 also comes from FIRE on an empty
            // amount.
            return key == 0x80000 ? 0 : this.quantity;
        }
        return -1;
    }

    /** The text with the colour code put back after each link ("{name^id}"). */
    static String insertAfterBraces(String text, String code) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            out.append(text.charAt(i));
            // "a{x^1}b" with "|03" gives "a{x^1}|03b".
            if (text.charAt(i) == '}') {
                out.append(code);
            }
        }
        return out.toString();
    }

    /** The used slots of the warehouse (true) or of the bag, for the titles of screen 300. */
    Object usedSlotCount(boolean store) {
        int used = 0;
        // A warehouse slot counts when it holds an item id; a bag slot counts when its count is
        // above 0.
        for (int i = 0; store && i < this.cardCounts.length; i++) {
            used += this.cardCounts[i] > 0 ? 1 : 0;
        }
        for (int i = 0; !store && i < this.dropCount; i++) {
            used += this.drops[i].posY > 0 ? 1 : 0;
        }
        return new Integer(used);
    }

    /** The bag (2307/16) as drawBackpackSlots draws it on screens 39 and 300, built again when it changed; names and icons from the goods or the warehouse when they hold the item. */
    private void listBag() {
        ListItem[] bag = animationPlayer.bagItems;
        // Compares the array itself, not its contents, so only a new bag array causes the drops to
        // be rebuilt.
        if (this.listedBag == bag) {
            return;
        }
        this.listedBag = bag;
        DropItem[] items = new DropItem[bag.length];
        for (int i = 0; i < bag.length; i++) {
            items[i] = choice(bag[i].itemId, 4, 0, bag[i].count, bag[i].label, "");
            for (int k = 0; this.cardCounts != null && k < this.cardCounts.length; k++) {
                // Here cardCounts holds item ids; the last matching entry supplies the name and
                // icon.
                if (this.cardCounts[k] == bag[i].itemId) {
                    items[i] = choice(bag[i].itemId, this.itemTypes[k], this.itemCounts2[k], bag[i].count, this.itemNames2[k], "");
                }
            }
            items[i].spriteName = items[i].name;
            items[i].timer = "";
        }
        this.drops = items;
        this.dropCount = items.length;
    }

    /**
     * Keys of the shop (39) and the warehouse (300): the goods or the warehouse's slots on the first rows, the bag's
     * below; FIRE asks how many to buy, sell, take or put (storeItem); the soft keys close.
     */
    private void handleStoreKey(int key) {
        if (inputPending) {
            int amount = handleNumberKey(key);
            if (amount > 0) {
                storeItem(amount);
            }
            return;
        }
        // The goods take at least three rows of eight: 20 goods give 3 rows, 30 give 4.
        int rows = Math.max(3, (this.cardCounts.length + 7) / 8);
        int bag = (this.menuCursor - rows) * 8 + this.listCursor;
        int good = this.menuCursor * 8 + this.listCursor;
        // The 0 key on a good of the shop opens the compare view; while it is shown, any key
        // closes it.
        if (this.comparing || key == 2 && currentScreen == 39 && this.menuCursor < rows && good < this.cardCounts.length) {
            compare(good);
            return;
        }
        switch (key) {
            case 0x2000:
                this.menuCursor = (byte) Math.max(0, this.menuCursor - 1);
                break;
            case 0x4000:
                // The lowest row is the bag's last.
                this.menuCursor = (byte) Math.min(rows + (this.dropCount + 7) / 8 - 1, this.menuCursor + 1);
                break;
            case 0x8000:
            case 0x10000:
                // Columns wrap: left from 0 goes to 7.
                this.listCursor = (byte) ((this.listCursor + (key == 0x8000 ? 7 : 1)) % 8);
                break;
            case 0x20000:
                if (this.menuCursor < rows && good < this.cardCounts.length && this.cardCounts[good] > 0) {
                    // The shop sells up to 99 at a time; the warehouse asks for up to the number
                    // priceList gives for the slot.
                    promptQuantity(null, this.itemNames2[good], currentScreen == 39 ? 99 : this.priceList[good]);
                } else if (this.menuCursor >= rows && bag < this.dropCount) {
                    promptQuantity(null, this.drops[bag].name, this.drops[bag].posY);
                }
                break;
            case 0x40000:
            case 0x80000:
                resetState();
                break;
        }
        // on the bag's last row the cursor stays on its items
        if (this.menuCursor >= rows && (this.menuCursor - rows) * 8 + this.listCursor >= this.dropCount) {
            // With 10 bag items, column 5 on the second bag row moves to column 1.
            this.listCursor = (byte) ((this.dropCount - 1) % 8);
        }
    }

    /**
     * '0' on a good of the shop: the hero as he is beside the hero with the good (drawCompareView); its effect is the
     * good's colour byte of 3300. Any key goes back to the shop.
     */
    private void compare(int good) {
        this.comparing = !this.comparing;
        if (this.comparing) {
            this.previewAppearance = new int[animationPlayer.appearance.length];
            // A copy, so changes to the preview leave the hero's look alone.
            System.arraycopy(animationPlayer.appearance, 0, this.previewAppearance, 0, this.previewAppearance.length);
            this.previewEffectId = this.tileColors[good];
        }
    }

    /** The amount asked for: bought (3801) or taken from the warehouse when the cursor is on the first rows, else sold or put in it. */
    private void storeItem(int amount) {
        int rows = Math.max(3, (this.cardCounts.length + 7) / 8);
        boolean bag = this.menuCursor >= rows;
        // The item id comes from the bag's drops on the lower rows, and from cardCounts on the
        // goods rows.
        int id = bag ? this.drops[(this.menuCursor - rows) * 8 + this.listCursor].itemId : this.cardCounts[this.menuCursor * 8 + this.listCursor];
        if (currentScreen == 39) {
            if (bag) {
                // The id goes in the high 32 bits and the amount in the low: id 5 and amount 3
                // give 0x0000000500000003. The amount is above 0, so no sign bits spill into the
                // id.
                sender.sendSellRequest((long) id << 32 | amount);
            } else {
                sender.sendBuyRequest((long) id << 32 | amount);
            }
        } else {
            sender.handleServerCommand(sender, (bag ? "S:16002&" : "S:16003&") + id + "&" + amount);
        }
    }

    /** Whether a foot at x, y stands on a walkable cell of the map. */
    static boolean isInsideMap(int x, short y, boolean unused) {
        int col = x / TileMap.unitSize;
        // Uses y - 1 as checkExit does. An x below 0, or a y of 0 or less, is outside.
        int row = (y - 1) / TileMap.unitSize;
        return x >= 0 && y > 0 && col < gridModel.cols && row < gridModel.rows && gridModel.isWalkable(col, row);
    }

    /** A screen narrower than the 240 pixels the windows are laid out for. */
    static boolean isSmallScreen() {
        return screenWidth < ScreenConstants.VIEW_WIDTH;
    }

    /** Asks an amount up to max over the screen (drawConfirmDialog); the keys go to handleNumberKey. */
    final void promptQuantity(Object title, Object text, int max) {
        this.confirmText = (String) text;
        this.maxQuantity = max;
        // Starts at 1, or at 0 when nothing is allowed.
        this.quantity = Math.min(1, max);
        inputPending = true;
    }

    /** Back at the title: the world is left and must load again. */
    static void setLoading(boolean leave) {
        if (leave) {
            inWorld = false;
            enteringWorld = false;
        }
    }

    static void setScreenMode(int screen) {
        instance.changeState(screen);
    }

    /** Called by the loader: false when a map header came and the world is loading, true when loading is over. */
    static void showLoading(boolean done) {
        // enteringWorld keeps the loading screen up until run() sees the loader done.
        enteringWorld = !done;
    }

    /** An info window (2215) over the screen. */
    final void showView(String title, String text) {
        this.windowTitle = title;
        this.menuNames = PathFinder.wrapText(text, screenWidth - 40);
        this.textScroll = 0;
        infoOpen = true;
    }

    /** The server asks an amount (2214) up to max, or says the balance is short when max is 0; the answer goes as S:1<actionCode>&<actionText>&<amount>. */
    final void askAmount(String text, String shortText, int max) {
        promptQuantity(null, max > 0 ? text : shortText, max);
        inputActive = true;
    }

    /** Room for the monster types of the map (packet 2201). */
    final void allocMonsters(byte types) {
        Monster.monsterIds = new short[types];
        Monster.monsterNames = new String[types];
        Monster.monsterImages = new Image[types];
        Monster.monsterLevels = new short[types];
        Monster.monsterValues = new int[types];
        Monster.monsterTypes = new byte[types];
        Monster.monsterWidths = new short[types];
        Monster.monsterHeights = new short[types];
        Monster.monsterAnimations = new byte[types];
        Monster.monsterFlags = new byte[types];
        Monster.monsterGroups = new byte[types];
        Monster.monsterStates = new byte[types];
    }

    /** Whether the hero can act: alive and not waiting for the server. */
    static boolean canAct() {
        return animationPlayer != null && animationPlayer.hp > 0 && !inputLocked;
    }

    final void changeScreen(byte screen) {
        changeState(screen);
    }

    static boolean checkTouchArea(int x, int y, int w, int h, boolean released) {
        return checkRect(x, y, w, h, released);
    }

    final void closeDialog() {
        resetState();
    }

    /** The character chosen on the list, at x, y. */
    final void drawCharacterPreview(int x, int y, boolean still) {
        drawAvatar(x, y, this.previewAnim, this.appearance);
        if (!still) {
            Effect.nextFrame(Sprites.models[this.appearance[1] == 1 ? 1 : 0], this.previewAnim);
        }
    }

    /** The part of a slot's cooldown still to run, as a dark band over the slot at x, y. */
    final void drawCooldown(Graphics g, int x, int y, int left, int full) {
        int size = BaseScreen.iconSize + 2;
        // The dark band grows from the bottom: an 18-pixel slot with left 30 of full 120 gives 4
        // pixels. left is capped at full, and a full of 0 divides by 1.
        int height = size * Math.min(left, full) / Math.max(1, full);
        g.setColor(0x303030);
        g.fillRect(x, y + size - height, size, height);
    }

    /** The chat text being written, over the chat lines of the map. */
    final void drawInputField(int x, int y) {
        if (this.chatPanel.inputBuffer.length() > 0) {
            BaseScreen.drawOutlinedText(this.chatPanel.inputBuffer, x, y, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The side panel's last mark (kind 2): no line says what it draws. */
    static void drawPointer(int y, int kind) {
    }

    /** The hero on the character panel (30), as drawPlayerPreview draws him. */
    void drawPortrait(int x, int y, boolean animate) {
        drawPlayerPreview(x, y, animate);
    }

    /** The chat text with its item links (nameQueue) in place of their marks "/-1". */
    static String expandTokens(String text) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        // "a/-1b/-1c" with one link X gives "aXbc"; a mark with no link left is dropped.
        for (int link = 0; (at = text.indexOf("/-1", from)) != -1; link++) {
            out.append(text.substring(from, at)).append(link < nameQueue.size() ? (String) nameQueue.elementAt(link) : "");
            from = at + 3;
        }
        // Each link is used once: the queue is emptied after every text.
        nameQueue.removeAllElements();
        return out.append(text.substring(from)).toString();
    }

    /** A square of that size and colour at x, y (a locked socket of the stones screen). */
    static void fillColorRect(Graphics g, int x, int y, int size, int color) {
        BaseScreen.fillBox(g, x, y, size, size, -1, color);
    }

    /** Keys of the offline auto-hunt window while the server's amount (askAmount) is asked: the answer goes as S:1<actionCode>&<actionText>&<amount>. */
    void handleConfirmKey(int key) {
        int amount = handleNumberKey(key);
        if (amount >= 0) {
            // Any answer, even a cancel, ends the input; only an amount above 0 is sent.
            inputActive = false;
        }
        if (amount > 0) {
            sender.handleServerCommand(sender, "S:1" + this.actionCode + "&" + this.actionText + "&" + amount);
        }
    }

    /** The monsters of the map, one per spawn of packet 2201. */
    static void initMonsters() {
        Monster.monsters = new Monster[monsterCount];
        for (int i = 0; i < monsterCount; i++) {
            Monster.monsters[i] = new Monster();
        }
    }

    /** The NPCs of the map, one per entry of packet 2201. */
    static void initNpcs() {
        npcs = new Npc[npcCount];
        for (int i = 0; i < npcCount; i++) {
            npcs[i] = new Npc();
        }
    }

    static boolean isTouchMode() {
        return instance.hasPointerEvents();
    }

    /** Images load on first use into their caches (getImage, getIconImage, getTileImage), so none is loaded ahead here. */
    void loadImages() {
    }

    /** Room for the lines of 2306 (as many as its count byte can hold), which 2904 empties. */
    void loadItemData() {
        // 127 entries each, the largest count a byte can hold.
        this.itemNames = new String[Byte.MAX_VALUE];
        this.itemPrices = new int[Byte.MAX_VALUE];
        this.itemSlots = new int[Byte.MAX_VALUE];
        this.itemLevels = new short[Byte.MAX_VALUE];
        this.itemFlags = new byte[Byte.MAX_VALUE];
        this.skillIds = new int[Byte.MAX_VALUE];
        this.skillLevels = new int[Byte.MAX_VALUE];
    }

    /** An animation of the title screens, kept apart so that leaving them frees it. */
    static ItemData loadSpecialImage(int id) {
        return loadAnimation(specialImages, id);
    }

    /** Asks an amount up to max (the gold to buy, L:70); buyGold takes the keys. */
    final void openInputDialog(String text, String value, int max) {
        promptQuantity(null, text, max);
    }

    /** Keys while the gold to buy is asked: the amount goes to the server as S:14316&<amount>. */
    private void buyGold(int key) {
        int amount = handleNumberKey(key);
        if (amount >= 0) {
            goldInputMode = false;
        }
        if (amount > 0) {
            sender.handleServerCommand(sender, "S:14316&" + amount);
        }
    }

    static boolean pointerPressed() {
        return pointerState == 1;
    }

    /** A refusal (9003) ends the attempt that the loader waits on, as a window (2206) does. */
    void endLoading() {
        ServerLoader.setProgress(100);
        ServerLoader.loading = false;
        ServerLoader.connected = false;
    }

    /** After the hero's data (2104): run() repaints every frame, so there is nothing more to draw here. */
    void redrawMain() {
    }

    /** A node gathered (3513) is no longer the hero's target. */
    static void deselectNode(ItemSprite node) {
        if (Hero.isSelected((byte) 5, node.spriteX)) {
            Hero.resetSelection();
        }
    }

    /** Puts the camera over the hero, inside the map. */
    static void resetView() {
        int x = animationPlayer.worldX - screenWidth / 2;
        int y = animationPlayer.worldY - screenHeight / 2;
        // The camera stays inside the map; on a map smaller than the screen it stays at 0.
        TileMap.viewX = Math.max(0, Math.min(x, gridModel.cols * TileMap.unitSize - screenWidth));
        TileMap.viewY = Math.max(0, Math.min(y, gridModel.rows * TileMap.unitSize - screenHeight));
    }

    /** The look of the character a type-23 window shows, as drawSelectedInfo sets a listed character's. */
    void setFrameData(byte job, byte style, byte colour, byte extra, byte variant) {
        drawSelectedInfo(job, style, colour, extra, variant);
    }

    final void setStatusText(String text) {
        this.statusText = text;
    }

    /** An option list of the server (2606) over the screen, its title (null: none) above it (drawListMenu). */
    final void setTextLines(String title, String[] options) {
        // The title wraps at 140 pixels.
        this.messageLines = title != null ? PathFinder.wrapText(title, 140) : null;
        this.messageType = 0;
        this.listSelection = 0;
        this.listItems = options;
    }

    /** Keys of the option list (2606): up and down choose, FIRE answers S:1<code>&<option>&<id>, the right soft key closes it. */
    private void handleListKey(int key) {
        int count = this.listItems.length;
        // An empty list ignores up and down, and FIRE on it sends nothing.
        if ((key == 0x2000 || key == 0x4000) && count > 0) {
            this.listSelection = (byte) ((this.listSelection + (key == 0x2000 ? count - 1 : 1)) % count);
        } else if (key == 0x20000 || key == 0x40000 || key == 0x80000) {
            this.listItems = null;
            this.messageLines = null;
            if (key != 0x80000 && count > 0) {
                sender.handleServerCommand(sender, "S:1" + this.actionCode + "&" + this.listSelection + "&" + this.accountId);
            }
            // The question counts as answered or dropped either way.
            this.actionCode = 0;
        }
    }

    /** A one-line popup that is not boxed (showInfo): under the hero, where longer ones start. */
    void showFloatingText(String text) {
        BaseScreen.drawOutlinedText(text, animationPlayer.worldX - TileMap.viewX, animationPlayer.worldY - TileMap.viewY + 5, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /** L:123: the server shows what the list item under the cursor is (S:12215, as FIRE on a type-16 list asks). */
    void showItemDetail(String action) {
        sender.handleServerCommand(sender, "S:12215&" + action);
    }

    /** Back to the form of that mode (the mail after its emoticon). */
    final void showMessageMenu(byte frameDelay) {
        openMenu(frameDelay);
    }

    /** L:150 and L:32: the text whole in the info window. */
    void showTextDetail(String text) {
        showView("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438", text);
    }

    /** The hero's money under the trade's bag (drawTradePanel), as drawScore shows it under the warehouse's. */
    void drawFooter(int y, boolean shop) {
        drawScore(y, shop);
    }

    /** The name of the offered item under the trade's cursor (drawTradePanel), as setFloatingText shows it. */
    void drawTooltip(String name, int x, int y) {
        setFloatingText(name, x, y);
    }

    /** The same as setSlotLabel (the class, equipment and transfer screens call it so). */
    void drawSlotText(int index, String label, int x, int y, int textOffset, int color, String count) {
        setSlotLabel(index, label, x, y, textOffset, color, count);
    }

    /** Called only in gameMode 4, which no line sets; nothing says what it draws. */
    void drawMenuExtras(int y) {
    }
}
