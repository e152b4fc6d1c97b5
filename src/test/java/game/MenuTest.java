package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void toMenu() {
        start();
    }

    /**
     * Presses a key on the main menu and waits for the label slide to end on the menu again.
     */
    private static void step(int key) {
        press(key, () -> GameScreen.currentScreen == 25);
        waitFor(() -> GameScreen.currentScreen == 16);
    }

    @Test
    public void splashThenMenuWhoseItemsWrap() {
        assertEquals(120, firstScreen);
        assertEquals(0, GameScreen.menuIndex);
        step(LEFT);
        assertEquals(4, GameScreen.menuIndex);
        step(RIGHT);
        step(RIGHT);
        assertEquals(1, GameScreen.menuIndex);
        step(LEFT);
        assertEquals(0, GameScreen.menuIndex);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        step(RIGHT);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 21);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameScreen.helpScroll);
        press(UP);
        assertEquals(1, GameScreen.helpScroll);
        for (int i = 0; i < 40; i++) {
            press(DOWN);
        }
        int last = GameScreen.helpScroll;
        press(DOWN);
        assertTrue(last > 2 && last < 40 && last == GameScreen.helpScroll);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        step(LEFT);
    }

    @Test
    public void aboutGoesBackOnFireOrRightSoftKey() {
        step(RIGHT);
        step(RIGHT);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 20);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 20);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        step(LEFT);
        step(LEFT);
    }

    @Test
    public void settingsToggleTheSound() throws Exception {
        step(LEFT);
        step(LEFT);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 100);
        assertTrue(musicOn());
        press(UP);
        assertFalse(musicOn());
        press(DOWN);
        assertTrue(musicOn());
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        step(RIGHT);
        step(RIGHT);
    }

    static boolean musicOn() throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("musicOn");
        field.setAccessible(true);
        synchronized (screen) {
            return field.getBoolean(screen);
        }
    }
}
