package game;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, sends it keys and
 * reads the game's fields by reflection (its classes live in the emulator's MIDlet loader).
 */
public final class Phone {
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the emulator with the game, waits for its canvas, and returns the MIDlet. */
    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclasspath", "target/classes", "Control.MainMIDlet"});
            waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The running GameCanvas. */
    public static Object canvas() throws Exception {
        return get(start(), "world");
    }

    public static Class<?> gameClass(String name) throws Exception {
        return Class.forName("Control." + name, true, start().getClass().getClassLoader());
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** An instance field of o, or a static field when o is a Class. */
    public static Object get(Object o, String name) throws Exception {
        return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        if (o instanceof Class) {
            field((Class<?>) o, name).set(null, value);
        } else {
            field(o.getClass(), name).set(o, value);
        }
    }

    /** The canvas's state as an int. */
    public static int state() throws Exception {
        return ((Number) get(canvas(), "state")).intValue();
    }

    /** Polls until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void waitForState(int state) throws Exception {
        waitFor("state " + state + " (now " + state() + ")", 20000, () -> state() == state);
    }
}
