/*
 * Holding LEFT wraps the main menu from item 0 to item 4; FIRE there must end the game thread,
 * clear running and drop the MIDlet's context.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest {
    @Test
    public void fireOnTheLastItemEndsTheLoopAndDestroysTheMidlet() throws Exception {
        start();
        // Kept before FIRE so the ended thread can still be joined.
        Thread loop = GameScreen.gameThread;
        press(LEFT, () -> GameScreen.currentScreen == 25);
        waitFor(() -> GameScreen.currentScreen == 16 && GameScreen.menuIndex == 4);
        press(FIRE);
        loop.join(60000);
        assertFalse(loop.isAlive());
        assertFalse(GameScreen.running);
        assertNull(MIDletBridge.getMIDletContext(Start.getInstance()));
    }
}
