package game;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts game.Start in the headless emulator, as the program starts, and presses its keys.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameScreen screen;
    /**
     * The screen shown when the emulator had started the MIDlet.
     */
    static int firstScreen;

    /**
     * Starts the game once per test JVM and waits for the main menu.
     */
    static GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "game.Start"});
            firstScreen = GameScreen.currentScreen;
            long end = System.currentTimeMillis() + 60000;
            while (screen == null && System.currentTimeMillis() < end) {
                screen = (GameScreen) Display.getDisplay(Start.getInstance()).getCurrent();
            }
        }
        waitFor(() -> GameScreen.currentScreen == 16);
        return screen;
    }

    /**
     * Polls cond under the canvas lock, which the game loop holds while it updates and paints.
     */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!holds(cond)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    static boolean holds(BooleanSupplier cond) {
        synchronized (screen) {
            return cond.getAsBoolean();
        }
    }

    /**
     * Presses a key, waits until the game has taken it, and releases it.
     */
    static void press(int key) {
        press(key, () -> GameScreen.keyCode == 0);
    }

    /**
     * Presses a key, holds it until cond holds, and releases it.
     */
    static void press(int key, BooleanSupplier cond) {
        screen.keyPressed(key);
        waitFor(cond);
        screen.keyReleased(key);
    }
}
