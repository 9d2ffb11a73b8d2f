/*
 * Each test starts a fresh GameServer with one hero, enters the world with an Emulator client, and
 * drives it by keys, taps and reflection into the client's canvas and the server's WorldServer.
 * The hero's position is read from the client's animationPlayer in map pixels and turned into
 * 16-pixel cells; tapMap shifts map pixels by the TileMap view before tapping. Server values such
 * as hero.x, hero.floor, hero.exp and the private heroes map are compared with the client after
 * waiting, and the map is read while holding the server's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Walking, changing maps, travel, NPC talk, fighting and gathering; against the stand-in. */
public class WorldTest {

    private GameServer server;
    private Emulator client;
    private GameServer.Character hero;

    @Before
    public void enterTheWorld() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        hero = Emulator.addHero(server, "walker", "Тур");
        client = Emulator.inTheWorld(server, "walker");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private int heroX() throws Exception {
        // Both return the hero's world position in map pixels from the client's animationPlayer;
        // reading it as a Number accepts any integer type.
        return ((Number) client.canvas("animationPlayer", "worldX")).intValue();
    }

    private int heroY() throws Exception {
        return ((Number) client.canvas("animationPlayer", "worldY")).intValue();
    }

    /** Taps a point of the map given in map pixels. */
    private void tapMap(int x, int y) throws Exception {
        // Subtracts the view's top-left corner to get screen coordinates, e.g. map point (200,
        // 200) with the view at (100, 50) is tapped at (100, 150).
        client.tap(x - (Integer) client.get("TileMap", "viewX"), y - (Integer) client.get("TileMap", "viewY"));
    }

    /** Taps a cell: the hero walks there. */
    private void walkTo(int col, int row) throws Exception {
        // Taps the centre of the 16-pixel cell and waits up to 15 s for arrival; the −1 makes a y
        // exactly on a cell's lower edge count as that cell, e.g. heroY 208 gives (207) / 16 = 12.
        tapMap(col * 16 + 8, row * 16 + 8);
        Emulator.waitUntil(15000, () -> heroX() / 16 == col && (heroY() - 1) / 16 == row);
    }

    private int floor() throws Exception {
        // The client's map id; these tests treat 10001 as the starting map and 10002 as the
        // forest.
        return (Integer) client.get("GameCanvas", "currentFloor");
    }

    @Test
    public void theArrowKeysStepTheHeroAndTheServerKeepsHisPlace() throws Exception {
        // Eight RIGHT presses move the client's hero 32 pixels, two cells at 4 pixels a press,
        // checked at once; the server's hero.x is only awaited.
        int x = heroX();
        for (int i = 0; i < 8; i++) {
            client.press(Emulator.RIGHT);
        }
        assertEquals(x + 32, heroX());
        Emulator.waitUntil(5000, () -> hero.x == x + 32);
    }

    @Test
    public void aTapWalksTheHeroAroundTheWaterAlongAPath() throws Exception {
        // from (15,15) to (4,9): the lake (columns 3-9, rows 4-8) lies in the straight line's way
        walkTo(12, 12);
        // Each leg waits for arrival: (12,12), up to (10,9), then left along row 9, just below the
        // lake's last row 8; the server's column is awaited last.
        walkTo(10, 9);
        walkTo(4, 9);
        Emulator.waitUntil(5000, () -> hero.x / 16 == 4);
    }

    @Test
    public void theExitTakesTheHeroToTheForest() throws Exception {
        // At most 60 presses, stopping as soon as the floor changes so no more steps are taken in
        // the forest.
        for (int i = 0; i < 60 && floor() == 10001; i++) {
            client.press(Emulator.RIGHT);
        }
        Emulator.waitUntil(15000, () -> floor() == 10002 && heroX() / 16 == 1);
        assertEquals(10002, hero.floor);
        // the way back is the forest's first column: a tap on it walks the hero there
        tapMap(8, 15 * 16 + 8);
        // (8, 248) is the centre of cell (0, 15).
        Emulator.waitUntil(15000, () -> floor() == 10001);
    }

    @Test
    public void theWorldMapTransfersTheHeroToAnotherPlace() throws Exception {
        // Screen 24 is the game menu; RIGHT, FIRE, FIRE reach screen 49, where LEFT, LEFT_SOFT,
        // DOWN and FIRE choose the place, and the test ends once the client is on floor 10002 and
        // back on screen 4.
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForScreen(49, 10000);
        client.press(Emulator.LEFT);
        client.press(Emulator.LEFT_SOFT);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        Emulator.waitUntil(15000, () -> floor() == 10002 && client.screen() == 4);
    }

    @Test
    public void theElderAnswersWithADialogOfSeveralChoices() throws Exception {
        // up six cells and right three, to (18,9); the elder stands at cell (20,7): his foot at (328,128)
        for (int i = 0; i < 24; i++) {
            client.press(Emulator.UP);
        }
        // At four presses a 16-pixel cell, the 24 UPs and 12 RIGHTs above and below are the six
        // and three cells.
        for (int i = 0; i < 12; i++) {
            client.press(Emulator.RIGHT);
        }
        tapMap(328, 118);
        tapMap(328, 118);
        client.waitForScreen(21, 10000);
        // The dialog's first page comes from the canvas's screenState.screens vector; readField
        // also finds its title if a superclass declares it.
        Object page = ((java.util.Vector<?>) client.canvas("screenState", "screens")).elementAt(0);
        assertEquals("Староста", readField(page, "title"));
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> ((Number) client.canvas("screenState", "currentIndex")).intValue() == 1);
    }

    /**
     * Walks up the class chain to the first class declaring the name; if none does, the walk
     * reaches null and the next lookup throws, ending the test with an error.
     */
    private static Object readField(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    @Test
    public void aSlimeIsKilledAndGivesExperience() throws Exception {
        // the slime of cell (22,18)
        walkTo(20, 18);
        // Taken after arriving, so any change comes from the fight below.
        int exp = hero.exp;
        // Up to 40 rounds of tapping the slime's cell centre (360, 296) and FIRE, stopping once
        // the server's experience changes; the client's own exp must then catch up with the
        // server's.
        for (int i = 0; i < 40 && hero.exp == exp; i++) {
            tapMap(22 * 16 + 8, 18 * 16 + 8);
            client.press(Emulator.FIRE);
        }
        assertTrue(hero.exp > exp);
        Emulator.waitUntil(5000, () -> ((Number) client.canvas("animationPlayer", "exp")).intValue() == hero.exp);
    }

    @Test
    public void aHerbIsGatheredIntoTheBag() throws Exception {
        // the herb of cell (10,12)
        walkTo(11, 12);
        // Tapped at (168, 202) in the herb's cell; only a message containing Получено is checked,
        // not the bag.
        tapMap(10 * 16 + 8, 12 * 16 + 10);
        client.press(Emulator.FIRE);
        client.waitForMessage("Получено", 10000);
        assertNotNull(client.message());
    }

    /** What the stand-in's world keeps of the hero: his bag, quick slots and auto-hunt settings. */
    @SuppressWarnings("unchecked")
    private WorldServer.HeroState state() throws Exception {
        // Reads WorldServer's private heroes map by reflection while holding the GameServer's
        // monitor; callers that also lock it re-enter it, since Java monitors are reentrant.
        Field heroes = WorldServer.class.getDeclaredField("heroes");
        heroes.setAccessible(true);
        synchronized (server) {
            return ((Map<GameServer.Character, WorldServer.HeroState>) heroes.get(server.worldServer)).get(hero);
        }
    }

    private int potions() throws Exception {
        synchronized (server) {
            // Item 101 is the potion that slots 2 and 4 use below.
            return state().bag.getOrDefault(101, 0);
        }
    }

    private int slotValue(String array, int slot) throws Exception {
        // Array.getInt reads an element of whatever int-convertible primitive array the canvas
        // holds.
        return java.lang.reflect.Array.getInt(client.canvas(array), slot);
    }

    @Test
    public void aQuickSlotKeyUsesItsItemAndWaitsForItsCooldown() throws Exception {
        // slot 3 (key 3) holds the healing potion; the hero has five
        assertEquals(5, potions());
        // Key '3' is slot index 2: the count goes from 5 to 4 on the server and in keyValues[2],
        // and a cooldown starts.
        client.press('3');
        Emulator.waitUntil(5000, () -> potions() == 4);
        Emulator.waitUntil(5000, () -> slotValue("keyValues", 2) == 4);
        assertTrue(slotValue("keyCooldowns", 2) > 0);
        // Pressed again during the cooldown; after 500 ms the potion count must still be 4.
        client.press('3');
        Thread.sleep(500);
        assertEquals(4, potions());
    }

    @Test
    public void theShortcutEditorPutsAnItemInASlot() throws Exception {
        // Key '9' opens screen 40; four RIGHTs select slot index 4, and pickKind 2 must be set
        // before the last FIRE puts the potion there.
        client.press('9');
        client.waitForScreen(40, 5000);
        for (int i = 0; i < 4; i++) {
            client.press(Emulator.RIGHT);
        }
        client.press(Emulator.FIRE);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        assertEquals(2, ((Number) client.canvas("pickKind")).intValue());
        client.press(Emulator.FIRE);
        Emulator.waitUntil(5000, () -> slotValue("keyItemIds", 4) == 101 && slotValue("keyTypes", 4) == 4);
        // Both slot fields are read in one locked span.
        synchronized (server) {
            assertEquals(WorldServer.KEY_ITEM, state().slotType[4]);
            assertEquals(101, state().slotValue[4]);
        }
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(4, 5000);
        // Key '5' is slot index 4, so the new shortcut uses a potion, 5 to 4.
        client.press('5');
        Emulator.waitUntil(5000, () -> potions() == 4);
    }

    @Test
    public void theAutoHuntSettingsAreSaved() throws Exception {
        // the command of the game menu's item
        Object canvas = client.get("GameCanvas", "instance");
        // dispatchCommand is private on the canvas, so it is called by reflection with the menu
        // item's command; the settings screen is 320.
        Method dispatch = canvas.getClass().getDeclaredMethod("dispatchCommand", String.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(canvas, "S:12134", "");
        client.waitForScreen(320, 5000);
        // The number of monster types sets how many DOWNs below pass the target list.
        int targets = ((String[]) client.canvas("huntMenu", "targetNames")).length;
        int firstType = java.lang.reflect.Array.getInt(client.canvas("huntMenu", "targetIds"), 0);
        assertTrue(targets > 0);
        // the third consumable slot takes the potion
        client.press(Emulator.RIGHT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        // the first monster type is no longer hunted; healing below 70%
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        // targets + 1 DOWNs move past every target onto the next option, which RIGHT changes.
        for (int i = 0; i < targets + 1; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.RIGHT);
        // the last option, При смерти: back to the town
        client.press(Emulator.DOWN);
        client.press(Emulator.DOWN);
        client.press(Emulator.RIGHT);
        client.press(Emulator.LEFT_SOFT);
        client.waitForMessage("Настройки автобоя сохранены", 5000);
        assertEquals(4, client.screen());
        // Besides the dropped first type, huntChoices[1..3] must read 3, 0 and 1 and huntItems[2]
        // the potion 101; huntItems[1] must hold 102.
        synchronized (server) {
            WorldServer.HeroState st = state();
            assertTrue(!st.huntTargets.contains(firstType));
            assertEquals(targets - 1, st.huntTargets.size());
            assertEquals(3, st.huntChoices[1]);
            assertEquals(0, st.huntChoices[2]);
            assertEquals(1, st.huntChoices[3]);
            assertEquals(101, st.huntItems[2]);
            assertEquals(102, st.huntItems[1]);
        }
    }
}
