public final class MenuHelper {
    int selectedIndex;

    Object[] targetNames;

    String[] optionNames;

    byte rowCount;

    byte[] extraValues;

    byte visibleRows;

    byte[] itemTypes;

    boolean[] optionFlags;

    short[] optionIds;

    int scrollTop;

    int[] slotCounts;

    short[] itemCounts;

    short[] itemIds;

    String[] itemNames;

    short[] itemPrices;

    int[] optionChoices;

    int scrollIndex;

    boolean showHint;

    byte[] slotIcons;

    int[] slotNames;

    boolean[] targetEnabled;

    Object getDescription(int a0) {
        return null;
    }

    static void setSelection(short a0) {
    }
}
