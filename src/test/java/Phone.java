import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Countdown MIDlet in headless MicroEmulator (once per test JVM, the
 * record store in memory) and presses the device's keys on its canvas.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Countdown game;

    private Phone() {}

    /** The running MIDlet, started on first use. */
    public static synchronized Countdown start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Countdown"});
            game = (Countdown) MIDletBridge.getCurrentMIDlet();
            assertNotNull("the MIDlet started", game);
        }
        return game;
    }

    /**
     * From the first start to the main menu as a new player does: music off, name "BD" typed by
     * multi-tap, number 30, the second avatar, the options page and the difficulty page.
     */
    public static Countdown toMainMenu() {
        start();
        waitScreen(46);
        keyUntil(RIGHT_SOFT, () -> screenState() == 33);
        waitScreen(6);
        keys('2', '2');
        pause(1500);
        key('3');
        keyUntil(LEFT_SOFT, () -> screenState() == 7);
        pause(600);
        keyUntil(LEFT_SOFT, () -> screenState() == 8);
        pause(600);
        keys('3', '0');
        keyUntil(LEFT_SOFT, () -> screenState() == 9);
        pause(600);
        keyUntil(LEFT_SOFT, () -> screenState() == 34);
        pause(600);
        key(RIGHT);
        keyUntil(LEFT_SOFT, () -> screenState() == 13);
        pause(800);
        keyUntil(RIGHT_SOFT, () -> screenState() == 42);
        pause(800);
        keyUntil(LEFT_SOFT, () -> screenState() == 2);
        waitScreen(2);
        return game;
    }

    /** Presses and releases one key, holding it long enough for the game loop to see it. */
    public static void key(int code) {
        GameCanvasScreen canvas = game.canvas;
        canvas.keyPressed(code);
        pause(130);
        canvas.keyReleased(code);
        pause(90);
    }

    /** Presses the keys one after the other. */
    public static void keys(int... codes) {
        for (int code : codes) key(code);
    }

    /** Presses a key until the condition holds (soft keys are ignored while their bar slides in). */
    public static void keyUntil(int code, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("key " + code + " took effect", System.currentTimeMillis() < end);
            key(code);
        }
    }

    /** Waits until the condition holds, failing after thirty seconds or when the game loop died. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 30, done);
    }

    /** The front end's state, or -1 while a match runs. */
    public static int screenState() {
        ProfileScreen round = game.profileScreen;
        return round == null ? -1 : (Byte) get(round, "state");
    }

    /** Waits for the front end to enter the state and settle its menu. */
    public static void waitScreen(int state) {
        waitFor("screen state " + state, () -> screenState() == state);
        pause(600);
    }

    /** Reads a field, private or not, of the object or its superclasses. */
    public static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The open screen's widget of the given class (the first one), or null. */
    public static <T> T widget(Class<T> type) {
        ItemContainer items = ((MenuBuilder) get(game.profileScreen, "controls")).itemList;
        for (int i = 0; i < items.size(); i++) {
            if (type.isInstance(items.getItem(i))) return type.cast(items.getItem(i));
        }
        return null;
    }

    /** Moves down the open menu to the entry showing text textId and presses fire on it. */
    public static void pick(int textId) {
        String text = game.textSource.getString(textId);
        keyUntil(DOWN, () -> {
            ItemList list = widget(ItemList.class);
            Widget row = list.getItem(list.selectedIndex);
            return row instanceof TextLabel && text.equals(((TextLabel) row).getText());
        });
        key(FIRE);
    }

    /**
     * Presses the key until it takes effect (the front end is in the state, or the open screen
     * started closing towards it), then waits for the state and lets its menu settle.
     */
    public static void keyTo(int code, int state) {
        keyUntil(code, () -> screenState() == state || game.profileScreen != null && get(game.profileScreen, "controls") != null
            && ((MenuBuilder) get(game.profileScreen, "controls")).ready);
        waitScreen(state);
    }

    /** As waitFor, with a limit in seconds (a round's clock runs up to a minute). */
    public static void waitFor(String what, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("game loop alive while waiting for " + what, ((Thread) get(game.canvas, "loopThread")).isAlive());
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
