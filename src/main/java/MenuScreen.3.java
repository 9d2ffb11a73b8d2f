import javax.microedition.lcdui.Image;

/**
 * 菜单界面 - 绘制各种游戏菜单窗口并处理其中的点击
 */
public final class MenuScreen extends BaseScreen {
    public int rowHeight = 40;
    private int footerOffset = 38;

    /** 绘制物品详情 - 标题和说明文字 */
    private void drawItemDetail() {
        int bodyHeight;
        String name = "", info = "";

        int bodyY;
        int centerX = BaseScreen.viewWidth / 2;
        drawDialogFrame(GameStrings.loadedStrings[GameCanvas.instance.lastAction - 1]);
        drawBackpackSlots(20, 0, false);
        bodyHeight = (BaseScreen.viewHeight - 124 - BaseScreen.bottomMargin - 30 - 10);
        // Title banner
        bodyY = 124;
        drawPanel(15, bodyY, BaseScreen.viewWidth - 30, 30, true);
        // Body frame
        bodyY = 164;
        drawPanel(12, bodyY, BaseScreen.viewWidth - 24, bodyHeight, true);
        // Get item details
        int itemIdx = GameCanvas.instance.menuCursor * columnCount + GameCanvas.instance.gridColumn;
        if (GameCanvas.instance.drops == null || itemIdx >= GameCanvas.instance.drops.length) {
            if (itemIdx < GameStrings.keyHelpPairs.length) {
                name = GameStrings.keyHelpPairs[itemIdx][0];
                info = GameStrings.keyHelpPairs[itemIdx][1];
            }
        } else {
            name = GameCanvas.instance.drops[itemIdx].name;
            info = GameCanvas.instance.drops[itemIdx].description;
        }
        drawTextCentered(name, centerX, 128 + 1, 16 | 1, 0);
        drawTextBlock(info, 20, 164 + 8, (bodyHeight - 10) / GameCanvas.charHeight, 0);
        drawBottomButtons("\u041e\u041a", "\u0425");
    }

    /** 绘制邮件界面 - 输入框、正文和附件 */
    public final void drawMailCompose() {
        int yp = drawDialogFrame(GameStrings.mailLabels[GameCanvas.currentScreen == 37 ? 1 : 0]);
        int step = Math.min(28, GameCanvas.charHeight + 10);
        // To field
        String toName = GameCanvas.instance.labels[0];
        drawInputField(yp, GameStrings.mailLabels[2], toName, GameCanvas.instance.scrollOffset == 0);
        yp += step;
        // Subject field
        String subject = GameCanvas.instance.labels[1];
        drawInputField(yp, GameStrings.mailLabels[GameCanvas.currentScreen == 37 ? 4 : 3], subject, GameCanvas.instance.scrollOffset == 1);
        yp += step;
        // Body label
        drawLabelText(GameStrings.mailLabels[5], 18, yp, 16 | 4, 0);
        int bodyX = 18 + PathFinder.measureText(GameStrings.mailLabels[5]) + 5;
        int bodyW = BaseScreen.viewWidth - bodyX - 12;
        int bodyH = 140;
        GameCanvas.canvasGraphics.setColor(0xFFFFFF);
        GameCanvas.canvasGraphics.fillRect(bodyX, yp, bodyW, bodyH);
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(bodyX, yp, bodyW, bodyH);
        GameCanvas.canvasGraphics.drawRect(bodyX - 1, yp - 1, bodyW + 2, bodyH + 2);
        if (GameCanvas.instance.scrollOffset == 2) {
            drawFrame(bodyX - 2, yp - 2, bodyW + 4, bodyH + 4);
        }
        // Body content
        GameCanvas.instance.pageIndex = drawScrollableList(bodyX + 5, yp + 3, bodyH - 10, GameCanvas.instance.monsterTitles, GameCanvas.instance.pageMax, 0);
        drawScrollBar(BaseScreen.viewWidth - 23, yp + 5, bodyH - 10, GameCanvas.instance.pageMax, GameCanvas.instance.pageIndex);
        yp += bodyH + 15;
        drawInputField(yp, GameStrings.mailLabels[7], "" + GameCanvas.instance.resourceCounts[0], GameCanvas.instance.scrollOffset == 3);
        yp += step;
        // Attachments
        String atts = "\u041d\u0435\u0442";
        if (GameCanvas.instance.counters[0] > 0) {
            atts = "#" + (GameCanvas.instance.slotKind[0] * 100 + GameCanvas.instance.slotLevel[0])
                    + GameCanvas.instance.labels[3]
                    + (GameCanvas.currentScreen == 37 ? "*" + colorCode(8) + GameCanvas.instance.slotDamage[0] : "");
        }
        drawInputField(yp, GameStrings.mailLabels[8], atts, GameCanvas.instance.scrollOffset == 4);
        // Attachment detail
        if (GameCanvas.inDetail) {
            drawPanel(12, 105, BaseScreen.viewWidth - 24, 90, true);
            drawBackpackGrid(100);
        }
        drawBottomButtons("/\\", "\u0425");
    }

    /** 精灵属性面板 - 技能格和属性加点 */
    public final void drawSpiritProperties() {
        int y = drawDialogFrame("Spirit \u0421\u0432\u043e\u0439\u0441\u0442\u0432\u0430");
        drawIconBox(GameCanvas.canvasGraphics, 12, y, 18, 18, 0, 0);
        drawItemSlot(12, y, 1, GameCanvas.instance.counters[0], getColor(GameCanvas.instance.slotFlags[0]), false);
        drawTextCentered(GameCanvas.instance.labels[0], 42, y + 1, 16 | 4, 0);
        y += lineHeight;
        drawLabelText("\u0423\u043c\u0435\u043d\u0438\u0435", 10, y, 16 | 4, 0);
        y += lineHeight;
        for (byte i = 0; i < 7; i++) {
            drawIconBox(GameCanvas.canvasGraphics, 10 + i * 25, y, 18, 18,
                    GameCanvas.instance.counters[i] == -1 ? highlightColor : 0, 0);
            if (i == 0) {
                drawItemSlot(10 + i * 25, y, 1, GameCanvas.instance.counters[i], GameCanvas.instance.slotFlags[i], false);
            } else if (GameCanvas.instance.counters[i] > 0) {
                drawItemSlot(10 + i * 25, y, 1, GameCanvas.instance.counters[i], GameCanvas.instance.slotFlags[i], false);
            }
            if (CharacterData.selected == i) {
                drawFrameAt(10 + i * 25, y);
            }
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(10 + i * 25, y, 18, 18)) {
                if (CharacterData.selected == i) {
                    GameCanvas.pendingMenuAction = 262144;
                } else {
                    CharacterData.selected = i;
                }
            }
        }
        y += 23;
        drawPanel(6, y, BaseScreen.viewWidth - 12, 22, true);
        drawLabelText("\u041e\u0447\u043a\u0438: " + GameCanvas.instance.priceList[0], BaseScreen.viewWidth / 2, y + 2, 0x11, highlightColor);
        drawTextRow(10 + CharacterData.selected * 25 + 5, y - 5,
                CharacterData.selected < GameCanvas.instance.itemNames2.length ? GameCanvas.instance.itemNames2[CharacterData.selected] : "", 16 | 4);
        y += 25;
        int detailH = BaseScreen.viewHeight - y - 30;
        drawPanel(6, y, BaseScreen.viewWidth - 12, detailH, true);
        y += 10;
        if (CharacterData.selected >= 7) {
            drawSmallButton(14, y - 2 + (CharacterData.selected - 7) * 22, BaseScreen.viewWidth - 28);
        }
        for (byte i = 0; i < 4; i++) {
            int color = CharacterData.selected == i + 7 ? highlightColor : 0;
            drawLabelText(GameStrings.shortLabels[0][i] + GameCanvas.instance.counters[i + 8], 45, y, 16 | 4, color);
            drawLabelText("\uff08+" + GameCanvas.instance.priceList[i + 1] + "\uff09", BaseScreen.viewWidth / 2 + 20, y, 16 | 4, color);

            if (!GameCanvas.inDetail) {
                if (GameCanvas.checkHotspot(14, y - 2, BaseScreen.viewWidth - 28, 20) && CharacterData.selected != i + 7) {
                    CharacterData.selected = (byte) (i + 7);
                    CharacterData.changed = true;
                    GameCanvas.repeatDelay = 30;
                } else if (GameCanvas.checkRect(ScreenLayout.iconX, y + 1, 13, 13, false)) {
                    GameCanvas.pendingMenuAction = 32768;
                } else if (GameCanvas.checkRect(BaseScreen.viewWidth - 35, y + 1, 13, 13, false)) {
                    GameCanvas.pendingMenuAction = 65536;
                }
            }
            // 减号和加号按钮
            GameCanvas.canvasGraphics.setColor(0x732D07);
            GameCanvas.canvasGraphics.drawRect(ScreenLayout.iconX, y + 1, 13, 13);
            GameCanvas.canvasGraphics.fillRect(ScreenLayout.iconX + 3, y + 7, 8, 2);
            GameCanvas.canvasGraphics.drawRect(BaseScreen.viewWidth - 35, y + 1, 13, 13);
            GameCanvas.canvasGraphics.fillRect(BaseScreen.viewWidth - 35 + 3, y + 7, 8, 2);
            GameCanvas.canvasGraphics.fillRect(BaseScreen.viewWidth - 35 + 6, y + 4, 2, 8);
            y += 22;
        }
        drawBottomButtons("/\\", "\u0425");
        if (GameCanvas.inDetail) {
            drawBackpackGrid(100);
        }
    }

    /** 绘制成长数据界面 - 列表、价格、几率和说明 */
    public final void drawGrowthScreen() {
        String detail;
        int yp = drawDialogFrame(GameStrings.growthTexts[0]);
        GameCanvas.instance.setSlotLabel(0, "", 20, yp + 1, 25, 0, "");
        yp += lineHeight;

        int firstVisible = Math.max(0, CharacterData.selected - 4);
        for (int i = 0; i < 4; i++) {
            if (CharacterData.selected == i + firstVisible) {
                drawSmallButton(15, yp - 2, GameCanvas.screenWidth - 40 + 10);
            } else if (GameCanvas.checkHotspot(15, yp - 2, GameCanvas.screenWidth - 40 + 10, GameCanvas.charHeight)) {
                CharacterData.selected = (byte) (i + firstVisible);
            }
            drawLabelText(GameStrings.growthTexts[i + 1], 20, yp + 1, 16 | 4, 0);
            drawLabelText("" + GameCanvas.instance.cardCounts[i + 1], GameCanvas.screenWidth * 3 / 4,
                    yp + 1, 0x11, 0);
            yp += lineHeight;
        }
        drawLabelText("\u0426\u0435\u043d\u0430:" + GameCanvas.instance.cardCounts[CharacterData.selected + 6], 20, yp, 16 | 4, 0);
        yp += lineHeight;
        drawLabelText(detail = "\u0428\u0430\u043d\u0441\uff1a" + GameCanvas.instance.itemNames2[CharacterData.selected + 6], 20, yp, 16 | 4, 0);
        yp += lineHeight;

        int bcBoxX = 12;
        int bcBoxW = BaseScreen.viewWidth - 24;
        int bcBoxY = yp;
        int bcBoxH = GameCanvas.canvasHeight - bcBoxY - BaseScreen.bottomMargin;

        drawPanel(bcBoxX, bcBoxY, bcBoxW, bcBoxH, true);

        detail = GameStrings.growthTexts[5]
                + GameCanvas.instance.itemNames2[CharacterData.selected + 1] + "." + '/'
                + 'n' + GameStrings.growthTexts[6];
        drawTextBlock(detail, bcBoxX + 6, bcBoxY + 4, bcBoxH / GameCanvas.charHeight, 0);

        drawBottomButtons("\u041c\u043e\u0434\u0435\u0440\u043d\u0438\u0437\u0430\u0446\u0438\u044f", "\u0425");
    }

    /** 绘制改造界面 - 材料格、几率、价格、资格和效果 */
    public final void drawModernizeScreen() {
        String d;
        drawDialogFrame(GameStrings.authTexts[0]);

        // Slot 1
        int yi1 = BaseScreen.extraInfo;
        GameCanvas.instance.setSlotLabel(0, "", 10, yi1 + 1, 25, 0, "");
        yi1 += 25;

        // Slot 2
        GameCanvas.instance.setSlotLabel(1, "", 10, yi1 + 1, 25, 0,
                GameCanvas.instance.shopPage + "/1");
        yi1 += 25;

        if (CharacterData.selected == 0) {
            drawSmallButton(5, yi1, BaseScreen.viewWidth - 20 + 10);
        }

        // Slot 3
        if (GameCanvas.instance.shopVisible) {
            GameCanvas.instance.setSlotLabel(2, "", 10, yi1 + 1, 25, 0,
                    GameCanvas.instance.shopCount + "/1");
        } else {
            drawSlotBox(10, yi1);
            drawTextLine(GameStrings.authTexts[1] + GameCanvas.instance.itemNames2[2], 35, yi1, 0);
        }

        // Slot hotspot
        if (GameCanvas.checkHotspot(10, yi1, GameCanvas.screenWidth - 40, 18)) {
            if (CharacterData.selected != 0) {
                CharacterData.selected = 0;
            } else {
                GameCanvas.pendingMenuAction = 262144;
            }
        }
        yi1 += 25;

        drawHighlightLabel("\u041c\u043e\u0434\u0435\u0440\u043d\u0438\u0437\u0430\u0446\u0438\u044f", 40, yi1, CharacterData.selected == 1);
        if (GameCanvas.checkRect(5, yi1, BaseScreen.viewWidth - 20 + 10, lineHeight, false)) {
            if (CharacterData.selected != 1) {
                CharacterData.selected = 1;
                GameCanvas.pendingMenuAction = 0;
            } else {
                GameCanvas.pendingMenuAction = 131072;
            }
        }

        // Chance
        drawLabelText(d = "\u0428\u0430\u043d\u0441\uff1a" + GameCanvas.instance.shopSort + "%", 75, yi1, 16 | 4, 0);
        yi1 += 25;

        // Price
        drawLabelText("\u0426\u0435\u043d\u0430:" + GameCanvas.instance.upgradeCost, 14, yi1, 16 | 4, 0);
        yi1 += 25;

        // Qualification
        drawLabelText("\u041a\u0432\u0430\u043b\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f:" + GameCanvas.instance.bagTitle, 14, yi1, 16 | 4, 0);
        yi1 += 25;

        // Effect
        if (GameCanvas.instance.cardCounts[0] > 0) {
            drawLabelText(
                    "\u042d\u0444\u0444\u0435\u043a\u0442: \u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0432\u0430\u0435\u0442"
                            + GameCanvas.instance.effectLow + "-" + GameCanvas.instance.questStage
                            + "\u0422\u043e\u0447\u043a\u0430",
                    14, yi1, 16 | 4, 0);
        } else {
            drawLabelText("+", 14, yi1, 16 | 4, 0);
        }
        yi1 += 25;

        int infoH = BaseScreen.viewHeight - yi1 - 28;
        drawPanel(12, yi1, GameCanvas.screenWidth - 24, infoH, true);

        String ok;
        if (CharacterData.selected == 0) {
            d = GameStrings.authTexts[2] + GameCanvas.instance.itemNames2[2] + GameStrings.authTexts[3];
            ok = GameCanvas.instance.shopVisible ? "\u0425" : "\u041e\u041a";
        } else {
            d = GameStrings.authTexts[4] + GameCanvas.instance.effectLow + "-"
                    + GameCanvas.instance.questStage + GameStrings.authTexts[5]
                    + GameCanvas.instance.questFlags + "-" + GameCanvas.instance.questKind
                    + GameStrings.authTexts[6];
            ok = "\u041e\u041a";
        }
        drawTextBlock(d, 20, yi1 + 5, (BaseScreen.viewHeight - yi1 - 25) / (GameCanvas.charHeight + 2), 0);

        drawBottomButtons(ok, "\u0425");
    }

    /** 绘制奖品界面 - 页签、奖品格和抽奖入口 */
    public final void drawPrizeScreen() {
        int curY = drawDialogFrame("\u041f\u0440\u0438\u0437");
        GameCanvas.instance.scrollOffset = drawTabBar(GameStrings.ranks, GameCanvas.instance.scrollOffset, curY);

        // ---- Wrap selection ----
        if (GameCanvas.instance.menuCursor < 0) {
            GameCanvas.instance.menuCursor = 4;
        } else if (GameCanvas.instance.menuCursor > 4) {
            GameCanvas.instance.menuCursor = 0;
        }
        int maxSel = (GameCanvas.instance.menuCursor == 3) ? 2 : 5;
        if (GameCanvas.instance.pageNumber < 0) {
            GameCanvas.instance.pageNumber = (byte) maxSel;
        }
        if (GameCanvas.instance.pageNumber > maxSel) {
            GameCanvas.instance.pageNumber = 0;
        }

        curY += 28;
        // Sub-menu title
        drawLabelText(GameStrings.ranks[GameCanvas.instance.scrollOffset]
                + "\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430 \u041f\u0440\u0438\u0437\u044b", 10,
                curY - 3, 16 | 4, 0);
        curY += GameCanvas.charHeight;
        drawPanel(6, curY, GameCanvas.canvasSize - 12, 100, true);
        curY += 8;
        int h = 100;
        int w = 35;
        int cols = 6;
        int rows = 3;

        // Prize grid
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                drawSlotBox(12 + 10 + c * w, curY + r * 30);
            }
        }
        curY += h;
        // cost line
        drawLabelText("\u041d\u0430\u0440\u0438\u0441\u0443\u0439\u0442\u0435 \u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c:1000",
                GameCanvas.screenWidth - 25, curY - 3, 16 | 8, 0);
        drawCoinIcon(GameCanvas.screenWidth - 20, curY + 3, 0, 10, 20);
        BaseScreen.anchorFlag = 0;

        curY += 28;
        // ---- Three sub-entries ----
        for (int idx = 0; idx < 3; idx++) {
            drawHighlightLabel(GameStrings.counts[idx], 40 + idx * 70, curY,
                    GameCanvas.instance.menuCursor == 3 && GameCanvas.instance.pageNumber == idx);
        }
        curY += 28;

        drawHighlightLabel("\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430 \u041f\u0440\u0438\u0437\u044b",
                25 + 15, curY, GameCanvas.instance.menuCursor == 4);
        BaseScreen.anchorFlag = 1;
        GameCanvas.instance.drawScore(GameCanvas.canvasHeight - 50, false);
        drawBottomButtons(null, "\u0425");
    }

    /** 绘制宝石界面 - 宝石槽、几率、价格和说明 */
    public final void drawStonesScreen() {
        String d;
        drawDialogFrame("\u041a\u0430\u043c\u043d\u0438");
        int topY = BaseScreen.extraInfo;
        int yi1 = topY;

        GameCanvas.instance.setSlotLabel(0, GameStrings.fourthChoice[0][0], 15, yi1, 25, 0, "");
        if (GameCanvas.checkHotspot(15, yi1, 18, 18) && !GameCanvas.inDetail) {
            if (GameCanvas.instance.listCursor != 0) {
                GameCanvas.instance.listCursor = 0;
            } else {
                GameCanvas.pendingMenuAction = 262144;
            }
        }
        yi1 += 25;

        // 六个宝石槽
        for (int i = 0; i < 6; i++) {
            int[] array = GameCanvas.instance.cardCounts;
            drawSlotBox(15 + i * 25, yi1);
            if (GameCanvas.instance.cardCounts[i + 1] == -1) {
                GameCanvas.fillColorRect(GameCanvas.canvasGraphics, 15 + i * 25, yi1, 25, 0xBBBBBB);
            }
            if (GameCanvas.instance.itemNames2[0] != null && !GameCanvas.instance.itemNames2[0].equals("")
                    && GameCanvas.instance.cardCounts[i + 1] >= 0) {
                drawIconBox(GameCanvas.canvasGraphics, 15 + 1 + i * 25, yi1 + 1, 16, 16,
                        getColor(GameCanvas.instance.itemNames2[7]), -1);
            }
            if (GameCanvas.instance.cardCounts[i + 1] > 0) {
                drawItemSlot(15 + i * 25, yi1, GameCanvas.instance.itemTypes[i + 1],
                        GameCanvas.instance.itemCounts2[i + 1], -1, false);
            }
            if (GameCanvas.checkHotspot(15 + i * 25, yi1, 18, 18) && !GameCanvas.inDetail) {
                if (GameCanvas.instance.listCursor != i + 1) {
                    GameCanvas.instance.listCursor = (byte) (i + 1);
                } else {
                    GameCanvas.pendingMenuAction = 262144;
                }
            }
        }
        yi1 += 25;

        String d2 = GameStrings.stoneTexts[0]
                + "0%";
        String d3 = GameStrings.stoneTexts[1]
                + "0";
        int cardX;
        int cardY;
        switch (GameCanvas.instance.listCursor) {
            default: {
                cardX = 15 + (GameCanvas.instance.listCursor - 1) * 25;
                cardY = topY + 25;
                if (GameCanvas.instance.cardCounts[GameCanvas.instance.listCursor] > 0) {
                    d = "\u0421\u043d\u043e\u0441";
                    drawBottomButtons(d, "\u0425");
                    GameCanvas.instance.bagDescription = GameCanvas.instance.itemDescs[GameCanvas.instance.listCursor];
                    d2 = GameStrings.stoneTexts[0]
                            + "100%";
                    d3 = GameStrings.stoneTexts[1]
                            + GameCanvas.instance.priceList[1];
                } else if (GameCanvas.instance.cardCounts[0] > 0
                        && GameCanvas.instance.cardCounts[GameCanvas.instance.listCursor] == 0) {
                    d = "\u041e\u041a";
                    drawBottomButtons(d, "\u0425");
                    GameCanvas.instance.bagDescription = "\u041f\u0440\u0435\u0434\u043c\u0435\u0442" + GameStrings.stoneTexts[3]
                            + GameCanvas.instance.itemNames2[8] + GameStrings.stoneTexts[4];
                    if (GameCanvas.instance.priceList != null) {
                        d2 = GameStrings.stoneTexts[0]
                                + GameCanvas.instance.itemCounts2[GameCanvas.instance.listCursor] + "%";
                        d3 = GameStrings.stoneTexts[1]
                                + GameCanvas.instance.priceList[GameCanvas.instance.listCursor];
                    }
                } else if (GameCanvas.instance.cardCounts[GameCanvas.instance.listCursor] == -1) {
                    d = "\u041e\u041a";
                    drawBottomButtons(d, "\u0425");
                    GameCanvas.instance.bagDescription = GameCanvas.instance.itemDescs[GameCanvas.instance.listCursor];
                    d2 = GameStrings.stoneTexts[0]
                            + "100%";
                    d3 = GameStrings.stoneTexts[1]
                            + GameCanvas.instance.priceList[GameCanvas.instance.listCursor];
                }
                break;
            }
            case 0: {
                cardX = 15;
                cardY = topY;
                GameCanvas.instance.bagDescription = GameStrings.stoneTexts[2];
                d = "\u041e\u041a";
                drawBottomButtons(d, "\u0425");
                break;
            }
        }
        drawLabelText(d2, 15, yi1, 20, 0);
        yi1 += GameCanvas.charHeight;
        drawLabelText(d3, 15, yi1, 20, 0);
        yi1 += 25;
        drawPanel(12, yi1, GameCanvas.screenWidth - 24, BaseScreen.viewHeight - yi1 - 32, true);
        if (!GameCanvas.inDetail) {
            drawTextBlock(GameCanvas.instance.bagDescription, 20, yi1 + 5, (BaseScreen.viewHeight - yi1 - 32) / GameCanvas.charHeight, 0);
        }
        drawFrameAt(cardX, cardY);
        if (GameCanvas.inDetail) {
            drawBackpackGrid(BaseScreen.viewHeight - 140);
        }
    }

    /** 绘制强化界面 - 装备格、材料格、几率和价格 */
    public final void drawReinforceScreen() {
        try {
            String d;
            drawDialogFrame("\u0423\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u0435");
            int yi1 = BaseScreen.extraInfo;
            boolean selected = false;

            if (GameCanvas.instance.listCursor == 2) {
                selected = true;
            } else {
                drawSmallButton(5, yi1 + 25 - 2 + GameCanvas.instance.listCursor * 25,
                        BaseScreen.viewWidth - 20 + 10);
            }
            drawSlotBox(10, yi1);
            if (GameCanvas.instance.cardCounts[1] > 0) {
                drawItemSlot(1 + 10, yi1 + 1, GameCanvas.instance.itemTypes[1],
                        GameCanvas.instance.itemCounts2[1],
                        getColor(GameCanvas.instance.itemNames2[1]),
                        false);
                String countStr = "" + GameCanvas.instance.itemNames2[1];
                if (GameCanvas.instance.shopPage == 0) {
                    countStr = colorCode(1) + countStr.substring(3);
                }
                drawTextLine(countStr + GameCanvas.instance.shopPage + "/1", 35, yi1 + 1, 0);
            } else {
                drawLabelText(GameStrings.fourthChoice[0][1],
                        35, yi1 + 1, 16 | 4, 0);
            }
            yi1 += 25;

            GameCanvas.instance.setSlotLabel(0, GameStrings.fourthChoice[0][0],
                    10, yi1 + 1, 25, 0, "");
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(10, yi1, 18, 18)) {
                if (GameCanvas.instance.listCursor != 0) {
                    GameCanvas.instance.listCursor = 0;
                } else {
                    GameCanvas.pendingMenuAction = 262144;
                }
            }
            yi1 += 25;

            GameCanvas.instance.setSlotLabel(2, GameStrings.fourthChoice[0][2],
                    10, yi1 + 1, 25, 0, GameCanvas.instance.shopCount + "/1");
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(10, yi1, 18, 18)) {
                if (GameCanvas.instance.listCursor != 1) {
                    GameCanvas.instance.listCursor = 1;
                } else {
                    GameCanvas.pendingMenuAction = 262144;
                }
            }
            yi1 += 25;

            drawHighlightLabel("\u041e\u041a", 40, yi1, selected);
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(5, yi1,
                    BaseScreen.viewWidth - 20 + 10, lineHeight)) {
                if (GameCanvas.instance.listCursor != 2) {
                    GameCanvas.instance.listCursor = 2;
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }

            // Chance
            d = "\u0428\u0430\u043d\u0441\uff1a";
            if (GameCanvas.instance.cardCounts[0] > 0) {
                d += GameCanvas.instance.shopSort + "%";
            }
            drawLabelText(d, 15 + 60, yi1, 16 | 4, 0);
            yi1 += 25;

            // Price
            drawLabelText(
                    "\u0426\u0435\u043d\u0430:"
                            + GameCanvas.instance.upgradeCost,
                    14, yi1, 16 | 4, 0);
            yi1 += 25;

            if (GameCanvas.instance.cardCounts[0] > 0) {
                drawLabelText("+" + GameCanvas.instance.bagTitle, 14, yi1, 16 | 4, 0);
            } else {
                drawLabelText("+", 14, yi1, 16 | 4, 0);
            }
            yi1 += 25;

            drawPanel(12, yi1, GameCanvas.screenWidth - 24, BaseScreen.viewHeight - yi1 - 28, true);
            GameCanvas canvas = GameCanvas.instance;
            if (GameCanvas.inDetail) {
                drawBackpackGrid(BaseScreen.viewHeight - 140);
                return;
            }
            d = GameCanvas.instance.listCursor == 2 && GameCanvas.instance.cardCounts[0] > 0
                    ? GameCanvas.instance.bagDescription
                    : GameStrings.fourthChoice[1][GameCanvas.instance.listCursor];
            drawTextBlock(d, 20, yi1 + 5, (BaseScreen.viewHeight - yi1 - 5)
                    / (GameCanvas.charHeight + 2), 0);

            String ok;
            if (GameCanvas.instance.listCursor == 2) {
                ok = "\u041e\u041a";
            } else {
                ok = "\u041e\u041a";
            }
            drawBottomButtons(ok, "\u0425");
            if (GameCanvas.instance.listCursor == 1 && GameCanvas.instance.cardCounts[2] > 0) {
                drawBottomButtons("\u0421\u0431\u0440\u043e\u0441", "\u0425");
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /** 绘制信息窗口 - 可滚动的文字列表 */
    public final void drawInfoWindow() {
        if (!GameCanvas.hasTimer) {
            return;
        }

        int y = drawDialogFrame(GameCanvas.instance.windowTitle);
        if (GameCanvas.instance.windowTitle.equals("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438")) {
            GameCanvas.applyFontSize(false);
        }
        if (!GameCanvas.rankOpen) {
            GameCanvas canvas = GameCanvas.instance;
            int width = BaseScreen.viewWidth;
            canvas.pageIndex = drawScrollableList(16, y,
                    BaseScreen.viewHeight - y - BaseScreen.bottomMargin, GameCanvas.instance.menuNames, GameCanvas.instance.pageMax, 0);
            drawScrollBar(GameCanvas.screenWidth - 15, y - 8, GameCanvas.canvasHeight - y - BaseScreen.bottomMargin - 5,
                    GameCanvas.instance.pageMax, GameCanvas.instance.pageIndex);
        }
        if (GameCanvas.instance.windowTitle.equals("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438")) {
            GameCanvas.applyFontSize(true);
        }
        drawBottomButtons(null, "\u0425");
    }

    /** 标题栏：绘制标题横幅 */
    private void drawTitleBar(String title, int topY, int width) {
        Image imgLeft = GameCanvas.getIconImage(6);
        Image imgRight = GameCanvas.getIconImage(7);
        drawBannerBar((GameCanvas.screenWidth - width) / 2, topY, width, imgLeft, imgRight);
        if (title != null) {
            BaseScreen.anchorFlag = 0;
            drawTextLine(title, GraphicsUtil.alignX(GameCanvas.screenWidth / 2, PathFinder.measureText(title),
                    16 | 1), topY + 2, 0xFFFFFF);
            BaseScreen.anchorFlag = 1;
        }
    }

}
