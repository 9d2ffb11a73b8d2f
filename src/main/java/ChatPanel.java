/*
 * Manages incoming and outgoing chat for the game canvas. receiveMessage reads one record from the
 * server stream and routes it by type to centred notices, floating bubbles, a scrolling system
 * line, a short popup of wrapped lines, or the per-channel history tabs. tick ages popup pages,
 * bubbles and the send cooldown, and the draw methods render whichever of these are active. Key
 * handlers move cursor and tab through the history, a 20-cell picker grid or an entry list, and
 * build inputBuffer. setInput opens that buffer for editing, and send writes it out as packet
 * 2601.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatPanel implements UiConstants {

    /**
     * Tab i lists messages of type MESSAGE_TYPES[i]; tabs[0] additionally receives every message.
     */
    public static final byte MESSAGE_TYPES[] = {
        0, 2, 3, 1, 6, 5
    };
    /**
     * Per-tab history caps in the same order as MESSAGE_TYPES; once a tab reaches its cap, the
     * oldest entry at the end is dropped before a new one is inserted.
     */
    private static byte MAX_COUNTS[] = {
        20, 15, 20, 20, 20, 15
    };

    /**
     * Creates one empty history Vector per message type, so tabs always has the same length as
     * MESSAGE_TYPES.
     */
    public ChatPanel(GameCanvas scr) {
        tabs = new Vector[MESSAGE_TYPES.length];
        game = scr;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new Vector();
        }
    }

    public final void tick() {
        // idleTicks saturates at 60, the value send requires before another message may go out.
        if (++idleTicks > 60) {
            idleTicks = 60;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // When the popup timer runs out, earlier pages are dropped from the front. The next timer
        // is longer when a single page remains, and popupImage is cleared so drawPopup renders the
        // new head page.
        if (pages.size() > 0 && --popupTimer <= 0) {
            if (pages.size() == 1) {
                pages.removeElementAt(0);
            } else {
                for (int i = 0; i < pages.size() - 1; i++) {
                    pages.removeElementAt(0);
                }
            }
            popupTimer = GameCanvas.scaleToPermille(pages.size() == 1 ? 5 : 1);
            popupImage = null;
        }
        for (int i = 0; i < bubbles.size(); i++) {
            ChatBubble chatBubble = (ChatBubble) bubbles.elementAt(i);
            if (--chatBubble.ttl <= 0) {
                // i-- keeps the element that shifts into slot i from being skipped.
                bubbles.removeElementAt(i--);
            }
        }
    }

    /**
     * Works in two phases: with no cached image it renders page 0 off-screen and returns baseY
     * unchanged. Later calls draw the cached image at baseY and return baseY minus its height, so
     * the caller can stack the next element above it.
     */
    public final int drawPopup(int bottomY, int baseY) {
        if (pages.size() > 0) {
            if (popupImage == null) {
                GameCanvas ngScr = GameCanvas.instance;
                String[] lines = (String[]) ngScr.chatPanel.pages.elementAt(0);
                ChatPanel ngPan = this;
                GameCanvas.applyFontSize(false);
                int ngLns = lines.length;
                int width = BaseScreen.width;
                // Height is the line count times lineSpacing plus 10: text starts 5 px down and 5
                // px remain below. For example, 3 lines at spacing 14 give 52.
                int height = (ngLns * GameCanvas.lineSpacing) + 10;
                ngPan.popupImage = Image.createImage(width, height);
                Graphics g;
                (g = ngPan.popupImage.getGraphics()).setFont(textFont);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(0xCCC6AB);
                g.drawRect(0, 0, width, height);
                for (int i = 0; i < lines.length; i++) {
                    GameCanvas.applyFontSize(false);
                    BaseScreen.drawText(g, lines[i], 10, 5 + (i * GameCanvas.lineSpacing), g.getColor());
                }
                // Every pixel whose RGB is zero, i.e. the filled background, is replaced with a
                // fixed ARGB value; createRGBImage is then called with processAlpha true, so that
                // value's alpha byte takes effect.
                int[] pixels = new int[width * height];
                ngPan.popupImage.getRGB(pixels, 0, width, 0, 0, width, height);
                // Black background pixels become translucent
                for (int i = 0; i < width * height; i++) {
                    int rgb;
                    if ((rgb = pixels[i] & 0xFFFFFF) == 0) {
                        pixels[i] = -1072362238;
                    }
                }
                ngPan.popupImage = Image.createRGBImage(pixels, width, height, true);
                // The timer restarts when the image is built, so display time counts from the
                // first render.
                ngPan.popupTimer = GameCanvas.scaleToPermille(ngPan.pages.size() == 1 ? 5 : 1);
                GameCanvas.applyFontSize(true);
            } else {
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, popupImage, 0, baseY, 36);
                if (popupImage != null) {
                    baseY -= popupImage.getHeight();
                }
            }
        }
        return baseY;
    }

    /**
     * Wire order is type byte, sender name, sender id, then text. Type 20 goes to notices, 11 to
     * bubbles, and 12 and 10 to the system line. Every other type may add a popup page and always
     * goes into the history tabs.
     */
    public final void receiveMessage(DataInputStream in) throws IOException {
        byte msgType = in.readByte();
        String senderName = in.readUTF();
        int senderId = in.readInt();
        String msgText = in.readUTF();
        new StringBuffer().append("Получаете сообщения чата:  ").append(msgType).append(", ").append(senderName).append(": ").append(senderId).append(",").append(msgText).toString();
        GameCanvas.onIdle();
        if (msgType == 20) {
            notices.addElement(msgText);
            // Each notice starts with a counter of 16, which drawNotices decrements once per call.
            noticeTimers.addElement(new Integer(16));
            return;
        }
        if (msgType == 11) {
            // The oldest bubble is removed once more than 5 exist, so at most 6 remain after the
            // add.
            if (bubbles.size() > 5) {
                bubbles.removeElementAt(0);
            }
            ChatBubble chatBubble = new ChatBubble(this, msgText);
            bubbles.addElement(chatBubble);
            return;
        }
        boolean isPartyChat = false;
        String msgPrefix = BaseScreen.getLabel(11);
        // Party chat is flagged and remapped to type 2 before rawMsg is built, but it ends on the
        // system line below.
        if (msgType == 10) {
            isPartyChat = true;
            msgType = 2;
        }
        // The wrap width of 10000 keeps normal text on one line, and only element 0 is kept.
        if (msgType == 12) {
            String str = GameCanvas.insertAfterBraces(msgText, msgPrefix);
            String msg = new StringBuffer().append("   ").append(str).toString();
            byte style = GameCanvas.textStyle;
            systemMessage = PathFinder.wrapTextWithLinks(msg, 10000, new Vector())[0];
            return;
        }
        // rawMsg is label, '[', the first character of the category label, ']', the sender name
        // (omitted for type 2), a full-width colon, then the text. categoryLabels is indexed by
        // the raw type.
        String rawMsg = new StringBuffer().append(BaseScreen.getLabel(ChatPanel.typeToCode(msgType))).append("[").append(GameStrings.categoryLabels[msgType].substring(0, 1)).append("]").append(msgType == 2 ? "" : senderName).append("：").append(msgText).toString();
        if (isPartyChat) {
            String str = msgText;
            str = GameCanvas.insertAfterBraces(str, msgPrefix);
            byte style = GameCanvas.textStyle;
            systemMessage = PathFinder.wrapTextWithLinks(str, 10000, new Vector())[0];
            return;
        }
        // With setting 0 the popup shows up to 3 lines; a setting of 3 or more skips the popup,
        // and the message still reaches the tabs.
        int maxLines = 3 - Settings.values[8];
        if (maxLines > 0) {
            GameCanvas.applyFontSize(false);
            String[] wrappedLines = PathFinder.wrapText(rawMsg, BaseScreen.width - 20);
            GameCanvas.applyFontSize(true);
            if (wrappedLines.length > maxLines) {
                String[] truncated = new String[maxLines];
                for (int i = 0; i < maxLines; i++) {
                    if (i == maxLines - 1) {
                        wrappedLines[i] = new StringBuffer().append(wrappedLines[i].substring(0, wrappedLines[i].length())).append("...").toString();
                    }
                    truncated[i] = wrappedLines[i];
                    new StringBuffer().append("Чат:  ").append(truncated[i]).append(", ").append(msgText).toString();
                    GameCanvas.onIdle();
                }
                wrappedLines = truncated;
            }
            // A lone page already down to the short threshold is replaced outright with a fresh
            // full timer. A backlog is thinned and given the short timer so it drains quickly.
            // Otherwise the new page is queued and the full timer is restarted.
            if (pages.size() == 1 && popupTimer <= GameCanvas.scaleToPermille(4)) {
                pages.removeAllElements();
                popupImage = null;
                popupTimer = GameCanvas.scaleToPermille(5);
            } else if (pages.size() > 1) {
                for (int i = 1; i < pages.size(); i++) {
                    pages.removeElementAt(i);
                }
                popupTimer = GameCanvas.scaleToPermille(1);
            } else {
                popupTimer = GameCanvas.scaleToPermille(5);
            }
            pages.addElement(wrappedLines);
        }
        ChatMessage chatMessage = new ChatMessage(this, msgType, senderId, senderName, msgText);
        int tabIndex = -1;
        for (int i = 0; i < MESSAGE_TYPES.length; i++) {
            if (msgType == MESSAGE_TYPES[i]) {
                tabIndex = i;
                break;
            }
        }
        // History is newest-first: insertion is at index 0, so the entry removed at the end is the
        // oldest.
        if (tabs[0].size() >= MAX_COUNTS[0]) {
            tabs[0].removeElementAt(tabs[0].size() - 1);
        }
        tabs[0].insertElementAt(chatMessage, 0);
        // While screen 23 shows this tab, the cursor moves down one, so it stays on the same
        // message after the front insert; it is clamped to the last index.
        if (GameCanvas.currentScreen == 23 && tab == 0) {
            if (++cursor >= tabs[tab].size()) {
                cursor = tabs[tab].size() - 1;
            }
        }
        // Types not in MESSAGE_TYPES appear only in tabs[0].
        if (tabIndex == -1) {
            return;
        }
        if (tabs[tabIndex].size() >= MAX_COUNTS[tabIndex]) {
            tabs[tabIndex].removeElementAt(tabs[tabIndex].size() - 1);
        }
        tabs[tabIndex].insertElementAt(chatMessage, 0);
        if (GameCanvas.currentScreen == 23 && tab == tabIndex) {
            if (++cursor >= tabs[tab].size()) {
                cursor = tabs[tab].size() - 1;
            }
        }
    }

    /**
     * Maps a message type to the BaseScreen label index used as its channel prefix; any type not
     * listed, including 0, maps to 11.
     */
    public static final byte typeToCode(int msgType) {
        switch (msgType) {
            case 2:
                return 1;
            case 3:
                return 16;
            case 5:
                return 4;
            case 6:
                return 2;
            case 7:
                return 5;
            case 1:
                return 12;
            default:
                return 11;
        }
    }

    public final void drawBubbles(int baseTemp) {
        for (int i = 0; i < bubbles.size(); i++) {
            ChatBubble chatBubble = (ChatBubble) bubbles.elementAt(i);
            if (GameCanvas.currentScreen != 21) {
                // Bubbles stack upward from baseTemp in rows of lineSpacing + 2, with the newest
                // (last) lowest. With 3 bubbles and spacing 12, index 0 sits at baseTemp - 42 and
                // index 2 at baseTemp - 14. They still age in tick while screen 21 hides them.
                ChatBubble.draw(chatBubble, baseTemp - (GameCanvas.lineSpacing + 2) * (bubbles.size() - i));
            }
        }
    }

    /**
     * Only the head notice is drawn, centred on screen. Its counter drops on each call, and the
     * notice is removed once the counter goes below zero, so a counter starting at 16 is drawn 17
     * times.
     */
    public final void drawNotices() {
        if (notices.isEmpty()) {
            return;
        }
        int centerY = GameCanvas.screenHeight >> 1;
        String msg = (String) notices.elementAt(0);
        int ttl = (Integer) noticeTimers.elementAt(0);
        GameCanvas.instance.dataManager.drawNoticeLine(GameCanvas.canvasSize >> 1, centerY, msg, 17);
        noticeTimers.setElementAt(new Integer(--ttl), 0);
        if (ttl < 0) {
            notices.removeElementAt(0);
            noticeTimers.removeElementAt(0);
        }
    }

    public final boolean drawBlink(int offset) {
        if (blinkTimer > 0) {
            // The icon shows while blinkTimer / 4 is even, so it toggles every 4 ticks: values 8
            // to 11 show it, 4 to 7 hide it, 1 to 3 show it.
            if (blinkTimer / 4 % 2 == 0) {
                MenuScreen myScr = GameCanvas.instance.dataManager;
                BaseScreen.drawIcon(GameCanvas.canvasSize - 5, offset, 0, 53, 24);
            }
            byte lineSpacing = GameCanvas.lineSpacing;
            return true;
        }
        return false;
    }

    /**
     * Draws only when noticeCount > 0 and lastLabel is non-null. The count modulo 10000 is drawn
     * from x = canvasSize - 22, and the label is placed further left by the returned digit width
     * plus 50. At 10000 or more, a single icon replaces the pair.
     */
    public final boolean drawNickTag(int offset) {
        if (noticeCount > 0 && lastLabel != null) {
            Image numImg = GameCanvas.getIconImage(40);
            int digitW = numImg.getWidth() / 10;
            int drawY = offset + (GameCanvas.lineSpacing - 10) / 2;
            int cx = GameCanvas.canvasSize - 11 - 11;
            cx -= GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, numImg, noticeCount % 10000, cx, GameCanvas.isLowMemory() ? drawY : drawY + 2, digitW, 24) + 50;
            BaseScreen.drawTextAt(lastLabel, cx, drawY - (GameCanvas.lineSpacing - 10) / 2, 0);
            if (noticeCount / 10000 > 0) {
                MenuScreen nav = GameCanvas.instance.dataManager;
                BaseScreen.drawIcon(GameCanvas.canvasSize - 10, drawY, 0, 51, 24);
            } else {
                for (int i = 0; i < 2; i++) {
                    MenuScreen nav = GameCanvas.instance.dataManager;
                    BaseScreen.drawIcon(GameCanvas.canvasSize - 2 - i * 10, drawY, 0, 23 - i, 24);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same layout as drawNickTag for lastCount and lastItem, with a 13 px gap. Returns the x where
     * the label starts, or canvasSize - 10 when nothing is shown, so the caller can place content
     * left of it.
     */
    public final int drawStatus(int locY) {
        if (lastCount > 0 && lastItem != null) {
            Image numImg = GameCanvas.getIconImage(40);
            int digitW = numImg.getWidth() / 10;
            int drawY = locY + (GameCanvas.lineSpacing - 10) / 2;
            int cx = GameCanvas.canvasSize - 11 - 11;
            cx -= GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, numImg, lastCount % 10000, cx, GameCanvas.isLowMemory() ? drawY : drawY + 2, digitW, 24) + 13;
            BaseScreen.drawTextAt(lastItem, cx, drawY + 1 - (GameCanvas.lineSpacing - 10) / 2, 0);
            // A tap counts only for items ending in "#021". The hotspot is sized from tile image
            // (0, 21) at the label's position, and a hit resets the canvas offsets before sending
            // the command.
            if (GameCanvas.pointerPressed() && lastItem.endsWith("#021")) {
                Image btnImg = GameCanvas.getTileImage(0, 21);
                if (GameCanvas.checkHotspot(cx, drawY + 1, btnImg.getWidth(), btnImg.getHeight())) {
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = 0;
                    GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:15917&1");
                }
            }
            if (lastCount / 10000 > 0) {
                MenuScreen nav = GameCanvas.instance.dataManager;
                BaseScreen.drawIcon(GameCanvas.canvasSize - 10, drawY, 0, 51, 24);
            } else {
                for (int i = 0; i < 2; i++) {
                    MenuScreen nav = GameCanvas.instance.dataManager;
                    BaseScreen.drawIcon(GameCanvas.canvasSize - 2 - i * 10, drawY, 0, 23 - i, 24);
                }
            }
            return cx;
        }
        return GameCanvas.canvasSize - 10;
    }

    public final void drawSystemLine() {
        // Draws a marquee: each call adds scrollSpeed (3, plus 3 per step of setting 15), and text
        // x is canvasSize minus the scroll, so the text enters from the right.
        int centerY = GameCanvas.screenHeight / 2 + GameCanvas.lineSpacing;
        if (systemMessage != null && !systemMessage.equals("")) {
            int scrollSpeed = 3;
            if (Settings.values != null) {
                scrollSpeed = 3 + 3 * Settings.values[15];
            }
            String display = new StringBuffer().append(BaseScreen.getLabel(11)).append(systemMessage).toString();
            // The line finishes once it has moved fully off the left edge. For example, text 200
            // wide on a 240 canvas at speed 3 is drawn for 147 calls, and then systemMessage is
            // cleared.
            if (messageScroll >= PathFinder.measureText(display) + GameCanvas.canvasSize) {
                messageScroll = 0;
                systemMessage = null;
            } else {
                messageScroll += scrollSpeed;
                int scrollX = GameCanvas.canvasSize - messageScroll;
                MenuScreen myFS2 = GameCanvas.instance.dataManager;
                BaseScreen.drawBar(0, centerY, GameCanvas.canvasSize, GameCanvas.lineSpacing + 4);
                BaseScreen.drawTextAt(display, scrollX, centerY + 2, 0);
            }
        } else {
            messageScroll = 0;
        }
    }

    /**
     * Input types 0 and 2 become 3. Type 1 needs a non-empty target, and a call without one is
     * ignored. The buffer is either cleared or cut to 100 characters before state 114 opens the
     * editor.
     */
    public final void setInput(byte inputType, String targetName, boolean clearText) {
        if (inputType == 0 || inputType == 2) {
            inputType = 3;
        }
        if (inputType == 1 && targetName.equals("")) {
            return;
        }
        inputMode = inputType;
        inputText = targetName;
        if (clearText) {
            inputBuffer = "";
        } else if (inputBuffer.length() >= 100) {
            inputBuffer = inputBuffer.substring(0, 100);
        }
        game.changeState(114);
    }

    public final void trimInput() {
        if (inputBuffer.length() >= 100) {
            inputBuffer = inputBuffer.substring(0, 100);
        }
        game.changeState(114);
    }

    public final void resetCursor() {
        cursor = 0;
        tab = 0;
    }

    /**
     * Drives a 20-cell picker grid: cursor is the row, tab is the column, and the cell is cursor *
     * columns + tab. lineCount is ceil(20 / columns), so columns must be non-zero; with 6 columns
     * there are 4 rows, and the last holds only cells 18 and 19.
     */
    public final void onKeyPad(int keyCode) {
        int lineCount = 20 / columns + (20 % columns > 0 ? 1 : 0);
        switch (keyCode) {
            case 8192:
                if (--cursor < 0) {
                    cursor = (byte) (lineCount - 1);
                }
                // After wrapping to the last row, a column past the final cell moves up one row;
                // with 6 columns at column 4, wrapping reaches cell 22, so the cursor drops back
                // to row 2.
                if (cursor * columns + tab >= 20) {
                    cursor--;
                    break;
                }
                break;
            case 16384:
                if (++cursor > lineCount - 1) {
                    cursor = 0;
                }
                if (cursor * columns + tab >= 20) {
                    tab = 0;
                    break;
                }
                break;
            case 32768:
                if (--tab < 0) {
                    tab = (byte) (columns - 1);
                }
                if (cursor * columns + tab >= 20) {
                    // Wrapping left onto a missing cell clamps to the row's last cell; for
                    // example, row 3 with 6 columns gives tab 20 - 18 - 1 = 1.
                    tab = (byte) (20 - cursor * columns - 1);
                    break;
                }
                break;
            case 65536:
                if (++tab > columns - 1) {
                    tab = 0;
                }
                if (cursor * columns + tab >= 20) {
                    tab = 0;
                    break;
                }
                break;
            case 131072:
            case 262144:
                // Selecting a cell appends '#', 3 and the two-digit cell index, so cell 7 becomes
                // "#307". With the map open, the token goes into inputBuffer only while it holds
                // at most 97 characters, and the editor reopens with the text kept. Otherwise the
                // token is added to labels[2] and message menu 9 is shown.
                int ngkey = 0;
                if (GameCanvas.mapOpen) {
                    if (inputBuffer.length() <= 97) {
                        String ngtab = "";
                        if ((ngkey = cursor * columns + tab) <= 9) {
                            ngtab = "0";
                        }
                        MenuScreen myScr = GameCanvas.instance.dataManager;
                        inputBuffer = new StringBuffer().append(inputBuffer).append("").append('#').append(3).append(ngtab).append(ngkey).toString();
                    }
                    setInput(inputMode, inputText, false);
                } else {
                    ngkey = cursor * columns + tab;
                    GameCanvas ngCan = game;
                    String[] ngSet = ngCan.labels;
                    StringBuffer str = new StringBuffer().append(ngCan.labels[2]).append("");
                    MenuScreen myScr = GameCanvas.instance.dataManager;
                    ngSet[2] = str.append('#').append(3).append(ngkey <= 9 ? "0" : "").append(ngkey).toString();
                    game.showMessageMenu((byte) 9);
                }
                tab = 2;
                break;
            case 524288:
                GameCanvas.setDisplay(ActionScreen.form);
                break;
        }
    }

    /**
     * Handles the history screen; case 2 opens input on the current tab's channel. For a selected
     * message, a private channel targets its sender id. On tab 0 the message's own type is adopted
     * when listed, and setInput later maps 0 and 2 to 3.
     */
    public final void onSelect(int space) {
        switch (space) {
            case 2:
                byte inputType = MESSAGE_TYPES[tab];
                String targetName = "";
                if (cursor < tabs[tab].size()) {
                    ChatMessage selectedMsg = (ChatMessage) tabs[tab].elementAt(cursor);
                    if (inputType == 1) {
                        targetName = new StringBuffer().append("").append(selectedMsg.senderId).toString();
                    } else if (tab == 0) {
                        for (int i = 0; i < MESSAGE_TYPES.length; i++) {
                            if (selectedMsg.type == MESSAGE_TYPES[i]) {
                                inputType = selectedMsg.type;
                                if (selectedMsg.type == 1) {
                                    targetName = new StringBuffer().append("").append(selectedMsg.senderId).toString();
                                }
                                break;
                            }
                        }
                    }
                }
                game.chatPanel.setInput(inputType, targetName, true);
                break;
            case 524288:
                // Closes the link menu. A pending action is only cancelled; otherwise the whole
                // game state is reset.
                GameCanvas.linkMenuOpen = false;
                if (GameCanvas.actionPending) {
                    GameCanvas.actionPending = false;
                    break;
                }
                game.resetState();
                break;
            case 8192:
                if (--cursor < 0) {
                    cursor = 0;
                    break;
                }
                break;
            case 2048:
                // Tabs cycle from 0 to 5 (one per MESSAGE_TYPES entry) with wrap-around, and the
                // cursor returns to the top.
                if (--tab < 0) {
                    tab = 5;
                }
                cursor = 0;
                break;
            case 4096:
                if (++tab > 5) {
                    tab = 0;
                }
                cursor = 0;
                break;
            case 16384:
                // The cursor is clamped to the last message, or 0 for an empty tab.
                if (++cursor > tabs[tab].size() - 1) {
                    cursor = Math.max(0, tabs[tab].size() - 1);
                    break;
                }
                break;
            // Confirm works in three modes. With the link menu open, it sends the chosen link's
            // code. With an action pending, it runs the action named by the current menu label
            // against the selected message. Otherwise it opens the action menu, or only the
            // channel-input entry when the cursor is past the list.
            case 131072:
            case 262144:
                ChatMessage selected;
                if (GameCanvas.linkMenuOpen) {
                    // choiceIndex below choices.length - 1 excludes the last choice, the exit
                    // entry ChatMessage appends with code "0".
                    if (game.choiceIndex < game.choices.length - 1 && cursor < tabs[tab].size() && (selected = (ChatMessage) tabs[tab].elementAt(cursor)) != null && selected.actionCodes != null && game.choiceIndex < selected.actionCodes.length) {
                        GameCanvas.sender.handleServerCommand(GameCanvas.sender, new StringBuffer().append("S:12215&0&2&").append(selected.actionCodes[game.choiceIndex]).toString());
                    }
                    GameCanvas.linkMenuOpen = false;
                    GameCanvas.actionPending = false;
                    break;
                } else if (GameCanvas.actionPending) {
                    if (game.matchesCurrent("Выступая на канале")) {
                        game.dispatchCommand(GameStrings.channelInputCommand, new StringBuffer().append("").append(MESSAGE_TYPES[tab]).toString());
                        return;
                    } else {
                        if (cursor >= tabs[tab].size()) {
                            return;
                        }
                        ChatMessage message = (ChatMessage) tabs[tab].elementAt(cursor);
                        if (game.matchesCurrent("Для просмотра информации о")) {
                            String desc = "";
                            for (int i = 0; i < message.lines.length; i++) {
                                // Lines are joined without any separator.
                                desc = new StringBuffer().append(desc).append(message.lines[i]).toString();
                            }
                            game.dispatchCommand(GameStrings.textDetailCommand, desc);
                        } else if (game.matchesCurrent("Приватный чат")) {
                            game.dispatchCommand(GameStrings.privateChatCommand, new StringBuffer().append("").append(message.senderId).toString());
                        } else if (game.matchesCurrent("Приглашение в команду")) {
                            game.dispatchCommand("S:12903&0&", new StringBuffer().append("").append(message.senderId).toString());
                        } else if (game.matchesCurrent("Посмотреть этот человек")) {
                            game.dispatchCommand("S:12215&12&", new StringBuffer().append("").append(message.senderId).toString());
                        } else if (game.matchesCurrent("Добавить как Бадди")) {
                            game.dispatchCommand("S:12207&0&0", new StringBuffer().append("").append(message.senderId).toString());
                        } else if (game.matchesCurrent("Добавить в черный список")) {
                            game.dispatchCommand("S:12207&1&0", new StringBuffer().append("").append(message.senderId).toString());
                        } else if (game.matchesCurrent("Просмотр элементов") && message.actions != null) {
                            GameCanvas.pendingMenuAction = 0;
                            game.showMenu(message.actions, 0);
                            GameCanvas.linkMenuOpen = true;
                        }
                    }
                    GameCanvas.actionPending = false;
                    break;
                } else {
                    // On tab 0 the menu follows the selected message's own type; a type not in
                    // MESSAGE_TYPES opens no menu.
                    if (tab == 0) {
                        if (cursor >= tabs[tab].size()) {
                            game.showMenu(new String[]{
                                "Выступая на канале"
                            }, 0);
                            return;
                        }
                        selected = (ChatMessage) tabs[tab].elementAt(cursor);
                        for (int i = 0; i < MESSAGE_TYPES.length; i++) {
                            if (selected.type == MESSAGE_TYPES[i]) {
                                game.showMenu(GameStrings.actionMenuTable[i], cursor);
                                return;
                            }
                        }
                        return;
                    }
                    game.showMenu(cursor >= tabs[tab].size() ? new String[]{
                        "Выступая на канале"
                    }
                            : GameStrings.actionMenuTable[tab], cursor);
                }
                break;
            default:
                break;
        }
    }

    public final void onScroll(int keyCode) {
        // Moves over BaseScreen.entries; a page step is (screenWidth - 60) / 22, e.g. 8 for a
        // width of 240. A page move happens only when the whole step fits, otherwise the cursor
        // stays put.
        int lineCount = (GameCanvas.screenWidth - 60) / 22;
        switch (keyCode) {
            case 8192:
                cursor = cursor - lineCount < 0 ? cursor : (short) (cursor - lineCount);
                break;
            case 16384:
                {
                    MenuScreen myScr = GameCanvas.instance.dataManager;
                    cursor = cursor + lineCount >= BaseScreen.entries.length ? cursor : (short) (cursor + lineCount);
                    break;
                }
            case 32768:
                cursor--;
                cursor = cursor < 0 ? 0 : cursor;
                break;
            case 65536:
                {
                    int t = ++cursor;
                    MenuScreen myScr = GameCanvas.instance.dataManager;
                    cursor = t >= BaseScreen.entries.length ? (short) (BaseScreen.entries.length - 1) : cursor;
                    break;
                }
            case 131072:
            case 262144:
                {
                    StringBuffer str = new StringBuffer().append(inputBuffer);
                    MenuScreen myScr = GameCanvas.instance.dataManager;
                    // The chosen entry's label is appended to inputBuffer, and setInput reopens
                    // the editor without clearing it.
                    inputBuffer = str.append(BaseScreen.getLabel(BaseScreen.entries[cursor])).toString();
                    setInput(inputMode, inputText, false);
                    break;
                }
            case 524288:
                GameCanvas.setDisplay(ActionScreen.form);
                break;
            default:
                break;
        }
    }

    public final void clearAll() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].removeAllElements();
        }
        pages.removeAllElements();
        notices.removeAllElements();
        noticeTimers.removeAllElements();
        bubbles.removeAllElements();
        // The string fields are reset to "" rather than null; drawSystemLine treats "" as empty,
        // and the zero counts hide the nick and status rows.
        systemMessage = "";
        popupImage = null;
        lastItem = "";
        lastLabel = "";
        noticeCount = 0;
        lastCount = 0;
    }

    public final void send() {
        // Except in mode 7, a send needs idleTicks to have climbed back to 60 since the last one;
        // the counter is then reset to 0.
        if (inputMode != 7 && idleTicks < 60) {
            game.showInfo("Не так часто!", true);
            return;
        }
        idleTicks = 0;
        inputBuffer = GameCanvas.expandTokens(inputBuffer);
        // The packet carries the mode byte, the target string and the token-expanded text, in that
        // order, and is then queued.
        ByteArrayOutputStream bos = GameCanvas.sender.beginPacket(2601);
        ServerConnection.writeByte(bos, inputMode);
        GameCanvas.sender.writeString(bos, inputText);
        GameCanvas.sender.writeString(bos, inputBuffer);
        new StringBuffer().append("Чат:").append(inputMode).append(" ,  ").append(inputText).append(", ").append(inputBuffer).toString();
        GameCanvas.onIdle();
        GameCanvas.sender.queuePacket(bos);
    }

    static short setFlashTimer(ChatPanel panel, short timer) {
        panel.blinkTimer = timer;
        return timer;
    }
    /**
     * notices and noticeTimers are parallel lists: index i of one belongs to index i of the other,
     * and entries are added and removed together.
     */
    private Vector notices = new Vector();
    private Vector noticeTimers = new Vector();
    private Vector bubbles = new Vector();
    private short blinkTimer;
    private String systemMessage = new String();
    private short messageScroll;
    public Vector tabs[];
    /**
     * Each element is a String[] of wrapped popup lines; element 0 is the one drawn.
     */
    Vector pages = new Vector();
    /**
     * cursor and tab are shared by three handlers: history row and tab in onSelect, grid row and
     * column in onKeyPad, and entry index in onScroll.
     */
    public int cursor;
    public int tab;
    /**
     * Width of the onKeyPad grid; it must be non-zero before that handler runs.
     */
    public byte columns;
    public String inputText = "";
    public byte inputMode = 3;
    String inputBuffer = "";
    private Image popupImage;
    /**
     * Counts down in tick; when it reaches zero, the popup advances.
     */
    private int popupTimer;
    String lastItem;
    String lastLabel;
    int lastCount;
    int noticeCount;
    private short idleTicks;
    private GameCanvas game;
}
