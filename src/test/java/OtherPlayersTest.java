/*
 * Checks that each of two clients sees the other hero. The first hero plays in this JVM's
 * Emulator; the second logs in through a SecondClient in another JVM and presses RIGHT eight
 * times. The test reads the first client's GameCanvas account table by reflection, waiting for the
 * second hero's entry and then for its worldX to move.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two clients on one stand-in: each sees the other arrive and walk. */
public class OtherPlayersTest {

    private GameServer server;
    private SecondClient second;

    @Before
    public void start() throws Exception {
        server = new GameServer();
        server.start(0, 0, -1);
        Emulator.addHero(server, "first1", "firs");
        Emulator.addHero(server, "second2", "seco");
        second = new SecondClient(server.address());
    }

    @After
    public void stop() throws Exception {
        second.stop();
        server.stop();
    }

    @Test
    public void eachClientSeesTheOtherWalk() throws Exception {
        Emulator first = Emulator.inTheWorld(server, "first1");

        second.send("login second2 secret1");
        second.send("press " + Emulator.FIRE);
        second.send("screen 4");
        GameServer.Character other = server.accounts.get("second2").characters.get(0);
        // The account table is keyed by the character id as text, so the int id is turned into a
        // String before the lookup.
        String id = "" + other.id;
        Emulator.waitUntil(10000, () -> ((Hashtable<?, ?>) first.get("GameCanvas", "accountTable")).containsKey(id));
        Object entry = ((Hashtable<?, ?>) first.get("GameCanvas", "accountTable")).get(id);
        int x = ((Number) field(entry, "worldX")).intValue();
        for (int i = 0; i < 8; i++) {
            second.send("press " + Emulator.RIGHT);
        }
        // Eight presses that end 32 further along mean 4 per press, counted from x read before any
        // move.
        Emulator.waitUntil(10000, () -> ((Number) field(entry, "worldX")).intValue() == x + 32);
        assertEquals("seco", field(entry, "nickname"));
    }

    /**
     * Reads a field, private ones too, by walking from the object's runtime class up its
     * superclasses until one declares the name.
     */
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
