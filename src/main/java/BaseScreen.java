import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class BaseScreen {
    static int viewWidth;

    CharacterScreen characterData;

    static byte lineHeight;

    int charHeight_2;

    int gridColumns;

    static byte viewHeight;

    static int highlightColor;

    int contentWidth;

    int screenWidth;

    int[][] neighbors;

    static int iconSize;

    byte listRows;

    int[][] locations;

    int[][] pinPositions;

    int columnCount;

    int screenHeight;

    int sidePanelWidth;

    int footerHeight;

    static int softkeyBarHeight;

    static int anchorFlag;

    static int bottomMargin;

    byte minGridRows;

    int textStyle;

    int buttonHeight;

    static int[] entries;

    static int extraInfo;

    static int headerHeight;

    static int sideMargin;

    int slotRows;

    static int tabBarHeight;

    int[][] barColors;

    static Object[] colorCodes;

    static Object[] colorTable;

    int fontStyle;

    static int marginWidth;

    int sidePanelHeight;

    static int softKeyHeight;

    static int tabBarY;

    static int textOutlineColor;

    int titleHeight;

    static int topMargin;

    static int width;

    int columns;

    int contentTop;

    int cursor;

    int extraRowHeight;

    int labelBarHeight;

    int screenBottom;

    static int scrollPos;

    int slotSize;

    static int tabHeight;

    static int textFont;

    byte visibleRows;

    static int wrapWidth;

    void drawLabelText(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawString(String a0, int a1, int a2, int a3, int a4) {
    }

    static void drawIcon(int a0, int a1, int a2, int a3, int a4) {
    }

    static void drawText(String a0, int a1, int a2, int a3, int a4) {
    }

    static void drawString(String a0, int a1, int a2, int a3) {
    }

    static int getColor(int a0) {
        return 0;
    }

    void setSoftKeys(String a0, String a1) {
    }

    static void drawLabel(String a0, int a1, int a2, int a3, int a4) {
    }

    static int drawLines(String[] a0, int a1, int a2, int a3, int a4) {
        return 0;
    }

    void drawArrow(int a0, int a1, int a2, int a3, Image a4, char a5) {
    }

    int drawBottomBarLine(String a0) {
        return 0;
    }

    void drawInputField(int a0, String a1, String a2, boolean a3) {
    }

    static void drawOutlinedText(String a0, int a1, int a2, int a3, int a4, int a5) {
    }

    static void drawTextAt(String a0, int a1, int a2, int a3) {
    }

    static void drawTextBlock(String a0, int a1, int a2, int a3, int a4) {
    }

    static String getLabel(int a0) {
        return null;
    }

    void tileVertical(Image a0, int a1, int a2, int a3, int a4, boolean a5) {
    }

    void drawItemSlot(int a0, int a1, int a2, int a3, int a4, boolean a5) {
    }

    static void drawLabel(String a0, int a1, int a2, int a3) {
    }

    static void drawSlotFrame(int a0, int a1) {
    }

    void drawStretchedBar(int a0, int a1, int a2, Image a3, Image a4) {
    }

    static void drawItemIcon(int a0, int a1, byte a2, byte a3, int a4, boolean a5, byte a6) {
    }

    void drawParagraph(String a0, int a1, int a2, int a3, int a4) {
    }

    static void drawSlotBackground(int a0, int a1) {
    }

    void drawSlotBox(int a0, int a1) {
    }

    static void drawStringAnchored(String a0, int a1, int a2, int a3, int a4) {
    }

    static void tileHorizontal(Image a0, int a1, int a2, int a3, int a4, boolean a5) {
    }

    static int colorOf(String a0) {
        return 0;
    }

    static void drawBox(int a0, int a1, int a2, int a3) {
    }

    void drawButtonText(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawFrame(int a0, int a1, int a2, int a3) {
    }

    boolean drawFrameAt(int a0) {
        return false;
    }

    void drawIconBox(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6) {
    }

    void drawTextLine(String a0, int a1, int a2, int a3) {
    }

    void drawTextScreen(MenuScreen2 a0, boolean a1, boolean a2) {
    }

    int drawTitleBar(String a0) {
        return 0;
    }

    void drawWrappedLines(String a0, int a1, int a2, int a3, int a4) {
    }

    int resolveTileColor(byte a0) {
        return 0;
    }

    Object colorCode(int a0) {
        return null;
    }

    void drawBarFrame(int a0, int a1, int a2, int a3) {
    }

    void drawCaption(int a0, int a1, int a2, int a3) {
    }

    static void drawChar(char a0, int a1, int a2, int a3) {
    }

    void drawCursor(int a0, int a1) {
    }

    void drawFocusFrame(int a0, int a1, int a2, int a3) {
    }

    void drawGauge(int a0, int a1, int a2, Object a3, Object a4, byte a5, boolean a6) {
    }

    void drawPanel(Graphics a0, MenuScreen2 a1, String a2) {
    }

    int drawProgressBar(int a0, int a1, int a2, int a3, boolean a4) {
        return 0;
    }

    static byte drawScrollText(int a0, int a1, int a2, String[] a3, byte a4, int a5) {
        return 0;
    }

    int drawScrollableList(int a0, int a1, int a2, String[] a3, int a4, int a5) {
        return 0;
    }

    byte drawSelectorRow(Object a0, int a1, int a2) {
        return 0;
    }

    void drawSmallIcon(int a0, int a1, int a2, int a3, int a4) {
    }

    void drawSoftKey(String a0, int a1, int a2) {
    }

    void drawStatBar(int a0, int a1, int a2, Image a3, Image a4) {
    }

    void drawStatBar(int a0, int a1, int a2, Object a3, Object a4, byte a5, boolean a6) {
    }

    void drawStepButton(int a0, int a1, int a2, int a3, Image a4, char a5) {
    }

    void drawTextCentered(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawTitle(String a0, int a1, int a2) {
    }

    void drawValue(int a0, int a1, Object a2, int a3) {
    }

    static void drawWrappedString(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawWrappedText(String a0, int a1, int a2, int a3, int a4) {
    }

    static void fillBox(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6) {
    }

    int getColor(String a0) {
        return 0;
    }

    int showMenu(String a0, String[] a1, int a2, String[] a3) {
        return 0;
    }

    void showPopup(MenuScreen2 a0, int a1, int a2) {
    }

    static int colorValueOf(Object a0) {
        return 0;
    }

    void drawAgentScreen() {
    }

    static void drawAnchoredText(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawBannerBar(int a0, int a1, int a2, Image a3, Image a4) {
    }

    static void drawBar(int a0, int a1, int a2, int a3) {
    }

    void drawBar(int a0, int a1, int a2, Object a3, int a4) {
    }

    void drawBoldString(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawBorderedString(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawBox(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6) {
    }

    void drawCenteredCaption(String a0, int a1, int a2) {
    }

    void drawCoinIcon(int a0, int a1, int a2, int a3, int a4) {
    }

    void drawDetail(MenuScreen2 a0) {
    }

    void drawDialogFrame(int a0, int a1, int a2, String a3, boolean a4) {
    }

    void drawEquipment(MenuScreen2 a0) {
    }

    void drawFooter() {
    }

    void drawFrame(int a0, int a1, int a2, int a3, boolean a4) {
    }

    void drawGrid(MenuScreen2 a0) {
    }

    void drawHeaderIcon(int a0, int a1) {
    }

    static void drawHint(String a0, int a1, int a2, int a3) {
    }

    void drawImageText(int a0, int a1, int a2, int a3, Image a4, char a5) {
    }

    void drawInventory(MenuScreen2 a0) {
    }

    void drawItemIcon(int a0, int a1, byte a2, byte a3, Object a4, boolean a5) {
    }

    boolean drawItemList(MenuScreen2 a0, boolean a1) {
        return false;
    }

    void drawLabel(int a0, int a1, int a2, int a3, int a4) {
    }

    void drawLabelText(int a0, int a1, int a2, int a3, int a4) {
    }

    void drawLine(String a0, int a1, int a2, int a3, int a4) {
    }

    void drawListScreen(MenuScreen2 a0) {
    }

    void drawMapBackground(int a0, int a1, int a2, int a3) {
    }

    static void drawMarker(char a0, int a1, int a2, int a3) {
    }

    void drawNoticeLine(int a0, int a1, String a2, int a3) {
    }

    void drawOutlinedFrame() {
    }

    void drawOutlinedString(String a0, int a1, int a2, int a3, int a4, int a5) {
    }

    void drawPercent(int a0, int a1, int a2) {
    }

    static void drawPlainText(String a0, Object a1, int a2, int a3) {
    }

    void drawSaleIcon(int a0, int a1, byte a2, byte a3, int a4, boolean a5) {
    }

    void drawScrollText(MenuScreen2 a0) {
    }

    static byte drawScrolledText(int a0, int a1, int a2, String[] a3, byte a4, int a5) {
        return 0;
    }

    void drawSectionTitle(String a0, int a1, int a2) {
    }

    void drawSelection(int a0, int a1, int a2) {
    }

    void drawSelectionBar(int a0, int a1, int a2) {
    }

    void drawSettingsScreen() {
    }

    void drawShadowString(Object a0, int a1, int a2, int a3, int a4) {
    }

    static void drawShadowText(String a0, int a1, int a2, int a3, int a4) {
    }

    static void drawSlot(int a0, int a1) {
    }

    void drawSlotFrame(int a0, int a1, int a2) {
    }

    void drawSmallNumber(int a0, int a1, short a2, int a3) {
    }

    void drawSmallText(String a0, int a1, int a2, int a3) {
    }

    void drawSoftKeysAt(int a0, String a1, String a2) {
    }

    void drawStatusText(Object a0, int a1, int a2, int a3, int a4) {
    }

    void drawSwitchArrow(int a0, int a1, int a2, int a3, Image a4, char a5) {
    }

    void drawTabbedList(MenuScreen2 a0, int a1) {
    }

    static void drawText(Graphics a0, String a1, int a2, int a3, int a4) {
    }

    void drawText(int a0, int a1, String a2, int a3) {
    }

    static int drawTextBlock(String[] a0, int a1, int a2, byte a3, int a4, int a5) {
        return 0;
    }

    void drawTextFieldBox(int a0, int a1, int a2, Image a3, Image a4) {
    }

    void drawTextRow(int a0, int a1, String a2, int a3) {
    }

    void drawTitleBadge(boolean a0, int a1, int a2, int a3) {
    }

    void drawTradeScreen() {
    }

    void drawValue(int a0, int a1, int a2) {
    }

    static Object itemIconStyle(Object a0) {
        return null;
    }

    void paint() {
    }

    static Object parseText(String a0) {
        return null;
    }

    void showDetailPanel(int a0, int a1, boolean a2) {
    }
}
