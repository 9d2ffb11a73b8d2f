import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    public int rowHeight = 40;

    private int footerOffset = 38;

    /** Per map point: x, y and point id. */
    final short[][] mapPoints = {{200, 157, 10001}, {143, 161, 10002}, {143, 120, 10003}, {114, 94, 10004}, {132, 48, 10005},
            {132, 17, 10006}, {103, 136, 10007}, {58, 108, 10008}, {31, 143, 10009}, {57, 186, 10010}, {32, 217, 10011},
            {82, 232, 10012}, {130, 237, 10013}, {174, 210, 10014}, {172, 254, 10015}, {172, 284, 10016},
            {190, 100, 10017}, {96, 104, 10018}, {96, 77, 10019}};

    /** Per map point: indices of its four neighbours, -1 where there is none. */
    final short[][] mapNeighbours = {{-1, -1, 1, -1}, {2, 13, 6, 0}, {-1, 1, 3, 16}, {4, -1, 4, 2}, {5, 3, -1, -1}, {-1, 4, 4, -1},
            {17, -1, 7, 1}, {-1, -1, 8, 6}, {7, 9, -1, -1}, {8, -1, 10, -1}, {-1, 11, 9, -1}, {10, -1, -1, 12},
            {13, -1, 11, -1}, {1, 14, 12, -1}, {13, 15, -1, -1}, {14, -1, -1, -1}, {-1, -1, 2, -1}, {18, 6, -1, -1},
            {-1, 17, -1, -1}};

    /** Outline corners: first row x values, second row y values. */
    private short[][] outlinePoints = {{127, 165, 165, 127, 73, 34, 34, 70}, {34, 73, 127, 164, 164, 127, 73, 34}};

    public MenuScreen() {
        TileMap.unitSize = 16;
    }

    public final void drawLoading() {
        GameCanvas.applyFontSize(false);
        int y = GameCanvas.canvasHeight * 3 / 4 - GameCanvas.charHeight - 2;
        drawParagraph(ServerLoader.loadingTitle, 20, GameCanvas.canvasHeight / 4, 4, 16776960);
        String message = ServerLoader.loadingMessage;

        for (int dot = 0; dot < GameCanvas.frameCounter / 4 % 4; ++dot) {
            message = message + ".";
        }

        PathFinder.drawText(GameCanvas.canvasGraphics, message, 30, y, 16777215, 0, 20);
        y += 30;
        int percent = GameCanvas.frameCounter % 100;
        Image image = GameCanvas.getImage(6);
        int x = (GameCanvas.screenWidth - image.getWidth()) / 2;
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, x, y, 20);
        x += 74;
        y += 14;
        image = GameCanvas.getImage(7);
        int offset = image.getWidth() * percent / 100;
        int barX = x + offset;
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, offset, 0, image.getWidth() - offset, image.getHeight(), 0, barX, y, 20);
        image = GameCanvas.getImage(5);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, image, GameCanvas.frameCounter % 8, barX - 26, y - 22 + GameCanvas.frameCounter % 2, 20);
        GameCanvas.applyFontSize(true);
    }

    public final void drawConfirmDialog() {
        String[] lines = PathFinder.wrapText(GameCanvas.instance.confirmText, GameCanvas.screenWidth - 34);
        int textHeight = lines.length * lineHeight + 4;
        int width = viewWidth - 20;
        int height = textHeight + 90;
        int left = viewWidth - width >> 1;
        int top = charHeight_2 / 2 - 55;
        drawPanel(left, top, width, height, true);
        top += 10;
        int fieldY = top + drawLines(lines, left + 17, top, 4, 0) * GameCanvas.charHeight;
        fieldY += 10;
        drawBox(GameCanvas.canvasGraphics, left + 18, fieldY, 50, lineHeight + 6, 16777215, 0);
        if (GameCanvas.checkRect(left + 18, fieldY, 50, GameCanvas.charHeight + 6, false)) {
            GameCanvas.lastMode = GameCanvas.currentScreen;
            GameCanvas.instance.changeScreen((byte) 31);
        }

        drawString("" + GameCanvas.instance.confirmValue, left + 62, fieldY + lineHeight, 40, 0);
        drawString(" / " + GameCanvas.instance.confirmMax, left + 70, fieldY + lineHeight, 36, 0);
        drawCaption("ОК", viewWidth / 2 - 60, charHeight_2 / 2 + textHeight);
        drawCaption("Х", viewWidth / 2 + 40, charHeight_2 / 2 + textHeight);
    }

    public final void drawMessageBox() {
        if (GameCanvas.instance.messageLines == null) {
            return;
        }

        int height = GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2) + 70;
        int top = charHeight_2 / 2 - height / 2;
        drawPanel(10, top - 5, viewWidth - 20, height, true);
        drawLines(GameCanvas.instance.messageLines, 20, top + 5, GameCanvas.instance.messageLines.length, 0);
        int buttonX = viewWidth / 2 - (GameCanvas.instance.messageType != 0 ? 60 : 0);
        String caption = "ОК";
        if (GameCanvas.instance.messageType == 7) {
            caption = "Помогите";
        }

        drawCaption(caption, buttonX, top + height - buttonHeight - 15);
        if (GameCanvas.instance.messageType == 10) {
            drawString("" + GameCanvas.instance.countdown * GameCanvas.tickMillis / 1000 + "S", viewWidth / 2, top + height - buttonHeight - 15, 17, 0);
            if (GameCanvas.instance.countdown == 1) {
                GameCanvas.soundPlayer.play(0);
                return;
            }
        }

        if (GameCanvas.instance.messageType != 0) {
            drawCaption("Х", viewWidth / 2 + 60, top + height - buttonHeight - 15);
        }
    }

    public final void drawListMenu() {
        int headerHeight = 5;
        if (GameCanvas.instance.messageLines != null) {
            headerHeight = 5 + GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2);
        }

        int height = headerHeight + (20 + GameCanvas.instance.listItems.length * (GameCanvas.charHeight + 4));
        int top = charHeight_2 - height >> 1;
        int left = viewWidth - 160 >> 1;
        drawPanel(left, top, 160, height, true);
        if (GameCanvas.instance.messageLines != null) {
            drawLines(GameCanvas.instance.messageLines, left + 10, top + 8, GameCanvas.instance.messageLines.length, 0);
            top += GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2);
        }

        top += 13;

        for (int row = 0; row < GameCanvas.instance.listItems.length; ++row) {
            if (GameCanvas.instance.listSelection == row) {
                drawSmallButton(left + 4, top + row * (GameCanvas.charHeight + 2) - 2, 152);
            }

            int color = GameCanvas.instance.listSelection == row ? highlightColor : 0;
            drawString(GameCanvas.instance.listItems[row], left + 20, top + row * (GameCanvas.charHeight + 2), 20, color);
            if (GameCanvas.checkHotspot(left + 4, top + row * (GameCanvas.charHeight + 2) - 2, 152, GameCanvas.charHeight + 4)
                && GameCanvas.instance.listSelection != row) {
                GameCanvas.instance.listSelection = (byte) row;
            }
        }

        drawBottomButtons("ОК", "Х");
    }

    public final void drawTimedPopup() {
        if (GameCanvas.buffLevel > 0) {
            --GameCanvas.buffLevel;
            int top = GameCanvas.screenHeight / 2 - 40;
            if (GameCanvas.instance.popupBoxed) {
                drawPanel(10, top - 5, viewWidth - 21, GameCanvas.instance.popupLines.length * (GameCanvas.charHeight + 2) + 20, true);
            } else {
                top = GameCanvas.animationPlayer.posY - TileMap.cameraY;
            }

            if (GameCanvas.instance.popupBoxed) {
                if (GameCanvas.instance.popupLines.length == 1) {
                    drawBoldString(GameCanvas.instance.popupLines[0], viewWidth / 2, top + 5, 17, 0);
                    return;
                }

                drawLines(GameCanvas.instance.popupLines, 20, top + 5, 10, 0);
                return;
            }

            if (GameCanvas.instance.popupLines.length == 1) {
                GameCanvas.instance.showFloatingText(GameCanvas.instance.popupLines[0]);
                return;
            }

            drawLines(GameCanvas.instance.popupLines, 20, top + 5, 10, 0);
        }
    }

    public final void drawMainScreen() {
        Image background = GameCanvas.getImage(0);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image clouds = GameCanvas.getImage(8);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, clouds, GameCanvas.frameCounter % (viewWidth + 100) - 100, 20, 20);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, clouds, viewWidth - GameCanvas.frameCounter % (viewWidth + 130) - 130, 30, 20);
        Effect.drawSprite(GameCanvas.loadSpecialImage(530), (viewWidth >> 1) - 80, (charHeight_2 >> 1) + 60);
        GameCanvas.instance.trace("Стиль:");
        Image corner = GameCanvas.getImage(45);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, viewWidth, charHeight_2 - 5, 40);
        Image cornerButton;
        if (characterData.secondSelection == 0) {
            Image entries = GameCanvas.getImage(2);
            drawSelectorBar(viewWidth / 2 - entries.getWidth() / 2 - 70, charHeight_2 / 2 + characterData.selection * 30 + 4, false);

            for (int row = 0; row < 3; ++row) {
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, entries, 0, entries.getHeight() * row / 3, entries.getWidth(), entries.getHeight() / 3, 0, viewWidth / 2, charHeight_2 / 2 + 13 + row * 30, 17);
                if (characterData.selection != row
                        && GameCanvas.checkHotspot(viewWidth / 2 - entries.getWidth() / 2, charHeight_2 / 2 + 13 + row * 30, entries.getWidth(), entries.getHeight() / 3)) {
                    characterData.selection = row;
                }
            }

            cornerButton = GameCanvas.getImage(33);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerButton, viewWidth - 5, charHeight_2 - 5, 40);
        } else {
            int iconY = charHeight_2 / 2 + 32;
            drawSelectorBar(30 + this.characterData.selection * 30, iconY - 100, true);

            for (int column = 0; column < 5; ++column) {
                Image icons = GameCanvas.getImage(3);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, icons, icons.getWidth() * column / 5, 0, icons.getWidth() / 5, icons.getHeight(), 0, 60 + column * 30, this.characterData.selection == column ? iconY - 20 : iconY, 17);
                if (this.characterData.selection != column
                        && GameCanvas.checkHotspot(60 + column * 30 - icons.getWidth() / 10, iconY, icons.getWidth() / 5, icons.getHeight())) {
                    this.characterData.selection = column;
                }
            }

            cornerButton = GameCanvas.getImage(32);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerButton, viewWidth - 5, charHeight_2 - 5, 40);
        }

        if (GameCanvas.checkHotspot(viewWidth - 5 - cornerButton.getWidth(), charHeight_2 - 5 - cornerButton.getHeight(), cornerButton.getWidth(), cornerButton.getHeight())) {
            GameCanvas.pendingMenuAction = 524288;
        }

        Image logo = GameCanvas.getImage(4);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, logo, viewWidth / 2, charHeight_2 / 2, 33);
        Image title = GameCanvas.getImage(19);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth * 3 / 4, 10, 17);
        Image footer = GameCanvas.getImage(24);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, footer, viewWidth / 2, charHeight_2 - 5, 33);
        if (!ServerLoader.downloading && ServerLoader.progress == 0) {
            ServerLoader.start2(true, (byte) 0, true, false, null);
        }

        GameCanvas.instance.trace("Опции.....");
        if (ServerLoader.downloading) {
            drawOutlinedString(ServerLoader.progress + "%", GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 20, 16777215, 0, 33);
            if (ServerLoader.progress >= 100) {
                ServerLoader.downloading = false;
                ServerLoader.busy = false;
            }
        }

    }

    private static void drawSelectorBar(int x, int y, boolean vertical) {
        Image image = GameCanvas.getImage(6);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, image, vertical ? 5 : 0, x, y, 20);
        Image bar = GameCanvas.getImage(7);
        if (vertical) {
            GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, bar, 5, x + 18, y + 75, 20);
            Image marker = GameCanvas.getImage(5);
            GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, marker, GameCanvas.frameCounter % 8, x, y + 27, 20);
        } else {
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, bar, x + 75, y + 14, 20);
            Image marker = GameCanvas.getImage(5);
            GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, marker, GameCanvas.frameCounter % 8, x + 27, y - 7, 20);
        }

        if (GameCanvas.checkHotspot(x + 8, y, vertical ? 42 : 223, vertical ? 223 : 42)) {
            GameCanvas.pendingMenuAction = 131072;
        }

    }

    public final void drawOptionsScreen() {
        drawDialogFrame(GameStrings.loginLabels[0]);
        int highlight = highlightColor;
        GameCanvas.canvasGraphics.setColor(16777215);
        GameCanvas.canvasGraphics.drawRect(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 15, 117, 10, 10);
        GameCanvas.canvasGraphics.setColor(highlight);
        if (Settings.rememberPassword) {
            GameCanvas.canvasGraphics.fillRect(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 14, 118, 8, 8);
        }

        if (GameCanvas.checkHotspot(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 14, 118, 8, 8)) {
            Settings.rememberPassword = !Settings.rememberPassword;
        }

        int checkboxColor = characterData.selection == 2 ? highlight : 0;
        drawString(GameStrings.loginLabels[3], viewWidth / 2, 113, 17, checkboxColor);
        String masked = "";
        if (Settings.rememberPassword) {
            for (int i = 0; i < Settings.password.length(); ++i) {
                masked = masked + "*";
            }
        } else if (!Settings.password.equals("")) {
            Settings.password = "";
            Settings.save();
        }

        PathFinder.measureText(GameStrings.loginLabels[1]);
        drawInputField(48, GameStrings.loginLabels[1], Settings.login, characterData.selection == 0);
        drawInputField(80, GameStrings.loginLabels[2], masked, characterData.selection == 1);
        if (GameCanvas.checkHotspot(60, 48, viewWidth - 70, 20)) {
            if (characterData.selection == 0) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                characterData.selection = 0;
            }
        } else if (GameCanvas.checkHotspot(60, 80, viewWidth - 70, 20)) {
            if (characterData.selection == 1) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                characterData.selection = 1;
            }
        }

        for (int option = 0; option < GameStrings.loginOptions.length; ++option) {
            int optionColor = characterData.selection == option + 3 ? highlight : 0;
            int x = viewWidth / 4 + viewWidth / 2 * (option % 2);
            int y = 130 + Layout.rowSpacing * (option / 2);
            int hitOffset = Layout.rowSpacing << 1;
            drawString(GameStrings.loginOptions[option], x, y, 17, optionColor);
            if (GameCanvas.checkHotspot(x - hitOffset, y, 80, 20)) {
                if (characterData.selection == option + 3) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    characterData.selection = (byte) (option + 3);
                }
            }
        }

        drawBottomButtons("ОК", "Х");
    }

    public final void drawHelpScreen() {
        drawDialogFrame(GameStrings.settingsLabels[0]);
        String label = GameStrings.settingsLabels[1];
        String value = GameStrings.optionValues[0][GameCanvas.instance.settingsRow];
        drawLabeledRow(label, value, 62, true);
        drawPanel(6, GameCanvas.canvasHeight - 95 - 30, GameCanvas.screenWidth - 11, 95, true);
        drawParagraph(GameStrings.settingsHelp[0], 10, GameCanvas.canvasHeight - 95 - 30 + 10, 20, 0);
        drawBottomButtons("ОК", "Х");
    }

    public final void drawSettingsMenu(boolean withFirstRow) {
        drawDialogFrame(GameStrings.settingsLabels[2]);
        if (withFirstRow) {
            drawDialogFrame(GameStrings.titles[5]);
            drawLabeledRow(GameStrings.settingsLabels[1], GameStrings.optionValues[0][Settings.values[0]], Layout.listTop, GameCanvas.instance.settingsRow == 0);
            if (GameCanvas.checkHotspot(10, Layout.listTop, viewWidth - 20, Layout.rowHitHeight)) {
                GameCanvas.instance.settingsRow = 0;
            }
        } else {
            drawDialogFrame(GameStrings.settingsLabels[2]);
        }

        for (int row = 1; row < GameStrings.settingsRows.length; ++row) {
            int group = row - 1 == 0 ? 1 : row - 1;
            int valueIndex = Settings.getValue(row - 1);
            String value = GameStrings.optionValues[group][valueIndex];
            if (row - 1 == 3) {
                value = GameStrings.optionValues[group][GameCanvas.soundPlayer.getLevel()];
            }

            if (GameCanvas.checkHotspot(10, Layout.listTop + GameCanvas.charHeight * row, viewWidth - 20, Layout.rowHitHeight)) {
                GameCanvas.instance.settingsRow = (byte) row;
            }

            drawLabeledRow(GameStrings.settingsRows[row], value, Layout.listTop + (GameCanvas.charHeight + 2) * row, GameCanvas.instance.settingsRow == row);
        }

        int panelTop = GameStrings.settingsRows.length * (GameCanvas.charHeight + 2) + 37;
        drawPanel(3, panelTop, GameCanvas.screenWidth - 11 + 4, GameCanvas.canvasHeight - panelTop - 30, true);
        GameCanvas.canvasGraphics.setColor(0);
        if (GameCanvas.instance.settingsRow == 0) {
            drawParagraph(GameStrings.settingsHelp[GameCanvas.instance.settingsRow], 10, panelTop + 7, 10, 0);
        }

        drawBottomButtons("ОК", "Х");
    }

    public final void drawShopScreen() {
        Image background = GameCanvas.getImage(26);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image title = GameCanvas.getImage(41);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth / 2, 8, 17);
        characterData.selection = characterData.drawChoiceList(10, 60, characterData.selection, GameStrings.classNames, !characterData.secondListActive);
        Image arrow = GameCanvas.getIconImage(20);
        drawImageText(45, 131 + GameCanvas.frameCounter / 3 % 2, 20, characterData.secondListActive ? 6 : 5, arrow, '0');
        characterData.secondSelection = characterData.drawChoiceList(15, 150, characterData.secondSelection, GameStrings.styleNames, characterData.secondListActive);
        Image strip = GameCanvas.getImage(47);
        GameCanvas.canvasGraphics.setColor(13722210);
        GameCanvas.canvasGraphics.fillRect(0, charHeight_2 - strip.getHeight() - 6, viewWidth, 6);
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(0, charHeight_2 - strip.getHeight() - 6, viewWidth - 1, 5);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, strip, 0, 0, strip.getWidth(), strip.getHeight(), 0, 0, charHeight_2 - strip.getHeight(), 20);
        GameCanvas.instance.trace("Некоторые вне коробки...");
        GameCanvas.instance.appearance[0] = (byte) characterData.selection;
        GameCanvas.instance.appearance[1] = (byte) characterData.secondSelection;
        GameCanvas.instance.appearance[2] = 0;
        GameCanvas.instance.appearance[3] = (byte) (GameCanvas.instance.appearance[0] + 1);
        Effect.drawPreview(Effect.presets[characterData.secondSelection], 160, 190, GameCanvas.instance.previewAnim, false, GameCanvas.instance.appearance);
        if (Effect.isFinished(Effect.presets[characterData.secondSelection], GameCanvas.instance.previewAnim)) {
            Effect.restart(Effect.presets[characterData.secondSelection], GameCanvas.instance.previewAnim, (short) (0 + Math.max(3 * RandomUtil.range(-4, 4), 0)));
        }

        GameCanvas.instance.trace("После анимации:");
        int top = GameCanvas.canvasHeight - 80;
        characterData.drawSectionHeader(top, "Класс");
        fontStyle = 0;

        for (int line = 0; line < GameStrings.classDescriptions[characterData.selection].length; ++line) {
            int color = line == 1 ? getColor(7) : getColor(11);
            drawShadowString(GameStrings.classDescriptions[characterData.selection][line], 10, top + 5 + (line << 4), 20, color);
        }

        fontStyle = 1;
        Image corner = GameCanvas.getImage(45);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, 0, charHeight_2 - 5, 36);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, viewWidth, charHeight_2 - 5, 40);
        Image backButton = GameCanvas.getImage(34);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 5, charHeight_2 - 5, 36);
        Image nextButton = GameCanvas.getImage(32);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, nextButton, 0, 0, nextButton.getWidth(), nextButton.getHeight(), 0, viewWidth - 5, charHeight_2 - 5, 40);
        if (GameCanvas.checkHotspot(5, charHeight_2 - 5 - nextButton.getHeight(), nextButton.getWidth(), nextButton.getHeight())) {
            GameCanvas.pendingMenuAction = 262144;
        }

        if (GameCanvas.checkHotspot(viewWidth - 5 - nextButton.getWidth(), charHeight_2 - 5 - nextButton.getHeight(), nextButton.getWidth(), nextButton.getHeight())) {
            GameCanvas.pendingMenuAction = 524288;
        }

    }

    public final void drawInventoryScreen() {
        if (characterData.records == null || characterData.classIds == null || characterData.styleIds == null) {
            return;
        }

        Image background = GameCanvas.getImage(26);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image title = GameCanvas.getImage(40);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth / 2, 8, 17);
        characterData.selection = characterData.drawChoiceList(10, 60, characterData.selection, new String[]{
            characterData.names[0].equals("") ? GameStrings.characterLabels[0] : characterData.names[0],
            characterData.names[1].equals("") ? GameStrings.characterLabels[0] : characterData.names[1],
            characterData.names[2].equals("") ? GameStrings.characterLabels[0] : characterData.names[2]
        }, true);
        if (characterData.names != null) {
            int y = charHeight_2 - 80;
            characterData.drawSectionHeader(y, GameStrings.characterLabels[1]);
            y += 10;
            Image leftButton;
            if (!characterData.names[characterData.selection].equals("")) {
                GameCanvas.instance.appearance[0] = characterData.classIds[characterData.selection];
                GameCanvas.instance.appearance[1] = characterData.styleIds[characterData.selection];
                GameCanvas.instance.appearance[2] = characterData.colorIds[characterData.selection];
                GameCanvas.instance.appearance[4] = characterData.extraIds[characterData.selection];
                GameCanvas.instance.appearance[3] = characterData.variantIds[characterData.selection] == 0 ? (byte) (GameCanvas.instance.appearance[0] + 1) : characterData.variantIds[characterData.selection];
                GameCanvas.instance.drawCharacterPreview(160, 190, false);
                if (!characterData.marked[characterData.selection]) {
                    drawString(GameStrings.characterLabels[2] + characterData.names[characterData.selection], 15, y, 20, getColor(11));
                } else {
                    drawString(GameStrings.characterLabels[2] + characterData.names[characterData.selection] + GameStrings.characterLabels[3], 15, y,
                            20, getColor(17));
                }

                drawString(GameStrings.characterLabels[4] + GameStrings.styleNames[characterData.styleIds[characterData.selection]], viewWidth / 2 + 15, y, 20, getColor(11));
                int nextY = y + GameCanvas.charHeight;
                drawString(GameStrings.characterLabels[5] + characterData.levels[characterData.selection], viewWidth / 2 + 15, nextY, 20, getColor(11));
                drawString(GameStrings.characterLabels[6] + GameStrings.classNames[characterData.classIds[characterData.selection]], 15, nextY, 20, getColor(11));
                leftButton = GameCanvas.getImage(33);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, leftButton, 0, 0, leftButton.getWidth(), leftButton.getHeight(), 0, 5, charHeight_2 - 5, 36);
            } else {
                drawParagraph(GameStrings.characterLabels[7], 15, y, 3, getColor(11));
                leftButton = GameCanvas.getImage(34);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, leftButton, 0, 0, leftButton.getWidth(), leftButton.getHeight(), 0, 5, charHeight_2 - 5, 36);
            }

            if (characterData.popupOpen) {
                int popupHeight = 3 * GameCanvas.charHeight + 20;
                CharacterData.drawPopupFrame(0, charHeight_2 - popupHeight - 26, 20 + 4 * GameCanvas.charHeight, popupHeight, false);
                drawSmallButton(5, charHeight_2 - popupHeight + 4 + (characterData.popupSelection - 1) * GameCanvas.charHeight, 10 + 4 * GameCanvas.charHeight);
                String[] items = GameStrings.characterMenu;
                if (characterData.marked[characterData.selection]) {
                    items = GameStrings.characterMenuMarked;
                }

                for (int item = 0; item < items.length; ++item) {
                    GameCanvas.canvasGraphics.setColor(0);
                    PathFinder.drawPlainText(items[item], 10 + 2 * GameCanvas.charHeight, charHeight_2 - popupHeight + 5 + item * GameCanvas.charHeight, 33);
                    if (characterData.popupSelection != item
                        && GameCanvas.checkHotspot(10, charHeight_2 - popupHeight + 5 + (item - 1) * GameCanvas.charHeight, 4 * GameCanvas.charHeight, GameCanvas.charHeight)) {
                        characterData.popupSelection = (byte) item;
                    }
                }
            } else if (GameCanvas.checkHotspot(5, charHeight_2 - 5 - leftButton.getHeight(), leftButton.getWidth(), leftButton.getHeight())) {
                GameCanvas.pendingMenuAction = 262144;
            }

            Image nextButton = GameCanvas.getImage(32);
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, nextButton, 0, 0, nextButton.getWidth(), nextButton.getHeight(), 0, viewWidth - 5, charHeight_2 - 5, 40);
            if (GameCanvas.checkHotspot(viewWidth - 5 - nextButton.getWidth(), charHeight_2 - 5 - nextButton.getHeight(), nextButton.getWidth(),
                    nextButton.getHeight())) {
                GameCanvas.pendingMenuAction = 524288;
            }

        }
    }

}
