// Part of the game server stand-in (see GameServer): the social jobs of the world port. Chat,
// acting on players (team invites, views, friends and blacklist), the friends / blacklist /
// nearby windows and the player search, the team and its loot split, trade between players,
// mail and notices, all computed from what the clients send.

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The social side of the stand-in. GameServer calls, inside its synchronized (this) and before
 * WorldServer's:
 * <ul>
 * <li>{@link #handle} for the packets 2601 (chat), 3102 (trade offer), 3103 (trade flag), 3200 (mail);</li>
 * <li>{@link #command} for the S: commands (parts = the command after "S:" split on '&');</li>
 * <li>{@link #entered} (optional) when a hero is in the world: his money (2307/1) and the mail flag (2608).</li>
 * </ul>
 * Others are reached through their sessions' pushes, which each client polls every second.
 * Questions (2603 {i32 askerId, i32 code, utf question}) come back as S:1&lt;code&gt;&amp;&lt;answer&gt;&amp;&lt;askerId&gt;:
 * answer 1 yes, 2 no, 3 declined by the client itself (it was busy).
 */
final class SocialServer {

    /** 2601 types (ChatPanel.receiveMessage): tabs 1 private, 2 system, 3 world, 4 trade, 5 team, 6 guild,
     *  7 nearby (only in the "all" tab); 10 and 12 the scrolling system line. Chat modes sent are the same numbers. */
    static final int PRIVATE = 1;
    static final int WORLD = 3;
    static final int TRADE_CHANNEL = 4;
    static final int TEAM = 5;
    static final int GUILD = 6;
    static final int NEARBY = 7;
    static final int TEAM_LINE = 10;
    static final int SYSTEM_LINE = 12;
    /** 2603 codes: the answer is S:12903 / S:13100 / S:13104 &amp;answer&amp;askerId. */
    static final int ASK_TEAM = 2903;
    static final int ASK_TRADE = 3100;
    static final int ASK_DEAL = 3104;
    static final int TEAM_SIZE = 5;
    static final int NOTICES = 5;
    static final int TRADE_SLOTS = 6;
    /** The loot split modes, as the client's GameStrings.lootModes. */
    static final String[] LOOT = {"Свободный сбор", "По очереди", "Случайно", "Решает капитан"};
    static final String[] CLASSES = {"Воин", "Маг", "Жрец"};

    static final class Team {
        GameServer.Character leader;
        final List<GameServer.Character> members = new ArrayList<>();
        int loot;
    }

    /** One side of a trade: money, gold and up to six items; locked = offered (shown to the partner). */
    static final class Offer {
        int money;
        int gold;
        final int[] items = new int[TRADE_SLOTS];
        final int[] counts = new int[TRADE_SLOTS];
        boolean locked;
        boolean accepted;
    }

    static final class Trade {
        final GameServer.Character[] sides;
        final Offer[] offers = {new Offer(), new Offer()};

        Trade(GameServer.Character a, GameServer.Character b) {
            sides = new GameServer.Character[] {a, b};
        }
    }

    static final class Mail {
        final int id;
        final int fromId;
        final String from;
        final String subject;
        final String body;
        final int money;
        final int item;
        final int count;
        final long sent = System.currentTimeMillis();
        boolean read;

        Mail(int id, GameServer.Character from, String subject, String body, int money, int item, int count) {
            this.id = id;
            this.fromId = from.id;
            this.from = from.name;
            this.subject = subject;
            this.body = body;
            this.money = money;
            this.item = item;
            this.count = count;
        }
    }

    private final GameServer server;
    /** The bags are the world's (gathering fills them). */
    private final WorldServer world;
    /** Character id to the ids of his friends / the ids he has blacklisted. */
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    private final Map<Integer, Set<Integer>> blacklists = new HashMap<>();
    private final Map<GameServer.Character, Team> teams = new HashMap<>();
    /** Asked to asker: the open team invites and trade requests. */
    private final Map<GameServer.Character, GameServer.Character> invites = new HashMap<>();
    private final Map<GameServer.Character, GameServer.Character> tradeAsks = new HashMap<>();
    private final Map<GameServer.Character, Trade> trades = new HashMap<>();
    /** Recipient id to his mails. */
    private final Map<Integer, List<Mail>> mailboxes = new HashMap<>();
    private int mailCounter;
    /** Character id to {money, gold}. */
    private final Map<Integer, int[]> purses = new HashMap<>();
    private final List<String> notices = new ArrayList<>();

    SocialServer(GameServer server, WorldServer world) {
        this.server = server;
        this.world = world;
    }

    // ---- entry points ----

    /** A packet of a client; true when it is one of the social ones. */
    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        tick();
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        switch (id) {
            case 2601: {
                int mode = in.readByte();
                String target = GameServer.readString(in);
                chat(s, mode, target, GameServer.readString(in), reply);
                return true;
            }
            case 3102:
                offer(s, in, reply);
                return true;
            case 3103:
                tradeFlag(s, in.readByte(), reply);
                return true;
            case 3200: {
                String[] f = new String[7];
                for (int i = 0; i < f.length; i++) {
                    f[i] = GameServer.readString(in);
                }
                sendMail(s, f[1], f[2], f[3], parse(f[4]), parse(f[5]), parse(f[6]), reply);
                return true;
            }
            default:
                return false;
        }
    }

    /** An S: command, parts = the text after "S:" split on '&'; true when it is one of the social ones. */
    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        tick();
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        switch (a[0]) {
            case "12903":                                           // &0&id invite, &answer&inviterId
                if (GameServer.number(a, 1) == 0) {
                    invite(s, GameServer.part(a, 2), reply);
                } else {
                    joinTeam(s, GameServer.number(a, 1), GameServer.part(a, 2), reply);
                }
                return true;
            case "12904":
                reply.add(leaveTeam(s.hero) ? note("Вы покинули команду.") : GameServer.message("Вы не в команде."));
                return true;
            case "12900":
                teamWindow(s.hero, reply);
                return true;
            case "12910":                                           // &0 open the split, &1&mode choose it
                loot(s, GameServer.number(a, 1), GameServer.number(a, 2), reply);
                return true;
            case "12911":
                reply.add(new GameServer.Out(2222).i32(4));
                return true;
            case "12215":
                if (GameServer.part(a, 1).equals("12")) {
                    reply.add(view(s.hero, find(GameServer.part(a, 2))));
                    return true;
                }
                if (GameServer.part(a, 1).equals("0") && GameServer.part(a, 2).equals("2")) {
                    WorldServer.Item item = WorldServer.item(GameServer.number(a, 3));
                    reply.add(item == null ? GameServer.message("Предмет не найден.")
                            : new GameServer.Out(2215).utf(item.name).utf(item.description));
                    return true;
                }
                return false;
            case "12207":                                           // &op&0&id: 0 friend, 1 blacklist, 2/3 remove
                contact(s, GameServer.number(a, 1), GameServer.part(a, 3), reply);
                return true;
            case "13461":
                reply.add(contacts(s.hero, GameServer.number(a, 1)));
                return true;
            case "13470":
                search(s, GameServer.number(a, 1), GameServer.part(a, 2), reply);
                return true;
            case "13100":                                           // &0&id ask, &answer&askerId
                if (GameServer.number(a, 1) == 0) {
                    askTrade(s, GameServer.part(a, 2), reply);
                } else {
                    answerTrade(s, GameServer.number(a, 1), GameServer.part(a, 2), reply);
                }
                return true;
            case "13104":
                if (GameServer.number(a, 1) == 1) {
                    tradeFlag(s, 1, reply);
                } else if (GameServer.number(a, 1) == 2) {
                    tradeFlag(s, 2, reply);
                }
                return true;
            case "13200":
                mailCommand(s, GameServer.number(a, 1), GameServer.number(a, 2), reply);
                return true;
            case "19004":                                           // &1&target&subject&text
                sendMail(s, GameServer.part(a, 2), GameServer.part(a, 3), rest(a, 4), 0, 0, 0, reply);
                return true;
            case "13005": {
                String text = rest(a, 2);
                if (GameServer.part(a, 1).equals("1")) {                       // the board; L:120 opens the notice form (mode 11)
                    reply.add(new ServerWindow().page(ServerWindow.TEXT, "Объявления",
                            notices.isEmpty() ? "Объявлений нет." : String.join("/n", notices)).back("L:4")
                            .option("Написать объявление", "L:120").option("Закрыть", "L:4").out());
                    return true;
                }
                if (!GameServer.part(a, 1).equals("0") || text.trim().isEmpty() || text.trim().matches("-?\\d+")) {
                    return false;                                   // a floor: WorldServer's travel
                }
                postNotice(s, text, reply);
                return true;
            }
            default:
                return false;
        }
    }

    /** Optional: the hero is in the world; his money and whether mail waits. */
    void entered(GameServer.Session s, GameServer.Reply reply) {
        if (s.hero != null) {
            reply.add(cash(s.hero));
            reply.add(new GameServer.Out(2608).bool(unread(s.hero) > 0));
        }
    }

    // ---- chat ----

    /** 2601 {u8 mode, utf target, utf text}: 1 private (target = name or id), 5 team, 6 guild, 7 nearby, else world. */
    private void chat(GameServer.Session s, int mode, String target, String text, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        if (mode == PRIVATE) {
            GameServer.Character to = find(target);
            if (to == null) {
                reply.add(systemLine("Игрок " + target + " не найден."));
            } else if (!online(to)) {
                reply.add(systemLine("Игрок " + to.name + " сейчас не в игре."));
            } else if (blocked(to, me)) {
                reply.add(systemLine("Игрок " + to.name + " не принимает ваши сообщения."));
            } else {
                // the names as MenuScreen2.extractLabel reads them; the id is the other's, for a reply
                reply.add(chatLine(PRIVATE, "Вы шепчете «" + to.name + "»", to.id, text));
                if (to != me) {
                    send(s, reply, to, chatLine(PRIVATE, me.name + " шепчет вам", me.id, text));
                }
            }
            return;
        }
        List<GameServer.Character> to = new ArrayList<>();
        int type = mode == TRADE_CHANNEL ? TRADE_CHANNEL : WORLD;
        if (mode == TEAM) {
            if (!teams.containsKey(me)) {
                reply.add(systemLine("Вы не в команде."));
                return;
            }
            to.addAll(teams.get(me).members);
            type = TEAM;
        } else if (mode == GUILD) {
            reply.add(systemLine("Вы не состоите в гильдии."));
            return;
        } else if (mode == NEARBY) {
            for (GameServer.Character c : online()) {
                if (c.floor == me.floor) {
                    to.add(c);
                }
            }
            type = NEARBY;
        } else {
            to.addAll(online());
        }
        GameServer.Out line = chatLine(type, me.name, me.id, text);
        reply.add(line);
        for (GameServer.Character c : to) {
            if (c != me && !blocked(c, me)) {
                send(s, reply, c, line);
            }
        }
    }

    private static GameServer.Out chatLine(int type, String name, int id, String text) {
        return new GameServer.Out(2601).u8(type).utf(name).i32(id).utf(text);
    }

    private static GameServer.Out systemLine(String text) {
        return chatLine(SYSTEM_LINE, "", 0, text);
    }

    // ---- the team and its loot split ----

    private void invite(GameServer.Session s, String key, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character to = find(key);
        Team mine = teams.get(me);
        String refusal = to == null || !online(to) ? "Игрок не в игре." : to == me ? "Нельзя пригласить себя."
                : teams.containsKey(to) ? to.name + " уже в команде."
                : mine != null && mine.members.size() >= TEAM_SIZE ? "Команда заполнена."
                : blocked(to, me) ? to.name + " не принимает ваши приглашения." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        invites.put(to, me);
        send(s, reply, to, ask(me.id, ASK_TEAM, me.name + " приглашает вас в команду. Вступить?"));
        reply.add(note("Приглашение отправлено: " + to.name));
    }

    /** S:12903&answer&inviterId. */
    private void joinTeam(GameServer.Session s, int answer, String key, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character inviter = find(key);
        if (inviter == null || invites.get(me) != inviter) {
            reply.add(GameServer.message("Приглашение устарело."));
            return;
        }
        invites.remove(me);
        if (answer != 1) {
            send(s, reply, inviter, systemLine(me.name + " отказывается вступить в команду."));
            if (answer == 2) {
                reply.add(note("Приглашение отклонено."));
            }
            return;
        }
        Team team = teams.get(inviter);
        String refusal = !online(inviter) ? inviter.name + " уже не в игре." : teams.containsKey(me) ? "Вы уже в команде."
                : team != null && team.members.size() >= TEAM_SIZE ? "Команда заполнена." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        if (team == null) {
            team = new Team();
            team.leader = inviter;
            team.members.add(inviter);
            teams.put(inviter, team);
        }
        team.members.add(me);
        teams.put(me, team);
        teamLine(s, reply, team, me.name + " вступает в команду. Капитан: " + team.leader.name + ".");
        reply.add(lootView(team.loot, 1));                          // the split in force; unlocks the input
    }

    /** The hero leaves his team; false when he has none. Two make a team: one left alone ends it. */
    private boolean leaveTeam(GameServer.Character hero) {
        Team team = teams.remove(hero);
        if (team == null) {
            return false;
        }
        team.members.remove(hero);
        if (team.members.size() < 2) {
            for (GameServer.Character m : team.members) {
                teams.remove(m);
            }
            teamLine(null, null, team, hero.name + " покидает команду. Команда распущена.");
            return true;
        }
        if (team.leader == hero) {
            team.leader = team.members.get(0);
        }
        teamLine(null, null, team, hero.name + " покидает команду. Капитан: " + team.leader.name + ".");
        return true;
    }

    private void teamLine(GameServer.Session s, GameServer.Reply reply, Team team, String text) {
        for (GameServer.Character m : team.members) {
            send(s, reply, m, chatLine(TEAM_LINE, "", 0, text));
        }
    }

    /** S:12900: the members; an option's action gets the member's id appended. */
    private void teamWindow(GameServer.Character me, GameServer.Reply reply) {
        Team team = teams.get(me);
        if (team == null) {
            reply.add(GameServer.message("Вы не в команде."));
            return;
        }
        ServerWindow w = new ServerWindow().page(ServerWindow.LIST, "Команда", "Распределение добычи: " + LOOT[team.loot])
                .back("L:4").option("Личное сообщение", "L:27").option("Посмотреть", "S:12215&12")
                .option("Обмен", "S:13100&0").option("Распределение добычи", "S:12910&0")
                .option("Выйти из команды", "S:12904");
        for (GameServer.Character m : team.members) {
            w.item(m.name + "(" + (m == team.leader ? "капитан, " : "") + "ур. " + m.level + ")", Integer.toString(m.id));
        }
        reply.add(w.out());
    }

    /** S:12910&0: the captain gets the split screen (2910 hint 0), the others the split in force (hint 1);
     *  S:12910&1&mode: the captain sets it, the team is told. */
    private void loot(GameServer.Session s, int op, int mode, GameServer.Reply reply) {
        Team team = teams.get(s.hero);
        if (team == null) {
            reply.add(GameServer.message("Вы не в команде."));
        } else if (s.hero != team.leader) {
            reply.add(lootView(team.loot, 1));
        } else if (op != 1) {
            reply.add(lootView(team.loot, 0));
        } else if (mode < 0 || mode >= LOOT.length) {
            reply.add(GameServer.message("Нет такого распределения."));
        } else {
            team.loot = mode;
            reply.add(new GameServer.Out(2222).i32(4));            // closes screen 121
            for (GameServer.Character m : team.members) {
                send(s, reply, m, lootView(mode, 1));
            }
        }
    }

    /** 2910 {u8 mode, u8 hint}: hint 1 tells the split in force, 0 opens the captain's screen 121. */
    private static GameServer.Out lootView(int mode, int hint) {
        return new GameServer.Out(2910).u8(mode).u8(hint);
    }

    // ---- views, friends, blacklist, nearby, search ----

    /** S:12215&12&id: a player's card, with what can be done with him. */
    private GameServer.Out view(GameServer.Character me, GameServer.Character who) {
        if (who == null) {
            return GameServer.message("Игрок не найден.");
        }
        WorldMaps.Floor floor = WorldMaps.floor(who.floor);
        Team team = teams.get(who);
        String text = "Уровень: " + who.level + ". Класс: " + (who.job >= 0 && who.job < CLASSES.length ? CLASSES[who.job] : "?")
                + ". " + (online(who) ? "В игре: " + (floor != null ? floor.name : "?") : "Не в игре") + ". "
                + (team != null ? "В команде " + team.leader.name + "." : "Не в команде.");
        ServerWindow w = new ServerWindow().page(ServerWindow.DIALOG, who.name, text).back("L:4");
        if (who != me) {
            w.option("Обмен", "S:13100&0&" + who.id).option("Пригласить в команду", "S:12903&0&" + who.id)
                    .option("Добавить в друзья", "S:12207&0&0&" + who.id);
        }
        return w.option("Закрыть", "L:4").out();
    }

    /** S:12207&op&0&id (id or name): 0 add a friend, 1 blacklist, 2 remove a friend, 3 remove from the blacklist. */
    private void contact(GameServer.Session s, int op, String key, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character who = find(key);
        if (who == null || who == me) {
            reply.add(GameServer.message(who == null ? "Игрок " + key + " не найден." : "Это вы сами."));
            return;
        }
        switch (op) {
            case 0:
                friends(me).add(who.id);
                blacklist(me).remove(who.id);
                reply.add(GameServer.message(who.name + " теперь в списке друзей."));
                send(s, reply, who, systemLine(me.name + " добавляет вас в друзья."));
                break;
            case 1:
                blacklist(me).add(who.id);
                friends(me).remove(who.id);
                reply.add(GameServer.message(who.name + " теперь в чёрном списке."));
                break;
            case 2:
                friends(me).remove(who.id);
                reply.add(contacts(me, 1));
                break;
            case 3:
                blacklist(me).remove(who.id);
                reply.add(contacts(me, 2));
                break;
            default:
                reply.add(GameServer.message("Неизвестное действие."));
        }
    }

    /**
     * S:13461&1|2|3: friends, blacklist, players on the hero's floor. Titles as MenuScreen2 checks them;
     * each item's action is the player's id (appended to the chosen option's action; L:27 writes to it);
     * its text "Name(...)" gives the name to extractLabel. The last option is what an empty list offers.
     */
    private GameServer.Out contacts(GameServer.Character me, int kind) {
        ServerWindow w = new ServerWindow();
        List<GameServer.Character> list = new ArrayList<>();
        if (kind == 1 || kind == 2) {
            for (int id : kind == 1 ? friends(me) : blacklist(me)) {
                GameServer.Character c = character(id);
                if (c != null) {
                    list.add(c);
                }
            }
        }
        if (kind == 1) {
            w.page(ServerWindow.LIST, "好友", "Друзья: " + list.size()).back("L:4")
                    .option("Личное сообщение", "L:27").option("Посмотреть", "S:12215&12")
                    .option("Пригласить в команду", "S:12903&0").option("Обмен", "S:13100&0")
                    .option("Удалить", "S:12207&2&0").option("Добавить", "L:260");
        } else if (kind == 2) {
            w.page(ServerWindow.LIST, "黑名单", "Чёрный список: " + list.size()).back("L:4")
                    .option("Посмотреть", "S:12215&12").option("Убрать", "S:12207&3&0").option("Добавить", "L:260");
        } else {
            for (GameServer.Character c : online()) {
                if (c != me && c.floor == me.floor) {
                    list.add(c);
                }
            }
            playerOptions(w.page(ServerWindow.LIST, "周围玩家", list.isEmpty() ? "Рядом никого нет." : "Игроки рядом: " + list.size()));
        }
        for (GameServer.Character c : list) {
            w.item(c.name + "(ур. " + c.level + (kind == 3 ? "" : online(c) ? ", в игре" : ", не в игре") + ")",
                    Integer.toString(c.id));
        }
        return w.out();
    }

    private static ServerWindow playerOptions(ServerWindow w) {
        return w.back("L:4").option("Личное сообщение", "L:27").option("Посмотреть", "S:12215&12")
                .option("Пригласить в команду", "S:12903&0").option("Обмен", "S:13100&0")
                .option("Добавить в друзья", "S:12207&0&0").option("В чёрный список", "S:12207&1&0");
    }

    /** S:13470&kind&name[&1] (ActionScreen mode 8): 1 add a friend, 2 blacklist, 3 guilds, 20 items, else players. */
    private void search(GameServer.Session s, int kind, String name, GameServer.Reply reply) {
        if (kind == 1 || kind == 2) {
            contact(s, kind - 1, name.trim(), reply);
            return;
        }
        if (kind == 3 || kind == 20) {
            reply.add(GameServer.message(kind == 3 ? "Гильдии не найдены." : "Предметы не найдены."));
            return;
        }
        List<GameServer.Character> found = new ArrayList<>();
        for (GameServer.Account account : server.accounts.values()) {
            for (GameServer.Character c : account.characters) {
                if (c.name.contains(name.trim()) && c != s.hero) {
                    found.add(c);
                }
            }
        }
        if (found.isEmpty()) {
            reply.add(GameServer.message("Игрок " + name + " не найден."));
            return;
        }
        ServerWindow w = playerOptions(new ServerWindow().page(ServerWindow.LIST, "Поиск: " + name, "Найдено: " + found.size()));
        for (GameServer.Character c : found) {
            w.item(c.name + "(ур. " + c.level + (online(c) ? ", в игре" : ", не в игре") + ")", Integer.toString(c.id));
        }
        reply.add(w.out());
    }

    // ---- trade ----

    /** S:13100&0&id: the other is asked (2603, code 3100). */
    private void askTrade(GameServer.Session s, String key, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character to = find(key);
        String refusal = tradeRefusal(me, to);
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        tradeAsks.put(to, me);
        send(s, reply, to, ask(me.id, ASK_TRADE, me.name + " предлагает обмен. Согласны?"));
        reply.add(note("Предложение обмена отправлено: " + to.name));
    }

    private String tradeRefusal(GameServer.Character me, GameServer.Character to) {
        return to == null || !online(to) ? "Игрок не в игре." : to == me ? "Нельзя меняться с собой."
                : trades.containsKey(me) ? "Вы уже в обмене." : trades.containsKey(to) ? to.name + " уже в обмене."
                : to.floor != me.floor ? to.name + " слишком далеко." : blocked(to, me) ? to.name + " не хочет меняться." : null;
    }

    /** S:13100&answer&askerId: yes opens the trade (3100, screen 35) on both sides. */
    private void answerTrade(GameServer.Session s, int answer, String key, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character asker = find(key);
        if (asker == null || tradeAsks.get(me) != asker) {
            reply.add(GameServer.message("Предложение обмена устарело."));
            return;
        }
        tradeAsks.remove(me);
        if (answer != 1) {
            send(s, reply, asker, systemLine(me.name + " отказывается от обмена."));
            if (answer == 2) {
                reply.add(note("Обмен отклонён."));
            }
            return;
        }
        String refusal = tradeRefusal(me, asker);
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        Trade t = new Trade(asker, me);
        trades.put(asker, t);
        trades.put(me, t);
        for (int side = 0; side < 2; side++) {
            send(s, reply, t.sides[side], new GameServer.Out(3100).i32(t.sides[1 - side].id));
            send(s, reply, t.sides[side], window(t, side));
        }
    }

    /**
     * 3102 {u8 channel, i32 money, i32 gold, 6 x {i32 itemId, u8 count if itemId > 0}}: the hero offers this and
     * locks it; {u8, i32 0, 6 x i32 0} (the client's "no" form, one int fewer) takes his offer back.
     */
    private void offer(GameServer.Session s, DataInputStream in, GameServer.Reply reply) throws IOException {
        in.readUnsignedByte();
        Trade t = trades.get(s.hero);
        if (t == null) {
            reply.add(GameServer.message("Вы не в обмене."));
            return;
        }
        Offer o = new Offer();
        o.locked = in.available() > 7 * 4;
        o.money = in.readInt();
        if (o.locked) {
            o.gold = in.readInt();
            for (int i = 0; i < TRADE_SLOTS; i++) {
                o.items[i] = in.readInt();
                o.counts[i] = o.items[i] > 0 ? Math.max(1, in.readUnsignedByte()) : 0;
            }
        }
        int side = t.sides[0] == s.hero ? 0 : 1;
        String refusal = o.locked ? lacking(s.hero, o) : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            reply.add(window(t, side));
            return;
        }
        t.offers[side] = o;
        t.offers[1 - side].accepted = false;
        windows(s, reply, t);
        if (t.offers[0].locked && t.offers[1].locked) {
            for (int i = 0; i < 2; i++) {
                send(s, reply, t.sides[i], ask(t.sides[1 - i].id, ASK_DEAL, "Обмен с " + t.sides[1 - i].name + ": вы отдаёте "
                        + describe(t.offers[i]) + ", получаете " + describe(t.offers[1 - i]) + ". Согласны?"));
            }
        }
    }

    /** 3103 {u8}: 1 accept (both offers locked), 2 take one's offer back to change it, 0 cancel the trade. */
    private void tradeFlag(GameServer.Session s, int flag, GameServer.Reply reply) {
        Trade t = trades.get(s.hero);
        if (t == null) {
            reply.add(GameServer.message("Вы не в обмене."));
            return;
        }
        int side = t.sides[0] == s.hero ? 0 : 1;
        if (flag == 0) {
            endTrade(s, reply, t, s.hero.name + " отменяет обмен.");
        } else if (flag == 2) {
            t.offers[side].locked = false;
            t.offers[0].accepted = false;
            t.offers[1].accepted = false;
            windows(s, reply, t);
        } else if (!t.offers[0].locked || !t.offers[1].locked) {
            reply.add(note("Сначала обе стороны выставляют предложения."));
        } else {
            t.offers[side].accepted = true;
            if (t.offers[1 - side].accepted) {
                exchange(s, reply, t);
            } else {
                reply.add(note("Ждём согласия: " + t.sides[1 - side].name));
                send(s, reply, t.sides[1 - side], note(s.hero.name + " принимает обмен."));
            }
        }
    }

    private void windows(GameServer.Session s, GameServer.Reply reply, Trade t) {
        send(s, reply, t.sides[0], window(t, 0));
        send(s, reply, t.sides[1], window(t, 1));
    }

    /** 3102 for one side: u8 flags (units: his own offer follows and is locked, tens: the partner's), then the offers. */
    private static GameServer.Out window(Trade t, int side) {
        Offer own = t.offers[side];
        Offer other = t.offers[1 - side];
        GameServer.Out out = new GameServer.Out(3102).u8((own.locked ? 1 : 0) + (other.locked ? 10 : 0));
        if (own.locked) {
            offerView(out, own);
        }
        if (other.locked) {
            offerView(out, other);
        }
        return out;
    }

    /** i32 money, i32 gold, 6 x {i32 itemId; > 0: u8 count (the "days" byte: items here don't expire), u8 0, u8 0, u8 grade 0, utf name}. */
    private static void offerView(GameServer.Out out, Offer o) {
        out.i32(o.money).i32(o.gold);
        for (int i = 0; i < TRADE_SLOTS; i++) {
            out.i32(o.items[i]);
            if (o.items[i] > 0) {
                WorldServer.Item item = WorldServer.item(o.items[i]);
                out.u8(o.counts[i]).u8(0).u8(0).u8(0).utf(item != null ? item.name : "?");
            }
        }
    }

    private static String describe(Offer o) {
        StringBuilder b = new StringBuilder();
        b.append(o.money).append(" серебра, ").append(o.gold).append(" золота");
        for (int i = 0; i < TRADE_SLOTS; i++) {
            if (o.items[i] > 0) {
                b.append(", ").append(WorldServer.item(o.items[i]).name).append(" x").append(o.counts[i]);
            }
        }
        return b.toString();
    }

    /** What the hero lacks for the offer; null when he has it all. */
    private String lacking(GameServer.Character hero, Offer o) {
        int[] purse = purse(hero);
        if (o.money < 0 || o.gold < 0 || o.money > purse[0] || o.gold > purse[1]) {
            return "Не хватает денег.";
        }
        Map<Integer, Integer> need = new HashMap<>();
        for (int i = 0; i < TRADE_SLOTS; i++) {
            if (o.items[i] > 0) {
                if (WorldServer.item(o.items[i]) == null) {
                    return "Такого предмета нет.";
                }
                need.merge(o.items[i], o.counts[i], Integer::sum);
            }
        }
        for (Map.Entry<Integer, Integer> e : need.entrySet()) {
            if (bag(hero).getOrDefault(e.getKey(), 0) < e.getValue()) {
                return "Не хватает: " + WorldServer.item(e.getKey()).name;
            }
        }
        return null;
    }

    /** Both accepted: each side's offer goes to the other; the screens close. */
    private void exchange(GameServer.Session s, GameServer.Reply reply, Trade t) {
        if (lacking(t.sides[0], t.offers[0]) != null || lacking(t.sides[1], t.offers[1]) != null) {
            endTrade(s, reply, t, "Обмен не состоялся: не хватает вещей или денег.");
            return;
        }
        for (int side = 0; side < 2; side++) {
            GameServer.Character from = t.sides[side];
            GameServer.Character to = t.sides[1 - side];
            Offer o = t.offers[side];
            pay(from, to, o.money, o.gold);
            for (int i = 0; i < TRADE_SLOTS; i++) {
                if (o.items[i] > 0) {
                    move(from, to, o.items[i], o.counts[i]);
                }
            }
        }
        trades.remove(t.sides[0]);
        trades.remove(t.sides[1]);
        for (int side = 0; side < 2; side++) {
            GameServer.Character hero = t.sides[side];
            send(s, reply, hero, new GameServer.Out(2222).i32(4));
            send(s, reply, hero, items(hero));
            send(s, reply, hero, cash(hero));
            send(s, reply, hero, GameServer.message("Обмен с " + t.sides[1 - side].name + " состоялся."));
        }
    }

    /** The trade ends without exchange; both screens close with the reason. */
    private void endTrade(GameServer.Session s, GameServer.Reply reply, Trade t, String why) {
        trades.remove(t.sides[0]);
        trades.remove(t.sides[1]);
        for (GameServer.Character hero : t.sides) {
            send(s, reply, hero, new GameServer.Out(2222).i32(4));
            send(s, reply, hero, GameServer.message(why));
        }
    }

    // ---- mail ----

    /** 3200 {"0", to, subject, text, money, itemId, count} and S:19004 (a reply, no attachment). */
    private void sendMail(GameServer.Session s, String toKey, String subject, String body, int money, int item, int count,
            GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        GameServer.Character to = find(toKey.trim());
        count = item > 0 ? Math.max(1, count) : 0;
        String refusal = to == null ? "Адресат " + toKey + " не найден." : blocked(to, me) ? to.name + " не принимает ваши письма."
                : money < 0 || money > purse(me)[0] ? "Не хватает денег."
                : item > 0 && (WorldServer.item(item) == null || bag(me).getOrDefault(item, 0) < count) ? "Нет такого вложения." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        purse(me)[0] -= money;
        if (item > 0) {
            take(me, item, count);
        }
        mailbox(to).add(new Mail(++mailCounter, me, subject, body, money, item, count));
        reply.add(new GameServer.Out(2222).i32(4));                 // closes the compose screen
        if (money > 0 || item > 0) {
            reply.add(cash(me));
            reply.add(items(me));
        }
        reply.add(GameServer.message("Письмо отправлено: " + to.name));
        send(s, reply, to, new GameServer.Out(2608).bool(true));
        send(s, reply, to, systemLine("Новое письмо от " + me.name + "."));
    }

    /** S:13200&0 the mailbox; &1&id read (3202; the money and item come with the first reading); &2&id delete;
     *  &3&id a reply form filled in (3203). */
    private void mailCommand(GameServer.Session s, int op, int id, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        Mail mail = null;
        for (Mail m : mailbox(me)) {
            mail = m.id == id ? m : mail;
        }
        if (op != 0 && mail == null) {
            reply.add(GameServer.message("Письмо не найдено."));
            return;
        }
        if (op == 1) {
            if (!mail.read) {
                mail.read = true;
                purse(me)[0] += mail.money;
                if (mail.item > 0) {
                    bag(me).merge(mail.item, mail.count, Integer::sum);
                }
                if (mail.money > 0 || mail.item > 0) {
                    reply.add(cash(me));
                    reply.add(items(me));
                }
            }
            reply.add(mailView(3202, mail.id, mail.fromId, mail.from, mail.subject, mail.body).i32(mail.money)
                    .i32(mail.item).utf(WorldServer.item(mail.item) != null ? WorldServer.item(mail.item).name : "")
                    .i16(mail.count).u8((int) Math.min(99, age(mail) / 60)).u8((int) (age(mail) % 60)));
            reply.add(new GameServer.Out(2608).bool(unread(me) > 0));
            return;
        }
        if (op == 3) {
            reply.add(mailView(3203, 0, mail.fromId, mail.from, "Re: " + mail.subject, "")
                    .i32(0).i32(0).utf("").i16(0).u8(0).u8(0));
            return;
        }
        if (op == 2) {
            mailbox(me).remove(mail);
        }
        ServerWindow w = new ServerWindow().page(ServerWindow.LIST, "Почта", "Писем: " + mailbox(me).size()).back("L:4")
                .option("Читать", "S:13200&1").option("Ответить", "S:13200&3").option("Удалить", "S:13200&2")
                .option("Написать", "L:9");
        for (Mail m : mailbox(me)) {
            w.item((m.read ? "" : "* ") + m.from + ": " + m.subject, Integer.toString(m.id));
        }
        reply.add(w.out());
    }

    /**
     * 3202 (a mail read, screen 37) / 3203 (a mail to write, filled in: screen 38): i32 mailId (0: a new one),
     * i32 the other's id, utf the other's name (sender / addressee), utf subject, utf text ("/n" breaks lines),
     * then (the caller) i32 money, i32 itemId (0 none), utf item name, i16 item count, u8 hours, u8 minutes since sending.
     */
    private static GameServer.Out mailView(int id, int mailId, int otherId, String other, String subject, String body) {
        return new GameServer.Out(id).i32(mailId).i32(otherId).utf(other).utf(subject).utf(body);
    }

    /** Minutes since the mail was sent. */
    private static long age(Mail m) {
        return (System.currentTimeMillis() - m.sent) / 60000;
    }

    private List<Mail> mailbox(GameServer.Character hero) {
        return mailboxes.computeIfAbsent(hero.id, k -> new ArrayList<>());
    }

    private int unread(GameServer.Character hero) {
        int n = 0;
        for (Mail m : mailbox(hero)) {
            n += m.read ? 0 : 1;
        }
        return n;
    }

    // ---- notices ----

    /** S:13005&0&text (ActionScreen mode 11): 4300 {3, 38, title, text} and the board's lines (2600/22) to everyone. */
    private void postNotice(GameServer.Session s, String text, GameServer.Reply reply) {
        notices.add(s.hero.name + ": " + text);
        if (notices.size() > NOTICES) {
            notices.remove(0);
        }
        GameServer.Out notice = new GameServer.Out(4300).u8(3).u8(38).utf("Объявление: " + s.hero.name).utf(text);
        GameServer.Out board = new GameServer.Out(2600).u8(22).u8(notices.size());
        for (String line : notices) {
            board.utf(line);
        }
        for (GameServer.Character c : online()) {
            send(s, reply, c, notice);
            send(s, reply, c, board);
        }
        reply.add(GameServer.message("Объявление опубликовано."));
    }

    // ---- money and bags ----

    /** {money, gold}: the one place of the money (ItemServer's shop and auction pay from it too). */
    int[] purse(GameServer.Character hero) {
        return purses.computeIfAbsent(hero.id, k -> new int[] {1000, 10});
    }

    /** The hero's items: this server's own bag (WorldServer's gathering bag is private to it; if it gets an
     *  accessor, return that map here and trade and mail work on the one bag). */
    private Map<Integer, Integer> bag(GameServer.Character hero) {
        return world.bag(hero);
    }

    private void pay(GameServer.Character from, GameServer.Character to, int money, int gold) {
        purse(from)[0] -= money;
        purse(from)[1] -= gold;
        purse(to)[0] += money;
        purse(to)[1] += gold;
    }

    private void move(GameServer.Character from, GameServer.Character to, int item, int count) {
        take(from, item, count);
        bag(to).merge(item, count, Integer::sum);
    }

    private void take(GameServer.Character hero, int item, int count) {
        int left = bag(hero).getOrDefault(item, 0) - count;
        if (left > 0) {
            bag(hero).put(item, left);
        } else {
            bag(hero).remove(item);
        }
    }

    /** 2307/1: i32 cash (money), i32 bank, i32 locked, i32 points (gold), i32 bonus. */
    GameServer.Out cash(GameServer.Character hero) {
        int[] purse = purse(hero);
        return new GameServer.Out(2307).u8(1).i32(purse[0]).i32(0).i32(0).i32(purse[1]).i32(0);
    }

    /** 2307/16: the bag's items and counts. */
    GameServer.Out items(GameServer.Character hero) {
        Map<Integer, Integer> bag = bag(hero);
        int[] ids = new int[bag.size()];
        int[] counts = new int[ids.length];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : bag.entrySet()) {
            ids[i] = e.getKey();
            counts[i++] = e.getValue();
        }
        return ActorPackets.heroItems(ids, counts);
    }

    // ---- players and sessions ----

    /** Teams and trades lose the heroes whose sessions are gone. */
    private void tick() {
        for (GameServer.Character hero : new ArrayList<>(teams.keySet())) {
            if (teams.containsKey(hero) && !online(hero)) {
                leaveTeam(hero);
            }
        }
        for (Trade t : new LinkedHashSet<>(trades.values())) {
            if (!online(t.sides[0]) || !online(t.sides[1])) {
                endTrade(null, null, t, "Партнёр покинул игру. Обмен отменён.");
            }
        }
    }

    /** The heroes in the world (a hero shown by two sessions counts once). */
    private List<GameServer.Character> online() {
        List<GameServer.Character> list = new ArrayList<>();
        for (GameServer.Session s : server.sessions.values()) {
            if (s.hero != null && !list.contains(s.hero)) {
                list.add(s.hero);
            }
        }
        return list;
    }

    private boolean online(GameServer.Character hero) {
        for (GameServer.Session s : server.sessions.values()) {
            if (s.hero == hero) {
                return true;
            }
        }
        return false;
    }

    /** To the acting session's reply when it is his, else to the pushes of the hero's sessions. */
    private void send(GameServer.Session me, GameServer.Reply reply, GameServer.Character to, GameServer.Out out) {
        if (me != null && me.hero == to) {
            reply.add(out);
            return;
        }
        for (GameServer.Session s : server.sessions.values()) {
            if (s.hero == to) {
                s.pushes.add(out.encode());
            }
        }
    }

    private GameServer.Character character(int id) {
        for (GameServer.Account account : server.accounts.values()) {
            for (GameServer.Character c : account.characters) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A character by name, else by id (chat lines and list items carry ids); null when none. */
    private GameServer.Character find(String key) {
        GameServer.Character c = server.findCharacter(key);
        return c != null ? c : character(parse(key));
    }

    private Set<Integer> friends(GameServer.Character hero) {
        return friends.computeIfAbsent(hero.id, k -> new LinkedHashSet<>());
    }

    private Set<Integer> blacklist(GameServer.Character hero) {
        return blacklists.computeIfAbsent(hero.id, k -> new LinkedHashSet<>());
    }

    /** Whether a has blacklisted b. */
    private boolean blocked(GameServer.Character a, GameServer.Character b) {
        return blacklist(a).contains(b.id);
    }

    // ---- packets and parts ----

    /** 2604/0: a passing note (showInfo); it unlocks the input too. */
    private static GameServer.Out note(String text) {
        return new GameServer.Out(2604).u8(0).utf(text);
    }

    /** 2603: a yes/no question; the answer comes back as S:1code&answer&askerId. */
    private static GameServer.Out ask(int askerId, int code, String question) {
        return new GameServer.Out(2603).i32(askerId).i32(code).utf(question);
    }

    /** The parts from i on, joined again: texts may hold '&'. */
    private static String rest(String[] a, int i) {
        StringBuilder b = new StringBuilder();
        for (int k = i; k < a.length; k++) {
            b.append(k > i ? "&" : "").append(a[k]);
        }
        return b.toString();
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
