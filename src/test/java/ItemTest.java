/*
 * Checks item handling between the game client and an in-process GameServer. It covers wearing
 * from the bag, splitting, using, moving and describing potions, buying and selling in the shop,
 * the warehouse, and auction lots bought or searched for by a second player. Before each test two
 * accounts with one character each are added, and the first client enters the world with its
 * character. The second player runs in a SecondClient driven by text lines such as login, press,
 * dispatch, wait and message. Bags on the server are read under the server's monitor, and client
 * state through Emulator's field paths, mostly polled with timeouts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The item jobs on the stand-in: the bag and what the hero wears, the shop, the warehouse, the auction. */
public class ItemTest {

    private GameServer server;
    /**
     * The first account's character, kept so its bag and hp can be read and set directly.
     */
    private GameServer.Character hero;
    private Emulator client;
    /**
     * Set only by the auction tests; stop closes it when present.
     */
    private SecondClient second;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        hero = Emulator.addHero(server, "first1", "firs");
        // The second account exists only so a later SecondClient can log in as second2.
        Emulator.addHero(server, "second2", "seco");
        client = Emulator.inTheWorld(server, "first1");
    }

    @After
    public void stop() throws Exception {
        if (second != null) {
            second.stop();
        }
        server.stop();
    }

    /** The game menu's group (0 Сумка, 7 Магазин; it opens on 4) and its item. */
    private void menu(int group, int item) throws Exception {
        // LEFT_SOFT opens the game menu on group 4. One UP reaches the group below and one DOWN
        // the group above, and group 0 takes a further LEFT. For example, menu(7, 1) presses DOWN,
        // FIRE, RIGHT, FIRE.
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press(group < 4 ? Emulator.UP : Emulator.DOWN);
        if (group == 0) {
            client.press(Emulator.LEFT);
        }
        client.press(Emulator.FIRE);
        for (int i = 0; i < item; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
    }

    private int bag(GameServer.Character c, int item) {
        // Read under the server's monitor, the same lock the tests take when they change a bag or
        // hp; an item id missing from the map counts as 0.
        synchronized (server) {
            return server.worldServer.bag(c).getOrDefault(item, 0);
        }
    }

    @Test
    public void aJacketInTheBagIsWornAndTheHeroHasMoreHealth() throws Exception {
        synchronized (server) {
            // Item 202 goes in before the bag is opened, so the client sees it when the bag first
            // loads.
            server.worldServer.bag(hero).put(202, 1);
        }
        // The value before wearing; the jacket is expected to add 30.
        int maxHp = ((Number) client.at("animationPlayer.maxHp")).intValue();
        menu(0, 0);
        client.waitForScreen(21, 10000);
        client.waitForText("screenState.screens.0.subItems.13.label", "Кожаная куртка", 5000);
        // the jacket is the bag's second slot; of its options "Надеть" comes first, "Использовать" is not offered
        client.press(Emulator.RIGHT);
        client.waitForText("floatingText", "Кожаная куртка", 5000);
        client.press(Emulator.FIRE);
        assertEquals("Надеть", client.text("screenState.screens.0.visibleItems.0.text"));
        client.press(Emulator.FIRE);
        client.waitForText("screenState.screens.0.subItems.1.label", "Кожаная куртка", 10000);
        Emulator.waitUntil(5000, () -> ((Number) client.at("animationPlayer.maxHp")).intValue() == maxHp + 30);
        // Once worn, the jacket is no longer in the server's bag.
        assertEquals(0, bag(hero, 202));
    }

    @Test
    public void potionsAreSplitInTwoStacksOneOfTheSecondIsUsedAndItMoves() throws Exception {
        synchronized (server) {
            // Under the lock, hp is set to 10, so one potion's 50 HP gives the 60 checked below.
            hero.hp = 10;
        }
        menu(0, 0);
        client.waitForText("screenState.screens.0.subItems.12.label", "Зелье лечения", 10000);
        // the five potions: Использовать, Разделить, ...; two of them go to a stack of their own
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        // '2' is the count for the split: five potions become 3 in slot 12 and 2 in slot 13.
        client.press('2');
        client.press(Emulator.FIRE);
        client.waitForText("screenState.screens.0.subItems.13.count", "2", 10000);
        assertEquals(3, ((Number) client.at("screenState.screens.0.subItems.12.count")).intValue());
        // RIGHT moves to the new stack of two. Using a potion first waits for confirmation
        // (inputPending), and the third FIRE confirms it, leaving 1 there and 4 on the server.
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        assertTrue((Boolean) client.get("GameCanvas", "inputPending"));
        client.press(Emulator.FIRE);
        client.waitForText("screenState.screens.0.subItems.13.count", "1", 10000);
        assertEquals(3, ((Number) client.at("screenState.screens.0.subItems.12.count")).intValue());
        assertEquals(4, bag(hero, 101));
        Emulator.waitUntil(5000, () -> ((Number) client.at("animationPlayer.hp")).intValue() == 60);
        // the last potion moves three slots on: Переместить, then FIRE on the slot it goes to
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
        client.waitForText("screenState.screens.0.subItems.16.label", "Зелье лечения", 10000);
        // After the move the old slot 13 reads as an empty label.
        assertEquals("", client.text("screenState.screens.0.subItems.13.label"));
        // its description (the third option of a single potion), closed: the bag goes on taking keys
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForText("menuNames", "Восстанавливает 50 HP.", 10000);
        client.press(Emulator.FIRE);
        // After the description closes, RIGHT must still move the column by one.
        int column = ((Number) client.at("screenState.screens.0.columnIndex")).intValue();
        client.press(Emulator.RIGHT);
        assertEquals(column + 1, ((Number) client.at("screenState.screens.0.columnIndex")).intValue());
    }

    @Test
    public void aJacketBoughtInTheShopGoesToTheBag() throws Exception {
        menu(7, 0);
        client.waitForScreen(39, 10000);
        // the goods: potion, herb, sword, jacket (250), armour (5000)
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.RIGHT);
        }
        // '0' compares the hero with the hero wearing the good, any key goes back
        client.press('0');
        assertTrue((Boolean) client.at("comparing"));
        client.press('0');
        assertEquals(false, client.at("comparing"));
        // FIRE on the jacket waits for confirmation and the second FIRE buys one. The 1000 the
        // hero holds, minus the price 250, leaves 750.
        client.press(Emulator.FIRE);
        assertTrue((Boolean) client.get("GameCanvas", "inputPending"));
        client.press(Emulator.FIRE);
        client.waitForMessage("Куплено: Кожаная куртка x1", 10000);
        assertEquals(1, bag(hero, 202));
        Emulator.waitUntil(5000, () -> ((Number) client.at("cash")).intValue() == 750);
    }

    @Test
    public void theWholeStackIsSoldAndTheShopIsStillDrawn() throws Exception {
        menu(7, 0);
        client.waitForScreen(39, 10000);
        // the goods' three rows, then the bag: its five potions, all sold
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        // '5' sets the count to the whole stack of five.
        client.press('5');
        // System.err is captured while the sale is made and the shop redrawn, so an exception the
        // client prints while drawing ends up in err. The finally block puts the old stream back
        // even if a wait times out.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream out = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            client.press(Emulator.FIRE);
            client.waitForMessage("Продано: Зелье лечения x5.", 10000);
            // Cash over 1000 shows the sale money arrived; the extra 500 ms lets frames be drawn
            // with the cursor past the items.
            Emulator.waitUntil(5000, () -> ((Number) client.at("cash")).intValue() > 1000);
            Thread.sleep(500);
        } finally {
            System.setErr(out);
        }
        assertEquals(0, bag(hero, 101));
        // the bag's cursor, now past its items, does not stop the frame being drawn
        assertTrue(err.toString(), !err.toString().contains("Exception"));
    }

    @Test
    public void armourDearerThanTheMoneyIsNotSold() throws Exception {
        menu(7, 0);
        client.waitForScreen(39, 10000);
        // Four RIGHTs reach the armour at 5000, more than the 1000 held, so the purchase is
        // refused and item 203 never reaches the bag.
        for (int i = 0; i < 4; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForMessage("Не хватает денег: нужно 5000, у вас 1000", 10000);
        assertEquals(0, bag(hero, 203));
    }

    @Test
    public void potionsArePutInTheWarehouseAndOneTakenBack() throws Exception {
        menu(0, 1);
        client.waitForScreen(300, 10000);
        // the warehouse's three rows, then the bag: its five potions, two of them put away
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        // FIRE on the bag's potions opens the quantity prompt, whose confirmText names the item.
        assertEquals("Зелье лечения", client.at("confirmText"));
        // no more than the five there are
        client.press('9');
        assertEquals(5, ((Number) client.at("quantity")).intValue());
        // '2' replaces the capped 5, so two potions are put away and three stay in the bag.
        client.press('2');
        client.press(Emulator.FIRE);
        client.waitForText("cardCounts.0", "101", 10000);
        assertEquals(3, bag(hero, 101));
        // Three UPs go back to the warehouse's first row; FIRE twice takes one potion back, so the
        // bag holds four.
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.UP);
        }
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForText("priceList.0", "1", 10000);
        assertEquals(4, bag(hero, 101));
    }

    /** Publishes potions from the auction window's placeholder line: Выставить, the item, then count and price. */
    private void publish(String count) throws Exception {
        // Opens the auction window and, from its placeholder line, picks the second option. The
        // item's name is sent in one form, then the count and the fixed price of 50 in another,
        // each with okCommand.
        menu(7, 1);
        client.waitForScreen(21, 10000);
        client.waitForText("screenState.screens.0.title", "Список продуктов", 5000);
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.fill("primaryField", "Зелье лечения");
        client.command("okCommand");
        client.fill("primaryField", count);
        client.fill("secondaryField", "50");
        client.command("okCommand");
    }

    @Test
    public void potionsPublishedAtTheAuctionAreBoughtByASecondPlayer() throws Exception {
        // Two of the five potions leave the bag when published, so three remain.
        publish("2");
        client.waitForMessage("Выставлено на аукцион: Зелье лечения x2 за 50", 10000);
        assertEquals(3, bag(hero, 101));
        // The second player logs in, enters the world, dispatches S:12700&0 and waits for the
        // lot's line, then buys it with two FIREs.
        second = new SecondClient(server.address());
        second.send("login second2 secret1");
        second.send("press " + Emulator.FIRE);
        second.send("screen 4");
        second.send("dispatch S:12700&0");
        second.send("wait screenState.screens.0.subItems.0.label Зелье лечения x2 - 50");
        second.send("press " + Emulator.FIRE);
        second.send("press " + Emulator.FIRE);
        second.send("message Куплено на аукционе: Зелье лечения x2");
        GameServer.Character buyer = server.accounts.get("second2").characters.get(0);
        // Both characters come from addHero, so the buyer's five potions plus the lot's two give
        // 7.
        assertEquals(7, bag(buyer, 101));
        client.waitForMessage("Ваш лот продан: Зелье лечения за 50", 10000);
        // The seller receives the price: 1000 plus 50 is 1050.
        Emulator.waitUntil(5000, () -> ((Number) client.at("cash")).intValue() == 1050);
    }

    @Test
    public void potionsPricedInTheSaleWindowAreFoundByAnotherPlayersFilter() throws Exception {
        menu(7, 1);
        client.waitForText("screenState.screens.0.title", "Список продуктов", 10000);
        // the placeholder line's options: Поиск, Выставить, Мои лоты, Продать из сумки
        client.press(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        client.waitForText("screenState.screens.0.title", "Продажа", 10000);
        // In the sale window two FIREs pick the bag's potions, and the price form gets 30 for the
        // whole stack of five.
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.fill("primaryField", "30");
        client.command("okCommand");
        client.waitForMessage("Выставлено на аукцион: Зелье лечения x5 за 30", 10000);
        second = new SecondClient(server.address());
        second.send("login second2 secret1");
        second.send("press " + Emulator.FIRE);
        second.send("screen 4");
        second.send("dispatch S:12700&0");
        second.send("wait screenState.screens.0.subItems.0.label Зелье лечения x5 - 30");
        second.send("press " + Emulator.FIRE);
        second.send("wait screenState.screens.0.subMenuOpen true");
        // The second player opens the placeholder options and takes the one at index 1. A search
        // for Меч finds no lot, then a search for Зелье finds the lot of five at 30.
        second.send("press " + Emulator.DOWN);
        second.send("wait screenState.screens.0.selectedIndex 1");
        second.send("press " + Emulator.FIRE);
        second.send("fill primaryField Меч");
        second.send("command okCommand");
        second.send("wait screenState.screens.0.subItems.0.label Лотов нет");
        second.send("press " + Emulator.FIRE);
        second.send("press " + Emulator.FIRE);
        second.send("fill primaryField Зелье");
        second.send("command okCommand");
        second.send("wait screenState.screens.0.subItems.0.label Зелье лечения x5 - 30");
    }

    @Test
    public void aCountOver100IsRefusedByThePublishForm() throws Exception {
        // 101 is over the form's limit of 100, so an Alert is shown and the bag keeps all five
        // potions.
        publish("101");
        Emulator.waitUntil(5000, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Alert);
        Alert alert = (Alert) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("Количество должно быть от 1 до 100!", alert.getString());
        assertEquals(5, bag(hero, 101));
    }
}
