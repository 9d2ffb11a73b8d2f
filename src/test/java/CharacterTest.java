/*
 * Drives the game client through MicroEmulator against an in-process GameServer to check the
 * character list: creating characters with a chosen class, refusing an empty name, deleting from
 * the list menu, the locked third slot, and entering the world and spending stat points on the
 * character panel. Before each test a new server gets account hero01, and a client started at the
 * title logs in and reaches screen 9, the screen every test begins on. The private helpers press
 * keys, fill forms and read fields of the running MIDlet through Emulator. The client answers the
 * server asynchronously, so most checks poll with timeouts rather than assert at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Choosing and creating characters, entering the world, stat points; against the stand-in. */
public class CharacterTest {

    /**
     * A new server for each test; its accounts map is read directly to see what the client's
     * actions stored.
     */
    private GameServer server;
    private Emulator client;

    @Before
    public void start() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        // The account has to be in the map before the client logs in with the same name and
        // password.
        server.accounts.put("hero01", new GameServer.Account("hero01", "secret1"));
        // The client reaches this server only through the Server-Address JAD property.
        client = Emulator.startAtTitle("Server-Address: " + server.address());
        client.logInWithTheForm("hero01", "secret1");
        client.waitForScreen(9, 10000);
    }

    @After
    public void stop() throws Exception {
        // Only the server is stopped here; the next Emulator.start clears the record stores and
        // waits for a MIDlet other than the previous one.
        server.stop();
    }

    /** On the list, an empty slot opens the creation screen; left soft goes on to the name form. */
    private void create(String name, int classMoves) throws Exception {
        // FIRE on the selected empty slot opens screen 8. Each LEFT moves the class choice one
        // step, so classMoves 1 stores job 1 and classMoves 2 stores job 2, as the first test
        // checks on the server.
        client.press(Emulator.FIRE);
        client.waitForScreen(8, 5000);
        for (int i = 0; i < classMoves; i++) {
            client.press(Emulator.LEFT);
        }
        client.press(Emulator.LEFT_SOFT);
        // The name goes straight into the form's TextField; command waits until that form is the
        // current displayable before sending okCommand.
        client.fill("primaryField", name);
        client.command("okCommand");
    }

    private String[] names() throws Exception {
        // An empty slot reads as an empty string here, which the empty-name and delete tests rely
        // on.
        return (String[]) client.canvas("characterScreen", "names");
    }

    @Test
    public void twoCharactersAreCreatedAndListed() throws Exception {
        create("Ария", 1);
        client.waitForMessage("создан", 10000);
        client.waitForScreen(9, 5000);
        // FIRE and then RIGHT lead to the second slot, where the later names()[1] check expects
        // Борис.
        client.press(Emulator.FIRE);
        client.press(Emulator.RIGHT);
        create("Борис", 2);
        client.waitForMessage("Борис", 10000);
        // the list comes after the message
        Emulator.waitUntil(5000, () -> "Борис".equals(names()[1]));
        assertEquals("Ария", names()[0]);
        // job holds the class picked by the number of LEFT presses in create.
        assertEquals(1, server.accounts.get("hero01").character("Ария").job);
        assertEquals(2, server.accounts.get("hero01").character("Борис").job);
    }

    @Test
    public void anEmptyNameIsRefusedWithTheServersMessage() throws Exception {
        create("", 0);
        client.waitForMessage("Введите имя", 10000);
        // Since the name was refused, nothing was stored and slot 0 is still empty.
        assertEquals("", names()[0]);
    }

    @Test
    public void theListMenuDeletesACharacterAfterItsQuestion() throws Exception {
        create("Вера", 0);
        client.waitForMessage("создан", 10000);
        // FIRE closes the creation message, LEFT_SOFT opens the list menu and DOWN moves to its
        // second option.
        client.press(Emulator.FIRE);
        client.press(Emulator.LEFT_SOFT);
        client.press(Emulator.DOWN);
        // closed and opened again, the menu's hint is that of the option it stands on
        client.press(Emulator.RIGHT_SOFT);
        client.press(Emulator.LEFT_SOFT);
        client.waitForText("popupLines", "Удалить этого персонажа", 2000);
        // The first FIRE only asks the question; the second FIRE answers it, and the character is
        // then gone from slot 0.
        client.press(Emulator.FIRE);
        client.waitForMessage("Удалить", 5000);
        client.press(Emulator.FIRE);
        client.waitForMessage("удалён", 10000);
        assertEquals("", names()[0]);
    }

    @Test
    public void theThirdSlotIsLockedUntilALevelIsReached() throws Exception {
        // Characters are made one after another; after each message, FIRE returns the keys to the
        // list.
        for (String name : new String[] {"Анна", "Глеб", "Дина"}) {
            if (!name.equals("Анна")) {
                // the list starts on the character created last: on to the next, empty slot
                client.press(Emulator.LEFT);
            }
            create(name, 0);
            client.waitForMessage(name, 10000);
            client.press(Emulator.FIRE);
        }
        // locked is read straight from the list screen; index 2 is the third slot.
        assertTrue(((boolean[]) client.canvas("characterScreen", "locked"))[2]);
        client.press(Emulator.LEFT_SOFT);
        // The locked slot first shows a message containing заблокирован; FIRE on it then gets a
        // reply mentioning уровня.
        client.press(Emulator.FIRE);
        client.waitForMessage("заблокирован", 5000);
        client.press(Emulator.FIRE);
        client.waitForMessage("уровня", 10000);
    }

    /** A new character of the first class enters the world. */
    private void enterTheWorld(String name) throws Exception {
        create(name, 0);
        client.waitForMessage("создан", 10000);
        // The first FIRE closes the message and the second enters with the selected character;
        // screen 4 is the same screen Emulator.inTheWorld waits for.
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForScreen(4, 15000);
    }

    /** Game menu, the character group, its item: the character panel. */
    private void openThePanel() throws Exception {
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.waitForScreen(30, 10000);
    }

    private int previewed(int column) throws Exception {
        Object panel = client.canvas("characterScreen");
        // getMethod finds only public methods, so weightedSum must be public on the panel's class;
        // it returns the preview for one column.
        Method weightedSum = panel.getClass().getMethod("weightedSum", int.class);
        return (Integer) weightedSum.invoke(panel, column);
    }

    @Test
    public void aCharacterEntersTheWorldAndSpendsItsStatPoints() throws Exception {
        enterTheWorld("Ирма");
        // Entering is checked through fields the client sets: the floor id, the player's nickname,
        // the grid's loaded flag and the NPC list.
        assertEquals(10001, client.get("GameCanvas", "currentFloor"));
        assertEquals("Ирма", client.canvas("animationPlayer", "nickname"));
        assertTrue((Boolean) client.canvas("gridModel", "loaded"));
        assertNotNull(client.get("GameCanvas", "npcs"));

        openThePanel();
        // strength +2, agility +1
        client.press(Emulator.FIRE);
        client.press(Emulator.FIRE);
        client.press(Emulator.RIGHT);
        client.press(Emulator.RIGHT);
        client.press(Emulator.DOWN);
        client.press(Emulator.RIGHT);
        // The expected values add the panel's preview to the values before saving. Column 0 adds
        // whole, column 2 adds a tenth with integer division, and column 4 goes to maxHp. For
        // example, values[2] 5 and previewed(2) 25 expect 5 + 2 = 7.
        short[] values = (short[]) client.canvas("characterScreen", "maxPoints");
        int attack = values[0] + previewed(0);
        int critical = values[2] + previewed(2) / 10;
        int maxHp = ((Number) client.at("animationPlayer.maxHp")).intValue() + previewed(4);
        // A positive column 4 preview makes the later maxHp check meaningful.
        assertTrue(previewed(4) > 0);
        // FIRE asks whether to save and the second FIRE confirms. The server's points[0] reaching
        // 7 shows the strength points arrived.
        client.press(Emulator.FIRE);
        client.waitForMessage("сохранить", 5000);
        client.press(Emulator.FIRE);
        Emulator.waitUntil(10000, () -> server.accounts.get("hero01").character("Ирма").points[0] == 7);
        // The client's basePoints must also reach 7 before maxPoints is read again; otherwise the
        // values from before saving could still be there.
        Emulator.waitUntil(10000, () -> ((short[]) client.canvas("characterScreen", "basePoints"))[0] == 7);
        // what is saved is what the panel showed, and the window's first page says so
        values = (short[]) client.canvas("characterScreen", "maxPoints");
        assertEquals(attack, values[0]);
        assertEquals(critical, values[2]);
        Emulator.waitUntil(5000, () -> ((Number) client.at("animationPlayer.maxHp")).intValue() == maxHp);
        assertTrue(client.text("screenState.screens.0.text").contains("Атака: " + attack));
        // the digit of a tab shows its page of the character window
        client.press('3');
        client.waitForScreen(21, 5000);
        // Key '3' picks the third tab, so its page is screens.2 and currentIndex is 2.
        assertEquals("Навыки", client.text("screenState.screens.2.title"));
        assertEquals(2, ((Number) client.at("screenState.currentIndex")).intValue());
    }

    @Test
    public void thePanelOpensAgainAfterATabWasPicked() throws Exception {
        enterTheWorld("Ника");
        openThePanel();
        // Picking a tab opens screen 21, and RIGHT_SOFT goes back to screen 4.
        client.press('2');
        client.waitForScreen(21, 5000);
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(4, 5000);
        openThePanel();
        // The second opening must land on screen 30 and stay there; the one-second sleep lets any
        // later screen change happen before the check.
        Thread.sleep(1000);
        assertEquals(30, client.screen());
    }
}
