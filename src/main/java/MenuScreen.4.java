import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

  public int rowHeight = 40;

  public final void drawPanels() {
    int top = drawDialogFrame(GameStrings.tradeTexts[0]);

    // Two panels side by side, each with six item slots.
    for (int side = 0; side < 2; side++) {
      int panelTop = top;

      int left = side == 0 ? 3 : contentWidth / 2 - 5;

      GameCanvas.graphics.setColor(0);

      int statusColor = 0;
      String status = GameStrings.tradeTexts[1];

      if ((side == 0 && GameCanvas.world.readyFlags % 10 == 1)
          || (side == 1 && GameCanvas.world.readyFlags / 10 == 1)) {
        statusColor = highlightColor;
        status = GameStrings.tradeTexts[2];
      }

      GameCanvas.graphics.setColor(statusColor);
      GameCanvas.graphics.drawRect(left + 5, panelTop, contentWidth / 2 - 10, 145);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 2, contentWidth / 2 - 16, 20);
      drawText(side == 0 ? GameCanvas.tradePartner.spriteName
          : GameCanvas.world.playerName, contentWidth / 4 + left, panelTop + 2, 17, 0);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 66, contentWidth / 2 - 16, 20);

      drawText(status, contentWidth / 4 + left, panelTop + 68, 17, statusColor);

      Image firstIcon = GameCanvas.getIcon(0, 10);

      ImageDraw.drawImage(GameCanvas.graphics, firstIcon, left + 12, panelTop + 28, 20);

      Image secondIcon = GameCanvas.getIcon(0, 9);
      ImageDraw.drawImage(GameCanvas.graphics, secondIcon, left + 12, panelTop + 48, 20);

      drawText(GameCanvas.world.tradeAmounts[side] + "", left + 30, panelTop + 25, 20, 0);
      drawText(GameCanvas.world.tradeAmounts[side + 2] + "", left + 30, panelTop + 45, 20, 0);

      if (!GameCanvas.touchLocked) {
        if (GameCanvas.checkHotspot(left + 8, panelTop + 22, contentWidth / 2 - 16, 20)) {
          GameCanvas.world.selectedRow = 0;
        }

        if (!GameCanvas.touchLocked) {
          if (GameCanvas.checkHotspot(left + 8, panelTop + 42, contentWidth / 2 - 16, 20)) {
            GameCanvas.world.selectedRow = 1;
          }
        }

      }

      GameCanvas.graphics.drawLine(left + 8, panelTop + 44, left + contentWidth / 2 - 8,
          panelTop + 44);

      GameCanvas.graphics.drawRect(left + 8, panelTop + 86, contentWidth / 2 - 16, 55);

      int columns = 6 / slotRows;

      for (byte slot = 0; slot < 6; slot++) {
        int index = side * 6 + slot;
        int rowOffset = (slot / columns) * 23;

        int slotX = left + ((contentWidth / 2 - 50 - 18) / 2)
            + (slot % columns) * 23;
        int slotY = panelTop + 93 + (slot / columns) * 23;

        if (!GameCanvas.touchLocked) {
          if (GameCanvas.checkHotspot(slotX, slotY, 18, 18)) {
            GameCanvas.world.selectedRow = (byte) (side + 2);
            GameCanvas.world.selectedSlot = slot;

            if (slot > 2 && side == 0) {
              GameCanvas.world.selectedRow = (byte) (side + 2 + 1);
              GameCanvas.world.selectedSlot -= columns;
            } else if (side == 1 && slot < columns) {
              GameCanvas.world.selectedRow = (byte) (side + 2 - 1);
              GameCanvas.world.selectedSlot += columns;
            }
          }

        }

        BaseScreen.drawSlotBackground(slotX, slotY);

        if (GameCanvas.world.slotItems != null && GameCanvas.world.slotItems[index] > 0) {
          if (GameCanvas.world.slotCounts[index] > 0) {
            drawItemIcon(slotX, slotY, GameCanvas.world.slotIcons[index],
                GameCanvas.world.slotIconFrames[index],
                BaseScreen.itemIconStyle(GameCanvas.world.slotItemData[index]), false);

            if (GameCanvas.world.slotItems[index] < 30000) {
              Image digits = GameCanvas.getImage(40);

              ImageDraw.drawDigits(GameCanvas.graphics, digits,
                  GameCanvas.world.slotCounts[index], left
                      + ((contentWidth / 2 - 50 - 18) / 2)
                      + (slot % columns) * 23 + 16,
                  panelTop + 70 + rowOffset + 23
                      + 16, digits.getWidth() / 10, 40);
            }

            if (GameCanvas.world.selectedRow > 1
                && GameCanvas.world.selectedRow < columns + 2
                && index == (GameCanvas.world.selectedSlot / columns)
                    * 6
                    + GameCanvas.world.selectedSlot % columns
                    + (GameCanvas.world.selectedRow - 2) * columns) {
              GameCanvas.world.drawTooltip(GameCanvas.world.slotItemData[index], slotX + 9, slotY);
            }

          }
        }

      }

      if (side == 0) {
        switch (GameCanvas.world.selectedRow) {
          case 0:
            drawSelectionCorners(11, panelTop + 23, contentWidth / 2 - 16, 20);
            break;
          case 1:
            drawSelectionCorners(11, panelTop + 46 - 1, (contentWidth >> 1) - 16, 20);
            break;
          case 2:
          case 3:
            drawFrameAt(29 + (GameCanvas.world.selectedSlot % (6 / slotRows)) * 23
                + (GameCanvas.world.selectedSlot / (6 / slotRows)) * (contentWidth / 2 - 8),
                (panelTop + 70 + 23 * (GameCanvas.world.selectedRow - 1)));
            break;
          default:
            break;
        }

      }

    }

    drawBackpackSlots(167, cursor, false);

    GameCanvas.world.drawFooter(screenBottom - 40, false);

    drawBottomButtons("/\\", "\u0425");
  }

  public final int drawDialogFrame(String title) {
    GameCanvas.graphics.setColor(6316128);
    GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    GameCanvas.graphics.setColor(4736579);
    GameCanvas.graphics.drawRect(4, 4, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 4);
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.drawRect(5, 5, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 6);

    GameCanvas.graphics.setColor(15197915);
    GameCanvas.graphics.fillRect(6, 6, GameCanvas.screenWidth - 12, GameCanvas.screenHeight - 8);

    drawTitle(title, 0, GameCanvas.screenWidth);

    Image footer = GameCanvas.getImage(29);
    ImageDraw.drawImage(GameCanvas.graphics, footer, GameCanvas.screenWidth / 2,
        GameCanvas.screenHeight - 2, 36);
    ImageDraw.drawTransformed(GameCanvas.graphics, footer, 2, GameCanvas.screenWidth / 2,
        GameCanvas.screenHeight - 2, 40);

    Image border = GameCanvas.getImage(30);

    tileVertical(border, 0, 6, 20, GameCanvas.screenHeight - 23, true);

    tileVertical(border, 0, GameCanvas.screenWidth - 6, 20, GameCanvas.screenHeight
        - 23, true);

    tileHorizontal(border, 5, 7, GameCanvas.screenHeight - 2, GameCanvas.screenWidth - 14, false);

    return titleHeight;
  }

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

      if (labels != null && labels.length > 0) {
        Image leftImage = GameCanvas.getImage(13);
        Image middleImage = GameCanvas.getImage(14);

        int labelWidth = (labels[0].length() * GameCanvas.charWidth) + 14;

        drawStretchedBar(22, labelTop, labelWidth, leftImage, middleImage);

        GameCanvas.graphics.setColor(0x00FF0000);
        TextRenderer.drawString(labels[0], 22 + (labelWidth / 2), labelTop + 4, 17);

        labelWidth = (labels[labels.length - 1].length() * GameCanvas.charWidth) + 14;

        drawStretchedBar(GameCanvas.screenWidth - 22 - labelWidth, labelTop, labelWidth,
            leftImage, middleImage);

        GameCanvas.graphics.setColor(0x00FF0000);
        TextRenderer.drawString(labels[labels.length - 1],
            (GameCanvas.screenWidth - 22) - labelWidth / 2, labelTop + 4, 17);

        if (labels.length == 3) {
          labelWidth = (labels[1].length() * GameCanvas.charWidth) + 14;

          drawStretchedBar(GameCanvas.screenWidth / 2 - labelWidth / 2, labelTop, labelWidth,
              leftImage, middleImage);

          GameCanvas.graphics.setColor(0x00FF0000);

          TextRenderer.drawString(labels[1], GameCanvas.screenWidth / 2, labelTop + 4, 17);
        }

        labelHeight = labelBarHeight;
      } else {
        labelHeight = 0;
      }

      top = baseTop + labelHeight;
    }

    int listHeight = GameCanvas.screenHeight - footerHeight - top - 10;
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

        if ((line % 2) == 0) {
          colorIndex = 15;
        }

        GameCanvas.graphics.setColor(getColor(colorIndex));
        GameCanvas.graphics.fillRect(20, top + (line * lineHeight) + 10, stripeWidth, lineHeight);
      }

    }

    return contentTop;
  }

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

    Image arrow = GameCanvas.getImage(22);
    Image thumb = GameCanvas.getImage(23);

    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(x + 3, y, 2, height);

    ImageDraw.drawImage(GameCanvas.graphics, arrow, x, y, 20);

    if (GameCanvas.checkHotspot(x - 5, y, 20, 20)) {
      GameCanvas.virtualKey = 8192;
    }

    ImageDraw.drawTransformed(GameCanvas.graphics, arrow, 3, x, y + height, 36);

    if (GameCanvas.checkHotspot(x - 5, y + height - 20, 20, 20)) {
      GameCanvas.virtualKey = 16384;
    }

    ImageDraw.drawImage(GameCanvas.graphics, thumb, x - 2, (y) + ((height * position) / count), 20);
  }

  private void drawLabeledRow(String label, String value, int y,
      boolean selected) {
    drawLabelText(label, 20, y, 20, selected ? highlightColor : 0);
    drawText(value, (GameCanvas.screenWidth * 3) / 4 - 10, y, 17, selected
        ? highlightColor
        : 0);
    drawArrowPair(selected, GameCanvas.screenWidth / 2, y + 3, GameCanvas.screenWidth / 2 - 15);
  }

  public final void drawArrowPair(boolean active, int x, int y,
      int width) {
    int offset = 0;

    if (active) {
      int phase = GameCanvas.frameCounter / 3 % 2;
      offset = phase << 1;
    }

    Image arrow = GameCanvas.getImage(active ? 20 : 21);
    drawArrow(x + width + offset, y, 24, 0, arrow, '0');
    drawArrow(x - offset, y, 20, 2, arrow, '0');
  }

  private void drawCountLabel(int x, int y, int width, int current,
      int total) {
    Image arrow = GameCanvas.getImage(21);
    drawArrow(x + width, y, 24, 0, arrow, '0');
    drawArrow(x, y, 20, 2, arrow, '0');
    GameCanvas.graphics.setColor(0);
    drawSmallText(current + " / " + total, x + width / 2, y - 2, 17);
  }

  private int drawTabBar(String[] tabs, int selected, int y) {
    if (selected >= tabs.length) {
      selected = 0;
    }

    Image arrow = GameCanvas.getImage(20);
    drawArrow(GameCanvas.screenWidth - 10, y + 4, 24, 0, arrow, '#');
    drawArrow(10, y + 4, 20, 2, arrow, '*');

    int tabsLeft = 10 + arrow.getWidth();
    int tabWidth = (GameCanvas.screenWidth - tabsLeft * 2) / 4;

    int first = 0;

    // At most four tabs are visible; scroll so the selected one stays in view.
    if (selected > 3) {
      first = selected - 3;
    }

    Image digits = GameCanvas.getImage(41);

    for (int tab = 0; tab < 4; tab++) {
      String label = null;

      if (tab + first < tabs.length) {
        label = tabs[tab + first];
      }

      boolean current = tab == selected - first;

      drawButton(label, tabsLeft + 3 + tab * tabWidth, y, tabWidth - 5,
          current, false);

      ImageDraw.drawDigits(GameCanvas.graphics, digits, tab + 1 + first,
          tabsLeft + 3 + tab * tabWidth + 3, y + 15, digits
              .getWidth() / 10, 20);

      if (GameCanvas.checkHotspot(tabsLeft + 3 + tab * tabWidth, y, tabWidth - 5,
          lineHeight + 4)) {
        selected = first + tab;
      }

    }

    if (GameCanvas.pressedKey != 0) {
      for (int i = 0; i < tabs.length; i++) {
        if (GameCanvas.pressedKey == GameCanvas.tabKeyCodes[i]) {
          selected = i;
          break;
        }
      }

    }

    GameCanvas.world.softKeyHint = "* / #";
    return selected;
  }

  private void drawCaption(String text, int x, int y) {
    drawIconButton(x, y, true);
    if (GameCanvas.world.customFont != null) {
      y += 2;
    }

    textStyle = 0;
    drawButtonText(text, x, y + 2, 17, 0xFFFFFF);
    textStyle = 1;
  }

  private void drawButton(String label, int x, int y, int width,
      boolean selected, boolean dimmed) {
    Image left = GameCanvas.getImage(selected ? 4 : 2);

    drawStretchedBar(x, y, width, left, GameCanvas.getImage(selected ? 5
        : 3));

    if (label != null && !label.equals("")) {
      int color = selected ? 0xFFFFFF : 0;

      if (dimmed) {
        color = BaseScreen.getColor(9);
      }

      if (!dimmed) {
        textStyle = selected ? 0 : 1;
      }

      if (GameCanvas.world.customFont != null) {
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

  private static void drawIconButton(int x, int y, boolean active) {
    Image icon;

    if (active) {
      icon = GameCanvas.getImage(28);
    } else {
      icon = GameCanvas.getImage(72);
    }

    ImageDraw.drawImage(GameCanvas.graphics, icon, x, y, 17);

    // The button's position on screen decides which key a touch sends.
    if (GameCanvas.checkRect(x - (icon.getWidth() / 2), y,
        icon.getWidth(), icon.getHeight(), false)) {
      if (x < GameCanvas.screenWidth / 2 - 20) {
        GameCanvas.virtualKey = 262144;
      } else if (x > (GameCanvas.screenWidth / 2) + 20) {
        GameCanvas.virtualKey = 524288;
      } else if (GameCanvas.screenMode == 4 && GameCanvas.canAct() && !GameCanvas.busy
          && !GameCanvas.waiting && GameCanvas.actionDelay <= 0) {
        GameCanvas.virtualKey = 2;
      } else {
        GameCanvas.virtualKey = 131072;
      }
    }
  }

  public final void drawSmallButton(int x, int y, int width) {
    Image left = GameCanvas.getImage(8);
    drawStretchedBar(x, y, width, left, GameCanvas.getImage(9));

    if (GameCanvas.checkRect(x, y, width, left.getHeight(), false)) {
      GameCanvas.virtualKey = 131072;
    }

  }

  private static void drawSelectionCorners(int x, int y, int width, int height) {
    int offset = GameCanvas.frameCounter / 3 % 2;

    Image corner = GameCanvas.getImage(35);
    ImageDraw.drawImage(GameCanvas.graphics, corner, x - offset, y + height + (offset << 1), 36);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 2, x + width + (offset << 1), y + height
        + (offset << 1), 40);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 5, x - offset, y - offset, 20);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 3, x + width + (offset << 1), y - offset, 24);

    if (GameCanvas.checkHotspot(x, y, width, height)) {
      GameCanvas.virtualKey = 131072;
    }

  }

  private void drawFrameAt(int x, int y) {
    drawSelectionCorners(x - 2, y - 2, slotSize + 4, slotSize + 4);
  }

  private void drawProgressBar(int x, int y, int width, int value,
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

    GameCanvas.graphics.fillRect(x + 3, y + 3, (width - 5) * value / max, 2);

    GameCanvas.graphics.setColor(barColors[colorSet][1]);

    GameCanvas.graphics.fillRect(x + 3, y + 5, (width - 5) * value / max, 3);

    if (showValue) {
      int centerX = x + width / 2;
      int textY = y - 2;

      if (colorSet == 2) {
        textY -= 6;
        drawPercent(centerX, textY, (int) ((value * 10000L) / max));

        return;
      }

      Image digits = GameCanvas.getImage(41);

      BaseScreen.drawChar('/', centerX, textY, 33);

      ImageDraw.drawDigits(GameCanvas.graphics, digits, value, centerX - 3, textY, digits
          .getWidth() / 10, 40);

      ImageDraw.drawDigits(GameCanvas.graphics, digits, max, centerX + 3, textY, digits
          .getWidth() / 10, 36);

    }

  }

  public final void drawSelectedInfo() {
    int hp = 1;
    int maxHp = 1;
    short level = 1;
    String name = null;
    int nameColor = 0x00FFFF00;

    switch (Target.type) {
      case 1: {
        ChatEntry entry = null;
        entry = (ChatEntry) GameCanvas.chatEntries.get(Target.id + "");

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
        for (int i = 0; i < GameCanvas.world.groundItems.size(); i++) {
          Sprite item = (ItemSprite) GameCanvas.world.groundItems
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

    if (Target.type != 4 && Target.type != 2) {
      BaseScreen.drawOutlinedText(name, 100, 20, nameColor, 0, 36);
    }

    Image levelIcon = GameCanvas.getIcon(0, 16);
    ImageDraw.drawImage(GameCanvas.graphics, levelIcon, 100, 18, 20);

    drawSmallNumber(107, 22, level, 17);

    drawThinBar(116, 21, 40, hp, maxHp);
  }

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

    GameCanvas.graphics.fillRect(left, top, GameCanvas.screenWidth - (left * 2) - 1, height);

    GameCanvas.graphics.setColor(0);

    GameCanvas.graphics.drawRect(left, top, GameCanvas.screenWidth - (left * 2) - 1, height);

    Image border = GameCanvas.getImage(30);

    tileVertical(border, 0, left + 1, top, height, true);

    tileVertical(border, 0, GameCanvas.screenWidth - left - 2, top, height, true);

    drawTitle(title, top - 15, width - 2);

    Image corner = GameCanvas.getImage(6);

    Image edge = GameCanvas.getImage(7);

    left -= 4;
    int bottom = top + height;

    int cornerWidth = corner.getWidth();
    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 1, left, bottom - 1, 20);

    BaseScreen.tileHorizontal(edge, 3, left + cornerWidth, bottom, width
        - cornerWidth * 2, true);
    ImageDraw.drawRegion(GameCanvas.graphics, corner, 0, 0, cornerWidth, corner.getHeight(), 3, left
        + width - 2, bottom - 1, 24);

    drawCaption("\u041e\u041a", left + 40, bottom - 25);

    if (closable) {
      drawCaption("\u0425", GameCanvas.screenWidth - left - 40, bottom
          - 25);
    }
  }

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

        drawButton(option, 25 + column * 68, top + 20 + row * 40, 58, selected == index,
            flags != null && index < flags.length && flags[index].equals(""));

        if (GameCanvas.checkRect(25 + column * 68, top + 20 + row * 40, 58, 40, false)) {
          if (selected == index) {
            GameCanvas.virtualKey = 131072;
          } else {
            selected = index;
          }

        }

        Image digits = GameCanvas.getImage(41);

        ImageDraw.drawDigits(GameCanvas.graphics, digits, row * 3 + column + 1, 25 + column * 68 + 4,
            top + 20 + row * 40 + 13, digits.getWidth() / 10,
            20);
      }
    }

    return selected;
  }

  public final void drawPanel(int x, int y, int width, int height,
      boolean withHandles) {
    if (withHandles) {
      Image handle = GameCanvas.getImage(10);
      ImageDraw.drawImage(GameCanvas.graphics, handle, x - 8, y - 6, 20);
      ImageDraw.drawTransformed(GameCanvas.graphics, handle, 2, x + width + 8, y - 6, 24);
    }

    GameCanvas.graphics.setColor(15065814);

    GameCanvas.graphics.fillRect(x + 6, y + 6, width - 12, height - 12);

    Image corner = GameCanvas.getImage(11);
    int cornerWidth = corner.getWidth();
    int cornerHeight = corner.getHeight();

    Image edge = GameCanvas.getImage(12);
    int edgeWidth = edge.getWidth();

    tileVertical(edge, 0, x, y + cornerHeight, height - (cornerHeight << 1), true);

    tileVertical(edge, 2, x + width - edgeWidth, y + cornerHeight, height - (cornerHeight << 1), true);

    BaseScreen.tileHorizontal(edge, 5, x + cornerWidth, y, width - (cornerWidth << 1), false);

    BaseScreen.tileHorizontal(edge, 6, x + cornerWidth, y + height - edgeWidth, width
        - (cornerWidth << 1), false);

    ImageDraw.drawImage(GameCanvas.graphics, corner, x, y, 20);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 2, x + width, y, 24);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 6, x, y + height, 36);

    ImageDraw.drawTransformed(GameCanvas.graphics, corner, 3, x + width, y + height, 40);
  }

  public final void drawDefaultPanel(int x, int y, int width,
      int height) {
    drawPanel(x, y, 100, 100, false);
  }

}
