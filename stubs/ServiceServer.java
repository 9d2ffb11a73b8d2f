import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's service part: the game settings window (S:13800 → 3800) and the
 * settings the server keeps for a character (3802), renaming a character from the character list
 * (4823 asks, 4823 answers, 3490 the new name), the device probes it asks when a hero enters the
 * world (9200 a system property, 9201 the classes of the APIs it needs, 9202 memory, 9206 fps/job/map)
 * with the answers kept, the keep-alive (9204) and countdown notices (2607 kind 10).
 */
class ServiceServer {

    /** The device property the stand-in asks about (9200). */
    static final String PROPERTY = "microedition.platform";
    /** The classes the stand-in asks about (9201): MIDP's canvas and M3G's, which MicroEmulator lacks. */
    static final String[] CLASSES = {"javax.microedition.lcdui.Canvas", "javax.microedition.m3g.Graphics3D"};

    /** What a client answered to the probes and how often it kept the connection alive. */
    static final class Probes {
        /** 9200 answers: property name → value. */
        final Map<String, String> properties = new ConcurrentHashMap<>();
        /** 9202 answers: memory kind (0 total, 2 free) → bytes. */
        final Map<Integer, Long> memory = new ConcurrentHashMap<>();
        /** 9201 answer: 1 when all the classes are there, 0 when one is missing; -1 until answered. */
        volatile int classes = -1;
        /** 9206 answer: fps, job, map index; null until answered. */
        volatile int[] status;
        volatile int keepAlives;
    }

    private final GameServer server;
    /** Probe answers by account name. */
    final Map<String, Probes> probes = new ConcurrentHashMap<>();
    /** The settings the server keeps for a character (by name): setting index → value, sent as 3802. */
    final Map<String, Map<Integer, Integer>> serverSettings = new ConcurrentHashMap<>();
    /** The 9200 questions asked: request id → property. */
    private final Map<Integer, String> asked = new ConcurrentHashMap<>();
    /** The character a session asked to rename (4823), until its new name (3490) comes. */
    private final Map<GameServer.Session, GameServer.Character> renaming = new ConcurrentHashMap<>();

    ServiceServer(GameServer server) {
        this.server = server;
    }

    Probes probes(String account) {
        return probes.computeIfAbsent(account, a -> new Probes());
    }

    /** The packets of this part; false when the id is not one of them. */
    boolean handle(GameServer.Connection c, int id, DataInputStream in, GameServer.Reply reply) throws IOException {
        switch (id) {
            case 4823:
                in.readInt();
                askRename(c.session, GameServer.readString(in), reply);
                return true;
            case 3490:
                rename(c.session, GameServer.readString(in), reply);
                return true;
            case 9200: {
                String property = asked.get(in.readUnsignedByte());
                String value = GameServer.readString(in);
                if (property != null) {
                    probes(c.session.account.name).properties.put(property, value);
                }
                return true;
            }
            case 9201:
                in.readUnsignedByte();
                probes(c.session.account.name).classes = in.readUnsignedByte();
                return true;
            case 9202:
                probes(c.session.account.name).memory.put(in.readUnsignedByte(), in.readLong());
                return true;
            case 9206:
                probes(c.session.account.name).status = new int[] {in.readInt(), in.readUnsignedByte(), in.readUnsignedByte()};
                return true;
            case 9204:
                if (c.session != null) {
                    probes(c.session.account.name).keepAlives++;
                }
                reply.add(new GameServer.Out(9204).u8(0));
                return true;
            default:
                return false;
        }
    }

    /** The S: commands of this part; false when not one of them. */
    boolean command(GameServer.Connection c, String[] a, GameServer.Reply reply) {
        if (a[0].equals("13800")) {
            // the game settings window: a seed, then the settings the server keeps
            reply.add(new GameServer.Out(3800).i64(System.nanoTime()));
            settings(c.session.hero, reply);
            return true;
        }
        return false;
    }

    /** A hero enters the world: the settings the server keeps for it, and the device probes. */
    void entered(GameServer.Session session, GameServer.Reply reply) {
        settings(session.hero, reply);
        int request = asked.size() + 1;
        asked.put(request, PROPERTY);
        reply.add(new GameServer.Out(9200).u8(request).utf(PROPERTY));
        GameServer.Out classes = new GameServer.Out(9201).u8(request).u8(CLASSES.length);
        for (String name : CLASSES) {
            classes.utf(name);
        }
        reply.add(classes);
        reply.add(new GameServer.Out(9202).u8(0));
        reply.add(new GameServer.Out(9202).u8(2));
        // the client skips packets without a body: these carry a byte it doesn't read
        reply.add(new GameServer.Out(9206).u8(0));
    }

    private void settings(GameServer.Character hero, GameServer.Reply reply) {
        Map<Integer, Integer> kept = hero != null ? serverSettings.get(hero.name) : null;
        if (kept != null) {
            for (Map.Entry<Integer, Integer> e : kept.entrySet()) {
                reply.add(new GameServer.Out(3802).u8(e.getKey()).u8(e.getValue()));
            }
        }
    }

    /** A countdown notice (2607 kind 10) for the hero's session: it closes by itself after its time. */
    void countdown(String hero, String text) {
        for (GameServer.Session s : server.sessions.values()) {
            if (s.hero != null && s.hero.name.equals(hero)) {
                synchronized (server) {
                    s.pushes.add(new GameServer.Out(2607).u8(0).utf("").i32(0).i32(10).utf(text).encode());
                }
            }
        }
    }

    /** 4823 {i32 1, utf name}: may this character of the account be renamed? Yes: 4823 opens the form. */
    private void askRename(GameServer.Session session, String name, GameServer.Reply reply) {
        GameServer.Character character = session.account.character(name);
        if (character == null) {
            reply.add(new GameServer.Out(2602).utf("Персонаж " + name + " не найден."));
            return;
        }
        renaming.put(session, character);
        reply.add(new GameServer.Out(4823).i32(1));
    }

    /** 3490 {utf name}: the new name of the character asked about; the list shows it. */
    private void rename(GameServer.Session session, String name, GameServer.Reply reply) {
        GameServer.Character character = renaming.get(session);
        String refusal = null;
        if (character == null) {
            refusal = "Сначала выберите персонажа.";
        } else if (name.length() == 0 || name.length() > 6) {
            refusal = "Имя - от 1 до 6 символов.";
        } else if (server.findCharacter(name) != null) {
            refusal = "Имя " + name + " уже занято.";
        }
        if (refusal != null) {
            reply.add(new GameServer.Out(2602).utf(refusal));
            return;
        }
        renaming.remove(session);
        String old = character.name;
        character.name = name;
        reply.add(new GameServer.Out(2101).utf("Персонаж " + old + " теперь зовётся " + name + "."));
        reply.add(server.characterList(session.account));
    }
}
