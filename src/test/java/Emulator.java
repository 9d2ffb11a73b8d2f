import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameApp in MicroEmulator's headless host and reaches into the running MIDlet's classes. */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final ClassLoader loader;

    private Emulator(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the MIDlet with the given JAD properties ("Name: value") and waits until it runs. */
    static Emulator start(String... properties) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            w.write("MIDlet-1: Program,,GameApp\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 7.01\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        Headless.main(new String[] {"--rms", "memory", "GameApp", "--propertiesjad", jad.getAbsolutePath()});
        final MIDlet[] midlet = new MIDlet[1];
        waitUntil(10000, () -> (midlet[0] = MIDletBridge.getCurrentMIDlet()) != null);
        Emulator emulator = new Emulator(midlet[0].getClass().getClassLoader());
        emulator.waitUntil(10000, () -> emulator.get("GameCanvas", "instance") != null);
        return emulator;
    }

    Object get(String className, String field) throws Exception {
        return field(className, field).get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        field(className, field).set(null, value);
    }

    /** A field of the canvas's object at the end of a path of instance fields, e.g. "input", "cursor". */
    Object canvas(String... path) throws Exception {
        Object o = get("GameCanvas", "instance");
        for (String name : path) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    int screen() throws Exception {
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
        Thread.sleep(200);
    }

    /** Taps the screen at x, y. */
    void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        Thread.sleep(200);
    }

    void waitForScreen(int screen, long millis) throws Exception {
        waitUntil(millis, () -> screen() == screen);
    }

    static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the client");
            }
            Thread.sleep(50);
        }
    }
}
