import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The server window (screen 21): the pages of the last packet 2206 and the page shown.
 */
public final class ScreenState {
    GameCanvas canvas;

    // the page shown, an index into screens; where the pages have labels, the tab selected on their tab bar
    byte currentIndex;

    // appended to the "S:12706" commands of list pages (type 10); nothing sets it
    String currentValue;

    // the pages, MenuScreen2
    Vector screens = new Vector();

    /**
     * Reads a server window (packet 2206) and makes its first page the current one.
     */
    void readMenu(GameCanvas game, DataInputStream in) throws IOException {
        // Packet 2206: u8 pageCount, then per page
        //   u8 type, utf title, utf text, utf action (right soft key / back, "" = none),
        //   utf leftAction ('*'), utf rightAction ('#'),
        //   u8 tabCount, tabCount x utf   (labels: tab names, 0 = no tab bar),
        //   u8 columnCount, columnCount x utf   (wrappedLines: column headings, 0 = none),
        //   u8 optionCount, per option: utf text, utf action,
        //   i16 itemCount, per item: utf text, utf action, utf description, i32 flags
        //     (bit i shows option i), u8 iconIndex, u8 iconSet, i32 count,
        //     u8 paramCount, paramCount x utf   (params[i] is appended to option i's action).
        // Counts are unsigned.
        this.canvas = game;
        Vector pages = new Vector();
        // Counts are unsigned: a byte of 0xC8 gives 200 pages, not -56.
        int pageCount = in.readByte() & 0xFF;
        for (int p = 0; p < pageCount; ++p) {
            // Java evaluates the arguments left to right, so type, title and text are read in
            // stream order.
            MenuScreen2 page = new MenuScreen2(in.readByte(), in.readUTF(), in.readUTF());
            page.action = in.readUTF();
            page.leftAction = in.readUTF();
            page.rightAction = in.readUTF();
            // Labels come before columns, as in the packet, and either one is null when its count
            // is 0.
            page.setLabels(readStrings(in));
            page.setLines(readStrings(in), null);
            int optionCount = in.readByte() & 0xFF;
            for (int i = 0; i < optionCount; ++i) {
                // Options have only a text and an action; the other fields stay 0 or null.
                ListItem option = new ListItem((byte) 0, null, null, in.readUTF(), 0, 0, 0, 0);
                option.action = in.readUTF();
                page.mainOptions.addElement(option);
            }
            // The item count is read as an unsigned short, from 0 to 65535.
            int itemCount = in.readShort() & 0xFFFF;
            for (int i = 0; i < itemCount; ++i) {
                // The fields go into locals first because the stream sends params last but the
                // constructor takes them second.
                String text = in.readUTF();
                String action = in.readUTF();
                String description = in.readUTF();
                int flags = in.readInt();
                int iconIndex = in.readByte() & 0xFF;
                int iconSet = in.readByte() & 0xFF;
                int count = in.readInt();
                String[] params = readStrings(in);
                ListItem item = new ListItem((byte) 0, params, null, text, flags, iconIndex, iconSet, count);
                item.action = action;
                item.description = description;
                page.subItems.addElement(item);
            }
            pages.addElement(page);
        }
        // onEnter runs only after every page is read, and before screens is replaced, so a page
        // that fails to read leaves the old pages shown.
        for (int p = 0; p < pages.size(); ++p) {
            ((MenuScreen2) pages.elementAt(p)).onEnter(this);
        }
        // paint may run meanwhile: the index goes first, the pages when they are ready
        this.currentIndex = 0;
        this.screens = pages;
    }

    // u8 n, n x utf; null when n is 0
    private static String[] readStrings(DataInputStream in) throws IOException {
        int n = in.readByte() & 0xFF;
        // This returns null rather than an empty array, so callers must test for null.
        if (n == 0) {
            return null;
        }
        String[] strings = new String[n];
        for (int i = 0; i < n; ++i) {
            strings[i] = in.readUTF();
        }
        return strings;
    }
}
