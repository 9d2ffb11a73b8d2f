import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Settings on the title and in game, the sound and its music question, renaming a character, the device probes. */
public class SettingsTest {

    private GameServer server;
    private GameServer.Character hero;
    private Emulator client;

    @Before
    public void startTheServer() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        hero = Emulator.addHero(server, "hero01", "Ivan");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private int value(int index) throws Exception {
        return ((int[]) client.get("Settings", "values"))[index];
    }

    /** Starts the client anew on its kept record stores, up to the music question. */
    private void restart() throws Exception {
        client = Emulator.restart("Server-Address: " + server.address());
        client.waitForScreen(13, 15000);
    }

    /** From the title: the second page, its settings icon (screen 3). */
    private void openTitleSettings() throws Exception {
        client.press(Emulator.RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.FIRE);
        client.waitForScreen(3, 5000);
    }

    /** From the world: the game menu's "Система" group, its "Настройки" line. */
    private void openSystemMenu() throws Exception {
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(24, 10000);
        client.press('9');
        client.press('3');
    }

    @Test
    public void aTitleSettingAGameSettingAndOneTheServerSetOutlastARestart() throws Exception {
        server.serviceServer.serverSettings.put("Ivan", Collections.singletonMap(9, 1));
        client = Emulator.startAtTitle("Server-Address: " + server.address());
        // "Звуки" (row 2) on
        openTitleSettings();
        client.press(Emulator.DOWN);
        client.press(Emulator.DOWN);
        client.press(Emulator.RIGHT);
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(1, 5000);
        client.logInWithTheForm("hero01", "secret1");
        client.waitForScreen(9, 10000);
        client.press(Emulator.FIRE);
        client.waitForScreen(4, 15000);
        // the server's setting (team invitations refused) came on entering
        Emulator.waitUntil(10000, () -> value(9) == 1);
        openSystemMenu();
        client.waitForScreen(2, 10000);
        // "Строк в чате" (row 7): "3" to "2"; X would drop it, OK keeps it
        for (int i = 0; i < 7; i++) {
            client.press(Emulator.DOWN);
        }
        client.press(Emulator.RIGHT);
        assertEquals(1, value(8));
        client.press(Emulator.LEFT_SOFT);
        client.waitForScreen(4, 5000);
        restart();
        assertEquals(1, value(Settings.SOUNDS));
        assertEquals(1, value(8));
        assertEquals(1, value(9));
    }

    @Test
    public void aChangeLeftWithXIsDropped() throws Exception {
        client = Emulator.startAtTitle("Server-Address: " + server.address());
        // the connection (row 0) to Socket, then X
        openTitleSettings();
        client.press(Emulator.RIGHT);
        assertEquals(1, value(0));
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(1, 5000);
        assertEquals(0, value(0));
    }

    @Test
    public void theMusicAnswerRulesTheSoundAndIsKept() throws Exception {
        client = Emulator.inTheWorld(server, "hero01");
        assertEquals(1, value(Settings.MUSIC));
        // a countdown box plays sound 0 as it ends, at the medium volume
        server.serviceServer.countdown("Ivan", "Сервер перезапустится");
        client.waitForMessage("перезапустится", 10000);
        Emulator.waitUntil(20000, () -> ((Integer) client.at("soundPlayer.volume")).intValue() != 0);
        assertEquals(60, ((Integer) client.at("soundPlayer.volume")).intValue());
        restart();
        assertEquals(1, value(Settings.MUSIC));
        client.press(Emulator.RIGHT_SOFT);
        client.waitForScreen(1, 5000);
        restart();
        assertEquals(0, value(Settings.MUSIC));
    }

    @Test
    public void aCharacterIsRenamedButNotToATakenName() throws Exception {
        Emulator.addHero(server, "hero02", "Petr");
        client = Emulator.startAtTitle("Server-Address: " + server.address());
        client.logInWithTheForm("hero01", "secret1");
        client.waitForScreen(9, 10000);
        rename("Petr");
        client.waitForMessage("уже занято", 10000);
        client.press(Emulator.FIRE);
        rename("Vanya");
        client.waitForMessage("теперь зовётся Vanya", 10000);
        assertEquals("Vanya", hero.name);
        // the list comes after the message
        Emulator.waitUntil(5000, () -> "Vanya".equals(((String[]) client.canvas("characterScreen", "names"))[0]));
    }

    /** The list's menu, its third line, yes to the question, the new name in the form (254). */
    private void rename(String name) throws Exception {
        client.press(Emulator.LEFT_SOFT);
        client.press(Emulator.DOWN);
        client.press(Emulator.DOWN);
        client.press(Emulator.FIRE);
        client.waitForMessage("Сменить имя", 5000);
        client.press(Emulator.FIRE);
        client.waitForScreen(254, 10000);
        client.fill("primaryField", name);
        client.command("okCommand");
    }

    @Test
    public void theProbesAreAnsweredOnEnteringTheWorld() throws Exception {
        client = Emulator.inTheWorld(server, "hero01");
        ServiceServer.Probes probes = server.serviceServer.probes("hero01");
        Emulator.waitUntil(10000, () -> probes.status != null && probes.memory.size() == 2
                && probes.properties.containsKey(ServiceServer.PROPERTY) && probes.classes != -1);
        assertTrue(probes.properties.get(ServiceServer.PROPERTY).length() > 0);
        // the canvas is there, M3G is not: the second name is read and found missing
        assertEquals(0, probes.classes);
        assertTrue(probes.memory.get(0) > 0 && probes.memory.get(2) > 0);
        assertTrue(probes.status[0] > 0);
        assertEquals(hero.job, probes.status[1]);
    }

    @Test
    public void anIdleClientKeepsTheConnectionAlive() throws Exception {
        client = Emulator.startAtTitle("Server-Address: " + server.address());
        client.logInWithTheForm("hero01", "secret1");
        client.waitForScreen(9, 10000);
        Emulator.waitUntil(45000, () -> server.serviceServer.probes("hero01").keepAlives > 0);
    }
}
