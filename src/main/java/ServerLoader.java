/*
 * ServerLoader drives the loading screen and world loading through static state shared by the game
 * loop, the loader thread and the network code. start2 stores a mode in menuAction and either
 * starts a LoaderThread, which reaches runStep through step, or calls dispatch directly with a
 * stream. Mode 0 of runStep builds the game objects, mode 1 reads the map header and requests
 * world data, and mode 3 sends connect info. dispatch mode 4 feeds readWorld, which reads
 * monsters, NPCs and static objects. tick runs each frame, animating the percentage and timing out
 * a stalled connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ServerLoader implements AppResources {

    /**
     * Captured from GameCanvas.instance when the class loads, so the canvas must exist before
     * ServerLoader is first touched.
     */
    private static GameCanvas game;

    /**
     * The timeout frame counter: 0 means off, and any other value counts up until tick gives up.
     */
    static int progress;

    static byte menuAction;

    /**
     * The loading percentage, 0 to 100, written through setProgress.
     */
    static byte percent;

    static boolean loading;

    /**
     * runStep mode 1 reads the header only while this is true and clears it afterwards.
     */
    static boolean pending;

    static String statusText;

    static String infoText;

    private static DataInputStream stream;

    /**
     * The animated progress value: tick adds 2 per call, and setProgress resets it to the percent.
     */
    static short ticks;

    /**
     * While this is true, the threaded path of start2 returns without starting another loader.
     */
    static boolean connected;

    private static Thread loaderThread;

    static {
        game = GameCanvas.instance;
        Hero hero = GameCanvas.animationPlayer;
        progress = 0;
        menuAction = 0;
        percent = 0;
        loading = false;
        pending = false;
        statusText = Texts.statusTexts[0];
        infoText = "fansite.example - фан сайт!";
        stream = null;
        ticks = 0;
        connected = false;
    }

    /**
     * Both this method and runStep lock the class, so a direct dispatch and the loader thread
     * never run steps at the same time. Mode 4 parses a world packet and silently drops any read
     * error; mode 1 resets the timeout and runs the header step on the caller's thread.
     */
    private static synchronized void dispatch(byte mode, boolean flag, DataInputStream input) {
        menuAction = mode;
        stream = input;

        switch (menuAction) {
            default:
                break;

            case 4:
                loading = true;
                connected = flag;
                progress = 0;
                try {
                    readWorld(stream);
                    return;
                } catch (Exception exception) {
                    return;
                }

            case 1:
                connected = flag;
                progress = 0;
                setProgress(0);
                runStep();
                break;
        }
    }

    /**
     * ticks and progress are zeroed in every case, and enabled false only locks input. If an
     * earlier loader thread is still alive, the caller yields and clears the scene before a new
     * thread starts.
     */
    public static void start2(boolean enabled, byte mode, boolean useThread, boolean flag, DataInputStream input) {
    	ticks = 0;
        progress = 0;
        if (enabled) {
            menuAction = mode;

            if (useThread) {
                if (connected) {
                    return;
                }
                connected = flag;
                statusText = Texts.statusTexts[1];
                percent = 0;
                if (loaderThread != null && loaderThread.isAlive()) {
                    Thread.yield();
                    GameCanvas.instance.clearScene();
                }
                loaderThread = new LoaderThread();
                loaderThread.start();
            } else {
                dispatch(mode, flag, input);
            }
        } else {
            GameCanvas.inputLocked = true;
        }
    }

    /**
     * The first byte selects the content: 0 carries monsters, NPCs and static objects, and 1
     * finishes loading and may fetch a background.
     */
    public static void readWorld(DataInputStream input) throws IOException {
        loading = false;

        switch (input.readByte()) {
            default:
                break;

            case 0:
                loading = false;
                connected = false;
                GameCanvas.isConfirming=false;
                if (GameCanvas.animationPlayer != null) {
                    // tileCount is a cell index, and the hero stands at the cell's bottom centre.
                    // For example, cols 20, unitSize 24 and tileCount 45 give column 5 and row 2,
                    // so x is 132 and y is 72.
                    if (GameCanvas.gridModel.tileCount > 0) {
                        short spawnX = (short) ((GameCanvas.gridModel.tileCount % GameCanvas.gridModel.cols) * TileMap.unitSize + (TileMap.unitSize >> 1));
                        short spawnY = (short) ((GameCanvas.gridModel.tileCount / GameCanvas.gridModel.cols) * TileMap.unitSize + TileMap.unitSize);

                        GameCanvas.animationPlayer.setPosition(spawnX, spawnY);
                        GameCanvas.animationPlayer.clearPath();
                    }
                    game.resetState();
                    if (GameCanvas.animationPlayer.moving) {
                        GameCanvas.animationPlayer.stopMoving(true);
                    }
                    GameCanvas canvas = game;
                    GameCanvas.resetView();
                }
                GameCanvas.gridModel.ready = false;
                statusText = Texts.statusTexts[9];

                // The type count sets the size of the allocated tables. Each type record is read
                // in fixed order: id, animation, name, level, value, type, flags, width, height,
                // group and state.
                if ((GameCanvas.monsterTypeCount = input.readByte()) > 0) {
                    game.allocMonsters(GameCanvas.monsterTypeCount);
                    for (int i = 0; i < GameCanvas.monsterTypeCount; i++) {
                        Monster.monsterIds[i] = input.readShort();
                        Monster.monsterAnimations[i] = input.readByte();
                        Monster.monsterAnimations[i] = (byte) (Monster.monsterAnimations[i] == 0 ? 1 : Monster.monsterAnimations[i]);
                        Monster.monsterNames[i] = input.readUTF();
                        Monster.monsterLevels[i] = input.readShort();
                        Monster.monsterValues[i] = input.readInt();
                        Monster.monsterTypes[i] = input.readByte();
                        Monster.monsterFlags[i] = input.readByte();
                        Monster.monsterWidths[i] = input.readShort();
                        Monster.monsterHeights[i] = input.readShort();
                        Monster.monsterGroups[i] = input.readByte();
                        Monster.monsterStates[i]=input.readByte();
                        new StringBuffer().append(Monster.monsterNames[i]).append(":  ").append(Monster.monsterTypes[i]).append(":")
                        .append(Monster.monsterHeights[i]).toString();
                        GameCanvas.onIdle();
                        // Progress goes from 10 in steps of 5, so type 3 sets 25; past 18 types,
                        // setProgress clamps at 100.
                        setProgress(10 + i * 5);
                    }
                }

                GameCanvas.monsterCount = input.readByte();
                new StringBuffer().append("Странно: ").append(GameCanvas.monsterTypeCount).append(", ").append(GameCanvas.monsterCount).toString();
                GameCanvas.onIdle();

                if (GameCanvas.monsterCount > 0) {
                    GameCanvas canvas = game;

                    GameCanvas.initMonsters();
                    int j = 0;
                    int k = 0;
                    int l = 0;

                    // Each monster record is a type id followed by a packed int. When the id
                    // matches no type, the 4 packed bytes are skipped so the stream stays aligned.
                    for (byte slot = 0; slot < GameCanvas.monsterCount; slot++) {
                        short monsterId = input.readShort();
                        boolean flag = false;

                        for (byte type = 0; type < GameCanvas.monsterTypeCount; type++) {
                            if (monsterId != Monster.monsterIds[type]) {
                                continue;
                            }

                            // packed as x (12 bits), y (12 bits), facing (8 bits)
                            int packed = input.readInt();
                            // For example, packed 0x05003064 gives x 100, y 3 and facing 5; the
                            // top byte above 127 turns negative in the byte cast.
                            short x = (short) (packed & 0xfff);
                            short y = (short) (packed >> 12 & 0xfff);
                            byte facing = (byte) (packed >>> 24);

                            // The slot becomes the monster's spriteImage, which is its selection
                            // id.
                            Monster.monsters[slot].spawn(slot, type, x, y, facing);

                            // Each monster enters visibleDrops at most once, even if the world is
                            // read again.
                            if (!GameCanvas.visibleDrops.contains(Monster.monsters[slot])) {
                                GameCanvas.visibleDrops.addElement(Monster.monsters[slot]);
                            }

                            flag = true;
                            break;
                        }

                        if (!flag) {
                            input.skipBytes(4);
                        }
                    }

                    Monster.reset();
                }

                statusText = Texts.statusTexts[10];

                GameCanvas.npcCount = input.readByte();
                String message = "。。。。。。。加载NPC数据。。。。。。。" + GameCanvas.npcCount;
                new StringBuffer().append(message).toString();
                GameCanvas.onIdle();
                if (GameCanvas.npcCount > 0) {
                    GameCanvas canvas = game;

                    GameCanvas.initNpcs();
                    for (byte index = 0; index < GameCanvas.npcCount; index++) {
                        Npc npc = GameCanvas.npcs[index];
                        byte slot = index;
                        DataInputStream in = input;
                        Npc entry = npc;

                        // Each NPC record is read in order: image id, name, two ignored bytes,
                        // cell position, width, height, sprite offset, hidden flag and frame.
                        // spriteX holds the slot, which is used as the NPC's selection id.
                        npc.spriteX = (short) slot;
                        entry.spriteImage = in.readShort();
                        Npc target = entry;
                        entry.spriteName = in.readUTF();
                        in.readByte();
                        in.readByte();
                        target.npcPos = in.readShort();
                        // This uses the same cell formula as the hero spawn; when cols is 0, the
                        // previous position stays.
                        if (GameCanvas.gridModel.cols > 0) {
                            target.worldX = (short) ((target.npcPos % GameCanvas.gridModel.cols) * TileMap.unitSize + TileMap.unitSize / 2);
                            target.worldY = (short) ((target.npcPos / GameCanvas.gridModel.cols) * TileMap.unitSize + TileMap.unitSize);
                        }
                        // readByte is signed, so a size of 200 arrives as -56 and the floor of 20
                        // replaces it.
                        target.width = (byte) Math.max(20, in.readByte());
                        target.height = (byte) Math.max(20, in.readByte());
                        target.spriteId = (short) (in.readByte() + 5000);

                        target.hidden = in.readByte();
                        target.frame = in.readByte();

                        target.active = true;
                        new StringBuffer().append("NPC：　").append(target.spriteName).append(", ").append(target.npcPos).append(", ").append(target.spriteId).toString();
                        GameCanvas.onIdle();

                        if (!GameCanvas.visibleDrops.contains(GameCanvas.npcs[index])) {
                            GameCanvas.visibleDrops.addElement(GameCanvas.npcs[index]);
                        }
                    }

                }
                infoText = GameCanvas.gridModel.name;
                // World data subtype 1 is requested before the static objects are read from this
                // packet.
                GameCanvas.sender.requestWorldData((byte) 1);
                statusText = Texts.statusTexts[11];
                byte count = input.readByte();
                // Each static object is an id that gets 5000 added, a value and a flag byte, where
                // a positive byte means true.
                for (int i = 0; i < count; i++) {
                    short objectId = input.readShort();
                    short value = input.readShort();
                    boolean flag=input.readByte()>0;
                    GameCanvas.gridModel.addStaticObject((objectId+5000), value,flag);
                }

                break;

            case 1:
                // Setting 4 equal to 2 loads a background for the current floor, and if none
                // loads, a request is queued to the server.
                if (Settings.values[4] == 2) {
                    statusText = Texts.statusTexts[7];

                    GameCanvas.backgroundImage = GraphicsUtil.loadImage((new StringBuffer()).append(Resources.backgroundPrefix).append(GameCanvas.currentFloor).toString());
                    if (GameCanvas.backgroundImage == null) {
                        ByteArrayOutputStream bytearrayoutputstream = GameCanvas.sender.beginPacket(4200);

                        ServerConnection.
                                writeByte(bytearrayoutputstream, 0);
                        GameCanvas.sender.queuePacket(bytearrayoutputstream);
                    }
                }


                statusText = Texts.statusTexts[8];
                setProgress(100);

                break;
        }
    }

    /**
     * Exceptions are swallowed, so a failed step leaves the status and percent where they stopped.
     */
    private static synchronized void runStep() {

        try {
            switch (menuAction) {
                default:
                    break;

                case 0:
                    loading = true;
                    statusText = Texts.statusTexts[4];
                    // The objects are built only while no hero exists, and item data, images,
                    // animations and settings load only while itemNames is null. Progress climbs
                    // by 10 per stage.
                    if (GameCanvas.animationPlayer == null) {
                        setProgress(10);

                        if (GameCanvas.instance.huntMenu == null) {
                            GameCanvas.instance.huntMenu = new MenuHelper();
                        }

                        Effect effects = GameCanvas.effects;

                        Effect.init();
                        setProgress(20);

                        byte[] data;

                        // The glyph font is built from the resource /x.f; when there is no glyph
                        // font, applyFontSize(false) is used instead.
                        if ((data = Utils.loadBytes("/x.f")) != null) {
                            GameCanvas.instance.glyphFont = new GlyphFont(data);
                            GameCanvas.applyFontSize(true);
                        }
                        if (GameCanvas.instance.glyphFont == null) {
                            GameCanvas.applyFontSize(false);
                        }

                        setProgress(30);
                        game.frameIndexes = new short[3];
                        game.frameParams = new byte[5];

                        for (int i = 0; i < game.bagSlots.length; i++) {
                            game.bagSlots[i] = -125;
                        }

                        game.pageCount = 0;
                        setProgress(40);

                        GameCanvas.animationPlayer = new Hero();
                        GameCanvas.gridModel = new TileMap(TileMap.unitSize, game);
                        setProgress(50);

                        game.gameMenu = new GameMenu(game);
                        game.screenState = new ScreenState();
                        setProgress(60);
                        game.chatPanel = new ChatPanel(game);
                        setProgress(70);
                        if (game.itemNames == null) {
                            game.loadItemData();
                            game.loadImages();
                            setProgress(80);
                            for (int i = 0; i < AnimationList.ids.length; i++) {
                                GameCanvas.loadAnimation(AnimationList.ids[i]);
                            }
                            setProgress(90);
                            Settings.load();
                            Settings.apply();
                        }
                    }
                    GameCanvas.showLoading(true);
                    setProgress(100);
                    break;

                case 1:
                    if (!pending) {
                        break;
                    }
                    DataInputStream in = stream;

                    loading = true;
                    statusText = Texts.statusTexts[5];

                    game.clearScene();

                    // The header is read in fixed order: floor, banner, default mode, server time,
                    // a spare short, one skipped byte, the loaded flag, the hero's tile index, the
                    // mode and the map name.
                    GameCanvas.gridModel.resize(GameCanvas.canvasSize, GameCanvas.screenHeight, Settings.get(0) == 0);
                    GameCanvas.currentFloor = in.readInt();

                    GameCanvas.backgroundImage = null;

                    GameCanvas.gridModel.banner = MenuScreen.parseText(in.readUTF());
                    GameCanvas.defaultMode = in.readByte();

                    long time;
                    Settings.setServerTime(time = in.readLong());

                    GameCanvas.gridModel.spare = in.readShort();

                    GameCanvas.showLoading(false);

                    in.skipBytes(1);
                    GameCanvas.gridModel.loaded = in.readByte() == 1;
                    GameCanvas.gridModel.tileCount = in.readShort();
                    setProgress(20);
                    GameCanvas.gridModel.mode = in.readByte();
                    GameCanvas.gridModel.name = in.readUTF();
                    statusText = Texts.statusTexts[6];

                    // When loadMap returns true, world data subtype 0 is requested; otherwise
                    // progress just moves to 30.
                    if (GameCanvas.gridModel.loadMap(GameCanvas.sender, GameCanvas.currentFloor, Resources.mapPrefix, Resources.mapSuffix)) {
                        GameCanvas.sender.requestWorldData((byte) 0);
                    } else {
                        setProgress(30);
                    }
                    pending = false;
                    break;

                case 3:
                    loading = true;
                    statusText = Texts.statusTexts[0];
                    statusText = Texts.statusTexts[2];
                    // After a scene change, progress stops at 99 instead of 100 and the flag is
                    // cleared.
                    if (GameCanvas.sceneChanged) {
                        setProgress(99);
                        GameCanvas.sceneChanged = false;
                    } else {
                        setProgress(100);
                    }
                    GameCanvas.sender.sendConnectInfo();
                    statusText = Texts.statusTexts[3];
                    break;

                case 5:
                    // Mode 5 caps a percent above 99 at 100, and mode -1 resets a finished percent
                    // to 0.
                    if (percent > 99) {
                        percent = 100;
                        break;
                    }
                    return;

                case -1:
                    if (percent > 99) {
                        percent = 0;
                    }
                    return;
            }
        } catch (Exception exception) {
        }
    }

    public static void tick() {
        ticks += 2;
        // Each call increments progress once, because the && skips the first increment while the
        // sender is open. A closed sender times out after scaleToPermille(50) frames; an open one
        // times out after 120000 / frameDelay frames, for example 2400 frames at frameDelay 50.
        if (progress != 0) {
            if (!GameCanvas.sender.isOpen && ++progress > GameCanvas.scaleToPermille(50)) {
                loading = false;
                connected = false;
                progress = 0;
                game.openScreen("Сервер не работает!", (byte) 0);
                System.gc();
            } else if (GameCanvas.sender.isOpen && ++progress > 120000 / GameCanvas.frameDelay) {
                loading = false;
                connected = false;
                progress = 0;
                game.openScreen("Нету связи, выйти?", (byte) 1);
                System.gc();
            }
        }
        // For example, with percent 40, ticks climbs 42, 44 and so on to 100, then falls back to
        // 40 and starts the timeout counter. With percent 100, the block below ends loading
        // instead.
        if (ticks > percent) {
            if (ticks >= 100) {
                setProgress(percent);
                if (progress == 0) {
                    progress = 1;
                }
            }
        }
        if (ticks >= 100) {
            loading = false;
            connected = false;
            progress = 0;
            System.gc();
        }
    }

    /**
     * Values above 100 are clamped and set status text 1, and ticks restarts from the new value.
     */
    public static void setProgress(int i) {
        if (i > 100) {
            i = 100;
            statusText = Texts.statusTexts[1];
        }
        percent = (byte) i;
        ticks = (short) i;
    }

    static void step() {
        runStep();
    }
}
