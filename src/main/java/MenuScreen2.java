/*
 * Implements one menu or list screen whose behaviour is chosen by its numeric type. onEnter
 * prepares text, slot counts and cursors from the item's own text. onKey turns key codes into
 * cursor moves or actions, and render hands drawing to the host canvas's data manager per type.
 * Actions are strings that runAction routes by their first letter: handled locally, passed to the
 * platform request, used to jump to another host screen, or assembled and sent to the server
 * connection. A second-level option popup is built by selectItem into visibleItems and driven by
 * handleSubmenuKey while subMenuOpen is set, and the static focusedItem carries the chosen entry
 * between these steps.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Works on three item lists: mainOptions are the actions offered for the screen, subItems are its
 * entries or slots, and visibleItems is the filtered popup copy of mainOptions. The inherited
 * type, title, text and action fields choose layout, key handling and the screen's own action.
 */
public final class MenuScreen2 extends ListItem implements AppResources, Commandable {
    /**
     * Shared by every instance. It holds the entry the next command applies to: reset clears it,
     * the selection paths set it, and runAction appends its action and params to outgoing
     * commands.
     */
    public static ListItem focusedItem;
    /**
     * Grid position of the slot picked when an S:12803 action is chosen; onItemAction later uses
     * it as the source position of the move request.
     */
    private byte lastSelectedPos;
    /**
     * Index passed to selectItem. A value of -1 marks a popup built without filtering, and
     * handleSubmenuKey then sends the chosen action straight to the sender instead of through
     * runAction. Type 21's map commands read it as the subItems index of the chosen slot.
     */
    private int selectedOption;
    /**
     * Filled from field 1 of the type-23 header row in onEnter.
     */
    int savedIndex;
    /**
     * True while the option popup is shown; most type branches of onKey hand every key to
     * handleSubmenuKey while it is set.
     */
    public boolean subMenuOpen;
    /**
     * Upper bound for several cursors, which wrap or clamp at pageCount-1; reset sets it to 0.
     */
    public byte pageCount;
    /**
     * Set to -10 whenever the default list type handles a key outside the popup.
     */
    public short scrollOffset;
    /**
     * Popup width in pixels, computed by selectItem from the widest visible option, and set to six
     * characters for an empty list in the default type.
     */
    public short menuWidth;
    public short menuHeight;
    /**
     * Options shown in the popup, a subset of mainOptions picked by the focused entry's flag bits,
     * or a single option for the two fixed title prefixes.
     */
    public Vector visibleItems;
    /**
     * Highlighted row of the popup, or of mainOptions in type 1. A value of -1 makes runAction's
     * list branch keep the given action instead of replacing it with an option's action, which is
     * why the soft-key paths set it first.
     */
    public byte selectedIndex;
    /**
     * Main cursor: the row in the grid types 7, 21 and 23, the entry index in subItems for the
     * default type, and a value from -1 to size-1 in type 8.
     */
    public byte cursorIndex;
    /**
     * Column within the current grid row.
     */
    public byte columnIndex;
    /**
     * Five remembered positions, all set to -1 by reset; runAction's map commands store
     * selectedOption in slot 0 and the matched entry index, or -1, in slot 1.
     */
    public byte[] savedSelection;
    /**
     * Page of a type-7 grid, scroll offset of a type-19 list, the selected entry of a type-26 list
     * and the grid row in type 23; type 1 loads it from Hero.menuPage.
     */
    public byte pageIndex;
    /**
     * Actions offered for the screen; with one entry a selection runs it directly, with several a
     * popup is opened through selectItem.
     */
    public Vector mainOptions;
    /**
     * The screen's entries; in types 7 and 23 the first twelve are fixed slots laid out before the
     * grid slots.
     */
    public Vector subItems;
    /**
     * Body text broken into lines by onEnter or setLines; extractLabel also scans it for a marker
     * line that picks which field to return.
     */
    public String[] wrappedLines;
    /**
     * Slot counts parsed from the text as used/total in types 7, 17 and 21; totalSlots bounds the
     * grid cursor and type 17 draws both as a progress bar.
     */
    public short totalSlots;
    public short usedSlots;
    /**
     * Wrapped header lines; the default type also indexes this array with host.currentIndex and
     * compares the result with the title.
     */
    String[] labels;
    /**
     * Actions run by key codes 2048 and 4096; when either is non-empty, render sets a fixed status
     * hint, and type 26 sends leftAction together with the selected entry.
     */
    String leftAction;
    String rightAction;
    static String[] emptyLines;
    static String[] emptyLabels;
    int reserved;
    /**
     * Screen state stored by onEnter; every canvas access goes through it, so onEnter must run
     * before onKey, render or updateSoftKeys.
     */
    public ScreenState host;
    // the line count of a type-20 text box
    byte lines;

    /**
     * Passes the type byte and both strings to ListItem with zero numeric fields, and creates the
     * empty lists so no method meets a null vector; savedSelection gets five slots, which reset
     * fills with -1.
     */
    public MenuScreen2(final byte b, final String s, final String s2) {
        super(b, null, s, s2, 0, 0, 0, 0);
        this.totalSlots = 0;
        this.usedSlots = 0;
        this.mainOptions = new Vector();
        this.visibleItems = new Vector();
        this.subItems = new Vector();
        new Vector();
        this.savedSelection = new byte[5];
    }
    
    /**
     * Chooses what the soft keys and popup show. For the two fixed title prefixes with no entries
     * and an open popup, the popup is anchored one line above the bottom. Otherwise, when b is
     * set, mapOpen is clear and options exist, an open popup is placed above its rows, or the left
     * key is labelled. In every other case only the right key gets its label.
     */
    public final void updateSoftKeys(final boolean b) {
        if ((this.title.startsWith("\u597d\u53cb") || this.title.startsWith("\u9ed1\u540d\u5355")) && this.subItems.size() == 0 && this.subMenuOpen) {
            this.host.canvas.dataManager.showPopup(this, 0, GameCanvas.screenHeight - GameCanvas.lineHeight);
            return;
        }
        if (!GameCanvas.mapOpen && b && this.mainOptions.size() > 0) {
            if (this.subMenuOpen) {
                GameCanvas.pendingMenuAction = 0;
                // Rows are lineHeight+2 tall, so three visible options at lineHeight 12 put the
                // popup top at screenHeight-42.
                this.host.canvas.dataManager.showPopup(this, 0, GameCanvas.screenHeight - this.visibleItems.size() * (GameCanvas.lineHeight + 2));
                return;
            }
            if (this.mainOptions.size() > 0) {
                final ListItem listItem = (ListItem)this.mainOptions.elementAt(0);
                final String c = listItem.text;
                // One option shows its own text on the left key; several options show a fixed menu
                // label, because a selection then opens the popup.
                this.host.canvas.dataManager.setSoftKeys((this.mainOptions.size() == 1) ? c : "\u83dc\u5355", "\u8fd4\u56de");
                return;
            }
            this.host.canvas.dataManager.setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
        }
        else {
            this.host.canvas.dataManager.setSoftKeys(null, "\u8fd4\u56de");
        }
    }
    
    /**
     * Draws one '&'-separated row in columns: the first field at x n with anchor 20, each middle
     * field with anchor 17 at half the screen width, and the last field with anchor 24 at
     * screenWidth-30, or 10 pixels further left on small screens. For "a&b&c", a sits at n, b at
     * the centre and c at the right. Middle fields are drawn 2 pixels below n2; the last field at
     * n2 through another text helper.
     */
    public final void drawTabbedText(final Graphics graphics, final String s, int n, final int n2, final int n3) {
        int n4 = 0;
        int n5 = 0;
        // 38 is '&'; n4 marks the start of the current field and n5 counts the fields drawn so
        // far.
        int n6 = s.indexOf(38);
        while (n6 != -1) {
            // every column after the first starts at the middle of the screen
            if (n5 == 1) {
                n = GameCanvas.screenWidth / 2;
            }
            final String s2 = s.substring(n4, n6);
            final int anchor = (n5 == 0) ? 20 : 17;
            PathFinder.drawPlainText(s2, GraphicsUtil.anchorX(n, PathFinder.measureText(s2), anchor), n2 + 2, n3);
            n4 = n6 + 1;
            n6 = s.indexOf(38, n6 + 1);
            ++n5;
        }
        int n9 = GameCanvas.screenWidth - 30;
        if (GameCanvas.isSmallScreen()) {
            n9 -= 10;
        }
        BaseScreen.drawAnchoredText(s.substring(n4), n9, n2, 24, n3);
    }
    
    /**
     * Pulls a display name from an entry's text by trying patterns in a fixed order and returning
     * the first match, so the order decides ties: a text holding both '(' and '|' is cut at '('.
     * When nothing matches, the text comes back unchanged.
     */
    public final String extractLabel(final String s) {
        // Text up to the first literal "/n" pair: "Name/nrest" gives "Name".
        if (s.indexOf("/n") != -1) {
            return s.substring(0, s.indexOf("/n"));
        }
        // A bracketed category tag with a dialog marker: the label lies between the first ']' and
        // the marker.
        if (s.indexOf("[" + GameStrings.categoryLabels[1] + "]") != -1 && s.indexOf(GameStrings.dialogLabels[0]) != -1) {
            return s.substring(s.indexOf(']') + 1, s.indexOf(GameStrings.dialogLabels[0]));
        }
        // A second tagged form: the label runs from just after dialogLabels[3] up to
        // dialogLabels[2].
        if (s.indexOf("[" + GameStrings.categoryLabels[1] + "]" + GameStrings.dialogLabels[1]) != -1 && s.indexOf(GameStrings.dialogLabels[2]) != -1) {
            return s.substring(s.indexOf(GameStrings.dialogLabels[3]) + 1, s.indexOf(GameStrings.dialogLabels[2]));
        }
        if (s.indexOf(']') != -1 && s.indexOf(65306) > 4) {
            return s.substring(s.indexOf(']') + 1, s.indexOf("\uff1a"));
        }
        // For '&'-separated rows the field index is taken from the last wrapped line equal to
        // dialogLabels[4] or dialogLabels[5]; with no such line it stays 0.
        if (s.indexOf('&') != -1 && this.wrappedLines != null) {
            int n = 0;
            for (int i = 0; i < this.wrappedLines.length; ++i) {
                if (this.wrappedLines[i].equals(GameStrings.dialogLabels[4]) || this.wrappedLines[i].equals(GameStrings.dialogLabels[5])) {
                    n = i;
                }
            }
            int index = 0;
            int n2 = s.indexOf('&');
            int n3 = 0;
            // Walks the separators while n3 keeps the previous '&' position, so later fields start
            // at n3+1. For "a&b&c" with n=1 the loop stops at the second '&' and returns "b".
            while (n2 != -1) {
                if (index == n) {
                    if (n == 0) {
                        return s.substring(n3, n2);
                    }
                    String substring3 = s.substring(n3 + 1, n2);
                    final int index2 = substring3.indexOf('|');
                    // A '|' inside the chosen field is dropped together with the two characters
                    // after it.
                    if (index2 != -1) {
                        substring3 = substring3.substring(index2 + 3);
                    }
                    return substring3;
                }
                n3 = n2;
                n2 = s.indexOf('&', n2 + 1);
                ++index;
            }
            // The last field has no closing '&': with n=2 the loop ends with index 2 and "c" is
            // taken from after the last separator.
            if (index == n) {
                return s.substring(n3 + 1, s.length());
            }
        }
        // Bracketed names with a trailing parenthesis: "[x]Sam(3)" gives "Sam".
        if (s.indexOf(']') != -1 && s.indexOf('(') != -1) {
            return s.substring(s.indexOf(']') + 1, s.indexOf("("));
        }
        // Plain names with a parenthesised suffix: "Sam(3)" gives "Sam".
        if (s.indexOf('(') != -1) {
            return s.substring(0, s.indexOf("("));
        }
        // Drops '|' and two characters before the label and three characters at the end:
        // "ab|12Name!!!" gives "Name".
        if (s.indexOf('|') != -1) {
            return s.substring(s.indexOf('|') + 3, s.length() - 3);
        }
        return s;
    }
    
    /**
     * Builds the option popup for entry n. It records n and the entry, puts the popup cursor on
     * row 0, and copies into visibleItems each option whose bit is set in the entry's flags, or
     * every option when no entry is given or n is -1. It also clears mapOpen, sizes the popup and
     * sets subMenuOpen, so later keys go to handleSubmenuKey.
     */
    private void selectItem(final int n, final ListItem focusedItem) {
        this.selectedOption = n;
        MenuScreen2.focusedItem = focusedItem;
        this.selectedIndex = 0;
        this.visibleItems.removeAllElements();
        GameCanvas.mapOpen = false;
        // The width starts from the first option even if that option is filtered out; each option
        // needs its length plus two characters, so four characters at charWidth 6 take 36 pixels.
        this.menuWidth = (short)((((ListItem)this.mainOptions.elementAt(0)).text.length() + 2) * GameCanvas.charWidth);
        for (int i = 0; i < this.mainOptions.size(); ++i) {
            final ListItem listItem = (ListItem)this.mainOptions.elementAt(i);
            // each bit of the focused item's flags enables one option
            if (focusedItem == null || n == -1 || (focusedItem.flags & 1 << i) > 0) {
                // Flags 5 keep options 0 and 2 of three, and the width grows to fit the longer of
                // them.
                this.visibleItems.addElement(listItem);
                final String c = listItem.text;
                final int length = c.length();
                if ((length + 2) * GameCanvas.charWidth > this.menuWidth) {
                    this.menuWidth = (short)((length + 2) * GameCanvas.charWidth);
                }
            }
        }
        // Each row is lineHeight+2 tall plus 4 pixels for the border: three rows at lineHeight 12
        // give 46.
        this.menuHeight = (short)(this.visibleItems.size() * (GameCanvas.lineHeight + 2) + 4);
        this.subMenuOpen = true;
    }
    
    /**
     * Prepares the screen when it becomes current: stores the host, clears selection through
     * reset(true), then per type wraps text to the usable width, parses slot counts, or restores
     * grid cursors from the canvas. Types without a case keep only the reset state.
     */
    public final void onEnter(final ScreenState host) {
        this.host = host;
        // Usable line width: the text area less the margin, and for type 1 also less the header
        // height.
        int n = GameCanvas.textAreaWidth - BaseScreen.marginWidth;
        this.reset(true);
        switch (this.type) {
            case 1:
            case 18:
            case 22: {
                if (this.type == 1) {
                    this.pageIndex = (byte)Hero.menuPage;
                    n -= BaseScreen.headerHeight;
                    // replaces every "(N)" placeholder with the sprite name
                    final String pattern = "(N)";
                    final String source = this.text;
                    final String replacement = GameCanvas.animationPlayer.spriteName;
                    int start = 0;
                    int pos = 0;
                    String result = "";
                    // Scans one character at a time and copies the text between matches, so "Hi
                    // (N)!" with sprite name Bob becomes "Hi Bob!"; a text without the pattern is
                    // copied whole.
                    while (pos < source.length()) {
                        if (source.substring(pos).startsWith(pattern)) {
                            result = result + source.substring(start, pos) + replacement;
                            pos += pattern.length();
                            start = pos;
                            continue;
                        }
                        ++pos;
                    }
                    this.text = result + source.substring(start);
                }
                // Clears both numeric-entry flags, so onKey does not treat the first key on this
                // screen as part of a number.
                GameCanvas.inputPending = false;
                GameCanvas.inputActive = false;
                this.labels = PathFinder.wrapText(this.text, n);
                return;
            }
            case 2: {
                this.wrappedLines = PathFinder.wrapText(this.text, n);
                return;
            }
            case 7:
            case 21: {
                // Text has the form used/total; both parts go through Byte.parseByte, so each must
                // lie in -128..127 or the parse throws.
                final String[] splitText = PathFinder.splitText(this.text, "/");
                this.usedSlots = (short)Byte.parseByte(splitText[0]);
                this.totalSlots = (short)Byte.parseByte(splitText[1]);
                if (this.type == 7) {
                    // In type 7 rows 0 to 2 hold the fixed slots, so the canvas grid row is
                    // shifted by 3; onKey writes cursorIndex-3 back to menuCursor before each
                    // move.
                    this.cursorIndex = (byte)(this.host.canvas.menuCursor + 3);
                    this.columnIndex = this.host.canvas.listCursor;
                }
                else {
                    this.cursorIndex = this.host.canvas.menuCursor;
                    this.columnIndex = this.host.canvas.listCursor;
                }
                this.host.canvas.applyLayout();
                return;
            }
            case 16: {
                GameCanvas.inDetail = false;
                return;
            }
            case 17: {
                // 47 is '/'. The used count is exactly the three characters before it and the
                // total is everything after; then the last seven characters are cut, so
                // "Bag:012/100" gives 12, 100 and text "Bag:".
                final int index = this.text.indexOf(47);
                if (index != -1) {
                    this.usedSlots = (short)Integer.parseInt(this.text.substring(index - 3, index));
                    this.totalSlots = (short)Integer.parseInt(this.text.substring(index + 1, this.text.length()));
                }
                this.text = this.text.substring(0, this.text.length() - 7);
                return;
            }
            case 19:
            case 26: {
                // Title and body are wrapped separately; onKey counts wrappedLines together with
                // subItems as the scrollable rows of types 19 and 26.
                this.labels = PathFinder.wrapText(this.title, n);
                this.wrappedLines = PathFinder.wrapText(this.text, n);
                return;
            }
            case 20: {
                this.host.canvas.applyLayout();
                break;
            }
            case 23: {
                // The first entry is a header of comma-separated integers, at least seven: fields
                // 6, 5, 2 and 3 go to the canvas frame, field 0 becomes selectedOption and field 1
                // savedIndex. Removing it leaves subItems holding only the slots that the type-23
                // keys index from 0.
                final ListItem listItem = (ListItem)this.subItems.elementAt(0);
                final String[] splitText2 = PathFinder.splitText(listItem.text, ",");
                final int[] array = new int[splitText2.length];
                for (int j = 0; j < splitText2.length; ++j) {
                    array[j] = Integer.parseInt(splitText2[j]);
                }
                this.subItems.removeElementAt(0);
                this.host.canvas.setFrameData((byte)array[6], (byte)array[5], (byte)array[2], (byte)array[3], (byte)(-1));
                this.selectedOption = array[0];
                this.savedIndex = array[1];
                return;
            }
            default:
                break;
        }
    }
    
    public final void setLabels(final String[] labels) {
        this.labels = labels;
    }
    
    public final void setLines(final String[] wrappedLines, final byte[] lineWidths) {
        this.wrappedLines = wrappedLines;
    }
    
    /**
     * Routes one key code. Codes 2048 and 4096 run leftAction and rightAction, a pending numeric
     * entry takes the key next, and otherwise the type decides. The labelled dispatch block lets
     * an inner case leave both switches at once; after it the method returns, so break dispatch
     * and return end the same way.
     */
    public final void onKey(final ServerConnection serverConnection, final int selectedIndex) {
        switch (selectedIndex) {
            case 2048:
                if (this.leftAction != null && !this.leftAction.equals("")) {
                    // Clears the option index so runAction's list branch keeps this action instead
                    // of swapping in an option's action.
                    this.selectedIndex = -1;
                    this.runAction(serverConnection, this.leftAction);
                }
                return;
            case 4096:
                if (this.rightAction != null && !this.rightAction.equals("")) {
                    this.selectedIndex = -1;
                    this.runAction(serverConnection, this.rightAction);
                }
                return;
            default:
                // Numeric entry: a positive result from handleNumberKey completes it, 0 abandons
                // it, and a negative result leaves it pending for the next key.
                if (GameCanvas.inputPending && GameCanvas.inputActive) {
                    final int handleNumberKey = this.host.canvas.handleNumberKey(selectedIndex);
                    if (handleNumberKey > 0) {
                        this.host.canvas.cursorPos = (short)handleNumberKey;
                        GameCanvas.inputPending = false;
                        GameCanvas.inputActive = false;
                        // The number is stored as the canvas cursorPos and sent after the canvas's
                        // pending action code and text, with "S:1" before the code.
                        serverConnection.handleServerCommand(serverConnection, "S:1" + this.host.canvas.actionCode + "&" + this.host.canvas.actionText + "&" + handleNumberKey);
                        return;
                    }
                    if (handleNumberKey == 0) {
                        GameCanvas.inputPending = false;
                        GameCanvas.inputActive = false;
                    }
                    return;
                }
                dispatch:
                switch (this.type) {
                    case 1:
                    case 18:
                    case 22: {
                        // In a detail view with rewardGiven set, codes 262144 and 131072 act on
                        // the dropped item under the grid cursor, sending one of two commands with
                        // its id (and quantity for 131072), while any other key only moves that
                        // cursor. An empty slot, with itemId 0 or less, leaves the view open.
                        if (GameCanvas.inDetail && GameCanvas.rewardGiven) {
                            if (selectedIndex == 262144 || selectedIndex == 131072) {
                                if (GameCanvas.rewardGiven) {
                                    final int moveGridCursor = this.host.canvas.moveGridCursor(selectedIndex);
                                    final int itemId = this.host.canvas.drops[moveGridCursor].itemId;
                                    final short quantity = this.host.canvas.drops[moveGridCursor].quantity;
                                    if (itemId <= 0) {
                                        return;
                                    }
                                    if (selectedIndex == 262144) {
                                        serverConnection.handleServerCommand(serverConnection, "S:15833&0&2&" + itemId);
                                    }
                                    else {
                                        serverConnection.handleServerCommand(serverConnection, "S:12215&0&1&" + itemId + "&" + quantity);
                                    }
                                }
                                GameCanvas.inDetail = false;
                                GameCanvas.rewardGiven = false;
                                return;
                            }
                            this.host.canvas.moveGridCursor(selectedIndex);
                            return;
                        }
                        switch (selectedIndex) {
                            case 8192:
                                // Both wrap over mainOptions. Without a wrap the method returns at
                                // once; with a wrap break dispatch ends it the same way, so only
                                // codes 131072 and 262144 reach the option call below.
                                if (this.mainOptions.size() > 0 && --this.selectedIndex < 0) {
                                    this.selectedIndex = (byte)(this.mainOptions.size() - 1);
                                    break dispatch;
                                }
                                return;
                            case 16384:
                                if (++this.selectedIndex > this.mainOptions.size() - 1) {
                                    this.selectedIndex = 0;
                                    break dispatch;
                                }
                                return;
                            case 32768:
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = (byte)(this.pageCount - 1);
                                    break dispatch;
                                }
                                return;
                            case 65536:
                                if (++this.cursorIndex > this.pageCount - 1) {
                                    this.cursorIndex = 0;
                                    break dispatch;
                                }
                                return;
                            case 131072:
                                break;
                            case 262144:
                                // With no options, code 262144 runs the screen's own action; the
                                // check below then finds nothing to run.
                                if (this.mainOptions.size() == 0) {
                                    this.runAction(serverConnection, this.action);
                                }
                                break;
                            case 524288:
                                this.runAction(serverConnection, this.action);
                                return;
                            default:
                                return;
                        }
                        // Runs the highlighted option; in type 1 every option except index 1 also
                        // sets waitingResponse.
                        if (this.mainOptions.size() > 0 && this.selectedIndex < this.mainOptions.size()) {
                            this.runAction(serverConnection, ((ListItem)this.mainOptions.elementAt(this.selectedIndex)).action);
                            if (this.type == 1 && this.selectedIndex != 1) {
                                GameCanvas.waitingResponse = true;
                            }
                        }
                        return;
                    }
                    case 2: {
                        // Type 2 scrolls cursorIndex within 0..pageCount-1 without wrapping; a
                        // selection runs the single option or opens an unfiltered popup when there
                        // are several.
                        if (this.subMenuOpen) {
                            this.handleSubmenuKey(serverConnection, selectedIndex);
                            break;
                        }
                        switch (selectedIndex) {
                            case 8192:
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = 0;
                                }
                                break dispatch;
                            case 16384:
                                if (++this.cursorIndex > this.pageCount - 1) {
                                    this.cursorIndex = (byte)(this.pageCount - 1);
                                }
                                break dispatch;
                            case 131072:
                            case 262144:
                                if (this.mainOptions.size() == 1) {
                                    final ListItem listItem = (ListItem)this.mainOptions.elementAt(this.selectedIndex);
                                    this.runAction(serverConnection, "" + listItem.action);
                                    break dispatch;
                                }
                                if (this.mainOptions.size() > 1) {
                                    this.selectItem(0, null);
                                }
                                break dispatch;
                            case 524288:
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            default:
                                break dispatch;
                        }
                    }
                    case 7: {
                        // A number typed after runAction's quantity prompt is sent with the
                        // highlighted popup option and the focused slot's action, then entry ends;
                        // a zero result abandons it.
                        if (GameCanvas.inputPending) {
                            final int handleNumberKey2 = this.host.canvas.handleNumberKey(selectedIndex);
                            if (handleNumberKey2 > 0) {
                                final ListItem listItem4 = (ListItem)this.visibleItems.elementAt(this.selectedIndex);
                                GameCanvas.sender.handleServerCommand(serverConnection, listItem4.action + "&" + MenuScreen2.focusedItem.action + "&" + handleNumberKey2);
                                GameCanvas.inputPending = false;
                                return;
                            }
                            if (handleNumberKey2 == 0) {
                                GameCanvas.inputPending = false;
                            }
                            return;
                        }
                        if (this.subMenuOpen) {
                            this.handleSubmenuKey(serverConnection, selectedIndex);
                            return;
                        }
                        // Copies the grid position to the canvas before the move, so the canvas
                        // holds the position from before this key.
                        this.host.canvas.menuCursor = (byte)(this.cursorIndex - 3);
                        this.host.canvas.listCursor = this.columnIndex;
                        final int columns = this.host.canvas.dataManager.gridColumns;
                        // Grid rows rounded up: 10 slots in 4 columns give 3 rows, so cursorIndex
                        // runs 0..5 with rows 3..5 holding the grid. max is the page height in
                        // rows, at least 6.
                        final int n8 = this.totalSlots / columns + ((this.totalSlots % columns > 0) ? 1 : 0);
                        final int max = Math.max(6, n8);
                        switch (selectedIndex) {
                            case 8192: {
                                if (--this.cursorIndex < 0) {
                                    // Wrapping up from row 0 lands on the last grid row, n8+2.
                                    this.cursorIndex = (byte)(n8 + 3 - 1);
                                }
                                if (this.cursorIndex == 2) {
                                    this.columnIndex = 0;
                                }
                                if (this.cursorIndex == n8 + 3) {
                                    GameCanvas.hasEvent = false;
                                }
                                // On the last grid row a column past the final slot is pulled back
                                // to it: with 10 slots, 4 columns and cursorIndex 5, column 3
                                // would be slot 11, so the column becomes 10-8-1 = 1.
                                if (this.cursorIndex == n8 + 2 && (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 16384: {
                                // Past the last grid row the cursor returns to row 0, or on small
                                // screens to row 3, the first grid row.
                                if (++this.cursorIndex > n8 + 3 - 1) {
                                    this.cursorIndex = 0;
                                    if (GameCanvas.isSmallScreen()) {
                                        this.cursorIndex = 3;
                                    }
                                }
                                // Entering row 0 or the first grid row starts at column 0.
                                if (this.cursorIndex == 0) {
                                    this.columnIndex = 0;
                                }
                                if (this.cursorIndex == n8 + 3) {
                                    GameCanvas.hasEvent = false;
                                }
                                if (this.cursorIndex == 3) {
                                    this.columnIndex = 0;
                                }
                                if (this.cursorIndex == n8 + 2 && (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 32768: {
                                // Fixed-slot rows have four columns, grid rows gridColumns, and
                                // both wrap.
                                if (this.cursorIndex < 3) {
                                    if (--this.columnIndex < 0) {
                                        this.columnIndex = 3;
                                    }
                                }
                                else if (--this.columnIndex < 0) {
                                    this.columnIndex = (byte)(this.host.canvas.dataManager.gridColumns - 1);
                                }
                                if (this.cursorIndex == n8 + 2 && (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 65536: {
                                if (this.cursorIndex < 3) {
                                    if (++this.columnIndex > 3) {
                                        this.columnIndex = 0;
                                    }
                                }
                                else if (++this.columnIndex > this.host.canvas.dataManager.gridColumns - 1) {
                                    this.columnIndex = 0;
                                }
                                // Moving right past the last filled slot of the last row wraps to
                                // column 0.
                                if (this.cursorIndex == n8 + 2 && (this.cursorIndex - 3) * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = 0;
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 131072:
                            case 262144: {
                                // the first three rows hold the fixed slots, the grid slots follow from index 12
                                if (this.cursorIndex < 3) {
                                    // Row 1 column 2 is fixed slot 5, and column 3 of row 2 is
                                    // slot 11.
                                    final int n15 = (this.columnIndex < 3) ? (3 * this.cursorIndex + this.columnIndex) : (9 + this.cursorIndex);
                                    this.onItemAction(serverConnection, n15, (ListItem)this.subItems.elementAt(n15));
                                    break dispatch;
                                }
                                // Grid slots add the page offset: with 4 columns, page height 6,
                                // page 1, row 4 and column 1 the position is 4*1+1+4*6*1 = 29,
                                // which is subItems index 41.
                                if (this.cursorIndex > 2 && this.host.canvas.dataManager.gridColumns * (this.cursorIndex - 3) + this.columnIndex + this.host.canvas.dataManager.gridColumns * max * this.pageIndex < this.totalSlots) {
                                    final int n16 = 12 + this.host.canvas.dataManager.gridColumns * (this.cursorIndex - 3) + this.columnIndex + this.host.canvas.dataManager.gridColumns * max * this.pageIndex;
                                    this.onItemAction(serverConnection, n16, (ListItem)this.subItems.elementAt(n16));
                                    break dispatch;
                                }
                                break;
                            }
                            case 524288: {
                                this.runAction(serverConnection, this.action);
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    case 8: {
                        // In type 8, code 131072 with cursorIndex -1 steps selectedIndex through
                        // pageCount values and wraps to 0.
                        if (this.cursorIndex == -1 && selectedIndex == 131072 && ++this.selectedIndex > this.pageCount - 1) {
                            this.selectedIndex = 0;
                        }
                        switch (selectedIndex) {
                            case 8192: {
                                // The cursor cycles -1, 0, …, size-1 and back to -1.
                                if (--this.cursorIndex < -1) {
                                    this.cursorIndex = (byte)(this.mainOptions.size() - 1);
                                }
                                break dispatch;
                            }
                            case 16384: {
                                if (++this.cursorIndex >= this.mainOptions.size()) {
                                    this.cursorIndex = -1;
                                }
                                break dispatch;
                            }
                            case 131072:
                            case 262144: {
                                // A selection with the cursor at -1 does nothing.
                                if (this.cursorIndex != -1) {
                                    final ListItem listItem6 = (ListItem)this.mainOptions.elementAt(this.cursorIndex);
                                    this.runAction(serverConnection, listItem6.action);
                                }
                                break dispatch;
                            }
                            case 524288: {
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            }
                            default:
                                break dispatch;
                        }
                    }
                    case 19:
                    case 26: {
                        if (this.subMenuOpen) {
                            this.handleSubmenuKey(serverConnection, selectedIndex);
                            return;
                        }
                        // Scrollable rows are the wrapped body lines plus the entries; visibleRows
                        // is how many fit on screen.
                        final int length = this.subItems.size() + this.wrappedLines.length;
                        final byte visibleRows = this.host.canvas.dataManager.listRows;
                        switch (selectedIndex) {
                            case 8192: {
                                // Type 26 uses pageIndex as the selected entry and wraps it; type
                                // 19 uses it as a scroll offset stopped at 0.
                                if (this.type == 26) {
                                    if (--this.pageIndex < 0) {
                                        this.pageIndex = (byte)(this.subItems.size() - 1);
                                    }
                                    break dispatch;
                                }
                                if (--this.pageIndex < 0) {
                                    this.pageIndex = 0;
                                }
                                break dispatch;
                            }
                            case 16384: {
                                // Type 19 scrolls only while the content exceeds the view, up to
                                // length-visibleRows: 10 rows in a 4-row view stop at offset 6.
                                // Otherwise pageIndex cycles through the entries.
                                if (this.type != 26 && length > visibleRows) {
                                    ++this.pageIndex;
                                    if (this.pageIndex > length - visibleRows) {
                                        this.pageIndex = (byte)(length - visibleRows);
                                        if (this.pageIndex < 0) {
                                            this.pageIndex = 0;
                                        }
                                    }
                                    break dispatch;
                                }
                                if (++this.pageIndex > this.subItems.size() - 1) {
                                    this.pageIndex = 0;
                                }
                                break dispatch;
                            }
                            case 32768: {
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = (byte)(this.pageCount - 1);
                                }
                                break dispatch;
                            }
                            case 65536: {
                                if (++this.cursorIndex > this.pageCount - 1) {
                                    this.cursorIndex = 0;
                                }
                                break dispatch;
                            }
                            // Type 26 sends leftAction and the selected entry's action under a
                            // fixed command prefix when leftAction is non-empty.
                            case 131072: {
                                if (this.type == 26) {
                                    if (this.subItems.size() > this.pageIndex) {
                                        MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.pageIndex);
                                        if (MenuScreen2.focusedItem != null && !this.leftAction.equals("")) {
                                            this.runAction(serverConnection, "S:14100&2&" + this.leftAction + "&" + MenuScreen2.focusedItem.action);
                                        }
                                    }
                                    break dispatch;
                                }
                                // Maps the scroll offset to an entry: with 5 body lines, offset 0
                                // and 4 visible rows it is 5-0-3 = 2; when everything fits, the
                                // offset itself is used. An index outside the entries sends
                                // nothing.
                                int pageIndex = this.wrappedLines.length - this.pageIndex - (visibleRows - 1);
                                if (length <= visibleRows) {
                                    pageIndex = this.pageIndex;
                                }
                                if (this.subItems.size() > 0 && pageIndex >= 0 && pageIndex < this.subItems.size()) {
                                    final ListItem listItem2 = (ListItem)this.subItems.elementAt(pageIndex);
                                    GameCanvas.sender.handleServerCommand(serverConnection, "S:12215&" + listItem2.action);
                                }
                                break dispatch;
                            }
                            case 262144: {
                                if (this.mainOptions.size() == 1) {
                                    final ListItem listItem3 = (ListItem)this.mainOptions.elementAt(this.selectedIndex);
                                    String d = listItem3.action;
                                    // Characters 3 to 6 hold the command code after "S:1", so an
                                    // action starting "S:12703" gets the first entry's action
                                    // appended.
                                    if (Integer.parseInt(d.substring(3, 7)) == 2703 && this.subItems.size() > 0) {
                                        d = d + "&" + ((ListItem)this.subItems.elementAt(0)).action;
                                    }
                                    GameCanvas.sender.handleServerCommand(serverConnection, d);
                                    break dispatch;
                                }
                                if (this.mainOptions.size() > 1) {
                                    if (this.type == 26) {
                                        // Several options open a popup: filtered by the selected
                                        // entry's flags in type 26, unfiltered with index -1 in
                                        // type 19.
                                        this.selectItem(this.pageIndex, (ListItem)this.subItems.elementAt(this.pageIndex));
                                        break dispatch;
                                    }
                                    this.selectItem(-1, null);
                                    break dispatch;
                                }
                                // With no options the screen's own action runs.
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            }
                            case 524288: {
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            }
                            default:
                                break dispatch;
                        }
                    }
                    case 20: {
                        // Type 20 is a scrolling text list handled by scrollList.
                        this.scrollList(serverConnection, selectedIndex);
                        return;
                    }
                    case 21: {
                        if (this.subMenuOpen) {
                            this.handleSubmenuKey(serverConnection, selectedIndex);
                            return;
                        }
                        this.host.canvas.menuCursor = this.cursorIndex;
                        this.host.canvas.listCursor = this.columnIndex;
                        // Type 21 rows round up like type 7, but the grid starts at row 0 and
                        // spans at least 3 rows; the slot index is column + row*gridColumns.
                        final int max2 = Math.max(3, this.totalSlots / this.host.canvas.dataManager.gridColumns + ((this.totalSlots % this.host.canvas.dataManager.gridColumns > 0) ? 1 : 0));
                        switch (selectedIndex) {
                            case 8192: {
                                GameCanvas.cursorTimer = 30;
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = (byte)(max2 - 1);
                                }
                                // Same last-row clamp as type 7: with 10 slots and 4 columns, row
                                // 2 column 3 becomes column 1.
                                if (this.cursorIndex == max2 - 1 && this.cursorIndex * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - this.cursorIndex * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                break dispatch;
                            }
                            case 16384: {
                                GameCanvas.cursorTimer = 30;
                                if (++this.cursorIndex >= max2) {
                                    this.cursorIndex = 0;
                                }
                                if (this.cursorIndex == max2 - 1 && this.cursorIndex * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - this.cursorIndex * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                break dispatch;
                            }
                            case 32768: {
                                GameCanvas.cursorTimer = 30;
                                if (--this.columnIndex < 0) {
                                    this.columnIndex = (byte)(this.host.canvas.dataManager.gridColumns - 1);
                                }
                                if (this.cursorIndex == max2 - 1 && this.cursorIndex * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = (byte)(this.totalSlots - this.cursorIndex * this.host.canvas.dataManager.gridColumns - 1);
                                }
                                break dispatch;
                            }
                            case 65536: {
                                GameCanvas.cursorTimer = 30;
                                if (++this.columnIndex > this.host.canvas.dataManager.gridColumns - 1) {
                                    this.columnIndex = 0;
                                }
                                if (this.cursorIndex == max2 - 1 && this.cursorIndex * this.host.canvas.dataManager.gridColumns + this.columnIndex >= this.totalSlots) {
                                    this.columnIndex = 0;
                                }
                                break dispatch;
                            }
                            case 131072:
                            case 262144: {
                                // A selection opens the popup for that slot filtered by its flags;
                                // selectedOption keeps the slot index for runAction's map
                                // commands.
                                final int n16 = this.columnIndex + this.cursorIndex * this.host.canvas.dataManager.gridColumns;
                                if (n16 < this.subItems.size()) {
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(n16);
                                    this.selectItem(n16, MenuScreen2.focusedItem);
                                }
                                break dispatch;
                            }
                            case 524288: {
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            }
                            default:
                                break dispatch;
                        }
                    }
                    case 23: {
                        switch (selectedIndex) {
                            case 8192: {
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = 0;
                                }
                                if (this.cursorIndex == 2) {
                                    this.columnIndex = 0;
                                }
                                this.pageIndex = (byte)(this.cursorIndex - 3);
                                if (this.pageIndex < 0) {
                                    this.pageIndex = 0;
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 16384: {
                                // Type 23 rows stop at pageCount+3 without wrapping; from row 3 on
                                // pageIndex follows row-3, kept within 0..pageCount-1.
                                if (++this.cursorIndex > this.pageCount + 3) {
                                    this.cursorIndex = (byte)(this.pageCount + 3);
                                }
                                if (this.cursorIndex == 0) {
                                    this.columnIndex = 0;
                                }
                                this.pageIndex = (byte)(this.cursorIndex - 3);
                                if (this.pageIndex < 0) {
                                    this.pageIndex = 0;
                                }
                                if (this.pageIndex > this.pageCount - 1) {
                                    this.pageIndex = (byte)(this.pageCount - 1);
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 32768: {
                                // Only the three fixed-slot rows have columns, four each.
                                if (this.cursorIndex < 3 && --this.columnIndex < 0) {
                                    this.columnIndex = 3;
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 65536: {
                                if (this.cursorIndex < 3 && ++this.columnIndex > 3) {
                                    this.columnIndex = 0;
                                }
                                GameCanvas.cursorTimer = 30;
                                break dispatch;
                            }
                            case 131072:
                            case 262144: {
                                // The first option is the slot command. It runs for a slot with a
                                // non-zero iconIndex and non-empty text; a slot with an icon but
                                // empty text runs the screen's own action, and slots without an
                                // icon do nothing.
                                final ListItem listItem = (ListItem)this.mainOptions.elementAt(0);
                                if (this.cursorIndex < 3) {
                                    int n3;
                                    if (this.columnIndex < 3) {
                                        n3 = 3 * this.cursorIndex + this.columnIndex;
                                    }
                                    else {
                                        n3 = 9 + this.cursorIndex;
                                    }
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(n3);
                                    if (MenuScreen2.focusedItem.iconIndex != 0) {
                                        if (!MenuScreen2.focusedItem.text.equals("")) {
                                            this.runAction(serverConnection, listItem.action);
                                            break dispatch;
                                        }
                                        this.runAction(serverConnection, this.action);
                                    }
                                }
                                break dispatch;
                            }
                            case 524288: {
                                this.runAction(serverConnection, this.action);
                                break dispatch;
                            }
                            default:
                                break dispatch;
                        }
                    }
                    default: {
                        // Detail grid: any code other than 262144 and 131072 moves the grid
                        // cursor. Those two send the command for whichever mode flag
                        // handleSubmenuKey set, with the focused entry, the item under the cursor
                        // and the canvas cursorPos, then clear the view and all mode flags; an
                        // empty slot leaves view and flags as they are.
                        if (GameCanvas.inDetail) {
                            if (selectedIndex != 262144 && selectedIndex != 131072) {
                                this.host.canvas.moveGridCursor(selectedIndex);
                                break dispatch;
                            }
                            if (GameCanvas.isSelecting) {
                                final int itemId = this.host.canvas.drops[this.host.canvas.moveGridCursor(selectedIndex)].itemId;
                                if (itemId <= 0) {
                                    break dispatch;
                                }
                                serverConnection.handleServerCommand(serverConnection, "S:14508&" + MenuScreen2.focusedItem.action + "&" + itemId + "&" + this.host.canvas.cursorPos);
                            }
                            else if (GameCanvas.isPaused) {
                                final int itemId = this.host.canvas.drops[this.host.canvas.moveGridCursor(selectedIndex)].itemId;
                                if (itemId <= 0) {
                                    break dispatch;
                                }
                                serverConnection.handleServerCommand(serverConnection, "S:14499&0&" + MenuScreen2.focusedItem.action + "&" + itemId + "&" + this.host.canvas.cursorPos);
                            }
                            else if (GameCanvas.autoSave) {
                                final int itemId = this.host.canvas.drops[this.host.canvas.moveGridCursor(selectedIndex)].itemId;
                                if (itemId <= 0) {
                                    break dispatch;
                                }
                                serverConnection.handleServerCommand(serverConnection, "S:14402&0&" + MenuScreen2.focusedItem.action + "&" + itemId + "&" + this.host.canvas.cursorPos);
                            }
                            GameCanvas.inDetail = false;
                            GameCanvas.inputPending = false;
                            GameCanvas.isSelecting = false;
                            GameCanvas.isPaused = false;
                            GameCanvas.autoSave = false;
                            return;
                        }
                        // For titles with this prefix, keys go to the canvas's handleConfirmKey
                        // while inputActive is set.
                        if (this.title.trim().startsWith("\u79bb\u7ebf\u6302\u673a") && GameCanvas.inputActive) {
                            this.host.canvas.handleConfirmKey(selectedIndex);
                            return;
                        }
                        if (this.subMenuOpen) {
                            this.handleSubmenuKey(serverConnection, selectedIndex);
                            return;
                        }
                        this.scrollOffset = -10;
                        switch (selectedIndex) {
                            case 8192: {
                                // Navigation wraps over subItems; with no entries the cursor stays
                                // at 0.
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = (byte)(this.subItems.size() - 1);
                                }
                                if (this.cursorIndex < 0) {
                                    this.cursorIndex = 0;
                                    return;
                                }
                                break;
                            }
                            case 16384: {
                                if (++this.cursorIndex >= this.subItems.size()) {
                                    this.cursorIndex = 0;
                                    return;
                                }
                                break;
                            }
                            case 131072:
                            case 262144: {
                                // A selection first records the entry by title: for titles
                                // starting with targetMenuTitles[0] its label becomes
                                // Settings.chatTarget, and for the two exact titles with a single
                                // option its label fills chatFields[1].
                                if (!this.title.trim().equals("\u5468\u56f4\u73a9\u5bb6") && !this.title.trim().equals("\u597d\u53cb")) {
                                    if (this.title.startsWith(GameStrings.targetMenuTitles[0])) {
                                        MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                        Settings.chatTarget = this.extractLabel(MenuScreen2.focusedItem.text);
                                    }
                                }
                                else if (this.mainOptions.size() == 1) {
                                    if (this.cursorIndex >= this.subItems.size()) {
                                        break;
                                    }
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                    final String extractLabel = this.extractLabel(MenuScreen2.focusedItem.text);
                                    if (extractLabel == null) {
                                        break;
                                    }
                                    this.host.canvas.chatFields[1] = extractLabel;
                                }
                                // For the two fixed title prefixes the popup shows only the last
                                // option and opens unless there are entries and exactly one
                                // option; with no entries the popup gets a one-line size and
                                // nothing else runs.
                                if (this.title.trim().startsWith("\u597d\u53cb") || this.title.trim().startsWith("\u9ed1\u540d\u5355")) {
                                    this.visibleItems.removeAllElements();
                                    this.visibleItems.addElement(this.mainOptions.lastElement());
                                    if (this.subItems.size() != 0 && this.mainOptions.size() == 1) {
                                        this.subMenuOpen = false;
                                    }
                                    else {
                                        this.subMenuOpen = true;
                                    }
                                    if (this.cursorIndex >= this.subItems.size() && this.subItems.size() == 0) {
                                        this.menuWidth = (short)(6 * GameCanvas.charWidth);
                                        this.menuHeight = (short)(GameCanvas.lineHeight + 4);
                                        return;
                                    }
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                }
                                // For this title the chosen entry's action is stored as the canvas
                                // accountName.
                                if (this.title.trim().startsWith("\u9884\u8bbe\u8bed\u53e5") && !this.subItems.isEmpty()) {
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                    this.host.canvas.accountName = MenuScreen2.focusedItem.action;
                                }
                                // Several options open a popup filtered by the entry's flags; a
                                // single option runs directly when the entry has a non-empty
                                // action.
                                if (this.mainOptions.size() > 1 && this.cursorIndex >= 0 && this.cursorIndex < this.subItems.size()) {
                                    final ListItem listItem5 = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                    this.selectItem(this.cursorIndex, listItem5);
                                    return;
                                }
                                if (this.mainOptions.size() == 1) {
                                    if (this.cursorIndex >= 0 && this.cursorIndex < this.subItems.size()) {
                                        MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                                        if (!MenuScreen2.focusedItem.action.equals("")) {
                                            this.runAction(serverConnection, ((ListItem)this.mainOptions.elementAt(0)).action);
                                            return;
                                        }
                                    }
                                    else if ((MenuScreen2.focusedItem == null || (MenuScreen2.focusedItem.flags & 1) > 0) && !this.title.trim().startsWith(this.labels[this.host.currentIndex])) {
                                        this.runAction(serverConnection, ((ListItem)this.mainOptions.elementAt(0)).action);
                                        return;
                                    }
                                }
                                break;
                            }
                            case 524288: {
                                // Types 16 and 3 set closeRequested; any overlay is hidden and the
                                // screen's own action runs with no option selected.
                                if (this.type == 16 || this.type == 3) {
                                    GameCanvas.closeRequested = true;
                                }
                                if (GameCanvas.overlayVisible) {
                                    GameCanvas.overlayVisible = false;
                                }
                                this.selectedIndex = -1;
                                this.runAction(serverConnection, this.action);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                }
                return;
        }
    }
    
    /**
     * Handles a selection on a type-7 slot in one of three modes. While mapOpen is set it queues a
     * token for the slot's item in the chat input. While hasEvent is set it asks the server to
     * move from lastSelectedPos to the cursor slot. Otherwise it opens the option popup for the
     * slot.
     */
    private void onItemAction(final ServerConnection serverConnection, int n, final ListItem listItem) {
        if (GameCanvas.mapOpen) {
            if (listItem.action.length() > 0) {
                // The token is "{#", iconSet, iconIndex as two digits, the label, '^', the action
                // up to its first '&' and '}'; iconIndex 5 is written as "05".
                final String s = "{" + "#" + listItem.iconSet + ((listItem.iconIndex < 10) ? ("0" + listItem.iconIndex) : ("" + listItem.iconIndex));
                final String substring = listItem.action.substring(0, listItem.action.indexOf('&'));
                final String string = s + this.extractLabel(listItem.text) + '^' + substring + '}';
                // Length budget: the input length plus 10 per queued token plus this token must
                // stay under 100, e.g. 40 + 2*10 + 14 = 74 passes. The token waits in nameQueue
                // while "/-1" is appended to the input buffer.
                if (listItem.action.length() != 0 && this.host.canvas.chatPanel.inputBuffer.length() + GameCanvas.nameQueue.size() * 10 + string.length() < 100) {
                    GameCanvas.nameQueue.addElement(string);
                    final ChatPanel chatPanel = this.host.canvas.chatPanel;
                    chatPanel.inputBuffer = chatPanel.inputBuffer + "/-1";
                }
            }
            this.host.canvas.chatPanel.trimInput();
            return;
        }
        if (GameCanvas.hasEvent) {
            // The target is the grid position without the page offset; nothing is sent for a fixed
            // slot, a position past the last slot, or the source slot itself. hasEvent is not
            // cleared here.
            final int n2 = this.host.canvas.dataManager.gridColumns * (this.cursorIndex - 3) + this.columnIndex;
            if (this.cursorIndex > 2 && n2 < this.totalSlots && this.lastSelectedPos != n2) {
                n = this.lastSelectedPos;
                GameCanvas.sender.handleServerCommand(serverConnection, "S:12803&" + n + "&" + n2);
            }
            return;
        }
        this.selectItem(n, listItem);
    }
    
    /**
     * Key handling for type 20: code 8192 moves the top line back to no less than 0, code 16384
     * scrolls down while entries exceed one view, 262144 runs a single option, and 524288 runs the
     * screen's own action.
     */
    private void scrollList(final ServerConnection serverConnection, int n) {
        switch (n) {
            case 8192: {
                if (--this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                    return;
                }
                break;
            }
            case 16384: {
                n = 0;
                // Rows per view: the view height less 80 pixels, divided by lineHeight+2; a view
                // height of 248 at lineHeight 12 gives 12 rows.
                final int n2 = (ScreenConstants.VIEW_HEIGHT - 80) / (GameCanvas.lineHeight + 2);
                final int size = this.subItems.size();
                if (size > n2) {
                    ++this.cursorIndex;
                    // The top entry stops at size-rows, e.g. 20 entries in 12 rows stop at 8,
                    // before the wrap adjustment below.
                    if (this.cursorIndex > size - n2) {
                        this.cursorIndex = (byte)(size - n2);
                    }
                    // skip the extra lines taken by wrapped entries
                    for (int i = this.cursorIndex; i < n2 + this.cursorIndex; ++i) {
                        // Each shown entry adds its wrapped line count minus one, so an entry
                        // wrapping to three lines adds 2 to the offset.
                        n += PathFinder.wrapText(((ListItem)this.subItems.elementAt(i)).text, GameCanvas.screenWidth - BaseScreen.marginWidth).length - 1;
                    }
                    this.cursorIndex += (byte)n;
                    return;
                }
                break;
            }
            case 262144: {
                if (this.mainOptions.size() == 1) {
                    this.runAction(serverConnection, ((ListItem)this.mainOptions.elementAt(0)).action);
                    return;
                }
                break;
            }
            case 524288: {
                this.runAction(serverConnection, this.action);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Drives the open popup: codes 8192 and 16384 wrap selectedIndex over visibleItems, 131072 and
     * 262144 close the popup and perform the highlighted option, and 524288 only closes it.
     */
    private void handleSubmenuKey(final ServerConnection serverConnection, final int n) {
        switch (n) {
            case 8192: {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = (byte)(this.visibleItems.size() - 1);
                    return;
                }
                break;
            }
            case 16384: {
                if (++this.selectedIndex >= this.visibleItems.size()) {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            }
            case 131072:
            case 262144: {
                // For this title with three options, either of the first two appends the focused
                // entry's text to chatFields[2] and shows the form; with two options the first one
                // replaces chatFields[2]. An entry whose text equals the fixed string adds
                // nothing.
                if (this.title.trim().equals("\u9884\u8bbe\u8bed\u53e5")) {
                    if (this.mainOptions.size() == 3) {
                        if (this.selectedIndex == 1 || this.selectedIndex == 0) {
                            String c2;
                            if ((c2 = MenuScreen2.focusedItem.text).equals("\u81ea\u5b9a\u4e49")) {
                                c2 = "";
                            }
                            final String[] chatFields = this.host.canvas.chatFields;
                            chatFields[2] = chatFields[2] + c2;
                            GameCanvas.setDisplay(ActionScreen.form);
                        }
                    }
                    else if (this.mainOptions.size() == 2 && this.selectedIndex == 0) {
                        String c3;
                        if ((c3 = MenuScreen2.focusedItem.text).equals("\u81ea\u5b9a\u4e49")) {
                            c3 = "";
                        }
                        this.host.canvas.chatFields[2] = "";
                        final String[] chatFields = this.host.canvas.chatFields;
                        chatFields[2] = chatFields[2] + c3;
                        GameCanvas.setDisplay(ActionScreen.form);
                    }
                }
                else if (this.title.trim().equals("\u7075\u5668\u5217\u8868")) {
                    // For this title three specific option actions set isSelecting, isPaused or
                    // autoSave, the modes that onKey's default detail grid reads on its next
                    // selection.
                    final ListItem listItem = (ListItem)this.visibleItems.elementAt(this.selectedIndex);
                    final String c4 = listItem.text;
                    final String d = listItem.action;
                    if (d.equals("S:12214&3")) {
                        GameCanvas.isSelecting = true;
                    }
                    else if (d.equals("S:12214&6")) {
                        GameCanvas.isPaused = true;
                    }
                    else if (d.equals("S:12214&7")) {
                        GameCanvas.autoSave = true;
                    }
                }
                if (this.type == 21) {
                    final byte index = this.selectedIndex;
                }
                this.subMenuOpen = false;
                // The popup is closed before the bounds check, so an index beyond visibleItems
                // just closes it.
                if (this.selectedIndex >= this.visibleItems.size()) {
                    return;
                }
                final ListItem listItem2 = (ListItem)this.visibleItems.elementAt(this.selectedIndex);
                String s = listItem2.action;
                // For this title the second option gets "&27" appended.
                if (this.title.trim().equals("\u67e5\u770b\u804a\u5929\u4fe1\u606f") && this.selectedIndex == 1) {
                    s = s + "&" + 27;
                }
                // A popup opened with index -1 sends the option's raw action without the focused
                // entry; any other popup goes through runAction, which adds it.
                if (this.selectedOption == -1) {
                    GameCanvas.sender.handleServerCommand(serverConnection, s);
                    return;
                }
                this.runAction(serverConnection, s);
                break;
            }
            case 524288: {
                this.subMenuOpen = false;
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Returns true for the list and grid types that keep a cursor, and false for text types 1, 8,
     * 18 and 22 and every other type.
     */
    public final boolean isSelectable() {
        switch (this.type) {
            default:
                return false;
            case 2:
            case 3:
            case 7:
            case 10:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 23:
            case 26:
                return true;
        }
    }
    
    /**
     * Sets the font, then draws the screen through the data manager per type. Type 8 is drawn here
     * as a framed list with a title row, and type 17 also draws a progress bar of usedSlots over
     * totalSlots and refreshes the soft keys on every draw.
     */
    public final void render() {
        GameCanvas.applyFontSize(true);
        // A non-empty leftAction or rightAction makes the status line show a fixed hint.
        if ((this.leftAction != null && !this.leftAction.equals("")) || (this.rightAction != null && !this.rightAction.equals(""))) {
            GameCanvas.instance.statusText = "*/#\u5207\u6362\u6807\u7b7e\u9875";
        }
        switch (this.type) {
            case 1:
                this.host.canvas.dataManager.drawTextScreen(this, true, false);
                return;
            case 2:
                this.host.canvas.dataManager.drawListScreen(this);
                return;
            case 3:
                this.host.canvas.dataManager.drawTitledList(this, this.title);
                return;
            case 7:
                this.host.canvas.dataManager.drawInventory(this);
                return;
            case 8: {
                final Graphics canvasGraphics = GameCanvas.canvasGraphics;
                int n5 = 0;
                int n2 = 0;
                if (!this.title.equals("")) {
                    n2 = 0 + (GameCanvas.lineHeight + 2);
                }
                final ListItem listItem = (ListItem)this.mainOptions.elementAt(0);
                // Frame width is the first option's character count times the row height; height
                // is the option rows plus 4, plus one row for a title. Three options at lineHeight
                // 12 give 46, or 60 with a title.
                final int n3 = listItem.text.length() * (GameCanvas.lineHeight + 2);
                final int n4 = n2 + (this.mainOptions.size() * (GameCanvas.lineHeight + 2) + 4);
                this.host.canvas.dataManager.drawFrame(0, 0, n3, n4, true);
                if (!this.title.equals("")) {
                    BaseScreen.drawText(this.title, 0 + n3 / 2, 2, 17, 0);
                    n5 = 0 + (GameCanvas.lineHeight + 2);
                }
                canvasGraphics.setColor(0);
                for (int i = 0; i < this.mainOptions.size(); ++i) {
                    if (i == this.cursorIndex) {
                        canvasGraphics.setColor(BaseScreen.highlightColor);
                    }
                    final ListItem listItem2 = (ListItem)this.mainOptions.elementAt(i);
                    BaseScreen.drawText(listItem2.text, 0 + n3 / 2, n5 + i * (GameCanvas.lineHeight + 2), 17, 0);
                }
                // A cursor of -1 is moved to 0 after the rows are drawn, so type 8 does not keep
                // the -1 state past a draw.
                if (this.cursorIndex == -1) {
                    this.cursorIndex = 0;
                }
                this.mainOptions.elementAt(this.cursorIndex);
                this.host.canvas.dataManager.drawSelection(2, n5 + (GameCanvas.lineHeight + 2) * this.cursorIndex, n3 - 4);
                return;
            }
            case 10:
                this.host.canvas.dataManager.drawListWithTitle(GameCanvas.canvasGraphics, this, this.text);
                return;
            case 16:
                this.host.canvas.dataManager.drawDetail(this);
                return;
            case 17: {
                final Graphics canvasGraphics2 = GameCanvas.canvasGraphics;
                this.host.canvas.dataManager.drawListWithTitle(canvasGraphics2, this, "");
                BaseScreen.drawText(this.text, 12, 38, 20, 0);
                this.host.canvas.dataManager.drawProgressBar(10, 58, GameCanvas.screenWidth - 20, this.usedSlots, this.totalSlots, (byte) 0, true);
                this.updateSoftKeys(true);
                return;
            }
            case 18:
                this.host.canvas.dataManager.drawTextScreen(this, false, false);
                return;
            case 19:
            case 26:
                this.host.canvas.dataManager.drawTabbedList(this, this.type);
                return;
            case 20:
                this.host.canvas.dataManager.drawScrollText(this);
                return;
            case 21:
                this.host.canvas.dataManager.drawGrid(this);
                return;
            case 22:
                this.host.canvas.dataManager.drawTextScreen(this, false, true);
                return;
            case 23:
                this.host.canvas.dataManager.drawEquipment(this);
                break;
            default:
                break;
        }
    }
    
    /**
     * Executes an action of the form X:payload, where X picks the handler: 'B' passes the payload
     * to platformRequest, 'F' selects another host screen, 'L' runs a local command by number, and
     * 'S' builds and sends a server command. Empty strings and strings without ':' at index 1 do
     * nothing; any exception resets the canvas state.
     */
    private void runAction(final ServerConnection serverConnection, String s) {
        try {
            if (s.equals("")) {
                return;
            }
            // Every non-empty action clears the status hint first.
            GameCanvas.instance.statusText = "";
            final char char1 = s.charAt(0);
            if (s.charAt(1) != ':') {
                return;
            }
            switch (char1) {
                case 'B': {
                    try {
                        GameCanvas.gameApp.platformRequest(s.substring(2, s.length()));
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                case 'F': {
                    // "F:0" takes the screen index from the action of the entry under the cursor;
                    // otherwise the text after the first three characters is parsed, so "F:03"
                    // gives 3. Indices outside host.screens are ignored.
                    final int n = s.equals("F:0") ? Integer.parseInt(((ListItem)this.subItems.elementAt(this.cursorIndex)).action)
                            : Integer.parseInt(s.substring("F:0".length(), s.length()));
                    new StringBuffer().append("\u672c\u5730\u8df3: ").append(n).toString();
                    GameCanvas.onIdle();
                    if (n >= 0 && n < this.host.screens.size()) {
                        this.host.currentIndex = (byte)n;
                        return;
                    }
                    return;
                }
                case 'L': {
                    // The rest of the string is the local command number; numbers without a case
                    // go to the canvas's handleLocalCommand.
                    final int code = Integer.parseInt(s.substring(2, s.length()));
                    switch (code) {
                        case 4: {
                            GameCanvas.sessionActive = false;
                            this.host.canvas.resetState();
                            return;
                        }
                        case 24: {
                            // With dialogOpen set this only resets state; otherwise screen mode 24
                            // is set.
                            if (GameCanvas.dialogOpen) {
                                this.host.canvas.resetState();
                                return;
                            }
                            GameCanvas.setScreenMode(24);
                            return;
                        }
                        case 27: {
                            if (MenuScreen2.focusedItem == null) {
                                return;
                            }
                            // Opens chat input for the focused entry; without one it does nothing.
                            this.host.canvas.chatPanel.setInput((byte)1, MenuScreen2.focusedItem.action, true);
                            return;
                        }
                        case 33: {
                            this.host.canvas.openMenu((byte)1);
                            return;
                        }
                        case 34: {
                            this.host.canvas.openMenu((byte)2);
                            return;
                        }
                        case 36: {
                            String s3 = "";
                            // The label of the entry under the cursor, or an empty string when the
                            // cursor is past the entries, goes to the contact dialog; the flag is
                            // true for the two fixed title prefixes.
                            if (this.subItems.size() > this.cursorIndex) {
                                s3 = this.extractLabel(((ListItem)this.subItems.elementAt(this.cursorIndex)).text);
                            }
                            if (!this.title.trim().startsWith("\u597d\u53cb") && !this.title.trim().startsWith("\u9ed1\u540d\u5355")) {
                                this.host.canvas.openContactDialog(s3, false);
                                return;
                            }
                            this.host.canvas.openContactDialog(s3, true);
                            return;
                        }
                        case 52: {
                            this.host.canvas.openMenu((byte)20);
                            return;
                        }
                        case 70: {
                            System.out.println("UIFrame 1780");
                            GameCanvas.goldInputMode = true;
                            GameCanvas.instance.openInputDialog("\u8bf7\u8f93\u5165\u4f60\u8981\u8d2d\u4e70\u7684\u9ec4\u91d1\u6570\u91cf(1Q\u5e01=100\u9ec4\u91d1):", "", 1000);
                            return;
                        }
                        case 71: {
                            final String d = MenuScreen2.focusedItem.action;
                            GameApp.startPayment();
                            return;
                        }
                        case 72: {
                            final String d = MenuScreen2.focusedItem.action;
                            GameApp.stopPayment();
                            GameCanvas.instance.resetState();
                            return;
                        }
                        case 73: {
                            return;
                        }
                        case 119: {
                            this.host.canvas.openMenu((byte)0);
                            return;
                        }
                        case 120: {
                            this.host.canvas.openMenu((byte)11);
                            return;
                        }
                        case 123: {
                            final ListItem listItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                            this.host.canvas.showItemDetail(listItem.action);
                            return;
                        }
                        case 150: {
                            MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt(this.cursorIndex);
                            this.host.canvas.showTextDetail(MenuScreen2.focusedItem.text);
                            return;
                        }
                        case 210:
                        case 213: {
                            // Code 213 opens menu 37, code 210 menu 15.
                            this.host.canvas.openMenu((code == 213) ? (byte)37 : (byte)15);
                            return;
                        }
                        case 211:
                        case 212: {
                            final int index = MenuScreen2.focusedItem.action.indexOf('&');
                            // In the type-21 grid the slot chosen by selectItem holds a map id,
                            // optionally followed by '&' and a position for the canvas cursor:
                            // "12&7" gives mapId 12 and cursorPos 7.
                            if (this.type == 21) {
                                final ListItem selected = (ListItem)this.subItems.elementAt(this.selectedOption);
                                final int index2 = selected.action.indexOf('&');
                                if (index2 == -1) {
                                    GameCanvas.mapId = Integer.parseInt(selected.action);
                                }
                                else {
                                    GameCanvas.mapId = Integer.parseInt(selected.action.substring(0, index2));
                                    GameCanvas.instance.cursorPos = (short)Integer.parseInt(selected.action.substring(index2 + 1));
                                }
                                this.savedSelection[0] = (byte)this.selectedOption;
                            }
                            else {
                                // Elsewhere the part of the focused action after '&' is looked up
                                // among the entries; a match records the option and entry index
                                // and opens the menu at once, without a request.
                                if (index != -1) {
                                    final String substring = MenuScreen2.focusedItem.action.substring(index + 1);
                                    for (byte b = 0; b < this.subItems.size(); ++b) {
                                        if (((ListItem)this.subItems.elementAt(b)).action.equals(substring)) {
                                            this.savedSelection[0] = (byte)this.selectedOption;
                                            this.savedSelection[1] = b;
                                            this.host.canvas.openMenu((code == 211) ? (byte)16 : (byte)36);
                                            return;
                                        }
                                    }
                                }
                                this.savedSelection[0] = (byte)this.selectedOption;
                                // Without a match the server is asked with the type, the focused
                                // action before any '&' and the option index, and slot 1 is set to
                                // -1 to mark that no local entry was found.
                                GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:13460&0&" + this.type + "&" + (index == -1 ? MenuScreen2.focusedItem.action : MenuScreen2.focusedItem.action.substring(0, index)) + "&" + this.selectedOption);
                                this.savedSelection[1] = -1;
                            }
                            this.host.canvas.openMenu((code == 211) ? (byte)16 : (byte)36);
                            return;
                        }
                        case 251: {
                            // Opens menu 22 plus the cursor row.
                            this.host.canvas.openMenu((byte)(22 + this.cursorIndex));
                            return;
                        }
                        case 260: {
                            this.host.canvas.openContactDialog("", true);
                            return;
                        }
                        default: {
                            // For titles starting with targetMenuTitles[0], local command 1 also
                            // resets the game before the canvas handles it.
                            if (this.title.startsWith(GameStrings.targetMenuTitles[0]) && code == 1) {
                                GameCanvas.resetGame();
                            }
                            this.host.canvas.handleLocalCommand(code);
                            return;
                        }
                    }
                }
                case 'S': {
                    // Commands with '0' right after "S:" are sent unchanged, skipping all assembly
                    // below.
                    if (s.charAt(2) == '0') {
                        GameCanvas.sender.handleServerCommand(serverConnection, s);
                        return;
                    }
                    if (!s.startsWith("S:13516")) {
                        // S:12210 puts the canvas grid cursor back at the start. S:14400&0 is
                        // refused with a message when the grid model marks the animation player's
                        // tile, world position divided by the tile unit size, as not walkable.
                        if (s.startsWith("S:12210")) {
                            this.host.canvas.menuCursor = 0;
                            this.host.canvas.listCursor = 0;
                        }
                        else if (s.startsWith("S:14400&0") && !GameCanvas.gridModel.isWalkable(GameCanvas.animationPlayer.worldX / TileMap.unitSize, GameCanvas.animationPlayer.worldY / TileMap.unitSize)) {
                            GameCanvas.instance.openScreen("\u6b64\u5730\u7981\u6b62\u4e0b\u9a91!\u8bf7\u79fb\u52a8\u5230\u7a7a\u5730\u518d\u4e0b!", (byte)0);
                            return;
                        }
                    }
                    switch (this.type) {
                        case 3:
                        case 10:
                        case 16:
                        case 17:
                        case 19:
                        case 21: {
                            // List types: the command becomes the highlighted option's action,
                            // taken from mainOptions when the index lies beyond visibleItems,
                            // followed by the focused entry's action and, if the entry has params,
                            // the param at the option's position in mainOptions. With mainOptions
                            // A, B, C and visibleItems A, C, selectedIndex 1 appends params[2].
                            if (this.selectedIndex >= 0) {
                                ListItem listItem;
                                if (this.selectedIndex >= this.visibleItems.size()) {
                                    listItem = (ListItem)this.mainOptions.elementAt(this.selectedIndex);
                                }
                                else {
                                    listItem = (ListItem)this.visibleItems.elementAt(this.selectedIndex);
                                }
                                // Without a focused entry, the one under the cursor is used, or
                                // the first when the cursor is past the end.
                                if (MenuScreen2.focusedItem == null && this.subItems.size() > 0) {
                                    MenuScreen2.focusedItem = (ListItem)this.subItems.elementAt((this.cursorIndex < this.subItems.size()) ? this.cursorIndex : 0);
                                }
                                s = listItem.action;
                                if (MenuScreen2.focusedItem != null) {
                                    // An empty entry action or the marker "DYREQ&" is not
                                    // appended.
                                    if (!MenuScreen2.focusedItem.action.equals("") && !MenuScreen2.focusedItem.action.equals("DYREQ&")) {
                                        s = s + "&" + MenuScreen2.focusedItem.action;
                                    }
                                    if (MenuScreen2.focusedItem.params != null && this.selectedIndex >= 0 && this.selectedIndex < this.visibleItems.size()) {
                                        for (int i = 0; i < this.mainOptions.size(); ++i) {
                                            if (this.mainOptions.elementAt(i).equals(this.visibleItems.elementAt(this.selectedIndex))) {
                                                s = s + "&" + MenuScreen2.focusedItem.params[i];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // For type 10, the code between "S:1" and the first '&' is parsed;
                            // code 2706 gets the screen state's currentValue appended, and an
                            // unparsable code is ignored.
                            if (this.type == 10) {
                                final int start = s.indexOf(":") + 2;
                                final int end = s.indexOf("&");
                                try {
                                    if (Integer.parseInt(s.substring(start, end)) == 2706) {
                                        s = s + "&" + GameCanvas.instance.screenState.currentValue;
                                    }
                                }
                                catch (Exception ex2) {}
                            }
                            // After sending, a numeric focused action is stored as the canvas
                            // accountId; when it is not numeric the method returns early and
                            // waitingResponse stays unset.
                            GameCanvas.sender.handleServerCommand(serverConnection, s);
                            try {
                                this.host.canvas.accountId = Integer.parseInt(MenuScreen2.focusedItem.action);
                                break;
                            }
                            catch (Exception ex3) {
                                return;
                            }
                        }
                        case 7: {
                            // Type 7 slot commands join the highlighted popup option with the
                            // focused slot's action.
                            if (this.selectedIndex >= this.visibleItems.size()) {
                                return;
                            }
                            final ListItem listItem = (ListItem)this.visibleItems.elementAt(this.selectedIndex);
                            // S:12805 on a stack of more than one asks for a quantity, which
                            // onKey's numeric entry sends later; a single item is sent at once
                            // with quantity 1.
                            if (s.startsWith("S:12805")) {
                                final int h = MenuScreen2.focusedItem.count;
                                if (h > 1) {
                                    this.host.canvas.promptQuantity(GameStrings.quantityPromptStrings[0], GameStrings.quantityPromptStrings[1], h);
                                    return;
                                }
                                GameCanvas.sender.handleServerCommand(serverConnection, listItem.action + "&" + MenuScreen2.focusedItem.action + "&" + 1);
                                GameCanvas.waitingResponse = true;
                                return;
                            }
                            // S:12813 asks for a quantity of up to count-1 and sends nothing for a
                            // single item.
                            if (s.startsWith("S:12813")) {
                                final int h2 = MenuScreen2.focusedItem.count;
                                if (h2 > 1) {
                                    this.host.canvas.promptQuantity(GameStrings.splitPromptStrings[0], GameStrings.splitPromptStrings[1], h2 - 1);
                                }
                                return;
                            }
                            // S:12803 only records the source slot, sets hasEvent and closes the
                            // popup; the next slot selection in onItemAction sends the move.
                            if (s.startsWith("S:12803")) {
                                this.lastSelectedPos = (byte)(this.host.canvas.dataManager.gridColumns * (this.cursorIndex - 3) + this.columnIndex);
                                GameCanvas.hasEvent = true;
                                this.subMenuOpen = false;
                                return;
                            }
                            if (s.startsWith("S:12804")) {
                                // S:12804 is sent with a trailing field 0.
                                final String s2 = listItem.action + "&" + 0;
                                GameCanvas.sender.handleServerCommand(serverConnection, s2);
                                return;
                            }
                            s = listItem.action + "&" + MenuScreen2.focusedItem.action;
                            GameCanvas.sender.handleServerCommand(serverConnection, s);
                            break;
                        }
                        case 23: {
                            // Type 23 always sends the first option's action with the focused
                            // slot's action.
                            final ListItem listItem2 = (ListItem)this.mainOptions.elementAt(0);
                            s = listItem2.action + "&" + MenuScreen2.focusedItem.action;
                            GameCanvas.sender.handleServerCommand(serverConnection, s);
                            break;
                        }
                        default: {
                            GameCanvas.sender.handleServerCommand(serverConnection, s);
                            break;
                        }
                    }
                    // Every command except S:12215 sets waitingResponse.
                    if (!s.startsWith("S:12215")) {
                        GameCanvas.waitingResponse = true;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception ex) {
            // A failure anywhere above, such as a bad number or index, prints the trace and resets
            // the canvas state.
            ex.printStackTrace();
            this.host.canvas.resetState();
        }
    }
    
    /**
     * Clears the selection state: focused entry, option index, popup cursor, pageCount, the shared
     * scroll position, the popup list, the page and column, the saved positions and any pending
     * move. The popup stays open when b is false. Type 7 puts the cursor on row 3, its first grid
     * row; other types put it on 0.
     */
    public final void reset(final boolean b) {
        MenuScreen2.focusedItem = null;
        this.selectedOption = 0;
        this.selectedIndex = 0;
        this.pageCount = 0;
        BaseScreen.scrollPos = 0;
        if (b) {
            this.subMenuOpen = false;
        }
        this.visibleItems.removeAllElements();
        this.pageIndex = 0;
        this.columnIndex = 0;
        for (int i = 0; i < this.savedSelection.length; ++i) {
            this.savedSelection[i] = -1;
        }
        GameCanvas.hasEvent = false;
        switch (this.type) {
            case 7: {
                this.cursorIndex = 3;
                GameCanvas.cursorTimer = 30;
                return;
            }
            default: {
                this.cursorIndex = 0;
                return;
            }
        }
    }
    
    static {
        int[] anchors = {20, 24, 17};
        emptyLines = new String[0];
        emptyLabels = new String[0];
    }
}
