// Part of the game server stand-in (see GameServer): the world jobs of the world port. Walking
// and the other players, exits and world-map travel, NPC talk, fights, gathering, quick slots
// and the auto-hunt settings, all computed from what the clients send.

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The world of the stand-in. GameServer calls, inside its synchronized (this):
 * <ul>
 * <li>{@link #handle} for every packet it does not handle itself (2205 and 9104 included: each call
 *     also runs the timers: monster respawns, nodes growing back);</li>
 * <li>{@link #command} for the S: commands it does not know (parts = the command after "S:" split on '&');</li>
 * <li>{@link #entered} after its answer to 2201 part 1 (the world data is read: the floor's players,
 *     monster hp, gathering nodes and the quick slots go to the client);</li>
 * <li>{@link #left} on log-out and on a dropped connection.</li>
 * </ul>
 * Positions are kept in the Character (floor, x, y): x, y the foot point in pixels, which are also the
 * 1/16 tile units of 2204, 2302 and 2401 while the client's cells are 16 pixels (WorldMaps.UNIT).
 */
final class WorldServer {

    /** A killed monster comes back after this long; a gathered node grows back after REGROW_MS. */
    static final long RESPAWN_MS = 10000;
    static final long REGROW_MS = 20000;
    /** Quick slots: two rows of eight (the shortcut editor's slot = row << 3 | column). */
    static final int SLOTS = 16;
    /** Cells between the server's position of the hero and an exit he takes: 2204 comes after 2200
     *  in the client's frame, so the server's position is up to a second of walking (5 cells) old. */
    static final int EXIT_REACH = 6;
    /** Pixels (|dx| + |dy|) from which the hero can hit a monster and gather a node. */
    static final int ATTACK_REACH = 80;
    static final int GATHER_REACH = 48;
    /** The client's icon set of the items (GameCanvas.getTileImage), for the nodes of 2308. */
    static final int ITEM_ICONS = 4;
    /** Quick slot types (keyView's first byte; also the icon set: skills 1, items 4): none, skill, item, action. */
    static final int KEY_NONE = 0;
    static final int KEY_SKILL = 1;
    static final int KEY_ITEM = 4;
    static final int KEY_ACTION = -1;
    /** The actions a slot can hold: 1..ACTIONS (GameStrings.keyHelpPairs[n - 1], icon shortcutIcons[n] of set 0). */
    static final int ACTIONS = 8;
    /** The auto-hunt settings (2134): consumable slots, and the number of values each option has
     *  (GameStrings.autoTaskStrings / choiceLabelStrings). */
    static final int HUNT_ITEMS = 4;
    static final int[] HUNT_CHOICES = {2, 4, 4, 2};

    static final class Item {
        final int id;
        final String name;
        final String description;
        final int icon;
        final int hp;
        final int mp;
        final int cooldown;

        Item(int id, String name, String description, int icon, int hp, int mp, int cooldown) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.hp = hp;
            this.mp = mp;
            this.cooldown = cooldown;
        }
    }

    static final Item[] ITEMS = {
        new Item(101, "Зелье лечения", "Восстанавливает 50 HP.", 0, 50, 0, 5),
        new Item(102, "Целебная трава", "Восстанавливает 20 HP.", 1, 20, 0, 3),
        new Item(103, "Лесная ягода", "Восстанавливает 15 MP.", 2, 0, 15, 3),
        // UpgradeServer's: equipment to reinforce, a spirit and the materials of upgrades and spirits
        new Item(211, "Меч ученика", "Простой меч.", 10, 0, 0, 0),
        new Item(212, "Щит ученика", "Простой щит.", 18, 0, 0, 0),
        new Item(301, "Дух огня", "Дух: очки, умения, развитие.", 11, 0, 0, 0),
        new Item(302, "Кристалл духа", "Пища духа: даёт очко.", 12, 0, 0, 0),
        new Item(303, "Эликсир роста", "Нужен для развития духа.", 13, 0, 0, 0),
        new Item(304, "Камень модернизации", "Материал модернизации.", 14, 0, 0, 0),
        new Item(305, "Талисман удачи", "Повышает шанс, бережёт предмет.", 15, 0, 0, 0),
        new Item(306, "Камень усиления", "Материал укрепления.", 16, 0, 0, 0),
        new Item(307, "Книга: Пламя", "Учит духа умению «Пламя».", 17, 0, 0, 0),
        new Item(308, "Рубин", "Камень для ячейки: атака +5.", 19, 0, 0, 0),
        new Item(309, "Полироль", "Поднимает класс снаряжения.", 20, 0, 0, 0),
        new Item(310, "Камень переноса", "Переносит укрепление.", 21, 0, 0, 0),
    };

    /** A skill of 2501: power is the damage in percent of a plain hit. */
    static final class Skill {
        final int id;
        final String name;
        final String description;
        final int icon;
        final int mp;
        final int power;
        final int cooldown;

        Skill(int id, String name, String description, int icon, int mp, int power, int cooldown) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.mp = mp;
            this.power = power;
            this.cooldown = cooldown;
        }
    }

    static final Skill[] SKILLS = {
        new Skill(1, "Удар", "Обычная атака.", 0, 0, 100, 0),
        new Skill(2, "Сильный удар", "Двойной урон за 10 MP.", 1, 10, 200, 5),
    };

    /** A gathering node: the item it gives, on a walkable cell of a floor. */
    static final class Node {
        final int id;
        final int floor;
        final int col;
        final int row;
        final int item;
        /** When it grows back; 0 while it is there. */
        long regrowAt;

        Node(int id, int floor, int col, int row, int item) {
            this.id = id;
            this.floor = floor;
            this.col = col;
            this.row = row;
            this.item = item;
        }
    }

    /** A monster of a floor: its slot is its place in 2201's list. */
    static final class Mob {
        final WorldMaps.MonsterType type;
        final int slot;
        final int x;
        final int y;
        int hp;
        /** The player it fights, 0 none. */
        int target;
        long respawnAt;

        Mob(WorldMaps.MonsterType type, int slot, int x, int y) {
            this.type = type;
            this.slot = slot;
            this.x = x;
            this.y = y;
            this.hp = maxHp(type);
        }
    }

    /** What the world keeps of a character besides GameServer.Character. */
    static final class HeroState {
        int direction = 1;
        /** Item id to count. */
        final Map<Integer, Integer> bag = new LinkedHashMap<>();
        final int[] slotType = new int[SLOTS];
        final int[] slotValue = new int[SLOTS];
        /** Item or skill id to the time it can be used again. */
        final Map<Integer, Long> readyAt = new HashMap<>();
        final Set<Integer> huntTargets = new TreeSet<>();
        final int[] huntChoices = {1, 2, 0, 0};
        final int[] huntItems = {101, 102, 0, 0};
    }

    private final GameServer server;
    private final List<Node> nodes = new ArrayList<>();
    private final Map<Integer, List<Mob>> mobs = new HashMap<>();
    private final Map<GameServer.Character, HeroState> heroes = new HashMap<>();
    /** The character each session shows on its floor; absent: not in the world (or loading a floor). */
    private final Map<GameServer.Session, GameServer.Character> present = new LinkedHashMap<>();

    WorldServer(GameServer server) {
        this.server = server;
        nodes.add(new Node(1, 10001, 10, 12, 102));
        nodes.add(new Node(2, 10001, 25, 20, 102));
        nodes.add(new Node(3, 10002, 6, 19, 103));
        nodes.add(new Node(4, 10002, 22, 8, 102));
    }

    // ---- entry points ----

    /** A packet of a client; true when it is one of the world's. */
    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        tick();
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        switch (id) {
            case 2204:
                walk(s, in, reply);
                return true;
            case 2200:
                takeExit(s, in.readInt(), in.readUnsignedByte(), reply);
                return true;
            case 2208:
                talk(s, in.readInt(), in.readShort(), reply);
                return true;
            case 2501:
                attack(s, in.readUnsignedByte(), in.readInt(), in.readUnsignedByte(), reply);
                return true;
            case 3512:
                gather(s, in.readShort(), reply);
                return true;
            case 3525:
                useItem(s, in.readInt(), reply);
                return true;
            case 3453: {
                int slot = in.readUnsignedByte();
                if (slot < SLOTS) {
                    reply.add(slotView(3454, state(s.hero), slot));
                }
                return true;
            }
            case 3452:
                assign(s, in.readUnsignedByte(), GameServer.readString(in), in.readInt(), reply);
                return true;
            default:
                return false;
        }
    }

    /** An S: command, parts = the text after "S:" split on '&' (parts[0] the code, e.g. "13015"). */
    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        tick();
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        switch (a[0]) {
            case "13015":
                if (a.length >= 3) {
                    reply.add(new GameServer.Out(2222).i32(49));     // the minimap: open the world map
                } else {
                    mapPoint(s.hero, GameServer.number(a, 1), reply);
                }
                return true;
            case "13005":
                if (GameServer.number(a, 2) < 0) {
                    return false;                                    // not a floor (the notice form uses 13005 too)
                }
                transfer(s, GameServer.number(a, 2), reply);
                return true;
            case "13016":
                autoPath(s, GameServer.number(a, 2), reply);
                return true;
            case "12208": {
                WorldMaps.Npc npc = npc(s.hero.floor, GameServer.number(a, 1));
                if (npc == null) {
                    reply.add(GameServer.message("Собеседника здесь нет."));
                } else {
                    reply.add(npcWindow(s.hero, npc, GameServer.number(a, 2)));
                }
                return true;
            }
            case "12134":
                reply.add(huntSettings(s.hero));
                return true;
            case "12135":
                saveHunt(s.hero, a, reply);
                return true;
            default:
                return false;
        }
    }

    /** The client has read the world data of its hero's floor (2201 part 1): show it the floor and him to it. */
    void entered(GameServer.Session s, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        WorldMaps.Floor floor = hero != null ? WorldMaps.floor(hero.floor) : null;
        if (floor == null) {
            return;
        }
        if (hero.x < 0) {
            place(hero, floor, floor.spawnCell);
        }
        if (present.get(s) != null && present.get(s) != hero) {
            leave(s, reply);
        }
        present.put(s, hero);
        HeroState st = state(hero);
        for (Map.Entry<GameServer.Session, GameServer.Character> e : present.entrySet()) {
            if (e.getKey() != s && e.getValue().floor == floor.id) {
                reply.add(appears(e.getValue()));
            }
        }
        GameServer.Out poses = poses(floor.id);
        reply.add(poses);
        for (Mob m : mobs(floor.id)) {
            reply.add(update(m));
        }
        for (Node n : nodes) {
            if (n.floor == floor.id) {
                reply.add(node(n));
            }
        }
        reply.add(items(st));
        GameServer.Out keys = new GameServer.Out(3450).u8(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            keyView(keys.u8(i), st, i);
        }
        reply.add(keys.u8(-1));                                    // no tab, no account id
        push(floor.id, s, appears(hero), poses);
    }

    /** The session logs out or drops: the others on its floor see its hero go. */
    void left(GameServer.Session s) {
        synchronized (server) {
            leave(s, null);
        }
    }

    /** The cell of a foot point (pixels); -1 outside the floor. */
    static int cellAt(WorldMaps.Floor floor, int x, int y) {
        int col = x / WorldMaps.UNIT;
        int row = (y - 1) / WorldMaps.UNIT;
        return x < 0 || y < 1 || col >= floor.cols() || row >= floor.rowCount() ? -1 : floor.cell(col, row);
    }

    // ---- walking, the other players, exits, travel ----

    /** 2204 {i16 x, i16 y (1/16 tile), u8 direction, u8 moving, u8 mode}. */
    private void walk(GameServer.Session s, DataInputStream in, GameServer.Reply reply) throws IOException {
        int x = in.readShort() * WorldMaps.UNIT / 16;
        int y = in.readShort() * WorldMaps.UNIT / 16;
        int direction = in.readUnsignedByte();
        GameServer.Character hero = s.hero;
        if (present.get(s) != hero) {
            return;                                                 // loading another floor: this is the old one's
        }
        WorldMaps.Floor floor = WorldMaps.floor(hero.floor);
        if (floor.blocked(cellAt(floor, x, y))) {
            reply.add(ActorPackets.heroPosition(hero.x, hero.y));
            return;
        }
        hero.x = x;
        hero.y = y;
        state(hero).direction = direction;
        push(hero.floor, s, poses(hero.floor));
    }

    /** 2200 {i32 floor, u8 slot}: the hero steps on an exit (slot: its place in 2303). */
    private void takeExit(GameServer.Session s, int floorId, int slot, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        if (floorId != hero.floor || present.get(s) != hero) {
            return;
        }
        WorldMaps.Floor floor = WorldMaps.floor(floorId);
        WorldMaps.Exit exit = null;
        if (slot < floor.exits.size() && near(hero, floor, floor.exits.get(slot).cell)) {
            exit = floor.exits.get(slot);
        }
        for (WorldMaps.Exit e : floor.exits) {
            if (exit == null && near(hero, floor, e.cell)) {
                exit = e;
            }
        }
        if (exit == null) {
            reply.add(message("Здесь нет выхода."));
        } else if (WorldMaps.floor(exit.targetFloor) == null) {
            reply.add(message("Туда пока нельзя."));
        } else {
            moveTo(s, exit.targetFloor, exit.targetCell(), reply);
        }
    }

    /** S:13015&floor, a point of the world map: what is there, and the ways to go. */
    private void mapPoint(GameServer.Character hero, int floorId, GameServer.Reply reply) {
        WorldMaps.Floor floor = WorldMaps.floor(floorId);
        if (floor == null) {
            reply.add(GameServer.message("Туда дороги пока нет."));
            return;
        }
        StringBuilder text = new StringBuilder(floor.name).append('.');
        for (WorldMaps.MonsterType type : floor.monsters) {
            text.append(" Монстры: ").append(type.name).append(" (ур. ").append(type.level).append(").");
        }
        ServerWindow window = new ServerWindow().page(ServerWindow.DIALOG, floor.name,
                floor.id == hero.floor ? text.append(" Вы здесь.").toString() : text.toString()).back("L:4");
        if (floor.id != hero.floor) {
            window.option("Автопуть", "S:13016&3&" + floor.id).option("Передача", "S:13005&0&" + floor.id);
        }
        reply.add(window.option("Закрыть", "L:4").out());
    }

    /** S:13005&0&floor: the hero is taken to the floor's spawn cell. */
    private void transfer(GameServer.Session s, int floorId, GameServer.Reply reply) {
        WorldMaps.Floor floor = WorldMaps.floor(floorId);
        if (floor == null) {
            reply.add(GameServer.message("Туда дороги пока нет."));
        } else if (floor.id == s.hero.floor) {
            reply.add(GameServer.message("Вы уже здесь."));
        } else {
            reply.add(new GameServer.Out(2222).i32(4));            // closes the map, unlocks the input
            moveTo(s, floor.id, floor.spawnCell, reply);
        }
    }

    /** S:13016&3&floor: the way through the exits; the hero goes along it and arrives by its last exit. */
    private void autoPath(GameServer.Session s, int floorId, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        if (WorldMaps.floor(floorId) == null) {
            reply.add(GameServer.message("Туда дороги пока нет."));
            return;
        }
        if (floorId == hero.floor) {
            reply.add(GameServer.message("Вы уже здесь."));
            return;
        }
        Map<Integer, WorldMaps.Exit> cameBy = new HashMap<>();
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(hero.floor);
        cameBy.put(hero.floor, null);
        while (!queue.isEmpty() && !cameBy.containsKey(floorId)) {
            for (WorldMaps.Exit e : WorldMaps.floor(queue.poll()).exits) {
                if (WorldMaps.floor(e.targetFloor) != null && !cameBy.containsKey(e.targetFloor)) {
                    cameBy.put(e.targetFloor, e);
                    queue.add(e.targetFloor);
                }
            }
        }
        if (!cameBy.containsKey(floorId)) {
            reply.add(GameServer.message("Пути туда нет."));
            return;
        }
        String route = WorldMaps.floor(floorId).name;
        int on = floorId;
        while (on != hero.floor) {
            on = from(cameBy.get(on));
            route = WorldMaps.floor(on).name + " → " + route;
        }
        reply.add(new GameServer.Out(2222).i32(4));
        reply.add(message("Автопуть: " + route));
        moveTo(s, floorId, cameBy.get(floorId).targetCell(), reply);
    }

    /** The floor an exit is on. */
    private static int from(WorldMaps.Exit exit) {
        for (WorldMaps.Floor f : WorldMaps.floors()) {
            if (f.exits.contains(exit)) {
                return f.id;
            }
        }
        throw new IllegalStateException("exit of no floor");
    }

    /** The hero leaves his floor for a cell of another: the client loads it from the map header (2200). */
    private void moveTo(GameServer.Session s, int floorId, int cell, GameServer.Reply reply) {
        leave(s, reply);
        WorldMaps.Floor floor = WorldMaps.floor(floorId);
        s.hero.floor = floorId;
        place(s.hero, floor, cell);
        reply.add(WorldMaps.mapHeader(floorId, cell));
    }

    /** The session's hero is no longer shown on his floor: 2402 to the others, and them to him (reply). */
    private void leave(GameServer.Session s, GameServer.Reply reply) {
        GameServer.Character shown = present.remove(s);
        if (shown == null) {
            return;
        }
        push(shown.floor, s, ActorPackets.playerLeaves(shown.id));
        for (GameServer.Character other : present.values()) {
            if (reply != null && other.floor == shown.floor) {
                reply.add(ActorPackets.playerLeaves(other.id));
            }
        }
    }

    private static void place(GameServer.Character hero, WorldMaps.Floor floor, int cell) {
        hero.x = cell % floor.cols() * WorldMaps.UNIT + WorldMaps.UNIT / 2;
        hero.y = cell / floor.cols() * WorldMaps.UNIT + WorldMaps.UNIT;
    }

    private static boolean near(GameServer.Character hero, WorldMaps.Floor floor, int cell) {
        return Math.abs(hero.x / WorldMaps.UNIT - cell % floor.cols()) <= EXIT_REACH
                && Math.abs((hero.y - 1) / WorldMaps.UNIT - cell / floor.cols()) <= EXIT_REACH;
    }

    private GameServer.Out appears(GameServer.Character h) {
        return ActorPackets.playerAppears(h.id, h.name, h.style, h.job, h.level, h.hp, GameServer.maxHp(h),
                new int[ActorPackets.EQUIP_SLOTS], h.x * 16 / WorldMaps.UNIT, h.y * 16 / WorldMaps.UNIT, state(h).direction);
    }

    /** 2302 with every player on the floor. */
    private GameServer.Out poses(int floorId) {
        List<GameServer.Character> on = new ArrayList<>();
        for (GameServer.Character h : present.values()) {
            if (h.floor == floorId) {
                on.add(h);
            }
        }
        int n = on.size();
        int[] ids = new int[n];
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] directions = new int[n];
        long[] ticks = new long[n];
        int[] hps = new int[n];
        for (int i = 0; i < n; i++) {
            GameServer.Character h = on.get(i);
            ids[i] = h.id;
            xs[i] = h.x * 16 / WorldMaps.UNIT;
            ys[i] = h.y * 16 / WorldMaps.UNIT;
            directions[i] = state(h).direction;
            ticks[i] = System.currentTimeMillis();
            hps[i] = h.hp;
        }
        return ActorPackets.poses(floorId, ids, xs, ys, directions, ticks, hps);
    }

    /** Adds the packets to the pushes of every session on the floor but one (null: all). */
    private void push(int floorId, GameServer.Session except, GameServer.Out... outs) {
        for (Map.Entry<GameServer.Session, GameServer.Character> e : present.entrySet()) {
            if (e.getKey() != except && e.getValue().floor == floorId) {
                for (GameServer.Out out : outs) {
                    e.getKey().pushes.add(out.encode());
                }
            }
        }
    }

    /** The timers, run on each call: sessions gone without left(), monsters and nodes coming back. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (GameServer.Session s : new ArrayList<>(present.keySet())) {
            if (!server.sessions.containsValue(s)) {
                leave(s, null);
            }
        }
        for (Map.Entry<Integer, List<Mob>> e : mobs.entrySet()) {
            for (Mob m : e.getValue()) {
                if (m.hp == 0 && now >= m.respawnAt) {
                    m.hp = maxHp(m.type);
                    m.target = 0;
                    push(e.getKey(), null, update(m));
                }
            }
        }
        for (Node n : nodes) {
            if (n.regrowAt != 0 && now >= n.regrowAt) {
                n.regrowAt = 0;
                push(n.floor, null, node(n));
            }
        }
    }

    // ---- NPCs ----

    /** 2208 {i32 floor, i16 npc id, u8 facing}. */
    private void talk(GameServer.Session s, int floorId, int npcId, GameServer.Reply reply) {
        WorldMaps.Npc npc = floorId == s.hero.floor ? npc(floorId, npcId) : null;
        reply.add(npc == null ? GameServer.message("Собеседника здесь нет.") : npcWindow(s.hero, npc, 0));
    }

    private static WorldMaps.Npc npc(int floorId, int npcId) {
        WorldMaps.Floor floor = WorldMaps.floor(floorId);
        if (floor != null) {
            for (WorldMaps.Npc npc : floor.npcs) {
                if (npc.id == npcId) {
                    return npc;
                }
            }
        }
        return null;
    }

    /** The dialog of an NPC on a topic (0: the first page; the others come back as S:12208&npc&topic). */
    private GameServer.Out npcWindow(GameServer.Character hero, WorldMaps.Npc npc, int topic) {
        String ask = "S:12208&" + npc.id + "&";
        ServerWindow w = new ServerWindow();
        switch (npc.id * 10 + topic) {
            case 10:
                return w.page(ServerWindow.DIALOG, npc.name, "Здравствуй, " + hero.name + "! Я староста этой деревни.")
                        .back("L:4").option("Расскажи о деревне", "F:01").option("Куда идти?", ask + 1)
                        .option("Прощай", "L:4")
                        .page(ServerWindow.DIALOG, npc.name, "Деревня стоит у озера, за домами поля. На восток дорога "
                                + "уходит в Лес, там водятся волки. Слизни ползают прямо у домов: с них и начни.")
                        .back("L:4").option("Назад", "F:00").option("Прощай", "L:4").out();
            case 11: {
                WorldMaps.Floor floor = WorldMaps.floor(hero.floor);
                StringBuilder text = new StringBuilder();
                for (WorldMaps.Exit e : floor.exits) {
                    text.append("Выход в ").append(WorldMaps.floor(e.targetFloor).name).append(": ")
                            .append(way(hero, floor, e.cell)).append(". ");
                }
                text.append(hero.level < 3 ? "Волки тебе пока не по силам: окрепни на слизнях." : "Волки тебе уже по силам.");
                return w.page(ServerWindow.DIALOG, npc.name, text.toString()).back("L:4")
                        .option("Назад", ask + 0).option("Прощай", "L:4").out();
            }
            case 20:
                return w.page(ServerWindow.DIALOG, npc.name, "Товар ещё не привезли, " + hero.name
                        + ". Но травы и ягоды можно собрать самому.").back("L:4")
                        .option("Где растут травы?", ask + 1).option("Как лечиться?", "F:01").option("Прощай", "L:4")
                        .page(ServerWindow.DIALOG, npc.name, "Поставь зелье или траву на ярлык и нажми его цифру: "
                                + "вернёт здоровье. Ягоды возвращают ману.")
                        .back("L:4").option("Назад", "F:00").option("Прощай", "L:4").out();
            case 21: {
                StringBuilder text = new StringBuilder();
                long now = System.currentTimeMillis();
                for (Node n : nodes) {
                    text.append(item(n.item).name).append(" - ").append(WorldMaps.floor(n.floor).name)
                            .append(" (").append(n.col).append(", ").append(n.row).append("): ")
                            .append(n.regrowAt == 0 ? "растёт" : "собрана, вырастет через " + (n.regrowAt - now + 999) / 1000 + " с")
                            .append(". ");
                }
                return w.page(ServerWindow.DIALOG, npc.name, text.toString()).back("L:4")
                        .option("Назад", ask + 0).option("Прощай", "L:4").out();
            }
            case 30:
                return w.page(ServerWindow.DIALOG, npc.name, "Тише, " + hero.name + ", волки рядом. Чем помочь?")
                        .back("L:4").option("Про волков", ask + 1).option("Как вернуться в деревню?", "F:01")
                        .option("Прощай", "L:4")
                        .page(ServerWindow.DIALOG, npc.name, "Иди по тропе на запад: у края леса выход в Деревню.")
                        .back("L:4").option("Назад", "F:00").option("Прощай", "L:4").out();
            case 31: {
                StringBuilder text = new StringBuilder();
                WorldMaps.Floor floor = WorldMaps.floor(hero.floor);
                for (WorldMaps.MonsterType type : floor.monsters) {
                    int alive = 0;
                    for (Mob m : mobs(floor.id)) {
                        alive += m.type == type && m.hp > 0 ? 1 : 0;
                    }
                    text.append(type.name).append(": уровень ").append(type.level).append(", здоровье ").append(maxHp(type))
                            .append(". Сейчас их тут ").append(alive).append(" из ").append(type.cells.length).append(". ");
                }
                return w.page(ServerWindow.DIALOG, npc.name, text.append("Бей по одному.").toString()).back("L:4")
                        .option("Назад", ask + 0).option("Прощай", "L:4").out();
            }
            default:
                return topic != 0 ? npcWindow(hero, npc, 0) : w.page(ServerWindow.DIALOG, npc.name, "Здравствуй, "
                        + hero.name + "!").back("L:4").option("Прощай", "L:4").out();
        }
    }

    /** Where a cell is from the hero: the side and the number of cells. */
    private static String way(GameServer.Character hero, WorldMaps.Floor floor, int cell) {
        int dx = cell % floor.cols() - hero.x / WorldMaps.UNIT;
        int dy = cell / floor.cols() - (hero.y - 1) / WorldMaps.UNIT;
        String side = Math.abs(dx) >= Math.abs(dy) ? (dx >= 0 ? "на восток" : "на запад") : (dy > 0 ? "на юг" : "на север");
        return side + " (клеток: " + Math.max(Math.abs(dx), Math.abs(dy)) + "), клетка (" + cell % floor.cols() + ", "
                + cell / floor.cols() + ")";
    }

    // ---- fights ----

    static int maxHp(WorldMaps.MonsterType type) {
        return 30 * type.level + type.value;
    }

    private List<Mob> mobs(int floorId) {
        return mobs.computeIfAbsent(floorId, id -> {
            List<Mob> list = new ArrayList<>();
            WorldMaps.Floor floor = WorldMaps.floor(id);
            for (WorldMaps.MonsterType type : floor.monsters) {
                for (int cell : type.cells) {
                    list.add(new Mob(type, list.size(), cell % floor.cols() * WorldMaps.UNIT + WorldMaps.UNIT / 2,
                            cell / floor.cols() * WorldMaps.UNIT + WorldMaps.UNIT));
                }
            }
            return list;
        });
    }

    private static GameServer.Out update(Mob m) {
        return ActorPackets.monsterUpdate(m.slot, m.target, m.hp, maxHp(m.type), m.target != 0, m.target != 0 ? 20 : 0);
    }

    /** 2501 {u8 kind (2: a monster), i32 slot, u8 skill (0: a plain hit)}. */
    private void attack(GameServer.Session s, int kind, int slot, int skillId, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        List<Mob> list = mobs(hero.floor);
        if (kind != 2 || slot < 0 || slot >= list.size() || present.get(s) != hero || hero.hp <= 0) {
            return;
        }
        Mob m = list.get(slot);
        if (m.hp <= 0) {
            return;
        }
        if (Math.abs(hero.x - m.x) + Math.abs(hero.y - m.y) > ATTACK_REACH) {
            reply.add(message("Цель слишком далеко."));
            return;
        }
        Skill skill = skill(skillId) != null ? skill(skillId) : SKILLS[0];
        HeroState st = state(hero);
        long now = System.currentTimeMillis();
        if (remaining(st, skill.id) > 0) {
            reply.add(message("Умение ещё не готово."));
            return;
        }
        if (hero.mp < skill.mp) {
            reply.add(message("Не хватает MP."));
            return;
        }
        hero.mp -= skill.mp;
        st.readyAt.put(skill.id, now + skill.cooldown * 1000L);
        int damage = Math.max(1, (10 + 2 * hero.points[0] + 2 * hero.level - 3 * m.type.level) * skill.power / 100);
        m.hp = Math.max(0, m.hp - damage);
        m.target = m.hp > 0 ? hero.id : 0;
        int act = skill.mp > 0 ? 2 : 1;
        GameServer.Out hurt = ActorPackets.action(2, slot, 3, 0, 0);
        reply.add(ActorPackets.action(0, hero.id, act, 0, 0));
        reply.add(hurt);
        reply.add(update(m));
        push(hero.floor, s, ActorPackets.action(1, hero.id, act, 0, 0), hurt, update(m));
        if (m.hp == 0) {
            m.respawnAt = now + RESPAWN_MS;
            GameServer.Out dies = ActorPackets.action(2, slot, 5, 0, 0);
            reply.add(dies);
            push(hero.floor, s, dies);
            gainExp(hero, m.type.value, reply);
            reply.add(ActorPackets.heroUpdate(hero.hp, hero.mp));
            return;
        }
        // the monster hits back
        hero.hp = Math.max(0, hero.hp - Math.max(1, 5 * m.type.level - (5 + 2 * hero.points[3]) / 5));
        GameServer.Out strikes = ActorPackets.action(2, slot, 1, 0, 0);
        reply.add(strikes);
        reply.add(ActorPackets.action(0, hero.id, 3, 0, 0));
        reply.add(ActorPackets.heroUpdate(hero.hp, hero.mp));
        push(hero.floor, s, strikes, ActorPackets.action(1, hero.id, 3, 0, 0));
        if (hero.hp == 0) {
            m.target = 0;
            reply.add(update(m));
            push(hero.floor, s, update(m));
            reply.add(ActorPackets.action(0, hero.id, 5, 0, 0));
            hero.hp = GameServer.maxHp(hero);
            hero.mp = GameServer.maxMp(hero);
            reply.add(ActorPackets.heroVitals(hero.hp, GameServer.maxHp(hero), hero.mp, GameServer.maxMp(hero),
                    GameServer.maxExp(hero)));
            reply.add(message("Вы погибли и очнулись в деревне."));
            WorldMaps.Floor first = WorldMaps.floor(WorldMaps.FIRST_FLOOR);
            moveTo(s, first.id, first.spawnCell, reply);
        }
    }

    /** Experience; a level for each maxExp (100 * level) it passes. */
    private static void gainExp(GameServer.Character hero, int exp, GameServer.Reply reply) {
        hero.exp += exp;
        boolean up = false;
        while (hero.exp >= GameServer.maxExp(hero)) {
            hero.exp -= GameServer.maxExp(hero);
            hero.level++;
            hero.points[4] += 4;
            up = true;
        }
        if (up) {
            hero.hp = GameServer.maxHp(hero);
            hero.mp = GameServer.maxMp(hero);
            reply.add(ActorPackets.heroLevel(hero.level));
            reply.add(ActorPackets.heroVitals(hero.hp, GameServer.maxHp(hero), hero.mp, GameServer.maxMp(hero),
                    GameServer.maxExp(hero)));
        }
        reply.add(ActorPackets.heroExp(hero.exp));
    }

    // ---- gathering, items, quick slots ----

    /** 2308: a node, active (0) or gathered and growing back (1). */
    private static GameServer.Out node(Node n) {
        Item item = item(n.item);
        return new GameServer.Out(2308).u8(n.regrowAt == 0 ? 0 : 1).i16(n.floor).i16(n.id).u8(ITEM_ICONS).u8(item.icon)
                .utf(item.name).i16(WorldMaps.floor(n.floor).cell(n.col, n.row)).u8(0);
    }

    /** 3512 {i16 node id}. */
    private void gather(GameServer.Session s, int nodeId, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        Node n = null;
        for (Node each : nodes) {
            n = each.id == nodeId ? each : n;
        }
        if (n == null || n.floor != hero.floor || n.regrowAt != 0) {
            reply.add(message("Здесь нечего собирать."));
            return;
        }
        int x = n.col * WorldMaps.UNIT + WorldMaps.UNIT / 2;
        int y = n.row * WorldMaps.UNIT + WorldMaps.UNIT;
        if (Math.abs(hero.x - x) + Math.abs(hero.y - y) > GATHER_REACH) {
            reply.add(message("Подойдите ближе."));
            return;
        }
        HeroState st = state(hero);
        st.bag.merge(n.item, 1, Integer::sum);
        n.regrowAt = System.currentTimeMillis() + REGROW_MS;
        GameServer.Out hide = new GameServer.Out(3513).u8(1).i16(n.id);
        reply.add(hide);
        push(hero.floor, s, hide);
        itemChanged(st, n.item, reply);
        reply.add(message("Получено: " + item(n.item).name));
    }

    /** 3525 {i32 item id, u8, i32}: the item of a quick slot is used. */
    private void useItem(GameServer.Session s, int itemId, GameServer.Reply reply) {
        GameServer.Character hero = s.hero;
        HeroState st = state(hero);
        Item item = item(itemId);
        Integer count = st.bag.get(itemId);
        if (item == null || count == null) {
            reply.add(message("Такого предмета нет."));
            return;
        }
        if (remaining(st, itemId) > 0) {
            reply.add(message("Предмет ещё не готов."));
            return;
        }
        if (count == 1) {
            st.bag.remove(itemId);
        } else {
            st.bag.put(itemId, count - 1);
        }
        hero.hp = Math.min(GameServer.maxHp(hero), hero.hp + item.hp);
        hero.mp = Math.min(GameServer.maxMp(hero), hero.mp + item.mp);
        st.readyAt.put(itemId, System.currentTimeMillis() + item.cooldown * 1000L);
        itemChanged(st, itemId, reply);
        reply.add(ActorPackets.heroUpdate(hero.hp, hero.mp));
    }

    /** The hero's items (2307/16), then the slots that hold the item (3454). */
    private void itemChanged(HeroState st, int itemId, GameServer.Reply reply) {
        reply.add(items(st));
        for (int i = 0; i < SLOTS; i++) {
            if (st.slotType[i] == KEY_ITEM && st.slotValue[i] == itemId) {
                reply.add(slotView(3454, st, i));
            }
        }
    }

    /** 3452 {u8 slot, utf kind ("1" skill, "2" item, "3" action: GameStrings.shortcutKinds), i32 value (0: clear)}. */
    private void assign(GameServer.Session s, int slot, String kind, int value, GameServer.Reply reply) {
        if (slot >= SLOTS) {
            return;
        }
        HeroState st = state(s.hero);
        int type = KEY_NONE;
        if (value > 0 && kind.equals("1") && skill(value) != null) {
            type = KEY_SKILL;
        } else if (value > 0 && kind.equals("2") && item(value) != null) {
            type = KEY_ITEM;
        } else if (value > 0 && kind.equals("3") && value <= ACTIONS) {
            type = KEY_ACTION;
        } else if (value > 0) {
            reply.add(GameServer.message("Это нельзя поставить на ярлык."));
        }
        if (type != KEY_NONE || value <= 0) {
            st.slotType[slot] = type;
            st.slotValue[slot] = type == KEY_NONE ? 0 : value;
        }
        reply.add(slotView(3452, st, slot));
    }

    private static GameServer.Out slotView(int id, HeroState st, int slot) {
        return keyView(new GameServer.Out(id).u8(slot), st, slot);
    }

    /**
     * A quick slot as readKeyView reads it: u8 type (0 none, 1 skill, 4 item, -1 action; also the icon
     * set), u8 id (skill id, action number), u8 icon, i16 itemId (item or skill id, action number; 0 empty),
     * utf label (name), utf name (description), i16 cooldown (seconds left), u8 flags, i16 value
     * (item count, skill MP), i16 max (full cooldown, seconds), u8 level (skill level), i16 extra.
     */
    private static GameServer.Out keyView(GameServer.Out out, HeroState st, int slot) {
        int v = st.slotValue[slot];
        switch (st.slotType[slot]) {
            case KEY_SKILL: {
                Skill k = skill(v);
                return out.u8(KEY_SKILL).u8(k.id).u8(k.icon).i16(k.id).utf(k.name).utf(k.description)
                        .i16(remaining(st, k.id)).u8(0).i16(k.mp).i16(k.cooldown).u8(1).i16(0);
            }
            case KEY_ITEM: {
                Item it = item(v);
                return out.u8(KEY_ITEM).u8(0).u8(it.icon).i16(it.id).utf(it.name).utf(it.description)
                        .i16(remaining(st, it.id)).u8(0).i16(st.bag.getOrDefault(it.id, 0)).i16(it.cooldown).u8(0).i16(0);
            }
            case KEY_ACTION:
                return out.u8(KEY_ACTION).u8(v).u8(v).i16(v).utf("").utf("").i16(0).u8(0).i16(0).i16(0).u8(0).i16(0);
            default:
                return out.u8(KEY_NONE).u8(0).u8(0).i16(0).utf("").utf("").i16(0).u8(0).i16(0).i16(0).u8(0).i16(0);
        }
    }

    /** 2307/16: the items of the bag with their counts. */
    private static GameServer.Out items(HeroState st) {
        int[] ids = new int[st.bag.size()];
        int[] counts = new int[ids.length];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : st.bag.entrySet()) {
            ids[i] = e.getKey();
            counts[i++] = e.getValue();
        }
        return ActorPackets.heroItems(ids, counts);
    }

    /** Seconds until the item or skill can be used again. */
    private static int remaining(HeroState st, int id) {
        long left = st.readyAt.getOrDefault(id, 0L) - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** The hero's bag: item id to count (SocialServer trades and mails from it too). */
    Map<Integer, Integer> bag(GameServer.Character hero) {
        return state(hero).bag;
    }

    private HeroState state(GameServer.Character hero) {
        return heroes.computeIfAbsent(hero, h -> {
            HeroState st = new HeroState();
            st.bag.put(101, 5);
            st.slotType[0] = KEY_SKILL;
            st.slotValue[0] = 1;
            st.slotType[1] = KEY_SKILL;
            st.slotValue[1] = 2;
            st.slotType[2] = KEY_ITEM;
            st.slotValue[2] = 101;
            st.slotType[3] = KEY_ITEM;
            st.slotValue[3] = 102;
            for (WorldMaps.Floor f : WorldMaps.floors()) {
                for (WorldMaps.MonsterType type : f.monsters) {
                    st.huntTargets.add(type.id);
                }
            }
            return st;
        });
    }

    static Item item(int id) {
        for (Item it : ITEMS) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    static Skill skill(int id) {
        for (Skill k : SKILLS) {
            if (k.id == id) {
                return k;
            }
        }
        return null;
    }

    // ---- auto-hunt settings ----

    /**
     * 2134, as ServerMessageHandler reads it with MenuHelper's arrays of HUNT_ITEMS consumable slots and
     * HUNT_CHOICES.length options: HUNT_ITEMS x {i16 item id (0 empty), u8 icon (set 4), utf name, i16 price (0),
     * i16 count}, u8 k, k x {i16 monster type id, utf name, u8 1 = hunted}, HUNT_CHOICES.length x u8 choice.
     */
    private GameServer.Out huntSettings(GameServer.Character hero) {
        HeroState st = state(hero);
        GameServer.Out out = new GameServer.Out(2134);
        for (int id : st.huntItems) {
            Item it = item(id);
            out.i16(it != null ? id : 0).u8(it != null ? it.icon : 0).utf(it != null ? it.name : "").i16(0)
                    .i16(st.bag.getOrDefault(id, 0));
        }
        List<WorldMaps.MonsterType> types = new ArrayList<>();
        for (WorldMaps.Floor f : WorldMaps.floors()) {
            types.addAll(f.monsters);
        }
        out.u8(types.size());
        for (WorldMaps.MonsterType type : types) {
            out.i16(type.id).utf(type.name + " (ур. " + type.level + ")").u8(st.huntTargets.contains(type.id) ? 1 : 0);
        }
        for (int c : st.huntChoices) {
            out.u8(c);
        }
        return out;
    }

    /** S:12135&type ids hunted (comma list)&the choices (comma list)&the consumables' item ids (comma list). */
    private void saveHunt(GameServer.Character hero, String[] a, GameServer.Reply reply) {
        if (a.length < 4) {
            reply.add(GameServer.message("Неверные настройки автобоя."));
            return;
        }
        HeroState st = state(hero);
        st.huntTargets.clear();
        for (String id : a[1].split(",")) {
            for (WorldMaps.Floor f : WorldMaps.floors()) {
                for (WorldMaps.MonsterType type : f.monsters) {
                    if (Integer.toString(type.id).equals(id.trim())) {
                        st.huntTargets.add(type.id);
                    }
                }
            }
        }
        String[] choices = a[2].split(",");
        for (int i = 0; i < HUNT_CHOICES.length; i++) {
            int c = i < choices.length ? GameServer.number(choices, i) : 0;
            st.huntChoices[i] = c >= 0 && c < HUNT_CHOICES[i] ? c : 0;
        }
        String[] items = a[3].split(",");
        for (int i = 0; i < HUNT_ITEMS; i++) {
            int id = i < items.length ? GameServer.number(items, i) : 0;
            st.huntItems[i] = item(id) != null ? id : 0;
        }
        reply.add(new GameServer.Out(2222).i32(4));                // closes screen 320, unlocks the input
        reply.add(message("Настройки автобоя сохранены."));
    }

    // ---- helpers ----

    /** 2602: a message box. */
    private static GameServer.Out message(String text) {
        return new GameServer.Out(2602).utf(text);
    }
}
