// A stand-in for the game server's item part (see GameServer): the bag window and the equipment, the shop,
// the warehouse and the auction. The bag is the world's (WorldServer.bag), the money SocialServer's purse.

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The item side of the stand-in. GameServer calls, inside its synchronized (this) and before the other servers:
 * <ul>
 * <li>{@link #handle} for a packet (3801 buy and sell); false when it is not one of these.</li>
 * <li>{@link #command} for an S: command (128xx and 12210 bag, 13300 shop, 16001-16003 warehouse, 127xx/13350/13355 auction).</li>
 * </ul>
 * Item actions of the bag window (type 7) carry "item id&amp;window index": indexes 0-11 are the equipment
 * slots, 12 on the bag's slots.
 */
final class ItemServer {

    /** The bag's slots and the warehouse's. */
    static final int BAG_SLOTS = 24;
    static final int STORE_SLOTS = 24;
    static final int EQUIP_SLOTS = 12;

    /** The options of the bag window; bit i of an item's flags shows option i. */
    private static final String[][] BAG_OPTIONS = {
        {"Использовать", "S:12805"}, {"Надеть", "S:12806"}, {"Снять", "S:12807"}, {"Разделить", "S:12813"},
        {"Переместить", "S:12803"}, {"Описание", "S:12808"}, {"Упорядочить", "S:12804"},
    };
    private static final int USE = 1, EQUIP = 2, UNEQUIP = 4, SPLIT = 8, MOVE = 16, DETAIL = 32, TIDY = 64;

    /** An item to wear: its equipment slot and what it adds to the hero's attack and health. */
    static final class Gear {
        final int id;
        final String name;
        final int slot;
        final int attack;
        final int hp;
        final int icon;

        Gear(int id, String name, int slot, int attack, int hp, int icon) {
            this.id = id;
            this.name = name;
            this.slot = slot;
            this.attack = attack;
            this.hp = hp;
            this.icon = icon;
        }
    }

    static final Gear[] GEAR = {
        new Gear(201, "Меч новичка", 0, 6, 0, 10),
        new Gear(202, "Кожаная куртка", 1, 0, 30, 11),
        new Gear(203, "Рыцарские латы", 1, 0, 120, 12),
    };

    /** The shop's goods: item id and price (then UpgradeServer's spirit and materials). */
    static final int[][] GOODS = {{101, 20}, {102, 10}, {201, 300}, {202, 250}, {203, 5000}, {211, 100}, {212, 100},
        {301, 300}, {302, 20}, {303, 30}, {304, 40}, {305, 50}, {306, 40}, {307, 60}, {308, 80}, {309, 50}, {310, 60}};

    /** A lot of the auction. */
    static final class Lot {
        final int id;
        final GameServer.Character seller;
        final int item;
        final int count;
        final int price;
        final int hours;

        Lot(int id, GameServer.Character seller, int item, int count, int price, int hours) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.count = count;
            this.price = price;
            this.hours = hours;
        }
    }

    private static final int[] LOT_HOURS = {12, 24, 48};

    private final GameServer server;
    private final WorldServer world;
    private final SocialServer social;
    /** Character id to the items worn, by equipment slot (0 = empty). */
    private final Map<Integer, int[]> equipment = new HashMap<>();
    /** Character id to the bag's slots: {item id, count}, the order the window shows (the counts are the bag's). */
    private final Map<Integer, List<int[]>> layouts = new HashMap<>();
    /** Character id to the warehouse: item id to count. */
    private final Map<Integer, Map<Integer, Integer>> stores = new HashMap<>();
    private final List<Lot> lots = new ArrayList<>();
    private int lotCounter;

    ItemServer(GameServer server, WorldServer world, SocialServer social) {
        this.server = server;
        this.world = world;
        this.social = social;
    }

    // ---- entry points ----

    /** 3801 {u8 0 buy / 1 sell, i64 item id &lt;&lt; 32 | count}. */
    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        if (id != 3801 || c.session == null || c.session.hero == null) {
            return false;
        }
        int kind = in.readByte();
        long value = in.readLong();
        if (kind == 0) {
            buy(c.session.hero, (int) (value >> 32), (int) value, reply);
        } else {
            sell(c.session.hero, (int) (value >> 32), (int) value, reply);
        }
        return true;
    }

    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        GameServer.Session s = c.session;
        if (s == null || s.hero == null) {
            return false;
        }
        GameServer.Character hero = s.hero;
        switch (a[0]) {
            case "12800":                                           // open the bag
            case "12210":                                           // &0: the bag, an item of it linked in the chat text
                break;
            case "12805":                                           // &id&index&count: use
                use(hero, GameServer.number(a, 1), GameServer.number(a, 2) - EQUIP_SLOTS, GameServer.number(a, 3), reply);
                break;
            case "12806":                                           // &id&index: wear
                wear(hero, GameServer.number(a, 1), reply);
                break;
            case "12807":                                           // &id&index: take off
                takeOff(hero, GameServer.number(a, 2), reply);
                break;
            case "12808":                                           // &id&index: the item's detail
                reply.add(new GameServer.Out(2215).utf(name(GameServer.number(a, 1))).utf(description(GameServer.number(a, 1))));
                return true;
            case "12813":                                           // &id&index&count: split the stack
                split(hero, GameServer.number(a, 2) - EQUIP_SLOTS, GameServer.number(a, 3), reply);
                break;
            case "12803":                                           // &from&to: bag slots
                swap(hero, GameServer.number(a, 1), GameServer.number(a, 2));
                break;
            case "12804":                                           // &0: tidy
                layouts.remove(hero.id);
                break;
            case "13300":
                reply.add(shop());
                return true;
            case "16001":
                reply.add(store(hero));
                return true;
            case "16002":                                           // &id&count: bag to warehouse
            case "16003":                                           // &id&count: warehouse to bag
                store(hero, a[0].equals("16002"), GameServer.number(a, 1), GameServer.number(a, 2), reply);
                return true;
            case "12700":                                           // the lots, all (&0) or the hero's (&1)
                reply.add(lots(hero, GameServer.number(a, 1) == 1, "", 0));
                return true;
            case "12701":                                           // &lot id: buy
                buyLot(s, GameServer.number(a, 1), reply);
                return true;
            case "12709":                                           // &0&1&name&count&duration&price
                publish(hero, a.length > 3 ? a[3] : "", GameServer.number(a, 4), GameServer.number(a, 5), GameServer.number(a, 6), reply);
                return true;
            case "12202":                                           // &6: "Из рюкзака" of the publish form
                if (GameServer.number(a, 1) != 6) {
                    return false;
                }
                reply.add(saleWindow(hero));
                return true;
            case "12704":                                           // the sale window: a bag item and its price
                reply.add(saleWindow(hero));
                return true;
            case "13350":                                           // &0&category&type&level&name ("0": none)&sort&range&mode
                reply.add(lots(hero, GameServer.number(a, 8) == 1, GameServer.part(a, 5).equals("0") ? "" : GameServer.part(a, 5).trim(),
                        GameServer.number(a, 7)));
                return true;
            case "13355":                                           // &item id&count&currency&price&mode
                publish(hero, GameServer.number(a, 1), GameServer.number(a, 2), 1, GameServer.number(a, 4), reply);
                reply.add(saleWindow(hero));                        // the window anew, its input released
                return true;
            default:
                return false;
        }
        reply.add(bagWindow(hero));
        return true;
    }

    // ---- bag and equipment ----

    /** The bag window (2206, type 7): the twelve equipment slots, then the bag's slots; its text is "used/total". */
    private GameServer.Out bagWindow(GameServer.Character hero) {
        List<int[]> slots = layout(hero);
        int used = 0;
        for (int[] slot : slots) {
            used += slot[1] > 0 ? 1 : 0;
        }
        ServerWindow w = new ServerWindow().page(7, "Сумка", used + "/" + BAG_SLOTS).back("L:4");
        for (String[] option : BAG_OPTIONS) {
            w.option(option[0], option[1]);
        }
        int[] worn = worn(hero);
        for (int k = 0; k < EQUIP_SLOTS; k++) {
            if (worn[k] > 0) {
                w.item(name(worn[k]), worn[k] + "&" + k, description(worn[k]), UNEQUIP | DETAIL, icon(worn[k]),
                        WorldServer.ITEM_ICONS, 1);
            } else {
                w.item("", "", "", 0, 0, 0, 0);
            }
        }
        for (int p = 0; p < BAG_SLOTS; p++) {
            int[] slot = p < slots.size() ? slots.get(p) : null;
            if (slot != null && slot[1] > 0) {
                int flags = (gear(slot[0]) != null ? EQUIP : USE) | (slot[1] > 1 ? SPLIT : 0) | MOVE | DETAIL | TIDY;
                w.item(name(slot[0]), slot[0] + "&" + (EQUIP_SLOTS + p), description(slot[0]), flags, icon(slot[0]),
                        WorldServer.ITEM_ICONS, slot[1]);
            } else {
                w.item("", "", "", MOVE | TIDY, 0, 0, 0);
            }
        }
        return w.out();
    }

    /** The bag's slots, brought in line with the bag: counts gone are taken off, new ones fill a slot. */
    private List<int[]> layout(GameServer.Character hero) {
        List<int[]> slots = layouts.computeIfAbsent(hero.id, k -> new ArrayList<>());
        Map<Integer, Integer> left = new LinkedHashMap<>(world.bag(hero));
        for (int[] slot : slots) {
            int take = Math.min(slot[1], left.getOrDefault(slot[0], 0));
            slot[1] = take;
            left.put(slot[0], left.getOrDefault(slot[0], 0) - take);
        }
        for (Map.Entry<Integer, Integer> e : left.entrySet()) {
            if (e.getValue() <= 0) {
                continue;
            }
            int[] into = null;
            for (int[] slot : slots) {
                if (slot[0] == e.getKey() && slot[1] > 0 && into == null) {
                    into = slot;
                }
            }
            for (int[] slot : slots) {
                if (slot[1] == 0 && into == null) {
                    into = slot;
                    into[0] = e.getKey();
                }
            }
            if (into == null) {
                into = new int[] {e.getKey(), 0};
                slots.add(into);
            }
            into[1] += e.getValue();
        }
        return slots;
    }

    /** Uses count of the stack at the bag's slot pos; the stack gives them, not the first of that item. */
    private void use(GameServer.Character hero, int id, int pos, int count, GameServer.Reply reply) {
        WorldServer.Item item = WorldServer.item(id);
        List<int[]> slots = layout(hero);
        if (item == null || count <= 0 || pos < 0 || pos >= slots.size() || slots.get(pos)[0] != id
                || slots.get(pos)[1] < count) {
            reply.add(GameServer.message("Это нельзя использовать."));
            return;
        }
        slots.get(pos)[1] -= count;
        take(hero, id, count);
        hero.hp = Math.min(GameServer.maxHp(hero), hero.hp + item.hp * count);
        hero.mp = Math.min(GameServer.maxMp(hero), hero.mp + item.mp * count);
        reply.add(social.items(hero));
        reply.add(vitals(hero));
    }

    /** The item goes from the bag to its slot; what the slot held goes back to the bag. */
    private void wear(GameServer.Character hero, int id, GameServer.Reply reply) {
        Gear g = gear(id);
        if (g == null || world.bag(hero).getOrDefault(id, 0) <= 0) {
            reply.add(GameServer.message("Это нельзя надеть."));
            return;
        }
        int[] worn = worn(hero);
        take(hero, id, 1);
        if (worn[g.slot] > 0) {
            world.bag(hero).merge(worn[g.slot], 1, Integer::sum);
        }
        worn[g.slot] = id;
        changed(hero, reply);
    }

    private void takeOff(GameServer.Character hero, int slot, GameServer.Reply reply) {
        int[] worn = worn(hero);
        if (slot < 0 || slot >= EQUIP_SLOTS || worn[slot] == 0) {
            return;
        }
        world.bag(hero).merge(worn[slot], 1, Integer::sum);
        worn[slot] = 0;
        changed(hero, reply);
    }

    /** The worn items give the hero's attack and health (GameServer.points, maxHp); the client gets the new values. */
    private void changed(GameServer.Character hero, GameServer.Reply reply) {
        hero.gear[0] = 0;
        hero.gear[1] = 0;
        for (int id : worn(hero)) {
            Gear g = gear(id);
            if (g != null) {
                hero.gear[0] += g.attack;
                hero.gear[1] += g.hp;
            }
        }
        hero.hp = Math.min(hero.hp, GameServer.maxHp(hero));
        reply.add(social.items(hero));
        reply.add(GameServer.points(hero));
        reply.add(vitals(hero));
    }

    private void split(GameServer.Character hero, int pos, int count, GameServer.Reply reply) {
        List<int[]> slots = layout(hero);
        if (pos < 0 || pos >= slots.size() || count <= 0 || count >= slots.get(pos)[1]) {
            reply.add(GameServer.message("Так разделить нельзя."));
            return;
        }
        int[] free = null;
        for (int[] slot : slots) {
            if (slot[1] == 0 && free == null) {
                free = slot;
            }
        }
        if (free == null && slots.size() >= BAG_SLOTS) {
            reply.add(GameServer.message("В сумке нет места."));
            return;
        }
        if (free == null) {
            free = new int[2];
            slots.add(free);
        }
        slots.get(pos)[1] -= count;
        free[0] = slots.get(pos)[0];
        free[1] = count;
    }

    private void swap(GameServer.Character hero, int from, int to) {
        List<int[]> slots = layout(hero);
        if (from < 0 || to < 0 || from >= BAG_SLOTS || to >= BAG_SLOTS) {
            return;
        }
        while (slots.size() <= Math.max(from, to)) {
            slots.add(new int[2]);
        }
        int[] a = slots.get(from);
        slots.set(from, slots.get(to));
        slots.set(to, a);
    }

    // ---- shop ----

    /** 3300: i32 card id, u8 menu kind (0 the shop), i16 n, n x {i32 id, utf name, u8 icon set, u8 icon, u8 layer,
     *  i32 price, u8, u8 colour, u8 level}. */
    private static GameServer.Out shop() {
        GameServer.Out out = new GameServer.Out(3300).i32(0).u8(0).i16(GOODS.length);
        for (int[] good : GOODS) {
            out.i32(good[0]).utf(name(good[0])).u8(WorldServer.ITEM_ICONS).u8(icon(good[0])).u8(0).i32(good[1])
                    .u8(0).u8(0).u8(0);
        }
        return out;
    }

    private void buy(GameServer.Character hero, int id, int count, GameServer.Reply reply) {
        int price = price(id);
        int[] purse = social.purse(hero);
        if (price <= 0 || count <= 0) {
            reply.add(GameServer.message("Этого в магазине нет."));
        } else if ((long) price * count > purse[0]) {
            reply.add(GameServer.message("Не хватает денег: нужно " + (long) price * count + ", у вас " + purse[0] + "."));
        } else {
            purse[0] -= price * count;
            world.bag(hero).merge(id, count, Integer::sum);
            reply.add(social.cash(hero));
            reply.add(social.items(hero));
            reply.add(GameServer.message("Куплено: " + name(id) + " x" + count + "."));
        }
    }

    /** The shop pays half its price. */
    private void sell(GameServer.Character hero, int id, int count, GameServer.Reply reply) {
        if (count <= 0 || world.bag(hero).getOrDefault(id, 0) < count || name(id).isEmpty()) {
            reply.add(GameServer.message("Нечего продать."));
            return;
        }
        take(hero, id, count);
        social.purse(hero)[0] += Math.max(1, price(id) / 2) * count;
        reply.add(social.cash(hero));
        reply.add(social.items(hero));
        reply.add(GameServer.message("Продано: " + name(id) + " x" + count + "."));
    }

    private static int price(int id) {
        for (int[] good : GOODS) {
            if (good[0] == id) {
                return good[1];
            }
        }
        return 0;
    }

    // ---- warehouse ----

    /** 6001: u8 0 lines; i16 n, n x {i32 id (0 empty), u8 icon, u8 icon set, i32 count, u8 layer, u8 2, utf name,
     *  u8 level}; i16 0. */
    private GameServer.Out store(GameServer.Character hero) {
        Map<Integer, Integer> store = stores.computeIfAbsent(hero.id, k -> new LinkedHashMap<>());
        GameServer.Out out = new GameServer.Out(6001).u8(0).i16(STORE_SLOTS);
        int n = 0;
        for (Map.Entry<Integer, Integer> e : store.entrySet()) {
            out.i32(e.getKey()).u8(icon(e.getKey())).u8(WorldServer.ITEM_ICONS).i32(e.getValue()).u8(0).u8(2)
                    .utf(name(e.getKey())).u8(0);
            n++;
        }
        for (; n < STORE_SLOTS; n++) {
            out.i32(0).u8(0).u8(0).i32(0).u8(0).u8(0).utf("").u8(0);
        }
        return out.i16(0);
    }

    private void store(GameServer.Character hero, boolean in, int id, int count, GameServer.Reply reply) {
        Map<Integer, Integer> store = stores.computeIfAbsent(hero.id, k -> new LinkedHashMap<>());
        Map<Integer, Integer> from = in ? world.bag(hero) : store;
        Map<Integer, Integer> to = in ? store : world.bag(hero);
        if (count <= 0 || from.getOrDefault(id, 0) < count) {
            reply.add(GameServer.message("Столько нет."));
            return;
        }
        if (in && !store.containsKey(id) && store.size() >= STORE_SLOTS) {
            reply.add(GameServer.message("Склад полон."));
            return;
        }
        if (from.get(id) == count) {
            from.remove(id);
        } else {
            from.put(id, from.get(id) - count);
        }
        to.merge(id, count, Integer::sum);
        reply.add(social.items(hero));
        reply.add(store(hero));
        reply.add(new GameServer.Out(2222).i32(300));               // unlocks the input on screen 300
    }

    // ---- auction ----

    /** The filter's price ranges (GameStrings.filterRanges): any, up to 1000, 1000-10000, over 10000. */
    private static final int[][] PRICE_RANGES = {{0, Integer.MAX_VALUE}, {0, 1000}, {1000, 10000}, {10001, Integer.MAX_VALUE}};

    /**
     * The lots (2206, type 3): all but the hero's, or his own; only those whose item name holds the filter and
     * whose price is in the range, cheapest first.
     */
    private GameServer.Out lots(GameServer.Character hero, boolean own, String filter, int range) {
        int[] prices = PRICE_RANGES[range > 0 && range < PRICE_RANGES.length ? range : 0];
        List<Lot> shown = new ArrayList<>(lots);
        shown.sort((x, y) -> Integer.compare(x.price, y.price));
        ServerWindow w = new ServerWindow()
                .page(ServerWindow.LIST, own ? "Я повесил на продажу" : "Список продуктов", "").back("L:4");
        if (!own) {
            w.option("Купить", "S:12701").option("Поиск", "L:210").option("Выставить", "L:38")
                    .option("Мои лоты", "S:12700&1").option("Продать из сумки", "S:12704");
        }
        boolean listed = false;
        for (Lot lot : shown) {
            if (own != (lot.seller == hero) || !name(lot.item).contains(filter) || lot.price < prices[0]
                    || lot.price > prices[1]) {
                continue;
            }
            w.item(name(lot.item) + " x" + lot.count + " - " + lot.price + " (" + lot.seller.name + ", " + lot.hours + " ч)",
                    Integer.toString(lot.id), description(lot.item), own ? 0 : -1, icon(lot.item), WorldServer.ITEM_ICONS,
                    lot.count);
            listed = true;
        }
        if (!own && !listed) {
            w.item("Лотов нет", "", "", 2 | 4 | 8 | 16, 0, 0, 0);   // all options but Купить
        }
        return w.out();
    }

    /**
     * The sale window (2206, type 21, drawn by drawSaleItem): the bag's items, each "id&amp;count"; its option
     * (L:211) asks the price (form 16), which comes back as S:13355 for the whole stack. Its back is local (L:4): on
     * this type MenuScreen2.runAction sends an S: back as the option on the focused item.
     */
    private GameServer.Out saleWindow(GameServer.Character hero) {
        List<int[]> slots = layout(hero);
        ServerWindow w = new ServerWindow().page(21, "Продажа", slots.size() + "/" + BAG_SLOTS).back("L:4")
                .option("Назначить цену", "L:211");
        for (int[] slot : slots) {
            if (slot[1] > 0) {
                w.item(name(slot[0]), slot[0] + "&" + slot[1], description(slot[0]), 1, icon(slot[0]),
                        WorldServer.ITEM_ICONS, slot[1]);
            }
        }
        return w.out();
    }

    /** S:12709: the item named goes from the bag to a lot; the form checks count 1-100 and the price itself. */
    private void publish(GameServer.Character hero, String itemName, int count, int duration, int price,
            GameServer.Reply reply) {
        int id = 0;
        for (int item : world.bag(hero).keySet()) {
            if (name(item).equalsIgnoreCase(itemName.trim())) {
                id = item;
            }
        }
        if (id == 0) {
            reply.add(GameServer.message("В сумке нет предмета «" + itemName + "»."));
            return;
        }
        publish(hero, id, count, duration, price, reply);
    }

    private void publish(GameServer.Character hero, int id, int count, int duration, int price, GameServer.Reply reply) {
        if (count < 1 || count > 100 || price <= 0 || world.bag(hero).getOrDefault(id, 0) < count) {
            reply.add(GameServer.message("Столько нет в сумке."));
            return;
        }
        take(hero, id, count);
        Lot lot = new Lot(++lotCounter, hero, id, count, price,
                LOT_HOURS[Math.max(0, Math.min(LOT_HOURS.length - 1, duration))]);
        lots.add(lot);
        reply.add(social.items(hero));
        reply.add(GameServer.message("Выставлено на аукцион: " + name(id) + " x" + count + " за " + price + "."));
    }

    private void buyLot(GameServer.Session s, int lotId, GameServer.Reply reply) {
        GameServer.Character me = s.hero;
        Lot lot = null;
        for (Lot l : lots) {
            if (l.id == lotId) {
                lot = l;
            }
        }
        int[] purse = social.purse(me);
        if (lot == null || lot.seller == me) {
            reply.add(GameServer.message("Этот лот купить нельзя."));
            return;
        }
        if (purse[0] < lot.price) {
            reply.add(GameServer.message("Не хватает денег: нужно " + lot.price + ", у вас " + purse[0] + "."));
            return;
        }
        lots.remove(lot);
        purse[0] -= lot.price;
        social.purse(lot.seller)[0] += lot.price;
        world.bag(me).merge(lot.item, lot.count, Integer::sum);
        reply.add(social.cash(me));
        reply.add(social.items(me));
        reply.add(GameServer.message("Куплено на аукционе: " + name(lot.item) + " x" + lot.count + "."));
        for (GameServer.Session other : server.sessions.values()) {
            if (other.hero == lot.seller) {
                other.pushes.add(social.cash(lot.seller).encode());
                other.pushes.add(new GameServer.Out(2602).utf("Ваш лот продан: " + name(lot.item) + " за " + lot.price
                        + ".").encode());
            }
        }
    }

    // ---- helpers ----

    int[] worn(GameServer.Character hero) {
        return equipment.computeIfAbsent(hero.id, k -> new int[EQUIP_SLOTS]);
    }

    private void take(GameServer.Character hero, int id, int count) {
        Map<Integer, Integer> bag = world.bag(hero);
        int left = bag.getOrDefault(id, 0) - count;
        if (left > 0) {
            bag.put(id, left);
        } else {
            bag.remove(id);
        }
    }

    private static GameServer.Out vitals(GameServer.Character hero) {
        return ActorPackets.heroVitals(hero.hp, GameServer.maxHp(hero), hero.mp, GameServer.maxMp(hero),
                GameServer.maxExp(hero));
    }

    static Gear gear(int id) {
        for (Gear g : GEAR) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    static String name(int id) {
        Gear g = gear(id);
        WorldServer.Item item = WorldServer.item(id);
        return g != null ? g.name : item != null ? item.name : "";
    }

    private static String description(int id) {
        Gear g = gear(id);
        WorldServer.Item item = WorldServer.item(id);
        return g != null ? (g.attack > 0 ? "Атака +" + g.attack + "." : "Здоровье +" + g.hp + ".")
                : item != null ? item.description : "";
    }

    private static int icon(int id) {
        Gear g = gear(id);
        WorldServer.Item item = WorldServer.item(id);
        return g != null ? g.icon : item != null ? item.icon : 0;
    }
}
