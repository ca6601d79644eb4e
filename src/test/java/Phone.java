/*
 * Runs Gamelet in MicroEmulator's headless phone for the tests. The constructor launches it and
 * keeps the MIDlet, its current displayable as screen, and that screen's controller as game.
 * MicroEmulator loads the game's classes with its own loader, so game objects are reached by
 * reflection, and static fields are reached through load rather than through the test's own copies
 * of those classes. Every wait polls a condition through waitFor every 10 ms and fails the test
 * after 15 seconds.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.fail;

/**
 * Gamelet started by MicroEmulator's headless phone, with the game's classes loaded (and
 * rewritten) by MicroEmulator, so they are reached by reflection. Keys go in as the phone
 * delivers them.
 */
final class Phone {
    /**
     * Key codes as the phone delivers them: negative for the soft, select and arrow keys, and
     * character codes for the number keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The value the screen's keyCode holds once the game has taken a key; press waits for it.
     */
    static final int NO_KEY = 0xfffffff;

    final MIDlet midlet;
    final Object screen;
    final Object game;

    Phone() throws Exception {
        // Set before MicroEmulator starts, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "Gamelet"});
        // Compared by name because the MIDlet's class comes from MicroEmulator's loader.
        waitFor("Gamelet", () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Gamelet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // getCurrent stays null until Gamelet sets its screen, so screen and game are read only
        // after that.
        waitFor("the game screen", () -> display().getCurrent() != null);
        screen = display().getCurrent();
        game = get(screen, "controller");
    }

    /** Started and led past the sound prompt, answered with the soft key, to the title. */
    static Phone atTitle(int softKey) throws Exception {
        Phone phone = new Phone();
        phone.waitForState(7);
        phone.press(softKey);
        phone.waitForState(0);
        return phone;
    }

    /** Started and led past the sound prompt (sound off) and the title to the main menu. */
    static Phone atMenu() throws Exception {
        Phone phone = atTitle(RIGHT_SOFT);
        // '1' serves as any key on the title.
        phone.press('1');
        phone.waitForState(1);
        return phone;
    }

    /** From the main menu into play, past the scroll-in. */
    void startGame() throws Exception {
        press(SELECT);
        waitForState(16);
    }

    /** Play paused with the left soft key. */
    void pause() throws Exception {
        press(LEFT_SOFT);
        waitForState(6);
    }

    /** Destroys the MIDlet, as the phone does when it closes it, and waits until its run loop has ended. */
    void close() throws Exception {
        // destroyApp is skipped when there is no context. Either way, the method returns only once
        // the launcher is current.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null)
            context.getMIDletAccess().destroyApp(true);
        waitForDestroyed();
    }

    /** The run loop's end destroys the MIDlet, and MicroEmulator starts its launcher instead. */
    void waitForDestroyed() throws Exception {
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases the key, and returns once the game has handled it in a frame. */
    void press(int key) throws Exception {
        // After the press and release come two waits. keyCode returning to NO_KEY shows the key
        // was taken. idleTicks then rising past the value read shows a whole frame ran, so the
        // key's effect is visible when press returns. For example, if it reads 40, press returns
        // at 41 or more.
        display().keyPressed(key);
        display().keyReleased(key);
        waitFor("key " + key + " taken", () -> (Integer) get(screen, "keyCode") == NO_KEY);
        int ticks = (Integer) get(screen, "idleTicks");
        waitFor("a frame after key " + key, () -> (Integer) get(screen, "idleTicks") > ticks);
    }

    int state() throws Exception {
        return (Integer) get(game, "currentState");
    }

    void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    Object stage() throws Exception {
        return get(game, "stage");
    }

    Object player() throws Exception {
        return get(stage(), "player");
    }

    /** A static field of one of the game's classes, as the running game sees it. */
    Object getStatic(String className, String field) throws Exception {
        // getField finds public fields only, while get finds any field declared on the object's
        // own class.
        return load(className).getField(field).get(null);
    }

    Class<?> load(String className) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className);
    }

    static Object get(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws Exception {
        // Only fields declared on the object's exact class are found, not inherited ones.
        // setAccessible opens private fields.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // fail throws, and that is what ends the loop once the deadline has passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }
}
