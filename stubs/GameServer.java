import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Program's game server, which can't be had. It speaks the client's frames on a
 * TCP port (one reply frame per request frame) and keeps all state in memory: accounts,
 * sessions, characters, positions, items, mail. Each request is answered with the packets
 * the client's handlers read, computed from what was sent. On a second port it serves the
 * HTTP pages the client fetches: the server list and the page it sends back as packet 4512.
 *
 * After log-in the home port sends the client on to the world port (packet 1000).
 *
 * Start: java GameServer [gamePort [httpPort [worldPort]]]   (defaults 8000, 8001, 8002, on 127.0.0.1)
 */
public class GameServer {

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Pages sent back by clients as packet 4512, by session id. */
    final Map<String, String> fetchedPages = new ConcurrentHashMap<>();
    /** The world: positions, players in view, monsters, nodes, NPC talk, quick slots. */
    final WorldServer worldServer = new WorldServer(this);
    /** Chat, teams, friends, trade, mail, notices. */
    final SocialServer socialServer = new SocialServer(this, worldServer);
    /** Settings, renaming, device probes, keep-alive. */
    final ServiceServer serviceServer = new ServiceServer(this);
    /** Prompts of the quest board, survey and site; recharge against the billing stand-in. */
    final PromptServer promptServer = new PromptServer(this, socialServer);
    /** Bag window and equipment, shop, warehouse, auction. */
    final ItemServer itemServer = new ItemServer(this, worldServer, socialServer);
    /** Spirits, item upgrades, the prize draw. */
    final UpgradeServer upgradeServer = new UpgradeServer(worldServer, socialServer);

    private ServerSocket game;
    private ServerSocket web;
    /** The world server the home server sends logged-in clients to (packet 1000); none when null. */
    private ServerSocket world;
    private volatile boolean running;
    private int sessionCounter;

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8001;
        int worldPort = args.length > 2 ? Integer.parseInt(args[2]) : 8002;
        GameServer server = new GameServer();
        server.start(port, httpPort, worldPort);
        System.out.println("GameServer stand-in on 127.0.0.1:" + server.port() + ", http on " + server.httpPort()
                + ", world on " + worldPort);
        // its threads are daemons: the stand-in runs until it is stopped
        Thread.currentThread().join();
    }

    public void start(int port, int httpPort, int worldPort) throws IOException {
        game = new ServerSocket();
        game.setReuseAddress(true);
        game.bind(new InetSocketAddress("127.0.0.1", port));
        web = new ServerSocket();
        web.setReuseAddress(true);
        web.bind(new InetSocketAddress("127.0.0.1", httpPort));
        running = true;
        daemon(() -> accept(game, false));
        if (worldPort >= 0) {
            world = new ServerSocket();
            world.setReuseAddress(true);
            world.bind(new InetSocketAddress("127.0.0.1", worldPort));
            daemon(() -> accept(world, false));
        }
        daemon(() -> accept(web, true));
    }

    public int port() {
        return game.getLocalPort();
    }

    public int worldPort() {
        return world.getLocalPort();
    }

    public int httpPort() {
        return web.getLocalPort();
    }

    /** The address string the client's Server-Address setting takes. */
    public String address() {
        return "127.0.0.1:" + port() + "~1";
    }

    public void stop() throws IOException {
        running = false;
        game.close();
        web.close();
        if (world != null) {
            world.close();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean http) {
        while (running) {
            try {
                Socket s = server.accept();
                daemon(() -> {
                    try (Socket socket = s) {
                        if (http) {
                            serveHttp(socket);
                        } else {
                            serveGame(socket);
                        }
                    } catch (IOException e) {
                        // the client went away
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- HTTP: the server list and the page of the log-in check ----

    private void serveHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        String[] request = head.toString().split(" ");
        String path = request.length > 1 ? request[1] : "/";
        byte[] body;
        String type;
        if (path.endsWith("wjremote.bin")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(address());
            body = bytes.toByteArray();
            type = "application/octet-stream";
        } else {
            body = ("<html><body>Регистрация подтверждена: " + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- game frames ----

    private void serveGame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        Connection connection = new Connection(socket.getLocalPort());
        while (true) {
            in.readUnsignedByte();  // client id
            in.readUnsignedByte();  // protocol version
            expect(in, "SOCK");
            expect(in, "SDAT");
            int checksum = in.readInt();
            int length = in.readUnsignedShort();
            String token = in.readUTF();
            byte[] body = new byte[length];
            in.readFully(body);
            if (checksum(body) != checksum) {
                throw new IOException("bad checksum");
            }
            Reply reply = new Reply();
            synchronized (this) {
                Session session = sessions.get(token);
                if (session != null) {
                    connection.session = session;
                }
                DataInputStream packets = new DataInputStream(new ByteArrayInputStream(body));
                int count = packets.readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    int size = packets.readUnsignedShort();
                    int id = packets.readUnsignedShort();
                    byte[] payload = new byte[size];
                    packets.readFully(payload);
                    handle(connection, id, new DataInputStream(new ByteArrayInputStream(payload)), reply);
                }
                if (connection.session != null) {
                    reply.packets.addAll(connection.session.pushes);
                    connection.session.pushes.clear();
                }
            }
            out.write(reply.frame());
            out.flush();
        }
    }

    private static void expect(DataInputStream in, String tag) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        if (!tag.equals(new String(b, StandardCharsets.ISO_8859_1))) {
            throw new IOException("expected " + tag);
        }
    }

    /** TextCodec.checksum: a 31-based rolling hash of the body bytes. */
    static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum = 31 * sum + (b & 0xFF);
        }
        return sum;
    }

    /** Part i of an S: command as a number; -1 when it is missing or not a number. */
    static int number(String[] a, int i) {
        try {
            return i < a.length ? Integer.parseInt(a[i].trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Part i of an S: command; "" when it is missing. */
    static String part(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    /** 4824: a message box with the text. */
    static Out message(String text) {
        return new Out(4824).utf(text);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void handle(Connection c, int id, DataInputStream in, Reply reply) throws IOException {
        switch (id) {
            case 2000:
                register(in, reply);
                break;
            case 2001:
                logIn(c, readString(in), readString(in), reply);
                break;
            case 1000:
                hello(c, in, reply);
                break;
            case 2004:
                changePassword(in, reply);
                break;
            case 2002:
            case 2115:
                logOut(c, reply);
                break;
            case 2206:
                command(c, readString(in), reply);
                break;
            case 4512:
                fetchedPages.put(readString(in), readString(in));
                break;
            case 2101:
                createCharacter(c, in, reply);
                break;
            case 2102:
                deleteCharacter(c, in, reply);
                break;
            case 2112:
                unlockCharacter(c, in, reply);
                break;
            case 2104:
                enterWorld(c, in, reply);
                break;
            case 2201:
                worldData(c, in, reply);
                break;
            case 2209:
                reply.add(gameMenu(2209));
                reply.add(new Out(2222).i32(24));
                break;
            case 2213:
                reply.add(gameMenu(2213));
                reply.add(new Out(2222).i32(24));
                break;
            case 2114:
                spendPoints(c, in, reply);
                break;
            default:
                if (!serviceServer.handle(c, id, in, reply) && !promptServer.handle(c, id, in, reply) && !itemServer.handle(c, id, in, reply)
                        && !upgradeServer.handle(c, id, in, reply) && !socialServer.handle(c, id, in, reply)) {
                    worldServer.handle(c, id, in, reply);
                }
                break;
        }
    }

    // ---- accounts ----

    private void register(DataInputStream in, Reply reply) throws IOException {
        String name = readString(in);
        String password = readString(in);
        if (accounts.containsKey(name)) {
            reply.error("Аккаунт " + name + " уже существует.");
            return;
        }
        accounts.put(name, new Account(name, password));
        reply.add(new Out(2000).utf("Аккаунт " + name + " создан. Теперь войдите в игру.")
                .utf("/check?account=" + name).utf("127.0.0.1:" + httpPort()));
    }

    private void logIn(Connection c, String name, String password, Reply reply) {
        Account account = accounts.get(name);
        if (account == null || !account.password.equals(password)) {
            reply.add(new Out(9003).utf("Неверный аккаунт или пароль."));
            return;
        }
        Session session = new Session(account, "S" + (++sessionCounter));
        sessions.put(session.token, session);
        c.session = session;
        reply.add(new Out(2001).utf(session.token).bool(true));
    }

    private void hello(Connection c, DataInputStream in, Reply reply) throws IOException {
        Session session = sessions.get(readString(in));
        if (session == null) {
            reply.add(new Out(9003).utf("Сеанс устарел, войдите снова."));
            return;
        }
        c.session = session;
        if (world != null && c.port != world.getLocalPort()) {
            // the characters live on the world server: send the client there with a key
            String key = "K" + session.token;
            reply.add(new Out(1000).utf("127.0.0.1:" + world.getLocalPort() + "~1").utf(key));
            return;
        }
        reply.add(characterList(session.account));
    }

    private void redirected(Connection c, String key, Reply reply) {
        Session session = key.startsWith("K") ? sessions.get(key.substring(1)) : null;
        if (session == null) {
            reply.add(new Out(9003).utf("Неверный ключ входа."));
            return;
        }
        c.session = session;
        reply.add(characterList(session.account));
    }

    // ---- characters ----

    /** The level another character of the account needs before the third slot opens. */
    static final int THIRD_SLOT_LEVEL = 10;

    private void createCharacter(Connection c, DataInputStream in, Reply reply) throws IOException {
        readString(in);
        String name = readString(in);
        int job = Integer.parseInt(readString(in));
        int style = Integer.parseInt(readString(in));
        Account account = c.session.account;
        String refusal = null;
        if (name.length() == 0) {
            refusal = "Введите имя персонажа.";
        } else if (name.length() > 5) {
            refusal = "Имя персонажа - не больше 5 символов.";
        } else if (findCharacter(name) != null) {
            refusal = "Имя " + name + " уже занято.";
        } else if (account.characters.size() >= 3) {
            refusal = "Все три места заняты.";
        }
        if (refusal == null) {
            Character character = new Character();
            character.name = name;
            character.job = job;
            character.style = style;
            character.locked = account.characters.size() == 2 && maxLevel(account) < THIRD_SLOT_LEVEL;
            character.unlockLevel = character.locked ? THIRD_SLOT_LEVEL : 0;
            account.characters.add(character);
        }
        reply.add(new Out(2101).utf(refusal != null ? refusal : "Персонаж " + name + " создан."));
        reply.add(characterList(account));
    }

    private void deleteCharacter(Connection c, DataInputStream in, Reply reply) throws IOException {
        Account account = c.session.account;
        Character character = account.character(readString(in));
        if (character != null) {
            account.characters.remove(character);
        }
        reply.add(new Out(2102).utf(character != null ? "Персонаж " + character.name + " удалён." : "Персонаж не найден."));
        reply.add(characterList(account));
    }

    private void unlockCharacter(Connection c, DataInputStream in, Reply reply) throws IOException {
        Account account = c.session.account;
        Character character = account.character(readString(in));
        String answer;
        if (character == null || !character.locked) {
            answer = "Персонаж не заблокирован.";
        } else if (maxLevel(account) < character.unlockLevel) {
            answer = "Нужен другой персонаж " + character.unlockLevel + " уровня.";
        } else {
            character.locked = false;
            answer = "Персонаж " + character.name + " разблокирован.";
        }
        reply.add(new Out(2102).utf(answer));
        reply.add(characterList(account));
    }

    private static int maxLevel(Account account) {
        int level = 0;
        for (Character c : account.characters) {
            if (!c.locked) {
                level = Math.max(level, c.level);
            }
        }
        return level;
    }

    Character findCharacter(String name) {
        for (Account a : accounts.values()) {
            Character c = a.character(name);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    // ---- the world ----

    private void enterWorld(Connection c, DataInputStream in, Reply reply) throws IOException {
        readString(in);
        Character hero = c.session.account.character(readString(in));
        if (hero == null || hero.locked) {
            reply.add(new Out(9003).utf("Этим персонажем войти нельзя."));
            return;
        }
        c.session.hero = hero;
        WorldMaps.Floor floor = WorldMaps.floor(hero.floor);
        int cell = hero.x < 0 ? floor.spawnCell : WorldServer.cellAt(floor, hero.x, hero.y);
        reply.add(ActorPackets.enterWorld(c.session.token, hero.id, hero.name, hero.style, hero.job, hero.level,
                hero.hp, maxHp(hero), hero.mp, maxMp(hero), hero.exp, maxExp(hero), new int[ActorPackets.EQUIP_SLOTS]));
        reply.add(WorldMaps.mapHeader(floor.id, cell));
    }

    /** 2201 {u8 part, i32 floor}: the monsters and NPCs of the floor (0), then the end (1). */
    private void worldData(Connection c, DataInputStream in, Reply reply) throws IOException {
        int part = in.readByte();
        int floor = in.readInt();
        if (part == 0) {
            reply.add(WorldMaps.worldData(floor));
        } else {
            reply.add(WorldMaps.worldReady());
            reply.add(WorldMaps.exits(floor));
            worldServer.entered(c.session, reply);
            socialServer.entered(c.session, reply);
            serviceServer.entered(c.session, reply);
        }
    }

    /**
     * What a point of each stat (strength, agility, intellect, stamina) gives by class (job % 3): attack, defence,
     * critical and dodge (in tenths), health, mana; the rule by which the client's panel previews the points
     * (CharacterScreen.weights, weightedSum), so that what is saved is what it showed.
     */
    private static final int[][][] WEIGHTS = {
        {{2, 0, 0, 0, 0, 0}, {1, 0, 20, 0, 3, 0}, {0, 1, 0, 30, 0, 12}, {0, 0, 0, 0, 15, 0}},
        {{1, 1, 0, 0, 0, 4}, {0, 0, 30, 0, 0, 0}, {2, 0, 0, 20, 0, 12}, {0, 0, 0, 0, 15, 0}},
        {{0, 1, 0, 0, 0, 0}, {2, 0, 10, 0, 0, 0}, {1, 0, 0, 50, 0, 12}, {0, 0, 0, 0, 15, 0}}
    };

    /** What the hero's stats give in one column of WEIGHTS. */
    private static int fromPoints(Character hero, int column) {
        int sum = 0;
        for (int stat = 0; stat < 4; stat++) {
            sum += WEIGHTS[hero.job % 3][stat][column] * hero.points[stat];
        }
        return sum;
    }

    static int maxHp(Character hero) {
        return 30 + 10 * hero.level + fromPoints(hero, 4) + hero.gear[1];
    }

    static int maxMp(Character hero) {
        return 5 * hero.level + fromPoints(hero, 5);
    }

    static int maxExp(Character hero) {
        return 100 * hero.level;
    }

    /**
     * 2107, as CharacterScreen.loadPoints reads it: the four stats and the free points, then the
     * combat values they give (attack, defence, critical, speed, dodge), as the panel names them.
     */
    static Out points(Character hero) {
        Out out = new Out(2107);
        for (int p : hero.points) {
            out.i16(p);
        }
        for (int v : combat(hero)) {
            out.i16(v);
        }
        return out;
    }

    /** Attack, defence, critical, speed, dodge: what the stats and the worn items give. */
    private static int[] combat(Character hero) {
        return new int[] {10 + fromPoints(hero, 0) + hero.gear[0], 5 + fromPoints(hero, 1), 10 + fromPoints(hero, 2) / 10, 10,
            1 + fromPoints(hero, 3) / 10};
    }

    /** 2114 {4 x i32}: the points the player spends on each stat. */
    private void spendPoints(Connection c, DataInputStream in, Reply reply) throws IOException {
        Character hero = c.session.hero;
        int[] spend = new int[4];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            spend[i] = in.readInt();
            sum += spend[i];
        }
        if (sum > hero.points[4] || sum < 0) {
            reply.add(new Out(2602).utf("Не хватает очков."));
        } else {
            int hp = maxHp(hero);
            int mp = maxMp(hero);
            for (int i = 0; i < 4; i++) {
                hero.points[i] += spend[i];
            }
            hero.points[4] -= sum;
            // the health and mana the points give are had at once
            hero.hp += maxHp(hero) - hp;
            hero.mp += maxMp(hero) - mp;
        }
        characterPanel(hero, reply);
    }

    /** The character window with the values of the moment, then the panel (screen 30), its first tab: on opening and when the points change. */
    private void characterPanel(Character hero, Reply reply) {
        reply.add(characterWindow(hero));
        reply.add(points(hero));
        reply.add(ActorPackets.heroVitals(hero.hp, maxHp(hero), hero.mp, maxMp(hero), maxExp(hero)));
        reply.add(new Out(2222).i32(30));
    }

    /**
     * The window whose pages are the character panel's tabs (screen 30 is the first): the panel's '#' and '*' open
     * the second and the fourth, a digit its page; on the window '*' and '#' go round them.
     */
    private Out characterWindow(Character hero) {
        int[] p = hero.points;
        StringBuilder gear = new StringBuilder();
        for (int id : itemServer.worn(hero)) {
            gear.append(id > 0 ? ItemServer.name(id) + "/n" : "");
        }
        StringBuilder skills = new StringBuilder();
        for (WorldServer.Skill k : WorldServer.SKILLS) {
            skills.append(k.name).append(": ").append(k.description).append("/n");
        }
        StringBuilder spirits = new StringBuilder();
        upgradeServer.upgrades(hero).spirits.values().forEach(sp -> spirits.append(sp.name).append(" (очки: ").append(sp.points).append(")/n"));
        int[] v = combat(hero);
        return new ServerWindow().tabs("Атрибуты", "Снаряжение", "Навыки", "Дух")
                .page(ServerWindow.TEXT, "Атрибуты", "Сила: " + p[0] + "/nЛовкость: " + p[1] + "/nИнтеллект: " + p[2]
                        + "/nВыносливость: " + p[3] + "/nОчки: " + p[4] + "/nHP: " + hero.hp + "/" + maxHp(hero) + "/nMP: "
                        + hero.mp + "/" + maxMp(hero) + "/nАтака: " + v[0] + "/nЗащита: " + v[1] + "/nКрит: " + v[2]
                        + "/nСкорость: " + v[3] + "/nУклонение: " + v[4]).back("L:4")
                .page(ServerWindow.TEXT, "Снаряжение", gear.length() > 0 ? gear.toString() : "Ничего не надето.").back("L:4")
                .page(ServerWindow.TEXT, "Навыки", skills.toString()).back("L:4")
                .page(ServerWindow.TEXT, "Дух", spirits.length() > 0 ? spirits.toString() : "Нет духа.").back("L:4").out();
    }

    /** S:12811&0: the spent points come back. */
    private void resetPoints(Character hero, Reply reply) {
        for (int i = 0; i < 4; i++) {
            hero.points[4] += hero.points[i] - 5;
            hero.points[i] = 5;
        }
        hero.hp = Math.min(hero.hp, maxHp(hero));
        hero.mp = Math.min(hero.mp, maxMp(hero));
        characterPanel(hero, reply);
    }

    /**
     * The game menu (2209: groups of items) or the option menu (2213: the items of one group),
     * as GameMenu.readMenus / readOptions read them.
     */
    static Out gameMenu(int id) {
        // a 3 x 3 grid: the menu opens on the middle group
        String[][] groups = {
            {"Сумка", "Рюкзак", "S:12800", "Склад", "S:16001"}, {"Навыки", "Автобой", "S:12134"},
            {"Задания", "Доска заданий", "S:15500", "Сдать задание", "S:15503", "Турнир", "S:15506", "Опрос", "S:15508", "Сайт игры", "S:15509"},
            {"Общение", "Друзья", "S:13461&1", "Чёрный список", "S:13461&2", "Рядом", "S:13461&3", "Команда", "S:12900",
                "Объявления", "S:13005&1"},
            {"Персонаж", "Характеристики", "S:12810&0", "Дух", "S:12214&1", "Укрепление", "S:14405&0", "Камни", "S:14406&0",
                "Класс", "S:14407&0", "Улучшение", "S:14408&0", "Перенос", "S:14409&0", "Приз", "S:15300&0"}, {"Карта", "Карта мира", "S:13015&0&1"},
            {"Почта", "Почтовый ящик", "S:13200&0", "Написать", "L:9"}, {"Магазин", "Лавка", "S:13300", "Аукцион", "S:12700&0"},
            {"Система", "Выход", "L:1", "Пополнение", "S:14310", "Настройки", "S:13800"},
        };
        Out out = new Out(id).u8(0).u8(groups.length).u8(0);
        for (String[] group : groups) {
            out.u8(0).u8(0).utf(group[0]).utf("").utf("").i32(0).utf("").utf("").u8((group.length - 1) / 2);
            for (int i = 1; i < group.length; i += 2) {
                out.utf(group[i]).utf(group[i + 1]);
            }
            out.u8(0);
        }
        return out;
    }

    // ---- account services: the window of S:14302 and its forms ----

    private void accountWindow(Connection c, Account account, Reply reply) {
        if (account == null) {
            reply.add(new Out(2602).utf("Аккаунт не найден."));
            return;
        }
        if (c.session == null) {
            // a client on the title has no session: it gets one for this account's forms (2001, no hello)
            Session session = new Session(account, "G" + (++sessionCounter));
            sessions.put(session.token, session);
            c.session = session;
            reply.add(new Out(2001).utf(session.token).bool(false));
        }
        // a menu page: the cursor picks a form; "L:251" opens form 22 + the option's row
        ServerWindow window = new ServerWindow().page(ServerWindow.MENU, "Аккаунт " + account.name, "").back("L:4");
        String[] accountForms = {"Установить второй пароль", "Сменить второй пароль", "Снять второй пароль",
            "Задать второй пароль заново", "Восстановить аккаунт", "Подтвердить второй пароль", "Регистрация аккаунта"};
        for (String option : accountForms) {
            window.option(option, "L:251");
        }
        window.option("Проверка личности", "L:21").option("Код безопасности", "L:5");
        reply.add(window.out());
    }

    private void identity(Account account, String[] a, Reply reply) {
        if (account == null) {
            reply.add(new Out(2602).utf("Сначала войдите в аккаунт."));
            return;
        }
        account.identity = new String[] {a[1], a[2], a[3]};
        reply.add(new Out(2602).utf("Данные проверки личности сохранены."));
    }

    private void recover(String[] a, Reply reply) {
        Account account = accounts.get(a[1]);
        if (account == null || account.identity == null || !account.identity[0].equals(a[2])
                || !account.identity[1].equals(a[3]) || !account.identity[2].equals(a[4])) {
            reply.add(new Out(2602).utf("Данные не совпадают с проверкой личности."));
            return;
        }
        account.password = Integer.toString(100000 + (int) (Math.abs((long) account.name.hashCode() * 7919 + System.nanoTime()) % 900000));
        reply.add(new Out(2602).utf("Новый пароль аккаунта " + account.name + ": " + account.password));
    }

    private void secondPassword(Account account, String[] a, Reply reply) {
        String answer;
        if (account == null) {
            answer = "Сначала войдите в аккаунт.";
        } else if (a[1].equals("0")) {
            if (account.secondPassword != null) {
                answer = "Второй пароль уже установлен.";
            } else {
                account.secondPassword = a[2];
                answer = "Второй пароль установлен.";
            }
        } else if (account.secondPassword == null) {
            answer = "Второй пароль не установлен.";
        } else if (a[1].equals("1")) {
            // the old code comes as the number typed (ActionScreen mode 23), without its leading zeros
            if (Integer.parseInt(account.secondPassword) == Integer.parseInt(a[3])) {
                account.secondPassword = a[2];
                answer = "Второй пароль изменён.";
            } else {
                answer = "Неверный второй пароль.";
            }
        } else if (!account.secondPassword.equals(a[2])) {
            answer = "Неверный второй пароль.";
        } else if (a[1].equals("2")) {
            account.secondPassword = null;
            answer = "Второй пароль снят.";
        } else {
            answer = "Второй пароль подтверждён.";
        }
        reply.add(new Out(2602).utf(answer));
    }

    private void securityCode(Account account, String code, Reply reply) {
        if (account == null) {
            reply.add(new Out(2602).utf("Сначала войдите в аккаунт."));
            return;
        }
        account.securityCode = code;
        reply.add(new Out(2602).utf("Код безопасности установлен."));
    }

    /** 2100, as CharacterScreen.load reads it. */
    Out characterList(Account account) {
        Out out = new Out(2100).u8(0).u8(account.characters.size());
        for (Character c : account.characters) {
            out.utf(c.name).u8(c.kind).u8(c.style).u8(c.job).i16(c.value).u8(c.color).u8(c.extra).u8(c.flags)
                    .bool(c.locked).u8(c.locked ? c.unlockLevel : c.level);
        }
        return out.u8(0).u8(0);
    }

    private void changePassword(DataInputStream in, Reply reply) throws IOException {
        Account account = accounts.get(readString(in));
        String old = readString(in);
        String next = readString(in);
        if (account == null || !account.password.equals(old)) {
            reply.add(new Out(2004).utf("Неверный аккаунт или старый пароль."));
            return;
        }
        account.password = next;
        reply.add(new Out(2004).utf("Пароль изменён."));
    }

    private void logOut(Connection c, Reply reply) {
        if (c.session != null) {
            worldServer.left(c.session);
            sessions.remove(c.session.token);
            c.session = null;
        }
        reply.add(new Out(2002).u8(0));
    }

    private void command(Connection c, String command, Reply reply) {
        String[] a = command.substring(2).split("&", -1);
        Account account = c.session != null ? c.session.account : null;
        switch (a[0]) {
            case "12810":
                characterPanel(c.session.hero, reply);
                break;
            case "12811":
                resetPoints(c.session.hero, reply);
                break;
            case "12100":
                redirected(c, a[1], reply);
                break;
            case "14302":
                accountWindow(c, accounts.get(a[2]), reply);
                break;
            case "14821":
                identity(account, a, reply);
                break;
            case "14824":
                recover(a, reply);
                reply.add(new Out(2222).i32(4));       // the form locked the input; 4 off the world switches no screen (the title stays)
                break;
            case "14822":
                secondPassword(account, a, reply);
                break;
            case "12103":
                securityCode(account, a[1], reply);
                reply.add(new Out(2222).i32(21));      // the form locked the input: the account window takes keys again
                break;
            default:
                if (!serviceServer.command(c, a, reply) && !promptServer.command(c, a, reply) && !itemServer.command(c, a, reply)
                        && !upgradeServer.command(c, a, reply) && !socialServer.command(c, a, reply)) {
                    worldServer.command(c, a, reply);
                }
                break;
        }
    }

    // ---- state ----

    static final class Account {
        final String name;
        String password;
        /** Identity check data: full name, e-mail, ID number; null until checked. */
        String[] identity;
        String secondPassword;
        String securityCode;
        final List<Character> characters = new ArrayList<>();

        Character character(String name) {
            for (Character c : characters) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** A character as the list (2100) shows it, and as it stands in the world. */
    static final class Character {
        final int id = ++characterCounter;
        int floor = WorldMaps.FIRST_FLOOR;
        int x = -1;
        int y = -1;
        /** Strength, agility, intellect, stamina; points[4] are the points not spent. */
        final int[] points = {5, 5, 5, 5, 4};
        int hp = 100;
        int mp = 50;
        int exp;
        String name;
        int kind;
        int job;
        int style;
        int value;
        int color;
        int extra;
        int flags;
        boolean locked;
        /** The level of another character that opens a locked one. */
        int unlockLevel;
        int level = 1;
        /** What the worn items add (ItemServer): attack, health. */
        final int[] gear = new int[2];
    }

    static int characterCounter;

    static final class Session {
        final Account account;
        /** The character in the world, null on the character list. */
        Character hero;
        final String token;
        final List<byte[]> pushes = new ArrayList<>();

        Session(Account account, String token) {
            this.account = account;
            this.token = token;
        }
    }

    static final class Connection {
        final int port;
        Session session;
        Connection(int port) {
            this.port = port;
        }
    }

    // ---- writing replies ----

    /** One packet of a reply batch: u16 id, u8 status, u16 length, payload. */
    static final class Out {
        final int id;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Out(int id) {
            this.id = id;
        }

        Out u8(int v) {
            return write(() -> data.writeByte(v));
        }

        Out bool(boolean v) {
            return write(() -> data.writeBoolean(v));
        }

        Out i16(int v) {
            return write(() -> data.writeShort(v));
        }

        Out i32(int v) {
            return write(() -> data.writeInt(v));
        }

        Out i64(long v) {
            return write(() -> data.writeLong(v));
        }

        Out utf(String v) {
            return write(() -> data.writeUTF(v));
        }

        private Out write(IoAction a) {
            try {
                a.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] encode() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            try {
                d.writeShort(id);
                d.writeByte(0);
                byte[] payload = bytes.toByteArray();
                d.writeShort(payload.length);
                d.write(payload);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return b.toByteArray();
        }
    }

    interface IoAction {
        void run() throws IOException;
    }

    static final class Reply {
        final List<byte[]> packets = new ArrayList<>();

        void add(Out out) {
            packets.add(out.encode());
        }

        /** A packet with status != 0: the client shows the title in a message box. */
        void error(String title) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            try {
                d.writeShort(9003);
                d.writeByte(1);
                d.writeShort(0);
                d.writeUTF(title);
                d.writeUTF("");
                d.writeShort(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            packets.add(b.toByteArray());
        }

        /** "SDAT", flag, length, batch; bodies of 64 bytes or more go run-length encoded (flag 0). */
        byte[] frame() throws IOException {
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(batch);
            d.writeShort(packets.size());
            for (byte[] p : packets) {
                d.write(p);
            }
            byte[] body = batch.toByteArray();
            boolean encode = body.length >= 64;
            if (encode) {
                body = runLength(body);
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.write("SDAT".getBytes(StandardCharsets.ISO_8859_1));
            f.writeByte(encode ? 0 : 1);
            f.writeInt(body.length);
            f.write(body);
            return frame.toByteArray();
        }

        static byte[] runLength(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; ) {
                int n = 1;
                while (i + n < data.length && data[i + n] == data[i] && n < 255) {
                    n++;
                }
                out.write(n);
                out.write(data[i]);
                i += n;
            }
            return out.toByteArray();
        }
    }
}
