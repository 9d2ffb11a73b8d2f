import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameApp in MicroEmulator's headless host and reaches into the running MIDlet's classes. */
final class Emulator {

    /**
     * Named keys use negative codes; press also takes a character such as '2', whose code is
     * positive, for a digit key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet of the last start. restart waits for a different one so it never hands back the
     * old instance.
     */
    private static MIDlet previous;

    private final ClassLoader loader;

    private Emulator(ClassLoader loader) {
        this.loader = loader;
    }

    /** MicroEmulator keeps the record stores in files under this home: a restart keeps them. */
    private static final File HOME;

    static {
        try {
            // This is made once per JVM, so every test class run in it shares this home and its
            // record stores until start clears them.
            HOME = java.nio.file.Files.createTempDirectory("program-home").toFile();
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // It is set in the static initializer, before any start, so the emulator's files go under
        // HOME and not the real home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    /** Starts the MIDlet with the given JAD properties ("Name: value"), with empty record stores. */
    static Emulator start(String... properties) throws Exception {
        // Removing this folder is what empties the record stores. On the first start it does not
        // exist yet, and nothing happens.
        delete(new File(HOME, ".microemulator"));
        return restart(properties);
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion. A
        // delete that fails is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet anew, keeping the record stores of the last start, and waits until it runs. */
    static Emulator restart(String... properties) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            // The fixed header comes first and each property adds one line, so a value holding a
            // newline adds lines of its own.
            w.write("MIDlet-1: Program,,GameApp\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 7.01\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        // --rms file keeps the record stores as files under HOME, which is what lets restart keep
        // them.
        Headless.main(new String[] {"--rms", "file", "GameApp", "--propertiesjad", jad.getAbsolutePath()});
        final MIDlet[] midlet = new MIDlet[1];
        // Checking only for non-null would accept the last start's MIDlet if the bridge still held
        // it, so the wait is for a different one.
        waitUntil(10000, () -> (midlet[0] = MIDletBridge.getCurrentMIDlet()) != null && midlet[0] != previous);
        previous = midlet[0];
        // Classes are loaded through the MIDlet's own loader, so the static fields read and
        // written are the ones the running MIDlet uses.
        Emulator emulator = new Emulator(midlet[0].getClass().getClassLoader());
        // The client counts as running once GameCanvas.instance is set. Every accessor below
        // starts from it.
        emulator.waitUntil(10000, () -> emulator.get("GameCanvas", "instance") != null);
        return emulator;
    }

    Object get(String className, String field) throws Exception {
        // The field is static, so get(null) reads it.
        return field(className, field).get(null);
    }

    /** Calls a static method of the client's classes that takes one String. */
    Object call(String className, String method, String argument) throws Exception {
        Method m = loader.loadClass(className).getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(null, argument);
    }

    void set(String className, String field, Object value) throws Exception {
        field(className, field).set(null, value);
    }

    /** A field of the canvas's object at the end of a path of instance fields, e.g. "characterScreen", "cursor". */
    Object canvas(String... path) throws Exception {
        Object o = get("GameCanvas", "instance");
        for (String name : path) {
            Class<?> c = o.getClass();
            // This walks up to the class that declares the field. If none does, the search stops
            // at Object and getDeclaredField throws NoSuchFieldException.
            while (c.getSuperclass() != null && !declares(c, name)) {
                c = c.getSuperclass();
            }
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // For a static field the object passed is ignored, so static steps work here too.
            o = f.get(o);
        }
        return o;
    }

    private static boolean declares(Class<?> c, String field) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(field)) {
                return true;
            }
        }
        return false;
    }

    /** The object at the end of a path from the canvas: field names, and indexes into arrays and Vectors ("chatPanel.tabs.0"); null past an end. */
    Object at(String path) throws Exception {
        Object o = get("GameCanvas", "instance");
        for (String name : path.split("\\.")) {
            // A null step ends the path with null instead of a NullPointerException.
            if (o == null) {
                return null;
            }
            if (name.matches("\\d+")) {
                int i = Integer.parseInt(name);
                // An index step needs a Vector or an array; any other object makes Array.getLength
                // throw IllegalArgumentException. For example, "tabs.3" on a Vector of size 3
                // gives null.
                int size = o instanceof Vector ? ((Vector<?>) o).size() : Array.getLength(o);
                o = i >= size ? null : o instanceof Vector ? ((Vector<?>) o).elementAt(i) : Array.get(o, i);
            } else {
                Class<?> c = o.getClass();
                while (c.getSuperclass() != null && !declares(c, name)) {
                    c = c.getSuperclass();
                }
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A static field takes a null receiver, and the path goes on from its value.
                o = f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
            }
        }
        return o;
    }

    /** The text of a path (see at): strings and numbers as they are; arrays and Vectors element by element; other objects their string fields. */
    String text(String path) throws Exception {
        return text(at(path));
    }

    private static String text(Object o) throws Exception {
        if (o == null) {
            // Null, including a path past an end, reads as empty text.
            return "";
        }
        if (o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        StringBuilder b = new StringBuilder();
        if (o instanceof Vector || o.getClass().isArray()) {
            int size = o instanceof Vector ? ((Vector<?>) o).size() : Array.getLength(o);
            for (int i = 0; i < size; i++) {
                // Each element is followed by a newline, and null elements give empty lines.
                // Nested arrays and Vectors are expanded the same way.
                b.append(text(o instanceof Vector ? ((Vector<?>) o).elementAt(i) : Array.get(o, i))).append('\n');
            }
            return b.toString();
        }
        // Only instance fields of type String or String[] are taken, from the class up through its
        // superclasses. getDeclaredFields gives no fixed order, so the order of the lines may
        // vary.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class || f.getType() == String[].class)) {
                    f.setAccessible(true);
                    b.append(text(f.get(o))).append('\n');
                }
            }
        }
        return b.toString();
    }

    /** Runs a command as a menu item or chat action does (GameCanvas.dispatchCommand). */
    void dispatch(String command, String argument) throws Exception {
        Object canvas = get("GameCanvas", "instance");
        // The lookup is on the canvas's own class only, so dispatchCommand must be declared there,
        // not inherited.
        Method m = canvas.getClass().getDeclaredMethod("dispatchCommand", String.class, String.class);
        m.setAccessible(true);
        m.invoke(canvas, command, argument);
    }

    /** Whether the text of the path, its lines run together, contains the words. */
    boolean has(String path, String words) throws Exception {
        // Newlines are dropped before matching, so words split over lines, or over two adjacent
        // elements, still match.
        return text(path).replace("\n", "").contains(words);
    }

    /** Waits until the text of the path contains the words (see has). */
    void waitForText(String path, String words, long millis) throws Exception {
        waitUntil(millis, () -> has(path, words));
    }

    int screen() throws Exception {
        // currentScreen must hold an Integer; the cast fails on anything else.
        return ((Integer) get("GameCanvas", "currentScreen")).intValue();
    }

    private Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases a key, as the device does. */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // The pause after release gives the MIDlet time to handle the key before the next step
        // reads its state.
        Thread.sleep(200);
    }

    /** Taps the screen at x, y. */
    void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        // This pauses for the same reason as press.
        Thread.sleep(200);
    }

    /** Starts the MIDlet (as start does) and answers the music question: the title menu is on. */
    static Emulator startAtTitle(String... properties) throws Exception {
        Emulator client = start(properties);
        client.waitForScreen(13, 15000);
        client.press(FIRE);
        client.waitForScreen(1, 5000);
        return client;
    }

    /** A stand-in account (password "secret1") with one character of that name. */
    static GameServer.Character addHero(GameServer server, String account, String name) {
        // inTheWorld logs in with this same password, so the accounts it enters are the ones made
        // here.
        GameServer.Account a = new GameServer.Account(account, "secret1");
        GameServer.Character hero = new GameServer.Character();
        hero.name = name;
        a.characters.add(hero);
        server.accounts.put(account, a);
        return hero;
    }

    /** Starts the MIDlet on the stand-in, logs in to the account and enters the world with its character. */
    static Emulator inTheWorld(GameServer server, String account) throws Exception {
        // The server's address reaches the client as the Server-Address property of the JAD.
        Emulator client = startAtTitle("Server-Address: " + server.address());
        client.logInWithTheForm(account, "secret1");
        client.waitForScreen(9, 10000);
        client.press(FIRE);
        client.waitForScreen(4, 15000);
        return client;
    }

    /** From the title: the login panel, whose account row opens the login form; sends it. */
    void logInWithTheForm(String name, String password) throws Exception {
        press(DOWN);
        press(FIRE);
        waitForScreen(112, 5000);
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        press(FIRE);
        fill("primaryField", name);
        fill("secondaryField", password);
        command("okCommand");
    }

    /** Types into a field of the form on screen ("primaryField", "secondaryField", ...). */
    void fill(String field, String text) throws Exception {
        ((TextField) canvas("actionScreen", field)).setString(text);
    }

    /** Chooses a command of the form on screen ("okCommand", "backCommand", ...), as the device does. */
    void command(String name) throws Exception {
        Object form = get("ActionScreen", "form");
        // The command is not sent before the form is the current displayable.
        waitUntil(5000, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == form);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) canvas("actionScreen", name), (Displayable) form);
        Thread.sleep(200);
    }

    /** The text of the message box on screen, or null. */
    String message() throws Exception {
        // This is null when no message box is open. The lines are joined with no separator.
        String[] lines = (String[]) canvas("messageLines");
        if (lines == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line);
        }
        return text.toString();
    }

    /** Waits for a message box whose text contains the words. */
    void waitForMessage(String words, long millis) throws Exception {
        // message() is read twice and is checked for null before contains is called.
        waitUntil(millis, () -> message() != null && message().contains(words));
    }

    void waitForScreen(int screen, long millis) throws Exception {
        waitUntil(millis, () -> screen() == screen);
    }

    static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The condition is tried at least once, even with millis
        // 0, and an exception from it ends the wait at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the client");
            }
            // The condition is polled every 50 ms.
            Thread.sleep(50);
        }
    }
}
