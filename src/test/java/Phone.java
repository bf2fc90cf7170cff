/*
 * Runs the MIDlet Game in MicroEmulator's Headless emulator inside the test JVM, and gives tests
 * key presses plus reflective access to the game's fields and static methods. launch must come
 * first: it records the MIDlet's class loader, and every lookup by class name goes through that
 * loader, which loaded the game's classes. Key events go to the emulator's display with short
 * sleeps so the game loop sees them. waitFor polls a field until it holds a value or ten seconds
 * pass.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless emulator, presses keys through its display
 * and reaches the game's static fields and methods through the MIDlet's class loader.
 */
class Phone {
    /**
     * Key codes the emulator's display takes for the soft keys and directions; digits, '#' and '*'
     * are sent as their char codes instead.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Set by launch, and needed by every lookup by class name.
     */
    ClassLoader loader;

    /**
     * Stops any game left running, optionally forgets the records, and starts the MIDlet.
     */
    static Phone launch(boolean forgetRecords) throws Exception {
        stopCurrent();
        if (forgetRecords) {
            // Forgetting records deletes every file in each folder under ~/.microemulator, where
            // the file-based store chosen by --rms file keeps them.
            File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
            for (int i = 0; suites != null && i < suites.length; i++) {
                File[] stores = suites[i].listFiles();
                for (int j = 0; stores != null && j < stores.length; j++) {
                    stores[j].delete();
                }
            }
        }
        Headless.main(new String[] { "--rms", "file", "Game" });
        Phone phone = new Phone();
        phone.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return phone;
    }

    /**
     * Launches, skips the splash with a key the menu ignores, and waits for the main menu.
     */
    static Phone start(boolean forgetRecords) throws Exception {
        Phone phone = launch(forgetRecords);
        // '0' is pressed again while state is still 0, up to ten seconds, because a key skips only
        // the current splash image.
        for (long end = System.currentTimeMillis() + 10000; phone.getInt("GameScreen", "state") == 0
                && System.currentTimeMillis() < end; ) {
            phone.press('0');
        }
        phone.waitFor("GameScreen", "state", 1);
        return phone;
    }

    /**
     * Clearing Screen.running through the old MIDlet's own loader lets its loop end, and the 100
     * ms sleep gives it time to stop before the next launch.
     */
    static void stopCurrent() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game")) {
            Field running = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                    .loadClass("Screen").getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(null, false);
            Thread.sleep(100);
        }
    }

    void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The 60 ms after key down and after key up lets the game loop see each event, so one
        // press acts once.
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    /**
     * hold and release leave the key down while a test sleeps or waits.
     */
    void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * A fresh start with levels up to bestLevel reached, then a start again to the main menu.
     */
    static Phone reached(int bestLevel) throws Exception {
        // The first start stores bestLevel with saveConfig, and the second start keeps records so
        // it reads that value back.
        Phone phone = start(true);
        phone.set("GameScreen", "bestLevel", (short) bestLevel);
        phone.call("GameScreen", "saveConfig");
        return start(false);
    }

    /**
     * From a fresh start: New game, the level select's entry, and play.
     */
    static Phone play(int entry) throws Exception {
        // FIRE on New game opens the level select; then entry DOWNs and FIRE pick a level, and
        // state 2 means play has begun.
        Phone phone = start(true);
        phone.press(FIRE);
        for (int i = 0; i < entry; i++) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
        phone.waitFor("GameScreen", "state", 2);
        return phone;
    }

    void press(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // Each char widens to its code and goes through press(int), which is how '0' to '9',
            // '#' and '*' reach the game.
            press(digits.charAt(i));
        }
    }

    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    int getInt(String cls, String name) throws Exception {
        // Going through Number reads byte, short, int and long fields alike.
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        // Field.set unwraps the value and may widen it but never narrows it, so a short or byte
        // field needs a Short or a Byte.
        field(cls, name).set(null, value);
    }

    Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    Object hero() throws Exception {
        return get("GameScreen", "hero");
    }

    /**
     * Puts the hero at x, y.
     */
    void put(int x, int y) throws Exception {
        set(hero(), "posX", x);
        set(hero(), "posY", y);
    }

    Object menu(int index) throws Exception {
        return ((Object[]) get("GameScreen", "menus"))[index];
    }

    /**
     * Calls the static method of that name taking as many arguments.
     */
    Object call(String cls, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, and the first such method found is
        // called. Arguments must already fit its parameter types, and anything the method throws
        // comes back wrapped in InvocationTargetException.
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void waitFor(String cls, String name, int value) throws Exception {
        // The class-qualified name labels the failure message.
        waitUntil(cls + "." + name, () -> getInt(cls, name), value);
    }

    void waitFor(Object target, String name, int value) throws Exception {
        waitUntil(name, () -> intField(target, name), value);
    }

    /**
     * Waits up to ten seconds for the probe to give the value.
     */
    static void waitUntil(String what, Callable<Integer> probe, int value) throws Exception {
        // Polls every 20 ms and fails once ten seconds have passed. The message calls the probe
        // again, so it may report a newer value than the one that failed.
        for (long end = System.currentTimeMillis() + 10000; probe.call() != value; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " is " + probe.call() + ", not " + value);
            }
        }
    }
}
