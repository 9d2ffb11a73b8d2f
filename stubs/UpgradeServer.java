// A stand-in for the game server's item upgrades: spirits (灵器: points, skills, feeding, name, growth,
// modernizing), reinforcing equipment and the prize draw. Items are WorldServer's (bag(hero), item(id)),
// money is SocialServer's purse. Each change of the bag sends it (2307/16, social.items), as ItemServer does.

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class UpgradeServer {
    static final int SWORD = 211, SHIELD = 212, SPIRIT = 301, FOOD = 302, ELIXIR = 303, MODERN_STONE = 304,
            TALISMAN = 305, REINFORCE_STONE = 306, BOOK = 307, RUBY = 308, POLISH = 309, TRANSFER_STONE = 310;
    /** The skill a book teaches (the skill's icon is its id). */
    static final int FLAME = 5;
    /** The growth of a spirit's value stops here. */
    static final int GROWTH_MAX = 10;
    static final int GROWTH_PRICE = 50, MODERN_PRICE = 200, REINFORCE_PRICE = 100, DRAW_PRICE = 100, STONE_PRICE = 30,
            SOCKET_PRICE = 60, CLASS_PRICE = 80, ADVANCE_PRICE = 150, TRANSFER_PRICE = 120, SLOT_PRICE = 300;
    /** The classes an item can be polished to. */
    static final int CLASSES = 5;
    /** The prize wheel: eight item ids, counts. */
    static final int[][] PRIZES = {{101, 3}, {102, 2}, {103, 2}, {FOOD, 1}, {ELIXIR, 1}, {MODERN_STONE, 1},
        {REINFORCE_STONE, 1}, {TALISMAN, 1}};
    /** The client screens this stand-in sends clients to (2222): the upgrades 64-68 (S:14405-14409) and the prize draw. */
    static final int REINFORCE_SCREEN = 64, STONES_SCREEN = 65, CLASS_SCREEN = 66, EQUIPMENT_SCREEN = 67,
            TRANSFER_SCREEN = 68, PRIZE_SCREEN = 69;

    /** A spirit of a hero: the item it is, its name, points and skills. */
    static final class Spirit {
        String name;
        int points;
        /** Strength, agility, intellect, stamina. */
        final int[] values = {5, 5, 5, 5};
        /** How often each value grew (4404). */
        final int[] growth = new int[4];
        /** Six skill slots: a skill id, 0 empty, -1 closed. */
        final int[] skills = {0, 0, -1, -1, -1, -1};
    }

    /** What this server keeps of a hero. */
    static final class Upgrades {
        final Map<Integer, Spirit> spirits = new HashMap<>();
        /** The spirit whose panel (4501) was opened last. */
        int spirit;
        /** Item id to its modernize level and its reinforce level. */
        final Map<Integer, Integer> modernized = new HashMap<>();
        final Map<Integer, Integer> reinforced = new HashMap<>();
        /** Item id to its class (polished), its grade (advanced) and its soul (refined). */
        final Map<Integer, Integer> classes = new HashMap<>();
        final Map<Integer, Integer> grades = new HashMap<>();
        final Map<Integer, Integer> souls = new HashMap<>();
        /** Item id to its six sockets: a stone, 0 empty, -1 closed. */
        final Map<Integer, int[]> sockets = new HashMap<>();
        /** The equipment (the first slot), the talisman (reinforce) and the target (transfer) on screen; 0 none. */
        int equipment;
        int talisman;
        int target;

        int[] sockets(int item) {
            return sockets.computeIfAbsent(item, k -> new int[] {0, 0, -1, -1, -1, -1});
        }
    }

    private final WorldServer world;
    private final SocialServer social;
    private final Map<Integer, Upgrades> heroes = new HashMap<>();
    final Random random = new Random();

    UpgradeServer(WorldServer world, SocialServer social) {
        this.world = world;
        this.social = social;
    }

    Upgrades upgrades(GameServer.Character hero) {
        return heroes.computeIfAbsent(hero.id, k -> new Upgrades());
    }

    /** A packet; true when it is one of the upgrade ones. */
    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        GameServer.Session s = c.session;
        if (s == null || s.hero == null || id != 4506) {
            return false;
        }
        // 4506: i32 spirit, 4 x i32 points added to its values
        int item = in.readInt();
        int[] add = new int[4];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            add[i] = in.readInt();
            sum += add[i];
        }
        Spirit spirit = spirit(s.hero, item);
        if (spirit == null || sum > spirit.points) {
            reply.add(GameServer.message("Очков не хватает."));
            return true;
        }
        for (int i = 0; i < 4; i++) {
            spirit.values[i] += add[i];
        }
        spirit.points -= sum;
        reply.add(panel(s.hero, item));
        return true;
    }

    /** An S: command split on '&'; true when it is one of the upgrade ones. */
    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        GameServer.Character hero = s.hero;
        Upgrades up = upgrades(hero);
        switch (a[0]) {
            case "12214":                                   // &1 list, &2 learn, &3 feed, &6 growth, &7 modernize [&spirit]
                if (GameServer.number(a, 1) == 1) {
                    reply.add(spiritList(hero));
                    return true;
                }
                if (a.length > 2) {
                    up.spirit = GameServer.number(a, 2);
                }
                int kind = GameServer.number(a, 1);
                reply.add(grid(hero, kind == 2 ? BOOK : kind == 3 ? FOOD : kind == 6 ? ELIXIR : MODERN_STONE));
                return true;
            case "13524":                                   // &1&spirit: its panel; &2&0&skill&spirit: a skill;
                if (GameServer.number(a, 1) == 1) {                    // &3&0&slot&spirit: open a slot; &4&0&0&spirit: reset
                    up.spirit = GameServer.number(a, 2);
                    reply.add(spirit(hero, up.spirit) != null ? panel(hero, up.spirit) : GameServer.message("Нет такого духа."));
                } else if (GameServer.number(a, 1) == 2) {
                    reply.add(GameServer.message(GameServer.number(a, 3) == FLAME ? "Пламя: дух бьёт огнём." : "Умение не изучено."));
                } else {
                    spiritQuestion(hero, GameServer.number(a, 1), GameServer.number(a, 3), GameServer.number(a, 4), reply);
                }
                return true;
            case "14508":                                   // &spirit&item&slot: feed
                feed(hero, GameServer.number(a, 1), GameServer.number(a, 2), reply);
                return true;
            case "14507":                                   // &0&3&spirit&item&slot: learn a skill
                learn(hero, GameServer.number(a, 3), GameServer.number(a, 4), GameServer.number(a, 5), reply);
                return true;
            case "14502":                                   // &spirit&name
                rename(hero, GameServer.number(a, 1), GameServer.part(a, 2), reply);
                return true;
            case "14499":                                   // &0&spirit&item&cursor: the growth panel
                reply.add(has(hero, GameServer.number(a, 3), ELIXIR) && spirit(hero, GameServer.number(a, 2)) != null
                        ? growthPanel(hero, GameServer.number(a, 2)) : GameServer.message("Нужен эликсир роста."));
                return true;
            case "14404":                                   // &0&spirit&1&value
                grow(hero, GameServer.number(a, 2), GameServer.number(a, 4), reply);
                return true;
            case "14402":                                   // &0&spirit&item&cursor: the modernize panel
                reply.add(has(hero, GameServer.number(a, 3), MODERN_STONE) && spirit(hero, GameServer.number(a, 2)) != null
                        ? modernPanel(hero, GameServer.number(a, 2), 0) : GameServer.message("Нужен камень модернизации."));
                return true;
            case "14403":                                   // &0&item&1&stone&talisman: add; &0&item&2&stone&talisman: go
                if (GameServer.number(a, 3) == 1) {
                    boolean with = world.bag(hero).getOrDefault(TALISMAN, 0) > 0;
                    reply.add(with ? modernPanel(hero, GameServer.number(a, 2), TALISMAN) : GameServer.message("Нет талисмана удачи."));
                } else {
                    modernize(hero, GameServer.number(a, 2), GameServer.number(a, 5) == TALISMAN, reply);
                }
                return true;
            case "14405":                                   // the upgrade screens: &0 open, &1&row the grid,
            case "14406":                                   // &2&row&item a pick, &3&row act on the row
            case "14407":
            case "14408":
            case "14409":
                upgradeScreen(hero, up, Integer.parseInt(a[0]) - 14405 + REINFORCE_SCREEN, a, reply);
                return true;
            case "15300":                                   // the prize wheel
                reply.add(new GameServer.Out(2222).i32(PRIZE_SCREEN));
                reply.add(prizeList());
                reply.add(new GameServer.Out(5301).u8(0));
                return true;
            case "15301":                                   // a draw
                draw(hero, reply);
                return true;
            default:
                return false;
        }
    }

    // ---- spirits ----

    /** The hero's spirit of that item; null when the bag has no such spirit. */
    Spirit spirit(GameServer.Character hero, int item) {
        if (item != SPIRIT || world.bag(hero).getOrDefault(item, 0) <= 0) {
            return null;
        }
        return upgrades(hero).spirits.computeIfAbsent(item, k -> {
            Spirit sp = new Spirit();
            sp.name = WorldServer.item(item).name;
            return sp;
        });
    }

    /** 2206: the spirit list (the client knows it by its title 灵器列表); the line's action is the spirit. */
    private GameServer.Out spiritList(GameServer.Character hero) {
        ServerWindow w = new ServerWindow().page(ServerWindow.LIST, "\u7075\u5668\u5217\u8868", "Духи").back("L:4")
                .option("Свойства", "S:13524&1").option("Питание", "S:12214&3").option("Развитие", "S:12214&6")
                .option("Модернизация", "S:12214&7").option("Имя", "L:17");
        Spirit sp = spirit(hero, SPIRIT);
        if (sp != null) {
            w.item(sp.name + " +" + level(upgrades(hero).modernized, SPIRIT), String.valueOf(SPIRIT));
        }
        return w.out();
    }

    /**
     * 4501, as ServerMessageHandler.readSpiritPanel reads it: utf label, i32 spirit (the id the client sends
     * back), i32 7, 7 x {i32 icon (-1 closed, 0 empty), i32 id, utf name} (0: the spirit, 1-6: its skills),
     * i32 free points, 4 x i32 values.
     */
    GameServer.Out panel(GameServer.Character hero, int item) {
        Spirit sp = spirit(hero, item);
        GameServer.Out out = new GameServer.Out(4501).utf(sp.name + " +" + level(upgrades(hero).modernized, item))
                .i32(item).i32(7).i32(WorldServer.item(item).icon).i32(item).utf(sp.name);
        for (int skill : sp.skills) {
            out.i32(skill).i32(skill).utf(skill == FLAME ? "Пламя" : "");
        }
        out.i32(sp.points);
        for (int v : sp.values) {
            out.i32(v);
        }
        return out;
    }

    private void feed(GameServer.Character hero, int item, int food, GameServer.Reply reply) {
        Spirit sp = spirit(hero, item);
        if (sp == null || food != FOOD || !take(hero, FOOD, 1)) {
            reply.add(GameServer.message("Дух это не ест."));
            return;
        }
        sp.points++;
        reply.add(social.items(hero));
        reply.add(panel(hero, item));
    }

    private void learn(GameServer.Character hero, int item, int book, int slot, GameServer.Reply reply) {
        Spirit sp = spirit(hero, item);
        if (sp == null || slot < 1 || slot > 6 || sp.skills[slot - 1] < 0) {
            reply.add(GameServer.message("Ячейка закрыта."));
        } else if (book != BOOK || !take(hero, BOOK, 1)) {
            reply.add(GameServer.message("Это не книга умения."));
        } else {
            sp.skills[slot - 1] = FLAME;
            reply.add(social.items(hero));
            reply.add(panel(hero, item));
        }
    }

    /** 3: opens the closed skill slot (1-6) for money; 4: gives the points spent on the values back. */
    private void spiritQuestion(GameServer.Character hero, int kind, int slot, int item, GameServer.Reply reply) {
        Spirit sp = spirit(hero, item);
        if (sp == null) {
            reply.add(GameServer.message("Нет такого духа."));
        } else if (kind == 4) {
            for (int i = 0; i < 4; i++) {
                sp.points += sp.values[i] - 5 - sp.growth[i];
                sp.values[i] = 5 + sp.growth[i];
            }
            reply.add(panel(hero, item));
        } else if (slot < 1 || slot > 6 || sp.skills[slot - 1] != -1) {
            reply.add(GameServer.message("Ячейка уже открыта."));
        } else if (pay(hero, SLOT_PRICE, reply)) {
            sp.skills[slot - 1] = 0;
            reply.add(panel(hero, item));
        }
    }

    private void rename(GameServer.Character hero, int item, String name, GameServer.Reply reply) {
        Spirit sp = spirit(hero, item);
        if (sp == null || name.trim().isEmpty() || name.length() > 6) {
            reply.add(GameServer.message("Имя не подходит."));
            return;
        }
        sp.name = name.trim();
        reply.add(spiritList(hero));
    }

    /** 2605: the bag's items of those ids, as the client's item picker grid reads them. */
    private GameServer.Out grid(GameServer.Character hero, int... wanted) {
        List<Integer> found = new ArrayList<>();
        for (int id : wanted) {
            if (world.bag(hero).getOrDefault(id, 0) > 0) {
                found.add(id);
            }
        }
        GameServer.Out out = new GameServer.Out(2605).u8(found.size());
        for (int id : found) {
            WorldServer.Item it = WorldServer.item(id);
            out.i32(id).utf(it.name).i16(0).i16(world.bag(hero).get(id)).u8(4).u8(it.icon).u8(0).u8(1).u8(0).i32(0).u8(0);
        }
        return out;
    }

    // ---- growth (4404) and modernizing (4403) ----

    /** 4404: card, 4 x {i16 growth, utf effect, utf chance, i32 price}, i16 max. */
    private GameServer.Out growthPanel(GameServer.Character hero, int item) {
        Spirit sp = spirit(hero, item);
        GameServer.Out out = card(new GameServer.Out(4404), item, sp.name);
        for (int i = 0; i < 4; i++) {
            out.i16(sp.growth[i]).utf("+1 к значению " + sp.values[i]).utf("100%").i32(GROWTH_PRICE);
        }
        return out.i16(GROWTH_MAX);
    }

    private void grow(GameServer.Character hero, int item, int value, GameServer.Reply reply) {
        Spirit sp = spirit(hero, item);
        String refusal = sp == null || value < 0 || value > 3 ? "Нет такого духа."
                : sp.growth[value] >= GROWTH_MAX ? "Предел развития."
                : social.purse(hero)[0] < GROWTH_PRICE ? "Не хватает денег."
                : !take(hero, ELIXIR, 1) ? "Нужен эликсир роста." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        social.purse(hero)[0] -= GROWTH_PRICE;
        sp.growth[value]++;
        sp.values[value]++;
        reply.add(social.cash(hero));
        reply.add(social.items(hero));
        reply.add(growthPanel(hero, item));
    }

    /**
     * 4403: 3 cards (the item, the stone, the talisman), i16 stones, i16 talismans, u8 attack gain from,
     * i32 price, i16 level needed, u8 chance, u8 attack gain to, u8 defence gain from, u8 to.
     */
    private GameServer.Out modernPanel(GameServer.Character hero, int item, int talisman) {
        Map<Integer, Integer> bag = world.bag(hero);
        int level = level(upgrades(hero).modernized, item);
        GameServer.Out out = card(new GameServer.Out(4403), item, WorldServer.item(item).name + " +" + level);
        card(out, MODERN_STONE, WorldServer.item(MODERN_STONE).name);
        card(out, talisman, talisman > 0 ? WorldServer.item(talisman).name : "");
        return out.i16(bag.getOrDefault(MODERN_STONE, 0)).i16(talisman > 0 ? bag.getOrDefault(talisman, 0) : 0)
                .u8(2).i32(MODERN_PRICE).i16(level + 1).u8(chance(level, talisman > 0)).u8(5).u8(1).u8(3);
    }

    private void modernize(GameServer.Character hero, int item, boolean talisman, GameServer.Reply reply) {
        Map<Integer, Integer> bag = world.bag(hero);
        String refusal = bag.getOrDefault(item, 0) <= 0 ? "Нет такого предмета."
                : bag.getOrDefault(MODERN_STONE, 0) <= 0 ? "Нужен камень модернизации."
                : talisman && bag.getOrDefault(TALISMAN, 0) <= 0 ? "Нет талисмана удачи."
                : social.purse(hero)[0] < MODERN_PRICE ? "Не хватает денег." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        Map<Integer, Integer> levels = upgrades(hero).modernized;
        int level = level(levels, item);
        take(hero, MODERN_STONE, 1);
        if (talisman) {
            take(hero, TALISMAN, 1);
        }
        social.purse(hero)[0] -= MODERN_PRICE;
        boolean done = random.nextInt(100) < chance(level, talisman);
        if (done) {
            levels.put(item, level + 1);
        }
        reply.add(social.cash(hero));
        reply.add(social.items(hero));
        reply.add(modernPanel(hero, item, 0));
        reply.add(GameServer.message(done ? "Модернизация удалась: +" + (level + 1) + "." : "Модернизация не удалась."));
    }

    /** Sure up to +1, then 20 less a level; a talisman adds 30. */
    private static int chance(int level, boolean talisman) {
        return Math.min(100, Math.max(10, 100 - 20 * level) + (talisman ? 30 : 0));
    }

    // ---- the upgrade screens 64-68: reinforce, stones, class, equipment, transfer ----

    private void upgradeScreen(GameServer.Character hero, Upgrades up, int screen, String[] a, GameServer.Reply reply) {
        int row = GameServer.number(a, 2);
        switch (GameServer.number(a, 1)) {
            case 0:
                up.equipment = 0;
                up.talisman = 0;
                up.target = 0;
                reply.add(new GameServer.Out(2222).i32(screen));
                reply.add(screenPanel(hero, up, screen));
                break;
            case 1:
                reply.add(grid(hero, fits(screen, row)));
                break;
            case 2: {
                int item = GameServer.number(a, 3);
                if (world.bag(hero).getOrDefault(item, 0) <= 0 || !Arrays.stream(fits(screen, row)).anyMatch(f -> f == item)) {
                    reply.add(GameServer.message("Это сюда не кладут."));
                } else if (screen == STONES_SCREEN && row > 0) {
                    socket(hero, up, row, item, reply);
                } else {
                    if (screen == REINFORCE_SCREEN && row == 1) {
                        up.talisman = item;
                    } else if (screen == TRANSFER_SCREEN && row == 1) {
                        up.target = item;
                    } else {
                        up.equipment = item;
                    }
                    reply.add(screenPanel(hero, up, screen));
                }
                break;
            }
            default:
                act(hero, up, screen, row, reply);
                break;
        }
    }

    /** The items the row of the screen takes: equipment, else the talisman (reinforce) or the stone (stones). */
    private static int[] fits(int screen, int row) {
        return row == 0 || screen == TRANSFER_SCREEN ? new int[] {SWORD, SHIELD}
                : new int[] {screen == REINFORCE_SCREEN ? TALISMAN : RUBY};
    }

    private GameServer.Out screenPanel(GameServer.Character hero, Upgrades up, int screen) {
        switch (screen) {
            case REINFORCE_SCREEN:
                return up.talisman > 0 ? talismanCard(hero, up) : reinforcePanel(hero, up);
            case STONES_SCREEN:
                return stonesPanel(hero, up);
            case CLASS_SCREEN:
                return classPanel(up);
            case EQUIPMENT_SCREEN:
                return equipmentPanel(up);
            default:
                return transferPanel(up);
        }
    }

    private void act(GameServer.Character hero, Upgrades up, int screen, int row, GameServer.Reply reply) {
        if (up.equipment == 0 || world.bag(hero).getOrDefault(up.equipment, 0) <= 0) {
            reply.add(GameServer.message("Положите снаряжение."));
        } else if (screen == REINFORCE_SCREEN && row == 1) {
            up.talisman = 0;
            reply.add(talismanCard(hero, up));
        } else if (screen == REINFORCE_SCREEN) {
            reinforceItem(hero, up, reply);
        } else if (screen == STONES_SCREEN) {
            socket(hero, up, row, 0, reply);
        } else if (screen == CLASS_SCREEN) {
            polish(hero, up, row, reply);
        } else if (screen == EQUIPMENT_SCREEN) {
            advance(hero, up, row, reply);
        } else {
            transfer(hero, up, reply);
        }
    }

    /** Pays the price; false (and the refusal sent) when the money is short. */
    private boolean pay(GameServer.Character hero, int price, GameServer.Reply reply) {
        if (social.purse(hero)[0] < price) {
            reply.add(GameServer.message("Не хватает денег."));
            return false;
        }
        social.purse(hero)[0] -= price;
        reply.add(social.cash(hero));
        return true;
    }

    private static String name(Upgrades up, int item) {
        return item > 0 ? WorldServer.item(item).name + " +" + level(up.reinforced, item) : "";
    }

    // ---- stones: 3407/3 ----

    /**
     * 3407/3: card (the equipment), utf colour of open sockets, utf the stone they take, 6 x {i32 stone (0 empty,
     * -1 closed), i32 price; a stone: utf name, u8 icon, u8 set, utf text; closed: utf text; empty: u8 chance}.
     */
    private GameServer.Out stonesPanel(GameServer.Character hero, Upgrades up) {
        GameServer.Out out = card(new GameServer.Out(3407).u8(3), up.equipment, name(up, up.equipment))
                .utf("").utf(WorldServer.item(RUBY).name);
        int[] sockets = up.equipment > 0 ? up.sockets(up.equipment) : new int[6];
        for (int stone : sockets) {
            out.i32(stone).i32(stone == -1 ? SOCKET_PRICE : STONE_PRICE);
            if (stone > 0) {
                WorldServer.Item it = WorldServer.item(stone);
                out.utf(it.name).u8(it.icon).u8(4).utf(it.name + ": " + it.description);
            } else if (stone == -1) {
                out.utf("Ячейка закрыта. ОК откроет её.");
            } else {
                out.u8(100);
            }
        }
        return out;
    }

    /** Puts the stone into the socket (1-6), or (stone 0) takes the stone out or opens the closed socket. */
    private void socket(GameServer.Character hero, Upgrades up, int row, int stone, GameServer.Reply reply) {
        int[] sockets = up.sockets(up.equipment);
        int was = row >= 1 && row <= 6 ? sockets[row - 1] : -2;
        if (was == -2 || stone > 0 && was != 0 || stone == 0 && was == 0) {
            reply.add(GameServer.message(was == -1 ? "Ячейка закрыта." : "Выберите ячейку."));
            return;
        }
        if (!pay(hero, was == -1 ? SOCKET_PRICE : STONE_PRICE, reply)) {
            return;
        }
        if (stone > 0) {
            take(hero, stone, 1);
        } else if (was > 0) {
            world.bag(hero).merge(was, 1, Integer::sum);
        }
        sockets[row - 1] = stone;
        reply.add(social.items(hero));
        reply.add(stonesPanel(hero, up));
    }

    // ---- class: 3463 ----

    /** 3463: card (the equipment), 5 x {utf the class's effect or marker, utf its text}. */
    private GameServer.Out classPanel(Upgrades up) {
        GameServer.Out out = card(new GameServer.Out(3463), up.equipment, name(up, up.equipment));
        int has = level(up.classes, up.equipment);
        for (int k = 1; k <= CLASSES; k++) {
            out.utf(up.equipment == 0 ? "--" : k <= has ? "Атака +" + 3 * k : k == has + 1 ? "Можно улучшить" : "Закрыто")
                    .utf("Класс " + k + ": атака +" + 3 * k + ". Полировка: " + WorldServer.item(POLISH).name
                            + " и " + CLASS_PRICE + " монет.");
        }
        return out;
    }

    private void polish(GameServer.Character hero, Upgrades up, int row, GameServer.Reply reply) {
        int has = level(up.classes, up.equipment);
        if (row != has + 1) {
            reply.add(GameServer.message(row <= has ? "Этот класс уже есть." : "Класс закрыт."));
        } else if (world.bag(hero).getOrDefault(POLISH, 0) <= 0) {
            reply.add(GameServer.message("Нужна полироль."));
        } else if (pay(hero, CLASS_PRICE, reply)) {
            take(hero, POLISH, 1);
            reply.add(social.items(hero));
            up.classes.put(up.equipment, row);
            reply.add(classPanel(up));
        }
    }

    // ---- equipment: 3461 ----

    /** 3461: card (the equipment), i32 price, utf properties, utf after, utf materials, utf the soul, utf 2 texts. */
    private GameServer.Out equipmentPanel(Upgrades up) {
        int grade = level(up.grades, up.equipment);
        int soul = level(up.souls, up.equipment);
        GameServer.Out out = card(new GameServer.Out(3461), up.equipment, name(up, up.equipment)).i32(ADVANCE_PRICE);
        if (up.equipment == 0) {
            return out.utf("").utf("").utf("").utf("").utf("").utf("");
        }
        return out.utf("Свойства: ранг " + grade).utf("После улучшения: ранг " + (grade + 1))
                .utf("Материалы: " + WorldServer.item(MODERN_STONE).name).utf("Душа: " + soul + " -> " + (soul + 1))
                .utf("").utf("");
    }

    /** Row 1 advances the grade (a stone and the price), row 2 refines the soul (the price). */
    private void advance(GameServer.Character hero, Upgrades up, int row, GameServer.Reply reply) {
        if (row == 1 && world.bag(hero).getOrDefault(MODERN_STONE, 0) <= 0) {
            reply.add(GameServer.message("Нужен камень модернизации."));
        } else if (row >= 1 && pay(hero, ADVANCE_PRICE, reply)) {
            if (row == 1) {
                take(hero, MODERN_STONE, 1);
                reply.add(social.items(hero));
            }
            (row == 1 ? up.grades : up.souls).merge(up.equipment, 1, Integer::sum);
            reply.add(equipmentPanel(up));
        }
    }

    // ---- transfer: 6000 ----

    /** 6000/2 (u8 1: all of it): card from, card to, card the stone, card the result, i32 price, utf the level moved. */
    private GameServer.Out transferPanel(Upgrades up) {
        int moved = level(up.reinforced, up.equipment);
        GameServer.Out out = card(new GameServer.Out(6000).u8(2).u8(1), up.equipment, name(up, up.equipment));
        card(out, up.target, name(up, up.target));
        card(out, TRANSFER_STONE, WorldServer.item(TRANSFER_STONE).name);
        card(out, up.target, up.target > 0 ? WorldServer.item(up.target).name + " +" + moved : "");
        return out.i32(TRANSFER_PRICE).utf(String.valueOf(moved));
    }

    private void transfer(GameServer.Character hero, Upgrades up, GameServer.Reply reply) {
        int moved = level(up.reinforced, up.equipment);
        if (up.target == 0 || up.target == up.equipment || world.bag(hero).getOrDefault(up.target, 0) <= 0) {
            reply.add(GameServer.message("Положите снаряжение, на которое переносится укрепление."));
        } else if (moved == 0) {
            reply.add(GameServer.message("Переносить нечего: предмет не укреплён."));
        } else if (world.bag(hero).getOrDefault(TRANSFER_STONE, 0) <= 0) {
            reply.add(GameServer.message("Нужен камень переноса."));
        } else if (pay(hero, TRANSFER_PRICE, reply)) {
            take(hero, TRANSFER_STONE, 1);
            reply.add(social.items(hero));
            up.reinforced.remove(up.equipment);
            up.reinforced.put(up.target, moved);
            reply.add(transferPanel(up));
        }
    }

    // ---- reinforce: 3407/1 and 3407/2 ----

    /**
     * 3407/1: card (the equipment), card (the stone), i16 stones, u8 chance, i32 price, utf the level after,
     * utf the text, u8, u8, i16 talismans (0: no talisman).
     */
    private GameServer.Out reinforcePanel(GameServer.Character hero, Upgrades up) {
        int level = level(up.reinforced, up.equipment);
        int chance = chance(level, up.talisman > 0);
        GameServer.Out out = new GameServer.Out(3407).u8(1);
        card(out, up.equipment, up.equipment > 0 ? WorldServer.item(up.equipment).name + " +" + level : "");
        card(out, REINFORCE_STONE, "|00Камень усиления: ");  // a colour code: the client greys it when none is left
        out.i16(world.bag(hero).getOrDefault(REINFORCE_STONE, 0)).u8(chance).i32(REINFORCE_PRICE)
                .utf(String.valueOf(level + 1))
                .utf(up.equipment > 0 ? "Укрепление до +" + (level + 1) + ", шанс " + chance + "%." : "")
                .u8(0).u8(0).i16(up.talisman > 0 ? world.bag(hero).getOrDefault(TALISMAN, 0) : 0);
        return out;
    }

    /** 3407/2: card (the talisman), i16 talismans. */
    private GameServer.Out talismanCard(GameServer.Character hero, Upgrades up) {
        GameServer.Out out = card(new GameServer.Out(3407).u8(2), up.talisman,
                up.talisman > 0 ? WorldServer.item(TALISMAN).name : "");
        return out.i16(up.talisman > 0 ? world.bag(hero).getOrDefault(TALISMAN, 0) : 0);
    }

    private void reinforceItem(GameServer.Character hero, Upgrades up, GameServer.Reply reply) {
        Map<Integer, Integer> bag = world.bag(hero);
        String refusal = up.equipment == 0 || bag.getOrDefault(up.equipment, 0) <= 0 ? "Положите снаряжение."
                : bag.getOrDefault(REINFORCE_STONE, 0) <= 0 ? "Нужен камень усиления."
                : social.purse(hero)[0] < REINFORCE_PRICE ? "Не хватает денег." : null;
        if (refusal != null) {
            reply.add(GameServer.message(refusal));
            return;
        }
        int level = level(up.reinforced, up.equipment);
        boolean talisman = up.talisman > 0 && take(hero, TALISMAN, 1);
        take(hero, REINFORCE_STONE, 1);
        social.purse(hero)[0] -= REINFORCE_PRICE;
        boolean done = random.nextInt(100) < chance(level, talisman);
        if (done) {
            up.reinforced.put(up.equipment, level + 1);
        }
        if (bag.getOrDefault(TALISMAN, 0) <= 0) {
            up.talisman = 0;
        }
        reply.add(social.cash(hero));
        reply.add(social.items(hero));
        reply.add(reinforcePanel(hero, up));
        reply.add(GameServer.message(done ? "Укрепление удалось: +" + (level + 1) + "." : "Укрепление не удалось."));
    }

    // ---- the prize draw ----

    /** 5300: i32 n, n x {i32 id, utf name, u8 icon, u8 icon set}. */
    private GameServer.Out prizeList() {
        GameServer.Out out = new GameServer.Out(5300).i32(PRIZES.length);
        for (int[] prize : PRIZES) {
            WorldServer.Item it = WorldServer.item(prize[0]);
            out.i32(it.id).utf(it.name + " x" + prize[1]).u8(it.icon).u8(4);
        }
        return out;
    }

    /** A draw: the wheel turns (5301 steps) and stops (5303) on a prize, which goes to the bag. */
    private void draw(GameServer.Character hero, GameServer.Reply reply) {
        if (social.purse(hero)[0] < DRAW_PRICE) {
            reply.add(GameServer.message("Не хватает денег."));
            return;
        }
        social.purse(hero)[0] -= DRAW_PRICE;
        int won = random.nextInt(PRIZES.length);
        // a full turn, then on to the prize; page n puts prize n % 8 at the top
        for (int step = 1; step <= PRIZES.length + won; step++) {
            reply.add(new GameServer.Out(5301).u8((step - 1) % PRIZES.length + 1));
        }
        reply.add(new GameServer.Out(5303).u8(0));
        world.bag(hero).merge(PRIZES[won][0], PRIZES[won][1], Integer::sum);
        reply.add(social.cash(hero));
        reply.add(social.items(hero));
        reply.add(GameServer.message("Приз: " + WorldServer.item(PRIZES[won][0]).name + " x" + PRIZES[won][1] + "."));
    }

    // ---- helpers ----

    private static GameServer.Out card(GameServer.Out out, int item, String name) {
        WorldServer.Item it = WorldServer.item(item);
        return out.i32(item).utf(name).u8(it != null ? it.icon : 0).u8(4);
    }

    static int level(Map<Integer, Integer> levels, int item) {
        return levels.getOrDefault(item, 0);
    }

    private boolean has(GameServer.Character hero, int item, int wanted) {
        return item == wanted && world.bag(hero).getOrDefault(item, 0) > 0;
    }

    private boolean take(GameServer.Character hero, int item, int count) {
        Map<Integer, Integer> bag = world.bag(hero);
        int left = bag.getOrDefault(item, 0) - count;
        if (left < 0) {
            return false;
        }
        if (left == 0) {
            bag.remove(item);
        } else {
            bag.put(item, left);
        }
        return true;
    }
}
