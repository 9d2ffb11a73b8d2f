/*
 * Reads menu definitions from a data stream and drives a two-level menu. The main level is a list
 * of titles, and each title has its own list of item names and command values. A separate flat
 * option list is shown instead whenever GameCanvas.gameMenuShown is false. readMenus or
 * readOptions has to run before updateMenu or handleKey, because those index the arrays the
 * readers fill. updateMenu passes the current list to the data manager's showMenu and stores the
 * returned selection. handleKey moves the selection over a grid of three columns and sends the
 * chosen value to the owner's dispatchCommand.
 */
import java.io.DataInputStream;

public final class GameMenu implements AppResources, Tickable {
    
    private GameCanvas owner;
    /**
     * Index into titles on the main level, or the opened title once inside it; in option mode it
     * is the selected option.
     */
    private int rowIndex;
    /**
     * Selected entry inside itemNames[rowIndex]; set to 0 each time a title is opened.
     */
    private int colIndex;
    /**
     * True while keys move over the titles, false while they move over one title's items.
     */
    private boolean inMainMenu;
    String[] titles;
    private String[][] itemNames;
    private String[][] itemValues;
    String[] optionNames;
    private String[] optionValues;
    // the key bits of the digits 1-9 (GameCanvas.keyPressed: 4 << (keyCode - KEY_NUM1))
    public static final int[] digitKeys = new int[]{4, 8, 16, 32, 64, 128, 256, 512, 1024};

    public GameMenu(GameCanvas gc) {
        this.owner = gc;
    }

    /**
     * The stream holds a byte, the menu count and a byte. Each menu then has two bytes, the title,
     * two strings, an int, two strings, an item count, that many name/value pairs and a closing
     * byte. Only titles and pairs are kept; the rest is read just to advance. On a read error the
     * trace is printed and the arrays stay partly filled.
     */
    public final void readMenus(DataInputStream dis) {
        try {
            GameCanvas.inputLocked = false;
            dis.readByte();
            byte menuCount = dis.readByte();
            dis.readByte();
            titles = new String[menuCount];
            this.itemNames = new String[menuCount][];
            this.itemValues = new String[menuCount][];

            for (int i = 0; i < menuCount; i++) {
                dis.readByte();
                dis.readByte();
                titles[i] = dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readInt();
                dis.readUTF();
                dis.readUTF();
                byte itemCount = dis.readByte();
                this.itemNames[i] = new String[itemCount];
                this.itemValues[i] = new String[itemCount];

                for (int j = 0; j < itemCount; j++) {
                    this.itemNames[i][j] = dis.readUTF();
                    this.itemValues[i][j] = dis.readUTF();
                    String debug = "Кнопки: " + j + " : " + this.itemNames[i][j] + ", " + this.itemValues[i][j];
                    GameCanvas.onIdle();
                }

                dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same record layout as readMenus, but each record replaces optionNames and optionValues, so
     * after the loop they hold the last record's items only; read errors are dropped.
     */
    public final void readOptions(DataInputStream dis) {
        try {
            GameCanvas.inputLocked = false;
            dis.readByte();
            byte optionCount = dis.readByte();
            dis.readByte();

            for (int i = 0; i < optionCount; i++) {
                dis.readByte();
                dis.readByte();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readInt();
                dis.readUTF();
                dis.readUTF();
                byte itemCount = dis.readByte();
                this.optionNames = new String[itemCount];
                this.optionValues = new String[itemCount];

                for (int j = 0; j < itemCount; j++) {
                    this.optionNames[j] = dis.readUTF();
                    this.optionValues[j] = dis.readUTF();
                    String debug = "Кнопки: " + j + " : " + this.optionNames[j] + ", " + this.optionValues[j];
                    GameCanvas.onIdle();
                }

                dis.readByte();
            }
        } catch (Exception e) {
        	
        }
    }

    public final void updateMenu() {
        if (GameCanvas.gameMenuShown) {
            // The main level lists the titles with no values; inside a title its items are listed
            // with their command values.
            String title = this.inMainMenu ? "Меню игры" : titles[rowIndex];
            String[] items = this.inMainMenu ? this.titles : itemNames[rowIndex];
            int selection = this.inMainMenu ? this.rowIndex : this.colIndex;
            String[] values = this.inMainMenu ? null : this.itemValues[rowIndex];
            int result = GameCanvas.instance.dataManager.showMenu(title, items, selection, values);

            // showMenu's result becomes the new selection of whichever level is showing.
            if (this.inMainMenu) {
                this.rowIndex = result;
            } else {
                this.colIndex = result;
            }
        } else {
            // Without the game menu the option list is shown, and its selection is kept in
            // rowIndex.
            this.rowIndex = GameCanvas.instance.dataManager.showMenu("2 меню", optionNames, rowIndex, optionValues);
        }
    }

    /**
     * Keys arrive as single bits. A digit key selects entry 0-8 on the current level (bit 32 is
     * index 3) and is then rewritten to the confirm code 0x20000, so one press both selects and
     * confirms.
     */
    public final void handleKey(int code) {
        for (int i = 0; i < digitKeys.length; ++i) {
            if (code == digitKeys[i]) {
                if (this.inMainMenu) {
                    this.rowIndex = i;
                } else {
                    this.colIndex = i;
                }

                code = 0x20000;
                break;
            }
        }

        switch (code) {
            // Confirm. In option mode it dispatches the selected option if the index lies inside
            // optionValues. On the main level it opens the title; inside a title it dispatches the
            // item's value when colIndex is within that title's items.
            case 131072:
            case 262144:
                if (!GameCanvas.gameMenuShown) {
                    if (this.optionValues != null && this.rowIndex < this.optionValues.length) {
                        this.owner.dispatchCommand(this.optionValues[this.rowIndex], "");
                    }

                    return;
                }

                if (this.inMainMenu) {
                    this.inMainMenu = false;
                    this.colIndex = 0;
                } else {
                    if (this.colIndex < this.itemValues[this.rowIndex].length) {
                        this.owner.dispatchCommand(this.itemValues[this.rowIndex][this.colIndex], "");
                    }
                }

                return;
            // Back. On the main level it calls the owner's resetState; inside a title it returns
            // to the titles and keeps rowIndex.
            case 524288:
                if (this.inMainMenu) {
                    this.owner.resetState();
                } else {
                    this.inMainMenu = true;
                }

                return;
            // Indices 0-8 form three columns of three, and this code moves up one row: 5 becomes
            // 2, while 0-2 stay put.
            case 8192:
                if (this.inMainMenu && this.rowIndex > 2) {
                    this.rowIndex -= 3;
                }

                if (!this.inMainMenu && this.colIndex > 2) {
                    this.colIndex -= 3;
                }

                return;
            // Down one row while the index is below 6: 4 becomes 7, while 6-8 stay put.
            case 16384:
                if (this.inMainMenu && this.rowIndex < 6) {
                    this.rowIndex += 3;
                }

                if (!this.inMainMenu && this.colIndex < 6) {
                    this.colIndex += 3;
                }

                return;
            // One step back, stopping at 0; it crosses rows, so 3 becomes 2.
            case 32768:
                if (this.inMainMenu && this.rowIndex > 0) {
                    --this.rowIndex;
                }

                if (!this.inMainMenu && this.colIndex > 0) {
                    --this.colIndex;
                }

                return;
            // One step forward, up to index 8.
            case 65536:
                if (this.inMainMenu && this.rowIndex < 8) {
                    ++this.rowIndex;
                }

                if (!this.inMainMenu && this.colIndex < 8) {
                    ++this.colIndex;
                }
        }
    }

    /**
     * Returns to the main level with the selection on index 4, the centre of the three-by-three
     * layout, and the item selection cleared.
     */
    public final void resetMenu() {
        this.rowIndex = 4;
        this.colIndex = 0;
        this.inMainMenu = true;
    }
}
