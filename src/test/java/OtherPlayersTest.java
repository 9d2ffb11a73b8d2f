import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two clients on one stand-in: each sees the other arrive and walk. */
public class OtherPlayersTest {

    private GameServer server;
    private Process second;
    private PrintWriter toSecond;
    private BufferedReader fromSecond;

    @Before
    public void start() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        for (String name : new String[] {"first1", "second2"}) {
            GameServer.Account account = new GameServer.Account(name, "secret1");
            GameServer.Character hero = new GameServer.Character();
            hero.name = name.substring(0, 4);
            account.characters.add(hero);
            server.accounts.put(name, account);
        }
        second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "SecondClient", server.address())
                .redirectError(java.io.File.createTempFile("second", ".log")).start();
        toSecond = new PrintWriter(new OutputStreamWriter(second.getOutputStream(), "UTF-8"), true);
        fromSecond = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"));
        awaitSecond();
    }

    @After
    public void stop() throws Exception {
        second.destroy();
        server.stop();
    }

    /** The next answer of the second client: "ok", or a failure. */
    private void awaitSecond() throws Exception {
        String line;
        while ((line = fromSecond.readLine()) != null && !line.equals("ok")) {
            if (line.startsWith("error")) {
                throw new AssertionError("second client: " + line);
            }
        }
    }

    private void second(String command) throws Exception {
        toSecond.println(command);
        awaitSecond();
    }

    @Test
    public void eachClientSeesTheOtherWalk() throws Exception {
        Emulator first = Emulator.startAtTitle("Server-Address: " + server.address());
        first.logInWithTheForm("first1", "secret1");
        first.waitForScreen(9, 10000);
        first.press(Emulator.FIRE);
        first.waitForScreen(4, 15000);

        second("login second2 secret1");
        second("press " + Emulator.FIRE);
        second("screen 4");
        GameServer.Character other = server.accounts.get("second2").characters.get(0);
        String id = "" + other.id;
        Emulator.waitUntil(10000, () -> ((Hashtable<?, ?>) first.get("GameCanvas", "accountTable")).containsKey(id));
        Object entry = ((Hashtable<?, ?>) first.get("GameCanvas", "accountTable")).get(id);
        int x = ((Number) field(entry, "worldX")).intValue();
        for (int i = 0; i < 8; i++) {
            second("press " + Emulator.RIGHT);
        }
        Emulator.waitUntil(10000, () -> ((Number) field(entry, "worldX")).intValue() == x + 32);
        assertEquals("seco", field(entry, "nickname"));
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // a superclass has it
            }
        }
    }
}
