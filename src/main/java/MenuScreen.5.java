import java.util.Enumeration;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    public int rowHeight = 40;
    private short[][] frameOffsets = new short[][]{{127, 165, 165, 127, 73, 34, 34, 70}, {34, 73, 127, 164, 164, 127, 73, 34}};

    public final void drawPrizeScreen() {
        int oy = drawDialogFrame("Приз");
        Image img = GameCanvas.getImage(52);
        img.getWidth();
        int fh = img.getHeight();
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, img, screenWidth / 2, oy, 24);
        GraphicsUtil.drawImageFrame(GameCanvas.canvasGraphics, img, 2, screenWidth / 2, oy, 20);
        GraphicsUtil.drawImageFrame(GameCanvas.canvasGraphics, img, 1, screenWidth / 2, oy + fh, 24);
        GraphicsUtil.drawImageFrame(GameCanvas.canvasGraphics, img, 7, screenWidth / 2, oy + fh, 20);
        int startX = 8;
        int prevTarget = -1;
        if (GameCanvas.menu.pageNumber > 0) {
            startX = 8 - GameCanvas.menu.pageNumber;
        }
        for (int i = 0; i < 8; i++) {
            prevTarget++;
            int target = GameCanvas.menu.findSlot(i, prevTarget);
            prevTarget = target == -1 ? prevTarget - 1 : prevTarget;
            GameCanvas.menu.drawStatusIcon(i, target, startX, frameOffsets[0][i], frameOffsets[1][i], 9);
        }
        int prizeImgY = screenHeight * 3 / 4;
        Image prizeImg = GameCanvas.getImage(53);
        int prizeImgW = prizeImg.getWidth();
        int prizeImgX = screenWidth / 2 - (prizeImgW / 2);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, prizeImg, screenWidth / 2, prizeImgY, 17);
        if (GameCanvas.checkHotspot(prizeImgX, prizeImgY, prizeImgW, 22) && !GameCanvas.exitRequested) {
            GameCanvas.pendingMenuAction = 131072;
        }
        if (!GameCanvas.exitRequested) {
            drawBottomButtons("Приз", "Х");
        } else {
            drawBottomButtons("ОК", "Награда");
        }
    }

    public final void drawDistributionScreen() {
        drawDialogFrame("Распределение");
        int top = screenHeight / 5;
        int rowStep = lineHeight + 15;
        for (int i = 0; i < GameStrings.captainHints.length; i++) {
            int textLeft = (screenWidth - TextMeasure.measureText(GameStrings.captainHints[i])) >> 1;
            String suffix = "";
            if (GameCanvas.menu.pathStep == i) {
                suffix = "(Текущий)";
            }
            GameCanvas.canvasGraphics.setColor(1675686);
            GameCanvas.canvasGraphics.fillRect(20, (top + (i * rowStep)) - 3, screenWidth - 40, lineHeight);
            if (GameCanvas.menu.cursorPos == i) {
                drawString(new StringBuffer().append(GameStrings.captainHints[i]).append(suffix).toString(), textLeft + 10, top + (i * rowStep), 20, highlightColor);
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.fillRect((textLeft + 10) - 25, top + (i * rowStep) + 2, 12, 12);
            } else {
                GameCanvas.canvasGraphics.setColor(0);
                drawString(new StringBuffer().append(GameStrings.captainHints[i]).append(suffix).toString(), textLeft + 10, top + (i * rowStep), 20, 0);
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.drawRect((textLeft + 10) - 25, top + (i * rowStep) + 2, 12, 12);
            }
            if (GameCanvas.checkHotspot(20, (top + (i * rowStep)) - 3, screenWidth - 40, lineHeight)) {
                if (GameCanvas.menu.cursorPos != i) {
                    GameCanvas.menu.cursorPos = (byte) i;
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }
        }
        drawBottomButtons("ОК", "Х");
    }

    public final void drawBottomButtons(String left, String right) {
        if (!GameCanvas.menu.statusMessage.equals("")) {
            drawStatusText(GameCanvas.menu.statusMessage, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - 8, 33, 16711680);
        }
        drawSoftKeys(GameCanvas.canvasHeight - 25, left, right);
    }

    private void drawSoftKeys(int y, String left, String right) {
        if (left != null && !left.equals("")) {
            drawSoftKey(left, left.length() * 10 + 13, y);
        }
        if (right != null && !right.equals("")) {
            drawSoftKey(right, GameCanvas.canvasWidth - right.length() * 10 - 12, y);
        }
    }

    private void drawTextField(int y, String label, String value, boolean focused) {
        GameCanvas.canvasGraphics.setColor(0);
        TextMeasure.drawText(label, 18, y, 20);
        int fieldX = 18 + (TextMeasure.measureText(label) + 5);
        Image leftEdge = GameCanvas.getUiImage(8);
        Image rightEdge = GameCanvas.getUiImage(9);
        drawTextFieldBox(fieldX, y, GameCanvas.canvasWidth - fieldX - 10, leftEdge, rightEdge);
        // blinking caret
        if (focused && GameCanvas.frameCounter / 3 % 2 == 1) {
            value = new StringBuffer().append(value).append("|").toString();
        }
        drawTextAt(value, fieldX + 5, y, 0);
    }

    public final void drawStatusPanel(int x, int y) {
        Image frame = GameCanvas.getUiImage(60);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, frame, 0, 0, 20);
        if (GameCanvas.pointerPressed() && GameCanvas.checkHotspot(4, 2, frame.getWidth(), frame.getHeight())) {
            GameCanvas.pointerX = 0;
            GameCanvas.pointerY = 0;
            if (GameCanvas.player.hasFlag(11)) {
                QuickMenu.hide();
            } else {
                QuickMenu.show();
            }
        }
        if (GameCanvas.player.portrait != null) {
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.player.portrait, GameCanvas.player.appearance[1] == 0 ? 8 : 9, GameCanvas.player.appearance[1] == 0 ? 4 : 0, 20);
        }
        drawGauge(39, 10, 45, GameCanvas.player.health, GameCanvas.player.maxHealth, (byte) 0, false);
        drawGauge(39, 22, 45, GameCanvas.player.mana, GameCanvas.player.maxMana, (byte) 1, false);
        y += 20;
        drawValue(1, 30, GameCanvas.player.level, 20);
        GameCanvas.player.drawInfo(36, 35);
        if (GameCanvas.player.hasFlag(1) && GameCanvas.menu.effectCount > 0) {
            y += 12;
            for (int i = 0; i < GameCanvas.menu.effectCount; i++) {
                int textX = 4;
                if (i == 0 && !GameCanvas.player.hasFlag(2)) {
                    textX += 12;
                }
                GameCanvas.setFontMode(false);
                GameCanvas.drawOutlinedText(GameCanvas.menu.effectNames[i], textX, y + 29, 16777215, 0, 36, true);
                GameCanvas.setFontMode(true);
                Image icon = GameCanvas.getIcon(0, 0 + GameCanvas.menu.effectIcons[i]);
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, icon, 4, y + 8 + Resources.effectFrame.getHeight(), 20);
                if (GameCanvas.menu.effectMax[i] > 0) {
                    drawBar(0 + icon.getWidth() + 5, y + 11 + Resources.effectFrame.getHeight(), 30, GameCanvas.menu.effectValues[i], GameCanvas.menu.effectMax[i]);
                }
                drawValue(48, y + 12 + Resources.effectFrame.getHeight(), GameCanvas.menu.effectTimes[i], 20);
                if (!GameCanvas.player.hasFlag(2) && i == 0) {
                    Image lockIcon = GameCanvas.getIcon(0, 11);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, lockIcon, 4, y + 14, 20);
                }
                y += 40;
            }
        }
    }

    public final void drawMiniMap(int x, int y, boolean showMap) {
        if (GameCanvas.player == null) {
            return;
        }
        int mapImageHeight = GameCanvas.minimapImage != null ? GameCanvas.minimapImage.getHeight() : sidePanelHeight;
        int left = screenWidth - sidePanelWidth;
        int nextY = 0;
        int width = sidePanelWidth;
        int height = sidePanelHeight > mapImageHeight ? mapImageHeight : sidePanelHeight;
        if (showMap) {
            int tileX = GameCanvas.player.posX / TileMap.tileSize;
            int tileY = GameCanvas.player.posY / TileMap.tileSize;
            int mapPixelWidth = GameCanvas.map.width * 3;
            int mapPixelHeight = GameCanvas.map.height * 3;
            // keep the player near the centre, clamped to the map edges
            int originX = left + 30 - tileX * 3;
            int originY = 30 - tileY * 3;
            if (originX < left + width - mapPixelWidth) {
                originX = left + width - mapPixelWidth;
            }
            if (originY < height + 0 - mapPixelHeight) {
                originY = height + 0 - mapPixelHeight;
            }
            if (originY > 0) {
                originY = 0;
            }
            if (originX > left) {
                originX = left;
            }
            if (Settings.options[4] == 0 || Settings.options[4] == 2) {
                if (Settings.options[4] == 2 && GameCanvas.minimapImage != null) {
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, GameCanvas.minimapImage, left + 1 - originX, 1 - originY, width - 2, height - 1, 0, left + 1, 1, 20);
                } else {
                    drawMapBackground(left, 0, width, height + 1);
                }
                if (GameCanvas.checkHotspot(left + 1, 1, width - 2, height - 1) && GameCanvas.gameMode == 4) {
                    GameCanvas.pointerX = 0;
                    GameCanvas.pointerY = 0;
                    GameCanvas.client.sendCommand(GameCanvas.client, "S:13015&0&1");
                }
            }
            for (int i = 0; i < GameCanvas.map.markerCount; i++) {
                int markerX = originX + GameCanvas.map.markerCells[i] % GameCanvas.map.width * 3;
                int markerY = originY + (GameCanvas.map.markerCells[i] / GameCanvas.map.width + 1) * 3;
                if (markerX >= left && markerY >= 0 && markerX <= left + width && markerY <= height + 0) {
                    GameCanvas.canvasGraphics.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 65279 : 16777215);
                    GameCanvas.canvasGraphics.fillRect(markerX, markerY, 3, 3);
                }
            }
            if (GameCanvas.npcs != null) {
                for (int i = 0; i < GameCanvas.npcs.length; i++) {
                    if (GameCanvas.npcs[i] != null && GameCanvas.npcs[i].state != 1 && GameCanvas.npcs[i].visible) {
                        int npcX = originX + GameCanvas.npcs[i].cell % GameCanvas.map.width * 3;
                        int npcY = originY + GameCanvas.npcs[i].cell / GameCanvas.map.width * 3;
                        if (npcX >= left && npcY >= 0 && npcX <= left + width && npcY <= height + 0) {
                            int color = 255;
                            switch (GameCanvas.npcs[i].kind) {
                                case 0:
                                    color = 16776960;
                                    break;
                                case 2:
                                    color = 16711935;
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.canvasGraphics.setColor(color);
                            GameCanvas.canvasGraphics.fillRect(npcX, npcY, 3, 3);
                            if (GameCanvas.npcs[i].kind >= 0 && GameCanvas.npcs[i].kind <= 3) {
                                Image icon = GameCanvas.getIcon(0, 3 + GameCanvas.npcs[i].kind);
                                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, icon, npcX, npcY, 3);
                            }
                        }
                    }
                }
            }
            if (Unit.all != null) {
                for (int i = 0; i < Unit.all.length; i++) {
                    if (Unit.all[i] != null && Unit.all[i].status != 1 && Unit.all[i].visible && Unit.all[i].health > 0) {
                        int unitX = originX + Unit.all[i].posX * 3 / TileMap.tileSize;
                        int unitY = originY + Unit.all[i].posY * 3 / TileMap.tileSize;
                        if (unitX >= left && unitY >= 0 && unitX <= left + width && unitY <= height + 0) {
                            GameCanvas.canvasGraphics.setColor(16711680);
                            GameCanvas.canvasGraphics.fillRect(unitX, unitY, 3, 3);
                        }
                    }
                }
            }
            Enumeration enumeration = GameCanvas.otherPlayers.elements();
            while (enumeration.hasMoreElements()) {
                RemotePlayer other = (RemotePlayer) enumeration.nextElement();
                if (other.activity > 0 && other.mapSlot != -1) {
                    int otherX = originX + other.posX * 3 / TileMap.tileSize;
                    int otherY = originY + other.posY * 3 / TileMap.tileSize;
                    if (otherX >= left && otherY >= 0 && otherX <= left + width && otherY <= height + 0) {
                        int color = Player.getMarkerColor(other);
                        GameCanvas.canvasGraphics.setColor(color);
                        GameCanvas.canvasGraphics.fillRect(otherX, otherY, 3, 3);
                    }
                }
            }
            GameCanvas.canvasGraphics.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 0 : 16777215);
            GameCanvas.canvasGraphics.fillRect(originX + tileX * 3, originY + tileY * 3, 4, 4);
            nextY = height + 0;
        }
        if (GameCanvas.map.banner != null) {
            int bannerWidth = GameCanvas.map.banner.getWidth();
            int scroll;
            if ((scroll = GameCanvas.frameCounter % (bannerWidth - sidePanelWidth + 20) - 10) < 0) {
                scroll = 0;
            } else if (scroll > bannerWidth - sidePanelWidth) {
                scroll = bannerWidth - sidePanelWidth;
            }
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, GameCanvas.map.banner, scroll, 0, sidePanelWidth, GameCanvas.charHeight, 0, screenWidth, nextY, 24);
            nextY += GameCanvas.charHeight;
        }
        int coordX = screenWidth - 20;
        nextY++;
        Image digits = GameCanvas.getUiImage(40);
        int digitWidth = digits.getWidth() / 10;
        GraphicsUtil.drawNumber(GameCanvas.canvasGraphics, digits, GameCanvas.player.posX / TileMap.tileSize + 1, coordX - (digitWidth << 1), nextY, digitWidth, 20);
        drawChar(',', coordX + 3, nextY, 17);
        GraphicsUtil.drawNumber(GameCanvas.canvasGraphics, digits, GameCanvas.player.posY / TileMap.tileSize, coordX + digitWidth, nextY, digitWidth, 20);
        nextY += 10;
        if (GameCanvas.gameMode == 4) {
            GameCanvas.menu.drawMenuExtras(nextY);
        }
        GameCanvas.drawPointer(GameCanvas.viewHeight - 20, 2);
    }

    public final void drawClassScreen() {
        int y = drawDialogFrame(GameStrings.classTexts[0]);
        if (GameCanvas.menu.cursorPos == 0) {
            drawSmallButton(15, y - 2, GameCanvas.canvasWidth - 40 + 10);
        }
        GameCanvas.menu.drawSlotText(0, GameStrings.classTexts[1], 20, y + 1, 25, 0, "");
        int headerY = y + lineHeight;
        drawString("Класс", 40, headerY + 1, 20, 0);
        drawString("Эффект", GameCanvas.canvasWidth * 3 / 4, headerY + 1, 17, 0);
        int rowY = headerY + lineHeight;
        int first = Math.max(0, GameCanvas.menu.cursorPos - 5);
        for (int i = 0; i < 5; i++) {
            if (GameCanvas.menu.cursorPos == i + first + 1) {
                drawSmallButton(15, rowY - 2, GameCanvas.canvasWidth - 40 + 10);
            } else if (!GameCanvas.inDetail && GameCanvas.menu.itemNames2 != null && GameCanvas.menu.itemNames2[i + first + 1] != null
                    && GameCanvas.checkHotspot(15, rowY - 2, GameCanvas.canvasWidth - 40 + 10, GameCanvas.charHeight)
                    && !GameCanvas.menu.itemNames2[i + first + 1].equals(GameStrings.classMarkers[0])) {
                GameCanvas.menu.cursorPos = (byte) (i + first + 1);
            }
            drawString(new StringBuffer().append(i + first + 1).append("lvl").toString(), 43, rowY + 1, 20, 0);
            drawString(GameCanvas.menu.itemNames2[i + first + 1] == null ? "--" : GameCanvas.menu.itemNames2[i + first + 1], GameCanvas.canvasWidth * 3 / 4, rowY + 1, 17, 0);
            rowY += lineHeight;
        }
        int panelHeight = GameCanvas.canvasHeight - rowY - footerHeight;
        drawPanel(12, rowY, screenWidth - 24, panelHeight, true);
        drawWrappedLines(GameCanvas.menu.cursorPos == 0 ? GameStrings.classTexts[2] : GameCanvas.menu.classDescriptions[GameCanvas.menu.cursorPos], 18, rowY + 4, panelHeight / GameCanvas.charHeight, 0);
        String okLabel = "ОК";
        if (GameCanvas.menu.cardCounts[0] > 0) {
            if (GameCanvas.menu.itemNames2[GameCanvas.menu.cursorPos].equals(GameStrings.classMarkers[1])) {
                okLabel = "Польский";
            } else if (GameCanvas.menu.itemNames2[GameCanvas.menu.cursorPos].equals(GameStrings.classMarkers[0])) {
                okLabel = null;
            } else if (GameCanvas.menu.cursorPos != 0) {
                okLabel = "ОК";
            }
        }
        boolean scrolled = false;
        if (GameCanvas.inDetail) {
            scrolled = drawFrameAt(screenHeight - 140);
        }
        drawBottomButtons(scrolled ? "/\\" : okLabel, "Х");
    }

    public final void drawEquipmentScreen() {
        drawDialogFrame("Современное оборудование");
        int y = contentTop;
        if (GameCanvas.menu.cursorPos == 0) {
            drawSmallButton(8, y - 2 + GameCanvas.menu.cursorPos * 23, screenWidth - 20);
        }
        GameCanvas.menu.drawSlotText(0, GameStrings.footerTexts[0], 10, y, 23, 0, "");
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                drawHeaderIcon(10, y);
                GameCanvas.menu.drawSlotText(i, GameStrings.footerTexts[i], 10, y + i * 23, 23, 0, "");
            } else if (GameCanvas.menu.cursorPos != 2) {
                drawTextAt(GameCanvas.menu.itemNames2[i] != null && !GameCanvas.menu.itemNames2[1].equals("") ? GameCanvas.menu.itemNames2[i] : GameStrings.footerTexts[i], 20, y + i * 23, 0);
            } else if (GameCanvas.menu.cursorPos == 2 && i < 2) {
                drawTextAt(GameCanvas.menu.itemNames2[i] != null && !GameCanvas.menu.itemNames2[4].equals("") ? GameCanvas.menu.itemNames2[4] : GameStrings.footerTexts[i], 20, y + i * 23, 0);
            }
            if (i == 0 && GameCanvas.checkHotspot(10, (i == 2 ? y + 46 : y) + i * 23, 18, 18)) {
                if (GameCanvas.menu.cursorPos == i) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    GameCanvas.menu.cursorPos = (byte) i;
                }
            }
        }
        y += 93;
        GameCanvas.drawOutlinedText(new StringBuffer().append(GameStrings.priceLabels[1]).append(GameCanvas.menu.frameSeq).toString(), 10, y, 16777215, 0, 0, true);
        y += 23;
        boolean advancedSelected = false;
        if (GameCanvas.menu.cursorPos == 1) {
            advancedSelected = true;
        }
        drawHighlightLabel("Продвинутый", 30, y, advancedSelected);
        if (GameCanvas.checkHotspot(10, y, "Продвинутый".length() * GameCanvas.charWidth + 16,
                GameCanvas.charHeight + 5)) {
            if (GameCanvas.menu.cursorPos != 1) {
                GameCanvas.menu.cursorPos = 1;
            } else {
                GameCanvas.pendingMenuAction = 131072;
            }
        }
        boolean refineSelected = false;
        if (GameCanvas.menu.cursorPos == 2) {
            refineSelected = true;
        }
        drawHighlightLabel("Уточнение душу", 130, y, refineSelected);
        y += 33;
        drawPanel(12, y, GameCanvas.canvasWidth - 24, screenHeight - y - footerHeight, true);
        drawWrappedLines(TextMeasure.wrapText(GameCanvas.menu.cursorPos != 2
                        ? GameCanvas.menu.itemNames2[5] != null && !GameCanvas.menu.itemNames2[5].equals("") ? GameCanvas.menu.itemNames2[5] : GameStrings.itemDescriptions[0]
                        : GameCanvas.menu.itemNames2[6] != null && !GameCanvas.menu.itemNames2[6].equals("") ? GameCanvas.menu.itemNames2[6] : GameStrings.itemDescriptions[1],
                        GameCanvas.canvasWidth - 37),
                20, y + 5, (screenHeight - y - 5) / GameCanvas.charHeight, 0);
        drawBottomButtons(GameCanvas.menu.cursorPos == 0 ? "ОК" : "ОК", "Х");
        if (GameCanvas.inDetail) {
            drawFrameAt(y - 10);
        }
    }

    public final void drawTransferScreen() {
        int y = drawDialogFrame("Перенос");
        if (GameCanvas.menu.cursorPos < 2) {
            drawFrame(8, y - 2 + GameCanvas.menu.cursorPos * 25, screenWidth - 20, 21);
        }
        for (int i = 0; i < 4; i++) {
            GameCanvas.menu.drawSlotText(i, GameStrings.itemTags[i], 10, y + i * 25, 25, 0, "");
            if (i < 3 && GameCanvas.checkHotspot(10, (i == 2 ? y + 50 : y) + i * 25, 18, 18) && !GameCanvas.inDetail) {
                if (GameCanvas.menu.cursorPos == i) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    GameCanvas.menu.cursorPos = (byte) i;
                }
            }
        }
        y += 100;
        boolean selectedFilter = false;
        if (GameCanvas.menu.cursorPos == 2) {
            selectedFilter = true;
        }
        drawHighlightLabel("ОК", 30, y, selectedFilter);
        y += 25;
        drawString(new StringBuffer().append("Цена:").append(GameCanvas.menu.frameSeq).toString(), 14, y, 20, 0);
        y += 25;
        drawString(new StringBuffer().append("+").append(GameCanvas.menu.bagTitle).toString(), 14, y, 20, 0);
        y += 25;
        drawPanel(12, y, GameCanvas.canvasWidth - 24, screenHeight - y - footerHeight, true);
        drawWrappedLines(GameStrings.itemLabels[GameCanvas.menu.cursorPos], 20, y + 5, (screenHeight - y - 5) / GameCanvas.charHeight, 0);
        GameCanvas.canvasGraphics.setColor(0);
        drawBottomButtons(GameCanvas.menu.cursorPos == 2 ? "ОК" : "ОК", "Х");
        if (GameCanvas.inDetail) {
            drawFrameAt(y - 10);
        }
    }
}
