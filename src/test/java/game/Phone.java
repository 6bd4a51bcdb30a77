package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, sends it keys and
 * reads the game's fields by reflection (its classes live in the emulator's MIDlet loader).
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY2 = 50, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY8 = 56;
    private static MIDlet midlet;
    /** What the emulator reports, among it the URLs the MIDlet asks the platform to open. */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    private Phone() {
    }

    /** Starts the emulator with the game, waits for its canvas, and returns the MIDlet. */
    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Message.addListener((level, title, text, e) -> messages.add(String.valueOf(text)));
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclasspath", "target/classes", "Control.MainMIDlet"});
            waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
            // A shorter frame keeps the suite quick; the game counts frames, not milliseconds.
            set(get(midlet, "world").getClass(), "frameDelay", 20L);
        }
        return midlet;
    }

    /** The running GameCanvas. */
    public static Object canvas() throws Exception {
        return get(start(), "world");
    }

    public static Class<?> gameClass(String name) throws Exception {
        return Class.forName(name.contains(".") ? name : "Control." + name, true, start().getClass().getClassLoader());
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the display's event queue has handled every event sent before. */
    private static void settle() throws Exception {
        EventDispatcher events = (EventDispatcher) get(display().getDisplay(), "eventDispatcher");
        CountDownLatch done = new CountDownLatch(1);
        events.put(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the key was not handled");
        }
    }

    public static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    /** Holds the key down until the condition holds, then releases it. */
    public static void hold(int key, String what, Callable<Boolean> until) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(what, 10000, until);
        } finally {
            display().keyReleased(key);
            settle();
        }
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

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception {
        if (o instanceof Class) {
            field((Class<?>) o, name).set(null, value);
        } else {
            field(o.getClass(), name).set(o, value);
        }
    }

    /** Calls a method of o or its superclasses (a static one when o is a Class) by name. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of the canvas. */
    public static int game(String name) throws Exception {
        return num(canvas(), name);
    }

    /** A static field of GameCanvas. */
    public static Object shared(String name) throws Exception {
        return get(canvas().getClass(), name);
    }

    public static int state() throws Exception {
        return game("state");
    }

    public static Object hero() throws Exception {
        return shared("hero");
    }

    public static Vector<?> creatures() throws Exception {
        return ((Vector<?>[]) shared("layers"))[3];
    }

    /** Polls until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public static void waitForState(int state) throws Exception {
        try {
            waitFor("state " + state, 20000, () -> state() == state);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still in state " + state() + " (progress " + game("progress") + ", phase " + game("phase") + ")");
        }
    }

    /** Answers the sound prompt with the given key and waits for the title screen. */
    public static void toTitle(int soundKey) throws Exception {
        start();
        Class<?> splash = gameClass("SplashScreen");
        waitFor("the sound prompt", 10000, () -> !(Boolean) get(splash, "showingLogo")
            && ((Number) shared("frameCounter")).intValue() > 5);
        press(soundKey);
        waitForState(10);
    }

    /** From a fresh start, with sound off, to the main menu. */
    public static void toMenu() throws Exception {
        toTitle(RIGHT_SOFT);
        press(KEY5);
        waitForState(3);
    }

    /** From the main menu to chapter select. */
    public static void toChapterSelect() throws Exception {
        press(KEY5);
        waitForState(9);
    }

    /** In chapter select, moves the slider up to the chapter. */
    public static void toChapter(int chapter) throws Exception {
        while (game("sliderValue") < chapter) {
            press(game("sliderValue") <= chapter - 5 ? KEY8 : KEY6);
        }
    }

    /** From a fresh start, unlocks chapters up to the given one and opens it from chapter select. */
    public static void openChapter(int chapter) throws Exception {
        toMenu();
        toChapterSelect();
        set(canvas(), "maxChapter", (byte) chapter);
        toChapter(chapter);
        press(KEY5);
    }

    /** Moves a menu's cursor field down to the entry and selects it. */
    public static void choose(String cursor, int entry) throws Exception {
        while (game(cursor) != entry) {
            press(KEY8);
        }
        press(KEY5);
    }

    /** Presses select through the story until it loads play. */
    public static void skipStory() throws Exception {
        waitForState(14);
        while (state() == 14) {
            press(KEY5);
            Thread.sleep(20);
        }
    }

    /** From a fresh start to chapter 1, past the tutorial prompt (declined) and the story. */
    public static void toChapterOne() throws Exception {
        toMenu();
        toChapterSelect();
        press(KEY5);
        press(RIGHT_SOFT);
        skipStory();
    }

    /** Waits until play takes keys: the countdown is over and no intro is pending. */
    public static void waitForPlay() throws Exception {
        waitFor("play to take keys", 20000, Phone::playing);
    }

    private static boolean playing() throws Exception {
        return state() == 4 && game("timer") < 0 && game("introPending") == 0 && hero() != null;
    }

    /** Waits until the hero stands ready for the next key. */
    public static void heroIdle() throws Exception {
        waitFor("the hero to stand", 10000, () -> num(hero(), "state") == 0 && num(hero(), "ready") == 1);
    }

    /** Faces right, grabs the piece beside the hero and throws it along the corridor. */
    public static void grabAndThrow() throws Exception {
        heroIdle();
        press(KEY6);
        heroIdle();
        press(KEY5);
        waitFor("the grab", 5000, () -> num(hero(), "variant") == 1);
        heroIdle();
        press(KEY5);
        waitFor("the throw", 5000, () -> num(hero(), "variant") == 0);
    }

    /** Walks (key held) to the stunned creature and catches it with 5. */
    public static void catchStunned() throws Exception {
        Object creature = creatures().elementAt(0);
        waitFor("a stunned creature", 5000, () -> num(creature, "state") == 9);
        if (num(hero(), "tileX") < num(creature, "tileX") - 1) {
            hold(KEY6, "the hero beside the creature", () -> num(hero(), "tileX") >= num(creature, "tileX") - 1);
        }
        heroIdle();
        press(KEY5);
    }

    /** Waits for play, leaving a chapter intro with -7 once it has slid in. */
    public static void skipIntro() throws Exception {
        waitFor("play past any intro", 20000, () -> {
            if (state() == 13 && game("stepIndex") == 7 && game("leaving") == 0) {
                press(RIGHT_SOFT);
            }
            return playing();
        });
    }

    /** Plays the current chapter (corridor layout) to its win, result 6. */
    public static void winChapter() throws Exception {
        skipIntro();
        grabAndThrow();
        catchStunned();
        waitForState(6);
    }

    /** Waits until the MIDlet has asked the platform to open a web link. */
    public static void waitForWebLink() throws Exception {
        waitFor("the web link", 5000, () -> messages.stream().anyMatch(m -> m.contains("http://")));
    }

    /** Waits until a result panel has slid in and takes keys. */
    public static void waitForResultPanel() throws Exception {
        waitFor("the result panel", 5000, () -> game("stepIndex") == 7);
    }
}
