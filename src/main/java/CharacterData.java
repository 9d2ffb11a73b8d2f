public final class CharacterData {
    static int selected;

    static int selectedIndex;

    static int selectedTab;

    static int[] addedStats;

    static int[] combatStats;

    static boolean editMode;

    static int[] baseStats;

    static boolean changed;

    static boolean tabLocked;

    static void drawIncrement(int a0, int a1, int a2) {
    }

    static int getBonus(int a0) {
        return 0;
    }

    static void drawPopupFrame(int a0, int a1, int a2, int a3, boolean a4) {
    }
}
