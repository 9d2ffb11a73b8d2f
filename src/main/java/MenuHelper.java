public final class MenuHelper {
    int selectedIndex;

    String[] targetNames;

    byte rowCount;

    byte visibleRows;

    short[] targetIds;

    int scrollTop;

    int[] slotCounts = new int[4];

    short[] itemIds = new short[4];

    short[] itemPrices = new short[4];

    int[] optionChoices = new int[4];

    // shows the selected row's hint (getDescription) over the panel; nothing sets it
    boolean showHint;

    byte[] slotIcons = new byte[4];

    String[] slotNames = new String[4];

    boolean[] targetEnabled;

    /** The hint of a row of the panel (MenuScreen.drawAutoHuntPanel): a slot's item (rows -4..-1), a target or an option; "" for the others. */
    String getDescription(int row) {
        // Rows 1..n are the targets and row n + 1 has no hint, so option 0 is row n + 2: with 3
        // targets, row 5.
        int option = row - this.targetNames.length - 2;
        // Rows -4..-1 map to slotNames 0..3; a row below -4 throws.
        if (row < 0) {
            return this.slotNames[row + 4];
        }
        if (row > 0 && row <= this.targetNames.length) {
            return this.targetNames[row - 1];
        }
        // Bounded by the four optionChoices; row 0 and the row after the targets give "".
        return option >= 0 && option < this.optionChoices.length ? GameStrings.autoTaskStrings[option] : "";
    }

    /** Packets 2130/2135 (i16): no line of the client says what the value selects, so nothing is kept of it. */
    static void setSelection(short selection) {
    }
}
