/*
 * Runs the game once per JVM and steers it only through key events and waits. Each helper ends by
 * waiting for the screen it expects, so the next one starts from a known state. The screen numbers
 * used here are 16 for the main menu, 25 for the label slide, 24, 3 and 10 for the side,
 * difficulty and map pickers, 17 for the briefing, 14 for play and 6 for the in-game dialog.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts game.Start in the headless emulator, as the program starts, and presses its keys.
 */
final class Phone {
    /**
     * Key codes passed unchanged to GameScreen.keyPressed and keyReleased.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Null until start finds the displayed canvas; holds locks on it, so no wait works before
     * that.
     */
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
            // Runs the MIDlet in this JVM with the system class loader, so the tests see the same
            // GameScreen statics the game changes.
            Headless.main(new String[] {"--appclassloader", "system", "game.Start"});
            firstScreen = GameScreen.currentScreen;
            long end = System.currentTimeMillis() + 120000;
            // Polls for up to two minutes until the display holds the canvas.
            while (screen == null && System.currentTimeMillis() < end) {
                screen = (GameScreen) Display.getDisplay(Start.getInstance()).getCurrent();
            }
        }
        // Runs on every call, so each test begins by waiting for the main menu even in a JVM where
        // the game already runs.
        waitFor(() -> GameScreen.currentScreen == 16);
        return screen;
    }

    /**
     * Polls cond under the canvas lock, which the game loop holds while it updates and paints.
     */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 120000;
        while (!holds(cond)) {
            // Fails the test two minutes after the wait began; between polls it sleeps 2 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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
        // The game sets keyCode back to 0 once it has taken a press, so the key is released only
        // then.
        press(key, () -> GameScreen.keyCode == 0);
    }

    /**
     * Presses and releases a key at once. Called while holding the canvas lock, it keeps the game
     * loop, its income and its production, from stepping between the key and the checks after it.
     */
    static void tap(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /**
     * Presses a key, holds it until cond holds, and releases it.
     */
    static void press(int key, BooleanSupplier cond) {
        screen.keyPressed(key);
        waitFor(cond);
        screen.keyReleased(key);
    }

    /**
     * From the main menu's first item: picks the side, the difficulty and the map, reads the
     * briefing and waits for play.
     */
    static void newGame(boolean rightSide, int difficulty, int map) {
        brief(rightSide, difficulty, map);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 14);
    }

    /**
     * The pickers of newGame, up to the briefing.
     */
    static void brief(boolean rightSide, int difficulty, int map) {
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 24);
        if (rightSide) {
            pick(RIGHT, 24);
        }
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 3);
        for (int i = 0; i < difficulty; i++) {
            pick(LEFT, 3);
        }
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 10);
        for (int i = 0; i < map; i++) {
            pick(LEFT, 10);
        }
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 17);
    }

    /**
     * Presses a key on a picker and waits for the label slide to end on that picker again.
     */
    static void pick(int key, int picker) {
        // Holding the key until the slide screen shows makes sure the move was taken before
        // release.
        press(key, () -> GameScreen.currentScreen == 25);
        waitFor(() -> GameScreen.currentScreen == picker);
    }

    /**
     * Leaves play through the in-game dialog's option 1.
     */
    static void quit() {
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 6);
        press(DOWN, () -> GameScreen.dialogSelection == 1);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 16);
    }

    /**
     * Opens the selected slot's menu, moves right steps along it and buys that item.
     */
    static void buy(int steps) {
        press(FIRE);
        waitFor(() -> GameScreen.menuIds != null);
        for (int i = 0; i < steps; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * Buys an item of the selected slot's menu, as buy does, and hurries the build it starts.
     */
    static int build(int steps) {
        // Slots 0 to 3 belong to the red side and 4 to 7 to the other, so selectedSlot 2 is slot 2
        // for red and slot 6 otherwise.
        int slot = (GameScreen.isRedSide ? 0 : 4) + GameScreen.selectedSlot;
        buy(steps);
        hurry(slot);
        return slot;
    }

    /**
     * Waits for slot's build to start, then shortens it by moving its progress, which the game
     * has set, to the end.
     */
    static void hurry(int slot) {
        waitFor(() -> GameScreen.isBuilding[slot]);
        synchronized (screen) {
            // Written under the lock so the loop sees the bar at 100 on its next step and ends the
            // build.
            GameScreen.buildProgress[slot] = 100;
        }
        waitFor(() -> !GameScreen.isBuilding[slot]);
    }

    /**
     * A private field of GameScreen, read for the checks the game keeps no other way to see.
     */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            synchronized (screen) {
                // Static fields are read with a null target, instance fields from screen.
                return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : screen);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen as the game paints it.
     */
    static int[] pixels() {
        // Width 176 is also the row stride the checks use, row * 176 + column.
        Image image = Image.createImage(176, 220);
        screen.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /**
     * Some pixel of the box is near white, as the game's text is; the placeholder art is dark.
     */
    static boolean white(int[] rgb, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                int pixel = rgb[row * 176 + column];
                // All three channels must pass 192: 0xC8C8C8 passes, 0xFFFF00 fails on blue.
                if ((pixel >> 16 & 255) > 192 && (pixel >> 8 & 255) > 192 && (pixel & 255) > 192) {
                    return true;
                }
            }
        }
        return false;
    }
}
