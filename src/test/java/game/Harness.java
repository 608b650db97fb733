package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertFalse;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in the emulator's headless mode, as the README's start does
 * in a window. The game's classes live in the emulator's MIDlet class loader, so they are reached
 * by reflection; keys go in through the canvas as the emulator sends them.
 */
final class Harness
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Object midlet;

    static synchronized Object start() throws Exception
    {
        if (midlet != null) return midlet;
        Thread host = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320", "game.Main" }));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || canvas() == null)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        return midlet;
    }

    static Class<?> cls(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass("game." + name);
    }

    static Object canvas() throws Exception
    {
        return get("Main", "canvas");
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {}
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception
    {
        return field(cls(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls(cls), name).set(null, value);
    }

    /** A field of an object, static or not. */
    static Object get(Object obj, String name) throws Exception
    {
        return field(obj.getClass(), name).get(obj);
    }

    static void set(Object obj, String name, Object value) throws Exception
    {
        field(obj.getClass(), name).set(obj, value);
    }

    /** Calls a method by name on an object, or a static one when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception
    {
        Class<?> c = target instanceof String ? cls((String)target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception
    {
        return ((Byte)get(canvas(), "stateId")).intValue();
    }

    static boolean inTransition() throws Exception
    {
        return (Boolean)get(canvas(), "inTransition");
    }

    /** Holds a key across a tick of run(), then lets it go. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode, 200);
    }

    /**
     * Holds a key for at least a while and until run() has taken it, then lets it go and waits
     * until run() has taken that too: a key that goes down and up between two of its samples is
     * never seen.
     */
    static void hold(int keyCode, long millis) throws Exception
    {
        Object canvas = canvas();
        int bit = (Integer)call(canvas, "mapKeyCode", keyCode);
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(millis);
        // clearKeys drops a held key from heldKeys, and the game takes it no further.
        waitFor("the press is not taken", 10000, () -> (keys("prevHeldKeys") & bit) != 0 || (keys("heldKeys") & bit) == 0);
        call(canvas, "keyReleased", keyCode);
        // A key that ends the game is never sampled as released.
        waitFor("the release is not taken", 10000, () -> (keys("prevHeldKeys") & bit) == 0 || (Boolean)get(canvas, "quitRequested"));
        Thread.sleep(120);
    }

    private static int keys(String name) throws Exception
    {
        return (Integer)get("QuakeCanvas", name);
    }

    /** From the sound prompt through the logo and the title to the main menu. */
    static void toMenu() throws Exception
    {
        waitState(2, 10000);
        press(LEFT_SOFT);
        waitState(3, 10000);
        press(FIRE);
        waitState(40, 20000);
    }

    /** Moves the main menu's cursor to an entry with the right key and picks it. */
    static void pick(int entry) throws Exception
    {
        waitState(40, 20000);
        while ((Integer)get(canvas(), "menuIndex") != entry)
            press(RIGHT);
        press(FIRE);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            Thread.sleep(10);
        }
    }

    /** Saves as the result screen does, with this many chapters open. */
    static void saveChapters(int count) throws Exception
    {
        Object canvas = canvas();
        int open = (Integer)get(canvas, "chaptersOpen");
        set(canvas, "chaptersOpen", count);
        call(canvas, "saveProgress");
        set(canvas, "chaptersOpen", open);
    }

    /** From the main menu through Continue and chapter select into a chapter's level. */
    static void playChapter(int slot, int open) throws Exception
    {
        saveChapters(open);
        pick(1);
        waitState(17, 5000);
        for (int i = open - 1; i > slot; i--)
            press(UP);
        press(FIRE);
        waitState(10, 10000);
    }

    static int flag(int n) throws Exception
    {
        return ((short[])get("QuakeCanvas", "flags"))[n];
    }

    static Object hero() throws Exception
    {
        return get("Actor", "hero");
    }

    static Object actor(int id) throws Exception
    {
        return call("QuakeCanvas", "findActor", id);
    }

    static int posX(Object actor) throws Exception
    {
        return (Integer)get(actor, "posX");
    }

    static int posY(Object actor) throws Exception
    {
        return (Integer)get(actor, "posY");
    }

    static void place(Object actor, int x, int y) throws Exception
    {
        set(actor, "posX", x);
        set(actor, "posY", y);
        set(actor, "drawnY", y);
    }

    static boolean bool(String name) throws Exception
    {
        return (Boolean)get("QuakeCanvas", name);
    }

    /** Presses fire until the open dialog is closed. */
    static void closeDialog() throws Exception
    {
        waitFor("no dialog", 5000, () -> bool("dialogActive"));
        for (int i = 0; i < 20 && bool("dialogActive"); i++)
            press(FIRE);
        assertFalse(bool("dialogActive"));
    }

    /** Closes every dialog that comes until the check holds. */
    static void closeDialogsUntil(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("a dialog too many");
            if (bool("dialogActive")) press(FIRE);
            Thread.sleep(30);
        }
    }

    /** Closes every dialog that comes until the state machine rests in the given state. */
    static void closeDialogsUntil(int state) throws Exception
    {
        closeDialogsUntil(() -> state() == state && !inTransition());
    }

    /** Waits until the game's loop has ended and the canvas is gone. */
    static void waitQuit() throws Exception
    {
        waitFor("the game did not quit", 5000, () -> canvas() == null);
    }

    /** Waits until no script runs. */
    static void scriptEnds() throws Exception
    {
        waitFor("the script goes on", 5000, () -> !bool("scriptRunning"));
    }

    /** Waits until the state machine rests in the given state. */
    static void waitState(int state, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The menu's first frame draws title step 44, which enters state 40 again and clears the
        // keys, so a wait for the menu also waits until that step is drawn.
        while (state() != state || inTransition()
            || state == 40 && (Integer)get(canvas(), "sceneStep") <= 44)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state + " not reached; at " + state());
            Thread.sleep(30);
        }
    }
}
