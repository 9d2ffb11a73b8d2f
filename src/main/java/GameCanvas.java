import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class GameCanvas extends Canvas {
    static GameCanvas instance;

    static Graphics canvasGraphics;

    static int screenWidth;

    static ServerConnection sender;

    static Hero animationPlayer;

    MenuScreen dataManager;

    static byte charHeight;

    static Graphics graphics;

    int[] cardCounts;


    static int canvasHeight;

    String[] itemNames2;

    static boolean inputLocked;

    static int currentScreen;

    static int pendingMenuAction;

    static TileMap gridModel;

    byte listCursor;

    String[] labels;

    ChatPanel chatPanel;

    static boolean inDetail;


    int[] priceList;

    static int screenHeight;

    ChatPanel chat;

    static int frameCounter;

    byte[] itemCounts2;

    static int canvasSize;

    byte[] itemTypes;

    DropItem[] drops;

    byte menuCursor;

    ItemSprite[] slots;


    static Npc[] npcs;

    static byte charWidth;

    int cursorPos;

    static int cursorTimer;

    static Vector visibleDrops;

    ActionScreen gameLoader;

    static boolean actionPending;

    int[] cardValues;

    int[] counters;

    static int currentFloor;

    byte menuKind;

    static byte lineSpacing;

    int scrollOffset;

    static Vector eventQueue;

    static int canvasWidth;

    static int lineHeight;

    int[] monsterLevel;

    int[] appearance;


    int pageCount;

    int accountId;

    String actionText;

    String bagDescription;

    static boolean cacheCleared;

    static int virtualKey;

    static Hashtable accountTable;

    int actionCode;

    static MIDlet gameApp;
    static Vector nameQueue;
    static boolean exitRequested;
    String[] classDescriptions;
    int findSlot(int a0, int a1) {
        return 0;
    }
    void drawStatusIcon(int a0, int a1, int a2, int a3, int a4, int a5) {
    }
    public void paint(Graphics g) {
    }

    static boolean inputPending;

    String[] messageLines;

    byte pageNumber;

    Vector resourceList;

    GlyphFont animator;

    static Image backgroundImage;

    int cardId;

    CharacterScreen input;

    static boolean isSelecting;

    int[] itemCounts;

    int[] monsterKind;

    String[] popupLines;

    int[] prices;

    static boolean sceneChanged;

    int settingsRow;

    short shopCount;

    byte[] tileBlock;

    byte[] tileDirs;

    byte[] tileLayers;

    static byte cellPad;

    byte choiceIndex;

    String lastMessage;

    static String serverAddress;

    static boolean autoSave;

    String bagCount;

    MenuHelper battleManager;

    static byte cellGap;

    static String[] configNames;

    ScreenState dialogManager;

    int frameSeq;

    static boolean hasEvent;

    static boolean inputActive;

    static boolean isActive;

    static boolean isPaused;

    static int mapId;

    static boolean mapOpen;

    int[] monsterX;

    static int pendingKey;

    static boolean shopOpen;

    boolean shopVisible;

    static boolean bagOpen;

    static byte cellSize;

    String[] chatFields;

    static Object choiceTitle;

    String[] choices;

    static int[] configBytes;

    int[] itemIds;

    String[] itemNames;

    int lastAction;

    byte listSelection;

    int messageType;

    static int mode;

    String[] noticeLines;

    int pageIndex;

    int pageMax;

    static boolean paused;

    int[] resourceCounts;

    ScreenState screenState;

    byte selectedTab;

    byte[] tileColors;

    int actionType;

    int bagTitle;

    int balance;

    int cash;

    String[] descs;

    GameMenu detailPanel;

    static boolean dirtyFlag;

    byte itemCount;

    short[] keyItemIds;

    byte[] keyTypes;

    static int lastMode;

    String[] listItems;

    static boolean loggedIn;

    static Image minimapImage;

    static int offsetX;

    static int offsetY;

    int pathStep;

    String pendingCommand;

    Object previewAnim;

    Object previewCanvas;

    byte questStage;

    static boolean rewardGiven;

    static int serverVersion;

    int shopPage;

    byte shopSort;

    short[] slotDays;

    int[] slotFlags;

    byte[] slotHours;

    byte[] slotMinutes;

    static byte textStyle;

    int timerLeft;

    static boolean touchLocked;

    byte tradeFlags;

    static boolean waitingResponse;

    String windowTitle;

    static int animTick;

    int[] bagSlots;

    GlyphFont bitmapFont;

    static int bonusC;

    int bonusPoints;

    static int buffLevel;

    static boolean choiceVisible;

    int countdown;

    boolean dirty;

    Object effectLow;

    byte[] exitLevels;

    short[] exitTargets;

    byte[] exitTypes;

    static boolean female;

    static boolean fullscreen;

    static int gameMode;

    short goods;

    int itemCount2;

    String[] itemDescs;

    byte[] itemFlags;

    short[] itemLevels;

    int[] itemPrices;

    int[] itemRequirements;

    int[] itemSlots;

    short[] keyCooldowns;

    static int keyDelay;

    byte[] keyIcons;

    byte[] keyIds;

    int lockedCash;

    String[] monsterTitles;

    String[] optionNames;

    static boolean overlayVisible;

    static int pointerX;

    static int pointerY;

    int points;

    boolean popupBoxed;

    static int pressedKey;

    int[] previewAppearance;

    int previewEffectId;

    static int progressValue;

    byte questFlags;

    byte questKind;

    static boolean rankOpen;

    byte shopTab;

    int[] skillIds;

    int[] skillLevels;

    int[] slotCooldowns;

    byte slotCount;

    Object[] slotDamage;

    byte[] slotGrades;

    static SoundPlayer soundPlayer;

    String statusText;

    static StringBuffer textBuffer;

    static int tooltipOffset;

    static int tooltipTick;

    Object upgradeCost;

    static String version;

    String accountName;

    static int actionDelay;

    int alertLevel;

    int bankCash;

    static int bonusA;

    static int bonusB;

    static boolean busy;

    static int cameraX;

    static int cameraY;

    static boolean captured;

    short cardKind;

    int chatChannel;

    static Hashtable chatEntries;

    static int choiceColumns;


    static boolean closeRequested;

    Object confirmMax;

    String confirmText;

    Object confirmValue;

    String cursorLabel;

    Object[] cursorOptions;

    int cursorX;

    static boolean debugFlag;

    static byte defaultMode;

    static boolean dialogOpen;

    static Effect effects;

    static Object extraInfo;

    int firstVisible;

    static int fps;

    short[] frameIndexes;

    byte[] frameParams;

    static boolean gMode;

    static int gameState;

    static boolean goldInputMode;

    int gridColumn;

    static boolean hasBanner;

    boolean hasMail;

    static boolean hasPopup;

    static boolean hasPrompt;

    static boolean hasTimer;

    int hideTimer;

    String hintText;

    static Hashtable imageCache2;

    static boolean isConfirming;

    static boolean itemListReady;

    short[] keyExtras;

    byte[] keyFlags;

    Object[] keyItemCounts;

    byte[] keyLevels;

    short[] keyMaxValues;

    short[] keyValues;

    String[] menuNames;

    byte mode2;

    Object[] monsterDir;

    Object[] monsterSpeed;

    String optionInfo;

    static Hashtable otherPlayers;

    Object overlay;

    static int pointerState;

    static int protocolVersion;

    byte questRank;

    byte questTimer;

    static int repeatDelay;

    static int screenMode;

    static int screenOffsetX;

    static int screenOffsetY;

    int selectedSlot;

    static int selectionIndex;

    static boolean sessionActive;

    int[] slotKind;

    int[] slotLevel;

    int[] slotRange;

    static int[] tabKeyCodes;

    static int textAreaWidth;

    Object textLines;

    static int tickMillis;

    static ChatEntry tradePartner;

    Object tradePartnerName;

    static boolean useBitmapFont;

    static int viewHeight;

    static boolean waiting;

    static Image getImage(int a0) {
        return null;
    }

    static boolean checkHotspot(int a0, int a1, int a2, int a3) {
        return false;
    }

    static void onIdle() {
    }

    void setStateAndReset(int a0) {
    }

    void openScreen(String a0, byte a1) {
    }

    static void resetState() {
    }

    static void showCanvas(GameCanvas a0) {
    }

    static Image getIconImage(int a0) {
        return null;
    }

    boolean matchesCurrent(String a0) {
        return false;
    }

    static void applyFontSize(boolean a0) {
    }

    void changeState(int a0) {
    }

    static boolean hitTestRect(int a0, int a1, int a2, int a3) {
        return false;
    }

    void trace(String a0) {
    }

    static short scaleToPermille(int a0) {
        return 0;
    }

    void dispatchCommand(String a0, String a1) {
    }

    static boolean isTouched(int a0, int a1, int a2, int a3) {
        return false;
    }

    static void setDisplay(Form a0) {
    }

    static boolean checkRect(int a0, int a1, int a2, int a3, boolean a4) {
        return false;
    }

    static Image getTileImage(int a0, int a1) {
        return null;
    }

    int moveGridCursor(int a0) {
        return 0;
    }

    void drawHud(byte a0) {
    }

    void openMenu(byte a0) {
    }

    static void setFontSize(boolean a0) {
    }

    void setSlotLabel(int a0, String a1, int a2, int a3, int a4, int a5, String a6) {
    }

    void showMenu(String[] a0, int a1) {
    }

    static Image getIcon(int a0, int a1) {
        return null;
    }

    static ItemData loadAnimation(int a0) {
        return null;
    }

    void showInfo(String a0, boolean a1) {
    }

    void showDialog(byte a0) {
    }

    static Image getUiImage(int a0) {
        return null;
    }

    static boolean isLowMemory() {
        return false;
    }

    void setFloatingText(String a0, int a1, int a2) {
    }

    void showPanel(byte a0) {
    }

    void showPrompt(String a0, boolean a1) {
    }

    void applyLayout() {
    }

    void closeCurrentScreen() {
    }

    void drawHintIcon(int a0, int a1, int a2) {
    }

    void drawScore(int a0, boolean a1) {
    }

    void drawSelectedInfo(byte a0, byte a1, byte a2, byte a3, byte a4) {
    }

    void openContactDialog(String a0, boolean a1) {
    }

    void showActionMenu(String[] a0, int a1) {
    }

    void clearScene() {
    }

    static void drawAvatar(int a0, int a1, Object a2, int[] a3) {
    }

    static void drawOutlinedText(String a0, int a1, int a2, int a3, int a4, int a5, boolean a6) {
    }

    void drawPlayerPreview(int a0, int a1, boolean a2) {
    }

    static void drawShadow(int a0, int a1) {
    }

    static Object getSpriteData(int a0) {
        return null;
    }

    int handleNumberKey(int a0) {
        return 0;
    }

    static String insertAfterBraces(String a0, String a1) {
        return null;
    }

    Object isInputBlocked(boolean a0) {
        return null;
    }

    static boolean isInsideMap(int a0, short a1, boolean a2) {
        return false;
    }

    static boolean isSmallScreen() {
        return false;
    }

    void openForm(byte a0) {
    }

    void promptQuantity(Object a0, Object a1, int a2) {
    }

    static void resetGame() {
    }

    static StringBuffer resetTextBuffer() {
        return null;
    }

    static void setFontMode(boolean a0) {
    }

    static void setLoading(boolean a0) {
    }

    static void setScreenMode(int a0) {
    }

    static void showLoading(boolean a0) {
    }

    void showView(String a0, String a1) {
    }

    void ToShow(String a0, String a1, int a2) {
    }

    void allocMonsters(byte a0) {
    }

    static boolean canAct() {
        return false;
    }

    void changeScreen(byte a0) {
    }

    static boolean checkTouchArea(int a0, int a1, int a2, int a3, boolean a4) {
        return false;
    }

    static void clearSpecialImages() {
    }

    void closeDialog() {
    }

    void drawCharacterPreview(int a0, int a1, boolean a2) {
    }

    void drawCooldown(Graphics a0, int a1, int a2, int a3, int a4) {
    }

    void drawInputField(int a0, int a1) {
    }

    static void drawPointer(int a0, int a1) {
    }

    void drawPortrait(int a0, int a1, boolean a2) {
    }

    static String expandTokens(String a0) {
        return null;
    }

    static void fillColorRect(Graphics a0, int a1, int a2, int a3, int a4) {
    }

    void handleConfirmKey(int a0) {
    }

    void handleLocalCommand(int a0) {
    }

    static void initRecords() {
    }

    static void initWidgets() {
    }

    static boolean isInputBlocked() {
        return false;
    }

    static boolean isTouchMode() {
        return false;
    }

    void loadImages() {
    }

    void loadItemData() {
    }

    static Object loadSpecialImage(int a0) {
        return null;
    }

    void openInputDialog(String a0, String a1, int a2) {
    }

    void openMessage(String a0, boolean a1) {
    }

    static boolean pointerPressed() {
        return false;
    }

    void prepareScreen() {
    }

    void redrawMain() {
    }

    static void removeDialog(ItemSprite a0) {
    }

    static void resetView() {
    }

    void setFrameData(byte a0, byte a1, byte a2, byte a3, byte a4) {
    }

    void setStatusText(String a0) {
    }

    void setTextLines(String a0, String[] a1) {
    }

    void showFloatingText(String a0) {
    }

    void showItemDetail(String a0) {
    }

    void showMessage(String a0, boolean a1) {
    }

    void showMessageMenu(byte a0) {
    }

    void showSubMenu(String[] a0, int a1) {
    }

    void showTextDetail(String a0) {
    }

    void showWarning(String a0, boolean a1) {
    }

    byte selectedRow;

    Object customFont;

    Vector groundItems;

    int readyFlags;

    int[] slotCounts;

    Object[] slotItemData;

    int[] slotItems;

    Object[] tradeAmounts;

    String playerName;

    byte[] slotIconFrames;

    byte[] slotIcons;

    String softKeyHint;

    void drawFooter(int a0, boolean a1) {
    }

    void drawTooltip(Object a0, int a1, int a2) {
    }

    int effectCount;

    int[] effectMax;

    Object statusMessage;

    int[] effectIcons;

    String[] effectNames;

    Object[] effectTimes;

    Object[] effectValues;

    void drawSlotText(int a0, String a1, int a2, int a3, int a4, int a5, String a6) {
    }

    void drawMenuExtras(int a0) {
    }

    GameCanvas owner;

    int showCounts;
}
