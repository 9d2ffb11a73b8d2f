/*
 * Each test starts a fresh GameServer whose one hero holds a fixed kit of items, logs an Emulator
 * client in, and drives it by keys and taps through the game menu's "Персонаж" lines. menuLine and
 * spiritOption open a line or a spirit option, and pickFromGrid and putEquipment answer the item
 * grids that open over a screen. Results are checked on both sides: the server's bag counts,
 * purse, spirit record and upgrade maps, and the client's canvas arrays, item names and messages.
 * Some tests write server state directly, such as the purse, a growth limit or a modernize level,
 * before or during the key sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The spirit, the item upgrades (growth, modernize, reinforce) and the prize draw, through the game menu's lines. */
public class UpgradeTest {

    /**
     * Made fresh for every test by enterTheWorld and released by stop.
     */
    private GameServer server;
    private GameServer.Character hero;
    private Emulator client;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        hero = Emulator.addHero(server, "upgrade1", "Мастер");
        // a spirit and the materials of the upgrades in the bag
        int[][] kit = {{UpgradeServer.SWORD, 1}, {UpgradeServer.SHIELD, 1}, {UpgradeServer.SPIRIT, 1}, {UpgradeServer.FOOD, 2},
            {UpgradeServer.ELIXIR, 2}, {UpgradeServer.MODERN_STONE, 2}, {UpgradeServer.TALISMAN, 1}, {UpgradeServer.REINFORCE_STONE, 2},
            {UpgradeServer.BOOK, 1}, {UpgradeServer.RUBY, 1}, {UpgradeServer.POLISH, 1}, {UpgradeServer.TRANSFER_STONE, 1}};
        // Each pair is {item id, count} and put sets that count, so the tests' bag checks count
        // down from these numbers: FOOD, ELIXIR, MODERN_STONE and REINFORCE_STONE start at 2, the
        // rest at 1.
        for (int[] item : kit) {
            server.worldServer.bag(hero).put(item[0], item[1]);
        }
        // The client logs in last, once the hero and his bag exist on the server.
        client = Emulator.inTheWorld(server, "upgrade1");
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after a failed test too, so the server is stopped before the next test
        // starts another.
        server.stop();
    }

    /**
     * The game menu's "Персонаж" group, its line n (0 Характеристики, 1 Дух, 2 Укрепление, 3 Камни, 4 Класс,
     * 5 Улучшение, 6 Перенос, 7 Приз).
     */
    private void menuLine(int n, int screen) throws Exception {
        // LEFT_SOFT opens the game menu, awaited as screen 24; FIRE enters the first group and
        // each RIGHT steps one line, so menuLine(7, 69) presses RIGHT seven times to reach Приз
        // and then waits up to 10 s for screen 69.
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press(Emulator.FIRE);
        for (int i = 0; i < n; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
        client.waitForScreen(screen, 10000);
    }

    /** The spirit list's option n for its spirit (0 Свойства, 1 Питание, 2 Развитие, 3 Модернизация, 4 Имя). */
    private void spiritOption(int n) throws Exception {
        // The first sub-item must read Дух огня before FIRE, so the spirit is in the list before
        // it is chosen; each DOWN then steps one option from Свойства, e.g. n = 3 stops on
        // Модернизация. No screen is awaited after the last FIRE; callers wait themselves.
        menuLine(1, 21);
        client.waitForText("screenState.screens.0.subItems.0", "Дух огня", 5000);
        client.press(Emulator.FIRE);
        for (int i = 0; i < n; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
    }

    /** FIRE on the first item of the 2605 grid once it shows. */
    private void pickFromGrid() throws Exception {
        // The grid opens over the current screen, so it is awaited through the canvas flag
        // inDetail rather than a screen number, and FIRE comes only once it is set.
        Emulator.waitUntil(5000, () -> (Boolean) client.get("GameCanvas", "inDetail"));
        client.press(Emulator.FIRE);
    }

    /**
     * Looked up on the server at each call, so the waitUntil lambdas see the record as the server
     * changes it.
     */
    private UpgradeServer.Spirit spirit() {
        return server.upgradeServer.spirit(hero, UpgradeServer.SPIRIT);
    }

    /**
     * A missing id counts as 0, so an item used up reads 0 whether its entry is removed or kept at
     * zero.
     */
    private int inBag(int item) {
        return server.worldServer.bag(hero).getOrDefault(item, 0);
    }

    @Test
    public void aFedSpiritGainsAPointThatGoesToStrength() throws Exception {
        spiritOption(1);
        // the food's grid shows over the spirit list: its first slot (on the headless 176 x 220 screen) is drawn
        // and takes the tap that picks the food
        Emulator.waitUntil(5000, () -> (Boolean) client.get("GameCanvas", "inDetail"));
        // Picked by a tap rather than FIRE; pointerUsed confirms the canvas took it as a pointer
        // event.
        client.tap(3, 100);
        assertEquals(true, client.get("GameCanvas", "pointerUsed"));
        client.waitForScreen(60, 5000);
        // Feeding gives the spirit one point and uses one of the two foods.
        Emulator.waitUntil(5000, () -> spirit().points == 1);
        assertEquals(1, inBag(UpgradeServer.FOOD));
        // cursor on the spirit: Распределить, one point to the first value, Сохранить
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> spirit().values[0] == 6 && spirit().points == 0);
        Emulator.waitUntil(5000, () -> ((int[]) client.canvas("cardValues"))[8] == 6);
    }

    @Test
    public void theSpiritLearnsASkillFromABookIntoAnEmptySlot() throws Exception {
        spiritOption(0);
        client.waitForScreen(60, 5000);
        // On screen 60, RIGHT and two FIREs reach the first skill slot's grid; after the pick,
        // skills[0] on the server and cardValues[1] on the client both become FLAME, and the one
        // BOOK is gone.
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        pickFromGrid();
        Emulator.waitUntil(5000, () -> spirit().skills[0] == UpgradeServer.FLAME);
        Emulator.waitUntil(5000, () -> ((int[]) client.canvas("cardValues"))[1] == UpgradeServer.FLAME);
        assertEquals(0, inBag(UpgradeServer.BOOK));
    }

    @Test
    public void aClosedSkillSlotOpensForMoneyAndOnlyWithIt() throws Exception {
        // With 100 the slot is refused with Не хватает денег and skills[2] stays -1; one RIGHT
        // reached skills[0] in the book test, so the three RIGHTs below reach skills[2].
        server.socialServer.purse(hero)[0] = 100;
        spiritOption(0);
        client.waitForScreen(60, 5000);
        for (int i = 0; i < 3; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForMessage("Открыть новую ячейку", 5000);
        client.press(Emulator.FIRE);
        client.waitForMessage("Не хватает денег", 5000);
        assertEquals(-1, spirit().skills[2]);
        client.press(Emulator.FIRE);
        // With the purse raised to 1000 the same keys succeed: skills[2] becomes 0, an open empty
        // slot, and 1000 − 700 = 300 is charged.
        server.socialServer.purse(hero)[0] = 1000;
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForMessage("Открыть новую ячейку", 5000);
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> spirit().skills[2] == 0);
        assertEquals(700, server.socialServer.purse(hero)[0]);
    }

    @Test
    public void theSpiritIsRenamedAndAnEmptyNameIsRefused() throws Exception {
        spiritOption(4);
        // The form whose title contains 灵器 is the one the name is typed into.
        Emulator.waitUntil(5000, () -> ((Form) client.get("ActionScreen", "form")).getTitle().contains("灵器"));
        // A name of one space is refused with Имя не подходит and the server keeps Дух огня.
        client.fill("primaryField", " ");
        client.command("okCommand");
        client.waitForMessage("Имя не подходит", 5000);
        assertEquals("Дух огня", spirit().name);
        client.press(Emulator.FIRE);
        client.waitForScreen(21, 5000);
        // Back on screen 21, the name option is reached by FIRE and four DOWNs, the same path
        // spiritOption takes after its menuLine.
        client.press(Emulator.FIRE);
        for (int i = 0; i < 4; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> ((Form) client.get("ActionScreen", "form")).getTitle().contains("灵器"));
        client.fill("primaryField", "Искра");
        client.command("okCommand");
        // The new name must show as the list's first item on the client and be stored on the
        // server.
        client.waitForText("screenState.screens.0.subItems.0", "Искра", 5000);
        assertEquals("Искра", spirit().name);
    }

    @Test
    public void theSpiritGrowsAValueForMoneyAndAnElixirUpToItsLimit() throws Exception {
        spiritOption(2);
        // After the pick, screen 63 shows and LEFT_SOFT grows the first value: growth[0] becomes
        // 1, values[0] becomes 6, the purse reads 950 and ELIXIR drops from 2 to 1.
        pickFromGrid();
        client.waitForScreen(63, 5000);
        client.press(Emulator.LEFT_SOFT);
        Emulator.waitUntil(5000, () -> spirit().growth[0] == 1 && spirit().values[0] == 6);
        assertEquals(950, server.socialServer.purse(hero)[0]);
        assertEquals(1, inBag(UpgradeServer.ELIXIR));
        // a value at its limit is refused by the client itself
        spirit().growth[1] = UpgradeServer.GROWTH_MAX;
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(21, 5000);
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        pickFromGrid();
        client.waitForScreen(63, 5000);
        // DOWN selects the second value, the one at GROWTH_MAX; only the word предела is awaited,
        // and the elixir count stays at 1.
        client.press(Emulator.DOWN);
        client.press(Emulator.LEFT_SOFT);
        client.waitForMessage("предела", 5000);
        assertEquals(1, inBag(UpgradeServer.ELIXIR));
    }

    @Test
    public void theSpiritIsModernizedWithAStone() throws Exception {
        // Option 3 with the stone picked opens screen 62; DOWN and FIRE modernize, leaving one of
        // the two stones, a purse of 800 and modernized[SPIRIT] = 1.
        spiritOption(3);
        pickFromGrid();
        client.waitForScreen(62, 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Модернизация удалась: +1", 5000);
        assertEquals(1, (int) server.upgradeServer.upgrades(hero).modernized.get(UpgradeServer.SPIRIT));
        assertEquals(1, inBag(UpgradeServer.MODERN_STONE));
        assertEquals(800, server.socialServer.purse(hero)[0]);
    }

    @Test
    public void aTalismanAddedToTheModernizingIsUsedUp() throws Exception {
        // The spirit starts at modernize level 3; FIRE on the first row adds the talisman, which
        // must show as the third item name and set upgradeChance to 70 before the attempt.
        server.upgradeServer.upgrades(hero).modernized.put(UpgradeServer.SPIRIT, 3);
        spiritOption(3);
        pickFromGrid();
        client.waitForScreen(62, 5000);
        client.press(Emulator.FIRE);
        client.waitForText("itemNames2.2", "Талисман удачи", 5000);
        assertEquals(70, ((Number) client.canvas("upgradeChance")).intValue());
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        // Only the start of the message is awaited, so the test holds whether or not this attempt
        // succeeds; either way the talisman goes from 1 to 0 and the stones from 2 to 1.
        client.waitForMessage("Модернизация", 5000);
        assertEquals(0, inBag(UpgradeServer.TALISMAN));
        assertEquals(1, inBag(UpgradeServer.MODERN_STONE));
    }

    @Test
    public void modernizingWithoutTheMoneyIsRefused() throws Exception {
        spiritOption(3);
        pickFromGrid();
        client.waitForScreen(62, 5000);
        // The purse drops to 10 after screen 62 is up, so the refusal comes at the attempt itself:
        // no modernized entry is created and both stones stay.
        server.socialServer.purse(hero)[0] = 10;
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Не хватает денег", 5000);
        assertEquals(null, server.upgradeServer.upgrades(hero).modernized.get(UpgradeServer.SPIRIT));
        assertEquals(2, inBag(UpgradeServer.MODERN_STONE));
    }

    @Test
    public void theSwordIsReinforcedWithAStoneAndATalisman() throws Exception {
        // Only the sword and the talisman are picked from grids; the reinforce stone is taken from
        // the bag without a pick, which is why it still drops from 2 to 1 below.
        menuLine(2, 64);
        client.press(Emulator.FIRE);
        pickFromGrid();
        client.waitForText("itemNames2.0", "Меч ученика +0", 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        pickFromGrid();
        // The talisman is known to be in place once cardCounts[2] holds its id; DOWN and FIRE then
        // run the reinforcement.
        Emulator.waitUntil(5000, () -> ((int[]) client.canvas("cardCounts"))[2] == UpgradeServer.TALISMAN);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Укрепление удалось: +1", 5000);
        assertEquals(1, (int) server.upgradeServer.upgrades(hero).reinforced.get(UpgradeServer.SWORD));
        assertEquals(1, inBag(UpgradeServer.REINFORCE_STONE));
        assertEquals(0, inBag(UpgradeServer.TALISMAN));
        // The item name changes from Меч ученика +0 to +1 once the server has recorded
        // reinforced[SWORD] = 1.
        client.waitForText("itemNames2.0", "Меч ученика +1", 5000);
    }

    @Test
    public void reinforcingWithNoEquipmentIsRefused() throws Exception {
        menuLine(2, 64);
        // UP and FIRE on screen 64 with nothing put in are refused with Положите снаряжение, and
        // both stones stay.
        client.press(Emulator.UP);
        client.press(Emulator.FIRE);
        client.waitForMessage("Положите снаряжение", 5000);
        assertEquals(2, inBag(UpgradeServer.REINFORCE_STONE));
    }

    @Test
    public void theWheelTurnsAndThePrizeGoesToTheBag() throws Exception {
        menuLine(7, 69);
        // The bag is copied before the draw so the prize can be checked as an increase: the canvas
        // pageNumber mod 8 is the wheel's stop, its PRIZES row gives {item, count}, e.g. a
        // pageNumber of 11 selects row 3, and that item must grow by exactly its count.
        Map<Integer, Integer> before = new HashMap<>(server.worldServer.bag(hero));
        client.press(Emulator.FIRE);
        client.waitForMessage("Приз:", 5000);
        assertTrue((Boolean) client.get("GameCanvas", "wheelStopped"));
        int won = (Byte) client.canvas("pageNumber") % 8;
        int[] prize = UpgradeServer.PRIZES[won];
        assertEquals(before.getOrDefault(prize[0], 0) + prize[1], inBag(prize[0]));
        assertEquals(900, server.socialServer.purse(hero)[0]);
    }

    @Test
    public void aDrawWithoutTheMoneyIsRefused() throws Exception {
        menuLine(7, 69);
        // Lowered after screen 69 is open, so the refusal comes at the draw and the purse keeps
        // its 50.
        server.socialServer.purse(hero)[0] = 50;
        client.press(Emulator.FIRE);
        client.waitForMessage("Не хватает денег", 5000);
        assertEquals(50, server.socialServer.purse(hero)[0]);
    }

    /** FIRE on the first row: the grid of equipment; the sword (or, one to the right, the shield) goes there. */
    private void putEquipment(boolean shield) throws Exception {
        // Waits for the grid through inDetail; without RIGHT the first item, the sword, is picked,
        // and one RIGHT picks the shield instead.
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> (Boolean) client.get("GameCanvas", "inDetail"));
        if (shield) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
    }

    @Test
    public void aRubyGoesIntoTheSwordsSocketAndComesOut() throws Exception {
        menuLine(3, 65);
        putEquipment(false);
        client.waitForText("itemNames2.0", "Меч ученика", 5000);
        // The ruby goes into the sword's first socket, seen as sockets(SWORD)[0] on the server and
        // cardCounts[1] on the client; FIRE on it again takes it out, so the bag ends with the
        // ruby back and the purse at 940.
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        pickFromGrid();
        Emulator.waitUntil(5000, () -> ((int[]) client.canvas("cardCounts"))[1] == UpgradeServer.RUBY);
        assertEquals(UpgradeServer.RUBY, server.upgradeServer.upgrades(hero).sockets(UpgradeServer.SWORD)[0]);
        assertEquals(0, inBag(UpgradeServer.RUBY));
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> ((int[]) client.canvas("cardCounts"))[1] == 0);
        assertEquals(1, inBag(UpgradeServer.RUBY));
        assertEquals(940, server.socialServer.purse(hero)[0]);
    }

    @Test
    public void theSwordIsPolishedToTheNextClassOnlyWhileThePolishLasts() throws Exception {
        menuLine(4, 66);
        putEquipment(false);
        // With the sword in, Можно улучшить shows as the second item name; one class-up moves it
        // to the third and sets classes[SWORD] to 1. The kit's one POLISH is then spent, so the
        // next try is refused with Нужна полироль and the class stays 1.
        client.waitForText("itemNames2.1", "Можно улучшить", 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForText("itemNames2.2", "Можно улучшить", 5000);
        assertEquals(1, (int) server.upgradeServer.upgrades(hero).classes.get(UpgradeServer.SWORD));
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Нужна полироль", 5000);
        assertEquals(1, (int) server.upgradeServer.upgrades(hero).classes.get(UpgradeServer.SWORD));
    }

    @Test
    public void theSwordIsAdvancedAGrade() throws Exception {
        menuLine(5, 67);
        putEquipment(false);
        // One grade step changes ранг 1 to ранг 2 and sets grades[SWORD] to 1, using one of the
        // two stones and leaving the purse at 850.
        client.waitForText("itemNames2.2", "ранг 1", 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForText("itemNames2.2", "ранг 2", 5000);
        assertEquals(1, (int) server.upgradeServer.upgrades(hero).grades.get(UpgradeServer.SWORD));
        assertEquals(1, inBag(UpgradeServer.MODERN_STONE));
        assertEquals(850, server.socialServer.purse(hero)[0]);
    }

    @Test
    public void theSwordsReinforcementMovesToTheShield() throws Exception {
        // The sword starts at +2 on the server and is put in first (bagCount shows 2), the shield
        // one row down; Щит ученика +2 shows as the fourth item name before FIRE and the second
        // after it. Then the shield holds 2, the sword's entry is gone and the one transfer stone
        // is used.
        server.upgradeServer.upgrades(hero).reinforced.put(UpgradeServer.SWORD, 2);
        menuLine(6, 68);
        putEquipment(false);
        client.waitForText("bagCount", "2", 5000);
        client.press(Emulator.DOWN);
        putEquipment(true);
        client.waitForText("itemNames2.3", "Щит ученика +2", 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForText("itemNames2.1", "Щит ученика +2", 5000);
        assertEquals(2, (int) server.upgradeServer.upgrades(hero).reinforced.get(UpgradeServer.SHIELD));
        assertEquals(null, server.upgradeServer.upgrades(hero).reinforced.get(UpgradeServer.SWORD));
        assertEquals(0, inBag(UpgradeServer.TRANSFER_STONE));
    }

    @Test
    public void anUnreinforcedItemHasNothingToTransfer() throws Exception {
        menuLine(6, 68);
        // Here the shield at +0 is put in first and the sword second; with nothing reinforced the
        // transfer is refused with Переносить нечего and the stone stays.
        putEquipment(true);
        client.waitForText("itemNames2.0", "Щит ученика +0", 5000);
        client.press(Emulator.DOWN);
        putEquipment(false);
        client.waitForText("itemNames2.3", "Меч ученика +0", 5000);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Переносить нечего", 5000);
        assertEquals(1, inBag(UpgradeServer.TRANSFER_STONE));
    }
}
