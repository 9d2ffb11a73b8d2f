import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
    public int rowHeight = 40;
    private int footerOffset = 38;

    /**
     * Draws the map screen: background art, the marker on the current floor,
     * a clickable hotspot for each pin and the bouncing travel cursor.
     */
    public final void drawSelectionMap() {
        Image worldMapImage = GameCanvas.getImage(50);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, worldMapImage, 0, 0, 20);

        for (int k = 0; k < this.pinPositions.length; k++) {
            if (GameCanvas.currentFloor == this.pinPositions[k][2]) {
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.animationPlayer.markerImage,
                        this.pinPositions[k][0], this.pinPositions[k][1], 17);
                break;
            }
        }
        for (int k = 0; k < this.pinPositions.length; k++) {
            int hitSize = 30;
            if (GameCanvas.isLowMemory())
                hitSize = 50;
            if (GameCanvas.checkHotspot(this.pinPositions[k][0] - hitSize / 3, this.pinPositions[k][1] - hitSize / 3,
                    hitSize, hitSize)) {
                // a second tap on the selected pin confirms it
                if (CharacterData.selectedIndex == k)
                    GameCanvas.pendingMenuAction = 131072;
                else
                    CharacterData.selectedIndex = k;
            }
        }
        Image travel = GameCanvas.getImage(51);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, travel,
                this.pinPositions[CharacterData.selectedIndex][0],
                this.pinPositions[CharacterData.selectedIndex][1] + GameCanvas.frameCounter / 3 % 2 * 3 - 25, 17);

        drawBottomButtons("/\\", "\u0425");
    }

    /**
     * Settings panel: list of setting rows, the description of the selected
     * row and OK/cancel buttons at the bottom.
     */
    public final void drawSettingsPanel() {
        drawDialogFrame("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        int sb = 12;
        if (GameCanvas.currentScreen == 2)
            sb = 7;
        drawScrollBar(GameCanvas.screenWidth - 15, 40, sb * ListItem.lineHeight - 2,
                GameCanvas.instance.scrollOffset, GameCanvas.instance.pageCount);
        GameCanvas.canvasGraphics.setClip(0, 40, GameCanvas.screenWidth, sb * ListItem.lineHeight - 2);
        int cnt = GameCanvas.currentScreen == 2 ? GameStrings.optionValueTable.length : 1;
        int sn_5 = 50 + ListItem.lineHeight * 7;
        int sn2_6 = GameCanvas.canvasHeight - sn_5 + 1 - 30;
        for (byte m = 0; m < cnt; m++) {
            String value = "";
            GameCanvas.canvasGraphics.setColor(16776960);
            try {
                value = GameStrings.optionValueTable[m][Settings.values[m + 1]];
            } catch (Exception e) {
            }
            if (50 + ListItem.lineHeight * (m - GameCanvas.instance.scrollOffset - 1) <= (sb + 1) * (GameCanvas.charHeight + 2)
                    && GameCanvas.checkHotspot(10, 40 + ListItem.lineHeight * (m - GameCanvas.instance.scrollOffset),
                            viewWidth - 20, ListItem.lineHeight))
                GameCanvas.instance.cursorPos = (short) m;

            drawLabeledRow(GameStrings.settingLabels[m],
                    value,
                    40 + ListItem.lineHeight * (m - GameCanvas.instance.scrollOffset),
                    GameCanvas.instance.cursorPos == m);
        }
        GameCanvas.canvasGraphics.setClip(0, 0, viewWidth, viewHeight);

        // description of the selected option
        if (GameCanvas.currentScreen == 2) {

            int yy = sn_5 + 7;
            drawPanel(3, sn_5, GameCanvas.screenWidth - 11 + 4, sn2_6, true);

            String displayStr = GameStrings.settingDescriptions[GameCanvas.instance.cursorPos];
            if (GameCanvas.instance.cursorPos == 1)
                displayStr = GameStrings.qualityLevels[Settings.values[2]];
            if (GameCanvas.instance.cursorPos == 0)
                displayStr = GameStrings.modeDescriptions[Settings.values[1]];
            drawWrappedText(displayStr, 10, yy, 3, 0);
        }
        drawBottomButtons("\u041e\u041a", "\u0425");
    }

    /**
     * Shop screen: item grid, a separator, the backpack slots and the player
     * score, with OK/cancel buttons.
     */
    public final void drawShopPanel() {
        String shopTitle = "";
        byte gridRows;

        if (GameCanvas.instance.menuKind == 0) {
            shopTitle = "\u041c\u0430\u0433\u0430\u0437\u0438\u043d";
        } else if (GameCanvas.instance.menuKind == 1) {
            shopTitle = "\u041c\u0430\u0433\u0430\u0437\u0438\u043d";
        } else if (GameCanvas.instance.menuKind == 2) {
            shopTitle = "\u041c\u0430\u0433\u0430\u0437\u0438\u043d";
        } else if (GameCanvas.instance.menuKind == 4) {
            shopTitle = "\u042d\u043c\u0431\u043b\u0435\u043c\u044b \u041c\u043e\u043b\u043b";
        } else if (GameCanvas.instance.menuKind == 21) {
            shopTitle = "\u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440";
        }
        int smb = drawDialogFrame(shopTitle);

        gridRows = (byte) (GameCanvas.instance.cardCounts.length / gridColumns + (GameCanvas.instance.cardCounts.length % gridColumns > 0 ? 1 : 0));
        if (gridRows < minGridRows) {
            gridRows = minGridRows;
        }
        drawItemGrid(smb, false);
        smb += 130;

        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(6, smb, viewWidth - 12, 1);

        smb += 8;
        byte visibleRows = gridRows;
        if (GameCanvas.instance.menuKind == 21) {
            visibleRows = 2;
        }
        drawBackpackSlots(smb, visibleRows, true);

        smb += 110;

        GameCanvas.instance.drawScore(smb, true);

        drawBottomButtons("\u041e\u041a", "\u0425");
    }

    /**
     * Storage screen: storage grid with item count header, rucksack grid with
     * item count header, and OK/cancel buttons.
     */
    public final void drawBackpackPanel() {
        drawDialogFrame("\u0421\u043a\u043b\u0430\u0434" + " (" + GameCanvas.instance.isInputBlocked(true) + "/" + GameCanvas.instance.cardCounts.length + ")");
        byte gridRows = (byte) (GameCanvas.instance.cardCounts.length / gridColumns + (GameCanvas.instance.cardCounts.length % gridColumns > 0 ? 1 : 0));
        if (gridRows < minGridRows)
            gridRows = minGridRows;

        GameCanvas.instance.drawScore(viewHeight - 45, false);

        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(6, 152, viewWidth - 12, 1);
        drawItemGrid(32, true);

        String str2 = "\u0420\u044e\u043a\u0437\u0430\u043a" + " (" + GameCanvas.instance.isInputBlocked(false) + "/" + GameCanvas.instance.itemCount2 + ")";
        drawSectionTitle(str2, 154, GameCanvas.screenWidth);
        drawBackpackSlots(172, gridRows, true);

        drawBottomButtons("\u041e\u041a", "\u0425");
    }

    /**
     * Draws a grid of item cards. When not {@code selectable}, also draws the
     * scroll bar and the price or badge of the card under the cursor.
     *
     * @return true if the cursor lies in the visible rows
     */
    private boolean drawItemGrid(int startY, boolean selectable) {
        boolean drawField = false;
        int grid = 23;
        int maxRow = 3;
        int itemCounts = 8;
        byte columnOffset = 0;
        int gridHeight = 88;
        if (!selectable && GameCanvas.instance.menuKind == 21) {
            grid = 34;
            maxRow = 2;
            itemCounts = 6;
            columnOffset = 0;
            gridHeight = 71;
        }
        byte columnIf = (byte) (GameCanvas.instance.cardCounts.length / itemCounts + (GameCanvas.instance.cardCounts.length % itemCounts > 0 ? 1 : 0));
        byte n_raw = (byte) (GameCanvas.instance.cardCounts.length % itemCounts);

        if (columnIf > maxRow && GameCanvas.instance.menuCursor >= maxRow) {
            columnOffset = (byte) (GameCanvas.instance.menuCursor >= columnIf ? columnIf - maxRow : GameCanvas.instance.menuCursor - maxRow + 1);
        }
        if (columnIf < maxRow)
            columnIf = (byte) maxRow;
        int top = startY + (GameCanvas.charHeight + 2);
        drawPanel(12, top - 10, GameCanvas.screenWidth - 24, gridHeight, true);
        if (!selectable && GameCanvas.instance.menuKind != 21) {
            drawScrollBar(viewWidth - 30, top - 1, 68, GameCanvas.instance.menuCursor < columnIf ? GameCanvas.instance.menuCursor - maxRow + 1 : columnIf - maxRow, columnIf - maxRow + 1);
        }
        int k = GameCanvas.instance.menuCursor * itemCounts + GameCanvas.instance.listCursor;
        for (int rowOffset = 0; rowOffset < (maxRow < columnIf ? (byte) maxRow : columnIf); rowOffset++) {
            for (byte colOffset = 0; colOffset < itemCounts; colOffset++) {
                int curItemId = (columnOffset + rowOffset) * itemCounts + colOffset;
                // the last row stops after the remaining cards
                if (selectable && rowOffset == columnIf - 1 - columnOffset && colOffset >= n_raw && n_raw != 0) {
                    break;
                }
                drawSlotBackground(23 + colOffset * grid, top + rowOffset * grid);
                if (GameCanvas.checkHotspot(23 + colOffset * grid, top + rowOffset * grid, 18, 18) && (
                        GameCanvas.instance.menuCursor != columnOffset + rowOffset || GameCanvas.instance.listCursor != colOffset)) {
                    GameCanvas.instance.menuCursor = (byte) (columnOffset + rowOffset);
                    GameCanvas.instance.listCursor = colOffset;
                    GameCanvas.cursorTimer = 30;
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = 0;
                }
                if (GameCanvas.instance.cardCounts != null && curItemId < GameCanvas.instance.cardCounts.length && GameCanvas.instance.cardCounts[curItemId] > 0) {
                    drawItemIcon(23 + colOffset * grid, top + rowOffset * grid, GameCanvas.instance.itemTypes[curItemId], GameCanvas.instance.itemCounts2[curItemId], resolveTileColor(GameCanvas.instance.tileLayers[curItemId]), GameCanvas.instance.tileBlock[curItemId] == 3, GameCanvas.instance.tileDirs[curItemId]);
                    if (selectable && GameCanvas.instance.cardCounts[curItemId] < 30000 && GameCanvas.instance.cardCounts[curItemId] > 0 && GameCanvas.instance.priceList[curItemId] > 0) {
                        Image imSale = GameCanvas.getIconImage(40);
                        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imSale, GameCanvas.instance.priceList[curItemId], 23 + colOffset * grid + grid - 7, top + rowOffset * grid + grid - 6, imSale.getWidth() / 10, 40);
                    }
                }
            }
        }
        if (!selectable && GameCanvas.instance.menuKind == 21) {
            int botmargin = top + 87;
            int rightmargin = viewWidth - 25;
            String info = GameStrings.updateMessages[0] + GameCanvas.instance.bagCount;
            int iCount = AppResources.font.stringWidth(info);
            drawLabel(info, 12, botmargin - 20, 20, 0);
            Image imBag = GameCanvas.getTileImage(0, 9);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, imBag, iCount + 15, botmargin - 18, 20);
            drawLabel(GameStrings.updateMessages[1] + GameCanvas.instance.bagTitle, rightmargin - 5, botmargin - 20, 24, 0);
            drawLabel(GameStrings.updateMessages[2] + GameCanvas.instance.bagDescription, 12, botmargin, 20, 0);
        }
        if (GameCanvas.instance.menuCursor < columnIf) {
            int selx = 23 + GameCanvas.instance.listCursor * grid;
            int sely = top + (GameCanvas.instance.menuCursor > maxRow - 1 ? maxRow - 1 : (int) GameCanvas.instance.menuCursor) * grid;
            drawFrameAt(selx, sely);
            int imCordx = viewWidth - 25;
            int imCordy = top + 80;
            if (!selectable) {
                GameCanvas.canvasGraphics.setColor(0);
                if (GameCanvas.instance.menuKind != 0 && GameCanvas.instance.menuKind != 1 && GameCanvas.instance.menuKind != 2 && GameCanvas.instance.menuKind != 21) {
                    drawLabel("\u0417\u043d\u0430\u0447\u043e\u043a" + (k >= 0 && k < GameCanvas.instance.cardCounts.length ? GameCanvas.instance.priceList[k] : 0), imCordx - 5, imCordy, 24, 0);
                } else {
                    if (GameCanvas.instance.menuKind == 21) imCordy += 7;
                    String info2 = "\u0426\u0435\u043d\u0430:" + (k >= 0 && k < GameCanvas.instance.cardCounts.length ? GameCanvas.instance.priceList[k] : 0);
                    drawLabel(info2, imCordx - 5, imCordy, 24, 0);
                    imCordy += 3;
                    int imCur = 10;
                    if (GameCanvas.instance.menuKind == 1) imCur = 9; else if (GameCanvas.instance.menuKind == 2) imCur = 8;

                    Image imSilver = GameCanvas.getTileImage(0, imCur);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, imSilver, imCordx, imCordy, 20);
                }
            }
            if (GameCanvas.instance.menuCursor - columnOffset >= 0 && GameCanvas.instance.menuCursor - columnOffset < maxRow) {
                if (k >= 0 && k < GameCanvas.instance.cardCounts.length && GameCanvas.instance.cardCounts[k] > 0) {
                    GameCanvas.instance.setFloatingText(GameCanvas.instance.itemNames2[k], selx + 9, sely);
                }
                drawField = true;
            }
        }
        return drawField;
    }

    /**
     * Draws the backpack slots without a row offset or side panel.
     */
    private boolean drawBackpackGrid(int startY) {
        return drawBackpackSlots(startY, 0, false);
    }

    /**
     * Draws backpack slots. When {@code selectable}, also draws the price of
     * the item under the cursor on screen 39.
     *
     * @return true if the cursor is inside the visible grid
     */
    private boolean drawBackpackSlots(int startY, int frameY, boolean selectable) {
        int cursorRow = GameCanvas.instance.menuCursor - frameY;
        boolean drawField = false;

        byte columnOffset = 0;
        int grid = 23;
        int gridWidth = 85;
        int maxRow = 3;

        byte columnIf = 0;
        if (GameCanvas.instance.drops != null)
            columnIf = (byte) (GameCanvas.instance.drops.length / gridColumns + (GameCanvas.instance.drops.length % gridColumns > 0 ? 1 : 0));

        if (columnIf > maxRow && cursorRow >= maxRow) {
            columnOffset = (byte) (cursorRow >= columnIf ? columnIf - maxRow : cursorRow - maxRow + 1);
        }

        int bagX = (viewWidth - (gridColumns - 1) * grid - 18) / 2;

        int top = startY + (GameCanvas.charHeight + 2);

        drawPanel(12, top - 10, GameCanvas.screenWidth - 24, gridWidth, true);
        drawScrollBar(-5 + viewWidth - 20, top + 1, gridWidth - 20, columnOffset, columnIf - maxRow + 1);

        int k = cursorRow * gridColumns + GameCanvas.instance.listCursor;
        for (int rowOffset = 0; rowOffset < maxRow; rowOffset++) {
            for (byte colOffset = 0; colOffset < gridColumns && (columnOffset + rowOffset) * gridColumns + colOffset < GameCanvas.instance.itemCount2; colOffset++) {
                int tileland = 0;
                int tileIndex = (columnOffset + rowOffset) * gridColumns + colOffset;
                if (GameCanvas.instance.drops != null && tileIndex < GameCanvas.instance.drops.length && GameCanvas.instance.drops[tileIndex] != null && tileIndex < GameCanvas.instance.drops.length && GameCanvas.instance.drops[tileIndex].spriteImage != 0 && (GameCanvas.instance.drops[tileIndex].posY > 0 || GameCanvas.instance.drops[tileIndex].frameA == 4) && (GameCanvas.instance.drops[tileIndex].frameA == 1 || GameCanvas.instance.drops[tileIndex].frameA == 2))
                    tileland = resolveTileColor(GameCanvas.instance.drops[tileIndex].dirA);
                drawSlotBackground(bagX - 5 + colOffset * grid, top + rowOffset * grid);
                if (GameCanvas.checkHotspot(bagX - 5 + colOffset * grid, top + rowOffset * grid, 18, 18) && (GameCanvas.instance.menuCursor != (byte) (columnOffset + rowOffset + frameY) || GameCanvas.instance.listCursor != colOffset)) {
                    GameCanvas.pendingMenuAction = 512;
                    GameCanvas.instance.menuCursor = (byte) (columnOffset + rowOffset + frameY);
                    GameCanvas.instance.listCursor = colOffset;
                    GameCanvas.cursorTimer = 30;
                }
                if (GameCanvas.instance.drops != null && tileIndex < GameCanvas.instance.drops.length && GameCanvas.instance.drops[tileIndex] != null && GameCanvas.instance.drops[tileIndex].spriteImage != 0 && (GameCanvas.instance.drops[tileIndex].posY > 0 || GameCanvas.instance.drops[tileIndex].frameA == 4 || GameCanvas.instance.drops[tileIndex].frameA == 0)) {
                    if (GameCanvas.instance.drops[tileIndex].frameA == 1 || GameCanvas.instance.drops[tileIndex].frameA == 2)
                        tileland = resolveTileColor(GameCanvas.instance.drops[tileIndex].dirA);
                    DropItem drop;
                    drawItemIcon(bagX - 5 + colOffset * grid, top + rowOffset * grid, GameCanvas.instance.drops[tileIndex].frameA, GameCanvas.instance.drops[tileIndex].frameB, tileland, (drop = GameCanvas.instance.drops[tileIndex]).dirB == 3 || drop.dirB == 0, GameCanvas.instance.drops[tileIndex].colorIndex);
                    if (GameCanvas.instance.drops[tileIndex].spriteImage < 30000 && GameCanvas.instance.drops[tileIndex].spriteImage > 0 && GameCanvas.instance.drops[tileIndex].posY > 0) {
                        Image gfull = GameCanvas.getIconImage(40);
                        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, gfull, GameCanvas.instance.drops[tileIndex].posY, bagX - 5 + colOffset * grid + grid - 7, top + rowOffset * grid + grid - 6, gfull.getWidth() / 10, 40);
                    }
                }
            }
        }
        if (cursorRow >= 0 && cursorRow < Math.max(maxRow, columnIf)) {
            int selx = bagX - 5 + GameCanvas.instance.listCursor * grid;
            int sely = top + (cursorRow > maxRow - 1 ? maxRow - 1 : cursorRow) * grid;
            drawFrameAt(selx, sely);

            if (cursorRow - columnOffset >= 0 && cursorRow - columnOffset < maxRow) {
                if (k >= 0 && k < GameCanvas.instance.drops.length && GameCanvas.instance.drops[k].spriteImage != 0 && GameCanvas.instance.drops[k].frameA != 4
                        && GameCanvas.instance.drops[k].posY > 0) {
                    GameCanvas.instance.setFloatingText(GameCanvas.instance.drops[k].spriteName, selx + 9, sely);
                }

                if (selectable) {
                    GameCanvas.canvasGraphics.setColor(0);
                    int imCordx = viewWidth - 25;
                    int btmpoint = top - 140 + gridWidth;

                    if (GameCanvas.currentScreen == 39) {
                        drawLabel(new StringBuffer().append("P:").append(GameCanvas.instance.drops[k].timer).toString(), imCordx, btmpoint + 2, 24, 0);
                        Image imPoint = GameCanvas.getTileImage(0, 10);
                        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, imPoint, imCordx, btmpoint + 5, 20);
                    }
                }
                drawField = true;
            }
        }
        return drawField;
    }

    /**
     * Character panel: tab bar, portrait, name and level, three progress bars,
     * two stat columns with +/- allocation controls, and OK/cancel buttons.
     */
    public final void drawCharacterPanel() {
        drawDialogFrame("\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436");
        int pickedTab = drawTabBar(GameStrings.categoryNames, CharacterData.selectedTab, headerHeight);
        if (!CharacterData.tabLocked) {
            CharacterData.selectedTab = pickedTab;
        }
        if (CharacterData.selectedTab > 0) {
            GameCanvas.instance.changeState(21);
            GameCanvas.instance.dialogManager.tabIndex = (byte) CharacterData.selectedTab;
        }
        int listStartY = headerHeight + tabBarHeight;

        GameCanvas.instance.drawPortrait(60, listStartY + 80, true);

        listStartY += 5;

        GameCanvas.canvasGraphics.setColor(0);
        drawCaption(GameCanvas.animationPlayer.nameLabel, 120, listStartY - 2, 20);
        drawLabel(GameCanvas.animationPlayer.level + "lvl", GameCanvas.screenWidth - 10, listStartY - 2, 24, 0);

        int barWidth = (viewWidth - 40) / 2;
        int barXStart = viewWidth - barWidth - 20;
        int barY = listStartY + 30;

        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.hp, GameCanvas.animationPlayer.maxHp, (byte) 0, true);
        int hpIncr;
        if ((hpIncr = CharacterData.getBonus(4)) > 0)
            CharacterData.drawIncrement(GameCanvas.screenWidth - 40, barY - 10, hpIncr);

        barY += 25;
        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.sp, GameCanvas.animationPlayer.maxSp, (byte) 1, true);
        int spIncr;
        if ((spIncr = CharacterData.getBonus(5)) > 0)
            CharacterData.drawIncrement(GameCanvas.screenWidth - 40, barY - 10, spIncr);

        barY += 25;
        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.exp, GameCanvas.animationPlayer.maxExp, (byte) 2, true);

        listStartY += 120;

        int normalSpace = Math.max(22, GameCanvas.charHeight);

        Image bar2 = GameCanvas.getIconImage(8);
        Image bonusBar = GameCanvas.getIconImage(9);
        Image fontStat1 = GameCanvas.getIconImage(41);

        for (int k = 0; k < GameStrings.shortLabels[0].length; k++) {
            Text.drawOutlined(GameCanvas.canvasGraphics, GameStrings.shortLabels[0][k], 10, listStartY + normalSpace * k, 0, 1, 20);

            drawStatBar(40, listStartY + normalSpace * k - 2, 50, bar2, bonusBar);

            if (GameCanvas.checkHotspot(20, listStartY + normalSpace * k - 2, 125, normalSpace)) {
                CharacterData.selectedIndex = k;
            }
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, fontStat1, k == 4 ? (int) CharacterData.addedStats[4] : (int) CharacterData.baseStats[k], 43, listStartY + normalSpace * k + 5, fontStat1.getWidth() / 10, 20);
            if (k < 4 && CharacterData.addedStats[k] > 0) {
                CharacterData.drawIncrement(65, listStartY + normalSpace * k + 5, CharacterData.addedStats[k]);
            }

            Text.drawOutlined(GameCanvas.canvasGraphics, GameStrings.shortLabels[1][k], 140, listStartY + normalSpace * k, 0, 1, 20);

            drawStatBar(170, listStartY + normalSpace * k - 2, 60, bar2, bonusBar);

            int bonus2 = (k == 3) ? 0 : CharacterData.getBonus((k == 4) ? 3 : k);
            if (k == 2 || k == 4) {
                bonus2 /= 10;
            }

            if (k < 2) {
                GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, fontStat1, CharacterData.combatStats[k] + bonus2, 220, listStartY + normalSpace * k + 5, fontStat1.getWidth() / 10, 24);
            } else {
                drawValue(195, listStartY + normalSpace * k + 5, CharacterData.combatStats[k] + bonus2);
            }

            if (bonus2 > 0) {
                Image im2 = GameCanvas.getTileImage(0, 15);
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, im2, 174, listStartY + normalSpace * k + 3, 20);
            }
            if (k < 4) {
                Image iBtn = GameCanvas.getIconImage(CharacterData.editMode && k == CharacterData.selectedIndex ? 20 : 21);
                drawStepButton(115, listStartY + 1 + normalSpace * k, 24, 2, iBtn, '-');
                drawStepButton(120, listStartY + 1 + normalSpace * k, 20, 0, iBtn, '+');
            }

        }

        drawBottomButtons(CharacterData.editMode ? "\u041e\u041a" : "/\\", "\u0425");
    }

    /**
     * Generic option picker: column of options starting at y, highlights
     * the item under the cursor and handles pointer hit-testing.
     *
     * @return the (possibly updated) selected index
     */
    public final int drawOptionList(int x, int y, int selected, String[] items) {
        int widjie = items[0].length() * GameCanvas.charWidth + 16;
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() * GameCanvas.charWidth > widjie) {
                widjie = items[i].length() * GameCanvas.charWidth + 16;
            }
        }
        int heiji = items.length * (GameCanvas.charHeight + 2) + 4;
        y -= 8;
        drawPanel(-5, y - 5, widjie + 10, heiji + 6, false);
        drawSlotFrame(5, y + selected * (GameCanvas.charHeight + 2), widjie - 10);
        for (byte j = 0; j < items.length; j++) {
            if (j == selected)
                GameCanvas.canvasGraphics.setColor(highlightColor);
            else
                GameCanvas.canvasGraphics.setColor(0);
            Text.drawText(items[j], 8, y + j * (GameCanvas.charHeight + 2), 20);

            if (GameCanvas.checkRect(0, y + j * (GameCanvas.charHeight + 2), widjie, GameCanvas.charHeight + 2, false) && selected != j)
                selected = j;
        }
        return selected;
    }

    /**
     * Shortcut panel: two rows of eight slots, the selected entry's name and
     * description, and the bottom buttons.
     */
    public final void drawEquipmentPanel() {
        if (GameCanvas.instance.lastAction > 0 && GameCanvas.currentScreen != 310) {
            drawFooter();
            return;
        }

        int smb = drawDialogFrame("\u042f\u0440\u043b\u044b\u043a\u0438");
        smb += 15;

        int bagX = (viewWidth - 184 - 18) / 2;

        drawFrameAt(bagX + GameCanvas.instance.pageCount * 23, smb + GameCanvas.instance.cursorPos * 23);

        Image imGrid = GameCanvas.getIconImage(45);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 9; j++) {
                if (i == 0 && j != 8) {
                    GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imGrid, j + 1, (viewWidth - 184) / 2 + j * 23, smb - 3, imGrid.getWidth() / 10, 33);
                }

                int startX = bagX + j * 23;
                int startY = smb + i * 23;
                drawSlotBackground(startX, startY);

                if (j != 8 && !GameCanvas.actionPending && GameCanvas.checkHotspot(startX, startY, 18, 18)
                        && (GameCanvas.instance.pageCount != j || GameCanvas.instance.cursorPos != i)) {
                    GameCanvas.instance.pageCount = (short) j;
                    GameCanvas.instance.cursorPos = (short) i;
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = 0;
                }

                if (j != 8 && GameCanvas.instance.itemIds[(i << 3) + j] > 0) {

                    if (GameCanvas.instance.monsterLevel[(i << 3) + j] == -1) {
                        drawSmallIcon(startX + 1, startY + 1, 0, GameStrings.menuOrder[GameCanvas.instance.monsterKind[(i << 3) + j]], 20);
                    } else {
                        drawSmallIcon(startX + 1, startY + 1, GameCanvas.instance.monsterLevel[(i << 3) + j], GameCanvas.instance.monsterKind[(i << 3) + j], 20);
                    }

                    if (GameCanvas.instance.monsterLevel[(i << 3) + j] != 4 && GameCanvas.instance.monsterLevel[(i << 3) + j] != -1) {
                        Image imLevel = GameCanvas.getIconImage(40);
                        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imLevel, GameCanvas.instance.itemRequirements[(i << 3) + j], startX + 23 - 5, startY + 23 - 5, imLevel.getWidth() / 10, 40);
                    }
                }
            }
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imGrid, i + 1, (viewWidth - 184) / 2 + 184, smb + i * 23 + 13, imGrid.getWidth() / 10, 33);

        }
        drawFrameAt(bagX + GameCanvas.instance.pageCount * 23, smb + GameCanvas.instance.cursorPos * 23);

        drawPanel(12, smb + 46 + 10, viewWidth - 24, 25, true);
        drawPanel(12, smb + 5 + 92, viewWidth - 24, viewHeight - (smb + 92) - 33, true);

        if (GameCanvas.instance.itemIds[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] > 0) {
            String itemline = GameCanvas.instance.monsterLevel[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] == -1 ? GameStrings.keyHelpPairs[GameCanvas.instance.monsterKind[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] - 1][0] : GameCanvas.instance.labels[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount];
            drawLabel(itemline, viewWidth / 2, smb + 13 + 46, 17, 0);
            drawWrappedText(
                    (GameCanvas.instance.monsterLevel[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] == -1) ? GameStrings.keyHelpPairs[GameCanvas.instance.monsterKind[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] - 1][1] : GameCanvas.instance.itemNames2[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount], 20, smb + 12 + 92, (viewHeight - (smb + 92) - 46) / GameCanvas.charHeight, 0);
        }

        drawBottomButtons("/\\", "\u0425");
    }

}
