public final class MenuHelper {
    int selectedIndex;

    String[] targetNames;

    byte rowCount;

    byte visibleRows;

    short[] optionIds;

    int scrollTop;

    int[] slotCounts = new int[4];

    short[] itemIds = new short[4];

    short[] itemPrices = new short[4];

    int[] optionChoices = new int[4];

    boolean showHint;

    byte[] slotIcons = new byte[4];

    String[] slotNames = new String[4];

    boolean[] targetEnabled;

    Object getDescription(int a0) {
        return null;
    }

    static void setSelection(short a0) {
    }
}
