/*
 * Decodes packets from the game server and applies them to shared game state. handleResponse
 * drains queued byte batches, at most 15 per call. It splits each batch into packets made of an
 * id, a flag byte, an optional message header and a length-prefixed payload, and passes each
 * payload to handlePacket. handlePacket dispatches on the id. Most cases read fields in a fixed
 * order and write them into the game object, GameCanvas statics, the local player or the account
 * table, then switch screen state. A few cases queue reply packets through the inherited
 * connection. Fields are read by position, so any change to a read order must match the sender's
 * layout exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class ServerMessageHandler extends ServerConnection implements AppResources {

    static {
        System.currentTimeMillis();
    }

    /**
     * Only host and port reach ServerConnection; the middle argument is accepted and ignored.
     */
    public ServerMessageHandler(String host, int unusedFlag, int port) {
        super(host, port);
    }

    /**
     * Dispatches one packet payload by id. The method is synchronized on this handler, so two
     * threads calling it never decode at the same time. Each case must read exactly the fields it
     * expects, in order. Fields a case leaves unread are dropped along with the per-packet stream.
     * Exceptions such as a short payload or a bad index propagate to handleResponse, which reports
     * them and moves on to the next packet.
     */
    private synchronized void handlePacket(int packetId, DataInputStream in) throws IOException {
        // These are recorded before dispatch, so ids with no matching case still update the last
        // id and the running count.
        GameCanvas.lastReceivedId = packetId;
        ++GameCanvas.receivedCount;
        // Id 9003 is tested ahead of the switch: loading ends, global state is reset, and the
        // received text opens as a plain screen of kind 0.
        if (packetId == 9003) {
            this.game.endLoading();
            String text = in.readUTF();
            GameCanvas.resetState();
            this.game.openScreen(text, (byte) 0);
            return;
        }
        switch (packetId) {

            // Redirect: the payload names another server address and a login key. The current link
            // is torn down, the new address is parsed, and a 2206 packet carrying the key is
            // queued for the new server.
            case 1000: {
                String address = in.readUTF();
                String loginKey = in.readUTF();
                this.directMode = false;
                // All teardown steps share one try block. An exception at any step skips the steps
                // after it, but the reconnect below still runs.
                try {
                    if (this.socket != null) {
                        this.socket.close();
                    }

                    this.socket = null;
                    this.stopWorker();
                    // Both queues are emptied before the new packet is queued. Nothing received
                    // from or waiting for the old server survives, and the clearing cannot remove
                    // the login packet queued below.
                    if (this.receivedPackets != null) {
                        this.receivedPackets.removeAllElements();
                    }

                    if (this.pendingPackets != null) {
                        this.pendingPackets.removeAllElements();
                    }
                } catch (Exception e) {
                }

                this.parseServerAddress(address);
                // Pauses 100 ms after the new address is parsed and before the first packet for it
                // is queued.
                sleepQuietly(100L);
                ByteArrayOutputStream packet = this.beginPacket(2206);
                // With key "abc" the string written is "S:12100&abc".
                this.writeString(packet, new StringBuffer().append("S:12100&").append(loginKey).toString());
                this.queuePacket(packet);
                return;
            }

            // Ids 2000 and 2005 share the login flow in handleLogin.
            case 2000:
            case 2005:
                this.handleLogin(in);
                return;

            case 2001: {
                // This token goes on GameCanvas.sender, whereas cases 2104 and 9203 store theirs
                // in this handler's own sessionToken field.
                GameCanvas.sender.sessionToken = in.readUTF();
                boolean reconnect = in.readBoolean();
                ServerLoader.statusText = Texts.statusTexts[13];
                // The hello is sent at once only when the server sets the flag; otherwise only the
                // token and status text change.
                if (reconnect) {
                    this.sendHello();
                }
                return;
            }

            case 2002:
                // Returns the game to state 1 and restarts loading from a progress value of zero,
                // the same steps case 2222 takes for state 1.
                this.game.setStateAndReset(1);
                GameCanvas.resetState();
                GameCanvas.progressValue = 0;
                GameCanvas.setLoading(true);
                return;

            // The three ids share one response: idle is signalled and the text opens as a plain
            // screen.
            case 2004:
            case 2101:
            case 2102:
                new StringBuffer().append("---- 成功-----").append(packetId).toString();
                GameCanvas.onIdle();
                this.game.openScreen(in.readUTF(), (byte) 0);
                return;

            case 2100:
                // The character screen reads the rest of this payload itself.
                this.game.characterScreen.load(in);
                return;

            case 2104:
                // Stores the session token on this handler, then the local player's full record,
                // then asks the canvas to redraw.
                ServerLoader.statusText = Texts.statusTexts[12];
                this.sessionToken = in.readUTF();
                GameCanvas.animationPlayer.readPlayer(in);
                GameCanvas.instance.redrawMain();
                return;

            case 2107:
                this.game.characterScreen.loadPoints(in);
                return;

            case 2130:
            case 2135: {
                GameCanvas.onIdle();
                short selection = in.readShort();
                MenuHelper.setSelection(selection);
                return;
            }

            case 2134: {
                // Fills the hunt menu. The slot loop is bounded by the length of the menu's
                // existing slotIcons array, so the payload must hold exactly that many slot
                // records. The target arrays, by contrast, are resized to the count sent.
                MenuHelper menu = GameCanvas.instance.huntMenu;
                GameCanvas.inputLocked = false;

                for (int i = 0; i < menu.slotIcons.length; ++i) {
                    menu.itemIds[i] = in.readShort();
                    menu.slotIcons[i] = in.readByte();
                    menu.slotNames[i] = in.readUTF();
                    menu.itemPrices[i] = in.readShort();
                    menu.slotCounts[i] = in.readShort();
                }

                // A negative count makes the array allocation throw, and handleResponse reports
                // it. A count of zero leaves three empty target arrays.
                byte optionCount = in.readByte();
                menu.targetNames = new String[optionCount];
                menu.targetEnabled = new boolean[optionCount];
                menu.targetIds = new short[optionCount];

                for (int i = 0; i < menu.targetNames.length; ++i) {
                    menu.targetIds[i] = in.readShort();
                    menu.targetNames[i] = in.readUTF();
                    // Only a byte of exactly 1 enables a target; any other value disables it.
                    menu.targetEnabled[i] = in.readByte() == 1;
                }

                // optionChoices keeps its existing length, and one byte is read for each existing
                // element.
                for (int i = 0; i < menu.optionChoices.length; ++i) {
                    menu.optionChoices[i] = in.readByte();
                }

                // The row count is targets plus option choices plus seven fixed rows: 3 targets
                // and 4 choices give 14. It is stored as a byte, so totals above 127 wrap.
                menu.rowCount = (byte) (menu.targetNames.length + menu.optionChoices.length + 7);
                menu.visibleRows = 5;
                menu.scrollTop = 0;
                menu.selectedIndex = 0;
                GameCanvas.instance.selectedTab = 0;
                // The view resets to the first tab and row, then the canvas enters state 320.
                GameCanvas.instance.setStateAndReset(320);
                return;
            }

            // World load for ids 2200 and 3005: the pending and loading flags are raised, the grid
            // model is cleared, and ServerLoader reads the rest of this payload.
            case 2200:
            case 3005:
                ServerLoader.pending = true;
                synchronized (in) {
                    ServerLoader.loading = true;
                    GameCanvas.gridModel.reset();
                    ServerLoader.start2(true, (byte) 1, false, false, in);
                    this.game.hideTimer = 0;
                }
                // This break leaves the switch at the end of the method, so it acts like the
                // returns used elsewhere.
                break;

            case 2201:
                synchronized (in) {
                    // ServerLoader reads further world data from this payload.
                    ServerLoader.readWorld(in);
                }
                break;

            case 2206:
                // The screen state is created on first use and reused afterwards, so readMenu
                // always has a target.
                if (this.game.screenState == null) {
                    this.game.screenState = new ScreenState();
                }
                this.game.screenState.readMenu(this.game, in);
                this.game.setStateAndReset(21);
                GameCanvas.onIdle();
                // If the scene changed in the meantime, the flag is consumed and the loader flags
                // are left alone. Otherwise loading finishes at 100, and the loader's loading and
                // connected flags are cleared.
                if (GameCanvas.sceneChanged) {
                    GameCanvas.sceneChanged = false;
                    return;
                }

                ServerLoader.setProgress(100);
                ServerLoader.loading = false;
                ServerLoader.connected = false;
                return;

            case 2209:
                this.game.gameMenu.readMenus(in);
                return;

            case 2213:
                this.game.gameMenu.readOptions(in);
                return;

            case 2214:
                // The first byte picks the action. Value 0 carries a balance int and opens an
                // amount prompt limited by it. Values 1 to 3 only set inDetail. Any other value
                // does nothing beyond unlocking input.
                GameCanvas.inputLocked = false;
                switch (in.readByte()) {
                    case 0:
                        this.game.timerLeft = in.readInt();
                        this.game.askAmount("Пожалуйста, введите сумму, которую вы хотите отправить:",
                                "Ваш баланс является недостаточным.", this.game.timerLeft);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        GameCanvas.inDetail = true;
                        break;
                    default:
                        break;
                }

                return;

            case 2215: {
                GameCanvas.inputLocked = false;
                String viewName = in.readUTF();
                String viewText = in.readUTF();
                // 49 is the character '1'. A leading '1' turns on rankOpen and is stripped, so
                // "1Top" shows as "Top". An empty name throws from charAt, and handleResponse
                // reports it.
                if (viewName.charAt(0) == 49) {
                    GameCanvas.rankOpen = true;
                    this.game.showView(viewName.substring(1), viewText);
                } else {
                    this.game.showView(viewName, viewText);
                }

                new StringBuffer().append("收到VIEW: ").append(viewName).append(": ").append(viewText).toString();
                GameCanvas.onIdle();
                return;
            }

            case 2222: {
                // Changes the client state on server request. A request for the current screen is
                // ignored, except state 4, which always goes through.
                int state = in.readInt();
                GameCanvas.inputLocked = false;
                if (state == GameCanvas.currentScreen && state != 4) {
                    return;
                }

                // State 4 closes the open screen, but only while the player is in the world; it
                // never calls setStateAndReset.
                if (state == 4) {
                    if (GameCanvas.inWorld) {
                        this.game.closeCurrentScreen();
                    }
                } else if (state == 24) {
                    GameCanvas.setScreenMode(24);
                    GameCanvas.inputLocked = false;
                } else {
                    // State 36 shows an empty info box with false and returns before any state
                    // change or idle call.
                    if (state == 36) {
                        this.game.showInfo("", false);
                        return;
                    }

                    // Entering state 1 first resets global state and restarts loading from zero,
                    // as case 2002 does.
                    if (state == 1) {
                        GameCanvas.resetState();
                        GameCanvas.progressValue = 0;
                        GameCanvas.setLoading(true);
                    }

                    this.game.setStateAndReset(state);
                }

                new StringBuffer().append("2222..changeState=").append(state).toString();
                GameCanvas.onIdle();
                return;
            }

            case 2223: {
                byte hudId = in.readByte();
                // The byte selects which HUD element drawHud shows.
                GameCanvas.instance.drawHud(hudId);
                return;
            }

            case 2300:
                // The local player reads its own update from the payload.
                GameCanvas.animationPlayer.readUpdate(in);
                return;

            case 2301:
                // Ignored when no monster table exists; the payload is then dropped.
                if (Monster.monsters != null) {
                    short header = in.readShort();
                    // low 7 bits: monster index, top bit cleared: visible
                    byte index = (byte) (header & 127);
                    // Sign extension of the short does not change bit 15. Header 0x8005 reads as
                    // -32763, which gives index 5 and not visible.
                    boolean visible = (header >> 15 & 1) == 0;
                    int targetX = in.readInt();
                    int targetY = in.readInt();
                    byte speed = in.readByte();
                    // The mask keeps the index between 0 and 127, so only the upper bound is a
                    // real check. For an index past the table, the nickname and state are left
                    // unread.
                    if (index >= 0 && index < Monster.monsters.length) {
                        Monster.monsters[index].setTarget(targetX, targetY, visible, speed);
                        Monster.monsters[index].nickname = in.readUTF();
                        Monster.monsters[index].state = in.readByte();
                    }
                }

                return;

            case 2302:
                this.readPlayerUpdates(in);
                return;

            case 2303:
                this.readExits(in);
                return;

            case 2304:
                readNpcFacings(in);
                return;

            case 2306:
                this.readSlotNames(in);
                return;

            case 2307:
                // A sub-type byte selects which field of the local player, or which of the game's
                // money totals, is updated. Sub-type 6 and unknown sub-types read nothing further.
                switch (in.readByte()) {
                    case 0:
                        GameCanvas.animationPlayer.readVitals(in);
                        break;

                    case 1:
                        // Five ints in fixed order: cash, bank cash, locked cash, points, bonus
                        // points.
                        this.game.cash = in.readInt();
                        this.game.bankCash = in.readInt();
                        this.game.lockedCash = in.readInt();
                        this.game.points = in.readInt();
                        this.game.bonusPoints = in.readInt();
                        new StringBuffer().append("Деньги：").append(this.game.cash).append(", ")
                                .append(this.game.lockedCash).append(", ").append(this.game.points).append(", ")
                                .append(this.game.bonusPoints).toString();
                        GameCanvas.onIdle();
                        break;

                    case 2: {
                        String title = in.readUTF();
                        // The mode is stored before setTitle runs.
                        GameCanvas.animationPlayer.mode = in.readByte();
                        GameCanvas.animationPlayer.setTitle(title);
                        break;
                    }

                    case 3: {
                        String guild = in.readUTF();
                        GameCanvas.animationPlayer.setGuild(guild);
                        break;
                    }

                    case 4:
                        GameCanvas.animationPlayer.exp = in.readInt();
                        new StringBuffer().append("exp_cur:  ").append(GameCanvas.animationPlayer.exp).toString();
                        GameCanvas.onIdle();
                        break;

                    case 5:
                        // The new coordinates are written before updatePosition is called. When
                        // setting 0 is zero, the grid model's buffer is also marked invalid. Case
                        // 6020 does the same.
                        GameCanvas.animationPlayer.worldX = in.readShort();
                        GameCanvas.animationPlayer.worldY = in.readShort();
                        GameCanvas.animationPlayer.updatePosition();
                        if (Settings.getSetting(0) == 0) {
                            GameCanvas.gridModel.bufferValid = false;
                        }
                        break;

                    case 6:
                        break;

                    case 7: {
                        Player player = GameCanvas.animationPlayer;
                        player.rank = in.readInt();
                        player.title = in.readUTF();
                        break;
                    }

                    case 8: {
                        byte hp = in.readByte();
                        byte mp = in.readByte();
                        byte mount = in.readByte();
                        byte mapLayer = in.readByte();
                        GameCanvas.animationPlayer.setHp(hp);
                        GameCanvas.animationPlayer.setMp(mp);
                        // clearCarry runs when the mount drops from positive to zero or below
                        // while the player stands on a tile the grid model reports as not
                        // walkable. The tile is the world position divided by TileMap.unitSize:
                        // (70, 33) with unitSize 16 is tile (4, 2). The test needs the old mount
                        // value, so it runs before the assignment below.
                        if (GameCanvas.animationPlayer.mount > 0 && mount <= 0
                                && !GameCanvas.gridModel.isWalkable(GameCanvas.animationPlayer.worldX / TileMap.unitSize,
                                        GameCanvas.animationPlayer.worldY / TileMap.unitSize)) {
                            GameCanvas.animationPlayer.clearCarry();
                        }

                        GameCanvas.animationPlayer.mount = mount;
                        GameCanvas.animationPlayer.mapLayer = mapLayer;
                        new StringBuffer().append("Ма:  ").append(GameCanvas.animationPlayer.mount).append("Оружие: ")
                                .append(hp).append(", ").append(mp).toString();
                        GameCanvas.onIdle();
                        break;
                    }

                    case 9:
                        GameCanvas.animationPlayer.equipSlots[4] = in.readByte();
                        break;

                    case 11:
                        GameCanvas.animationPlayer.nickname = in.readUTF();
                        break;

                    case 12: {
                        // The 8-byte seed goes to Settings. Case 3800 does the same and also
                        // changes state.
                        long seed = in.readLong();
                        Settings.setSeed(seed);
                        break;
                    }

                    case 13: {
                        byte job = in.readByte();
                        GameCanvas.animationPlayer.job = job;
                        break;
                    }

                    case 14:
                        GameCanvas.animationPlayer.level = in.readByte();
                        break;

                    case 15:
                        // The ready flag is cleared before refresh runs.
                        GameCanvas.animationPlayer.ready = false;
                        GameCanvas.animationPlayer.refresh();
                        break;

                    case 16:
                        GameCanvas.animationPlayer.readBag(in);
                        break;

                    case 17:
                        // MenuScreen.parseText processes the banner text before it is stored.
                        GameCanvas.gridModel.banner = MenuScreen.parseText(in.readUTF());
                        break;

                    case 18:
                        GameCanvas.animationPlayer.score = in.readInt();
                        break;

                    default:
                        break;
                }
                return;

            case 2308:
                this.readResource(in);
                return;

            case 2309: {
                // Updates one field of another player's entry. Entries are keyed by the player id
                // in decimal, so 1234 is stored under "1234". When no entry exists, the field
                // bytes are left unread and nothing changes.
                byte field = in.readByte();
                int playerId = in.readInt();
                ChatEntry entry;
                if ((entry = (ChatEntry) GameCanvas.accountTable.get(new StringBuffer().append("").append(playerId).toString())) != null) {
                    // Codes 8, 9, 11, 13 and 14 read the same fields as the matching 2307
                    // sub-types for the local player. Code 0 stores a grade, code 2 a title with
                    // its rank, and codes without a case read nothing.
                    switch (field) {
                        case 0:
                            entry.grade = in.readByte();
                            break;
                        case 2:
                            entry.title = in.readUTF();
                            entry.titleRank = in.readByte();
                            break;
                        case 3:
                            entry.guild = in.readUTF();
                            break;
                        case 8: {
                            byte hp = in.readByte();
                            byte mp = in.readByte();
                            byte mount = in.readByte();
                            byte mapLayer = in.readByte();
                            entry.setHp(hp);
                            entry.setMp(mp);
                            entry.mount = mount;
                            entry.mapLayer = mapLayer;
                            new StringBuffer().append("Ма:  ").append(GameCanvas.animationPlayer.mount).append("Оружие: ")
                                    .append(hp).append(", ").append(mp).toString();
                            GameCanvas.onIdle();
                            break;
                        }
                        case 9:
                            entry.equipSlots[4] = in.readByte();
                            break;
                        case 11:
                            entry.nickname = in.readUTF();
                            break;
                        case 13:
                            entry.job = in.readByte();
                            break;
                        case 14:
                            entry.level = in.readByte();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }

            case 2401: {
                // Adds or refreshes another player. The local player's own id is ignored, so it
                // never enters the account table through this path.
                int playerId = in.readInt();
                if (playerId == GameCanvas.animationPlayer.playerId) {
                    return;
                }

                new StringBuffer().append("ADD PLAYER...").append(playerId).toString();
                GameCanvas.onIdle();
                ChatEntry entry;
                // A new entry gets its id before readPlayer fills the rest. An existing entry is
                // refreshed in place, keeping the same object.
                if ((entry = (ChatEntry) GameCanvas.accountTable.get(new StringBuffer().append("").append(playerId).toString())) == null) {
                    entry = new ChatEntry();
                    entry.playerId = playerId;
                    entry.readPlayer(in);
                    GameCanvas.accountTable.put(new StringBuffer().append("").append(playerId).toString(), entry);
                } else {
                    entry.readPlayer(in);
                }

                // The contains test keeps the visible list free of duplicates when a known player
                // is announced again.
                if (!GameCanvas.visibleDrops.contains(entry)) {
                    GameCanvas.visibleDrops.addElement(entry);
                }

                return;
            }

            case 2402:
                // removePlayer is static and needs only the stream.
                removePlayer(in);
                return;

            case 2502: {
                // Kind 2 addresses a monster by array index. Any other kind addresses another
                // player by id, and the local player's id is skipped.
                byte targetKind = in.readByte();
                int targetId = in.readInt();
                Player target;
                if (targetKind == 2) {
                    // The monster index is checked only against the upper bound. For a null
                    // monster or an unknown player, the update is left unread.
                    if (Monster.monsters != null && targetId < Monster.monsters.length && (target = Monster.monsters[targetId]) != null) {
                        target.readUpdate(in);
                    }
                } else {
                    if (targetId != GameCanvas.animationPlayer.playerId && (target = (ChatEntry) GameCanvas.accountTable.get(new StringBuffer().append("").append(targetId).toString())) != null) {
                        target.readUpdate(in);
                    }
                }

                return;
            }

            case 2503: {
                // Plays an action and an effect on a target. Kind 0 is the local player whatever
                // the id. Kind 1 is a player by id, the local player when the id matches. Any
                // other kind is a monster index.
                byte targetKind = in.readByte();
                int targetId = in.readInt();
                byte action = in.readByte();
                short actionArg = in.readShort();
                short effect = in.readShort();
                Player target = null;
                if (targetKind == 0) {
                    target = GameCanvas.animationPlayer;
                } else if (targetKind == 1) {
                    if (targetId == GameCanvas.animationPlayer.playerId) {
                        target = GameCanvas.animationPlayer;
                    } else {
                        target = (ChatEntry) GameCanvas.accountTable.get(new StringBuffer().append("").append(targetId).toString());
                    }
                } else if (Monster.monsters != null && targetId < Monster.monsters.length) {
                    target = Monster.monsters[targetId];
                }

                if (target != null) {
                    // Action 6 skips setAction but still allows the effect; an effect of zero or
                    // less adds nothing.
                    if (action != 6) {
                        target.setAction(action, actionArg);
                    }
                    if (effect > 0) {
                        target.addEffect(effect);
                    }
                }
                return;
            }

            case 2600:
                this.readPlayerInfo(in);
                return;

            case 2601:
                this.game.chatPanel.receiveMessage(in);
                return;

            case 2602:
                this.game.openScreen(in.readUTF(), (byte) 0);
                return;

            case 2603: {
                // A server question tied to an account and an action code. If the display is not
                // showing the game canvas, or no screen below handles the question, the client
                // declines at once with the command "S:1<action>&3&<account>". For example, action
                // 3104 and account 77 give "S:13104&3&77".
                this.game.accountId = in.readInt();
                this.game.actionCode = in.readInt();
                String question = in.readUTF();
                String reply;
                if (Display.getDisplay(GameCanvas.gameApp).getCurrent() != this.game) {
                    reply = new StringBuffer().append("S:1").append(this.game.actionCode).append("&").append(3).append("&").append(this.game.accountId).toString();
                    this.handleServerCommand(this, reply);
                    GameCanvas.inputLocked = false;
                } else if (GameCanvas.currentScreen == 4) {
                    this.game.openScreen(question, (byte) 3);
                } else if (GameCanvas.currentScreen == 35 && this.game.actionCode == 3104) {
                    this.game.openScreen(question, (byte) 2);
                } else {
                    reply = new StringBuffer().append("S:1").append(this.game.actionCode).append("&").append(3).append("&").append(this.game.accountId).toString();
                    this.handleServerCommand(this, reply);
                    GameCanvas.inputLocked = false;
                }

                new StringBuffer().append("Спрашивает:   ").append(question).toString();
                GameCanvas.onIdle();
                return;
            }

            case 2604: {
                // Clears any pending command, then shows the text by kind: 0 calls showInfo with
                // true, 1 opens a plain screen, 2 calls showInfo with false. Other kinds show
                // nothing.
                GameCanvas.inputLocked = false;
                this.game.pendingCommand = "";
                byte promptKind = in.readByte();
                String text = in.readUTF();
                switch (promptKind) {
                    case 0:
                        this.game.showInfo(text, true);
                        break;
                    case 1:
                        this.game.openScreen(text, (byte) 0);
                        break;
                    case 2:
                        this.game.showInfo(text, false);
                        break;
                    default:
                        break;
                }
                return;
            }

            case 2605:
                this.readItemPicker(in);
                return;

            case 2606:
                this.readPromptWithOptions(in);
                return;

            case 2607: {
                // Here the account id arrives as a single byte, unlike the ints read in cases 2603
                // and 3100. The screen kind int is narrowed to a byte when it is passed on.
                this.game.accountId = in.readByte();
                this.game.actionText = in.readUTF();
                this.game.actionCode = in.readInt();
                int screenKind = in.readInt();
                String text = in.readUTF();
                this.game.openScreen(text, (byte) screenKind);
                new StringBuffer().append("Будь： ").append(text).append(", ").append(this.game.actionCode).append(", ").append(this.game.actionText).toString();
                GameCanvas.onIdle();
                return;
            }

            case 2608:
                // The flag is stored first; the mail notice shows only when it is true.
                if (this.game.hasMail = in.readBoolean()) {
                    this.game.showInfo(GameStrings.mailLabels[0], true);
                }
                return;

            case 2609: {
                GameCanvas.inputLocked = false;
                // The text opens as a plain screen, and the second string is kept as the pending
                // command that case 2604 clears.
                String text = in.readUTF();
                this.game.pendingCommand = in.readUTF();
                this.game.openScreen(text, (byte) 0);
                return;
            }

            case 2610:
                // Stores the byte and raises hasPrompt; nothing else is read.
                this.game.mode2 = in.readByte();
                GameCanvas.hasPrompt = true;
                return;

            case 2709:
                // The first byte is skipped; the string becomes the canvas action text, and HUD 38
                // is drawn.
                in.readByte();
                GameCanvas.instance.actionText = in.readUTF();
                this.game.drawHud((byte) 38);
                return;

            case 2904:
                this.clearSlotNames();
                return;

            case 2910: {
                // The path step also serves as the index into GameStrings.lootModes. A step of -1
                // ends here. With hint 1, the current mode is announced and input unlocks. Any
                // other hint opens state 121.
                this.game.pathStep = in.readByte();
                byte showHint = in.readByte();
                if (this.game.pathStep == -1) {
                    return;
                }

                if (showHint == 1) {
                    this.game.showInfo(new StringBuffer().append("Текущее распределение")
                            .append(GameStrings.lootModes[this.game.pathStep])
                            .append("，队长可修改分配设置。").toString(), true);
                    GameCanvas.inputLocked = false;
                    return;
                }

                this.game.setStateAndReset(121);
                return;
            }

            case 3003:
                // Id 3003 is accepted and ignored, like 4306 and 9204.
                return;

            case 3004:
            case 3007:
            case 3016:
                // Three ids decode the same local player state block.
                GameCanvas.animationPlayer.readState(in);
                return;

            case 3100:
                // The trade partner id is stored before state 35 opens; case 2603 and
                // readPlayerUpdates compare against it on that screen.
                this.game.accountId = in.readInt();
                this.game.setStateAndReset(35);
                new StringBuffer().append("交易对象ID:   ").append(this.game.accountId).toString();
                GameCanvas.onIdle();
                return;

            case 3102:
                this.readTradeOffers(in);
                return;

            case 3202:
                this.readMail(in, true);
                return;

            case 3203:
                this.readMail(in, false);
                return;

            case 3300:
                this.readBagItems(in);
                return;

            case 3407:
                this.readReinforcePanel(in);
                return;

            case 3450:
                // labels is grown to 16 entries when it is shorter, because readKeyView writes
                // labels by slot index, so slots 0 to 15 fit.
                if (this.game.labels.length < 16) {
                    this.game.labels = new String[16];
                }

                this.readKeyViews(in);
                return;

            case 3451:
                this.readSlotList(in);
                return;

            case 3452:
            // The same 16-entry guarantee applies to a single key whose slot byte comes first in
            // the payload.
            case 3454:
                if (this.game.labels.length < 16) {
                    this.game.labels = new String[16];
                }

                this.readKeyView(in.readByte(), in);
                return;

            case 3461:
                this.readEquipmentPanel(in);
                return;

            case 3463:
                this.readClassPanel(in);
                return;

            case 3480: {
                String text;
                // Only non-empty text opens a kind 2 screen and enters state 118; empty text does
                // nothing.
                if (!(text = in.readUTF()).equals("")) {
                    this.game.openScreen(text, (byte) 2);
                    this.game.setStateAndReset(118);
                    return;
                }

                break;
            }

            case 3513:
                this.readResourcePickup(in);
                return;

            case 3700: {
                // The first byte is skipped. The coordinates, kind and extra byte go to
                // checkHotspot, and input unlocks afterwards.
                in.readByte();
                byte hotspotX = in.readByte();
                byte hotspotY = in.readByte();
                byte hotspotKind = in.readByte();
                byte hotspotExtra = in.readByte();
                new StringBuffer().append("Предварительный просмотр информации, полученной:  ").append(hotspotX).append(",").append(hotspotY).append(",").append(hotspotKind).toString();
                GameCanvas.onIdle();
                this.game.checkHotspot(hotspotKind, hotspotX, hotspotY, hotspotExtra);
                GameCanvas.inputLocked = false;
                return;
            }

            case 3800: {
                // Seeds Settings, then moves to state 2.
                long seed = in.readLong();
                Settings.setSeed(seed);
                this.game.setStateAndReset(2);
                return;
            }

            case 3802: {
                // The index is used as sent, so it must lie inside Settings.values. Setting 1 is
                // then set to true.
                byte settingIndex = in.readByte();
                byte settingValue = in.readByte();
                Settings.values[settingIndex] = settingValue;
                Settings.setSetting(1, true);
                return;
            }

            case 4200: {
                // The length is a signed short, so images of up to 32767 bytes are accepted. Zero
                // or a negative length leaves the current background in place.
                short imageLength = in.readShort();
                if (imageLength > 0) {
                    byte[] imageData;
                    in.readFully(imageData = new byte[imageLength]);
                    GameCanvas.backgroundImage = Image.createImage(imageData, 0, imageData.length);
                }

                return;
            }

            case 4300:
                this.readChatMessage(in);
                return;

            case 4302:
                this.readSkillNames(in);
                return;

            case 4304:
                // Logs out locally, reparses the address stored in GameCanvas rather than one from
                // the payload, and resets the link.
                GameCanvas.loggedIn = false;
                this.parseServerAddress(GameCanvas.serverAddress);
                this.resetConnection();
                return;

            case 4305:
                // sendVersionInfo builds the reply; the payload is not read.
                this.sendVersionInfo();
                return;

            case 4306:
                return;

            case 4313: {
                in.readByte();
                // The first byte is skipped. Kind 1 hands the string to platformRequest; any other
                // kind shows it with showInfo and unlocks input.
                byte kind = in.readByte();
                String target = in.readUTF();
                if (kind != 1) {
                    GameCanvas.inputLocked = false;
                    this.game.showInfo(target, true);
                    return;
                }
                GameCanvas.gameApp.platformRequest(target);
                return;
            }

            case 4314:
                // The string is consumed and discarded, as in case 4322.
                in.readUTF();
                return;

            case 4315:
                this.readResponse(in);
                return;

            case 4316: {
                String url = in.readUTF();
                GameCanvas.gameApp.platformRequest(url);
                return;
            }

            case 4322:
                in.readUTF();
                break;

            case 4400:
                // The mount is replaced and the current screen closes.
                GameCanvas.animationPlayer.mount = in.readByte();
                this.game.closeCurrentScreen();
                return;

            case 4403:
                this.readModernizePanel(in);
                return;

            case 4404:
                this.readGrowthPanel(in);
                return;

            case 4501:
                this.readSpiritPanel(in);
                return;

            case 4823:
                // Enters state 254; no payload is read.
                this.game.setStateAndReset(254);
                return;

            case 4824:
                this.game.openScreen(in.readUTF(), (byte) 0);
                GameCanvas.inputLocked = false;
                return;

            case 5000:
                Session.readSession(in);
                return;

            case 5300:
                this.readItemList(in);
                return;

            case 5301:
                // Page 0 starts a fresh eight-entry card count array; other pages leave it as it
                // is.
                this.game.pageNumber = in.readByte();
                if (this.game.pageNumber == 0) {
                    this.game.cardCounts = new int[8];
                    return;
                }
                break;

            case 5303:
                // Resets selection, cursor and scroll to the top, stops the wheel and unlocks
                // input.
                GameCanvas.selectionIndex = 0;
                this.game.listCursor = 0;
                this.game.scrollOffset = 0;
                GameCanvas.wheelStopped = true;
                GameCanvas.inputLocked = false;
                return;

            case 5836:
                // Only sets gMode.
                GameCanvas.gMode = true;
                return;

            case 6000: {
                byte section;
                // Upgrade panel by section. Section 2 reads one more byte, and when that byte is 0
                // nothing else follows. Otherwise section 0 fills slot 0 only, section 1 fills
                // slots 1 to 3 plus the price and count text, and any other section fills all four
                // slots.
                GameCanvas.inDetail = false;
                GameCanvas.inputLocked = false;
                if ((section = in.readByte()) != 2 || in.readByte() != 0) {
                    if (section != 1) {
                        this.game.cardCounts[0] = in.readInt();
                        this.game.itemNames2[0] = in.readUTF();
                        this.game.itemCounts2[0] = in.readByte();
                        this.game.itemTypes[0] = in.readByte();
                    }

                    if (section != 0) {
                        this.game.cardCounts[1] = in.readInt();
                        this.game.itemNames2[1] = in.readUTF();
                        this.game.itemCounts2[1] = in.readByte();
                        this.game.itemTypes[1] = in.readByte();
                        this.game.cardCounts[2] = in.readInt();
                        this.game.itemNames2[2] = in.readUTF();
                        this.game.itemCounts2[2] = in.readByte();
                        this.game.itemTypes[2] = in.readByte();
                        this.game.cardCounts[3] = in.readInt();
                        this.game.itemNames2[3] = in.readUTF();
                        this.game.itemCounts2[3] = in.readByte();
                        this.game.itemTypes[3] = in.readByte();
                        this.game.upgradePrice = in.readInt();
                        this.game.bagCount = in.readUTF();
                    }
                }

                return;
            }

            case 6001:
                this.readWarehouse(in);
                return;

            case 6011:
                GameCanvas.instance.drawHud((byte) 34);
                return;

            case 6020: {
                // The same position update as sub-type 5 of case 2307.
                short worldX = in.readShort();
                short worldY = in.readShort();
                GameCanvas.animationPlayer.worldX = worldX;
                GameCanvas.animationPlayer.worldY = worldY;
                GameCanvas.animationPlayer.updatePosition();
                if (Settings.getSetting(0) == 0) {
                    GameCanvas.gridModel.bufferValid = false;
                }

                return;
            }

            case 8106:
                readNpcHidden(in);
                return;

            // A bag listing with the same per-item layout as readBagItems, followed by a trailer.
            // All nine arrays are sized to the count before reading.
            case 8251: {
                this.game.cardId = in.readInt();
                this.game.menuKind = in.readByte();
                short itemCount = in.readShort();
                this.game.cardCounts = new int[itemCount];
                this.game.itemCounts2 = new byte[itemCount];
                this.game.itemTypes = new byte[itemCount];
                this.game.tileLayers = new byte[itemCount];
                this.game.itemNames2 = new String[itemCount];
                this.game.priceList = new int[itemCount];
                this.game.tileBlock = new byte[itemCount];
                this.game.tileColors = new byte[itemCount];
                this.game.tileDirs = new byte[itemCount];

                // An exception inside the item loop is swallowed. Later entries keep their
                // defaults, and the trailer read below starts wherever the stream stopped.
                try {
                    for (int i = 0; i < itemCount; ++i) {
                        this.game.cardCounts[i] = in.readInt();
                        this.game.itemNames2[i] = in.readUTF();
                        this.game.itemTypes[i] = in.readByte();
                        this.game.itemCounts2[i] = in.readByte();
                        this.game.tileLayers[i] = in.readByte();
                        this.game.priceList[i] = in.readInt();
                        in.readByte();
                        // One byte per item is skipped, and the block value is forced to 2 for
                        // every entry.
                        this.game.tileBlock[i] = 2;
                        this.game.tileColors[i] = in.readByte();
                        this.game.tileDirs[i] = in.readByte();
                    }
                } catch (Exception e) {
                }

                short cardKind = in.readShort();
                byte usedSlots = in.readByte();
                byte totalSlots = in.readByte();
                String description = in.readUTF();
                this.game.cardKind = cardKind;
                // Used and total slots form text such as "3/20".
                this.game.bagCount = new StringBuffer().append(usedSlots).append("/").append(totalSlots).toString();
                this.game.bagDescription = description;
                // setStateAndReset is skipped when bag screen 39 is already current.
                if (GameCanvas.currentScreen != 39) {
                    this.game.setStateAndReset(39);
                }

                return;
            }

            case 9100: {
                // The size comes from a signed short; the bytes go whole to GameData.load.
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                GameData.load(data);
                return;
            }

            case 9104:
                GameCanvas.debugFlag = in.readByte() > 0;
                return;

            case 9120:
                // Two lists, each a count byte followed by that many strings.
                MenuScreen2.emptyLabels = new String[in.readByte()];
                for (int i = 0; i < MenuScreen2.emptyLabels.length; ++i) {
                    MenuScreen2.emptyLabels[i] = in.readUTF();
                }

                MenuScreen2.emptyValues = new String[in.readByte()];
                for (int i = 0; i < MenuScreen2.emptyValues.length; ++i) {
                    MenuScreen2.emptyValues[i] = in.readUTF();
                }

                return;

            case 9200: {
                // replies with the value of the requested system property
                byte requestId = in.readByte();
                // The reply echoes the request id before the value.
                String property = System.getProperty(in.readUTF());
                ByteArrayOutputStream packet;
                ServerConnection.writeByte(packet = beginPacket(9200), requestId);
                this.writeString(packet, property);
                this.queuePacket(packet);
                return;
            }

            case 9201: {
                // Replies 1 when every listed class loads with Class.forName, and 0 at the first
                // one that throws. Names after a failure are not read. A count of 0 gives 1.
                byte requestId = in.readByte();
                boolean allFound = true;
                int checked = 0;
                int count = in.readByte();

                while (checked < count) {
                    String className = in.readUTF();
                    try {
                        Class.forName(className);
                    } catch (Exception e) {
                        allFound = false;
                        break;
                    }

                    ++checked;
                }

                ByteArrayOutputStream packet;
                ServerConnection.writeByte(packet = beginPacket(9201), requestId);
                ServerConnection.writeByte(packet, allFound ? 1 : 0);
                this.queuePacket(packet);
                return;
            }

            case 9202: {
                // Kind 0 reports total memory and kind 2 free memory; any other kind reports 0.
                // The kind is always echoed.
                byte memoryKind = in.readByte();
                long memory = 0L;

                switch (memoryKind) {
                    case 0:
                        memory = Runtime.getRuntime().totalMemory();
                        break;
                    case 2:
                        memory = Runtime.getRuntime().freeMemory();
                        break;
                    default:
                        break;
                }

                ByteArrayOutputStream packet;
                ServerConnection.writeByte(packet = beginPacket(9202), memoryKind);
                ServerConnection.writeLong(packet, memory);
                this.queuePacket(packet);
                return;
            }

            case 9203:
                this.sessionToken = in.readUTF();
                new StringBuffer().append("SESSIONID=").append(this.sessionToken).toString();
                GameCanvas.onIdle();
                return;

            case 9204:
                return;

            case 9205:
                // The first byte is the frame delay; dirty becomes true when the second byte is 0.
                GameCanvas.frameDelay = in.readByte();
                GameCanvas.instance.dirty = in.readByte() == 0;
                new StringBuffer().append("SLEEP=").append(GameCanvas.frameDelay).append(", USE=").append(GameCanvas.instance.dirty).toString();
                GameCanvas.onIdle();
                return;

            case 9206: {
                ByteArrayOutputStream packet;
                // The reply carries the frame rate, job and mount; no request data is read.
                ServerConnection.writeInt(packet = beginPacket(9206), GameCanvas.fps);
                ServerConnection.writeByte(packet, GameCanvas.animationPlayer.job);
                ServerConnection.writeByte(packet, GameCanvas.animationPlayer.mount);
                this.queuePacket(packet);
                return;
            }

            case 9989:
                // Resets the link; no payload is read.
                this.resetConnection();
                return;

            default:
                break;
        }
    }

    /**
     * Reads a count and the card id, then count pairs of strings appended to eventQueue in order,
     * and opens state 364. The queue is not cleared first, unlike in readWarehouse.
     */
    private void readResponse(DataInputStream in) throws IOException {
        byte count = in.readByte();
        this.game.cardId = in.readInt();

        for (int i = 0; i < count; ++i) {
            GameCanvas.eventQueue.addElement(in.readUTF());
            GameCanvas.eventQueue.addElement(in.readUTF());
        }

        this.game.setStateAndReset(364);
    }

    private void readPlayerInfo(DataInputStream in) throws IOException {
        // Sub-types 21 and 23 set chat panel counters and labels; 22 replaces the notice lines.
        // Other sub-types read nothing.
        switch (in.readByte()) {
            case 21:
                this.game.chatPanel.lastCount = in.readInt();
                this.game.chatPanel.lastItem = in.readUTF();
                return;
            case 22: {
                byte lineCount = in.readByte();
                // The array is reallocated only when the size changes; otherwise it is overwritten
                // in place.
                if (GameCanvas.instance.noticeLines == null || GameCanvas.instance.noticeLines.length != lineCount) {
                    GameCanvas.instance.noticeLines = new String[lineCount];
                }

                for (int i = 0; i < lineCount; ++i) {
                    GameCanvas.instance.noticeLines[i] = in.readUTF();
                }

                break;
            }
            case 23:
                this.game.chatPanel.noticeCount = in.readInt();
                this.game.chatPanel.lastLabel = in.readUTF();
                return;
            default:
                break;
        }
    }

    /**
     * Drains the receive queue and is meant to be called repeatedly. Each batch is a byte array
     * that starts with a packet count. Each packet is an id, a flag byte, an optional message
     * header and a length-prefixed payload.
     */
    public final void handleResponse() throws IOException {
        // While bonusC is positive and bonusA is below bonusB, a call only decrements bonusC, and
        // the queued batches wait.
        if (GameCanvas.bonusC > 0 && GameCanvas.bonusA < GameCanvas.bonusB) {
            --GameCanvas.bonusC;
        } else if (!this.receivedPackets.isEmpty()) {
            // at most 15 queued batches are processed per call, each taken off the queue; the rest wait for the next call
            for (int i = 0; i < 15 && !this.receivedPackets.isEmpty(); ++i) {
                Object raw;
                // The first element is taken and then removed by value, so batches are handled
                // oldest first.
                this.receivedPackets.removeElement(raw = this.receivedPackets.elementAt(0));
                if (raw != null) {
                    ByteArrayInputStream batchBytes = new ByteArrayInputStream((byte[]) raw);
                    DataInputStream batch = new DataInputStream(batchBytes);
                    // A count of zero or less handles nothing in the batch.
                    short count = batch.readShort();

                    for (int k = 0; k < count; ++k) {
                        int packetId;
                        // Only ids from 1 to 32766 are handled; for other ids nothing more is read
                        // for that packet.
                        if ((packetId = batch.readUnsignedShort()) > 0 && packetId < 32767) {
                            // A zero flag byte marks an ordinary packet for handlePacket. Any
                            // other value means a short, a title and a message come first, and the
                            // packet is shown as a server message instead of being dispatched.
                            boolean hasPayload = batch.readByte() == 0;
                            String title = "";
                            String message = "";
                            if (!hasPayload) {
                                try {
                                    batch.readShort();
                                    title = batch.readUTF();
                                    message = batch.readUTF();
                                    // On screen 112, a message packet resets global state when the
                                    // saved server address does not start with the sender's host.
                                    if (GameCanvas.currentScreen == 112
                                            && !GameCanvas.serverAddress.startsWith(GameCanvas.sender.host)) {
                                        GameCanvas.resetState();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    this.applyServerMessage(e.getMessage(), "", false);
                                    break;
                                }
                            }

                            byte[] payload = null;
                            int payloadLength;
                            // The payload is read even for message packets, which keeps the batch
                            // aligned for the next packet. An empty payload is not dispatched.
                            if ((payloadLength = batch.readUnsignedShort()) > 0) {
                                payload = new byte[payloadLength];
                                batch.readFully(payload);
                            }

                            if (!hasPayload) {
                                this.applyServerMessage(title, message, true);
                            } else if (payload != null) {
                                ByteArrayInputStream payloadBytes = new ByteArrayInputStream(payload);
                                DataInputStream packetIn = new DataInputStream(payloadBytes);
                                // Each payload gets its own stream, so a handler that reads too
                                // little or fails cannot shift the batch. The error message is
                                // shown, and the loop continues.
                                try {
                                    this.handlePacket(packetId, packetIn);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    this.applyServerMessage(e.getMessage(), "", false);
                                } finally {
                                    try {
                                        packetIn.close();
                                        payloadBytes.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blanks the seven parallel item arrays up to the length of itemNames; the other six must be
     * at least as long.
     */
    private void clearSlotNames() {
        int i = 0;

        while (i < this.game.itemNames.length) {
            this.game.itemNames[i] = "";
            this.game.itemPrices[i] = 0;
            this.game.itemSlots[i] = 0;
            this.game.itemLevels[i] = 0;
            this.game.itemFlags[i] = 0;
            this.game.skillIds[i] = 0;
            this.game.skillLevels[i] = 0;
            ++i;
        }
    }

    /**
     * Equipment panel: slot 0 with its price, then names for entries 1 to 6. The arrays are not
     * resized here, so they must hold at least seven entries.
     */
    private void readEquipmentPanel(DataInputStream in) throws IOException {
        GameCanvas.inDetail = false;
        GameCanvas.inputLocked = false;
        this.game.cardCounts[0] = in.readInt();
        this.game.itemNames2[0] = in.readUTF();
        this.game.itemCounts2[0] = in.readByte();
        this.game.itemTypes[0] = in.readByte();
        this.game.upgradePrice = in.readInt();

        for (int i = 1; i < 5; ++i) {
            this.game.itemNames2[i] = in.readUTF();
        }

        this.game.itemNames2[5] = in.readUTF();
        this.game.itemNames2[6] = in.readUTF();
    }

    /**
     * Class panel: slot 0, then names and descriptions for entries 1 to 5. descs is not resized.
     */
    private void readClassPanel(DataInputStream in) throws IOException {
        GameCanvas.inDetail = false;
        GameCanvas.inputLocked = false;
        this.game.cardCounts[0] = in.readInt();
        this.game.itemNames2[0] = in.readUTF();
        this.game.itemCounts2[0] = in.readByte();
        this.game.itemTypes[0] = in.readByte();

        for (int i = 1; i < 6; ++i) {
            this.game.itemNames2[i] = in.readUTF();
            this.game.descs[i] = in.readUTF();
        }
    }

    /**
     * Reinforcement panel by sub-type byte: 1 reads two slots plus prices and quest fields, 2
     * reads only slot 2, and 3 reads slot 0 and six optional slots. Other bytes read nothing.
     */
    private void readReinforcePanel(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 1:
                GameCanvas.inDetail = false;
                GameCanvas.inputLocked = false;
                this.game.cardCounts[0] = in.readInt();
                this.game.itemNames2[0] = in.readUTF();
                this.game.itemCounts2[0] = in.readByte();
                this.game.itemTypes[0] = in.readByte();
                this.game.cardCounts[1] = in.readInt();
                this.game.itemNames2[1] = in.readUTF();
                this.game.itemCounts2[1] = in.readByte();
                this.game.itemTypes[1] = in.readByte();
                this.game.goods = in.readShort();
                this.game.shopTab = in.readByte();
                this.game.upgradePrice = in.readInt();
                this.game.bagCount = in.readUTF();
                this.game.bagDescription = in.readUTF();
                this.game.questRank = in.readByte();
                this.game.questTimer = in.readByte();
                this.game.shopCount = in.readShort();
                // When the shop count is zero, slot 2's count is zeroed too.
                if (this.game.shopCount == 0) {
                    this.game.cardCounts[2] = 0;
                    return;
                }
                break;
            case 2:
                GameCanvas.inDetail = false;
                GameCanvas.inputLocked = false;
                this.game.cardCounts[2] = in.readInt();
                this.game.itemNames2[2] = in.readUTF();
                this.game.itemCounts2[2] = in.readByte();
                this.game.itemTypes[2] = in.readByte();
                this.game.shopCount = in.readShort();
                return;
            case 3:
                GameCanvas.inDetail = false;
                GameCanvas.inputLocked = false;
                this.game.cardCounts[0] = in.readInt();
                this.game.itemNames2[0] = in.readUTF();
                this.game.itemCounts2[0] = in.readByte();
                this.game.itemTypes[0] = in.readByte();
                this.game.itemNames2[7] = in.readUTF();
                this.game.itemNames2[8] = in.readUTF();
                // priceList gets seven entries, and index 0 stays at zero.
                this.game.priceList = new int[7];
                for (int i = 0; i < 6; ++i) {
                    this.game.cardCounts[i + 1] = in.readInt();
                    this.game.priceList[i + 1] = in.readInt();
                    // Each slot's count decides what follows. A positive count carries a name,
                    // count, type and description; -1 carries only a description; 0 carries only a
                    // count byte; any other negative value carries nothing.
                    if (this.game.cardCounts[i + 1] > 0) {
                        this.game.itemNames2[i + 1] = in.readUTF();
                        this.game.itemCounts2[i + 1] = in.readByte();
                        this.game.itemTypes[i + 1] = in.readByte();
                        this.game.descs[i + 1] = in.readUTF();
                    } else if (this.game.cardCounts[i + 1] == -1) {
                        this.game.descs[i + 1] = in.readUTF();
                    } else if (this.game.cardCounts[i + 1] == 0) {
                        this.game.itemCounts2[i + 1] = in.readByte();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slot list for the current tab. slotCount is at least three rows of the data manager's
     * columns: with 4 columns and 5 items it is 12, while slots holds only 5. Paging and selection
     * reset to the start.
     */
    private void readSlotList(DataInputStream in) throws IOException {
        GameCanvas.inputLocked = false;
        this.game.selectedTab = in.readByte();
        byte count = in.readByte();
        this.game.slotCount = (byte) Math.max(3 * this.game.dataManager.columns, count);
        this.game.slots = new ItemSprite[count];
        this.game.firstVisible = 0;
        this.game.pageNumber = 0;
        this.game.selectedSlot = 0;

        for (int i = 0; i < count; ++i) {
            this.game.slots[i] = new ItemSprite();
            this.game.slots[i].spriteImage = in.readShort();
            this.game.slots[i].spriteName = in.readUTF();
            this.game.slots[i].kind = in.readShort();
            this.game.slots[i].label = in.readUTF();
            this.game.slots[i].posY = in.readShort();
            this.game.slots[i].frameA = in.readByte();
            this.game.slots[i].frameB = in.readByte();
            this.game.slots[i].dirB = in.readByte();
        }
    }

    /**
     * A count of key records, each prefixed with its slot byte, then a tab byte. A tab of -1 ends
     * the payload; any other tab is selected and is followed by an account id.
     */
    private void readKeyViews(DataInputStream in) throws IOException {
        byte count = in.readByte();
        int i = 0;

        while (i < count) {
            this.readKeyView(in.readByte(), in);
            ++i;
        }

        byte tab;
        if ((tab = in.readByte()) != -1) {
            this.game.selectedTab = tab;
            this.game.accountId = in.readInt();
        }
    }

    /**
     * Decodes one key record into its slot. On screens other than 39 and 300, itemNames2 is first
     * grown to 16 entries. On screen 39, the label and name strings are read and dropped so the
     * rest stays aligned. The cooldown and max value pass through GameCanvas.scaleToPermille.
     */
    private void readKeyView(int slot, DataInputStream in) throws IOException {
        if (GameCanvas.currentScreen != 39 && GameCanvas.currentScreen != 300) {
            if (this.game.itemNames2 == null || this.game.itemNames2.length < 16) {
                this.game.itemNames2 = new String[16];
            }
        }

        GameCanvas.inputLocked = false;
        if (GameCanvas.currentScreen == 40) {
            this.game.selectedTab = 0;
        }

        this.game.keyTypes[slot] = in.readByte();
        this.game.keyIds[slot] = in.readByte();
        this.game.keyIcons[slot] = in.readByte();
        this.game.keyItemIds[slot] = in.readShort();
        if (GameCanvas.currentScreen != 39) {
            this.game.labels[slot] = in.readUTF();
            this.game.itemNames2[slot] = in.readUTF();
        } else {
            in.readUTF();
            in.readUTF();
        }

        this.game.keyCooldowns[slot] = GameCanvas.scaleToPermille(in.readShort());
        // For type-4 keys with an item, the count comes from the first bag entry with that item
        // id. With no match, keyItemCounts keeps its old value.
        if (this.game.keyItemIds[slot] > 0 && this.game.keyTypes[slot] == 4) {
            for (int i = 0; i < GameCanvas.animationPlayer.bagItems.length; ++i) {
                if (GameCanvas.animationPlayer.bagItems[i].itemId == this.game.keyItemIds[slot]) {
                    this.game.keyItemCounts[slot] = GameCanvas.animationPlayer.bagItems[i].count;
                    break;
                }
            }
        }

        this.game.keyFlags[slot] = in.readByte();
        this.game.keyValues[slot] = in.readShort();
        this.game.keyMaxValues[slot] = GameCanvas.scaleToPermille(in.readShort());
        this.game.keyLevels[slot] = in.readByte();
        this.game.keyExtras[slot] = in.readShort();
        new StringBuffer().append("RecvKeyView, i=").append(slot).append(", ").append(this.game.keyTypes[slot]).append(",").append(this.game.labels[slot]).append(", ").append(this.game.keyIds[slot]).append(", ").append(this.game.keyIcons[slot]).append(",冷却时间 ").append(this.game.keyCooldowns[slot]).toString();
        GameCanvas.onIdle();
    }

    /**
     * Marks a resource as picked up. The first entry in resourceList whose spriteX equals the id
     * is deselected and hidden but stays in the list. With no match nothing changes.
     */
    private void readResourcePickup(DataInputStream in) throws IOException {
        byte pickupKind = in.readByte();
        short resourceId = in.readShort();

        for (int i = 0; i < this.game.resourceList.size(); ++i) {
            ItemSprite sprite = (ItemSprite) this.game.resourceList.elementAt(i);
            new StringBuffer().append("Точка： ").append(sprite.spriteX).append(",  ").append(sprite.spriteName).append(",  ").append(i).append(", ").append(this.game.resourceList.size()).append(", ").append(pickupKind).toString();
            GameCanvas.onIdle();
            if (resourceId == sprite.spriteX) {
                GameCanvas.deselectNode(sprite);
                sprite.visible = false;
                return;
            }
        }
        new StringBuffer().append("Сбор отзывов---удалены ресурсы: ").append(resourceId).append(", ").append(pickupKind).append(", ").append(this.game.resourceList.size()).toString();
        GameCanvas.onIdle();
    }

    /**
     * Mail view. Fields land in fixed slots of cardValues, labels, prices and the slot icon
     * arrays. The body in labels[2] is split into textLines at TextUtil.delimiter. true (from
     * 3202) opens state 37, and false (from 3203) opens state 38.
     */
    private void readMail(DataInputStream in, boolean reading) throws IOException {
        GameCanvas.inputLocked = false;
        this.game.cardValues[2] = in.readInt();
        this.game.cardValues[1] = in.readInt();
        this.game.labels[0] = in.readUTF();
        this.game.labels[1] = in.readUTF();
        this.game.labels[2] = in.readUTF();
        this.game.prices[0] = in.readInt();
        this.game.cardValues[0] = in.readInt();
        this.game.labels[3] = in.readUTF();
        this.game.slotItemCounts[0] = in.readShort();
        this.game.slotIconSets[0] = in.readByte();
        this.game.slotIcons[0] = in.readByte();
        this.game.upgradePrice = 0;
        this.game.textLines = PathFinder.splitText(this.game.labels[2], TextUtil.delimiter);
        this.game.setStateAndReset(reading ? 37 : 38);
    }

    /**
     * Removes another player from the account table and the visible list; the local player's id is
     * ignored. Clearing inWorld makes readPlayerUpdates stop applying positions to a stale
     * reference.
     */
    private static void removePlayer(DataInputStream in) throws IOException {
        int playerId;
        if ((playerId = in.readInt()) == GameCanvas.animationPlayer.playerId) {
            return;
        }

        new StringBuffer().append("REMOVE PLAYER...").append(playerId).toString();
        GameCanvas.onIdle();
        // Removal uses the same decimal-string key that case 2401 inserts under.
        GameCanvas.accountTable.remove(new StringBuffer().append("").append(playerId).toString());
        int i = 0;

        while (i < GameCanvas.visibleDrops.size()) {
            Object element;
            ChatEntry entry;
            if ((element = GameCanvas.visibleDrops.elementAt(i)) instanceof ChatEntry
                    && (entry = (ChatEntry) element).playerId == playerId) {
                entry.inWorld = false;
                GameCanvas.visibleDrops.removeElement(element);
            }

            ++i;
        }
    }

    /**
     * Chat and notices. When the payload is empty, the first read fails and the method returns
     * quietly.
     */
    private void readChatMessage(DataInputStream in) throws IOException {
        byte channel;
        try {
            channel = in.readByte();
        } catch (Exception e) {
            return;
        }

        // Channel 3 carries notices. Kind 38 becomes a Notice with a title and text. Kind 86
        // carries a string and three ints that are read and discarded. Other kinds read nothing
        // more.
        if (channel == 3) {
            byte noticeKind;
            if ((noticeKind = in.readByte()) == 38) {
                String title = in.readUTF();
                String text = in.readUTF();
                new Notice(title, text);
                return;
            }

            if (noticeKind == 86) {
                in.readUTF();
                in.readInt();
                in.readInt();
                in.readInt();
            }
        } else {
            // Other channels push the kind, the sender kind and the text onto eventQueue as three
            // strings, in that order.
            byte messageKind = in.readByte();
            byte senderKind = in.readByte();
            String text = in.readUTF();
            GameCanvas.eventQueue.addElement(String.valueOf(messageKind));
            GameCanvas.eventQueue.addElement(String.valueOf(senderKind));
            GameCanvas.eventQueue.addElement(text);
            // Kind 38 also carries options, which replace itemNames2, and a cursor label. It then
            // shows HUD 33 and skips the channel HUD below.
            if (messageKind == 38) {
                byte optionCount = in.readByte();
                this.game.itemNames2 = new String[optionCount];

                for (int i = 0; i < optionCount; ++i) {
                    this.game.itemNames2[i] = in.readUTF();
                }

                this.game.cursorLabel = in.readUTF();
                this.game.drawHud((byte) 33);
                return;
            }

            // Channel 2 draws HUD 13; every other non-notice channel draws HUD 14.
            if (channel == 2) {
                this.game.drawHud((byte) 13);
            } else {
                this.game.drawHud((byte) 14);
            }
        }
    }

    /**
     * Spirit panel. priceList is replaced with six entries, and the card arrays are resized to the
     * count. cardValues is not resized, so it must have at least 12 entries and at least count
     * entries.
     */
    private void readSpiritPanel(DataInputStream in) throws IOException {
        this.game.priceList = new int[6];
        this.game.labels[0] = in.readUTF();
        this.game.priceList[5] = in.readInt();
        int count;
        this.game.cardCounts = new int[count = in.readInt()];
        this.game.itemNames2 = new String[count];

        for (int i = 0; i < count; ++i) {
            this.game.cardValues[i] = in.readInt();
            this.game.cardCounts[i] = in.readInt();
            this.game.itemNames2[i] = in.readUTF();
        }

        // Indices 7 to 11 hold five more ints. Index 7 also becomes priceList[0] and the character
        // screen's fifth point value; 8 to 11 become its four base points.
        for (int i = 7; i < 12; ++i) {
            this.game.cardValues[i] = in.readInt();
        }

        this.game.priceList[0] = this.game.cardValues[7];
        // State 60 is set before the character screen values below are filled in.
        this.game.setStateAndReset(60);

        for (int i = 0; i < 4; ++i) {
            this.game.characterScreen.basePoints[i] = (short) this.game.cardValues[i + 8];
        }

        for (int i = 0; i < 5; ++i) {
            this.game.characterScreen.points[i] = 0;
        }

        // All five points are zeroed first and then only the last is set, so points 0 to 3 end at
        // zero.
        this.game.characterScreen.points[4] = (short) this.game.cardValues[7];
    }

    /**
     * Growth panel with ten names and counts. Index 0 is a full slot record, and indices 1 to 4
     * get short counts with names. For each such i, entry i+5 gets a name and an int count, so i=1
     * fills 1 and 6. Index 5 is read last.
     */
    private void readGrowthPanel(DataInputStream in) throws IOException {
        this.game.cardCounts = new int[10];
        this.game.itemNames2 = new String[10];
        this.game.itemCounts2 = new byte[1];
        this.game.itemTypes = new byte[1];

        // The loop runs once, for slot 0.
        for (int i = 0; i <= 0; ++i) {
            this.game.cardCounts[0] = in.readInt();
            this.game.itemNames2[0] = in.readUTF();
            this.game.itemCounts2[0] = in.readByte();
            this.game.itemTypes[0] = in.readByte();
        }

        for (int i = 1; i < 5; ++i) {
            this.game.cardCounts[i] = in.readShort();
            this.game.itemNames2[i] = in.readUTF();
            this.game.itemNames2[i + 5] = in.readUTF();
            this.game.cardCounts[i + 5] = in.readInt();
        }

        this.game.cardCounts[5] = in.readShort();
        // State 63 is entered only when it is not already showing.
        if (GameCanvas.currentScreen != 63) {
            this.game.setStateAndReset(63);
        }
    }

    /**
     * Modernize panel: three slot records, then stock, price and quest fields. The count text is
     * the decimal form of a short, so 7 becomes "7".
     */
    private void readModernizePanel(DataInputStream in) throws IOException {
        this.game.cardCounts = new int[3];
        this.game.itemNames2 = new String[3];
        this.game.itemCounts2 = new byte[3];
        this.game.itemTypes = new byte[3];

        for (int i = 0; i < 3; ++i) {
            this.game.cardCounts[i] = in.readInt();
            this.game.itemNames2[i] = in.readUTF();
            this.game.itemCounts2[i] = in.readByte();
            this.game.itemTypes[i] = in.readByte();
        }

        this.game.goods = in.readShort();
        this.game.shopCount = in.readShort();
        this.game.shopTab = in.readByte();
        this.game.upgradePrice = in.readInt();
        this.game.bagCount = new StringBuffer().append("").append(in.readShort()).toString();
        this.game.upgradeChance = in.readByte();
        this.game.questStage = in.readByte();
        this.game.questFlags = in.readByte();
        this.game.questKind = in.readByte();
        if (GameCanvas.currentScreen != 62) {
            this.game.setStateAndReset(62);
        }
    }

    /**
     * Item list with an int count. Names, counts and types are resized, but cardValues is not, so
     * it must already be long enough. itemListReady is raised only after every entry is read.
     */
    private void readItemList(DataInputStream in) throws IOException {
        int count = in.readInt();
        this.game.itemNames2 = new String[count];
        this.game.itemCounts2 = new byte[count];
        this.game.itemTypes = new byte[count];

        for (int i = 0; i < count; ++i) {
            this.game.cardValues[i] = in.readInt();
            this.game.itemNames2[i] = in.readUTF();
            this.game.itemCounts2[i] = in.readByte();
            this.game.itemTypes[i] = in.readByte();
        }

        GameCanvas.itemListReady = true;
    }

    /**
     * The account id and action code are stored on the game, then the title and a byte-counted
     * option list are passed to setTextLines.
     */
    private void readPromptWithOptions(DataInputStream in) throws IOException {
        this.game.accountId = in.readInt();
        this.game.actionCode = in.readInt();
        String title = in.readUTF();
        byte optionCount;
        String[] options = new String[optionCount = in.readByte()];

        for (int i = 0; i < optionCount; ++i) {
            options[i] = in.readUTF();
        }

        // "Нет" marks a prompt without a title
        this.game.setTextLines(title.equals("Нет") ? null : title, options);
    }

    private void readItemPicker(DataInputStream in) throws IOException {
        ScreenState state;
        // When the current menu of screen 21 has type 7, the client replies "S:12210&0" through
        // GameCanvas.sender and ignores the payload.
        if (GameCanvas.currentScreen == 21 && ((MenuScreen2) (state = this.game.screenState).screens.elementAt(state.currentIndex)).type == 7) {
            handleServerCommand(GameCanvas.sender, "S:12210&0");
            return;
        }

        GameCanvas.inputLocked = false;
        GameCanvas.inDetail = true;
        // timerLeft starts at the current cash.
        this.game.timerLeft = this.game.cash;
        byte count = in.readByte();
        this.game.slotCount = count;
        this.game.slots = new ItemSprite[count];

        for (int i = 0; i < count; ++i) {
            this.game.slots[i] = new ItemSprite();
            // A failed read of the id, such as when the payload ends early, leaves the slot empty
            // with id 0.
            try {
                this.game.slots[i].spriteImage = in.readInt();
            } catch (Exception e) {
                this.game.slots[i].spriteImage = 0;
            }

            // Only non-zero ids carry the remaining fields; an empty slot reads nothing more. One
            // byte between frameB and dirB is skipped.
            if (this.game.slots[i].spriteImage != 0) {
                this.game.slots[i].spriteName = in.readUTF();
                this.game.slots[i].kind = in.readShort();
                this.game.slots[i].posY = in.readShort();
                this.game.slots[i].frameA = in.readByte();
                this.game.slots[i].frameB = in.readByte();
                in.readByte();
                this.game.slots[i].dirB = in.readByte();
                this.game.slots[i].dirC = in.readByte();
                this.game.slots[i].timer = in.readInt();
                this.game.slots[i].colorIndex = in.readByte();
                new StringBuffer().append(this.game.slots[i].spriteName).append(", ").append(this.game.slots[i].spriteImage).append(", ").append(this.game.slots[i].frameA).append(",  ").append(this.game.slots[i].kind).append(",").append(this.game.slots[i].dirC).append(", ").append(this.game.slots[i].dirB).append(", ").toString();
                GameCanvas.onIdle();
            }
        }
        GameCanvas.onIdle();
        // the grid that drawBackpackGrid draws and the pickers (moveGridCursor) read
        this.game.drops = new DropItem[count];
        this.game.dropCount = count;
        this.game.menuCursor = 0;
        this.game.listCursor = 0;
        for (int i = 0; i < count; ++i) {
            ItemSprite slot = this.game.slots[i];
            DropItem drop = this.game.drops[i] = new DropItem();
            // The id fills spriteImage, itemId and amount; posY also serves as quantity; and timer
            // is boxed as an Integer.
            drop.spriteImage = drop.itemId = drop.amount = slot.spriteImage;
            drop.spriteName = drop.name = slot.spriteName;
            drop.posY = drop.quantity = slot.posY;
            drop.frameA = slot.frameA;
            drop.frameB = slot.frameB;
            drop.dirB = slot.dirB;
            drop.colorIndex = slot.colorIndex;
            drop.timer = new Integer(slot.timer);
        }
    }

    /**
     * Warehouse. eventQueue is cleared and refilled with text lines. The item arrays on
     * GameCanvas.instance are then sized to the count and filled. One trailing short is read and
     * discarded, and state 300 is entered only when it is not already showing.
     */
    private void readWarehouse(DataInputStream in) throws IOException {
        GameCanvas.eventQueue.removeAllElements();
        byte lineCount = in.readByte();
        int i = 0;

        while (i < lineCount) {
            String line = in.readUTF();
            GameCanvas.eventQueue.addElement(line);
            ++i;
        }

        short itemCount = in.readShort();
        new StringBuffer().append("Складской номер:  ").append(itemCount).toString();
        GameCanvas.onIdle();
        GameCanvas.instance.cardCounts = new int[itemCount];
        GameCanvas.instance.itemCounts2 = new byte[itemCount];
        GameCanvas.instance.itemTypes = new byte[itemCount];
        GameCanvas.instance.tileLayers = new byte[itemCount];
        GameCanvas.instance.itemNames2 = new String[itemCount];
        GameCanvas.instance.priceList = new int[itemCount];
        GameCanvas.instance.tileBlock = new byte[itemCount];
        GameCanvas.instance.tileDirs = new byte[itemCount];

        for (int k = 0; k < itemCount; ++k) {
            GameCanvas.instance.cardCounts[k] = in.readInt();
            GameCanvas.instance.itemCounts2[k] = in.readByte();
            GameCanvas.instance.itemTypes[k] = in.readByte();
            GameCanvas.instance.priceList[k] = in.readInt();
            GameCanvas.instance.tileLayers[k] = in.readByte();
            GameCanvas.instance.tileBlock[k] = in.readByte();
            GameCanvas.instance.itemNames2[k] = in.readUTF();
            GameCanvas.instance.tileDirs[k] = in.readByte();
        }

        in.readShort();
        if (GameCanvas.currentScreen != 300) {
            this.game.setStateAndReset(300);
        }
    }

    /**
     * Bag items: card id, menu kind and count, then for each item its id, name, type, count,
     * layer, price, a skipped byte, colour and direction. The block value is forced to 2. Case
     * 8251 uses the same layout and adds a trailer.
     */
    private void readBagItems(DataInputStream in) throws IOException {
        this.game.cardId = in.readInt();
        this.game.menuKind = in.readByte();
        short count = in.readShort();
        this.game.cardCounts = new int[count];
        this.game.itemCounts2 = new byte[count];
        this.game.itemTypes = new byte[count];
        this.game.tileLayers = new byte[count];
        this.game.itemNames2 = new String[count];
        this.game.priceList = new int[count];
        this.game.tileBlock = new byte[count];
        this.game.tileColors = new byte[count];
        this.game.tileDirs = new byte[count];

        for (int i = 0; i < count; ++i) {
            this.game.cardCounts[i] = in.readInt();
            this.game.itemNames2[i] = in.readUTF();
            this.game.itemTypes[i] = in.readByte();
            this.game.itemCounts2[i] = in.readByte();
            this.game.tileLayers[i] = in.readByte();
            this.game.priceList[i] = in.readInt();
            in.readByte();
            this.game.tileBlock[i] = 2;
            this.game.tileColors[i] = in.readByte();
            this.game.tileDirs[i] = in.readByte();
        }

        if (GameCanvas.currentScreen != 39) {
            this.game.setStateAndReset(39);
        }
    }

    /**
     * The two halves mirror each other. The own side fills prices 0 and 2 and slots 0 to 5; the
     * other side fills prices 1 and 3 and slots 6 to 11. Flags 11 read both. Flags 1 read only the
     * own side and clear the other side. Flags 10 read only the other side and leave the own
     * values unchanged.
     */
    private void readTradeOffers(DataInputStream in) throws IOException {
        GameCanvas.inputLocked = false;
        this.game.readyFlags = in.readByte();
        // units digit: own offer present (ready), tens digit: the other side's (the trade panel shows "Готов")
        if (this.game.readyFlags % 10 == 1) {
            this.game.prices[0] = in.readInt();
            this.game.prices[2] = in.readInt();

            for (int i = 0; i < 6; ++i) {
                this.game.cardValues[i] = in.readInt();
                // A slot value of zero or less carries no item fields, and the old ones stay.
                if (this.game.cardValues[i] > 0) {
                    this.game.slotItemCounts[i] = (short) in.readByte();
                    this.game.slotIconSets[i] = in.readByte();
                    this.game.slotIcons[i] = in.readByte();
                    this.game.slotGrades[i] = in.readByte();
                    this.game.labels[i] = in.readUTF();
                }
            }
        }

        if (this.game.readyFlags / 10 == 1) {
            this.game.prices[1] = in.readInt();
            this.game.prices[3] = in.readInt();

            for (int i = 6; i < 12; ++i) {
                this.game.cardValues[i] = in.readInt();
                if (this.game.cardValues[i] > 0) {
                    this.game.slotItemCounts[i] = (short) in.readByte();
                    this.game.slotIconSets[i] = in.readByte();
                    this.game.slotIcons[i] = in.readByte();
                    this.game.slotGrades[i] = in.readByte();
                    this.game.labels[i] = in.readUTF();
                }
            }
        } else {
            this.game.prices[1] = 0;
            this.game.prices[3] = 0;

            for (int i = 6; i < 12; ++i) {
                this.game.cardValues[i] = 0;
            }
        }
    }

    /**
     * Resource node; type 1 starts inactive. The cell index becomes world coordinates at the
     * bottom centre of its tile: with 40 columns, unitSize 16 and cell 85 (column 5, row 2), the
     * result is (88, 48). While the grid has no columns, the coordinates are not set.
     */
    private void readResource(DataInputStream in) throws IOException {
        ItemSprite sprite;
        (sprite = new ItemSprite()).resourceType = in.readByte();
        sprite.active = sprite.resourceType != 1;
        sprite.posX = in.readShort();
        sprite.spriteX = in.readShort();
        sprite.frameA = in.readByte();
        sprite.frameB = in.readByte();
        sprite.spriteName = in.readUTF();
        short cell = in.readShort();
        sprite.stage = in.readByte();
        if (GameCanvas.gridModel.cols > 0) {
            sprite.worldX = (short) (cell % GameCanvas.gridModel.cols * TileMap.unitSize + TileMap.unitSize / 2);
            sprite.worldY = (short) (cell / GameCanvas.gridModel.cols * TileMap.unitSize + TileMap.unitSize);
        }

        sprite.width = 16;
        sprite.height = 16;

        new StringBuffer().append("Ресурсы： ").append(sprite.spriteName).append(", ").append(sprite.worldX).append(", ").append(sprite.worldY).append(", ").append(sprite.spriteX).append(", ").append(sprite.active).append(", ").append(sprite.frameB).append(",").append(sprite.resourceType).toString();
        GameCanvas.onIdle();
        // Only a resource on the current floor is kept. An existing entry with the same spriteX is
        // replaced in both lists; otherwise the resource is appended and input unlocks.
        if (sprite.posX == GameCanvas.currentFloor) {
            ItemSprite existing;
            for (int i = 0; i < this.game.resourceList.size(); ++i) {
                if ((existing = (ItemSprite) this.game.resourceList.elementAt(i)).spriteX == sprite.spriteX) {
                    GameCanvas.visibleDrops.removeElement(existing);
                    this.game.resourceList.setElementAt(sprite, i);
                    if (!GameCanvas.visibleDrops.contains(sprite)) {
                        GameCanvas.visibleDrops.addElement(sprite);
                    }

                    sprite.visible = true;
                    return;
                }
            }

            GameCanvas.inputLocked = false;
            this.game.resourceList.addElement(sprite);
            GameCanvas.visibleDrops.addElement(sprite);
        }
    }

    /**
     * Exit markers for a floor; other floors are ignored. Five parallel arrays across gridModel
     * and game are reallocated to the byte count, so they always share one length.
     */
    private void readExits(DataInputStream in) throws IOException {
        int floor = in.readInt();
        if (floor != GameCanvas.currentFloor) {
            return;
        }

        GameCanvas.gridModel.markerCount = in.readByte();
        GameCanvas.gridModel.markerCells = new short[GameCanvas.gridModel.markerCount];
        this.game.exitTargets = new short[GameCanvas.gridModel.markerCount];
        this.game.exitTypes = new byte[GameCanvas.gridModel.markerCount];
        this.game.exitLevels = new byte[GameCanvas.gridModel.markerCount];
        GameCanvas.gridModel.markerLabels = new String[GameCanvas.gridModel.markerCount];

        for (int i = 0; i < GameCanvas.gridModel.markerCount; ++i) {
            GameCanvas.gridModel.markerCells[i] = in.readShort();
            this.game.exitTargets[i] = in.readShort();
            this.game.exitTypes[i] = in.readByte();
            GameCanvas.gridModel.markerLabels[i] = in.readUTF();
            this.game.exitLevels[i] = in.readByte();
            new StringBuffer().append("Экспорт：　").append(GameCanvas.gridModel.markerLabels[i]).append(", ").append(GameCanvas.gridModel.markerCells[i]).toString();
            GameCanvas.onIdle();
        }

        StringBuffer buffer = new StringBuffer()
                .append("Точка переключения: ").append(floor).append(", ");
        buffer.append(GameCanvas.currentFloor).append(", ").append(GameCanvas.gridModel.markerCount).toString();
        GameCanvas.onIdle();
    }

    /**
     * Updates hidden for each NPC with the id whose hidden value is 1. One byte is read per match,
     * so with no match the byte is left unread.
     */
    private static void readNpcHidden(DataInputStream in) throws IOException {
        if (GameCanvas.npcs == null) {
            return;
        }

        short npcId = in.readShort();

        for (int i = 0; i < GameCanvas.npcCount; ++i) {
            if (npcId == GameCanvas.npcs[i].spriteImage && GameCanvas.npcs[i].hidden == 1) {
                GameCanvas.npcs[i].hidden = in.readByte();
            }
        }
    }

    /**
     * For each pair of id and facing, every NPC whose spriteImage equals the id takes the facing.
     */
    private static void readNpcFacings(DataInputStream in) throws IOException {
        if (GameCanvas.npcs == null) {
            return;
        }

        byte count = in.readByte();

        for (int i = 0; i < count; ++i) {
            short npcId = in.readShort();
            byte facing = in.readByte();

            for (int k = 0; k < GameCanvas.npcCount; ++k) {
                if (npcId == GameCanvas.npcs[k].spriteImage) {
                    GameCanvas.npcs[k].facing = facing;
                }
            }
        }
    }

    /**
     * Movement for players on the current floor. Non-local entries are first marked seen -1, and
     * each listed entry that is in the world is set to 0. After the call, -1 means the entry was
     * absent from this update.
     */
    private void readPlayerUpdates(DataInputStream in) throws IOException {
        int floor = in.readInt();
        if (floor != GameCanvas.currentFloor) {
            return;
        }

        byte count = in.readByte();
        Enumeration players = GameCanvas.accountTable.elements();

        while (players.hasMoreElements()) {
            Player player;
            if ((player = (ChatEntry) players.nextElement()) != null && !player.local) {
                player.seen = -1;
            }
        }

        for (int i = 0; i < count; ++i) {
            int playerId = in.readInt();
            int pose = in.readInt();
            long tick = in.readLong();
            int hp = in.readInt();
            // pose packs x (bits 0-11), y (bits 12-23) and direction (bits 24-31)
            short poseX = (short) (pose & 4095);
            short poseY = (short) (pose >> 12 & 4095);
            // The unsigned shift keeps the direction between 0 and 255 before narrowing. Pose
            // 0x0500C064 gives x 100, y 12 and direction 5.
            byte direction = (byte) (pose >>> 24);
            ChatEntry entry;
            if ((entry = (ChatEntry) GameCanvas.accountTable.get(new StringBuffer().append("").append(playerId).toString())) != null && entry.inWorld) {
                entry.seen = 0;
                // A drop from positive hp to zero or below calls die() and leaves hp unchanged;
                // any other reading stores hp.
                if (entry.hp > 0 && hp <= 0) {
                    entry.die();
                    // If the dying player is the trade partner on screen 35, the trade closes and
                    // a notice opens.
                    if (GameCanvas.currentScreen == 35 && this.game.accountId == entry.playerId) {
                        this.game.closeCurrentScreen();
                        this.game.openScreen("Другие сделки не горит.", (byte) 0);
                    }
                } else {
                    entry.hp = hp;
                }

                entry.lastTick = tick;
                entry.setPose(poseX, poseY, direction);
            }
        }
    }

    /**
     * Fills the item tables without resizing them, so the count must fit their length. A count of
     * zero keeps the old data.
     */
    private void readSlotNames(DataInputStream in) throws IOException {
        this.game.itemCount = in.readByte();
        if (this.game.itemCount == 0) {
            return;
        }

        for (int i = 0; i < this.game.itemCount; ++i) {
            this.game.itemNames[i] = in.readUTF();
            this.game.itemPrices[i] = in.readInt();
            this.game.itemSlots[i] = in.readInt();
            this.game.itemLevels[i] = in.readShort();
            this.game.itemFlags[i] = in.readByte();
            this.game.skillIds[i] = in.readInt();
            this.game.skillLevels[i] = in.readInt();
        }
    }

    /**
     * Replaces both arrays with skill names and labels, then shows HUD 35. Input is locked here,
     * unlike in most panels.
     */
    private void readSkillNames(DataInputStream in) throws IOException {
        GameCanvas.inputLocked = true;
        this.game.cardId = in.readInt();
        byte count = in.readByte();
        this.game.itemNames2 = new String[count];
        this.game.labels = new String[count];

        for (int i = 0; i < count; ++i) {
            this.game.itemNames2[i] = in.readUTF();
            this.game.labels[i] = in.readUTF();
        }

        this.game.drawHud((byte) 35);
    }

    /**
     * Login reply. The text opens as a screen and state 112 starts before the credentials are
     * copied, trimmed, from the action screen's two fields into Settings, with savePassword set.
     * serverIndex becomes the first index whose config byte is zero and is unchanged if none is.
     * Two more strings then start an HttpFetchThread.
     */
    private void handleLogin(DataInputStream in) throws IOException {
        GameCanvas.inputLocked = true;
        this.game.openScreen(in.readUTF(), (byte) 0);
        this.game.setStateAndReset(112);
        Settings.userName = this.game.actionScreen.primaryField.getString().trim();
        Settings.password = this.game.actionScreen.secondaryField.getString().trim();
        Settings.savePassword = true;
        if (GameCanvas.configBytes != null && GameCanvas.configBytes.length > 0) {
            for (byte i = 0; i < GameCanvas.configBytes.length; ++i) {
                if (GameCanvas.configBytes[i] == 0) {
                    Settings.serverIndex = i;
                    break;
                }
            }
        }
        String hash = in.readUTF();
        String timestamp = in.readUTF();
        new HttpFetchThread(hash, timestamp).start();
    }
}
