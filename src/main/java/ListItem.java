import javax.microedition.lcdui.Graphics;

public class ListItem {
    ListItem(byte a0, Object a1, String a2, String a3, int a4, int a5, int a6, int a7) {
    }

    String action;

    String text;

    String title;

    int type;

    String label;

    static int lineHeight;

    String caption;

    String description;

    static String[] emptyValues;

    int count;

    int flags;

    int iconIndex;

    Object[] params;

    Object colorCode;

    Object footerText;

    int kind;

    void refresh(boolean a0) {
    }

    Object extractName(String a0) {
        return null;
    }

    void drawEntry(Graphics a0, String a1, int a2, int a3, int a4) {
    }
}
