/*
 * Draws the game's menu screens, dialogs and HUD pieces each frame and, in the same pass,
 * hit-tests pointer input against the rectangles it has just drawn. Methods read and write shared
 * state on GameCanvas, characterScreen or a MenuScreen2 panel: touching an unselected cell usually
 * just moves a cursor field, while touching the selected cell or a button leaves an action code in
 * GameCanvas.pendingMenuAction. Full panels typically start with drawDialogFrame, whose result is
 * the content top, and end with drawBottomButtons. Helpers such as drawPanel, drawScrollBar,
 * drawProgressBar and the slot grids clamp their inputs and place slots on a 23-pixel pitch.
 */
import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields used unqualified here but not declared in this class, such as viewWidth, screenHeight,
 * lineHeight, highlightColor and characterScreen, are inherited through BaseScreen together with
 * the low-level text and image helpers.
 */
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

    /**
     * Construction sets the shared TileMap.unitSize to 16 as a side effect; drawMiniMap and its
     * coordinate readout divide world positions by this value, so a world x of 48 becomes tile 3.
     */
    public MenuScreen() {
        TileMap.unitSize = 16;
    }

    /**
     * Loading screen: the loader's info paragraph, the status text with animated dots, and a
     * looping progress bar with a running sprite. The small font is switched on first and the
     * normal one restored at the end, so any early return added here must restore it too.
     */
    public final void drawLoading() {
        GameCanvas.applyFontSize(false);
        // The status line sits one text line plus 2 pixels above the three-quarter mark of the
        // canvas; the bar art is then placed 30 pixels below it.
        int y = GameCanvas.canvasHeight * 3 / 4 - GameCanvas.charHeight - 2;
        drawParagraph(ServerLoader.infoText, 20, GameCanvas.canvasHeight / 4, 4, 16776960);
        String message = ServerLoader.statusText;

        // Adds 0 to 3 dots that change every four frames: at frame 22, frameCounter / 4 % 4 is 5 %
        // 4 = 1 dot; at frame 28 it is 7 % 4 = 3 dots.
        for (int dot = 0; dot < GameCanvas.frameCounter / 4 % 4; ++dot) {
            message = message + ".";
        }

        PathFinder.drawText(GameCanvas.canvasGraphics, message, 30, y, 16777215, 0, 20);
        y += 30;
        // The fill amount cycles 0..99 with frameCounter instead of reading ServerLoader, so the
        // bar animates continuously; frame 250 gives 50.
        int percent = GameCanvas.frameCounter % 100;
        Image image = GameCanvas.getImage(6);
        int x = (GameCanvas.screenWidth - image.getWidth()) / 2;
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, image, x, y, 20);
        // The inner bar image is placed 74 pixels right and 14 pixels down from the frame image
        // drawn just above; these offsets depend on the art of images 6 and 7.
        x += 74;
        y += 14;
        image = GameCanvas.getImage(7);
        // Only the part of the bar right of offset is copied, and it is drawn at its own position,
        // so the visible bar shrinks from the left as percent grows: a 100-pixel image at percent
        // 30 copies source columns 30..99 and draws them starting at x + 30.
        int offset = image.getWidth() * percent / 100;
        int barX = x + offset;
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, image, offset, 0, image.getWidth() - offset, image.getHeight(), 0, barX, y, 20);
        image = GameCanvas.getImage(5);
        // The runner from image 5 sits 26 pixels left of the bar's visible start, steps through 8
        // frames and bobs 1 pixel on odd frames, so it stays at the moving edge of the bar.
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, image, GameCanvas.frameCounter % 8, barX - 26, y - 22 + GameCanvas.frameCounter % 2, 20);
        GameCanvas.applyFontSize(true);
    }

    /**
     * Quantity prompt: the wrapped confirmText, a white box showing quantity over maxQuantity, and
     * OK and cancel captions. Touching the box opens screen 31.
     */
    public final void drawConfirmDialog() {
        String[] lines = PathFinder.wrapText(GameCanvas.instance.confirmText, GameCanvas.screenWidth - 34);
        // Text height is lines * lineHeight + 4 and the panel adds 90 for the field and captions,
        // so 2 lines at lineHeight 16 give a panel 126 pixels tall.
        int textHeight = lines.length * lineHeight + 4;
        int width = viewWidth - 20;
        int height = textHeight + 90;
        // Shift binds looser than subtraction, so this is (viewWidth - width) / 2, which centres
        // the panel; with width = viewWidth - 20 it is always 10.
        int left = viewWidth - width >> 1;
        int top = screenHeight / 2 - 55;
        drawPanel(left, top, width, height, true);
        top += 10;
        // drawLines' result is multiplied by charHeight, so it serves as the count of lines
        // actually drawn (at most 4 here); the field then starts 10 pixels below the last one.
        int fieldY = top + drawLines(lines, left + 17, top, 4, 0) * GameCanvas.charHeight;
        fieldY += 10;
        drawBox(GameCanvas.canvasGraphics, left + 18, fieldY, 50, lineHeight + 6, 16777215, 0);
        // The current screen is copied into returnScreen before changeScreen switches to screen
        // 31, while currentScreen still names this dialog.
        if (GameCanvas.checkRect(left + 18, fieldY, 50, GameCanvas.charHeight + 6, false)) {
            GameCanvas.returnScreen = GameCanvas.currentScreen;
            GameCanvas.instance.changeScreen((byte) 31);
        }

        // The quantity is placed at left + 62 and the " / max" part at left + 70 with different
        // anchors, so the two read as one value near the right end of the 50-pixel box that starts
        // at left + 18.
        drawString("" + GameCanvas.instance.quantity, left + 62, fieldY + lineHeight, 40, 0);
        drawString(" / " + GameCanvas.instance.maxQuantity, left + 70, fieldY + lineHeight, 36, 0);
        // Both captions go through drawCaption, whose drawIconButton maps a touch by x: assuming
        // viewWidth equals screenWidth, the caption at centre - 60 falls left of the centre band
        // and posts 262144, the one at centre + 40 falls right of it and posts 524288.
        drawCaption("ОК", viewWidth / 2 - 60, screenHeight / 2 + textHeight);
        drawCaption("Х", viewWidth / 2 + 40, screenHeight / 2 + textHeight);
    }

    /**
     * Modal message box; nothing is drawn while messageLines is null. messageType picks the
     * buttons: 0 gives one centred caption, any other type adds a cancel caption on the right, 7
     * changes the left caption and 10 adds a countdown.
     */
    public final void drawMessageBox() {
        if (GameCanvas.instance.messageLines == null) {
            return;
        }

        // Each line takes charHeight + 2 and 70 pixels are added for padding and captions; 3 lines
        // at charHeight 14 give 118, and the box is centred on screenHeight / 2.
        int height = GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2) + 70;
        int top = screenHeight / 2 - height / 2;
        drawPanel(10, top - 5, viewWidth - 20, height, true);
        drawLines(GameCanvas.instance.messageLines, 20, top + 5, GameCanvas.instance.messageLines.length, 0);
        // With a cancel caption present the left caption moves 60 pixels left, so the pair sits
        // symmetrically at centre - 60 and centre + 60.
        int buttonX = viewWidth / 2 - (GameCanvas.instance.messageType != 0 ? 60 : 0);
        String caption = "ОК";
        if (GameCanvas.instance.messageType == 7) {
            caption = "Помогите";
        }

        drawCaption(caption, buttonX, top + height - buttonHeight - 15);
        if (GameCanvas.instance.messageType == 10) {
            // countdown is in ticks; countdown * tickMillis / 1000 gives whole seconds, e.g. 45
            // ticks of 100 ms show 4S.
            drawString("" + GameCanvas.instance.countdown * GameCanvas.tickMillis / 1000 + "S", viewWidth / 2, top + height - buttonHeight - 15, 17, 0);
            // On the last tick a sound plays and the method returns before the cancel caption
            // below is drawn, so on that frame only the left caption and the timer appear.
            if (GameCanvas.instance.countdown == 1) {
                GameCanvas.soundPlayer.play(0);
                return;
            }
        }

        if (GameCanvas.instance.messageType != 0) {
            drawCaption("Х", viewWidth / 2 + 60, top + height - buttonHeight - 15);
        }
    }

    /**
     * List popup: optional message lines as a header, then listItems with listSelection
     * highlighted, and the two soft keys.
     */
    public final void drawListMenu() {
        int headerHeight = 5;
        if (GameCanvas.instance.messageLines != null) {
            headerHeight = 5 + GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2);
        }

        // Height is header + 20 + items * (charHeight + 4); with no message the header is 5, so 4
        // items at charHeight 14 give 5 + 20 + 72 = 97.
        int height = headerHeight + (20 + GameCanvas.instance.listItems.length * (GameCanvas.charHeight + 4));
        // Shift binds looser than subtraction, so top = (screenHeight - height) / 2 and left =
        // (viewWidth - 160) / 2 centre the fixed 160-pixel panel.
        int top = screenHeight - height >> 1;
        int left = viewWidth - 160 >> 1;
        drawPanel(left, top, 160, height, true);
        if (GameCanvas.instance.messageLines != null) {
            drawLines(GameCanvas.instance.messageLines, left + 10, top + 8, GameCanvas.instance.messageLines.length, 0);
            top += GameCanvas.instance.messageLines.length * (GameCanvas.charHeight + 2);
        }

        top += 13;

        for (int row = 0; row < GameCanvas.instance.listItems.length; ++row) {
            if (GameCanvas.instance.listSelection == row) {
                // The highlight is drawn with drawSmallButton, which itself posts 131072 when
                // touched, so touching the already selected row confirms it while touching another
                // row only moves listSelection below.
                drawSmallButton(left + 4, top + row * (GameCanvas.charHeight + 2) - 2, 152);
            }

            int color = GameCanvas.instance.listSelection == row ? highlightColor : 0;
            drawString(GameCanvas.instance.listItems[row], left + 20, top + row * (GameCanvas.charHeight + 2), 20, color);
            // Rows are spaced charHeight + 2 apart and hit-tested over a charHeight + 4 strip
            // starting 2 pixels above the text, the same strip the highlight covers.
            if (GameCanvas.checkHotspot(left + 4, top + row * (GameCanvas.charHeight + 2) - 2, 152, GameCanvas.charHeight + 4)
                && GameCanvas.instance.listSelection != row) {
                GameCanvas.instance.listSelection = (byte) row;
            }
        }

        drawBottomButtons("ОК", "Х");
    }

    /**
     * popupTimer counts frames: each call while it is positive takes one off and draws the popup,
     * so a value of 30 shows it for 30 calls; at 0 nothing is drawn.
     */
    public final void drawTimedPopup() {
        if (GameCanvas.popupTimer > 0) {
            --GameCanvas.popupTimer;
            int top = GameCanvas.screenHeight / 2 - 40;
            // A boxed popup is a panel near mid-screen; an unboxed one is anchored to the player's
            // screen y, the player's world y minus the map's viewY.
            if (GameCanvas.instance.popupBoxed) {
                drawPanel(10, top - 5, viewWidth - 21, GameCanvas.instance.popupLines.length * (GameCanvas.charHeight + 2) + 20, true);
            } else {
                top = GameCanvas.animationPlayer.worldY - TileMap.viewY;
            }

            if (GameCanvas.instance.popupBoxed) {
                // A single boxed line is centred in bold; several boxed lines are drawn
                // left-aligned, at most 10.
                if (GameCanvas.instance.popupLines.length == 1) {
                    drawBoldString(GameCanvas.instance.popupLines[0], viewWidth / 2, top + 5, 17, 0);
                    return;
                }

                drawLines(GameCanvas.instance.popupLines, 20, top + 5, 10, 0);
                return;
            }

            // A single unboxed line is not drawn here but passed to showFloatingText; several
            // unboxed lines are drawn from the player's screen position.
            if (GameCanvas.instance.popupLines.length == 1) {
                GameCanvas.instance.showFloatingText(GameCanvas.instance.popupLines[0]);
                return;
            }

            drawLines(GameCanvas.instance.popupLines, 20, top + 5, 10, 0);
        }
    }

    /**
     * Title screen: scrolling clouds, the logo, and either a three-entry vertical menu (subCursor
     * 0) or a five-icon row, plus a corner button. It also starts the server loader once and shows
     * its percentage until it reaches 100.
     */
    public final void drawMainScreen() {
        Image background = GameCanvas.getImage(0);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image clouds = GameCanvas.getImage(8);
        // The first cloud moves right one pixel per frame from 100 pixels off the left edge and
        // wraps after viewWidth + 100 frames; the second moves left from viewWidth - 130 with a
        // period of viewWidth + 130.
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, clouds, GameCanvas.frameCounter % (viewWidth + 100) - 100, 20, 20);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, clouds, viewWidth - GameCanvas.frameCounter % (viewWidth + 130) - 130, 30, 20);
        Effect.drawSprite(GameCanvas.loadSpecialImage(530), (viewWidth >> 1) - 80, (screenHeight >> 1) + 60);
        GameCanvas.instance.trace("Стиль:");
        Image corner = GameCanvas.getImage(45);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, viewWidth, screenHeight - 5, 40);
        Image cornerButton;
        if (characterScreen.subCursor == 0) {
            Image entries = GameCanvas.getImage(2);
            // The selector bar follows characterScreen.cursor in 30-pixel steps, matching the
            // spacing of the entries drawn below.
            drawSelectorBar(viewWidth / 2 - entries.getWidth() / 2 - 70, screenHeight / 2 + characterScreen.cursor * 30 + 4, false);

            for (int row = 0; row < 3; ++row) {
                // Image 2 holds the three entries stacked vertically; row r copies the band
                // starting at height * r / 3, one third of the image tall, centred at viewWidth /
                // 2.
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, entries, 0, entries.getHeight() * row / 3, entries.getWidth(), entries.getHeight() / 3, 0, viewWidth / 2, screenHeight / 2 + 13 + row * 30, 17);
                // Touching a row other than the current one moves the cursor; the hit box is that
                // row's band, starting half the image width left of centre.
                if (characterScreen.cursor != row
                        && GameCanvas.checkHotspot(viewWidth / 2 - entries.getWidth() / 2, screenHeight / 2 + 13 + row * 30, entries.getWidth(), entries.getHeight() / 3)) {
                    characterScreen.cursor = row;
                }
            }

            cornerButton = GameCanvas.getImage(33);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerButton, viewWidth - 5, screenHeight - 5, 40);
        } else {
            int iconY = screenHeight / 2 + 32;
            // In icon mode the vertical selector bar follows the cursor column at 30 + cursor *
            // 30, starting 100 pixels above the icon row.
            drawSelectorBar(30 + this.characterScreen.cursor * 30, iconY - 100, true);

            for (int column = 0; column < 5; ++column) {
                Image icons = GameCanvas.getImage(3);
                // Image 3 holds five icons side by side; column c copies the fifth starting at
                // width * c / 5, centred at 60 + c * 30, and the selected icon is raised 20
                // pixels.
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, icons, icons.getWidth() * column / 5, 0, icons.getWidth() / 5, icons.getHeight(), 0, 60 + column * 30, this.characterScreen.cursor == column ? iconY - 20 : iconY, 17);
                if (this.characterScreen.cursor != column
                        && GameCanvas.checkHotspot(60 + column * 30 - icons.getWidth() / 10, iconY, icons.getWidth() / 5, icons.getHeight())) {
                    this.characterScreen.cursor = column;
                }
            }

            cornerButton = GameCanvas.getImage(32);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, cornerButton, viewWidth - 5, screenHeight - 5, 40);
        }

        // The corner button's hit box uses the size of whichever image was drawn for the current
        // mode, placed 5 pixels in from the bottom-right corner; a touch posts 524288.
        if (GameCanvas.checkHotspot(viewWidth - 5 - cornerButton.getWidth(), screenHeight - 5 - cornerButton.getHeight(), cornerButton.getWidth(), cornerButton.getHeight())) {
            GameCanvas.pendingMenuAction = 524288;
        }

        Image logo = GameCanvas.getImage(4);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, logo, viewWidth / 2, screenHeight / 2, 33);
        Image title = GameCanvas.getImage(19);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth * 3 / 4, 10, 17);
        Image footer = GameCanvas.getImage(24);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, footer, viewWidth / 2, screenHeight - 5, 33);
        // The loader is started only while it is idle and its percentage is still 0, so once the
        // percentage moves this call is not repeated.
        if (!ServerLoader.loading && ServerLoader.percent == 0) {
            ServerLoader.start2(true, (byte) 0, true, false, null);
        }

        GameCanvas.instance.trace("Опции.....");
        if (ServerLoader.loading) {
            drawOutlinedString(ServerLoader.percent + "%", GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 20, 16777215, 0, 33);
            // At 100 percent both loading and connected are cleared; with percent nonzero the
            // start call above also stays off.
            if (ServerLoader.percent >= 100) {
                ServerLoader.loading = false;
                ServerLoader.connected = false;
            }
        }

    }

    /**
     * Draws the selector bar in horizontal or vertical form from images 6, 7 and 5, the marker
     * stepping through 8 frames. The whole bar, 223 by 42 or 42 by 223 when vertical, is a hotspot
     * that posts 131072.
     */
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

    /**
     * Login form: save-password checkbox, user name and masked password fields, and a two-column
     * grid of loginOptions. characterScreen.cursor numbers the focus: 0 user name, 1 password, 2
     * the checkbox label, 3 and up the options.
     */
    public final void drawLoginScreen() {
        drawDialogFrame(GameStrings.loginLabels[0]);
        int highlight = highlightColor;
        GameCanvas.canvasGraphics.setColor(16777215);
        // The 10-pixel checkbox sits 15 pixels left of the centred loginLabels[3] text; its
        // 8-pixel fill and its hit box are inset by one pixel.
        GameCanvas.canvasGraphics.drawRect(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 15, 117, 10, 10);
        GameCanvas.canvasGraphics.setColor(highlight);
        if (Settings.savePassword) {
            GameCanvas.canvasGraphics.fillRect(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 14, 118, 8, 8);
        }

        if (GameCanvas.checkHotspot(viewWidth / 2 - PathFinder.measureText(GameStrings.loginLabels[3]) / 2 - 14, 118, 8, 8)) {
            // Touching the inner box flips Settings.savePassword directly.
            Settings.savePassword = !Settings.savePassword;
        }

        int checkboxColor = characterScreen.cursor == 2 ? highlight : 0;
        drawString(GameStrings.loginLabels[3], viewWidth / 2, 113, 17, checkboxColor);
        String masked = "";
        // With saving on, the field shows one asterisk per password character; with saving off a
        // non-empty stored password is cleared and Settings.save is called, so unchecking the box
        // discards it on the next frame drawn.
        if (Settings.savePassword) {
            for (int i = 0; i < Settings.password.length(); ++i) {
                masked = masked + "*";
            }
        } else if (!Settings.password.equals("")) {
            Settings.password = "";
            Settings.save();
        }

        PathFinder.measureText(GameStrings.loginLabels[1]);
        drawTextField(48, GameStrings.loginLabels[1], Settings.userName, characterScreen.cursor == 0);
        drawTextField(80, GameStrings.loginLabels[2], masked, characterScreen.cursor == 1);
        // Both fields use select-then-act: touching the focused field posts 131072, touching the
        // other one only moves the cursor; the hit strips are 20 pixels tall at y 48 and 80.
        if (GameCanvas.checkHotspot(60, 48, viewWidth - 70, 20)) {
            if (characterScreen.cursor == 0) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                characterScreen.cursor = 0;
            }
        } else if (GameCanvas.checkHotspot(60, 80, viewWidth - 70, 20)) {
            if (characterScreen.cursor == 1) {
                GameCanvas.pendingMenuAction = 131072;
            } else {
                characterScreen.cursor = 1;
            }
        }

        for (int option = 0; option < GameStrings.loginOptions.length; ++option) {
            int optionColor = characterScreen.cursor == option + 3 ? highlight : 0;
            // Options alternate between the quarter and three-quarter width columns and advance a
            // row every two, so option 3 lands in the right column of the second row, at y 130 +
            // rowSpacing.
            int x = viewWidth / 4 + viewWidth / 2 * (option % 2);
            int y = 130 + Layout.rowSpacing * (option / 2);
            // The 80 by 20 hit box starts rowSpacing * 2 left of the centred text x.
            int hitOffset = Layout.rowSpacing << 1;
            drawString(GameStrings.loginOptions[option], x, y, 17, optionColor);
            if (GameCanvas.checkHotspot(x - hitOffset, y, 80, 20)) {
                if (characterScreen.cursor == option + 3) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    characterScreen.cursor = (byte) (option + 3);
                }
            }
        }

        drawBottomButtons("ОК", "Х");
    }

    /**
     * Network settings: one labelled row showing optionValues[0] at settingsRow, and a 95-pixel
     * help panel ending 30 pixels above the canvas bottom.
     */
    public final void drawNetworkSettings() {
        drawDialogFrame(GameStrings.settingsLabels[0]);
        String label = GameStrings.settingsLabels[1];
        String value = GameStrings.optionValues[0][GameCanvas.instance.settingsRow];
        drawLabeledRow(label, value, 62, true);
        drawPanel(6, GameCanvas.canvasHeight - 95 - 30, GameCanvas.screenWidth - 11, 95, true);
        drawParagraph(GameStrings.settingsHelp[0], 10, GameCanvas.canvasHeight - 95 - 30 + 10, 20, 0);
        drawBottomButtons("ОК", "Х");
    }

    /**
     * Settings list: with withFirstRow an extra row 0 is shown with its own hotspot, then rows 1
     * onward from settingsRows. Only row 0 has a help paragraph in the panel below.
     */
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
            // Rows 1 and 2 both take value names from optionValues[1]; from row 3 on the group is
            // row - 1, so row 3 uses group 2 and row 4 group 3.
            int group = row - 1 == 0 ? 1 : row - 1;
            int valueIndex = Settings.getValue(row - 1);
            String value = GameStrings.optionValues[group][valueIndex];
            // Setting index 3 (row 4) shows the sound player's current level instead of the value
            // stored in Settings.
            if (row - 1 == 3) {
                value = GameStrings.optionValues[group][GameCanvas.soundPlayer.getLevel()];
            }

            if (GameCanvas.checkHotspot(10, Layout.listTop + GameCanvas.charHeight * row, viewWidth - 20, Layout.rowHitHeight)) {
                GameCanvas.instance.settingsRow = (byte) row;
            }

            // Each row is drawn at listTop + (charHeight + 2) * row and highlighted when
            // settingsRow equals it.
            drawLabeledRow(GameStrings.settingsRows[row], value, Layout.listTop + (GameCanvas.charHeight + 2) * row, GameCanvas.instance.settingsRow == row);
        }

        // The help panel starts 37 pixels below the space all rows take and runs to 30 pixels
        // above the canvas bottom.
        int panelTop = GameStrings.settingsRows.length * (GameCanvas.charHeight + 2) + 37;
        drawPanel(3, panelTop, GameCanvas.screenWidth - 11 + 4, GameCanvas.canvasHeight - panelTop - 30, true);
        GameCanvas.canvasGraphics.setColor(0);
        if (GameCanvas.instance.settingsRow == 0) {
            drawParagraph(GameStrings.settingsHelp[GameCanvas.instance.settingsRow], 10, panelTop + 7, 10, 0);
        }

        drawBottomButtons("ОК", "Х");
    }

    /**
     * Character creation: class and style menus, an animated preview of the chosen look, the class
     * description, and back and next buttons. characterScreen.toggle decides which of the two
     * menus is active.
     */
    public final void drawCreateScreen() {
        Image background = GameCanvas.getImage(26);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image title = GameCanvas.getImage(41);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth / 2, 8, 17);
        // drawMenu returns the possibly changed cursor, which is written straight back; the class
        // menu is active while toggle is false and the style menu while it is true.
        characterScreen.cursor = characterScreen.drawMenu(10, 60, characterScreen.cursor, GameStrings.classNames, !characterScreen.toggle);
        Image arrow = GameCanvas.getIconImage(20);
        drawImageText(45, 131 + GameCanvas.frameCounter / 3 % 2, 20, characterScreen.toggle ? 6 : 5, arrow, '0');
        characterScreen.subCursor = characterScreen.drawMenu(15, 150, characterScreen.subCursor, GameStrings.styleNames, characterScreen.toggle);
        Image strip = GameCanvas.getImage(47);
        GameCanvas.canvasGraphics.setColor(13722210);
        GameCanvas.canvasGraphics.fillRect(0, screenHeight - strip.getHeight() - 6, viewWidth, 6);
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(0, screenHeight - strip.getHeight() - 6, viewWidth - 1, 5);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, strip, 0, 0, strip.getWidth(), strip.getHeight(), 0, 0, screenHeight - strip.getHeight(), 20);
        GameCanvas.instance.trace("Некоторые вне коробки...");
        // appearance is rebuilt every frame from the two cursors as class, style, 0 and class + 1;
        // class cursor 2 gives appearance[3] = 3.
        GameCanvas.instance.appearance[0] = (byte) characterScreen.cursor;
        GameCanvas.instance.appearance[1] = (byte) characterScreen.subCursor;
        GameCanvas.instance.appearance[2] = 0;
        GameCanvas.instance.appearance[3] = (byte) (GameCanvas.instance.appearance[0] + 1);
        Effect.drawPreview(Effect.presets[characterScreen.subCursor], 160, 190, GameCanvas.instance.previewAnim, false, GameCanvas.instance.appearance);
        // When the preview animation ends it restarts at frame max(3 * random(-4, 4), 0): negative
        // draws restart at 0, positive ones at a multiple of 3 up to 12.
        if (Effect.isFinished(Effect.presets[characterScreen.subCursor], GameCanvas.instance.previewAnim)) {
            Effect.restart(Effect.presets[characterScreen.subCursor], GameCanvas.instance.previewAnim, (short) (0 + Math.max(3 * Utils.random(-4, 4), 0)));
        }

        GameCanvas.instance.trace("После анимации:");
        int top = GameCanvas.canvasHeight - 80;
        characterScreen.drawStatusBar(top, "Класс");
        // fontStyle is 0 for the description lines and set back to 1 after them; a return between
        // the two would leave it changed.
        fontStyle = 0;

        for (int line = 0; line < GameStrings.classDescriptions[characterScreen.cursor].length; ++line) {
            // The second description line uses colour index 7 and the others index 11; lines are
            // 16 pixels apart (line << 4).
            int color = line == 1 ? getColor(7) : getColor(11);
            drawShadowString(GameStrings.classDescriptions[characterScreen.cursor][line], 10, top + 5 + (line << 4), 20, color);
        }

        fontStyle = 1;
        Image corner = GameCanvas.getImage(45);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, 0, screenHeight - 5, 36);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, viewWidth, screenHeight - 5, 40);
        Image backButton = GameCanvas.getImage(34);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 5, screenHeight - 5, 36);
        Image nextButton = GameCanvas.getImage(32);
        GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, nextButton, 0, 0, nextButton.getWidth(), nextButton.getHeight(), 0, viewWidth - 5, screenHeight - 5, 40);
        // The left button posts 262144 and the right one 524288, the same codes drawIconButton
        // uses for left and right captions.
        if (GameCanvas.checkHotspot(5, screenHeight - 5 - nextButton.getHeight(), nextButton.getWidth(), nextButton.getHeight())) {
            GameCanvas.pendingMenuAction = 262144;
        }

        if (GameCanvas.checkHotspot(viewWidth - 5 - nextButton.getWidth(), screenHeight - 5 - nextButton.getHeight(), nextButton.getWidth(), nextButton.getHeight())) {
            GameCanvas.pendingMenuAction = 524288;
        }

    }

    /**
     * Character select: three character slots, the chosen one's preview and details, and when
     * editing is set an action popup. Nothing is drawn until names, values, classIds and styleIds
     * are all present, and names must hold at least three entries.
     */
    public final void drawCharacterList() {
        if (characterScreen.names == null || characterScreen.values == null || characterScreen.classIds == null || characterScreen.styleIds == null) {
            return;
        }

        Image background = GameCanvas.getImage(26);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, background, 0, 0, 20);
        Image title = GameCanvas.getImage(40);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, title, viewWidth / 2, 8, 17);
        // An empty name marks a free slot and is listed as characterLabels[0]; the returned cursor
        // is stored back.
        characterScreen.cursor = characterScreen.drawMenu(10, 60, characterScreen.cursor, new String[]{
            characterScreen.names[0].equals("") ? GameStrings.characterLabels[0] : characterScreen.names[0],
            characterScreen.names[1].equals("") ? GameStrings.characterLabels[0] : characterScreen.names[1],
            characterScreen.names[2].equals("") ? GameStrings.characterLabels[0] : characterScreen.names[2]
        }, true);
        if (characterScreen.names != null) {
            int y = screenHeight - 80;
            characterScreen.drawStatusBar(y, GameStrings.characterLabels[1]);
            y += 10;
            Image leftButton;
            if (!characterScreen.names[characterScreen.cursor].equals("")) {
                // For an occupied slot appearance is filled from the slot's arrays; a flag of 0
                // falls back to class + 1, the same default the creation screen uses.
                GameCanvas.instance.appearance[0] = characterScreen.classIds[characterScreen.cursor];
                GameCanvas.instance.appearance[1] = characterScreen.styleIds[characterScreen.cursor];
                GameCanvas.instance.appearance[2] = characterScreen.colorIds[characterScreen.cursor];
                GameCanvas.instance.appearance[4] = characterScreen.extraIds[characterScreen.cursor];
                GameCanvas.instance.appearance[3] = characterScreen.flags[characterScreen.cursor] == 0 ? (byte) (GameCanvas.instance.appearance[0] + 1) : characterScreen.flags[characterScreen.cursor];
                GameCanvas.instance.drawCharacterPreview(160, 190, false);
                // A locked slot appends characterLabels[3] to the name and uses colour index 17
                // instead of 11.
                if (!characterScreen.locked[characterScreen.cursor]) {
                    drawString(GameStrings.characterLabels[2] + characterScreen.names[characterScreen.cursor], 15, y, 20, getColor(11));
                } else {
                    drawString(GameStrings.characterLabels[2] + characterScreen.names[characterScreen.cursor] + GameStrings.characterLabels[3], 15, y,
                            20, getColor(17));
                }

                drawString(GameStrings.characterLabels[4] + GameStrings.styleNames[characterScreen.styleIds[characterScreen.cursor]], viewWidth / 2 + 15, y, 20, getColor(11));
                int nextY = y + GameCanvas.charHeight;
                drawString(GameStrings.characterLabels[5] + characterScreen.levels[characterScreen.cursor], viewWidth / 2 + 15, nextY, 20, getColor(11));
                drawString(GameStrings.characterLabels[6] + GameStrings.classNames[characterScreen.classIds[characterScreen.cursor]], 15, nextY, 20, getColor(11));
                // Occupied slots show image 33 as the left button and free slots image 34; either
                // posts 262144 when touched, unless the edit popup is open.
                leftButton = GameCanvas.getImage(33);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, leftButton, 0, 0, leftButton.getWidth(), leftButton.getHeight(), 0, 5, screenHeight - 5, 36);
            } else {
                drawParagraph(GameStrings.characterLabels[7], 15, y, 3, getColor(11));
                leftButton = GameCanvas.getImage(34);
                GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, leftButton, 0, 0, leftButton.getWidth(), leftButton.getHeight(), 0, 5, screenHeight - 5, 36);
            }

            if (characterScreen.editing) {
                // The popup is three text lines plus 20 pixels tall; the highlight sits editSlot -
                // 1 lines down, and hit boxes are offset by item - 1 lines in the same way, so
                // each highlight lines up with the box that selects it.
                int popupHeight = 3 * GameCanvas.charHeight + 20;
                CharacterScreen.drawPanel(0, screenHeight - popupHeight - 26, 20 + 4 * GameCanvas.charHeight, popupHeight, false);
                drawSmallButton(5, screenHeight - popupHeight + 4 + (characterScreen.editSlot - 1) * GameCanvas.charHeight, 10 + 4 * GameCanvas.charHeight);
                String[] items = GameStrings.characterMenu;
                if (characterScreen.locked[characterScreen.cursor]) {
                    // Locked slots list the items of characterMenuMarked instead of characterMenu.
                    items = GameStrings.characterMenuMarked;
                }

                for (int item = 0; item < items.length; ++item) {
                    GameCanvas.canvasGraphics.setColor(0);
                    PathFinder.drawPlainText(items[item], 10 + 2 * GameCanvas.charHeight, screenHeight - popupHeight + 5 + item * GameCanvas.charHeight, 33);
                    if (characterScreen.editSlot != item
                        && GameCanvas.checkHotspot(10, screenHeight - popupHeight + 5 + (item - 1) * GameCanvas.charHeight, 4 * GameCanvas.charHeight, GameCanvas.charHeight)) {
                        characterScreen.editSlot = (byte) item;
                    }
                }
            } else if (GameCanvas.checkHotspot(5, screenHeight - 5 - leftButton.getHeight(), leftButton.getWidth(), leftButton.getHeight())) {
                GameCanvas.pendingMenuAction = 262144;
            }

            Image nextButton = GameCanvas.getImage(32);
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, nextButton, 0, 0, nextButton.getWidth(), nextButton.getHeight(), 0, viewWidth - 5, screenHeight - 5, 40);
            if (GameCanvas.checkHotspot(viewWidth - 5 - nextButton.getWidth(), screenHeight - 5 - nextButton.getHeight(), nextButton.getWidth(),
                    nextButton.getHeight())) {
                GameCanvas.pendingMenuAction = 524288;
            }

        }
    }

    /**
     * Draws the map screen: background art, the marker on the current floor,
     * a clickable hotspot for each pin and the bouncing travel cursor.
     */
    public final void drawSelectionMap() {
        // The existing map background comes first so the marker, pins and cursor draw over it.
        Image worldMapImage = GameCanvas.getImage(50);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, worldMapImage, 0, 0, 20);

        for (int k = 0; k < this.mapPoints.length; k++) {
            // Only the first point whose id matches currentFloor gets the marker; the id is the
            // third value of each mapPoints row.
            if (GameCanvas.currentFloor == this.mapPoints[k][2]) {
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.animationPlayer.markerImage,
                        this.mapPoints[k][0], this.mapPoints[k][1], 17);
                break;
            }
        }
        for (int k = 0; k < this.mapPoints.length; k++) {
            // Pins get a 30-pixel hit box, or 50 on low-memory devices, starting a third of its
            // size up and left of the pin: pin (200, 157) with size 30 is hit from (190, 147) to
            // (220, 177).
            int hitSize = 30;
            if (GameCanvas.isLowMemory())
                hitSize = 50;
            if (GameCanvas.checkHotspot(this.mapPoints[k][0] - hitSize / 3, this.mapPoints[k][1] - hitSize / 3,
                    hitSize, hitSize)) {
                // a second tap on the selected pin confirms it
                if (characterScreen.cursor == k)
                    GameCanvas.pendingMenuAction = 131072;
                else
                    characterScreen.cursor = k;
            }
        }
        Image travel = GameCanvas.getImage(51);
        // characterScreen.cursor must be a valid mapPoints index, 0..18; the cursor art sits 25
        // pixels above the pin and bobs 3 pixels on alternate three-frame periods.
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, travel,
                this.mapPoints[characterScreen.cursor][0],
                this.mapPoints[characterScreen.cursor][1] + GameCanvas.frameCounter / 3 % 2 * 3 - 25, 17);

        drawBottomButtons("/\\", "\u0425");
    }

    /**
     * Settings panel: list of setting rows, the description of the selected
     * row and OK/cancel buttons at the bottom.
     */
    public final void drawSettingsPanel() {
        // Settings rows are clipped to the list area so rows scrolled out of it are hidden; the
        // clip is reset to the whole view after the loop.
        drawDialogFrame("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        // Screen 2 shows 7 rows to leave room for the description panel; other screens show 12.
        int visibleRows = 12;
        if (GameCanvas.currentScreen == 2)
            visibleRows = 7;
        drawScrollBar(GameCanvas.screenWidth - 15, 40, visibleRows * BaseScreen.lineHeight - 2,
                GameCanvas.instance.scrollOffset, GameCanvas.instance.pageCount);
        GameCanvas.canvasGraphics.setClip(0, 40, GameCanvas.screenWidth, visibleRows * BaseScreen.lineHeight - 2);
        // Screen 2 lists every optionValueTable group; any other screen lists only the first.
        int cnt = GameCanvas.currentScreen == 2 ? GameStrings.optionValueTable.length : 1;
        int descTop = 50 + BaseScreen.lineHeight * 7;
        int descHeight = GameCanvas.canvasHeight - descTop + 1 - 30;
        for (byte m = 0; m < cnt; m++) {
            String value = "";
            GameCanvas.canvasGraphics.setColor(16776960);
            // The value index is Settings.values[m + 1]; an out-of-range index is caught and the
            // row is drawn with an empty value.
            try {
                value = GameStrings.optionValueTable[m][Settings.values[m + 1]];
            } catch (Exception e) {
            }
            // Row m is drawn at 40 + lineHeight * (m - scrollOffset); its hotspot is tested only
            // while 50 + lineHeight * (m - scrollOffset - 1) is at most (visibleRows + 1) *
            // (charHeight + 2), so rows pushed below the list cannot be picked.
            if (50 + BaseScreen.lineHeight * (m - GameCanvas.instance.scrollOffset - 1) <= (visibleRows + 1) * (GameCanvas.charHeight + 2)
                    && GameCanvas.checkHotspot(10, 40 + BaseScreen.lineHeight * (m - GameCanvas.instance.scrollOffset),
                            viewWidth - 20, BaseScreen.lineHeight))
                GameCanvas.instance.cursorPos = (short) m;

            drawLabeledRow(GameStrings.settingLabels[m],
                    value,
                    40 + BaseScreen.lineHeight * (m - GameCanvas.instance.scrollOffset),
                    GameCanvas.instance.cursorPos == m);
        }
        GameCanvas.canvasGraphics.setClip(0, 0, viewWidth, viewHeight);

        // description of the selected option
        if (GameCanvas.currentScreen == 2) {

            int textY = descTop + 7;
            drawPanel(3, descTop, GameCanvas.screenWidth - 11 + 4, descHeight, true);

            // cursorPos 0 and 1 show a text chosen by that setting's current value; other rows
            // show their fixed description.
            String displayStr = GameStrings.settingDescriptions[GameCanvas.instance.cursorPos];
            if (GameCanvas.instance.cursorPos == 1)
                displayStr = GameStrings.qualityLevels[Settings.values[2]];
            if (GameCanvas.instance.cursorPos == 0)
                displayStr = GameStrings.modeDescriptions[Settings.values[1]];
            drawTextBlock(displayStr, 10, textY, 3, 0);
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

        // The title depends on menuKind: kinds 0, 1, 2, 4 and 21 get one, any other kind an empty
        // title.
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

        // Rows are ceil(cards / gridColumns) with a floor of minGridRows; 17 cards with
        // gridColumns 8 give 2 + 1 = 3.
        gridRows = (byte) (GameCanvas.instance.cardCounts.length / gridColumns + (GameCanvas.instance.cardCounts.length % gridColumns > 0 ? 1 : 0));
        if (gridRows < minGridRows) {
            gridRows = minGridRows;
        }
        // The shop grid is drawn non-selectable, which turns on its scroll bar and the price line
        // under it.
        drawItemGrid(smb, false);
        // Section offsets are fixed: 130 pixels for the grid, 8 after the separator, 110 for the
        // backpack.
        smb += 130;

        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(6, smb, viewWidth - 12, 1);

        smb += 8;
        // This count is passed as the backpack's row offset: menuCursor values below it address
        // the shop grid and values from it onward the backpack, so one cursor walks both. Kind 21
        // uses 2 because its grid shows two rows.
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
    public final void drawStoragePanel() {
        // The title shows used storage slots over total, from usedSlotCount(true) and the card
        // array length.
        drawDialogFrame("\u0421\u043a\u043b\u0430\u0434" + " (" + GameCanvas.instance.usedSlotCount(true) + "/" + GameCanvas.instance.cardCounts.length + ")");
        // As in the shop, gridRows is the number of menuCursor rows owned by the storage grid; the
        // backpack below starts at that row.
        byte gridRows = (byte) (GameCanvas.instance.cardCounts.length / gridColumns + (GameCanvas.instance.cardCounts.length % gridColumns > 0 ? 1 : 0));
        if (gridRows < minGridRows)
            gridRows = minGridRows;

        GameCanvas.instance.drawScore(viewHeight - 45, false);

        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.drawRect(6, 152, viewWidth - 12, 1);
        drawItemGrid(32, true);

        // The backpack header shows used slots over dropCount.
        String str2 = "\u0420\u044e\u043a\u0437\u0430\u043a" + " (" + GameCanvas.instance.usedSlotCount(false) + "/" + GameCanvas.instance.dropCount + ")";
        drawTitleBar(str2, 154, GameCanvas.screenWidth);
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
        // Defaults: 23-pixel cells, 3 visible rows of 8 and an 88-pixel panel. The non-selectable
        // kind 21 grid uses 34-pixel cells, 2 rows of 6 and a 71-pixel panel.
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
        // columnIf is the row count, ceil(cards / itemCounts), and n_raw the cards in a partial
        // last row, 0 when it is full; 19 cards at 8 per row give 3 rows with 3 in the last.
        byte columnIf = (byte) (GameCanvas.instance.cardCounts.length / itemCounts + (GameCanvas.instance.cardCounts.length % itemCounts > 0 ? 1 : 0));
        byte n_raw = (byte) (GameCanvas.instance.cardCounts.length % itemCounts);

        // With more rows than the window and the cursor past the first page, the window scrolls so
        // the cursor row is the bottom one: 5 rows and 3 visible give offset 1 at cursor 3, offset
        // 2 at cursor 4, and a cursor at row 5 or beyond, in another grid, keeps the last page.
        if (columnIf > maxRow && GameCanvas.instance.menuCursor >= maxRow) {
            columnOffset = (byte) (GameCanvas.instance.menuCursor >= columnIf ? columnIf - maxRow : GameCanvas.instance.menuCursor - maxRow + 1);
        }
        // Padding the row count up to maxRow after the scroll test keeps empty rows drawn, so the
        // panel is always full.
        if (columnIf < maxRow)
            columnIf = (byte) maxRow;
        int top = startY + (GameCanvas.charHeight + 2);
        drawPanel(12, top - 10, GameCanvas.screenWidth - 24, gridHeight, true);
        if (!selectable && GameCanvas.instance.menuKind != 21) {
            // The scroll bar gets columnIf - maxRow + 1 positions, 3 for 5 rows; a cursor outside
            // this grid pins the thumb at the last one.
            drawScrollBar(viewWidth - 30, top - 1, 68, GameCanvas.instance.menuCursor < columnIf ? GameCanvas.instance.menuCursor - maxRow + 1 : columnIf - maxRow, columnIf - maxRow + 1);
        }
        // k is the flat card index under the cursor, row * itemCounts + column, so row 2 column 5
        // is 21 with 8 per row.
        int k = GameCanvas.instance.menuCursor * itemCounts + GameCanvas.instance.listCursor;
        for (int rowOffset = 0; rowOffset < (maxRow < columnIf ? (byte) maxRow : columnIf); rowOffset++) {
            for (byte colOffset = 0; colOffset < itemCounts; colOffset++) {
                int curItemId = (columnOffset + rowOffset) * itemCounts + colOffset;
                // the last row stops after the remaining cards
                if (selectable && rowOffset == columnIf - 1 - columnOffset && colOffset >= n_raw && n_raw != 0) {
                    break;
                }
                drawSlotBackground(23 + colOffset * grid, top + rowOffset * grid);
                // Touching another cell moves both cursors to it, sets cursorTimer to 30 and
                // zeroes the shared offsetX and offsetY.
                if (GameCanvas.checkHotspot(23 + colOffset * grid, top + rowOffset * grid, 18, 18) && (
                        GameCanvas.instance.menuCursor != columnOffset + rowOffset || GameCanvas.instance.listCursor != colOffset)) {
                    GameCanvas.instance.menuCursor = (byte) (columnOffset + rowOffset);
                    GameCanvas.instance.listCursor = colOffset;
                    GameCanvas.cursorTimer = 30;
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = 0;
                }
                // Only cells with a positive count get an icon; its colour comes from
                // resolveTileColor of the cell's tile layer and it is marked bound when tileBlock
                // is 3.
                if (GameCanvas.instance.cardCounts != null && curItemId < GameCanvas.instance.cardCounts.length && GameCanvas.instance.cardCounts[curItemId] > 0) {
                    drawItemIcon(23 + colOffset * grid, top + rowOffset * grid, GameCanvas.instance.itemTypes[curItemId], GameCanvas.instance.itemCounts2[curItemId], resolveTileColor(GameCanvas.instance.tileLayers[curItemId]), GameCanvas.instance.tileBlock[curItemId] == 3, GameCanvas.instance.tileDirs[curItemId]);
                    // In the selectable storage grid, a positive price is drawn as digits in the
                    // cell's bottom-right corner for counts from 1 to 29999.
                    if (selectable && GameCanvas.instance.cardCounts[curItemId] < 30000 && GameCanvas.instance.cardCounts[curItemId] > 0 && GameCanvas.instance.priceList[curItemId] > 0) {
                        Image imSale = GameCanvas.getIconImage(40);
                        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imSale, GameCanvas.instance.priceList[curItemId], 23 + colOffset * grid + grid - 7, top + rowOffset * grid + grid - 6, imSale.getWidth() / 10, 40);
                    }
                }
            }
        }
        // Kind 21 adds a footer: the bag count followed by a bag tile placed right after the text,
        // the bag title right-aligned, and the description below.
        if (!selectable && GameCanvas.instance.menuKind == 21) {
            int botmargin = top + 87;
            int rightmargin = viewWidth - 25;
            String info = GameStrings.bagFooterLabels[0] + GameCanvas.instance.bagCount;
            int iCount = AppResources.font.stringWidth(info);
            drawLabel(info, 12, botmargin - 20, 20, 0);
            Image imBag = GameCanvas.getTileImage(0, 9);
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, imBag, iCount + 15, botmargin - 18, 20);
            drawLabel(GameStrings.bagFooterLabels[1] + GameCanvas.instance.bagTitle, rightmargin - 5, botmargin - 20, 24, 0);
            drawLabel(GameStrings.bagFooterLabels[2] + GameCanvas.instance.bagDescription, 12, botmargin, 20, 0);
        }
        if (GameCanvas.instance.menuCursor < columnIf) {
            int selx = 23 + GameCanvas.instance.listCursor * grid;
            // The frame row is clamped to the last visible row, because a scrolled cursor always
            // sits at the bottom of the window.
            int sely = top + (GameCanvas.instance.menuCursor > maxRow - 1 ? maxRow - 1 : (int) GameCanvas.instance.menuCursor) * grid;
            drawFrameAt(selx, sely);
            int imCordx = viewWidth - 25;
            int imCordy = top + 80;
            if (!selectable) {
                GameCanvas.canvasGraphics.setColor(0);
                // Kinds 0, 1, 2 and 21 show a price label plus a currency tile (10 by default, 9
                // for kind 1, 8 for kind 2); other kinds show a single label. k is bounds-checked,
                // so a cursor outside the cards shows 0.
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
            // The item name floats above the cursor only when its row is inside the visible
            // window, which is also the only case that returns true.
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
    boolean drawBackpackGrid(int startY) {
        // Row offset 0 makes menuCursor row 0 the backpack's first row, and with selectable off
        // the screen 39 label is not drawn.
        return drawBackpackSlots(startY, 0, false);
    }

    /**
     * Draws backpack slots. When {@code selectable}, also draws the price of
     * the item under the cursor on screen 39.
     *
     * @return true if the cursor is inside the visible grid
     */
    private boolean drawBackpackSlots(int startY, int frameY, boolean selectable) {
        // frameY is the number of cursor rows owned by a grid above, so cursorRow is the cursor's
        // row within the backpack; a negative value means the cursor is in that other grid and no
        // frame is drawn here.
        int cursorRow = GameCanvas.instance.menuCursor - frameY;
        boolean drawField = false;

        byte columnOffset = 0;
        int grid = 23;
        int gridWidth = 85;
        int maxRow = 3;

        byte columnIf = 0;
        // Rows are ceil(drops.length / gridColumns), 0 without drops; the scroll rule below
        // matches drawItemGrid.
        if (GameCanvas.instance.drops != null)
            columnIf = (byte) (GameCanvas.instance.drops.length / gridColumns + (GameCanvas.instance.drops.length % gridColumns > 0 ? 1 : 0));

        if (columnIf > maxRow && cursorRow >= maxRow) {
            columnOffset = (byte) (cursorRow >= columnIf ? columnIf - maxRow : cursorRow - maxRow + 1);
        }

        // bagX centres gridColumns cells on a 23-pixel pitch whose last cell is 18 wide; 8 columns
        // on a 240-pixel view give (240 - 161 - 18) / 2 = 30, and cells start 5 pixels left of
        // that.
        int bagX = (viewWidth - (gridColumns - 1) * grid - 18) / 2;

        int top = startY + (GameCanvas.charHeight + 2);

        drawPanel(12, top - 10, GameCanvas.screenWidth - 24, gridWidth, true);
        // With fewer rows than the window the count comes out at zero or below and drawScrollBar
        // raises it to 1.
        drawScrollBar(-5 + viewWidth - 20, top + 1, gridWidth - 20, columnOffset, columnIf - maxRow + 1);

        int k = cursorRow * gridColumns + GameCanvas.instance.listCursor;
        for (int rowOffset = 0; rowOffset < maxRow; rowOffset++) {
            // Columns stop at dropCount, so slots beyond the bag's size are neither drawn nor
            // selectable.
            for (byte colOffset = 0; colOffset < gridColumns && (columnOffset + rowOffset) * gridColumns + colOffset < GameCanvas.instance.dropCount; colOffset++) {
                int tileland = 0;
                int tileIndex = (columnOffset + rowOffset) * gridColumns + colOffset;
                // Only drops with frameA 1 or 2 get a tile colour, and only when posY is positive
                // or frameA is 4; all others keep colour 0.
                if (GameCanvas.instance.drops != null && tileIndex < GameCanvas.instance.drops.length && GameCanvas.instance.drops[tileIndex] != null && tileIndex < GameCanvas.instance.drops.length && GameCanvas.instance.drops[tileIndex].spriteImage != 0 && (GameCanvas.instance.drops[tileIndex].posY > 0 || GameCanvas.instance.drops[tileIndex].frameA == 4) && (GameCanvas.instance.drops[tileIndex].frameA == 1 || GameCanvas.instance.drops[tileIndex].frameA == 2))
                    tileland = resolveTileColor(GameCanvas.instance.drops[tileIndex].dirA);
                drawSlotBackground(bagX - 5 + colOffset * grid, top + rowOffset * grid);
                // Touching another slot posts 512 and moves the cursor; the row stored includes
                // frameY, so the shared cursor addresses this grid.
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
                    // A dirB of 3 or 0 draws the icon as bound; the drop's colorIndex is passed as
                    // the last argument.
                    drawItemIcon(bagX - 5 + colOffset * grid, top + rowOffset * grid, GameCanvas.instance.drops[tileIndex].frameA, GameCanvas.instance.drops[tileIndex].frameB, tileland, (drop = GameCanvas.instance.drops[tileIndex]).dirB == 3 || drop.dirB == 0, GameCanvas.instance.drops[tileIndex].colorIndex);
                    // Counts (posY) are drawn as digits only for sprite ids from 1 to 29999.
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
                // The selected drop is looked up by the flat index k; a missing array or
                // out-of-range k gives null, which skips the name and the screen 39 label.
                DropItem selected = GameCanvas.instance.drops != null && k >= 0 && k < GameCanvas.instance.drops.length ? GameCanvas.instance.drops[k] : null;
                if (selected != null && selected.spriteImage != 0 && selected.frameA != 4
                        && selected.posY > 0) {
                    GameCanvas.instance.setFloatingText(selected.spriteName, selx + 9, sely);
                }

                if (selectable) {
                    GameCanvas.canvasGraphics.setColor(0);
                    int imCordx = viewWidth - 25;
                    int btmpoint = top - 140 + gridWidth;

                    // Only screen 39 shows the selected drop's timer with tile 10, placed 140
                    // pixels above the panel's bottom edge.
                    if (GameCanvas.currentScreen == 39 && selected != null) {
                        drawLabel(new StringBuffer().append("P:").append(selected.timer).toString(), imCordx, btmpoint + 2, 24, 0);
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
        // Character sheet, tab 0 of categoryNames: portrait, name and level, HP, MP and experience
        // bars, and two stat columns with pending increases and - and + controls.
        drawDialogFrame("\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436");
        int pickedTab = drawTabBar(GameStrings.categoryNames, CharacterData.selectedTab, headerHeight);
        // While tabLocked is set the tab bar is still drawn but its result is ignored.
        if (!CharacterData.tabLocked) {
            CharacterData.selectedTab = pickedTab;
        }
        // Any tab other than 0 hands over to state 21 with the chosen tab index, since this method
        // draws only tab 0.
        if (CharacterData.selectedTab > 0) {
            GameCanvas.instance.changeState(21);
            GameCanvas.instance.screenState.currentIndex = (byte) CharacterData.selectedTab;
        }
        int listStartY = headerHeight + tabBarHeight;

        GameCanvas.instance.drawPortrait(60, listStartY + 80, true);

        listStartY += 5;

        GameCanvas.canvasGraphics.setColor(0);
        drawLabel(GameCanvas.animationPlayer.nickname, 120, listStartY - 2, 20, 0);
        drawLabel(GameCanvas.animationPlayer.level + "lvl", GameCanvas.screenWidth - 10, listStartY - 2, 24, 0);

        int barWidth = (viewWidth - 40) / 2;
        int barXStart = viewWidth - barWidth - 20;
        int barY = listStartY + 30;

        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.hp, GameCanvas.animationPlayer.maxHp, (byte) 0, true);
        int hpIncr;
        // A positive weightedSum(4) shows the pending HP gain above the HP bar; index 5 does the
        // same for MP.
        if ((hpIncr = characterScreen.weightedSum(4)) > 0)
            CharacterData.drawIncrement(GameCanvas.screenWidth - 40, barY - 10, hpIncr);

        barY += 25;
        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.mp, GameCanvas.animationPlayer.maxMp, (byte) 1, true);
        int spIncr;
        if ((spIncr = characterScreen.weightedSum(5)) > 0)
            CharacterData.drawIncrement(GameCanvas.screenWidth - 40, barY - 10, spIncr);

        barY += 25;
        drawProgressBar(barXStart, barY,
                barWidth, GameCanvas.animationPlayer.exp, GameCanvas.animationPlayer.maxExp, (byte) 2, true);

        listStartY += 120;

        // Stat rows are at least 22 pixels apart, more with a taller font.
        int normalSpace = Math.max(22, GameCanvas.charHeight);

        Image barCap = GameCanvas.getIconImage(8);
        Image barMiddle = GameCanvas.getIconImage(9);
        Image digits = GameCanvas.getIconImage(41);

        for (int k = 0; k < GameStrings.shortLabels[0].length; k++) {
            PathFinder.drawOutlinedText(GameCanvas.canvasGraphics, GameStrings.shortLabels[0][k], 10, listStartY + normalSpace * k, 0, 1, 20);

            drawStatBar(40, listStartY + normalSpace * k - 2, 50, barCap, barMiddle);

            if (GameCanvas.checkHotspot(20, listStartY + normalSpace * k - 2, 125, normalSpace)) {
                characterScreen.cursor = k;
            }
            // The left column shows basePoints[k], except row 4 which shows points[4]; rows 0..3
            // also show a positive points[k] as a pending increase.
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, k == 4 ? (int) characterScreen.points[4] : (int) characterScreen.basePoints[k], 43, listStartY + normalSpace * k + 5, digits.getWidth() / 10, 20);
            if (k < 4 && characterScreen.points[k] > 0) {
                CharacterData.drawIncrement(65, listStartY + normalSpace * k + 5, characterScreen.points[k]);
            }

            PathFinder.drawOutlinedText(GameCanvas.canvasGraphics, GameStrings.shortLabels[1][k], 140, listStartY + normalSpace * k, 0, 1, 20);

            drawStatBar(170, listStartY + normalSpace * k - 2, 60, barCap, barMiddle);

            // Right-column bonus: row 3 has none, row 4 uses weightedSum(3), the others
            // weightedSum(k); rows 2 and 4 divide it by 10, so 57 becomes 5.
            int bonus = (k == 3) ? 0 : characterScreen.weightedSum((k == 4) ? 3 : k);
            if (k == 2 || k == 4) {
                bonus /= 10;
            }

            // Rows 0 and 1 draw the total as digits ending at x 220; rows 2..4 go through
            // drawValue at x 195.
            if (k < 2) {
                GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, characterScreen.maxPoints[k] + bonus, 220, listStartY + normalSpace * k + 5, digits.getWidth() / 10, 24);
            } else {
                drawValue(195, listStartY + normalSpace * k + 5, characterScreen.maxPoints[k] + bonus);
            }

            if (bonus > 0) {
                Image bonusIcon = GameCanvas.getTileImage(0, 15);
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, bonusIcon, 174, listStartY + normalSpace * k + 3, 20);
            }
            if (k < 4) {
                // Rows 0..3 get - and + buttons; the lit arrow image marks the row being edited
                // while selecting is on.
                Image arrow = GameCanvas.getIconImage(characterScreen.selecting && k == characterScreen.cursor ? 20 : 21);
                drawStepButton(115, listStartY + 1 + normalSpace * k, 24, 2, arrow, '-');
                drawStepButton(120, listStartY + 1 + normalSpace * k, 20, 0, arrow, '+');
            }

        }

        // The left soft key shows one caption while stats are being allocated and the up-arrow
        // caption otherwise.
        drawBottomButtons(characterScreen.selecting ? "\u041e\u041a" : "/\\", "\u0425");
    }

    /**
     * Generic option picker: column of options starting at y, highlights
     * the item under the cursor and handles pointer hit-testing.
     *
     * @return the (possibly updated) selected index
     */
    public final int drawOptionList(int x, int y, int selected, String[] items) {
        // Panel width is the longest item at charWidth per character plus 16; items of 5 and 8
        // characters at charWidth 6 give 46 for the first, then 64.
        int widjie = items[0].length() * GameCanvas.charWidth + 16;
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() * GameCanvas.charWidth > widjie) {
                widjie = items[i].length() * GameCanvas.charWidth + 16;
            }
        }
        int heiji = items.length * (GameCanvas.charHeight + 2) + 4;
        // The list starts 8 pixels above y with rows charHeight + 2 tall, and the slot frame is
        // drawn behind the selected row.
        y -= 8;
        drawPanel(-5, y - 5, widjie + 10, heiji + 6, false);
        drawSlotFrame(5, y + selected * (GameCanvas.charHeight + 2), widjie - 10);
        for (byte j = 0; j < items.length; j++) {
            if (j == selected)
                GameCanvas.canvasGraphics.setColor(highlightColor);
            else
                GameCanvas.canvasGraphics.setColor(0);
            PathFinder.drawPlainText(items[j], 8, y + j * (GameCanvas.charHeight + 2), 20);

            // Touching another row makes it the returned selection; the caller stores it, and no
            // action code is posted here.
            if (GameCanvas.checkRect(0, y + j * (GameCanvas.charHeight + 2), widjie, GameCanvas.charHeight + 2, false) && selected != j)
                selected = j;
        }
        return selected;
    }

    /**
     * Shortcut panel: two rows of eight slots, the selected entry's name and
     * description, and the bottom buttons.
     */
    public final void drawShortcutPanel() {
        // A positive pickKind shows the item detail view instead, except on screen 310.
        if (GameCanvas.instance.pickKind > 0 && GameCanvas.currentScreen != 310) {
            drawItemDetail();
            return;
        }

        int smb = drawDialogFrame("\u042f\u0440\u043b\u044b\u043a\u0438");
        smb += 15;

        // Eight 23-pixel cells span 184 pixels; bagX centres them together with the 18-pixel extra
        // cell, which becomes a ninth column on the right.
        int bagX = (viewWidth - 184 - 18) / 2;

        // pageCount is used as the column and cursorPos as the row of the selected shortcut; the
        // same frame is drawn again after the slots so it ends up on top.
        drawFrameAt(bagX + GameCanvas.instance.pageCount * 23, smb + GameCanvas.instance.cursorPos * 23);

        Image imGrid = GameCanvas.getIconImage(45);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 9; j++) {
                // Column numbers 1..8 are drawn above the first row only; column 8 is a background
                // cell with no number, hit test or content.
                if (i == 0 && j != 8) {
                    GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imGrid, j + 1, (viewWidth - 184) / 2 + j * 23, smb - 3, imGrid.getWidth() / 10, 33);
                }

                int startX = bagX + j * 23;
                int startY = smb + i * 23;
                drawSlotBackground(startX, startY);

                // While actionPending is set touches do not move the selection.
                if (j != 8 && !GameCanvas.actionPending && GameCanvas.checkHotspot(startX, startY, 18, 18)
                        && (GameCanvas.instance.pageCount != j || GameCanvas.instance.cursorPos != i)) {
                    GameCanvas.instance.pageCount = (short) j;
                    GameCanvas.instance.cursorPos = (short) i;
                    GameCanvas.offsetX = 0;
                    GameCanvas.offsetY = 0;
                }

                // Shortcut arrays are flat with eight entries per row, (row << 3) + column, so row
                // 1 column 2 is index 10.
                if (j != 8 && GameCanvas.instance.keyItemIds[(i << 3) + j] > 0) {

                    // A keyType of -1 marks a built-in entry whose icon is looked up through
                    // shortcutIcons by its keyIcons value.
                    if (GameCanvas.instance.keyTypes[(i << 3) + j] == -1) {
                        drawSmallIcon(startX + 1, startY + 1, 0, GameStrings.shortcutIcons[GameCanvas.instance.keyIcons[(i << 3) + j]], 20);
                    } else {
                        drawSmallIcon(startX + 1, startY + 1, GameCanvas.instance.keyTypes[(i << 3) + j], GameCanvas.instance.keyIcons[(i << 3) + j], 20);
                    }

                    // Level digits are drawn for every type except 4 and -1.
                    if (GameCanvas.instance.keyTypes[(i << 3) + j] != 4 && GameCanvas.instance.keyTypes[(i << 3) + j] != -1) {
                        Image imLevel = GameCanvas.getIconImage(40);
                        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imLevel, GameCanvas.instance.keyLevels[(i << 3) + j], startX + 23 - 5, startY + 23 - 5, imLevel.getWidth() / 10, 40);
                    }
                }
            }
            // Row numbers 1 and 2 are drawn at the right end of each row.
            GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, imGrid, i + 1, (viewWidth - 184) / 2 + 184, smb + i * 23 + 13, imGrid.getWidth() / 10, 33);

        }
        drawFrameAt(bagX + GameCanvas.instance.pageCount * 23, smb + GameCanvas.instance.cursorPos * 23);

        drawPanel(12, smb + 46 + 10, viewWidth - 24, 25, true);
        drawPanel(12, smb + 5 + 92, viewWidth - 24, viewHeight - (smb + 92) - 33, true);

        // For a filled slot, built-in entries show help text from keyHelpPairs at icon - 1, other
        // entries their labels and itemNames2 text.
        if (GameCanvas.instance.keyItemIds[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] > 0) {
            String itemline = GameCanvas.instance.keyTypes[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] == -1 ? GameStrings.keyHelpPairs[GameCanvas.instance.keyIcons[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] - 1][0] : GameCanvas.instance.labels[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount];
            drawLabel(itemline, viewWidth / 2, smb + 13 + 46, 17, 0);
            drawTextBlock(
                    (GameCanvas.instance.keyTypes[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] == -1) ? GameStrings.keyHelpPairs[GameCanvas.instance.keyIcons[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount] - 1][1] : GameCanvas.instance.itemNames2[(GameCanvas.instance.cursorPos << 3) + GameCanvas.instance.pageCount], 20, smb + 12 + 92, (viewHeight - (smb + 92) - 46) / GameCanvas.charHeight, 0);
        }

        drawBottomButtons("/\\", "\u0425");
    }

    /** 绘制物品详情 - 标题和说明文字 */
    private void drawItemDetail() {
        int bodyHeight;
        String name = "", info = "";

        int bodyY;
        int centerX = BaseScreen.viewWidth / 2;
        drawDialogFrame(GameStrings.shortcutKinds[GameCanvas.instance.pickKind - 1]);
        // The backpack is drawn at the top with row offset 0, so menuCursor and listCursor below
        // refer to it.
        drawBackpackSlots(20, 0, false);
        bodyHeight = (BaseScreen.viewHeight - 124 - BaseScreen.bottomMargin - 30 - 10);
        // Title banner
        bodyY = 124;
        drawPanel(15, bodyY, BaseScreen.viewWidth - 30, 30, true);
        // Body frame
        bodyY = 164;
        drawPanel(12, bodyY, BaseScreen.viewWidth - 24, bodyHeight, true);
        // Get item details
        int itemIdx = GameCanvas.instance.menuCursor * columnCount + GameCanvas.instance.listCursor;
        // When drops is null or the index is past its end, keyHelpPairs is used instead; an index
        // past those as well leaves name and info empty.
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
        // Screen 37 switches the header, subject label, body lines, price and attachment sources
        // to their alternates. scrollOffset acts as the focused field: 0 recipient, 1 subject, 2
        // body, 3 price, 4 attachment.
        int yp = drawDialogFrame(GameStrings.mailLabels[GameCanvas.currentScreen == 37 ? 1 : 0]);
        // Field spacing is charHeight + 10, capped at 28.
        int step = Math.min(28, GameCanvas.charHeight + 10);
        // To field
        String toName = GameCanvas.instance.labels[0];
        drawTextField(yp, GameStrings.mailLabels[2], toName, GameCanvas.instance.scrollOffset == 0);
        yp += step;
        // Subject field
        String subject = GameCanvas.instance.labels[1];
        drawTextField(yp, GameStrings.mailLabels[GameCanvas.currentScreen == 37 ? 4 : 3], subject, GameCanvas.instance.scrollOffset == 1);
        yp += step;
        // Body label
        drawLabelText(GameStrings.mailLabels[5], 18, yp, 16 | 4, 0);
        // The body box starts 5 pixels after the body label and ends 12 pixels from the right
        // edge, 140 pixels tall; a third frame is added when it has focus.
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
        GameCanvas.instance.textScrollCount = drawScrollableList(bodyX + 5, yp + 3, bodyH - 10, GameCanvas.currentScreen == 37 ? GameCanvas.instance.textLines : GameCanvas.instance.mailLines, GameCanvas.instance.textScroll, 0);
        // The scroll count returned by drawScrollableList is stored in textScrollCount and sizes
        // this bar beside the body box.
        drawScrollBar(BaseScreen.viewWidth - 23, yp + 5, bodyH - 10, GameCanvas.instance.textScroll, GameCanvas.instance.textScrollCount);
        yp += bodyH + 15;
        drawTextField(yp, GameStrings.mailLabels[7], "" + (GameCanvas.currentScreen == 37 ? GameCanvas.instance.prices[0] : GameCanvas.instance.resourceCounts[0]), GameCanvas.instance.scrollOffset == 3);
        yp += step;
        // Attachments
        String atts = "\u041d\u0435\u0442";
        // An attachment is shown only when the first card or offer id is positive: outside screen
        // 37 a # code of slotKind * 100 + slotLevel comes first (kind 2, level 5 give #205), while
        // screen 37 appends a colour code and the count.
        if ((GameCanvas.currentScreen == 37 ? GameCanvas.instance.cardValues[0] : GameCanvas.instance.offerIds[0]) > 0) {
            atts = (GameCanvas.currentScreen == 37 ? "" : "#" + (GameCanvas.instance.slotKind[0] * 100 + GameCanvas.instance.slotLevel[0]))
                    + GameCanvas.instance.labels[3]
                    + (GameCanvas.currentScreen == 37 ? "*" + colorCode(8) + GameCanvas.instance.slotItemCounts[0] : "");
        }
        drawTextField(yp, GameStrings.mailLabels[8], atts, GameCanvas.instance.scrollOffset == 4);
        // Attachment detail
        if (GameCanvas.inDetail) {
            // With inDetail set the backpack grid is drawn over a panel in the middle of the form.
            drawPanel(12, 105, BaseScreen.viewWidth - 24, 90, true);
            drawBackpackGrid(100);
        }
        drawBottomButtons("/\\", "\u0425");
    }

    /** 精灵属性面板 - 技能格和属性加点 */
    public final void drawSpiritProperties() {
        // Header row with the first card's icon and name, then seven skill cells 25 pixels apart,
        // a points bar, and four stat rows with - and + boxes.
        int y = drawDialogFrame("Spirit \u0421\u0432\u043e\u0439\u0441\u0442\u0432\u0430");
        drawIconBox(GameCanvas.canvasGraphics, 12, y, 18, 18, 0, 0);
        drawItemSlot(12, y, 1, GameCanvas.instance.cardValues[0], getColor(GameCanvas.instance.slotFlags[0]), false);
        drawTextCentered(GameCanvas.instance.labels[0], 42, y + 1, 16 | 4, 0);
        y += lineHeight;
        drawLabelText("\u0423\u043c\u0435\u043d\u0438\u0435", 10, y, 16 | 4, 0);
        y += lineHeight;
        // Cell 0 is always drawn with its icon, the others only when their card value is positive;
        // a card value of -1 gives the cell a highlighted border.
        for (byte i = 0; i < 7; i++) {
            drawIconBox(GameCanvas.canvasGraphics, 10 + i * 25, y, 18, 18,
                    GameCanvas.instance.cardValues[i] == -1 ? highlightColor : 0, 0);
            if (i == 0) {
                drawItemSlot(10 + i * 25, y, 1, GameCanvas.instance.cardValues[i], GameCanvas.instance.slotFlags[i], false);
            } else if (GameCanvas.instance.cardValues[i] > 0) {
                drawItemSlot(10 + i * 25, y, 1, GameCanvas.instance.cardValues[i], GameCanvas.instance.slotFlags[i], false);
            }
            if (characterScreen.cursor == i) {
                drawFrameAt(10 + i * 25, y);
            }
            // Outside the detail view, touching a cell selects it and touching the selected one
            // posts 262144.
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(10 + i * 25, y, 18, 18)) {
                if (characterScreen.cursor == i) {
                    GameCanvas.pendingMenuAction = 262144;
                } else {
                    characterScreen.cursor = i;
                }
            }
        }
        y += 23;
        drawPanel(6, y, BaseScreen.viewWidth - 12, 22, true);
        // The point total comes from priceList[0].
        drawLabelText("\u041e\u0447\u043a\u0438: " + GameCanvas.instance.priceList[0], BaseScreen.viewWidth / 2, y + 2, 0x11, highlightColor);
        drawTextRow(10 + characterScreen.cursor * 25 + 5, y - 5,
                characterScreen.cursor < GameCanvas.instance.itemNames2.length ? GameCanvas.instance.itemNames2[characterScreen.cursor] : "", 16 | 4);
        y += 25;
        int detailH = BaseScreen.viewHeight - y - 30;
        drawPanel(6, y, BaseScreen.viewWidth - 12, detailH, true);
        y += 10;
        // cursor values 7..10 address the four stat rows below, 22 pixels each.
        if (characterScreen.cursor >= 7) {
            drawSmallButton(14, y - 2 + (characterScreen.cursor - 7) * 22, BaseScreen.viewWidth - 28);
        }
        for (byte i = 0; i < 4; i++) {
            int color = characterScreen.cursor == i + 7 ? highlightColor : 0;
            // Stat i shows cardValues[i + 8] and its pending bonus priceList[i + 1].
            drawLabelText(GameStrings.shortLabels[0][i] + GameCanvas.instance.cardValues[i + 8], 45, y, 16 | 4, color);
            drawLabelText("\uff08+" + GameCanvas.instance.priceList[i + 1] + "\uff09", BaseScreen.viewWidth / 2 + 20, y, 16 | 4, color);

            if (!GameCanvas.inDetail) {
                // Touching a row selects it, sets CharacterData.changed and a repeatDelay of 30;
                // otherwise the minus box at minusButtonX posts 32768 and the plus box 35 pixels
                // from the right edge posts 65536.
                if (GameCanvas.checkHotspot(14, y - 2, BaseScreen.viewWidth - 28, 20) && characterScreen.cursor != i + 7) {
                    characterScreen.cursor = (byte) (i + 7);
                    CharacterData.changed = true;
                    GameCanvas.repeatDelay = 30;
                } else if (GameCanvas.checkRect(ScreenLayout.minusButtonX, y + 1, 13, 13, false)) {
                    GameCanvas.pendingMenuAction = 32768;
                } else if (GameCanvas.checkRect(BaseScreen.viewWidth - 35, y + 1, 13, 13, false)) {
                    GameCanvas.pendingMenuAction = 65536;
                }
            }
            // 减号和加号按钮
            GameCanvas.canvasGraphics.setColor(0x732D07);
            // Both boxes are 13 pixels square; the minus is a horizontal 8 by 2 bar and the plus
            // adds a vertical 2 by 8 bar.
            GameCanvas.canvasGraphics.drawRect(ScreenLayout.minusButtonX, y + 1, 13, 13);
            GameCanvas.canvasGraphics.fillRect(ScreenLayout.minusButtonX + 3, y + 7, 8, 2);
            GameCanvas.canvasGraphics.drawRect(BaseScreen.viewWidth - 35, y + 1, 13, 13);
            GameCanvas.canvasGraphics.fillRect(BaseScreen.viewWidth - 35 + 3, y + 7, 8, 2);
            GameCanvas.canvasGraphics.fillRect(BaseScreen.viewWidth - 35 + 6, y + 4, 2, 8);
            y += 22;
        }
        drawBottomButtons("/\\", "\u0425");
        // The backpack overlay is drawn last so it covers the panel.
        if (GameCanvas.inDetail) {
            drawBackpackGrid(100);
        }
    }

    /** 绘制成长数据界面 - 列表、价格、几率和说明 */
    public final void drawGrowthScreen() {
        // Four rows labelled growthTexts[1..4] with values cardCounts[1..4]; price and chance for
        // the selection come from index cursor + 6.
        String detail;
        int yp = drawDialogFrame(GameStrings.growthTexts[0]);
        GameCanvas.instance.setSlotLabel(0, "", 20, yp + 1, 25, 0, "");
        yp += lineHeight;

        // firstVisible moves the highlighted range once the cursor passes 4; the four row texts
        // themselves do not shift.
        int firstVisible = Math.max(0, characterScreen.cursor - 4);
        for (int i = 0; i < 4; i++) {
            if (characterScreen.cursor == i + firstVisible) {
                drawSmallButton(15, yp - 2, GameCanvas.screenWidth - 40 + 10);
            } else if (GameCanvas.checkHotspot(15, yp - 2, GameCanvas.screenWidth - 40 + 10, GameCanvas.charHeight)) {
                characterScreen.cursor = (byte) (i + firstVisible);
            }
            drawLabelText(GameStrings.growthTexts[i + 1], 20, yp + 1, 16 | 4, 0);
            drawLabelText("" + GameCanvas.instance.cardCounts[i + 1], GameCanvas.screenWidth * 3 / 4,
                    yp + 1, 0x11, 0);
            yp += lineHeight;
        }
        drawLabelText("\u0426\u0435\u043d\u0430:" + GameCanvas.instance.cardCounts[characterScreen.cursor + 6], 20, yp, 16 | 4, 0);
        yp += lineHeight;
        drawLabelText(detail = "\u0428\u0430\u043d\u0441\uff1a" + GameCanvas.instance.itemNames2[characterScreen.cursor + 6], 20, yp, 16 | 4, 0);
        yp += lineHeight;

        int bcBoxX = 12;
        int bcBoxW = BaseScreen.viewWidth - 24;
        int bcBoxY = yp;
        // The info box runs from the current y to bottomMargin above the canvas bottom.
        int bcBoxH = GameCanvas.canvasHeight - bcBoxY - BaseScreen.bottomMargin;

        drawPanel(bcBoxX, bcBoxY, bcBoxW, bcBoxH, true);

        // The detail joins itemNames2[cursor + 1] to growthTexts[6] with a period and the two
        // characters / and n, the same /n sequence drawAutoHuntPanel puts into its info text.
        detail = GameStrings.growthTexts[5]
                + GameCanvas.instance.itemNames2[characterScreen.cursor + 1] + "." + '/'
                + 'n' + GameStrings.growthTexts[6];
        // The number of lines allowed is the box height divided by charHeight.
        drawTextBlock(detail, bcBoxX + 6, bcBoxY + 4, bcBoxH / GameCanvas.charHeight, 0);

        drawBottomButtons("\u041c\u043e\u0434\u0435\u0440\u043d\u0438\u0437\u0430\u0446\u0438\u044f", "\u0425");
    }

    /** 绘制改造界面 - 材料格、几率、价格、资格和效果 */
    public final void drawModernizeScreen() {
        // cursor 0 is the material slot row and 1 the action button; the bottom caption and
        // description follow it.
        String d;
        drawDialogFrame(GameStrings.modernizeTexts[0]);

        // Slot 1
        int yi1 = BaseScreen.extraInfo;
        GameCanvas.instance.setSlotLabel(0, "", 10, yi1 + 1, 25, 0, "");
        yi1 += 25;

        // Slot 2
        GameCanvas.instance.setSlotLabel(1, "", 10, yi1 + 1, 25, 0,
                GameCanvas.instance.goods + "/1");
        yi1 += 25;

        if (characterScreen.cursor == 0) {
            drawSmallButton(5, yi1, BaseScreen.viewWidth - 20 + 10);
        }

        // Slot 3
        if (GameCanvas.instance.shopVisible) {
            // With shopVisible the material slot shows shopCount over 1; otherwise an empty box
            // and the required item name.
            GameCanvas.instance.setSlotLabel(2, "", 10, yi1 + 1, 25, 0,
                    GameCanvas.instance.shopCount + "/1");
        } else {
            drawSlotBox(10, yi1);
            drawTextLine(GameStrings.modernizeTexts[1] + GameCanvas.instance.itemNames2[2], 35, yi1, 0);
        }

        // Slot hotspot
        if (GameCanvas.checkHotspot(10, yi1, GameCanvas.screenWidth - 40, 18)) {
            // Touching the slot row selects it, or posts 262144 when it is already selected.
            if (characterScreen.cursor != 0) {
                characterScreen.cursor = 0;
            } else {
                GameCanvas.pendingMenuAction = 262144;
            }
        }
        yi1 += 25;

        drawHighlightLabel("\u041c\u043e\u0434\u0435\u0440\u043d\u0438\u0437\u0430\u0446\u0438\u044f", 40, yi1, characterScreen.cursor == 1);
        // drawHighlightLabel at x 40 lies left of centre on screens wider than 120 pixels, so
        // drawIconButton has already posted 262144 for a touch; the first touch here clears it to
        // 0 and only selects, the second replaces it with 131072.
        if (GameCanvas.checkRect(5, yi1, BaseScreen.viewWidth - 20 + 10, lineHeight, false)) {
            if (characterScreen.cursor != 1) {
                characterScreen.cursor = 1;
                GameCanvas.pendingMenuAction = 0;
            } else {
                GameCanvas.pendingMenuAction = 131072;
            }
        }

        // Chance
        drawLabelText(d = "\u0428\u0430\u043d\u0441\uff1a" + GameCanvas.instance.upgradeChance + "%", 75, yi1, 16 | 4, 0);
        yi1 += 25;

        // Price
        drawLabelText("\u0426\u0435\u043d\u0430:" + GameCanvas.instance.upgradePrice, 14, yi1, 16 | 4, 0);
        yi1 += 25;

        // Qualification
        drawLabelText("\u041a\u0432\u0430\u043b\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f:" + GameCanvas.instance.bagCount, 14, yi1, 16 | 4, 0);
        yi1 += 25;

        // Effect
        if (GameCanvas.instance.cardCounts[0] > 0) {
            // The effect line is filled in only when cardCounts[0] is positive.
            drawLabelText(
                    "\u042d\u0444\u0444\u0435\u043a\u0442: \u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0432\u0430\u0435\u0442"
                            + GameCanvas.instance.shopTab + "-" + GameCanvas.instance.questStage
                            + "\u0422\u043e\u0447\u043a\u0430",
                    14, yi1, 16 | 4, 0);
        } else {
            drawLabelText("+", 14, yi1, 16 | 4, 0);
        }
        yi1 += 25;

        int infoH = BaseScreen.viewHeight - yi1 - 28;
        drawPanel(12, yi1, GameCanvas.screenWidth - 24, infoH, true);

        String ok;
        // On the slot row the description names itemNames2[2] and the left caption depends on
        // shopVisible; on the button row it lists the range values.
        if (characterScreen.cursor == 0) {
            d = GameStrings.modernizeTexts[2] + GameCanvas.instance.itemNames2[2] + GameStrings.modernizeTexts[3];
            ok = GameCanvas.instance.shopVisible ? "\u0425" : "\u041e\u041a";
        } else {
            d = GameStrings.modernizeTexts[4] + GameCanvas.instance.shopTab + "-"
                    + GameCanvas.instance.questStage + GameStrings.modernizeTexts[5]
                    + GameCanvas.instance.questFlags + "-" + GameCanvas.instance.questKind
                    + GameStrings.modernizeTexts[6];
            ok = "\u041e\u041a";
        }
        // The line limit is the remaining height divided by charHeight + 2.
        drawTextBlock(d, 20, yi1 + 5, (BaseScreen.viewHeight - yi1 - 25) / (GameCanvas.charHeight + 2), 0);

        drawBottomButtons(ok, "\u0425");
    }

    /** 绘制宝石界面 - 宝石槽、几率、价格和说明 */
    public final void drawStonesScreen() {
        String d;
        drawDialogFrame("\u041a\u0430\u043c\u043d\u0438");
        int topY = BaseScreen.extraInfo;
        int yi1 = topY;

        // Slot 0 is the base item (listCursor 0); the six stone slots after it use listCursor
        // 1..6, 25 pixels apart.
        GameCanvas.instance.setSlotLabel(0, GameStrings.reinforceTexts[0][0], 15, yi1, 25, 0, "");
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
            // A stone count of -1 greys the cell; a non-negative one gets a coloured box when a
            // base item name is set; a positive one also draws the stone icon.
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
            // Touching a stone selects it, or posts 262144 when it is already selected; both are
            // ignored in the detail view.
            if (GameCanvas.checkHotspot(15 + i * 25, yi1, 18, 18) && !GameCanvas.inDetail) {
                if (GameCanvas.instance.listCursor != i + 1) {
                    GameCanvas.instance.listCursor = (byte) (i + 1);
                } else {
                    GameCanvas.pendingMenuAction = 262144;
                }
            }
        }
        yi1 += 25;

        // Chance and price start at 0% and 0 and are replaced in the cases below.
        String d2 = GameStrings.stoneTexts[0]
                + "0%";
        String d3 = GameStrings.stoneTexts[1]
                + "0";
        int cardX;
        int cardY;
        switch (GameCanvas.instance.listCursor) {
            // For a stone slot: a filled stone uses another left caption with 100% and
            // priceList[1]; an empty slot with a base item shows the chance from itemCounts2 and
            // priceList of that slot; a -1 slot shows 100%. When none applies no soft keys are
            // drawn this frame.
            default: {
                cardX = 15 + (GameCanvas.instance.listCursor - 1) * 25;
                cardY = topY + 25;
                if (GameCanvas.instance.cardCounts[GameCanvas.instance.listCursor] > 0) {
                    d = "\u0421\u043d\u043e\u0441";
                    drawBottomButtons(d, "\u0425");
                    GameCanvas.instance.bagDescription = GameCanvas.instance.descs[GameCanvas.instance.listCursor];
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
                    GameCanvas.instance.bagDescription = GameCanvas.instance.descs[GameCanvas.instance.listCursor];
                    d2 = GameStrings.stoneTexts[0]
                            + "100%";
                    d3 = GameStrings.stoneTexts[1]
                            + GameCanvas.instance.priceList[GameCanvas.instance.listCursor];
                }
                break;
            }
            // The base slot shows stoneTexts[2] as its description and frames the first cell.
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
        // The selection frame is drawn after the panels so nothing covers it.
        drawFrameAt(cardX, cardY);
        if (GameCanvas.inDetail) {
            drawBackpackGrid(BaseScreen.viewHeight - 140);
        }
    }

    /** 绘制强化界面 - 装备格、材料格、几率和价格 */
    public final void drawReinforceScreen() {
        // listCursor 0 is the equipment slot, 1 the material slot and 2 the OK button; an
        // exception anywhere below ends this frame's drawing at that point.
        try {
            String d;
            drawDialogFrame("\u0423\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u0435");
            int yi1 = BaseScreen.extraInfo;
            boolean selected = false;

            // Rows 0 and 1 get the highlight bar 25 pixels per step below the info row; row 2
            // lights the button instead.
            if (GameCanvas.instance.listCursor == 2) {
                selected = true;
            } else {
                drawSmallButton(5, yi1 + 25 - 2 + GameCanvas.instance.listCursor * 25,
                        BaseScreen.viewWidth - 20 + 10);
            }
            drawSlotBox(10, yi1);
            // The info row shows the item's icon and name followed by goods over 1.
            if (GameCanvas.instance.cardCounts[1] > 0) {
                drawItemSlot(1 + 10, yi1 + 1, GameCanvas.instance.itemTypes[1],
                        GameCanvas.instance.itemCounts2[1],
                        getColor(GameCanvas.instance.itemNames2[1]),
                        false);
                String countStr = "" + GameCanvas.instance.itemNames2[1];
                // With goods 0 the name's first three characters are dropped and colorCode(1) is
                // put in front.
                if (GameCanvas.instance.goods == 0) {
                    countStr = colorCode(1) + countStr.substring(3);
                }
                drawTextLine(countStr + GameCanvas.instance.goods + "/1", 35, yi1 + 1, 0);
            } else {
                drawLabelText(GameStrings.reinforceTexts[0][1],
                        35, yi1 + 1, 16 | 4, 0);
            }
            yi1 += 25;

            GameCanvas.instance.setSlotLabel(0, GameStrings.reinforceTexts[0][0],
                    10, yi1 + 1, 25, 0, "");
            // Slots follow select-then-act and post 262144 on the second touch; the OK row posts
            // 131072. None of them react in the detail view.
            if (!GameCanvas.inDetail && GameCanvas.checkHotspot(10, yi1, 18, 18)) {
                if (GameCanvas.instance.listCursor != 0) {
                    GameCanvas.instance.listCursor = 0;
                } else {
                    GameCanvas.pendingMenuAction = 262144;
                }
            }
            yi1 += 25;

            GameCanvas.instance.setSlotLabel(2, GameStrings.reinforceTexts[0][2],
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
            // The chance figure from shopTab and the bonus from bagCount are shown only when
            // cardCounts[0] is positive.
            if (GameCanvas.instance.cardCounts[0] > 0) {
                d += GameCanvas.instance.shopTab + "%";
            }
            drawLabelText(d, 15 + 60, yi1, 16 | 4, 0);
            yi1 += 25;

            // Price
            drawLabelText(
                    "\u0426\u0435\u043d\u0430:"
                            + GameCanvas.instance.upgradePrice,
                    14, yi1, 16 | 4, 0);
            yi1 += 25;

            if (GameCanvas.instance.cardCounts[0] > 0) {
                drawLabelText("+" + GameCanvas.instance.bagCount, 14, yi1, 16 | 4, 0);
            } else {
                drawLabelText("+", 14, yi1, 16 | 4, 0);
            }
            yi1 += 25;

            drawPanel(12, yi1, GameCanvas.screenWidth - 24, BaseScreen.viewHeight - yi1 - 28, true);
            GameCanvas canvas = GameCanvas.instance;
            // In the detail view the backpack replaces the description and the method returns
            // before any soft keys are drawn.
            if (GameCanvas.inDetail) {
                drawBackpackGrid(BaseScreen.viewHeight - 140);
                return;
            }
            // On the OK row with an item present the description is bagDescription; otherwise
            // reinforceTexts[1] indexed by listCursor.
            d = GameCanvas.instance.listCursor == 2 && GameCanvas.instance.cardCounts[0] > 0
                    ? GameCanvas.instance.bagDescription
                    : GameStrings.reinforceTexts[1][GameCanvas.instance.listCursor];
            drawTextBlock(d, 20, yi1 + 5, (BaseScreen.viewHeight - yi1 - 5)
                    / (GameCanvas.charHeight + 2), 0);

            String ok;
            if (GameCanvas.instance.listCursor == 2) {
                ok = "\u041e\u041a";
            } else {
                ok = "\u041e\u041a";
            }
            drawBottomButtons(ok, "\u0425");
            // With the material slot selected and filled, the soft keys are drawn a second time
            // with another left caption over the first.
            if (GameCanvas.instance.listCursor == 1 && GameCanvas.instance.cardCounts[2] > 0) {
                drawBottomButtons("\u0421\u0431\u0440\u043e\u0441", "\u0425");
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /** 绘制信息窗口 - 可滚动的文字列表 */
    public final void drawInfoWindow() {
        // Draws only while infoOpen is set; with rankOpen set the list and its scroll bar are
        // skipped and only the frame and close key remain.
        if (!GameCanvas.infoOpen) {
            return;
        }

        int y = drawDialogFrame(GameCanvas.instance.windowTitle);
        // For one particular title the list uses the smaller font, restored after it by the
        // matching test below.
        if (GameCanvas.instance.windowTitle.equals("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438")) {
            GameCanvas.applyFontSize(false);
        }
        if (!GameCanvas.rankOpen) {
            GameCanvas canvas = GameCanvas.instance;
            int width = BaseScreen.viewWidth;
            canvas.textScrollCount = drawScrollableList(16, y,
                    BaseScreen.viewHeight - y - BaseScreen.bottomMargin, GameCanvas.instance.menuNames, GameCanvas.instance.textScroll, 0);
            drawScrollBar(GameCanvas.screenWidth - 15, y - 8, GameCanvas.canvasHeight - y - BaseScreen.bottomMargin - 5,
                    GameCanvas.instance.textScroll, GameCanvas.instance.textScrollCount);
        }
        if (GameCanvas.instance.windowTitle.equals("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438")) {
            GameCanvas.applyFontSize(true);
        }
        // Only the right soft key is shown, since drawSoftKeys skips a null caption.
        drawBottomButtons(null, "\u0425");
    }

    /** 标题栏：绘制标题横幅 */
    private void drawTitleBar(String title, int topY, int width) {
        // The banner is centred for the given width; the title is drawn in white at the screen
        // centre with outlineLines 0, which is then set back to 1.
        Image imgLeft = GameCanvas.getIconImage(6);
        Image imgRight = GameCanvas.getIconImage(7);
        drawBannerBar((GameCanvas.screenWidth - width) / 2, topY, width, imgLeft, imgRight);
        if (title != null) {
            BaseScreen.outlineLines = 0;
            drawTextLine(title, GraphicsUtil.anchorX(GameCanvas.screenWidth / 2, PathFinder.measureText(title),
                    16 | 1), topY + 2, 0xFFFFFF);
            BaseScreen.outlineLines = 1;
        }
    }

  /**
   * Two-sided trade view: each side has a name, a ready status, two amounts and six item slots;
   * the backpack and a footer follow.
   */
  public final void drawTradePanel() {
    int top = drawDialogFrame(GameStrings.tradeTexts[0]);

    // Two panels side by side, each with six item slots.
    for (int side = 0; side < 2; side++) {
      int panelTop = top;

      // Side 0 starts at x 3 and side 1 at half the content width minus 5.
      int left = side == 0 ? 3 : contentWidth / 2 - 5;

      GameCanvas.graphics.setColor(0);

      int statusColor = 0;
      String status = GameStrings.tradeTexts[1];

      // readyFlags packs both sides: the ones digit is side 0 and the tens digit side 1, so 11
      // means both ready and 10 only side 1.
      if ((side == 0 && GameCanvas.instance.readyFlags % 10 == 1)
          || (side == 1 && GameCanvas.instance.readyFlags / 10 == 1)) {
        statusColor = highlightColor;
        status = GameStrings.tradeTexts[2];
      }

      GameCanvas.graphics.setColor(statusColor);
      GameCanvas.graphics.drawRect(left + 5, panelTop, contentWidth / 2 - 10, 145);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 2, contentWidth / 2 - 16, 20);
      drawText(side == 0 ? GameCanvas.animationPlayer.spriteName
          : GameCanvas.instance.playerName, contentWidth / 4 + left, panelTop + 2, 17, 0);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 66, contentWidth / 2 - 16, 20);

      drawText(status, contentWidth / 4 + left, panelTop + 68, 17, statusColor);

      Image firstIcon = GameCanvas.getIcon(0, 10);

      GraphicsUtil.drawImage(GameCanvas.graphics, firstIcon, left + 12, panelTop + 28, 20);

      Image secondIcon = GameCanvas.getIcon(0, 9);
      GraphicsUtil.drawImage(GameCanvas.graphics, secondIcon, left + 12, panelTop + 48, 20);

      // Side s shows prices[s] beside tile 10 and prices[s + 2] beside tile 9.
      drawText(GameCanvas.instance.prices[side] + "", left + 30, panelTop + 25, 20, 0);
      drawText(GameCanvas.instance.prices[side + 2] + "", left + 30, panelTop + 45, 20, 0);

      // While touchLocked is set none of the hotspots react.
      if (!GameCanvas.touchLocked) {
        // selectedRow 0 and 1 are the two amount rows; touching either on either side selects that
        // row.
        if (GameCanvas.checkHotspot(left + 8, panelTop + 22, contentWidth / 2 - 16, 20)) {
          GameCanvas.instance.selectedRow = 0;
        }

        if (!GameCanvas.touchLocked) {
          if (GameCanvas.checkHotspot(left + 8, panelTop + 42, contentWidth / 2 - 16, 20)) {
            GameCanvas.instance.selectedRow = 1;
          }
        }

      }

      GameCanvas.graphics.drawLine(left + 8, panelTop + 44, left + contentWidth / 2 - 8,
          panelTop + 44);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 86, contentWidth / 2 - 16, 55);

      // columns is slots per row, 6 / slotRows; with slotRows 2 it is 3, which the examples below
      // assume.
      int columns = 6 / slotRows;

      for (byte slot = 0; slot < 6; slot++) {
        int index = side * 6 + slot;
        int rowOffset = (slot / columns) * 23;

        int slotX = left + ((contentWidth / 2 - 50 - 18) / 2)
            + (slot % columns) * 23;
        int slotY = panelTop + 93 + (slot / columns) * 23;

        if (!GameCanvas.touchLocked) {
          // Slots are numbered across both panels: selectedRow 2 or 3 is the slot row and
          // selectedSlot 0..5 the column, 0..2 on the left panel and 3..5 on the right. Side 0
          // slot 4 becomes row 3 column 1; side 1 slot 1 becomes row 2 column 4.
          if (GameCanvas.checkHotspot(slotX, slotY, 18, 18)) {
            GameCanvas.instance.selectedRow = (byte) (side + 2);
            GameCanvas.instance.selectedSlot = slot;

            if (slot > 2 && side == 0) {
              GameCanvas.instance.selectedRow = (byte) (side + 2 + 1);
              GameCanvas.instance.selectedSlot -= columns;
            } else if (side == 1 && slot < columns) {
              GameCanvas.instance.selectedRow = (byte) (side + 2 - 1);
              GameCanvas.instance.selectedSlot += columns;
            }
          }

        }

        BaseScreen.drawSlotBackground(slotX, slotY);

        if (GameCanvas.instance.cardValues[index] > 0) {
          if (GameCanvas.instance.slotItemCounts[index] > 0) {
            drawItemIcon(slotX, slotY, GameCanvas.instance.slotIconSets[index],
                GameCanvas.instance.slotIcons[index],
                BaseScreen.itemIconStyle(GameCanvas.instance.labels[index]), false);

            // Counts are drawn only for card ids below 30000.
            if (GameCanvas.instance.cardValues[index] < 30000) {
              Image digits = GameCanvas.getIconImage(40);

              GraphicsUtil.drawDigits(GameCanvas.graphics, digits,
                  GameCanvas.instance.slotItemCounts[index], left
                      + ((contentWidth / 2 - 50 - 18) / 2)
                      + (slot % columns) * 23 + 16,
                  panelTop + 70 + rowOffset + 23
                      + 16, digits.getWidth() / 10, 40);
            }

            // The tooltip shows for the slot the selection maps back to: row 3, column 4 gives (4
            // / 3) * 6 + 4 % 3 + 1 * 3 = 10, which is side 1 slot 4.
            if (GameCanvas.instance.selectedRow > 1
                && GameCanvas.instance.selectedRow < columns + 2
                && index == (GameCanvas.instance.selectedSlot / columns)
                    * 6
                    + GameCanvas.instance.selectedSlot % columns
                    + (GameCanvas.instance.selectedRow - 2) * columns) {
              GameCanvas.instance.drawTooltip(GameCanvas.instance.labels[index], slotX + 9, slotY);
            }

          }
        }

      }

      // The selection marker is drawn once, on the side 0 pass: corners around an amount row, or a
      // slot frame whose x adds a panel width for columns 3..5 and whose y steps 23 pixels per
      // slot row.
      if (side == 0) {
        switch (GameCanvas.instance.selectedRow) {
          case 0:
            drawSelectionCorners(11, panelTop + 23, contentWidth / 2 - 16, 20);
            break;
          case 1:
            drawSelectionCorners(11, panelTop + 46 - 1, (contentWidth >> 1) - 16, 20);
            break;
          case 2:
          case 3:
            drawFrameAt(29 + (GameCanvas.instance.selectedSlot % (6 / slotRows)) * 23
                + (GameCanvas.instance.selectedSlot / (6 / slotRows)) * (contentWidth / 2 - 8),
                (panelTop + 70 + 23 * (GameCanvas.instance.selectedRow - 1)));
            break;
          default:
            break;
        }

      }

    }

    // tradeRows is passed as the row offset, so menuCursor rows from tradeRows onward address the
    // backpack.
    drawBackpackSlots(167, tradeRows, false);

    GameCanvas.instance.drawFooter(screenBottom - 40, false);

    drawBottomButtons("/\\", "\u0425");
  }

  /**
   * Paints the full-screen dialog background, a double border, the title banner, the footer
   * ornament and tiled side borders, and returns titleHeight as the y where content starts; it
   * neither clips nor draws soft keys.
   */
  public final int drawDialogFrame(String title) {
    GameCanvas.graphics.setColor(6316128);
    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    GameCanvas.graphics.setColor(4736579);
    GameCanvas.graphics.drawRect(4, 4, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 4);
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.drawRect(5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 6);

    GameCanvas.graphics.setColor(15197915);
    GameCanvas.graphics.fillRect(6, 6, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8);

    drawTitleBar(title, 0, GameCanvas.screenWidth);

    Image footer = GameCanvas.getIconImage(29);
    GraphicsUtil.drawImage(GameCanvas.graphics, footer, GameCanvas.screenWidth / 2,
        GameCanvas.screenHeight - 2, 36);
    // The footer image is drawn twice at the bottom centre, once with each anchor and with frame 2
    // for the second copy, so the two halves meet in the middle.
    GraphicsUtil.drawFrame(GameCanvas.graphics, footer, 2, GameCanvas.screenWidth / 2,
        GameCanvas.screenHeight - 2, 40);

    Image border = GameCanvas.getIconImage(30);

    tileVertical(border, 0, 6, 20, GameCanvas.screenHeight - 23, true);

    tileVertical(border, 0, GameCanvas.screenWidth - 6, 20, GameCanvas.screenHeight
        - 23, true);

    tileHorizontal(border, 5, 7, GameCanvas.screenHeight - 2, GameCanvas.screenWidth - 14, false);

    return titleHeight;
  }

  /**
   * Frames a list screen and returns the y of its first line: title, optional extra row, a panel
   * down to the footer, up to three column labels, then ruled or striped line backgrounds.
   */
  private int drawListHeader(String title, String[] labels, boolean extraRow,
      boolean striped) {
    int panelWidth = GameCanvas.screenWidth - 24;
    int top = 0;

    drawDialogFrame(title);
    top += titleHeight;

    if (extraRow) {
      top += extraRowHeight;
    }

    drawPanel(12, top, panelWidth, GameCanvas.screenHeight - footerHeight - top, true);
    int labelHeight;

    if (labels != null) {
      top += 8;

      int labelTop;
      int baseTop = labelTop = top;

      // The first label is placed at x 22 and the last ends 22 pixels from the right edge; a
      // middle label is drawn only when there are exactly three, and a single label appears at
      // both ends.
      if (labels != null && labels.length > 0) {
        Image leftImage = GameCanvas.getIconImage(13);
        Image middleImage = GameCanvas.getIconImage(14);

        // Label bars are charWidth per character plus 14 wide, with the text centred in them.
        int labelWidth = (labels[0].length() * GameCanvas.charWidth) + 14;

        drawStretchedBar(22, labelTop, labelWidth, leftImage, middleImage);

        GameCanvas.graphics.setColor(0x00FF0000);
        PathFinder.drawPlainText(labels[0], 22 + (labelWidth / 2), labelTop + 4, 17);

        labelWidth = (labels[labels.length - 1].length() * GameCanvas.charWidth) + 14;

        drawStretchedBar(GameCanvas.screenWidth - 22 - labelWidth, labelTop, labelWidth,
            leftImage, middleImage);

        GameCanvas.graphics.setColor(0x00FF0000);
        PathFinder.drawPlainText(labels[labels.length - 1],
            (GameCanvas.screenWidth - 22) - labelWidth / 2, labelTop + 4, 17);

        if (labels.length == 3) {
          labelWidth = (labels[1].length() * GameCanvas.charWidth) + 14;

          drawStretchedBar(GameCanvas.screenWidth / 2 - labelWidth / 2, labelTop, labelWidth,
              leftImage, middleImage);

          GameCanvas.graphics.setColor(0x00FF0000);

          PathFinder.drawPlainText(labels[1], GameCanvas.screenWidth / 2, labelTop + 4, 17);
        }

        labelHeight = labelBarHeight;
      } else {
        labelHeight = 0;
      }

      // top moves below the label bars before contentTop is taken, so the list begins 5 pixels
      // under them.
      top = baseTop + labelHeight;
    }

    int listHeight = GameCanvas.screenHeight - footerHeight - top - 10;
    // Lines fit the list height minus 10 divided by lineHeight; 200 pixels at lineHeight 18 give
    // 10.
    int lineCount = (listHeight - 10) / lineHeight;
    int contentTop = top + 5;
    int line;
    if (!striped) {
      for (line = 0; line < lineCount; line++) {
        GameCanvas.graphics.setColor(11444609);
        GameCanvas.graphics.drawLine(32, top + 5 + (line + 1) * lineHeight,
            GameCanvas.screenWidth - 32, top + 5 + (line + 1) * lineHeight);
      }

    } else {

      int stripeWidth = GameCanvas.screenWidth - 40 - 10;

      for (line = 0; line < lineCount; line++) {
        int colorIndex = 14;

        // Striped rows alternate colour index 15 on even lines and 14 on odd ones.
        if ((line % 2) == 0) {
          colorIndex = 15;
        }

        GameCanvas.graphics.setColor(getColor(colorIndex));
        GameCanvas.graphics.fillRect(20, top + (line * lineHeight) + 10, stripeWidth, lineHeight);
      }

    }

    return contentTop;
  }

  /**
   * count is the number of scroll positions, and callers usually pass total - visible + 1;
   * anything below 1 becomes 1, and position is clamped to 0..count - 1.
   */
  private static void drawScrollBar(int x, int y, int height, int position,
      int count) {
    if (count <= 0) {
      count = 1;
    }

    if (position < 0) {
      position = 0;
    }

    if (position >= count) {
      position = count - 1;
    }

    Image arrow = GameCanvas.getIconImage(22);
    Image thumb = GameCanvas.getIconImage(23);

    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(x + 3, y, 2, height);

    // The top arrow's hotspot posts 8192 and the bottom arrow's 16384; each is 20 by 20 and starts
    // 5 pixels left of the bar.
    GraphicsUtil.drawImage(GameCanvas.graphics, arrow, x, y, 20);

    if (GameCanvas.checkHotspot(x - 5, y, 20, 20)) {
      GameCanvas.pendingMenuAction = 8192;
    }

    GraphicsUtil.drawFrame(GameCanvas.graphics, arrow, 3, x, y + height, 36);

    if (GameCanvas.checkHotspot(x - 5, y + height - 20, 20, 20)) {
      GameCanvas.pendingMenuAction = 16384;
    }

    // The thumb moves down height * position / count: height 100 at position 2 of 5 puts it 40
    // pixels below the top, and the last position stays short of the bottom.
    GraphicsUtil.drawImage(GameCanvas.graphics, thumb, x - 2, (y) + ((height * position) / count), 20);
  }

  /**
   * Label at x 20, value centred at three quarters of the width minus 10, with arrows from half
   * width to 15 pixels from the right edge; selected rows use highlightColor.
   */
  private void drawLabeledRow(String label, String value, int y,
      boolean selected) {
    drawLabelText(label, 20, y, 20, selected ? highlightColor : 0);
    drawText(value, (GameCanvas.screenWidth * 3) / 4 - 10, y, 17, selected
        ? highlightColor
        : 0);
    drawArrowPair(selected, GameCanvas.screenWidth / 2, y + 3, GameCanvas.screenWidth / 2 - 15);
  }

  /**
   * An active pair pulses: both arrows move 2 pixels outward on alternate three-frame periods and
   * use the lit image 20.
   */
  public final void drawArrowPair(boolean active, int x, int y,
      int width) {
    int offset = 0;

    if (active) {
      int phase = GameCanvas.frameCounter / 3 % 2;
      offset = phase << 1;
    }

    Image arrow = GameCanvas.getIconImage(active ? 20 : 21);
    drawArrow(x + width + offset, y, 24, 0, arrow, '0');
    drawArrow(x - offset, y, 20, 2, arrow, '0');
  }

  /**
   * Shows current / total centred between two unlit arrows, as used for page counters.
   */
  private void drawCountLabel(int x, int y, int width, int current,
      int total) {
    Image arrow = GameCanvas.getIconImage(21);
    drawArrow(x + width, y, 24, 0, arrow, '0');
    drawArrow(x, y, 20, 2, arrow, '0');
    GameCanvas.graphics.setColor(0);
    drawSmallText(current + " / " + total, x + width / 2, y - 2, 17);
  }

  /**
   * Draws up to four tabs between two arrows, each with a number badge, and returns the chosen
   * index; callers decide whether to store it. A selected index past the end resets to 0.
   */
  private int drawTabBar(String[] tabs, int selected, int y) {
    if (selected >= tabs.length) {
      selected = 0;
    }

    Image arrow = GameCanvas.getIconImage(20);
    drawArrow(GameCanvas.screenWidth - 10, y + 4, 24, 0, arrow, '#');
    drawArrow(10, y + 4, 20, 2, arrow, '*');

    int tabsLeft = 10 + arrow.getWidth();
    // Tabs share the width between the arrows: with screenWidth 240 and a 10-pixel arrow image,
    // tabsLeft is 20 and each tab 50 wide.
    int tabWidth = (GameCanvas.screenWidth - tabsLeft * 2) / 4;

    int first = 0;

    // At most four tabs are visible; scroll so the selected one stays in view.
    if (selected > 3) {
      first = selected - 3;
    }

    Image digits = GameCanvas.getIconImage(41);

    for (int tab = 0; tab < 4; tab++) {
      String label = null;

      if (tab + first < tabs.length) {
        label = tabs[tab + first];
      }

      // current marks the visible slot showing the selected tab; with selected 5 the first shown
      // tab is 2 and slot 3 is current.
      boolean current = tab == selected - first;

      drawButton(label, tabsLeft + 3 + tab * tabWidth, y, tabWidth - 5,
          current, false);

      GraphicsUtil.drawDigits(GameCanvas.graphics, digits, tab + 1 + first,
          tabsLeft + 3 + tab * tabWidth + 3, y + 15, digits
              .getWidth() / 10, 20);

      // Only slots that hold a tab accept touches.
      if (tab + first < tabs.length && GameCanvas.checkHotspot(tabsLeft + 3 + tab * tabWidth, y, tabWidth - 5,
          lineHeight + 4)) {
        selected = first + tab;
      }

    }

    // A pressed key equal to digitKeys[i] selects tab i directly, so digitKeys needs at least as
    // many entries as there are tabs.
    if (GameCanvas.pressedKey != 0) {
      for (int i = 0; i < tabs.length; i++) {
        if (GameCanvas.pressedKey == GameMenu.digitKeys[i]) {
          selected = i;
          break;
        }
      }

    }

    // The soft-key hint is set on every call.
    GameCanvas.instance.softKeyHint = "* / #";
    return selected;
  }

  /**
   * A custom font lowers the caption 2 pixels; textStyle is 0 while the white caption is drawn and
   * 1 afterwards.
   */
  private void drawCaption(String text, int x, int y) {
    drawIconButton(x, y, true);
    if (GameCanvas.instance.customFont != null) {
      y += 2;
    }

    textStyle = 0;
    drawButtonText(text, x, y + 2, 17, 0xFFFFFF);
    textStyle = 1;
  }

  /**
   * Selected buttons use images 4 and 5 with white text, others images 2 and 3 with black; dimmed
   * text takes colour index 9 and keeps the current textStyle. A null or empty label draws only
   * the bar.
   */
  private void drawButton(String label, int x, int y, int width,
      boolean selected, boolean dimmed) {
    Image left = GameCanvas.getIconImage(selected ? 4 : 2);

    drawStretchedBar(x, y, width, left, GameCanvas.getIconImage(selected ? 5
        : 3));

    if (label != null && !label.equals("")) {
      int color = selected ? 0xFFFFFF : 0;

      if (dimmed) {
        color = BaseScreen.getColor(9);
      }

      if (!dimmed) {
        textStyle = selected ? 0 : 1;
      }

      if (GameCanvas.instance.customFont != null) {
        // A custom font raises the label 4 pixels.
        y -= 4;
      }

      drawButtonText(label, x + width / 2, (y + left.getHeight())
          - 2, 33, color);

      textStyle = 1;
    }

  }

  private void drawHighlightLabel(String text, int x, int y,
      boolean active) {
    drawIconButton(x, y, active);
    drawButtonText(text, x, y + 2, 17, 0xFFFFFF);
  }

  /**
   * Draws the active (28) or inactive (72) button image centred at x and turns a touch on it into
   * an action chosen by where the button sits.
   */
  private static void drawIconButton(int x, int y, boolean active) {
    Image icon;

    if (active) {
      icon = GameCanvas.getIconImage(28);
    } else {
      icon = GameCanvas.getIconImage(72);
    }

    GraphicsUtil.drawImage(GameCanvas.graphics, icon, x, y, 17);

    // The button's position on screen decides which key a touch sends.
    if (GameCanvas.checkRect(x - (icon.getWidth() / 2), y,
        icon.getWidth(), icon.getHeight(), false)) {
      // With screenWidth 240 the centre band is 100..140: x below 100 posts 262144 and x above 140
      // posts 524288.
      if (x < GameCanvas.screenWidth / 2 - 20) {
        GameCanvas.pendingMenuAction = 262144;
      } else if (x > (GameCanvas.screenWidth / 2) + 20) {
        GameCanvas.pendingMenuAction = 524288;
      } else if (GameCanvas.currentScreen == 4 && GameCanvas.canAct() && !GameCanvas.busy
          && !GameCanvas.waiting && GameCanvas.actionDelay <= 0) {
        // A centred button on screen 4 posts 2 when the player can act and no busy, waiting or
        // delay flag holds; any other centred button posts 131072.
        GameCanvas.pendingMenuAction = 2;
      } else {
        GameCanvas.pendingMenuAction = 131072;
      }
    }
  }

  /**
   * Serves both as the highlight bar of a selected row and as a hotspot posting 131072, which is
   * how touching a highlighted row confirms it in many lists here.
   */
  public final void drawSmallButton(int x, int y, int width) {
    Image left = GameCanvas.getIconImage(8);
    drawStretchedBar(x, y, width, left, GameCanvas.getIconImage(9));

    if (GameCanvas.checkRect(x, y, width, left.getHeight(), false)) {
      GameCanvas.pendingMenuAction = 131072;
    }

  }

  /**
   * The four corner pieces pulse outward by 0 or 1 pixel (2 on the right and bottom) on alternate
   * three-frame periods; the framed area is also a hotspot posting 131072.
   */
  private static void drawSelectionCorners(int x, int y, int width, int height) {
    int offset = GameCanvas.frameCounter / 3 % 2;

    Image corner = GameCanvas.getIconImage(35);
    GraphicsUtil.drawImage(GameCanvas.graphics, corner, x - offset, y + height + (offset << 1), 36);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 2, x + width + (offset << 1), y + height
        + (offset << 1), 40);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 5, x - offset, y - offset, 20);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 3, x + width + (offset << 1), y - offset, 24);

    if (GameCanvas.checkHotspot(x, y, width, height)) {
      GameCanvas.pendingMenuAction = 131072;
    }

  }

  /**
   * Frames a slot with corners 2 pixels outside it on every side; since drawSelectionCorners posts
   * 131072 for a touch in that area, touching the framed slot again confirms it.
   */
  private void drawFrameAt(int x, int y) {
    drawSelectionCorners(x - 2, y - 2, slotSize + 4, slotSize + 4);
  }

  /**
   * max is raised to 1 and value clamped to 0..max before drawing, so the fill never passes the
   * frame and the division below never divides by zero.
   */
  void drawProgressBar(int x, int y, int width, int value,
      int max, byte colorSet, boolean showValue) {
    if (max <= 0) {
      max = 1;
    }

    if (value < 0) {
      value = 0;
    }

    if (value > max) {
      value = max;
    }

    drawBarFrame(x, y, width, 10);

    GameCanvas.graphics.setColor(barColors[colorSet][0]);

    // Fill width is (width - 5) * value / max: width 45 at 30 of 60 fills 20 pixels, as a 2-pixel
    // band and a 3-pixel band in the set's two colours.
    GameCanvas.graphics.fillRect(x + 3, y + 3, (width - 5) * value / max, 2);

    GameCanvas.graphics.setColor(barColors[colorSet][1]);

    GameCanvas.graphics.fillRect(x + 3, y + 5, (width - 5) * value / max, 3);

    if (showValue) {
      int centerX = x + width / 2;
      int textY = y - 2;

      if (colorSet == 2) {
        textY -= 6;
        // Colour set 2 shows a value scaled so a full bar is 10000 instead of value / max; the
        // long multiply keeps value * 10000 from overflowing int, and 1234 of 5000 gives 2468.
        drawPercent(centerX, textY, (int) ((value * 10000L) / max));

        return;
      }

      Image digits = GameCanvas.getIconImage(41);

      // Other sets centre a slash and draw value 3 pixels left of it and max 3 pixels right of it.
      BaseScreen.drawChar('/', centerX, textY, 33);

      GraphicsUtil.drawDigits(GameCanvas.graphics, digits, value, centerX - 3, textY, digits
          .getWidth() / 10, 40);

      GraphicsUtil.drawDigits(GameCanvas.graphics, digits, max, centerX + 3, textY, digits
          .getWidth() / 10, 36);

    }

  }

  /**
   * Shows the current target's name, level and HP bar in the top HUD. Target.type picks the
   * source: 1 players in accountTable, 2 monsters, 4 NPCs, 5 ground items matched by spriteX;
   * other types draw nothing.
   */
  public final void drawSelectedInfo() {
    // These defaults give a full bar at level 1 for targets that supply no stats, such as NPCs and
    // ground items.
    int hp = 1;
    int maxHp = 1;
    short level = 1;
    String name = null;
    int nameColor = 0x00FFFF00;

    switch (Target.type) {
      case 1: {
        ChatEntry entry = null;
        // accountTable is keyed by the id as a string; only visible entries are shown.
        entry = (ChatEntry) GameCanvas.accountTable.get(Target.id + "");

        if (entry != null && entry.visible) {
          name = entry.spriteName;
          hp = entry.hp;
          maxHp = entry.maxHp;
          level = entry.level;

          entry.drawPortrait(100, 38);
        }

        break;
      }
      case 2: {
        // Monster and NPC ids are bounds-checked against their arrays; a null entry leaves name
        // null and the method returns below.
        if (Monster.monsters != null && Target.id < Monster.monsters.length) {
          Monster monster = Monster.monsters[Target.id];

          if (monster != null) {
            monster.drawHighlight(128, 17, 33);
            name = monster.spriteName;
            hp = monster.hp;
            maxHp = monster.maxHp;
            level = monster.level;
            nameColor = 0x00FF0000;
            monster.drawPortrait(100, 38);
          }

        }

        break;
      }
      case 4: {
        if (GameCanvas.npcs != null && Target.id < GameCanvas.npcs.length) {
          Npc npc = GameCanvas.npcs[Target.id];

          if (npc != null) {
            Sprite sprite = npc;
            npc.drawLabel(128, 17, 33, true);

            name = sprite.spriteName;
          }

        }

        break;
      }
      case 5: {
        for (int i = 0; i < GameCanvas.instance.groundItems.size(); i++) {
          Sprite item = (ItemSprite) GameCanvas.instance.groundItems
              .elementAt(i);

          if (item.spriteX == Target.id) {
            name = item.spriteName;
            break;
          }
        }

        break;
      }
      default:
        return;
    }

    if (name == null) {
      return;
    }

    // Monsters and NPCs get drawHighlight or drawLabel at (128, 17) instead, so the outlined name
    // is skipped for them.
    if (Target.type != 4 && Target.type != 2) {
      BaseScreen.drawOutlinedText(name, 100, 20, nameColor, 0, 36);
    }

    Image levelIcon = GameCanvas.getIcon(0, 16);
    GraphicsUtil.drawImage(GameCanvas.graphics, levelIcon, 100, 18, 20);

    drawSmallNumber(107, 22, level, 17);

    drawThinBar(116, 21, 40, hp, maxHp);
  }

  /**
   * Same clamping as drawProgressBar in a thinner frame with 1- and 2-pixel bands; width 40 at
   * half HP fills 17 pixels.
   */
  private void drawThinBar(int x, int y, int width, int value,
      int max) {
    if (max <= 0) {
      max = 1;
    }

    if (value < 0) {
      value = 0;
    }

    if (value > max) {
      value = max;
    }

    drawBarFrame(x, y, width, 8);

    GameCanvas.graphics.setColor(15899236);
    GameCanvas.graphics.fillRect(x + 3, y + 3, (width - 5) * value / max, 1);
    GameCanvas.graphics.setColor(16001291);
    GameCanvas.graphics.fillRect(x + 3, y + 4, (width - 5) * value / max, 2);
  }

  private void drawDialog(int top, int width, int height, String title,
      boolean closable) {
    int left = (GameCanvas.screenWidth - width) / 2;

    left += 5;

    GameCanvas.graphics.setColor(15197915);

    // Body width is screenWidth - 2 * left - 1, symmetric about the centre; left already includes
    // the 5-pixel inset added above.
    GameCanvas.graphics.fillRect(left, top, GameCanvas.screenWidth - (left * 2) - 1, height);

    GameCanvas.graphics.setColor(0);

    GameCanvas.graphics.drawRect(left, top, GameCanvas.screenWidth - (left * 2) - 1, height);

    Image border = GameCanvas.getIconImage(30);

    tileVertical(border, 0, left + 1, top, height, true);

    tileVertical(border, 0, GameCanvas.screenWidth - left - 2, top, height, true);

    drawTitleBar(title, top - 15, width - 2);

    Image corner = GameCanvas.getIconImage(6);

    Image edge = GameCanvas.getIconImage(7);

    // The bottom trim is laid out from 4 pixels left of the body: left corner, an edge tiled over
    // width minus two corner widths, then the right corner.
    left -= 4;
    int bottom = top + height;

    int cornerWidth = corner.getWidth();
    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 1, left, bottom - 1, 20);

    BaseScreen.tileHorizontal(edge, 3, left + cornerWidth, bottom, width
        - cornerWidth * 2, true);
    GraphicsUtil.drawRegion(GameCanvas.graphics, corner, 0, 0, cornerWidth, corner.getHeight(), 3, left
        + width - 2, bottom - 1, 24);

    // The OK caption sits near the left and the close caption mirrors it on the right, so on
    // ordinary widths drawIconButton posts 262144 and 524288 for them.
    drawCaption("\u041e\u041a", left + 40, bottom - 25);

    if (closable) {
      drawCaption("\u0425", GameCanvas.screenWidth - left - 40, bottom
          - 25);
    }
  }

  /**
   * 3 by 3 option grid in a closable dialog, index row * 3 + column, with badges 1..9. Returns the
   * selection; touching the selected cell posts 131072 instead.
   */
  public final int drawOptionGrid(String title, String[] options, int selected,
      String[] flags) {
    int row;
    int column;
    int top = GameCanvas.screenHeight / 5;

    drawDialog(top, GameCanvas.screenWidth - 20, 160, title, true);

    for (row = 0; row < 3; row++) {
      for (column = 0; column < 3; column++) {
        int index = row * 3 + column;

        String option = null;
        if (options != null && index < options.length) {
          option = options[index];
        }

        // An option whose flag is the empty string is drawn dimmed; cells past the options array
        // draw as empty bars.
        drawButton(option, 25 + column * 68, top + 20 + row * 40, 58, selected == index,
            flags != null && index < flags.length && flags[index].equals(""));

        if (GameCanvas.checkRect(25 + column * 68, top + 20 + row * 40, 58, 40, false)) {
          if (selected == index) {
            GameCanvas.pendingMenuAction = 131072;
          } else {
            selected = index;
          }

        }

        Image digits = GameCanvas.getIconImage(41);

        GraphicsUtil.drawDigits(GameCanvas.graphics, digits, row * 3 + column + 1, 25 + column * 68 + 4,
            top + 20 + row * 40 + 13, digits.getWidth() / 10,
            20);
      }
    }

    return selected;
  }

  /**
   * A panel is a flat fill inset 6 pixels, tiled edges between the corners and four corner frames;
   * with handles, two extra pieces overhang the top corners by 8 pixels.
   */
  public final void drawPanel(int x, int y, int width, int height,
      boolean withHandles) {
    if (withHandles) {
      Image handle = GameCanvas.getIconImage(10);
      GraphicsUtil.drawImage(GameCanvas.graphics, handle, x - 8, y - 6, 20);
      GraphicsUtil.drawFrame(GameCanvas.graphics, handle, 2, x + width + 8, y - 6, 24);
    }

    GameCanvas.graphics.setColor(15065814);

    GameCanvas.graphics.fillRect(x + 6, y + 6, width - 12, height - 12);

    Image corner = GameCanvas.getIconImage(11);
    int cornerWidth = corner.getWidth();
    int cornerHeight = corner.getHeight();

    Image edge = GameCanvas.getIconImage(12);
    int edgeWidth = edge.getWidth();

    tileVertical(edge, 0, x, y + cornerHeight, height - (cornerHeight << 1), true);

    tileVertical(edge, 2, x + width - edgeWidth, y + cornerHeight, height - (cornerHeight << 1), true);

    BaseScreen.tileHorizontal(edge, 5, x + cornerWidth, y, width - (cornerWidth << 1), false);

    BaseScreen.tileHorizontal(edge, 6, x + cornerWidth, y + height - edgeWidth, width
        - (cornerWidth << 1), false);

    GraphicsUtil.drawImage(GameCanvas.graphics, corner, x, y, 20);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 2, x + width, y, 24);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 6, x, y + height, 36);

    GraphicsUtil.drawFrame(GameCanvas.graphics, corner, 3, x + width, y + height, 40);
  }

  public final void drawDefaultPanel(int x, int y, int width,
      int height) {
    drawPanel(x, y, width, height, false);
  }

    /**
     * Prize wheel: image 52 drawn as four pieces meeting at the centre, eight prize slots at the
     * outlinePoints corners, and a spin button that works until the wheel stops.
     */
    public final void drawPrizeScreen() {
        int oy = drawDialogFrame("Приз");
        Image img = GameCanvas.getImage(52);
        img.getWidth();
        int fh = img.getHeight();
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, img, screenWidth / 2, oy, 24);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, img, 2, screenWidth / 2, oy, 20);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, img, 1, screenWidth / 2, oy + fh, 24);
        GraphicsUtil.drawFrame(GameCanvas.canvasGraphics, img, 7, screenWidth / 2, oy + fh, 20);
        int startX = 8;
        int prevTarget = -1;
        // startX is 8 minus pageNumber and is passed to every slot draw.
        if (GameCanvas.instance.pageNumber > 0) {
            startX = 8 - GameCanvas.instance.pageNumber;
        }
        for (int i = 0; i < 8; i++) {
            prevTarget++;
            // prizeAt gets a running target index; when it returns -1 the index steps back, so the
            // next slot asks for the same target. Starting from -1, slot 0 asks for 0, and a -1
            // answer makes slot 1 ask for 0 again.
            int target = GameCanvas.instance.prizeAt(i, prevTarget);
            prevTarget = target == -1 ? prevTarget - 1 : prevTarget;
            GameCanvas.instance.drawPrizeSlot(i, target, startX, outlinePoints[0][i], outlinePoints[1][i], 9);
        }
        int prizeImgY = screenHeight * 3 / 4;
        Image prizeImg = GameCanvas.getImage(53);
        int prizeImgW = prizeImg.getWidth();
        int prizeImgX = screenWidth / 2 - (prizeImgW / 2);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, prizeImg, screenWidth / 2, prizeImgY, 17);
        // The spin button under the wheel reacts only until the wheel stops, and the soft-key
        // captions change at that point too.
        if (GameCanvas.checkHotspot(prizeImgX, prizeImgY, prizeImgW, 22) && !GameCanvas.wheelStopped) {
            GameCanvas.pendingMenuAction = 131072;
        }
        if (!GameCanvas.wheelStopped) {
            drawBottomButtons("Приз", "Х");
        } else {
            drawBottomButtons("ОК", "Награда");
        }
    }

    /**
     * Loot distribution choice: one row per lootModes entry, the current mode marked by a suffix
     * and the cursor row by a filled square; touches select, then confirm.
     */
    public final void drawDistributionScreen() {
        drawDialogFrame("Распределение");
        int top = screenHeight / 5;
        int rowStep = lineHeight + 15;
        for (int i = 0; i < GameStrings.lootModes.length; i++) {
            // Text is centred, then drawn 10 pixels right of that, with its 12-pixel box 25 pixels
            // to the left of the text.
            int textLeft = (screenWidth - PathFinder.measureText(GameStrings.lootModes[i])) >> 1;
            String suffix = "";
            if (GameCanvas.instance.pathStep == i) {
                suffix = "(Текущий)";
            }
            GameCanvas.canvasGraphics.setColor(1675686);
            GameCanvas.canvasGraphics.fillRect(20, (top + (i * rowStep)) - 3, screenWidth - 40, lineHeight);
            if (GameCanvas.instance.cursorPos == i) {
                drawString(new StringBuffer().append(GameStrings.lootModes[i]).append(suffix).toString(), textLeft + 10, top + (i * rowStep), 20, highlightColor);
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.fillRect((textLeft + 10) - 25, top + (i * rowStep) + 2, 12, 12);
            } else {
                GameCanvas.canvasGraphics.setColor(0);
                drawString(new StringBuffer().append(GameStrings.lootModes[i]).append(suffix).toString(), textLeft + 10, top + (i * rowStep), 20, 0);
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.drawRect((textLeft + 10) - 25, top + (i * rowStep) + 2, 12, 12);
            }
            if (GameCanvas.checkHotspot(20, (top + (i * rowStep)) - 3, screenWidth - 40, lineHeight)) {
                if (GameCanvas.instance.cursorPos != i) {
                    GameCanvas.instance.cursorPos = (byte) i;
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }
        }
        drawBottomButtons("ОК", "Х");
    }

    public final void drawBottomButtons(String left, String right) {
        if (!GameCanvas.instance.statusText.equals("")) {
            drawStatusText(GameCanvas.instance.statusText, GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight - 8, 33, 16711680);
        }
        drawSoftKeys(GameCanvas.canvasHeight - 25, left, right);
    }

    private void drawSoftKeys(int y, String left, String right) {
        if (left != null && !left.equals("")) {
            // The left key's x grows 10 pixels per caption character, so a 2-character caption
            // sits at 33; the right key mirrors this from the right edge.
            drawSoftKey(left, left.length() * 10 + 13, y);
        }
        if (right != null && !right.equals("")) {
            drawSoftKey(right, GameCanvas.canvasWidth - right.length() * 10 - 12, y);
        }
    }

    private void drawTextField(int y, String label, String value, boolean focused) {
        GameCanvas.canvasGraphics.setColor(0);
        PathFinder.drawPlainText(label, 18, y, 20);
        int fieldX = 18 + (PathFinder.measureText(label) + 5);
        Image leftEdge = GameCanvas.getIconImage(8);
        Image rightEdge = GameCanvas.getIconImage(9);
        drawTextFieldBox(fieldX, y, GameCanvas.canvasWidth - fieldX - 10, leftEdge, rightEdge);
        // blinking caret
        if (focused && GameCanvas.frameCounter / 3 % 2 == 1) {
            // The caret is a '|' appended on alternate three-frame periods to the local copy of
            // the value.
            value = new StringBuffer().append(value).append("|").toString();
        }
        drawTextAt(value, fieldX + 5, y, 0);
    }

    public final void drawStatusPanel(int x, int y) {
        Image frame = GameCanvas.getIconImage(60);
        GraphicsUtil.drawImage(GameCanvas.canvasGraphics, frame, 0, 0, 20);
        // Touching the frame toggles the quick menu according to player flag 11 and zeroes the
        // pointer position.
        if (GameCanvas.pointerPressed() && GameCanvas.checkHotspot(4, 2, frame.getWidth(), frame.getHeight())) {
            GameCanvas.pointerX = 0;
            GameCanvas.pointerY = 0;
            if (GameCanvas.animationPlayer.hasFlag(11)) {
                QuickMenu.hide();
            } else {
                QuickMenu.show();
            }
        }
        if (GameCanvas.animationPlayer.portrait != null) {
            // The portrait offset depends on appearance[1]: 0 draws it at (8, 4), anything else at
            // (9, 0).
            GraphicsUtil.drawImage(GameCanvas.canvasGraphics, GameCanvas.animationPlayer.portrait, GameCanvas.animationPlayer.appearance[1] == 0 ? 8 : 9, GameCanvas.animationPlayer.appearance[1] == 0 ? 4 : 0, 20);
        }
        drawProgressBar(39, 10, 45, GameCanvas.animationPlayer.hp, GameCanvas.animationPlayer.maxHp, (byte) 0, false);
        drawProgressBar(39, 22, 45, GameCanvas.animationPlayer.mp, GameCanvas.animationPlayer.maxMp, (byte) 1, false);
        y += 20;
        drawValue(1, 30, GameCanvas.animationPlayer.level, 20);
        GameCanvas.animationPlayer.drawInfo(36, 35);
        if (GameCanvas.animationPlayer.hasFlag(1) && GameCanvas.instance.effectCount > 0) {
            y += 12;
            for (int i = 0; i < GameCanvas.instance.effectCount; i++) {
                int textX = 4;
                // Without player flag 2 the first effect's name shifts 12 pixels right and a lock
                // icon is drawn beside it; effects are listed 40 pixels apart.
                if (i == 0 && !GameCanvas.animationPlayer.hasFlag(2)) {
                    textX += 12;
                }
                GameCanvas.applyFontSize(false);
                BaseScreen.drawOutlinedText(GameCanvas.instance.effectNames[i], textX, y + 29, 16777215, 0, 36);
                GameCanvas.applyFontSize(true);
                Image icon = GameCanvas.getIcon(0, 0 + GameCanvas.instance.effectIcons[i]);
                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, icon, 4, y + 8 + Resources.effectFrame.getHeight(), 20);
                // A bar is drawn only for effects with a positive maximum; the remaining time is
                // shown after it.
                if (GameCanvas.instance.effectMax[i] > 0) {
                    drawBar(0 + icon.getWidth() + 5, y + 11 + Resources.effectFrame.getHeight(), 30, GameCanvas.instance.effectValues[i], GameCanvas.instance.effectMax[i]);
                }
                drawValue(48, y + 12 + Resources.effectFrame.getHeight(), GameCanvas.instance.effectTimes[i], 20);
                if (!GameCanvas.animationPlayer.hasFlag(2) && i == 0) {
                    Image lockIcon = GameCanvas.getIcon(0, 11);
                    GraphicsUtil.drawImage(GameCanvas.canvasGraphics, lockIcon, 4, y + 14, 20);
                }
                y += 40;
            }
        }
    }

    /**
     * Minimap in the side panel at 3 pixels per tile: background, markers, NPCs, units, other
     * players and the player, then a scrolling banner, tile coordinates and menu extras. Nothing
     * is drawn while animationPlayer is null.
     */
    public final void drawMiniMap(int x, int y, boolean showMap) {
        if (GameCanvas.animationPlayer == null) {
            return;
        }
        int mapImageHeight = GameCanvas.minimapImage != null ? GameCanvas.minimapImage.getHeight() : sidePanelHeight;
        int left = screenWidth - sidePanelWidth;
        int nextY = 0;
        int width = sidePanelWidth;
        // Height is the smaller of the panel height and the map image height.
        int height = sidePanelHeight > mapImageHeight ? mapImageHeight : sidePanelHeight;
        if (showMap) {
            int tileX = GameCanvas.animationPlayer.worldX / TileMap.unitSize;
            int tileY = GameCanvas.animationPlayer.worldY / TileMap.unitSize;
            int mapPixelWidth = GameCanvas.gridModel.cols * 3;
            int mapPixelHeight = GameCanvas.gridModel.rows * 3;
            // keep the player near the centre, clamped to the map edges
            int originX = left + 30 - tileX * 3;
            int originY = 30 - tileY * 3;
            // Clamping example: panel left 180 and width 60 with 40 columns give a 120-pixel map;
            // tile 5 gives 195, clamped down to 180, and tile 35 gives 105, clamped up to 180 + 60
            // - 120 = 120.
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
            // Settings.options[4] picks the background: 2 with an image draws that image's window,
            // 0 or 2 without one a plain background, and other values draw none and skip the touch
            // test.
            if (Settings.options[4] == 0 || Settings.options[4] == 2) {
                if (Settings.options[4] == 2 && GameCanvas.minimapImage != null) {
                    GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, GameCanvas.minimapImage, left + 1 - originX, 1 - originY, width - 2, height - 1, 0, left + 1, 1, 20);
                } else {
                    drawMapBackground(left, 0, width, height + 1);
                }
                // In game mode 4 a touch on the map clears the pointer and sends a fixed command
                // string through sender.handleServerCommand.
                if (GameCanvas.checkHotspot(left + 1, 1, width - 2, height - 1) && GameCanvas.gameMode == 4) {
                    GameCanvas.pointerX = 0;
                    GameCanvas.pointerY = 0;
                    GameCanvas.sender.handleServerCommand(GameCanvas.sender, "S:13015&0&1");
                }
            }
            for (int i = 0; i < GameCanvas.gridModel.markerCount; i++) {
                // Marker cells are flat indexes: column cell % cols and row cell / cols + 1, each
                // times 3; cell 85 with 40 columns lands at (15, 9) from the origin.
                int markerX = originX + GameCanvas.gridModel.markerCells[i] % GameCanvas.gridModel.cols * 3;
                int markerY = originY + (GameCanvas.gridModel.markerCells[i] / GameCanvas.gridModel.cols + 1) * 3;
                // Every dot below is drawn only when its position lies inside the panel.
                if (markerX >= left && markerY >= 0 && markerX <= left + width && markerY <= height + 0) {
                    GameCanvas.canvasGraphics.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 65279 : 16777215);
                    GameCanvas.canvasGraphics.fillRect(markerX, markerY, 3, 3);
                }
            }
            if (GameCanvas.npcs != null) {
                for (int i = 0; i < GameCanvas.npcs.length; i++) {
                    // NPCs are shown when active and hidden is not 1; facing 0 and 2 change the
                    // dot colour, and facing 0..3 adds an icon.
                    if (GameCanvas.npcs[i] != null && GameCanvas.npcs[i].hidden != 1 && GameCanvas.npcs[i].active) {
                        int npcX = originX + GameCanvas.npcs[i].npcPos % GameCanvas.gridModel.cols * 3;
                        int npcY = originY + GameCanvas.npcs[i].npcPos / GameCanvas.gridModel.cols * 3;
                        if (npcX >= left && npcY >= 0 && npcX <= left + width && npcY <= height + 0) {
                            int color = 255;
                            switch (GameCanvas.npcs[i].facing) {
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
                            if (GameCanvas.npcs[i].facing >= 0 && GameCanvas.npcs[i].facing <= 3) {
                                Image icon = GameCanvas.getIcon(0, 3 + GameCanvas.npcs[i].facing);
                                GraphicsUtil.drawImage(GameCanvas.canvasGraphics, icon, npcX, npcY, 3);
                            }
                        }
                    }
                }
            }
            if (Unit.all != null) {
                for (int i = 0; i < Unit.all.length; i++) {
                    if (Unit.all[i] != null && Unit.all[i].status != 1 && Unit.all[i].visible && Unit.all[i].health > 0) {
                        // Units and other players carry world coordinates, scaled by 3 / unitSize.
                        int unitX = originX + Unit.all[i].posX * 3 / TileMap.unitSize;
                        int unitY = originY + Unit.all[i].posY * 3 / TileMap.unitSize;
                        if (unitX >= left && unitY >= 0 && unitX <= left + width && unitY <= height + 0) {
                            GameCanvas.canvasGraphics.setColor(16711680);
                            GameCanvas.canvasGraphics.fillRect(unitX, unitY, 3, 3);
                        }
                    }
                }
            }
            Enumeration enumeration = GameCanvas.accountTable.elements();
            while (enumeration.hasMoreElements()) {
                RemotePlayer other = (RemotePlayer) enumeration.nextElement();
                // Other players are shown only with positive activity and a mapSlot other than -1.
                if (other.activity > 0 && other.mapSlot != -1) {
                    int otherX = originX + other.posX * 3 / TileMap.unitSize;
                    int otherY = originY + other.posY * 3 / TileMap.unitSize;
                    if (otherX >= left && otherY >= 0 && otherX <= left + width && otherY <= height + 0) {
                        int color = Player.getMarkerColor(other);
                        GameCanvas.canvasGraphics.setColor(color);
                        GameCanvas.canvasGraphics.fillRect(otherX, otherY, 3, 3);
                    }
                }
            }
            GameCanvas.canvasGraphics.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 0 : 16777215);
            // The player is a blinking 4-pixel square at its tile.
            GameCanvas.canvasGraphics.fillRect(originX + tileX * 3, originY + tileY * 3, 4, 4);
            nextY = height + 0;
        }
        if (GameCanvas.gridModel.banner != null) {
            int bannerWidth = GameCanvas.gridModel.banner.getWidth();
            int scroll;
            // Banner scroll is frameCounter % (bannerWidth - sidePanelWidth + 20) - 10, clamped to
            // 0..bannerWidth - sidePanelWidth, so it pauses 10 frames at each end; banner 100 and
            // panel 60 give a period of 60 and offsets 0..40.
            if ((scroll = GameCanvas.frameCounter % (bannerWidth - sidePanelWidth + 20) - 10) < 0) {
                scroll = 0;
            } else if (scroll > bannerWidth - sidePanelWidth) {
                scroll = bannerWidth - sidePanelWidth;
            }
            GraphicsUtil.drawRegion(GameCanvas.canvasGraphics, GameCanvas.gridModel.banner, scroll, 0, sidePanelWidth, GameCanvas.charHeight, 0, screenWidth, nextY, 24);
            nextY += GameCanvas.charHeight;
        }
        int coordX = screenWidth - 20;
        nextY++;
        Image digits = GameCanvas.getIconImage(40);
        int digitWidth = digits.getWidth() / 10;
        // Coordinates show tile x + 1 and tile y, separated by a comma.
        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, GameCanvas.animationPlayer.worldX / TileMap.unitSize + 1, coordX - (digitWidth << 1), nextY, digitWidth, 20);
        drawChar(',', coordX + 3, nextY, 17);
        GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, GameCanvas.animationPlayer.worldY / TileMap.unitSize, coordX + digitWidth, nextY, digitWidth, 20);
        nextY += 10;
        // Menu extras are drawn only in game mode 4.
        if (GameCanvas.gameMode == 4) {
            GameCanvas.instance.drawMenuExtras(nextY);
        }
        GameCanvas.drawPointer(GameCanvas.viewHeight - 20, 2);
    }

    /**
     * Class upgrade list: a header slot at cursorPos 0 and five level rows at cursorPos 1 and up,
     * named from itemNames2; the description panel follows the cursor.
     */
    public final void drawClassScreen() {
        int y = drawDialogFrame(GameStrings.classTexts[0]);
        if (GameCanvas.instance.cursorPos == 0) {
            drawSmallButton(15, y - 2, GameCanvas.canvasWidth - 40 + 10);
        }
        GameCanvas.instance.drawSlotText(0, GameStrings.classTexts[1], 20, y + 1, 25, 0, "");
        int headerY = y + lineHeight;
        drawString("Класс", 40, headerY + 1, 20, 0);
        drawString("Эффект", GameCanvas.canvasWidth * 3 / 4, headerY + 1, 17, 0);
        int rowY = headerY + lineHeight;
        // first keeps the row window starting at cursorPos - 5 once the cursor passes 5.
        int first = Math.max(0, GameCanvas.instance.cursorPos - 5);
        for (int i = 0; i < 5; i++) {
            if (GameCanvas.instance.cursorPos == i + first + 1) {
                drawSmallButton(15, rowY - 2, GameCanvas.canvasWidth - 40 + 10);
            } else if (!GameCanvas.inDetail && GameCanvas.instance.itemNames2 != null && GameCanvas.instance.itemNames2[i + first + 1] != null
                    && GameCanvas.checkHotspot(15, rowY - 2, GameCanvas.canvasWidth - 40 + 10, GameCanvas.charHeight)
                    && !GameCanvas.instance.itemNames2[i + first + 1].equals(GameStrings.classMarkers[0])) {
                // Rows with no name, or whose name equals classMarkers[0], cannot be picked by
                // touch.
                GameCanvas.instance.cursorPos = (byte) (i + first + 1);
            }
            drawString(new StringBuffer().append(i + first + 1).append("lvl").toString(), 43, rowY + 1, 20, 0);
            drawString(GameCanvas.instance.itemNames2[i + first + 1] == null ? "--" : GameCanvas.instance.itemNames2[i + first + 1], GameCanvas.canvasWidth * 3 / 4, rowY + 1, 17, 0);
            rowY += lineHeight;
        }
        int panelHeight = GameCanvas.canvasHeight - rowY - footerHeight;
        drawPanel(12, rowY, screenWidth - 24, panelHeight, true);
        drawWrappedLines(GameCanvas.instance.cursorPos == 0 ? GameStrings.classTexts[2] : GameCanvas.instance.descs[GameCanvas.instance.cursorPos], 18, rowY + 4, panelHeight / GameCanvas.charHeight, 0);
        String okLabel = "ОК";
        // With cardCounts[0] positive the left caption depends on the selected row's name:
        // classMarkers[1] gives an alternate caption and classMarkers[0] no left key at all.
        if (GameCanvas.instance.cardCounts[0] > 0) {
            if (GameCanvas.instance.itemNames2[GameCanvas.instance.cursorPos].equals(GameStrings.classMarkers[1])) {
                okLabel = "Польский";
            } else if (GameCanvas.instance.itemNames2[GameCanvas.instance.cursorPos].equals(GameStrings.classMarkers[0])) {
                okLabel = null;
            } else if (GameCanvas.instance.cursorPos != 0) {
                okLabel = "ОК";
            }
        }
        boolean scrolled = false;
        // When the backpack overlay reports a visible cursor the left key shows the up-arrow
        // caption instead.
        if (GameCanvas.inDetail) {
            scrolled = drawBackpackGrid(screenHeight - 140);
        }
        drawBottomButtons(scrolled ? "/\\" : okLabel, "Х");
    }

    /**
     * Equipment upgrade: a slot row, a price, two option buttons and a description; cursorPos 0 is
     * the slot and 1 and 2 the buttons.
     */
    public final void drawEquipmentScreen() {
        drawDialogFrame("Современное оборудование");
        int y = contentTop;
        if (GameCanvas.instance.cursorPos == 0) {
            drawSmallButton(8, y - 2 + GameCanvas.instance.cursorPos * 23, screenWidth - 20);
        }
        GameCanvas.instance.drawSlotText(0, GameStrings.footerTexts[0], 10, y, 23, 0, "");
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                drawHeaderIcon(10, y);
                GameCanvas.instance.drawSlotText(i, GameStrings.footerTexts[i], 10, y + i * 23, 23, 0, "");
            } else if (GameCanvas.instance.cursorPos != 2) {
                // With cursorPos 2 the first two rows show itemNames2[4]; otherwise each row shows
                // its own name or the fallback footer text.
                drawTextAt(GameCanvas.instance.itemNames2[i] != null && !GameCanvas.instance.itemNames2[i].equals("") ? GameCanvas.instance.itemNames2[i] : GameStrings.footerTexts[i], 20, y + i * 23, 0);
            } else if (GameCanvas.instance.cursorPos == 2 && i < 2) {
                drawTextAt(GameCanvas.instance.itemNames2[i] != null && !GameCanvas.instance.itemNames2[4].equals("") ? GameCanvas.instance.itemNames2[4] : GameStrings.footerTexts[i], 20, y + i * 23, 0);
            }
            // Only the slot row (i = 0) has a hotspot in this loop.
            if (i == 0 && GameCanvas.checkHotspot(10, (i == 2 ? y + 46 : y) + i * 23, 18, 18)) {
                if (GameCanvas.instance.cursorPos == i) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    GameCanvas.instance.cursorPos = (byte) i;
                }
            }
        }
        y += 93;
        BaseScreen.drawOutlinedText(new StringBuffer().append(GameStrings.priceLabels[1]).append(GameCanvas.instance.upgradePrice).toString(), 10, y, 16777215, 0, 0);
        y += 23;
        boolean advancedSelected = false;
        if (GameCanvas.instance.cursorPos == 1) {
            advancedSelected = true;
        }
        drawHighlightLabel("Продвинутый", 30, y, advancedSelected);
        // The first button's hit box is sized from its caption length at charWidth per character
        // plus 16.
        if (GameCanvas.checkHotspot(10, y, "Продвинутый".length() * GameCanvas.charWidth + 16,
                GameCanvas.charHeight + 5)) {
            if (GameCanvas.instance.cursorPos != 1) {
                GameCanvas.instance.cursorPos = 1;
            } else {
                GameCanvas.pendingMenuAction = 131072;
            }
        }
        boolean refineSelected = false;
        if (GameCanvas.instance.cursorPos == 2) {
            refineSelected = true;
        }
        drawHighlightLabel("Уточнение душу", 130, y, refineSelected);
        y += 33;
        drawPanel(12, y, GameCanvas.canvasWidth - 24, screenHeight - y - footerHeight, true);
        // The description comes from itemNames2[5] or [6] depending on the cursor, falling back to
        // itemDescriptions when empty.
        drawLines(PathFinder.wrapText(GameCanvas.instance.cursorPos != 2
                        ? GameCanvas.instance.itemNames2[5] != null && !GameCanvas.instance.itemNames2[5].equals("") ? GameCanvas.instance.itemNames2[5] : GameStrings.itemDescriptions[0]
                        : GameCanvas.instance.itemNames2[6] != null && !GameCanvas.instance.itemNames2[6].equals("") ? GameCanvas.instance.itemNames2[6] : GameStrings.itemDescriptions[1],
                        GameCanvas.canvasWidth - 37),
                20, y + 5, (screenHeight - y - 5) / GameCanvas.charHeight, 0);
        drawBottomButtons(GameCanvas.instance.cursorPos == 0 ? "ОК" : "ОК", "Х");
        if (GameCanvas.inDetail) {
            drawBackpackGrid(y - 10);
        }
    }

    public final void drawTransferScreen() {
        int y = drawDialogFrame("Перенос");
        if (GameCanvas.instance.cursorPos < 2) {
            drawFrame(8, y - 2 + GameCanvas.instance.cursorPos * 25, screenWidth - 20, 21);
        }
        for (int i = 0; i < 4; i++) {
            GameCanvas.instance.drawSlotText(i, GameStrings.itemTags[i], 10, y + i * 25, 25, 0, "");
            // Rows 0..2 use select-then-confirm; the hotspot y is y + i * 25, with 50 more for row
            // 2.
            if (i < 3 && GameCanvas.checkHotspot(10, (i == 2 ? y + 50 : y) + i * 25, 18, 18) && !GameCanvas.inDetail) {
                if (GameCanvas.instance.cursorPos == i) {
                    GameCanvas.pendingMenuAction = 131072;
                } else {
                    GameCanvas.instance.cursorPos = (byte) i;
                }
            }
        }
        y += 100;
        boolean selectedFilter = false;
        if (GameCanvas.instance.cursorPos == 2) {
            selectedFilter = true;
        }
        drawHighlightLabel("ОК", 30, y, selectedFilter);
        y += 25;
        drawString(new StringBuffer().append("Цена:").append(GameCanvas.instance.upgradePrice).toString(), 14, y, 20, 0);
        y += 25;
        drawString(new StringBuffer().append("+").append(GameCanvas.instance.bagCount).toString(), 14, y, 20, 0);
        y += 25;
        drawPanel(12, y, GameCanvas.canvasWidth - 24, screenHeight - y - footerHeight, true);
        drawWrappedLines(GameStrings.itemLabels[GameCanvas.instance.cursorPos], 20, y + 5, (screenHeight - y - 5) / GameCanvas.charHeight, 0);
        GameCanvas.canvasGraphics.setColor(0);
        drawBottomButtons(GameCanvas.instance.cursorPos == 2 ? "ОК" : "ОК", "Х");
        if (GameCanvas.inDetail) {
            drawBackpackGrid(y - 10);
        }
    }

    /**
     * Draws the "Крюк Набор" window, the auto-hunt settings.
     */
    public final void drawAutoHuntPanel() {
        // menu.selectedIndex is shared: slot s is selected when it equals s, and list row idx when
        // it equals idx + 4, so touching list row 2 sets it to 6.
        MenuHelper menu = GameCanvas.instance.huntMenu;

        if (GameCanvas.instance.pickKind > 0) {
            drawItemDetail();
            return;
        }
        drawBottomBarLine("Крюк Набор");
        drawPanel(0, 20, GameCanvas.screenWidth, (GameCanvas.canvasHeight - 45), false);
        GameCanvas.canvasGraphics.setColor(0);
        BaseScreen.drawStringAnchored(GameStrings.autoHuntTexts[0], 10, 25, 20, 0x0);
        int topY = 25 + GameCanvas.charWidth + 3;

        // Slots sit 23 pixels apart; a filled selected slot shows its name 23 pixels above.
        for (byte slot = 0; slot < menu.slotCounts.length; slot++) {
            BaseScreen.drawSlot(15 + slot * 23, topY);
            if (GameCanvas.instance.huntMenu.slotCounts != null && menu.slotCounts[slot] > 0) {
                BaseScreen.drawIcon(15 + slot * 23 + 1, topY + 1, 4, menu.slotIcons[slot], 20);
                if (slot == menu.selectedIndex) {
                    drawTextRow(15 + slot * 23 + 2, topY - 23, String.valueOf(menu.slotNames[menu.selectedIndex]), 20);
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
        // Visible rows fill the canvas below the slots to 40 pixels above the bottom.
        menu.visibleRows = (byte) ((GameCanvas.canvasHeight - listStartY - 40) / BaseScreen.lineHeight);
        drawScrollBar(GameCanvas.screenWidth - 15, listStartY, (GameCanvas.canvasHeight - 65) - 43,
                (menu.selectedIndex - 5) < 0 ? 0 : menu.selectedIndex - 5, menu.rowCount - 5);

        for (int idx = menu.scrollTop; idx < menu.scrollTop + menu.visibleRows; idx++) {
            String label;
            int rowIndex = idx;
            MenuHelper labelMenu = menu;

            // List layout: row 0 is a heading, rows 1..n the target names, row n + 1 a second
            // heading, then option rows up to rowCount - 6; with 3 targets the options start at
            // row 5.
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
                    // Target rows show an on or off value from targetEnabled; option rows show
                    // choiceLabelStrings at that option's current choice; headings have no value
                    // and are drawn plain.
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
        // The left caption depends on whether selectedIndex is below 5.
        drawBottomButtons((menu.selectedIndex < 5) ? "/\\" : "Крюк", "Выход");
        if (menu.showHint) {
            // The hint blinks: its second part is left out on frames divisible by 10.
            GameCanvas.instance.showInfo(menu.getDescription(menu.selectedIndex - 4) + "/n    " +
                    ((GameCanvas.frameCounter % 10 != 0) ? ("|01" +
                            GameStrings.autoHuntTexts[1]) : ""), true);
        }
        BaseScreen.textOutlineColor = 16777215;
        drawBorderedString(GameStrings.autoHuntTexts[2], GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 2, 33, 16711680);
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
            // The progress fill scales to viewWidth - 14 and is capped there; on a 240-pixel view
            // at 3 of 4 it is 169.
            if ((i = (BaseScreen.viewWidth - 14) * GameCanvas.animationPlayer.progress / GameCanvas.animationPlayer.progressMax) > BaseScreen.viewWidth -
                    14) {
                i = BaseScreen.viewWidth - 14;
            }
            graphics.fillRect(7, BaseScreen.viewHeight - 7, i, 3);
        }
        byte slotOffset;
        Image image;
        int buttonY = BaseScreen.viewHeight - 30;
        // A nonzero options[0] shows the second shortcut row, indexes 8..15.
        slotOffset = (byte) ((Settings.options[0] != 0) ? 8 : 0);
        image = GameCanvas.getIconImage(41);
        for (int slot = 0; slot < 8; slot++) {
            BaseScreen.drawBox(15 + slot * 25 - 3, buttonY - 3, BaseScreen.iconSize + 3, BaseScreen.iconSize + 3);
            // A touch on a slot while pointerState is 4 posts that slot's digit key code.
            if (GameCanvas.isTouched(15 + slot * 25 - 3, buttonY - 3, BaseScreen.iconSize + 3,
                    BaseScreen.iconSize + 3) &&
                    GameCanvas.pointerState == 4) {
                GameCanvas.pendingMenuAction = GameMenu.digitKeys[slot];
            }
            if (GameCanvas.instance.keyItemIds[slotOffset + slot] > 0) {
                if (GameCanvas.instance.keyTypes[slotOffset + slot] == -1) {
                    try {
                        BaseScreen.drawIcon(15 + slot * 25, buttonY - 1, 0,
                                GameStrings.shortcutIcons[GameCanvas.instance.keyIcons[slotOffset + slot]], 20);
                    } catch (Exception e) {
                    }
                } else {
                    BaseScreen.drawIcon(15 + slot * 25, buttonY, GameCanvas.instance.keyTypes[slotOffset + slot],
                            GameCanvas.instance.keyIcons[slotOffset + slot], 20);
                }
                // The cooldown overlay is drawn only when both the cooldown and its maximum are
                // positive.
                if (GameCanvas.instance.keyCooldowns[slotOffset + slot] > 0 &&
                        GameCanvas.instance.keyMaxValues[slotOffset + slot] > 0) {
                    GameCanvas.instance.drawCooldown(graphics, 15 + slot * 25 - 1, buttonY - 1,
                            GameCanvas.instance.keyCooldowns[slotOffset + slot],
                            GameCanvas.instance.keyMaxValues[slotOffset + slot]);
                }
                if (GameCanvas.instance.keyTypes[slotOffset + slot] != 4 &&
                        GameCanvas.instance.keyTypes[slotOffset + slot] != -1) {
                    Image image1 = GameCanvas.getIconImage(40);

                    GraphicsUtil.drawFrame(graphics, image1,
                            GameCanvas.instance.keyLevels[slotOffset + slot],
                            15 + slot * 25 + BaseScreen.iconSize - 2,
                            buttonY + BaseScreen.iconSize - 1,
                            image1.getWidth() / 10, 40);
                }
            }
            GraphicsUtil.drawFrame(graphics, image, slot + 1, 15 + slot * 25 + BaseScreen.iconSize / 2,
                    buttonY - 4,
                    image.getWidth() / 10, 33);
        }

        Image image1 = GameCanvas.getIconImage(61);

        GraphicsUtil.drawImage(graphics, image1, BaseScreen.viewWidth - 25, BaseScreen.viewHeight - 35, 20);
        GraphicsUtil.drawFrame(graphics, image, 9, BaseScreen.viewWidth - 18, BaseScreen.viewHeight - 26,
                image.getWidth() / 10, 17);
        // The button at the bottom-right corner posts 1024.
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
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.currentIndex, contentStartY);
            if (!lay.subMenuOpen) {
                lay.host.currentIndex = nextTab;
            }
            contentStartY += BaseScreen.tabBarHeight;
        }
        int availableHeight;
        // bottomEdge is how many lines fit: available height divided by charHeight + 2.
        int bottomEdge = (availableHeight = GameCanvas.canvasHeight - contentStartY - BaseScreen.softkeyBarHeight)
                / (GameCanvas.charHeight + 2);

        int visibleStart = (lay.wrappedLines.length > bottomEdge) ? bottomEdge : lay.wrappedLines.length;

        // pageCount is the number of possible start lines, overflow + 1: 20 lines with 12 fitting
        // give 9, so cursorIndex must stay below it.
        lay.pageCount = (byte) ((lay.wrappedLines.length > bottomEdge) ?
                ((lay.wrappedLines.length - bottomEdge) + 1) : 1);
        int baseY = GameCanvas.charHeight + 2;
        int color = 0;

        for (int line = 0; line < visibleStart; line++) {
            byte textHeight = GameCanvas.charHeight;

            BaseScreen.drawString(lay.wrappedLines[lay.cursorIndex + line], 15, contentStartY + line *
                    baseY, color);
            // The graphics colour after each line is passed into the next, so a colour set inside
            // one line carries on.
            color = GameCanvas.canvasGraphics.getColor();
        }
        drawScrollBar(GameCanvas.screenWidth - 15, contentStartY, availableHeight, lay.cursorIndex,
                lay.pageCount);
        lay.updateSoftKeys(true);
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

        // The close caption appears unless showTimer is set while action is empty.
        drawDialog(panelY, panelWidth, 200, lay.title, !showTimer ||
                ((lay.action != null) && !lay.action.equals("")));
        // The dialog is closed and nothing more drawn when labels are missing, or an NPC is
        // required but none are loaded.
        if ((showStep && GameCanvas.npcs == null) || lay.labels == null) {
            GameCanvas.instance.closeDialog();
            return;
        }
        if (showStep && lay.pageIndex >= 0 && lay.pageIndex <
                GameCanvas.npcs.length) {
            Npc npc;

            (npc = GameCanvas.npcs[lay.pageIndex]).drawNpc(panelX + 30, panelY + 60);
        } else {
            // Without an NPC picture the text shifts 40 pixels left.
            panelX -= 40;
        }
        // Labels are paged three at a time, with cursorIndex as the page: 7 labels give 3 pages.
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
            // The option list shows 70 / (charHeight + 2) rows and scrolls so the selection
            // becomes the last visible row once it passes them.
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
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.currentIndex, BaseScreen.tabBarY);
            if (!lay.subMenuOpen) {
                lay.host.currentIndex = nextTab;
            }
        }
        int availableHeight = GameCanvas.canvasHeight - BaseScreen.softkeyBarHeight - baseY;

        // When the item under the cursor has a description it is shown in a panel on the lower
        // half and the list height shrinks by that panel; focusedItem stays set to that item.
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

        // maxVisible is capped at the item count; otherwise itemGap scrolls the window so the
        // cursor is the last visible row.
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

            // On ranking screens the entry whose extracted label equals Settings.lastSelection
            // gets rankingTexts[1] appended to that label.
            if (lay.title.startsWith(GameStrings.rankingTexts[0]) && lay.extractLabel(item.label).equals(Settings.lastSelection)) {
                title = Geometry.replaceAll(title, lay.extractLabel(item.label), new StringBuffer().append(lay.extractLabel(item.label)).append(GameStrings.rankingTexts[1]).toString());
            }
            lay.drawTabbedText(graphics, title, 20, baseY, 0);
            if (!lay.subMenuOpen && GameCanvas.isTouched(20, baseY, panelWidth - 10,
                    BaseScreen.lineHeight) && lay.cursorIndex !=
                    index + itemGap) {
                lay.cursorIndex = (byte) (index + itemGap);
            }
            baseY += BaseScreen.lineHeight;
            index++;
        }
        lay.updateSoftKeys(true);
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
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.currentIndex, topY);

            if (!lay.subMenuOpen) {
                lay.host.currentIndex = nextTab;
            }
            topY += BaseScreen.tabBarHeight;
        }
        if (!lay.text.equals("")) {
            topY += 10;
            BaseScreen.drawStringAnchored(lay.text, 10, topY, 20, 0);
            topY += BaseScreen.lineHeight;
        }
        drawPanel(12, GameCanvas.canvasHeight / 2,
                GameCanvas.screenWidth - 24,
                GameCanvas.canvasHeight / 2 - 29, true);
        GameCanvas.canvasGraphics.setClip(10, 0, GameCanvas.screenWidth - 20,
                GameCanvas.canvasHeight);

        // Rows that fit the upper half; startY puts half the leftover pixels above the first row.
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
            // While a submenu is open, an action posted by the highlight bar is cancelled.
            if (lay.subMenuOpen) {
                GameCanvas.pendingMenuAction = 0;
            }
        }

        for (int row = 0; row < displayCount; row++) {
            ListItem item;
            int textWidth = PathFinder.measureText((item = (ListItem)
                    lay.subItems.elementAt(row + scrollStart)
            ).label);

            // A selected label wider than the row scrolls: scrollOffset rises one per frame and
            // wraps to -10 past textWidth - useHeight / 2, and negative values draw unshifted, so
            // it pauses 10 frames at the start.
            if (row + scrollStart == lay.cursorIndex && textWidth > useHeight - 15) {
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
            // The selected item's description is written into the lower panel.
            if (row + scrollStart == lay.cursorIndex) {
                BaseScreen.drawWrappedString(item.description, 27,
                        GameCanvas.canvasHeight / 2 + 6,
                        (GameCanvas.canvasHeight / 2 - 30) /
                        GameCanvas.charHeight,
                        BaseScreen.highlightColor);
            }
            // Touching the selected row posts 262144; touching another row selects it.
            if (!lay.subMenuOpen && GameCanvas.isTouched(12, ((row > windowRows - 1) ? (windowRows - 1) : row) * itemHeight + startY - 2, useHeight - 16, itemHeight)) {
                if (lay.cursorIndex == row + scrollStart) {
                    GameCanvas.pendingMenuAction = 262144;
                } else {
                    lay.cursorIndex = (byte) (row + scrollStart);
                }
            }
        }
        GameCanvas.canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);
        drawScrollBar(GameCanvas.screenWidth - 20, startY, GameCanvas.canvasHeight / 2 - startY -
                5,
                lay.cursorIndex - windowRows + 1,
                totalItems - windowRows + 1);
        lay.updateSoftKeys(true);
        if (GameCanvas.inDetail) {
            int useHeight2 = 120;

            drawBackpackSlots(useHeight2, 0, false);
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

        // For certain captions or titles a badge sized to the title is drawn at the top right.
        if (s1.trim().startsWith("Список продуктов") ||
                lay.title.trim().startsWith("Я повесил на продажу") ||
                lay.title.trim().startsWith("Мой аукцион предметы")) {
            int secondWidth = PathFinder.measureText(lay.title);

            drawTitleBadge(true, GameCanvas.screenWidth - secondWidth - 30, 2, secondWidth);
        }
        if (lay.labels != null) {
            byte nextTab = (byte) drawTabBar(lay.labels, lay.host.currentIndex, BaseScreen.tabBarY);
            if (!lay.subMenuOpen) {
                lay.host.currentIndex = nextTab;
            }
        }
        if (!lay.text.equals("")) {
            String caption = lay.text;
            byte captionLineHeight = BaseScreen.lineHeight;
            int captionColor = 0;
            int captionLines = 4;
            byte wrapLineHeight = captionLineHeight;
            int captionY = topY + 2;
            int captionX = 20;
            String captionText = caption;
            // The caption is wrapped to the screen width less 40 and at most 4 lines; topY moves
            // down by the lines drawn.
            topY += BaseScreen.drawTextBlock(PathFinder.wrapText(caption, GameCanvas.screenWidth - 40), 20, captionY, wrapLineHeight, 4,
                    captionColor) *
                    BaseScreen.lineHeight;
        }
        GameCanvas.canvasGraphics.setClip(20, topY - 4, useHeight - 10, GameCanvas.canvasHeight);

        // Rows fit between topY and 28 pixels above the canvas bottom.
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
            // Long selected labels scroll as in drawScrollList, clipped to the row.
            if (row + scrollStart == lay.cursorIndex && textWidth > useHeight - 35) {
                if (++lay.scrollOffset > textWidth - useHeight / 2) {
                    lay.scrollOffset = -10;
                }
                BaseScreen.drawString(item.label, 40 - ((lay.scrollOffset > 0) ? lay.scrollOffset : 0), row * BaseScreen.lineHeight + topY + 4, 0);
            } else {
                BaseScreen.drawString(item.label, 40, row * BaseScreen.lineHeight + topY + 4, 0);
            }
            GameCanvas.canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.canvasHeight);

            // Touching another row selects it; touching the selected row posts 131072.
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
        lay.updateSoftKeys(true);
    }

    /**
     * Draws the list followed by the last item's text in a wrapped panel.
     */
    public final void drawWrappedText(MenuScreen2 lay) {
        // subItems must be non-empty, since lastElement throws on an empty Vector; the last item's
        // label is wrapped into the lower panel and scrolled by pageIndex, and pageCount comes
        // back from drawScrolledText.
        drawBottomBarLine(lay.title);
        boolean refreshFlag = drawSlotGrid(lay, true);
        ListItem item = (ListItem) lay.subItems.lastElement();

        drawPanel(3, 150, GameCanvas.screenWidth - 6 - 1,
                GameCanvas.canvasHeight - 150 - BaseScreen.softkeyBarHeight, true);
        String[] arr = PathFinder.wrapText(item.label, GameCanvas.screenWidth - 30);
        int useWidth = GameCanvas.screenWidth;

        lay.pageCount = BaseScreen.drawScrolledText(20, 158,
                GameCanvas.canvasHeight - 150 - 10 - BaseScreen.softkeyBarHeight, arr, lay.pageIndex,
                0);
        lay.updateSoftKeys(refreshFlag);
    }

    /**
     * Draws the option-grid panel with an optional list.
     *
     * @param gameState screen mode; 26 and 19 change the layout
     */
    public final void drawOptionsList(MenuScreen2 lay, int gameState) {
        int shownLines = 5;
        int topY = drawBottomBarLine(GameStrings.optionsListTexts[0]);
        if (gameState == 26) {
            // On screen 26 savedIndex counts down by 1 every 12 frames; when it is 1 at a step and
            // input is not locked, 131072 is posted, so the list confirms itself as the count runs
            // out.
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
            // The title gets the remaining count in brackets while it is positive.
            drawBottomBarLine(new StringBuffer().append(lay.title).append(lay.savedIndex <= 0 ? "" : new StringBuffer().append("(").append(lay.savedIndex).append("Второй").append(")").toString()).toString());
            if (lay.wrappedLines != null) {
                BaseScreen.drawLines(lay.wrappedLines, 10, topY, 5, 0);
            }
            if (!lay.leftAction.equals("")) {
                BaseScreen.drawHint(GameStrings.optionsListTexts[1],
                        GameCanvas.screenWidth / 2,
                        GameCanvas.canvasHeight - BaseScreen.softkeyBarHeight + 5, 33);
            }
        } else if (lay.labels != null) {
            // Labels are paged five at a time with cursorIndex as the page.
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
        // listRows is how many text rows fit from here to 24 pixels above the bottom.
        listRows = (byte) ((GameCanvas.canvasHeight - 24 - topY) / (GameCanvas.charHeight + 2));
        if (gameState == 26 || lay.wrappedLines == null) {
            topY += 10;
        } else {
            // Wrapped lines are drawn from pageIndex on, and shownLines counts them against
            // listRows.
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
                // When everything fits, or on screen 26, the item at pageIndex is framed;
                // otherwise the framed index is lineCount - pageIndex - (listRows - 1).
                int highlighted = lineCount - lay.pageIndex - (listRows - 1);
                if (gameState == 26 || lineCount + size <= listRows) {
                    highlighted = lay.pageIndex;
                }
                if (index == highlighted) {
                    drawFrame(10, topY - 2, GameCanvas.screenWidth - 30, GameCanvas.charHeight + 2);
                }
                BaseScreen.drawString(item.label, 10, topY, 0);
                // Touching an item sets pageIndex to it, plus 1 when the list scrolls, and posts
                // 131072.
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
        // The scroll bar gets overflow + 1 positions, which drawScrollBar raises to 1 when
        // everything fits.
        int total = lay.wrappedLines.length + size;
        int overflow;
        if (total > listRows) {
            overflow = total - listRows;
        } else {
            overflow = -1;
        }
        drawScrollBar(scrollX, 170, 110, lay.pageIndex, overflow + 1);
        lay.updateSoftKeys(true);
        // Screen 19 adds a hint at the bottom when there are items.
        if (gameState == 19 && lay.subItems.size() > 0) {
            BaseScreen.drawStringAnchored(GameStrings.optionsListTexts[2], GameCanvas.screenWidth / 2, GameCanvas.canvasHeight - 2, 33, 0);
        }
    }

    public int panelMargin = 40;

    /**
     * Bag: title with used over total slots, the 12-slot equipment grid with stats, then bag items
     * from subItems index 12 with cursor rows starting at 3.
     */
    public final void drawInventory(MenuScreen2 panel) {
        drawDialogFrame(GameCanvas.resetTextBuffer().append("\u0420\u044e\u043a\u0437\u0430\u043a").append("(").append(panel.usedSlots).append("/").append(panel.totalSlots)
                .append(")").toString());
        drawSlotGrid(panel, false);
        drawPagedItems(panel, 12, 180, 3, true);
        panel.updateSoftKeys(true);
    }

    private boolean drawSlotGrid(MenuScreen2 panel, boolean previewOnly) {
        ListItem item = null;
        int top = BaseScreen.topMargin + 5;
        for (byte row = 0; row < 3; row++) {
            for (byte column = 0; column < 4; column++) {
                // Columns 0 and 1 sit at x 16 and 39, columns 2 and 3 at 16 + 44 + 115 + 7 = 182
                // and 205, leaving room for the preview between.
                int x = 16 + (column >= 2 ? 44 + (5 + (column - 2)) * 23 + 7 : column * 23);
                int y = top + row * 38;
                BaseScreen.drawSlotFrame(x, y);
                int index;
                // the fourth column holds slots 9..11, the first three columns fill rows of three
                if ((index = column == 3 ? row + 9 : column + row * 3) < panel.subItems.size()) {
                    item = (ListItem) panel.subItems.elementAt(index);
                } else {
                    item = null;
                }
                // Touching a cell sets columnIndex and cursorIndex to it and resets cursorTimer
                // and the tooltip scroll.
                if (!panel.subMenuOpen && GameCanvas.checkHotspot(x, y, 18, 18) && (panel.columnIndex != column || panel.cursorIndex != row)) {
                    panel.columnIndex = column;
                    panel.cursorIndex = row;
                    GameCanvas.cursorTimer = 30;
                    GameCanvas.tooltipOffset = 0;
                    GameCanvas.tooltipTick = 0;
                }
                if (item != null && !item.action.equals("")) {
                    BaseScreen.drawItemIcon(x, y, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.bound, item.level);
                }
            }
        }
        // previewOnly leaves out the level and the two bars.
        if (previewOnly) {
            GameCanvas.instance.drawPlayerPreview(120, top + 40 + GameCanvas.animationPlayer.previewOffset, true);
        } else {
            GameCanvas.instance.drawPlayerPreview(120, top + 40 + GameCanvas.animationPlayer.previewOffset, true);
            BaseScreen.drawOutlinedText(new StringBuffer().append("LV").append(GameCanvas.animationPlayer.level).toString(), 109, top, 16777215, 0, 20);
            drawProgressBar(20, top + 120, GameCanvas.screenWidth / 2 - 40, GameCanvas.animationPlayer.hp, GameCanvas.animationPlayer.maxHp, (byte) 0, true);
            drawProgressBar(GameCanvas.screenWidth / 2 + 20, top + 120, GameCanvas.screenWidth / 2 - 40, GameCanvas.animationPlayer.mp, GameCanvas.animationPlayer.maxMp, (byte) 1, true);
        }
        // cursorIndex below 3 means the cursor is in this grid; rows 3 and up belong to
        // drawPagedItems.
        if (panel.cursorIndex < 3) {
            int x = 16 + (panel.columnIndex >= 2 ? 44 + (5 + (panel.columnIndex - 2)) * 23 + 7 : 23 * panel.columnIndex);
            int y = top + 38 * panel.cursorIndex;
            drawCursor(x, y);
            int index = panel.columnIndex == 3 ? 9 + panel.cursorIndex : panel.columnIndex + panel.cursorIndex * 3;
            if ((item = index < panel.subItems.size() ? (ListItem) panel.subItems.elementAt(index) : null) != null && !item.label.equals("")) {
                GameCanvas.instance.setFloatingText(item.label, x + 9, y);
            }
        }
        // Returns true when item has an action: after the cursor block it is the item under the
        // cursor, otherwise the last grid cell looked at.
        if (item != null && !item.action.equals("")) {
            return true;
        }
        return false;
    }

    private boolean drawPagedItems(MenuScreen2 panel, int firstIndex, int top, int firstRow, boolean interactive) {
        // firstRow is the cursorIndex of this grid's first row and firstIndex the subItems index
        // of its first slot.
        int row = panel.cursorIndex - firstRow;
        boolean hasTooltip = false;
        // Rows are ceil(totalSlots / columnCount), at most 3 visible; scroll keeps the cursor on
        // the last visible row, so 5 rows with the cursor on row 4 give scroll 2.
        int rowCount = panel.totalSlots / columnCount + (panel.totalSlots % columnCount > 0 ? 1 : 0);
        int totalRows = rowCount;
        int visibleRows = rowCount;
        if (rowCount > 3) {
            visibleRows = 3;
        }
        int scroll = row >= visibleRows ? row - visibleRows + 1 : 0;
        // A cursor one row past the last steps the scroll back by one.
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
                    ListItem item = (ListItem) panel.subItems.elementAt(index);
                    int count = 0;
                    if (!item.label.equals("")) {
                        count = item.count;
                    }
                    BaseScreen.drawSlotFrame(left + c * 23, top + r * 23);
                    // When the cursor is already below the window, touching row r moves it by r -
                    // (visibleRows - 1); otherwise it becomes firstRow + r.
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
                        BaseScreen.drawItemIcon(left + c * 23, top + r * 23, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.bound, item.level);
                        // in panels of type 21 the items listed in levelRequirement show no count
                        if (panel.type == 21 && firstIndex == 0) {
                            for (int k = 0; k < panel.savedSelection.length; k++) {
                                if (panel.savedSelection[k] == index) {
                                    count = 0;
                                }
                            }
                        }
                        if (item.action.length() != 0) {
                            // The id is action up to its first character with code 38, or all of
                            // it; counts are drawn only for ids 1..29999, and a non-numeric action
                            // throws NumberFormatException.
                            int id = Integer.parseInt(item.action.indexOf(38) > 0
                                    ? item.action.substring(0, item.action.indexOf(38)) : item.action);
                            if (count > 0 && id < 30000 && id > 0) {
                                Image digits = GameCanvas.getIconImage(40);
                                GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, count, left + c * 23 + 18 - 2, top + r * 23 + 18 - 2,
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
            ListItem item;
            if ((index = firstIndex + panel.columnIndex + row * columnCount) < panel.subItems.size() && !(item = (ListItem) panel.subItems.elementAt(index)).label.equals("")) {
                hasTooltip = true;
                GameCanvas.instance.setFloatingText(item.label, cursorX + 9, cursorY);
            }
        }
        return hasTooltip;
    }

    public final void drawItemList(MenuScreen2 panel, int x, int y) {
        // An empty list sets the plain soft keys and closes the submenu.
        if (panel.visibleItems.size() <= 0) {
            setSoftKeys("\u041e\u041a", "\u0425");
            panel.subMenuOpen = false;
            return;
        }
        setSoftKeys("/\\", "\u0425");
        y -= 40;
        drawPanel(0, y, panel.menuWidth + 10, panel.menuHeight + 6, false);
        // Lines are centred vertically in the menu panel.
        int lineY = y + (panel.menuHeight + 6 - panel.visibleItems.size() * GameCanvas.charHeight) / 2;
        drawSelectionBar(9, lineY + panel.selectedIndex * GameCanvas.charHeight - 3, panel.menuWidth - 8);
        for (int k = 0; k < panel.visibleItems.size(); k++) {
            String text = ((ListItem) panel.visibleItems.elementAt(k)).label;
            int color = k == panel.selectedIndex ? BaseScreen.highlightColor : 0;
            // The glyph font is used when enabled and loaded; otherwise plain Graphics.drawString
            // with the row colour.
            if (GameCanvas.useGlyphFont && GameCanvas.instance.glyphFont != null) {
                GameCanvas.instance.glyphFont.drawString(GameCanvas.canvasGraphics, text, 18, lineY, color, 1, 20);
            } else {
                GameCanvas.canvasGraphics.setColor(color);
                GameCanvas.canvasGraphics.drawString(text, 18, lineY, 20);
            }
            if (GameCanvas.checkHotspot(0, lineY, panel.menuWidth, GameCanvas.charHeight + 2)) {
                if (panel.selectedIndex != k) {
                    panel.selectedIndex = (byte) k;
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }
            lineY += GameCanvas.charHeight;
        }
    }

    public final void drawChatList() {
        int y = drawListHeader("\u0427\u0430\u0442", null, true, true);
        int tab = drawTabBar(GameStrings.chatTabs, GameCanvas.instance.chatPanel.tab, BaseScreen.topMargin);
        GameCanvas.applyFontSize(false);
        // The tab bar's result is stored unless input is locked.
        if (!GameCanvas.inputLocked) {
            GameCanvas.instance.chatPanel.tab = tab;
        }
        int listHeight;
        // Visible rows are the list height over lineHeight; the window scrolls so the cursor is
        // the last row.
        int visibleCount = (listHeight = GameCanvas.canvasHeight - BaseScreen.softKeyHeight - y - 18) / BaseScreen.lineHeight;
        int size = GameCanvas.instance.chatPanel.tabs[GameCanvas.instance.chatPanel.tab].size();
        int first = 0;
        if (visibleCount >= size) {
            visibleCount = size;
        } else if (GameCanvas.instance.chatPanel.cursor > visibleCount - 1) {
            first = GameCanvas.instance.chatPanel.cursor - visibleCount + 1;
        }
        // the selected message shows up to three lines, so scroll further to keep it visible
        if (GameCanvas.instance.chatPanel.cursor > visibleCount / 2 && GameCanvas.instance.chatPanel.cursor < size) {
            int lineCount = Math.min(3, ((ChatMessage) GameCanvas.instance.chatPanel.tabs[GameCanvas.instance.chatPanel.tab].elementAt(GameCanvas.instance.chatPanel.cursor)).lines.length);
            int overflow;
            // overflow is how far the up-to-three-line box pushes past the list: lineHeight 18,
            // charHeight 16, 3 lines, 8 rows and a 150-pixel list give 52 + 144 - 150 = 46, so
            // first advances 2 rows, but never past the cursor.
            if ((overflow = GameCanvas.charHeight * lineCount + 4 + visibleCount * BaseScreen.lineHeight - listHeight) > 0) {
                first += overflow / BaseScreen.lineHeight;
            }
            if (first > GameCanvas.instance.chatPanel.cursor) {
                first = GameCanvas.instance.chatPanel.cursor;
            }
        }
        GameCanvas.instance.hintText = "0\u043a\u043b\u044e\u0447 \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043e\u0442\u0432\u0435\u0442";
        int width = GameCanvas.screenWidth - 36;
        y += 7;
        for (int k = 0; k < visibleCount && y <= GameCanvas.canvasHeight - 60 && k + first < GameCanvas.instance.chatPanel.tabs[GameCanvas.instance.chatPanel.tab].size(); k++) {
            ChatMessage message = (ChatMessage) GameCanvas.instance.chatPanel.tabs[GameCanvas.instance.chatPanel.tab].elementAt(k + first);
            if (k + first == GameCanvas.instance.chatPanel.cursor) {
                // The selected message gets a pulsing box with up to three lines; touching it
                // posts 131072.
                int lineCount = Math.min(3, message.lines.length);
                int boxHeight = GameCanvas.charHeight * lineCount + 4;
                int pulse = GameCanvas.animTick / 3 % 2;
                BaseScreen.fillBox(GameCanvas.canvasGraphics, 18 - pulse - 5, y - 2 - pulse, width + (pulse << 1) + 10, boxHeight + (pulse << 1), 0, 16777215);
                if (GameCanvas.checkHotspot(18 - pulse, y - 2 - pulse, width + (pulse << 1) + 10, boxHeight + (pulse << 1))) {
                    GameCanvas.pendingMenuAction = 131072;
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
                // Unselected messages show the first line, with ... appended when there are more
                // lines.
                if (message.lines.length > 1) {
                    text = new StringBuffer().append(text.substring(0, text.length())).append("...").toString();
                }
                BaseScreen.drawLabel(text, 23, y, 0);
                if (GameCanvas.checkHotspot(18, y, width, BaseScreen.lineHeight)) {
                    if (k + first == GameCanvas.instance.chatPanel.cursor) {
                        GameCanvas.pendingMenuAction = 131072;
                    } else {
                        GameCanvas.instance.chatPanel.cursor = k + first;
                    }
                }
                y += BaseScreen.lineHeight;
            }
        }
        drawScrollBar(GameCanvas.screenWidth - 27, 65, GameCanvas.canvasHeight - 65 - 43, GameCanvas.instance.chatPanel.cursor - visibleCount + 1, GameCanvas.instance.chatPanel.tabs[GameCanvas.instance.chatPanel.tab].size() - visibleCount + 1);
        GameCanvas.applyFontSize(true);
        setSoftKeys("/\\", "\u0425");
    }

    public final void drawChatOverlay() {
        int bottom = GameCanvas.screenHeight - 44;
        // drawPopup returns the y above the chat popup, which the soft keys, input field and
        // bubbles build upward from.
        int y = GameCanvas.instance.chatPanel.drawPopup(0, bottom);
        // On screen 4 in touch mode with no choice menu, soft keys and a centred caption are drawn
        // one soft-key height higher.
        if (GameCanvas.currentScreen == 4 && GameCanvas.isTouchMode() && !GameCanvas.choiceVisible) {
            y -= BaseScreen.softKeyHeight;
            drawSoftKeys(y, "/\\", "\u0421\u043e\u043a\u0440\u0430\u0449\u0435\u043d\u043d\u044b\u0439");
            drawCenteredCaption("\u0427\u0430\u0442", GameCanvas.screenWidth >> 1, y);
        }
        GameCanvas.instance.drawInputField(10, y - GameCanvas.charHeight);
        GameCanvas.instance.chatPanel.drawBubbles(y);
        GameCanvas.instance.setStatusText("\u041f\u043e\u0441\u043b\u0435 \u0431\u0435\u0441\u0435\u0434\u044b");
    }

    public final void drawIconGrid() {
        // Twenty icons: columns = (screenWidth - 30) / 22 and margin centres the leftover, so 240
        // gives 9 columns, margin 11 and 3 rows. chatPanel.tab is the column and cursor the row.
        GameCanvas.instance.chatPanel.columns = (byte) ((GameCanvas.screenWidth - 30) / 22);
        int margin = ((GameCanvas.screenWidth - 30) % 22 + 10) / 2;
        int rowCount = 20 / GameCanvas.instance.chatPanel.columns + (20 % GameCanvas.instance.chatPanel.columns > 0 ? 1 : 0);
        int fitRows = (GameCanvas.canvasHeight - 30) / 22;
        int cursorRow = GameCanvas.instance.chatPanel.cursor;
        int firstRow = 0;
        // Once the cursor row passes the visible rows the grid scrolls so it is the last one.
        if (GameCanvas.instance.chatPanel.cursor >= Math.min(rowCount, fitRows)) {
            firstRow = GameCanvas.instance.chatPanel.cursor - Math.min(rowCount, fitRows) + 1;
            cursorRow = Math.min(rowCount, fitRows) - 1;
        }
        drawPanel(15, 30, GameCanvas.screenWidth - 30, rowCount * 22 + 20, true);
        drawFocusFrame(margin + 15 + GameCanvas.instance.chatPanel.tab * 22, 42 + cursorRow * 22, 15, 15);
        for (int row = 0; row < Math.min(rowCount, fitRows); row++) {
            for (int column = 0; column < GameCanvas.instance.chatPanel.columns; column++) {
                if ((firstRow + row) * GameCanvas.instance.chatPanel.columns + column < 20) {
                    BaseScreen.drawIcon(margin + 15 + column * 22, 42 + row * 22, 3, column + (firstRow + row) * GameCanvas.instance.chatPanel.columns, 20);
                }
                if (GameCanvas.checkHotspot(margin + 15 + column * 22, 42 + row * 22, 15, 15)) {
                    GameCanvas.instance.chatPanel.tab = (byte) column;
                    GameCanvas.instance.chatPanel.cursor = (byte) (firstRow + row);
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
        // An effect id above 0 draws sprite data 9009 + id and lifts the avatar 10 pixels; the
        // right side does the same with previewEffectId, and only the preview's animation is
        // advanced.
        if (GameCanvas.animationPlayer.effectId > 0) {
            leftY -= 10;
            Sprites.drawEffect(GameCanvas.getSpriteData(9009 + GameCanvas.animationPlayer.effectId), leftX, leftY + 3);
        }
        GameCanvas.drawAvatar(leftX, leftY, GameCanvas.instance.previewCanvas, GameCanvas.animationPlayer.appearance);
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
        Sprites.nextFrame(Sprites.models[GameCanvas.instance.previewAppearance[1]], GameCanvas.instance.previewCanvas);
    }

    public final void drawColorPicker() {
        // Swatches sit perRow per row, 22 pixels apart; cursor maps to column cursor % perRow and
        // row cursor / perRow.
        int perRow = (GameCanvas.screenWidth - 60) / 22;
        drawPanel(15, 30, GameCanvas.screenWidth - 30, 108, true);
        for (int k = 0; k < BaseScreen.colorCodes.length; k++) {
            int color = BaseScreen.colorValueOf(BaseScreen.colorCodes[k]);
            GameCanvas.canvasGraphics.setColor(color);
            GameCanvas.canvasGraphics.fillRect(30 + k % perRow * 22, 45 + k / perRow * 22, 18, 18);
        }
        drawFocusFrame(30 + GameCanvas.instance.chatPanel.cursor % perRow * 22 - 1, 45 + GameCanvas.instance.chatPanel.cursor / perRow * 22 - 1, 19, 19);
        setSoftKeys("\u041e\u041a", "\u0425");
    }

    public final void drawChoiceMenu() {
        if (GameCanvas.instance.choices == null) {
            GameCanvas.choiceVisible = false;
            return;
        }
        // No choices hides the menu. Height adds 30 for a title; width is choiceColumns * 10 + 15.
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
            PathFinder.drawPlainText(title, BaseScreen.viewWidth - PathFinder.measureText(title) >> 1, y - (AppResources.titleFont.getHeight() + 4 >> 1) + 2, 20);
            GameCanvas.applyFontSize(true);
            y += AppResources.titleFont.getHeight() + 5;
        }
        for (byte k = 0; k < GameCanvas.instance.choices.length; k++) {
            // The selected row gets a wider panel with handles.
            if (GameCanvas.instance.choiceIndex == k) {
                drawPanel(left + 6, y - (GameCanvas.charHeight >> 1), width - 12, GameCanvas.charHeight + 5, GameCanvas.instance.choiceIndex == k);
            } else {
                drawPanel(left + 12, y - (GameCanvas.charHeight >> 1), width - 24, GameCanvas.charHeight + 5, GameCanvas.instance.choiceIndex == k);
            }
            BaseScreen.drawLabel(GameCanvas.instance.choices[k], GameCanvas.choiceTitle != null ? GraphicsUtil.anchorX(BaseScreen.viewWidth / 2, PathFinder.measureText(GameCanvas.instance.choices[k]), 17) : left + 20, y - (GameCanvas.charHeight >> 1) + 2,
                    GameCanvas.instance.choiceIndex == k ? BaseScreen.highlightColor : 0);
            // Touches select a row, then confirm with 131072.
            if (GameCanvas.checkTouchArea(left + 6, y - (GameCanvas.charHeight >> 1), width - 12, GameCanvas.charHeight + 5, false)) {
                if (GameCanvas.instance.choiceIndex != k) {
                    GameCanvas.instance.choiceIndex = k;
                } else {
                    GameCanvas.pendingMenuAction = 131072;
                }
            }
            y += GameCanvas.charHeight + 8;
        }
        setSoftKeys("\u041e\u041a", "\u0425");
    }

    public final void drawSaleItem(MenuScreen2 panel) {
        drawDialogFrame("\u041f\u0440\u043e\u0434\u0430\u0436\u0430");
        BaseScreen.drawSlotFrame(11, 40);
        // savedSelection[0] is the subItems index of the item for sale, -1 when none; the grid
        // below starts at index 0 with cursor rows from 0.
        if (panel.savedSelection[0] != -1) {
            ListItem item = (ListItem) panel.subItems.elementAt(panel.savedSelection[0]);
            BaseScreen.drawSlotFrame(11, 40);
            drawSaleIcon(11, 40, item.iconSet, item.iconIndex, BaseScreen.colorOf(item.label), item.bound);
            int id = Integer.parseInt(item.action.indexOf(38) > 0 ? item.action.substring(0, item.action.indexOf(38)) : item.action);
            if (panel.host.canvas.showCounts > 0 && id < 30000 && id > 0) {
                Image digits = GameCanvas.getIconImage(40);
                GraphicsUtil.drawDigits(GameCanvas.canvasGraphics, digits, item.count, 31, 59, digits.getWidth() / 10, 40);
            }
            BaseScreen.drawLabel(item.label, 35, 35, 0);
        } else {
            GameCanvas.canvasGraphics.setColor(0);
            BaseScreen.drawShadowText("\u041f\u0440\u0435\u0434\u043c\u0435\u0442", 35, 40, 20, 0);
        }
        drawPagedItems(panel, 0, 100, 0, true);
        panel.updateSoftKeys(true);
    }

    public final void drawDialogLines(MenuScreen2 panel) {
        int y = drawDialogFrame(panel.title);
        if (panel.labels != null) {
            byte tab = (byte) drawTabBar(panel.labels, panel.host.currentIndex, y);
            if (!panel.subMenuOpen) {
                panel.host.currentIndex = tab;
            }
            y += BaseScreen.tabHeight;
        }
        y += 8;
        Object previous = null;
        // Items fit (viewHeight - 80) / (charHeight + 2), capped at the item count, starting from
        // cursorIndex.
        int visibleCount = (BaseScreen.viewHeight - 80) / (GameCanvas.charHeight + 2);
        int size;
        if ((size = panel.subItems.size()) < visibleCount) {
            visibleCount = size;
        }
        // The list is clipped only when not every item fits.
        if (visibleCount != panel.subItems.size()) {
            GameCanvas.canvasGraphics.setClip(0, y, BaseScreen.viewWidth, visibleCount * (GameCanvas.charHeight + 2));
        }
        for (int index = panel.cursorIndex; index < visibleCount + panel.cursorIndex && index < panel.subItems.size(); index++) {
            ListItem item = (ListItem) panel.subItems.elementAt(index);
            int lineTop = y;
            String text;
            int height;
            if ((text = item.label).length() > 0) {
                char kind = text.charAt(0);
                // a line of the form "X:..." picks its layout by the letter X, any other line is plain text
                if (text.length() < 2 || text.charAt(1) != ':') {
                    String[] lines;
                    BaseScreen.drawLines(lines = PathFinder.wrapText(text, GameCanvas.screenWidth - 30), 10, lineTop, (GameCanvas.canvasHeight - 60) / GameCanvas.charHeight, 0);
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
                            // B: lines hold current and max around a separator character and draw
                            // a progress bar 20 pixels tall.
                            drawProgressBar(10, lineTop, GameCanvas.screenWidth - 20, Integer.parseInt(text.substring(2, text.indexOf(47))),
                                    Integer.parseInt(text.substring(text.indexOf(47) + 1)), (byte) 0, true);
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
                        // D: draws a scrolling text box that shrinks to the wrapped text plus 20
                        // when it fits; E: always fills to 30 pixels above the bottom.
                        case 'D':
                            {
                                int boxWidth = GameCanvas.screenWidth - 20;
                                int boxHeight = GameCanvas.canvasHeight - 30 - lineTop;
                                panel.lines = (byte) PathFinder.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16).length;
                                if (boxHeight > panel.lines * GameCanvas.charHeight) {
                                    boxHeight = panel.lines * GameCanvas.charHeight + 20;
                                }
                                drawPanel(10, lineTop, boxWidth, boxHeight, true);
                                panel.lines = BaseScreen.drawScrollText(18, lineTop + 8, boxHeight, PathFinder.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16), panel.cursorIndex, 0);
                                drawScrollBar(GameCanvas.screenWidth - 10 - 10, lineTop + 10, boxHeight - 20, panel.cursorIndex, panel.lines);
                                height = boxHeight + 10;
                                break;
                            }
                        case 'E':
                            {
                                int boxWidth = GameCanvas.screenWidth - 20;
                                int boxHeight = GameCanvas.canvasHeight - 30 - lineTop;
                                panel.lines = (byte) PathFinder.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16).length;
                                drawPanel(10, lineTop, boxWidth, boxHeight, true);
                                panel.lines = BaseScreen.drawScrollText(18, lineTop + 8, boxHeight, PathFinder.wrapText(text.substring(2), GameCanvas.screenWidth - 20 - 16), panel.cursorIndex, 0);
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
        // Titles starting with either scrollableTitles entry get a scroll bar over the items.
        if (panel.title.startsWith(GameStrings.scrollableTitles[0]) || panel.title.startsWith(GameStrings.scrollableTitles[1])) {
            byte scroll = panel.cursorIndex;
            drawScrollBar(BaseScreen.viewWidth - 15, 40, BaseScreen.viewHeight - 40 - 40, scroll, size - visibleCount + 1);
        }
        panel.updateSoftKeys(true);
    }
}
