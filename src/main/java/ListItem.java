/**
 * An entry of a server window (packet 2206): a soft-key option, a list line / item, or,
 * as the superclass of MenuScreen2, a whole page.
 */
public class ListItem {
    // read from packet 9120
    static String[] emptyValues;

    // a page's type (MenuScreen2); 0 for options and items
    byte type;

    // a page's title
    String title;

    // the text: a page's body, an option's name, an item's line
    String text;

    // the renderers in MenuScreen read the text of options and items as label
    String label;

    // "S:..." sent to the server, "F:n" local page, "L:n" local command, "B:url" browser;
    // an item's action is its id, appended to the chosen option's action
    String action;

    // an item's detail text, shown under the list (types 10, 16)
    String description;

    // an item's options: bit i shows option i of the page's soft-key menu
    int flags;

    // an item's icon: icon iconIndex of icon set iconSet (the "#SII" icon code)
    int iconIndex;

    /**
     * Paired with iconIndex.
     */
    int iconSet;

    // an item's stack count
    int count;

    // an item is bound: the lock icon over it (BaseScreen.drawItemIcon's bound)
    boolean bound;

    // an item's level, drawn in its corner (BaseScreen.drawItemIcon's level)
    byte level;

    // the item id of an entry of Hero.bagItems (ServerMessageHandler's key slots); not in 2206
    int itemId;

    // an item's values per option: params[i] is appended to option i's action
    String[] params;

    /**
     * label starts as text, action and description as "" rather than null; params may be null, as
     * Hero.readBag passes.
     */
    ListItem(byte type, String[] params, String title, String text, int flags, int iconIndex, int iconSet, int count) {
        this.type = type;
        this.params = params;
        this.title = title;
        this.text = text;
        this.label = text;
        this.flags = flags;
        this.iconIndex = iconIndex;
        this.iconSet = iconSet;
        this.count = count;
        this.action = "";
        this.description = "";
    }
}
