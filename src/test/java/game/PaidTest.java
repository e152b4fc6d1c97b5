/*
 * With Connection.deliver set, FIRE on the second map's pay prompt clears payPending, writes stage
 * 2 as the first byte of the paypoint store's first record and opens the in-game dialog, from
 * which FIRE resumes play.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * A paid prompt, in a test JVM of its own: the game keeps the paid stage for the rest of the run.
 */
public class PaidTest {
    @After
    public void unpaid() {
        Connection.deliver = false;
    }

    @Test
    public void aDeliveredSmsStoresTheStageAndPlayGoesOn() throws Exception {
        start();
        Connection.deliver = true;
        PayTest.prompt();
        press(FIRE);
        assertFalse(GameScreen.payPending);
        RecordStore store = RecordStore.openRecordStore("paypoint", false);
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(6, GameScreen.currentScreen);
        assertEquals(0, GameScreen.dialogSelection);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 14);
        quit();
        // A fresh start on the same map must now reach play and stay there for 500 units of game
        // time with no prompt.
        newGame(false, 0, 1);
        int start = GameScreen.gameTime;
        waitFor(() -> GameScreen.gameTime > start + 500);
        assertEquals(14, GameScreen.currentScreen);
        quit();
    }
}
