import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
    public int panelMargin = 40;
    private int colorGridDivisor = 38;

    public final void drawInventory(MenuPanel panel) {
        drawTitleBar(GameCanvas.resetTextBuffer().append("\u0420\u044e\u043a\u0437\u0430\u043a").append("(").append(panel.rowIndex).append("/").append(panel.totalSlots)
                .append(")").toString());
        drawSlotGrid(panel, false);
        drawPagedItems(panel, 12, 180, 3, true);
        panel.updateSoftKeys(true);
    }

    private boolean drawSlotGrid(MenuPanel panel, boolean previewOnly) {
        PanelItem item = null;
        int top = BaseScreen.topMargin + 5;
        for (byte row = 0; row < 3; row++) {
            for (byte column = 0; column < 4; column++) {
                int x = 16 + (column >= 2 ? 44 + (5 + (column - 2)) * 23 + 7 : column * 23);
                int y = top + row * 38;
                BaseScreen.drawSlotFrame(x, y);
                int index;
                // the fourth column holds slots 9..11, the first three columns fill rows of three
                if ((index = column == 3 ? row + 9 : column + row * 3) < panel.subItems.size()) {
                    item = (PanelItem) panel.subItems.elementAt(index);
                }
                if (!panel.subMenuOpen && GameCanvas.checkHotspot(x, y, 18, 18) && (panel.columnIndex != column || panel.cursorIndex != row)) {
                    panel.columnIndex = column;
                    panel.cursorIndex = row;
                    GameCanvas.cursorTimer = 30;
                    GameCanvas.tooltipOffset = 0;
                    GameCanvas.tooltipTick = 0;
                }
                if (item != null && !item.value.equals("")) {
                    BaseScreen.drawItemIcon(x, y, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.scaleW, item.scaleH);
                }
            }
        }
        if (previewOnly) {
            GameCanvas.instance.drawPlayerPreview(120, top + 40 + GameCanvas.player.previewOffset, true);
        } else {
            GameCanvas.instance.drawPlayerPreview(120, top + 40 + GameCanvas.player.previewOffset, true);
            BaseScreen.drawOutlinedText(new StringBuffer().append("LV").append(GameCanvas.player.level).toString(), 109, top, 16777215, 0, 20);
            drawStatBar(20, top + 120, GameCanvas.screenWidth / 2 - 40, GameCanvas.player.hp, GameCanvas.player.maxHp, (byte) 0, true);
            drawStatBar(GameCanvas.screenWidth / 2 + 20, top + 120, GameCanvas.screenWidth / 2 - 40, GameCanvas.player.mp, GameCanvas.player.maxMp, (byte) 1, true);
        }
        if (panel.cursorIndex < 3) {
            int x = 16 + (panel.columnIndex >= 2 ? 44 + (5 + (panel.columnIndex - 2)) * 23 + 7 : 23 * panel.columnIndex);
            int y = top + 38 * panel.cursorIndex;
            drawCursor(x, y);
            int index = panel.columnIndex == 3 ? 9 + panel.cursorIndex : panel.columnIndex + panel.cursorIndex * 3;
            if ((item = (PanelItem) panel.subItems.elementAt(index)) != null && !item.label.equals("")) {
                GameCanvas.instance.setFloatingText(item.label, x + 9, y);
            }
        }
        if (!item.value.equals("")) {
            return true;
        }
        return false;
    }

    private boolean drawPagedItems(MenuPanel panel, int firstIndex, int top, int firstRow, boolean interactive) {
        int row = panel.cursorIndex - firstRow;
        boolean hasTooltip = false;
        int rowCount = panel.totalSlots / columnCount + (panel.totalSlots % columnCount > 0 ? 1 : 0);
        int totalRows = rowCount;
        int visibleRows = rowCount;
        if (rowCount > 3) {
            visibleRows = 3;
        }
        int scroll = row >= visibleRows ? row - visibleRows + 1 : 0;
        if (row == totalRows) {
            scroll--;
        }
        top += 10;
        int left = (GameCanvas.screenWidth - (columnCount - 1) * 23 - 18) / 2 - 3;
        drawPanel(12, top - 10, GameCanvas.screenWidth - 24, 90, true);
        drawScrollBar(GameCanvas.screenWidth - 25, top - 1, visibleRows * 23, scroll, totalRows + 1 - visibleRows);
        GameCanvas.instance.drawHintIcon((GameCanvas.screenWidth << 1) / 3 - 20, top + 85, 0);
        GameCanvas.instance.drawHintIcon(GameCanvas.screenWidth / 3, top + 85, 2);
        GameCanvas.instance.drawHintIcon(20, top + 85, 1);
        for (byte r = 0; r < visibleRows; r++) {
            for (byte c = 0; c < columnCount && c + (scroll + r) * columnCount < panel.totalSlots; c++) {
                int index;
                if ((index = firstIndex + c + (scroll + r) * columnCount) >= panel.subItems.size()) {
                    BaseScreen.drawSlotFrame(left + c * 23, top + r * 23);
                } else {
                    PanelItem item = (PanelItem) panel.subItems.elementAt(index);
                    int count = 0;
                    if (!item.label.equals("")) {
                        count = item.count;
                    }
                    BaseScreen.drawSlotFrame(left + c * 23, top + r * 23);
                    if (!panel.subMenuOpen && GameCanvas.checkHotspot(left + c * 23, top + r * 23, 18, 18) && (panel.columnIndex != c || panel.cursorIndex != firstRow + r)) {
                        if (panel.cursorIndex >= visibleRows + firstRow) {
                            panel.cursorIndex += r - (visibleRows - 1);
                        } else {
                            panel.cursorIndex = (byte) (firstRow + r);
                        }
                        panel.columnIndex = c;
                        GameCanvas.tooltipOffset = 0;
                        GameCanvas.tooltipTick = 0;
                        GameCanvas.cursorTimer = 30;
                    }
                    if (!item.label.equals("")) {
                        BaseScreen.drawItemIcon(left + c * 23, top + r * 23, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.scaleW, item.scaleH);
                        // in panels of type 21 the items listed in levelRequirement show no count
                        if (panel.type == 21 && firstIndex == 0) {
                            for (int k = 0; k < panel.levelRequirement.length; k++) {
                                if (panel.levelRequirement[k] == index) {
                                    count = 0;
                                }
                            }
                        }
                        if (item.value.length() != 0) {
                            int id = Integer.parseInt(item.value.indexOf(38) > 0
                                    ? item.value.substring(0, item.value.indexOf(38)) : item.value);
                            if (count > 0 && id < 30000 && id > 0) {
                                Image digits = GameCanvas.getIconImage(40);
                                DrawUtil.drawNumber(GameCanvas.canvasGraphics, digits, count, left + c * 23 + 18 - 2, top + r * 23 + 18 - 2,
                                        digits.getWidth() / 10, 40);
                            }
                        }
                    }
                }
            }
        }
        if (row >= 0 && row < totalRows) {
            int visibleRow = row >= visibleRows ? visibleRows - 1 : row;
            int cursorX = left + panel.columnIndex * 23;
            int cursorY = top + visibleRow * 23;
            drawCursor(cursorX, cursorY);
            int index;
            PanelItem item;
            if ((index = firstIndex + panel.columnIndex + row * columnCount) < panel.subItems.size() && !(item = (PanelItem) panel.subItems.elementAt(index)).label.equals("")) {
                hasTooltip = true;
                GameCanvas.instance.setFloatingText(item.label, cursorX + 9, cursorY);
            }
        }
        return hasTooltip;
    }

    public final void drawItemList(MenuPanel panel, int x, int y) {
        if (panel.visibleItems.size() <= 0) {
            setSoftKeys("\u041e\u041a", "\u0425");
            panel.subMenuOpen = false;
            return;
        }
        setSoftKeys("/\\", "\u0425");
        y -= 40;
        drawPanel(0, y, panel.topItem + 10, panel.version + 6, false);
        int lineY = y + (panel.version + 6 - panel.visibleItems.size() * GameCanvas.charHeight) / 2;
        drawSelectionBar(9, lineY + panel.selectedIndex * GameCanvas.charHeight - 3, panel.topItem - 8);
        for (int k = 0; k < panel.visibleItems.size(); k++) {
            String text = ((PanelItem) panel.visibleItems.elementAt(k)).label;
            int color = k == panel.selectedIndex ? BaseScreen.highlightColor : 0;
            if (GameCanvas.useBitmapFont && GameCanvas.instance.bitmapFont != null) {
                GameCanvas.instance.bitmapFont.drawText(GameCanvas.canvasGraphics, text, 18, lineY, color, 1, 20);
            } else {
                GameCanvas.canvasGraphics.setColor(color);
                GameCanvas.canvasGraphics.drawString(text, 18, lineY, 20);
            }
            if (GameCanvas.checkHotspot(0, lineY, panel.topItem, GameCanvas.charHeight + 2)) {
                if (panel.selectedIndex != k) {
                    panel.selectedIndex = (byte) k;
                } else {
                    GameCanvas.pendingKey = 131072;
                }
            }
            lineY += GameCanvas.charHeight;
        }
    }

    public final void drawChatList() {
        int y = drawListHeader("\u0427\u0430\u0442", null, true, true);
        int tab = drawSelectorRow(GameStrings.chatTabs, GameCanvas.instance.chat.tab, BaseScreen.topMargin);
        GameCanvas.applyFontSize(false);
        if (!GameCanvas.inputLocked) {
            GameCanvas.instance.chat.tab = tab;
        }
        int listHeight;
        int visibleCount = (listHeight = GameCanvas.canvasHeight - BaseScreen.softKeyHeight - y - 18) / BaseScreen.lineHeight;
        int size = GameCanvas.instance.chat.tabs[GameCanvas.instance.chat.tab].size();
        int first = 0;
        if (visibleCount >= size) {
            visibleCount = size;
        } else if (GameCanvas.instance.chat.selected > visibleCount - 1) {
            first = GameCanvas.instance.chat.selected - visibleCount + 1;
        }
        // the selected message shows up to three lines, so scroll further to keep it visible
        if (GameCanvas.instance.chat.selected > visibleCount / 2 && GameCanvas.instance.chat.tab < size) {
            int lineCount = Math.min(3, ((ChatMessage) GameCanvas.instance.chat.tabs[GameCanvas.instance.chat.tab].elementAt(GameCanvas.instance.chat.selected)).lines.length);
            int overflow;
            if ((overflow = GameCanvas.charHeight * lineCount + 4 + visibleCount * BaseScreen.lineHeight - listHeight) > 0) {
                first += overflow / BaseScreen.lineHeight;
            }
            if (first > GameCanvas.instance.chat.selected) {
                first = GameCanvas.instance.chat.selected;
            }
        }
        GameCanvas.instance.hintText = "0\u043a\u043b\u044e\u0447 \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043e\u0442\u0432\u0435\u0442";
        int width = GameCanvas.screenWidth - 36;
        y += 7;
        for (int k = 0; k < visibleCount && y <= GameCanvas.canvasHeight - 60 && k + first < GameCanvas.instance.chat.tabs[GameCanvas.instance.chat.tab].size(); k++) {
            ChatMessage message = (ChatMessage) GameCanvas.instance.chat.tabs[GameCanvas.instance.chat.tab].elementAt(k + first);
            if (k + first == GameCanvas.instance.chat.selected) {
                int lineCount = Math.min(3, message.lines.length);
                int boxHeight = GameCanvas.charHeight * lineCount + 4;
                int pulse = GameCanvas.animTick / 3 % 2;
                BaseScreen.fillBox(GameCanvas.canvasGraphics, 18 - pulse - 5, y - 2 - pulse, width + (pulse << 1) + 10, boxHeight + (pulse << 1), 0, 16777215);
                if (GameCanvas.checkHotspot(18 - pulse, y - 2 - pulse, width + (pulse << 1) + 10, boxHeight + (pulse << 1))) {
                    GameCanvas.pendingKey = 131072;
                }
                String[] lines = message.lines;
                byte textHeight = GameCanvas.charHeight;
                int color = 0;
                GameCanvas.canvasGraphics.setColor(color);
                for (int line = 0; line < lineCount; line++) {
                    BaseScreen.drawLabel(lines[line], 23, y + textHeight * line, color);
                    color = GameCanvas.canvasGraphics.getColor();
                }
                Math.min(lines.length, lineCount);
                y += boxHeight;
            } else {
                String text = message.lines[0];
                if (message.lines.length > 1) {
                    text = new StringBuffer().append(text.substring(0, text.length())).append("...").toString();
                }
                BaseScreen.drawLabel(text, 23, y, 0);
                if (GameCanvas.checkHotspot(18, y, width, BaseScreen.lineHeight)) {
                    if (k + first == GameCanvas.instance.chat.selected) {
                        GameCanvas.pendingKey = 131072;
                    } else {
                        GameCanvas.instance.chat.selected = k + first;
                    }
                }
                y += BaseScreen.lineHeight;
            }
        }
        drawScrollBar(GameCanvas.screenWidth - 27, 65, GameCanvas.canvasHeight - 65 - 43, GameCanvas.instance.chat.selected - visibleCount + 1, GameCanvas.instance.chat.tabs[GameCanvas.instance.chat.tab].size() - visibleCount + 1);
        GameCanvas.applyFontSize(true);
        setSoftKeys("/\\", "\u0425");
    }

    public final void drawChatExit() {
        int bottom = GameCanvas.screenHeight - 44;
        int y = GameCanvas.instance.chat.layout(0, bottom);
        if (GameCanvas.gameState == 4 && GameCanvas.isTouchMode() && !GameCanvas.choiceVisible) {
            y -= BaseScreen.softKeyHeight;
            drawSoftKeysAt(y, "/\\", "\u0421\u043e\u043a\u0440\u0430\u0449\u0435\u043d\u043d\u044b\u0439");
            drawCenteredCaption("\u0427\u0430\u0442", GameCanvas.screenWidth >> 1, y);
        }
        GameCanvas.instance.drawInputField(10, y - GameCanvas.charHeight);
        GameCanvas.instance.chat.drawMessages(y);
        GameCanvas.instance.setStatusText("\u041f\u043e\u0441\u043b\u0435 \u0431\u0435\u0441\u0435\u0434\u044b");
    }

    public final void drawIconGrid() {
        GameCanvas.instance.chat.columns = (byte) ((GameCanvas.screenWidth - 30) / 22);
        int margin = ((GameCanvas.screenWidth - 30) % 22 + 10) / 2;
        int rowCount = 20 / GameCanvas.instance.chat.columns + (20 % GameCanvas.instance.chat.columns > 0 ? 1 : 0);
        int fitRows = (GameCanvas.canvasHeight - 30) / 22;
        int cursorRow = GameCanvas.instance.chat.selected;
        int firstRow = 0;
        if (GameCanvas.instance.chat.selected >= Math.min(rowCount, fitRows)) {
            firstRow = GameCanvas.instance.chat.selected - Math.min(rowCount, fitRows) + 1;
            cursorRow = Math.min(rowCount, fitRows) - 1;
        }
        drawPanel(15, 30, GameCanvas.screenWidth - 30, rowCount * 22 + 20, true);
        drawFocusFrame(margin + 15 + GameCanvas.instance.chat.tab * 22, 42 + cursorRow * 22, 15, 15);
        for (int row = 0; row < Math.min(rowCount, fitRows); row++) {
            for (int column = 0; column < GameCanvas.instance.chat.columns; column++) {
                if ((firstRow + row) * GameCanvas.instance.chat.columns + column < 20) {
                    BaseScreen.drawIcon(margin + 15 + column * 22, 42 + row * 22, 3, column + (firstRow + row) * GameCanvas.instance.chat.columns, 20);
                }
                if (GameCanvas.checkHotspot(margin + 15 + column * 22, 42 + row * 22, 15, 15)) {
                    GameCanvas.instance.chat.tab = (byte) column;
                    GameCanvas.instance.chat.selected = (byte) row;
                }
            }
        }
        setSoftKeys("\u041e\u041a", "\u0425");
    }

    public final void drawCompareView() {
        int leftX = BaseScreen.viewWidth / 4;
        int leftY;
        int panelTop = (leftY = BaseScreen.viewHeight / 2 + 40) - 110;
        drawPanel(leftX - 50, panelTop, 100, 150, false);
        BaseScreen.drawOutlinedText("\u0422\u043e\u043a", leftX, leftY - 100, 16777215, 0, 17);
        if (GameCanvas.player.effectId > 0) {
            leftY -= 10;
            Sprites.drawEffect(GameCanvas.getSpriteData(9009 + GameCanvas.player.effectId), leftX, leftY + 3);
        }
        GameCanvas.drawAvatar(leftX, leftY, GameCanvas.instance.previewCanvas, GameCanvas.player.appearance);
        Image arrow = GameCanvas.getIconImage(20);
        int pulse = GameCanvas.animTick / 3 % 2;
        drawSwitchArrow(GameCanvas.screenWidth / 2 + pulse, BaseScreen.viewHeight / 2, 3, 0, arrow, '0');
        int rightX = leftX + BaseScreen.viewWidth / 2;
        int rightY = BaseScreen.viewHeight / 2 + 40;
        drawPanel(rightX - 50, panelTop, 100, 150, false);
        BaseScreen.drawOutlinedText("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440", rightX, rightY - 100, 16777215, 0, 17);
        if (GameCanvas.instance.previewEffectId > 0) {
            rightY -= 10;
            Sprites.drawEffect(GameCanvas.getSpriteData(9009 + GameCanvas.instance.previewEffectId), rightX, rightY + 3);
        }
        GameCanvas.drawAvatar(rightX, rightY, GameCanvas.instance.previewCanvas, GameCanvas.instance.previewAppearance);
        Sprites.applyModel(Sprites.models[GameCanvas.instance.previewAppearance[1]], GameCanvas.instance.previewCanvas);
    }

    public final void drawColorPicker() {
        int perRow = (GameCanvas.screenWidth - 60) / colorGridDivisor;
        drawPanel(15, 30, GameCanvas.screenWidth - 30, 108, true);
        for (int k = 0; k < BaseScreen.colorCodes.length; k++) {
            int color = BaseScreen.colorValueOf(BaseScreen.colorCodes[k]);
            GameCanvas.canvasGraphics.setColor(color);
            GameCanvas.canvasGraphics.fillRect(30 + k % perRow * 22, 45 + k / perRow * 22, 18, 18);
        }
        drawFocusFrame(30 + GameCanvas.instance.chat.selected % perRow * 22 - 1, 45 + GameCanvas.instance.chat.selected / perRow * 22 - 1, 19, 19);
        setSoftKeys("\u041e\u041a", "\u0425");
    }

    public final void drawChoiceMenu() {
        if (GameCanvas.instance.choices == null) {
            GameCanvas.choiceVisible = false;
            return;
        }
        int height = (GameCanvas.instance.choices.length + 2) * BaseScreen.lineHeight + 5;
        if (GameCanvas.choiceTitle != null) {
            height += 30;
        }
        int width = GameCanvas.choiceColumns * 10 + 15;
        int left = BaseScreen.viewWidth - width >> 1;
        int top = BaseScreen.viewHeight - height >> 1;
        drawPanel(left, top, width, height, false);
        int y = top + 8 + (GameCanvas.charHeight + 4 >> 1);
        if (GameCanvas.choiceTitle != null) {
            String title = new StringBuffer().append("[").append(GameCanvas.choiceTitle).append("]").toString();
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.applyFontSize(false);
            TextFont.drawText(title, BaseScreen.viewWidth - TextFont.stringWidth(title) >> 1, y - (AppResources.titleFont.getHeight() + 4 >> 1) + 2, 20);
            GameCanvas.applyFontSize(true);
            y += AppResources.titleFont.getHeight() + 5;
        }
        for (byte k = 0; k < GameCanvas.instance.choices.length; k++) {
            if (GameCanvas.instance.choiceIndex == k) {
                drawPanel(left + 6, y - (GameCanvas.charHeight >> 1), width - 12, GameCanvas.charHeight + 5, GameCanvas.instance.choiceIndex == k);
            } else {
                drawPanel(left + 12, y - (GameCanvas.charHeight >> 1), width - 24, GameCanvas.charHeight + 5, GameCanvas.instance.choiceIndex == k);
            }
            BaseScreen.drawLabel(GameCanvas.instance.choices[k], GameCanvas.choiceTitle != null ? DrawUtil.alignX(BaseScreen.viewWidth / 2, TextFont.stringWidth(GameCanvas.instance.choices[k]), 17) : left + 20, y - (GameCanvas.charHeight >> 1) + 2,
                    GameCanvas.instance.choiceIndex == k ? BaseScreen.highlightColor : 0);
            if (GameCanvas.checkTouchArea(left + 6, y - (GameCanvas.charHeight >> 1), width - 12, GameCanvas.charHeight + 5, false)) {
                if (GameCanvas.instance.choiceIndex != k) {
                    GameCanvas.instance.choiceIndex = k;
                } else {
                    GameCanvas.pendingKey = 131072;
                }
            }
            y += GameCanvas.charHeight + 8;
        }
        setSoftKeys("\u041e\u041a", "\u0425");
    }

    public final void drawSaleItem(MenuPanel panel) {
        drawTitleBar("\u041f\u0440\u043e\u0434\u0430\u0436\u0430");
        BaseScreen.drawSlotFrame(11, 40);
        if (panel.levelRequirement[0] != -1) {
            PanelItem item = (PanelItem) panel.subItems.elementAt(panel.levelRequirement[0]);
            BaseScreen.drawSlotFrame(11, 40);
            drawSaleIcon(11, 40, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.scaleW);
            int id = Integer.parseInt(item.value.indexOf(38) > 0 ? item.value.substring(0, item.value.indexOf(38)) : item.value);
            if (panel.context.owner.showCounts > 0 && id < 30000 && id > 0) {
                Image digits = GameCanvas.getIconImage(40);
                DrawUtil.drawNumber(GameCanvas.canvasGraphics, digits, item.count, 31, 59, digits.getWidth() / 10, 40);
            }
            BaseScreen.drawLabel(item.label, 35, 35, 0);
        } else {
            GameCanvas.canvasGraphics.setColor(0);
            BaseScreen.drawShadowText("\u041f\u0440\u0435\u0434\u043c\u0435\u0442", 35, 40, 20, 0);
        }
        drawPagedItems(panel, 0, 100, 0, true);
        panel.updateSoftKeys(true);
    }

    public final void drawDialogLines(MenuPanel panel) {
        int y = drawTitleBar(panel.title);
        if (panel.labels != null) {
            byte tab = (byte) drawSelectorRow(panel.labels, panel.context.selectedTab, y);
            if (!panel.subMenuOpen) {
                panel.context.selectedTab = tab;
            }
            y += BaseScreen.tabHeight;
        }
        y += 8;
        Object previous = null;
        int visibleCount = (BaseScreen.viewHeight - 80) / (GameCanvas.charHeight + 2);
        int size;
        if ((size = panel.subItems.size()) < visibleCount) {
            visibleCount = size;
        }
        if (visibleCount != panel.subItems.size()) {
            GameCanvas.canvasGraphics.setClip(0, y, BaseScreen.viewWidth, visibleCount * (GameCanvas.charHeight + 2));
        }
        for (int index = panel.cursorIndex; index < visibleCount + panel.cursorIndex && index < panel.subItems.size(); index++) {
            PanelItem item = (PanelItem) panel.subItems.elementAt(index);
            int lineTop = y;
            String text;
            int height;
            if ((text = item.label).length() > 0) {
                char kind = text.charAt(0);
                // a line of the form "X:..." picks its layout by the letter X, any other line is plain text
                if (text.charAt(1) != ':') {
                    String[] lines;
                    BaseScreen.drawLines(lines = TextFont.wrapText(text, GameCanvas.screenWidth - 30), 10, lineTop, GameCanvas.canvasHeight - 60 / GameCanvas.charHeight, 0);
                    height = lines.length * (GameCanvas.charHeight + 2);
                } else {
                    switch (kind) {
                        case 'A':
                            {
                                BaseScreen.drawTextBlock(text, 10, lineTop, (GameCanvas.canvasHeight - 60) / GameCanvas.charHeight, 0);
                                height = BaseScreen.lineHeight;
                                break;
                            }
                        case 'B':
                            drawProgressBar(10, lineTop, Integer.parseInt(text.substring(2, text.indexOf(47))),
                                    Integer.parseInt(text.substring(text.indexOf(47) + 1)), true);
                            height = 20;
                            break;
                        case 'C':
                            {
                                BaseScreen.fillBox(GameCanvas.canvasGraphics, 10, lineTop, 18, 18, 0, 0);
                                BaseScreen.drawIcon(10, lineTop, 2, item.iconIndex, 20);
                                BaseScreen.drawLabel(text.substring(2), 30, lineTop, 0);
                                height = 22;
                                break;
                            }
                        case 'D':
                            {
                                int boxWidth = GameCanvas.screenWidth - 20;
                                int boxHeight = GameCanvas.canvasHeight - 30 - lineTop;
                                panel.lines = (byte) TextFont.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16).length;
                                if (boxHeight > panel.lines * GameCanvas.charHeight) {
                                    boxHeight = panel.lines * GameCanvas.charHeight + 20;
                                }
                                drawPanel(10, lineTop, boxWidth, boxHeight, true);
                                panel.lines = BaseScreen.drawScrollText(18, lineTop + 8, boxHeight, TextFont.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16), panel.cursorIndex, 0);
                                drawScrollBar(GameCanvas.screenWidth - 10 - 10, lineTop + 10, boxHeight - 20, panel.cursorIndex, panel.lines);
                                height = boxHeight + 10;
                                break;
                            }
                        case 'E':
                            {
                                int boxWidth = GameCanvas.screenWidth - 20;
                                int boxHeight = GameCanvas.canvasHeight - 30 - lineTop;
                                panel.lines = (byte) TextFont.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16).length;
                                drawPanel(10, lineTop, boxWidth, boxHeight, true);
                                panel.lines = BaseScreen.drawScrollText(18, lineTop + 8, boxHeight, TextFont.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16), panel.cursorIndex, 0);
                                drawScrollBar(GameCanvas.screenWidth - 10 - 10, lineTop + 10, boxHeight - 20, panel.cursorIndex, panel.lines);
                                height = boxHeight + 10;
                                break;
                            }
                        default:
                            height = 0;
                            break;
                    }
                }
            } else {
                height = 0;
            }
            y = lineTop + height;
        }
        GameCanvas.canvasGraphics.setClip(0, 0, BaseScreen.viewWidth, BaseScreen.viewHeight);
        if (panel.title.startsWith(GameStrings.scrollableTitles[0]) || panel.title.startsWith(GameStrings.scrollableTitles[1])) {
            byte scroll = panel.cursorIndex;
            drawScrollBar(BaseScreen.viewWidth - 15, 40, BaseScreen.viewHeight - 40 - 40, scroll, size - visibleCount + 1);
        }
        panel.updateSoftKeys(true);
    }
}
