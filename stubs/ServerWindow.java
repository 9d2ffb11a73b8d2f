// Part of the game server stand-in (see GameServer): builds packet 2206, a server window
// (client screen 21), in the layout ScreenState.readMenu reads.

import java.util.ArrayList;
import java.util.List;

/**
 * A server window: pages of a type, each with a title, a text, a back action, soft-key
 * options and list items. Actions are "S:1code&..." (sent back as 2206), "L:n" (a local
 * command), "F:0n" (local page n) or "B:url".
 *
 * <pre>
 * new ServerWindow().page(ServerWindow.DIALOG, "Guard", "Halt!").back("")
 *         .option("Pass", "S:1xxxx&1").option("Leave", "S:1xxxx&2").out()
 * </pre>
 */
final class ServerWindow {
    /** A dialog: the text in a box, the options as a list of choices. */
    static final int DIALOG = 18;
    /** A page of scrolling text; the options go on the soft-key menu. */
    static final int TEXT = 2;
    /** A menu: the options as a list the cursor runs over. */
    static final int MENU = 8;
    /** A titled list of items; the text is a caption above it. Each item's action is
     *  appended to the action of the option chosen for it. */
    static final int LIST = 3;

    private static final class Entry {
        final String text;
        final String action;
        final String description;
        int flags = -1;
        int icon;
        int iconSet;
        int count;

        Entry(String text, String action, String description) {
            this.text = text;
            this.action = action;
            this.description = description;
        }
    }

    private static final class Page {
        final int type;
        final String title;
        final String text;
        String back = "";
        final List<Entry> options = new ArrayList<>();
        final List<Entry> items = new ArrayList<>();

        Page(int type, String title, String text) {
            this.type = type;
            this.title = title;
            this.text = text;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private String[] tabs = {};

    /** The tab labels every page shows, one page a tab; '*' and '#' go to the page before and after. */
    ServerWindow tabs(String... labels) {
        tabs = labels;
        return this;
    }

    /** Starts a page; the calls after it fill this page. */
    ServerWindow page(int type, String title, String text) {
        pages.add(new Page(type, title, text));
        return this;
    }

    /** The action of the back (right soft) key; "" = none. */
    ServerWindow back(String action) {
        last().back = action;
        return this;
    }

    ServerWindow option(String text, String action) {
        last().options.add(new Entry(text, action, ""));
        return this;
    }

    ServerWindow item(String text, String action) {
        return item(text, action, "");
    }

    /** A list line; description is the detail some list types show for the focused item. */
    ServerWindow item(String text, String action, String description) {
        last().items.add(new Entry(text, action, description));
        return this;
    }

    /** An item with its options (bit i shows option i), its icon (index, set) and its count. */
    ServerWindow item(String text, String action, String description, int flags, int icon, int iconSet, int count) {
        Entry e = new Entry(text, action, description);
        e.flags = flags;
        e.icon = icon;
        e.iconSet = iconSet;
        e.count = count;
        last().items.add(e);
        return this;
    }

    private Page last() {
        if (pages.isEmpty()) {
            throw new IllegalStateException("page() first");
        }
        return pages.get(pages.size() - 1);
    }

    /** The packet. Items show all options unless given flags; no column headings. */
    GameServer.Out out() {
        int n = pages.size();
        GameServer.Out out = new GameServer.Out(2206).u8(n);
        for (int p = 0; p < n; p++) {
            Page page = pages.get(p);
            out.u8(page.type).utf(page.title).utf(page.text).utf(page.back)
                    // '*' and '#' actions
                    .utf(tabs.length > 0 ? "F:0" + (p + n - 1) % n : "").utf(tabs.length > 0 ? "F:0" + (p + 1) % n : "")
                    .u8(tabs.length);
            for (String tab : tabs) {
                out.utf(tab);
            }
            out.u8(0)                 // column headings
                    .u8(page.options.size());
            for (Entry option : page.options) {
                out.utf(option.text).utf(option.action);
            }
            out.i16(page.items.size());
            for (Entry item : page.items) {
                out.utf(item.text).utf(item.action).utf(item.description)
                        .i32(item.flags)                  // flags: bit i shows option i
                        .u8(item.icon).u8(item.iconSet)   // icon index, icon set
                        .i32(item.count)
                        .u8(0);       // params
            }
        }
        return out;
    }
}
