import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    public int rowHeight = 40;

    private int footerOffset = 38;

    /**
     * Draws the "Крюк Набор" selection menu.
     */
    public final void drawSelectionMenu() {
        MenuHelper menu = GameCanvas.instance.battleManager;

        if (GameCanvas.instance.lastAction > 0) {
            drawOutlinedFrame();
            return;
        }
        drawBottomBarLine("Крюк Набор");
        drawPanel(0, 20, GameCanvas.screenWidth, (GameCanvas.canvasHeight - 45), false);
        GameCanvas.canvasGraphics.setColor(0);
        BaseScreen.drawStringAnchored(GameStrings.stringArray13[0], 10, 25, 20, 0x0);
        int topY = 25 + GameCanvas.charWidth + 3;

        for (byte slot = 0; slot < menu.slotCounts.length; slot++) {
            BaseScreen.drawSlot(15 + slot * 23, topY);
            if (GameCanvas.instance.battleManager.slotCounts != null && menu.slotCounts[slot] > 0) {
                BaseScreen.drawIcon(15 + slot * 23 + 1, topY + 1, 4, menu.slotIcons[slot], 20);
                if (slot == menu.selectedIndex) {
                    drawCaption(15 + slot * 23 + 2, topY - 23, menu.slotNames[menu.selectedIndex], 20);
                }
            }
            if (slot == menu.selectedIndex) {
                drawFrameAt(15 + slot * 23, topY);
            }
            if (GameCanvas.isTouched(15 + slot * 23 + 2, topY + 1, BaseScreen.iconSize, BaseScreen.iconSize) &&
                    slot != menu.selectedIndex) {
                menu.selectedIndex = (byte) slot;
                menu.scrollTop = 0;
            }
        }

        int listStartY = topY + (GameCanvas.charWidth + 3) + 5;
        menu.visibleRows = (byte) ((GameCanvas.canvasHeight - listStartY - 40) / BaseScreen.lineHeight);
        drawScrollBar(GameCanvas.screenWidth - 15, listStartY, (GameCanvas.canvasHeight - 65) - 43,
                (menu.selectedIndex - 5) < 0 ? 0 : menu.selectedIndex - 5, menu.rowCount - 5);

        for (int idx = menu.scrollTop; idx < menu.scrollTop + menu.visibleRows; idx++) {
            String label;
            int rowIndex = idx;
            MenuHelper labelMenu = menu;

            if (rowIndex == 0) {
                label = "|00выберите целевой монстр:";
            } else if (rowIndex == labelMenu.targetNames.length + 1) {
                label = "|00установите параметры:";
            } else if (rowIndex > 0 && rowIndex <= labelMenu.targetNames.length) {
                label = "|00" + labelMenu.targetNames[rowIndex - 1];
            } else if (rowIndex >= labelMenu.targetNames.length + 2 && rowIndex < labelMenu.rowCount - 5) {
                label = GameStrings.autoTaskStrings[(rowIndex - 2) - labelMenu.targetNames.length];
            } else {
                label = "";
            }

            String valueText;
            int valueRow = idx;
            MenuHelper valueMenu = menu;

            if (valueRow >= 0 && valueRow != valueMenu.targetNames.length + 1) {
                if (valueRow > 0 && valueRow <= valueMenu.targetNames.length) {
                    valueText = valueMenu.targetEnabled[valueRow - 1] ? "Открыто" : "Близко";
                } else if (valueRow >= valueMenu.targetNames.length + 2 && valueRow < valueMenu.rowCount - 5) {
                    int optionIndex = (valueRow - 2) - valueMenu.targetNames.length;

                    valueText = GameStrings.choiceLabelStrings[optionIndex][valueMenu.optionChoices[optionIndex]];
                } else {
                    valueText = null;
                }
            } else {
                valueText = null;
            }

            if (valueText != null) {
                drawLabeledRow(label, valueText,
                        listStartY,
                        idx == menu.selectedIndex - 4);
            } else {
                BaseScreen.drawLabel(label, 15, listStartY,
                        20, 0);
            }

            if (GameCanvas.isTouched(15, listStartY,
                    GameCanvas.screenWidth - 30, GameCanvas.charHeight) &&
                    idx != menu.selectedIndex - 4) {
                menu.selectedIndex = (byte) (idx + 4);
            }
            listStartY += BaseScreen.lineHeight;
        }
        drawBottomButtons((menu.selectedIndex < 5) ? "/\\" : "Крюк", "Выход");
        if (menu.showHint) {
            GameCanvas.instance.showMessage(menu.getDescription(menu.selectedIndex - 4) + "/n    " +
                    ((GameCanvas.frameCounter % 10 != 0) ? ("|01" +
                            GameStrings.stringArray13[1]) : ""), true);
        }
        BaseScreen.textOutlineColor = 16777215;
        drawBorderedString(GameStrings.stringArray13[2], GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 2, 33, 16711680);
        BaseScreen.textOutlineColor = 1;
    }

    /**
     * Draws the bottom toolbar with quick-slot icons and the progress bar.
     */
    public final void drawBottomBar(Graphics graphics) {
        BaseScreen.drawBox(5, BaseScreen.viewHeight - 10, BaseScreen.viewWidth - 10, 8);

        if (GameCanvas.animationPlayer != null && GameCanvas.animationPlayer.progressMax > 0) {
            graphics.setColor(15658734);
            int i;
            if ((i = (BaseScreen.viewWidth - 14) * GameCanvas.animationPlayer.progress / GameCanvas.animationPlayer.progressMax) > BaseScreen.viewWidth -
                    14) {
                i = BaseScreen.viewWidth - 14;
            }
            graphics.fillRect(7, BaseScreen.viewHeight - 7, i, 3);
        }
        byte slotOffset;
        Image image;
        int buttonY = BaseScreen.viewHeight - 30;
        slotOffset = (byte) ((Settings.options[0] != 0) ? 8 : 0);
        image = GameCanvas.getIconImage(41);
        for (int slot = 0; slot < 8; slot++) {
            BaseScreen.drawBox(15 + slot * 25 - 3, buttonY - 3, BaseScreen.iconSize + 3, BaseScreen.iconSize + 3);
            if (GameCanvas.isTouched(15 + slot * 25 - 3, buttonY - 3, BaseScreen.iconSize + 3,
                    BaseScreen.iconSize + 3) &&
                    GameCanvas.pointerState == 4) {
                GameCanvas.pendingMenuAction = GameMenu.levelSizes[slot];
            }
            if (GameCanvas.instance.itemCounts[slotOffset + slot] > 0) {
                if (GameCanvas.instance.monsterLevel[slotOffset + slot] == -1) {
                    try {
                        BaseScreen.drawIcon(15 + slot * 25, buttonY - 1, 0,
                                GameStrings.menuOrder[GameCanvas.instance.monsterKind[slotOffset + slot]], 20);
                    } catch (Exception e) {
                    }
                } else {
                    BaseScreen.drawIcon(15 + slot * 25, buttonY, GameCanvas.instance.monsterLevel[slotOffset + slot],
                            GameCanvas.instance.monsterKind[slotOffset + slot], 20);
                }
                if (GameCanvas.instance.slotCooldowns[slotOffset + slot] > 0 &&
                        GameCanvas.instance.monsterX[slotOffset + slot] > 0) {
                    GameCanvas.instance.drawCooldown(graphics, 15 + slot * 25 - 1, buttonY - 1,
                            GameCanvas.instance.slotCooldowns[slotOffset + slot],
                            GameCanvas.instance.monsterX[slotOffset + slot]);
                }
                if (GameCanvas.instance.monsterLevel[slotOffset + slot] != 4 &&
                        GameCanvas.instance.monsterLevel[slotOffset + slot] != -1) {
                    Image image1 = GameCanvas.getIconImage(40);

                    GraphicsUtil.drawImageFrame(graphics, image1,
                            GameCanvas.instance.itemRequirements[slotOffset + slot],
                            15 + slot * 25 + BaseScreen.iconSize - 2,
                            buttonY + BaseScreen.iconSize - 1,
                            image1.getWidth() / 10, 40);
                }
            }
            GraphicsUtil.drawImageFrame(graphics, image, slot + 1, 15 + slot * 25 + BaseScreen.iconSize / 2,
                    buttonY - 4,
                    image.getWidth() / 10, 33);
        }

        Image image1 = GameCanvas.getIconImage(61);

        GraphicsUtil.drawImage(graphics, image1, BaseScreen.viewWidth - 25, BaseScreen.viewHeight - 35, 20);
        GraphicsUtil.drawImageFrame(graphics, image, 9, BaseScreen.viewWidth - 18, BaseScreen.viewHeight - 26,
                image.getWidth() / 10, 17);
        if (GameCanvas.isTouched(BaseScreen.viewWidth - 25, BaseScreen.viewHeight - 35,
                image1.getWidth(), image1.getHeight())) {
            GameCanvas.pendingMenuAction = 1024;
        }
    }

    /**
     * Draws the text reading panel.
     *
     * @param lay the MenuScreen2 whose wrapped text is rendered
     */
    public final void drawTextPanel(MenuScreen2 lay) {
        if (lay.wrappedLines == null) {
            return;
        }
        int contentStartY = drawBottomBarLine(lay.title);

        if (lay.labels != null) {
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.tabIndex, contentStartY);
            if (!lay.subMenuOpen) {
                lay.host.tabIndex = nextTab;
            }
            contentStartY += BaseScreen.tabBarHeight;
        }
        int availableHeight;
        int bottomEdge = (availableHeight = GameCanvas.canvasHeight - contentStartY - BaseScreen.softkeyBarHeight)
                / (GameCanvas.charHeight + 2);

        int visibleStart = (lay.wrappedLines.length > bottomEdge) ? bottomEdge : lay.wrappedLines.length;

        lay.pageCount = (byte) ((lay.wrappedLines.length > bottomEdge) ?
                ((lay.wrappedLines.length - bottomEdge) + 1) : 1);
        int baseY = GameCanvas.charHeight + 2;
        int color = 0;

        for (int line = 0; line < visibleStart; line++) {
            byte textHeight = GameCanvas.charHeight;

            BaseScreen.drawString(lay.wrappedLines[lay.cursorIndex + line], 15, contentStartY + line *
                    baseY, color);
            color = GameCanvas.canvasGraphics.getColor();
        }
        drawScrollBar(GameCanvas.screenWidth - 15, contentStartY, availableHeight, lay.cursorIndex,
                lay.pageCount);
        lay.refresh(true);
    }

    /**
     * Draws a dialog box with paged text and a list of choices.
     *
     * @param lay   the MenuScreen2 whose labels and choices are rendered
     * @param showStep whether to draw the NPC selected by the page index
     * @param showTimer when set, the frame flag depends on the footer text
     */
    public final void drawDialog(MenuScreen2 lay, boolean showStep, boolean showTimer) {
        int panelWidth = GameCanvas.screenWidth - 20;
        int panelX = (GameCanvas.screenWidth - panelWidth) / 2;

        int panelY = (GameCanvas.canvasHeight - 200) / 2;
        int baseSpacing = GameCanvas.charHeight + 2;

        drawDialogFrame(panelY, panelWidth, 200, lay.title, !showTimer ||
                ((lay.footerText != null) && !lay.footerText.equals("")));
        if ((showStep && GameCanvas.npcs == null) || lay.labels == null) {
            GameCanvas.instance.closeDialog();
            return;
        }
        if (showStep && lay.pageIndex >= 0 && lay.pageIndex <
                GameCanvas.npcs.length) {
            Npc npc;

            (npc = GameCanvas.npcs[lay.pageIndex]).drawNpc(panelX + 30, panelY + 60);
        } else {
            panelX -= 40;
        }
        lay.pageCount = (byte) ((lay.labels.length % 3 > 0) ? (lay.labels.length / 3 + 1) :
                (lay.labels.length / 3));

        int row;
        for (row = 0; row < 3; row++) {
            if (lay.cursorIndex * 3 + row >= 0 && lay.cursorIndex * 3 + row <
                    lay.labels.length) {
                BaseScreen.drawString(lay.labels[lay.cursorIndex * 3 + row], panelX + 52,
                        panelY + 8 + row *
                        GameCanvas.charHeight,
                        0);
            }
        }
        int textX = (GameCanvas.screenWidth - panelWidth) / 2;
        int baseY = panelY + (3 * GameCanvas.charHeight + 10);
        drawCountLabel(GameCanvas.screenWidth / 4, baseY, GameCanvas.screenWidth / 2, lay.cursorIndex + 1, lay.pageCount);
        baseY += GameCanvas.charHeight;
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(textX + 6, baseY + 2, panelWidth - 12, 1);
        baseY += 10;
        if (lay.mainOptions.size() > 0) {
            int max = 70 / baseSpacing;
            int startIdx = Math.max(0, lay.selectedIndex - max + 1);

            for (int line = 0; line < max; line++) {
                if (startIdx + line == lay.selectedIndex) {
                    drawSmallButton(textX + 15, baseY + line * baseSpacing, panelWidth -
                            30);
                }
                if (startIdx + line < lay.mainOptions.size()) {
                    ListItem item;

                    BaseScreen.drawString((item = (ListItem)
                            lay.mainOptions.elementAt(startIdx + line)
                    ).label, textX + 20, baseY + line * baseSpacing, 0);
                    if (startIdx + line != lay.selectedIndex && GameCanvas.isTouched(textX + 20, baseY + line * baseSpacing, PathFinder.measureText(item.label) + 10, baseSpacing)) {
                        lay.selectedIndex = (byte) (startIdx + line);
                    }
                }
            }
            drawScrollBar((GameCanvas.screenWidth + panelWidth) / 2 - 15, baseY + 2, 70,
                    lay.selectedIndex, lay.mainOptions.size());
        }
    }

    /**
     * Draws a scrollable list with a section title line.
     *
     * @param graphics target graphics for the list entries
     * @param lay      the active MenuScreen2
     * @param s1       optional heading drawn above the list when not empty
     */
    public final void drawListWithTitle(Graphics graphics, MenuScreen2 lay, String s1) {
        int panelWidth = GameCanvas.screenWidth - BaseScreen.sideMargin;
        int baseY = drawListHeader(lay.title, lay.wrappedLines,
                lay.labels != null, false);

        if (!s1.equals("")) {
            BaseScreen.drawStringAnchored(s1, 10, baseY - 3, 20, 0);
            baseY += GameCanvas.charHeight + 2;
        }
        if (lay.labels != null) {
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.tabIndex, BaseScreen.tabBarY);
            if (!lay.subMenuOpen) {
                lay.host.tabIndex = nextTab;
            }
        }
        int availableHeight = GameCanvas.canvasHeight - BaseScreen.softkeyBarHeight - baseY;

        if (lay.cursorIndex < lay.subItems.size() &&
                (MenuScreen2.focusedItem = (ListItem)
                        lay.subItems.elementAt(lay.cursorIndex)) != null && MenuScreen2.focusedItem.description.length() > 0) {
            int descHeight = GameCanvas.canvasHeight / 2 - 49;

            drawPanel(12, GameCanvas.canvasHeight / 2 + 20, GameCanvas.screenWidth - 24, descHeight, true);
            BaseScreen.drawWrappedString(MenuScreen2.focusedItem.description, 23,
                    GameCanvas.canvasHeight / 2 + 25, (descHeight - 10) / GameCanvas.charHeight, 0);
            availableHeight -= descHeight;
        }
        byte itemGap = 0;
        int maxVisible;

        if ((maxVisible = availableHeight / BaseScreen.lineHeight) > lay.subItems.size()) {
            maxVisible = lay.subItems.size();
        } else if (lay.cursorIndex > maxVisible - 1) {
            itemGap = (byte) (lay.cursorIndex - maxVisible + 1);
        }

        int selectedRow = (lay.subItems.size() > 0 && lay.cursorIndex >
                maxVisible - 1)
                ? maxVisible - 1
                : (int) lay.cursorIndex;

        drawSmallButton(15, selectedRow * BaseScreen.lineHeight + baseY, panelWidth);
        drawScrollBar(GameCanvas.screenWidth - 15, baseY - 5, availableHeight, lay.cursorIndex - maxVisible + 1,
                lay.subItems.size() - maxVisible + 1);

        int index = 0;

        while (index < maxVisible) {
            ListItem item;

            item = (ListItem) lay.subItems.elementAt(index + itemGap);
            String title = new StringBuffer().append("").append(item.label).toString();

            if (lay.title.startsWith(GameStrings.stringArray14[0]) && lay.extractName(item.label).equals(Settings.playerName)) {
                title = Geometry.replaceAll(title, lay.extractName(item.label), new StringBuffer().append(lay.extractName(item.label)).append(GameStrings.stringArray14[1]).toString());
            }
            lay.drawEntry(graphics, title, 20, baseY, 0);
            if (!lay.subMenuOpen && GameCanvas.isTouched(20, baseY, panelWidth - 10,
                    BaseScreen.lineHeight) && lay.cursorIndex !=
                    index + itemGap) {
                lay.cursorIndex = (byte) (index + itemGap);
            }
            baseY += BaseScreen.lineHeight;
            index++;
        }
        lay.refresh(true);
    }

    /**
     * Draws a scrollable list in the upper half with the selected item's description below.
     */
    public final void drawScrollList(MenuScreen2 lay) {
        int useHeight = GameCanvas.screenWidth - BaseScreen.sideMargin;

        GameCanvas.isActive = false;
        byte itemHeight = BaseScreen.lineHeight;

        int topY = drawBottomBarLine(lay.title);

        if (lay.labels != null) {
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.tabIndex, topY);

            if (!lay.subMenuOpen) {
                lay.host.tabIndex = nextTab;
            }
            topY += BaseScreen.tabBarHeight;
        }
        if (!lay.caption.equals("")) {
            topY += 10;
            BaseScreen.drawStringAnchored(lay.caption, 10, topY, 20, 0);
            topY += BaseScreen.lineHeight;
        }
        drawPanel(12, GameCanvas.canvasHeight / 2,
                GameCanvas.screenWidth - 24,
                GameCanvas.canvasHeight / 2 - 29, true);
        GameCanvas.canvasGraphics.setClip(10, 0, GameCanvas.screenWidth - 20,
                GameCanvas.canvasHeight);

        byte windowRows = (byte) ((GameCanvas.canvasHeight / 2 - topY) / itemHeight);
        byte totalItems = (byte) lay.subItems.size();
        int startY = topY + (GameCanvas.canvasHeight / 2 - topY) % itemHeight / 2;
        byte displayCount;
        byte scrollStart;

        if (windowRows > totalItems) {
            displayCount = totalItems;
            scrollStart = 0;
        } else {
            displayCount = windowRows;
            scrollStart = 0;
            if (lay.cursorIndex > windowRows - 1) {
                scrollStart = (byte) (lay.cursorIndex - windowRows + 1);
            }
        }
        if (totalItems > 0) {
            drawSmallButton(12, ((lay.cursorIndex > windowRows -
                    1) ? (windowRows - 1) : (int) lay.cursorIndex) * itemHeight + startY -
                    2, useHeight);
            if (lay.subMenuOpen) {
                GameCanvas.pendingMenuAction = 0;
            }
        }

        for (int row = 0; row < displayCount; row++) {
            ListItem item;
            int textWidth = PathFinder.measureText((item = (ListItem)
                    lay.subItems.elementAt(row + scrollStart)
            ).label);

            if (row == lay.cursorIndex && textWidth > useHeight - 15) {
                if (++lay.scrollOffset > textWidth - useHeight / 2) {
                    lay.scrollOffset = -10;
                }
                GameCanvas.canvasGraphics.setClip(15, ((lay.cursorIndex > windowRows - 1) ?
                        (windowRows - 1) :
                        (int) lay.cursorIndex) * itemHeight + startY - 2,
                        useHeight - 25,
                        itemHeight);
                BaseScreen.drawString(item.label, 15 -
                                ((lay.scrollOffset > 0) ? lay.scrollOffset : 0), row *
                                itemHeight + startY,
                        BaseScreen.highlightColor);
                GameCanvas.canvasGraphics.setClip(0, 0, BaseScreen.viewWidth,
                        BaseScreen.viewHeight);
            } else {
                if (row + scrollStart == lay.cursorIndex) {
                    GameCanvas.canvasGraphics.setColor(BaseScreen.highlightColor);
                }
                BaseScreen.drawString(item.label, 25, row * itemHeight + startY, 0);
            }
            if (row + scrollStart == lay.cursorIndex) {
                BaseScreen.drawWrappedString(item.description, 27,
                        GameCanvas.canvasHeight / 2 + 6,
                        (GameCanvas.canvasHeight / 2 - 30) /
                        GameCanvas.charHeight,
                        BaseScreen.highlightColor);
            }
            if (!lay.subMenuOpen && GameCanvas.isTouched(12, ((row > windowRows - 1) ? (windowRows - 1) : row) * itemHeight + startY - 2, useHeight - 16, itemHeight)) {
                if (lay.cursorIndex == row) {
                    GameCanvas.pendingMenuAction = 262144;
                } else {
                    lay.cursorIndex = (byte) row;
                }
            }
        }
        GameCanvas.canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);
        drawScrollBar(GameCanvas.screenWidth - 20, startY, GameCanvas.canvasHeight / 2 - startY -
                5,
                lay.cursorIndex - windowRows + 1,
                totalItems - windowRows + 1);
        lay.refresh(true);
        if (GameCanvas.inDetail) {
            int useHeight2 = 120;

            showDetailPanel(useHeight2, 0, false);
        }
    }

    /**
     * Draws a scrollable list with an optional wrapped caption.
     */
    public final void drawTitledList(MenuScreen2 lay, String s1) {
        int useHeight = GameCanvas.screenWidth - BaseScreen.sideMargin;

        GameCanvas.isActive = false;
        int topY = drawListHeader(lay.title, lay.wrappedLines, lay.labels != null,
                false);

        if (s1.trim().startsWith("Список продуктов") ||
                lay.title.trim().startsWith("Я повесил на продажу") ||
                lay.title.trim().startsWith("Мой аукцион предметы")) {
            int secondWidth = PathFinder.measureText(lay.title);

            drawTitleBadge(true, GameCanvas.screenWidth - secondWidth - 30, 2, secondWidth);
        }
        if (lay.labels != null) {
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.tabIndex, BaseScreen.tabBarY);
            if (!lay.subMenuOpen) {
                lay.host.tabIndex = nextTab;
            }
        }
        if (!lay.caption.equals("")) {
            String caption = lay.caption;
            byte captionLineHeight = BaseScreen.lineHeight;
            int captionColor = 0;
            int captionLines = 4;
            byte wrapLineHeight = captionLineHeight;
            int captionY = topY + 2;
            int captionX = 20;
            String captionText = caption;
            topY += BaseScreen.drawTextBlock(PathFinder.wrapText(caption, GameCanvas.screenWidth - 40), 20, captionY, wrapLineHeight, 4,
                    captionColor) *
                    BaseScreen.lineHeight;
        }
        GameCanvas.canvasGraphics.setClip(20, topY - 4, useHeight - 10, GameCanvas.canvasHeight);

        byte windowRows = (byte) ((GameCanvas.canvasHeight - 28 - topY) / BaseScreen.lineHeight);
        byte totalItems = (byte) lay.subItems.size();
        byte scrollStart;
        byte displayCount;

        if (windowRows > totalItems) {
            displayCount = totalItems;
            scrollStart = 0;
        } else {
            scrollStart = 0;
            displayCount = windowRows;
            if (lay.cursorIndex > windowRows - 1) {
                scrollStart = (byte) (lay.cursorIndex - windowRows + 1);
            }
        }

        for (int row = 0; row < displayCount; row++) {
            ListItem item;

            item = (ListItem)
                    lay.subItems.elementAt(row + scrollStart);
            if (lay.cursorIndex == row + scrollStart) {
                drawSmallButton(20, row * BaseScreen.lineHeight + topY + 1, useHeight - 20);
                if (lay.subMenuOpen) {
                    GameCanvas.pendingMenuAction = 0;
                }
            }
            GameCanvas.canvasGraphics.setColor(lay.cursorIndex == row + scrollStart ? BaseScreen.highlightColor : 0);
            int textWidth = PathFinder.measureText(item.label);

            GameCanvas.canvasGraphics.setClip(35, row * BaseScreen.lineHeight + topY + 2,
                    GameCanvas.screenWidth - 80,
                    GameCanvas.charHeight);
            if (row == lay.cursorIndex && textWidth > useHeight - 35) {
                if (++lay.scrollOffset > textWidth - useHeight / 2) {
                    lay.scrollOffset = -10;
                }
                BaseScreen.drawString(item.label, 40 - ((lay.scrollOffset > 0) ? lay.scrollOffset : 0), row * BaseScreen.lineHeight + topY + 4, 0);
            } else {
                BaseScreen.drawString(item.label, 40, row * BaseScreen.lineHeight + topY + 4, 0);
            }
            GameCanvas.canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);

            if (GameCanvas.isTouched(20, row * BaseScreen.lineHeight + topY + 1, useHeight - 20, BaseScreen.lineHeight)) {
                if (lay.cursorIndex != row + scrollStart) {
                    lay.cursorIndex = (byte) (row + scrollStart);
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }
        }

        GameCanvas.canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);
        drawScrollBar(GameCanvas.screenWidth - 26, topY, GameCanvas.canvasHeight - 40 - topY,
                lay.cursorIndex - windowRows + 1, totalItems -
                        windowRows + 1);
        lay.refresh(true);
    }

    /**
     * Draws the list followed by the last item's text in a wrapped panel.
     */
    public final void drawWrappedText(MenuScreen2 lay) {
        drawBottomBarLine(lay.title);
        boolean refreshFlag = drawItemList(lay, true);
        ListItem item = (ListItem) lay.subItems.lastElement();

        drawPanel(3, 150, GameCanvas.screenWidth - 6 - 1,
                GameCanvas.canvasHeight - 150 - BaseScreen.softkeyBarHeight, true);
        String[] arr = PathFinder.wrapText(item.label, GameCanvas.screenWidth - 30);
        int useWidth = GameCanvas.screenWidth;

        lay.pageCount = BaseScreen.drawScrolledText(20, 158,
                GameCanvas.canvasHeight - 150 - 10 - BaseScreen.softkeyBarHeight, arr, lay.pageIndex,
                0);
        lay.refresh(refreshFlag);
    }

    /**
     * Draws the option-grid panel with an optional list.
     *
     * @param gameState screen mode; 26 and 19 change the layout
     */
    public final void drawOptionsList(MenuScreen2 lay, int gameState) {
        int shownLines = 5;
        int topY = drawBottomBarLine(GameStrings.stringArray15[0]);
        if (gameState == 26) {
            if (GameCanvas.frameCounter % 12 == 0) {
                if (lay.savedIndex == 1 && !GameCanvas.inputLocked) {
                    GameCanvas.pendingMenuAction = 131072;
                }
                if (lay.savedIndex > 0) {
                    lay.savedIndex--;
                } else {
                    lay.savedIndex = 0;
                }
            }
            drawBottomBarLine(new StringBuffer().append(lay.title).append(lay.savedIndex <= 0 ? "" : new StringBuffer().append("(").append(lay.savedIndex).append("Второй").append(")").toString()).toString());
            if (lay.wrappedLines != null) {
                BaseScreen.drawLines(lay.wrappedLines, 10, topY, 5, 0);
            }
            if (!lay.leftAction.equals("")) {
                BaseScreen.drawHint(GameStrings.stringArray15[1],
                        GameCanvas.screenWidth / 2,
                        GameCanvas.canvasHeight - BaseScreen.softkeyBarHeight + 5, 33);
            }
        } else if (lay.labels != null) {
            lay.pageCount = (byte) ((lay.labels.length % 5 > 0) ? (lay.labels.length / 5 + 1) : (lay.labels.length / 5));
            GameCanvas.canvasGraphics.setColor(0);
            for (int row = 0; row < 5; row++) {
                if (lay.cursorIndex * 5 + row < lay.labels.length) {
                    BaseScreen.drawString(lay.labels[lay.cursorIndex * 5 + row], 10, topY + row * (GameCanvas.charHeight + 2), GameCanvas.canvasGraphics.getColor());
                }
            }
        }
        topY += 5 * (GameCanvas.charHeight + 2) + 5;
        if (gameState != 26) {
            drawCountLabel(GameCanvas.screenWidth / 4, topY, GameCanvas.screenWidth / 2, lay.cursorIndex + 1, lay.pageCount);
        }
        topY += GameCanvas.charHeight;
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(6, topY, 6 + GameCanvas.screenWidth - 13, 1);
        topY += 5;
        listRows = (byte) ((GameCanvas.canvasHeight - 24 - topY) / (GameCanvas.charHeight + 2));
        if (gameState == 26 || lay.wrappedLines == null) {
            topY += 10;
        } else {
            byte firstLine = lay.pageIndex;
            shownLines = 0;
            int line = 0;
            GameCanvas.canvasGraphics.setColor(0);
            for (; line < lay.wrappedLines.length && line + firstLine < lay.wrappedLines.length; line++) {
                BaseScreen.drawString(lay.wrappedLines[line + firstLine], 10, topY, GameCanvas.canvasGraphics.getColor());
                topY += GameCanvas.charHeight + 2;
                shownLines++;
            }
        }
        int size;
        if ((size = lay.subItems.size()) > 0) {
            int first = 0;
            if (gameState == 26) {
                first = lay.pageIndex;
                if (first > lay.subItems.size() - size) {
                    first = lay.subItems.size() - size;
                }
                size += first;
            }
            int lineCount = lay.wrappedLines.length;
            int index = first;
            while (index < size && (gameState == 26 || shownLines < listRows)) {
                ListItem item = (ListItem) lay.subItems.elementAt(index);
                int highlighted = lineCount - lay.pageIndex - (listRows - 1);
                if (gameState == 26 || lineCount + size <= listRows) {
                    highlighted = lay.pageIndex;
                }
                if (index == highlighted) {
                    drawFrame(10, topY - 2, GameCanvas.screenWidth - 30, GameCanvas.charHeight + 2);
                }
                BaseScreen.drawString(item.label, 10, topY, 0);
                if (GameCanvas.isTouched(5, topY, GameCanvas.screenWidth - 10, GameCanvas.charHeight + 2)) {
                    if (gameState == 26 || lineCount + size <= listRows) {
                        lay.pageIndex = (byte) (index);
                    } else {
                        lay.pageIndex = (byte) (index + 1);
                    }
                    GameCanvas.pendingMenuAction = 131072;
                }
                if (gameState != 26) {
                    shownLines++;
                }
                topY += GameCanvas.charHeight + 2;
                index++;
            }
        }
        int scrollX = BaseScreen.viewWidth - 15;
        int total = lay.wrappedLines.length + size;
        int overflow;
        if (total > listRows) {
            overflow = total - listRows;
        } else {
            overflow = -1;
        }
        drawScrollBar(scrollX, 170, 110, lay.pageIndex, overflow + 1);
        lay.refresh(true);
        if (gameState == 19 && lay.subItems.size() > 0) {
            BaseScreen.drawStringAnchored(GameStrings.stringArray15[2], GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 2, 33, 0);
        }
    }

}
