/*
 * All tests share one running game, so each starts on the main menu's first item and returns
 * there. Items wrap both ways, LEFT from item 0 giving item 4, and each move passes through the
 * label slide before the menu, screen 16, returns.
 */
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

    @Test
    public void splashThenMenuWhoseItemsWrap() {
        // 120 is the splash, the screen current when the emulator had started the MIDlet.
        assertEquals(120, firstScreen);
        assertEquals(0, GameScreen.menuIndex);
        screen.keyPressed(LEFT);
        waitFor(() -> GameScreen.currentScreen == 25);
        // Painted while LEFT is still held, so the slide is in progress.
        assertTrue("the label slides in its window", white(pixels(), 29, 181, 116, 20));
        screen.keyReleased(LEFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        assertEquals(4, GameScreen.menuIndex);
        pick(RIGHT, 16);
        pick(RIGHT, 16);
        assertEquals(1, GameScreen.menuIndex);
        pick(LEFT, 16);
        assertEquals(0, GameScreen.menuIndex);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        pick(RIGHT, 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 21);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameScreen.helpScroll);
        press(UP);
        assertEquals(1, GameScreen.helpScroll);
        // Forty DOWNs go past the help's end; one more must leave the scroll where it stopped,
        // somewhere from 3 to 39.
        for (int i = 0; i < 40; i++) {
            press(DOWN);
        }
        int last = GameScreen.helpScroll;
        press(DOWN);
        assertTrue(last > 2 && last < 40 && last == GameScreen.helpScroll);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        // Back to item 0 for the next test.
        pick(LEFT, 16);
    }

    @Test
    public void aboutGoesBackOnFireOrRightSoftKey() {
        pick(RIGHT, 16);
        pick(RIGHT, 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 20);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 20);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        pick(LEFT, 16);
        pick(LEFT, 16);
    }

    @Test
    public void settingsToggleTheSound() {
        pick(LEFT, 16);
        pick(LEFT, 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 100);
        // Music starts on; UP turns it off and DOWN on again.
        assertTrue((Boolean) field("musicOn"));
        press(UP);
        assertFalse((Boolean) field("musicOn"));
        press(DOWN);
        assertTrue((Boolean) field("musicOn"));
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        pick(RIGHT, 16);
        pick(RIGHT, 16);
    }
}
