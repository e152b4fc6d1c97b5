/*
 * Starts each test on the main menu and declines payment, checking that the game returns to the
 * menu with payPending cleared and no record in the paypoint store. The second map asks before
 * play, the first map only during play.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The pay prompts, with the SMS gateway's stand-in answering unpaid.
 */
public class PayTest {
    @Before
    public void toMenu() {
        start();
    }

    static int paidStages() throws Exception {
        // Opened with create, so a store that was never written counts as zero records instead of
        // throwing.
        RecordStore store = RecordStore.openRecordStore("paypoint", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    /**
     * Starts play on the second map, which asks for payment first, and waits for the prompt.
     */
    static void prompt() {
        brief(false, 0, 1);
        press(FIRE);
        waitFor(() -> GameScreen.payPending);
    }

    /**
     * Answers the second map's prompt with key, which must lead to the menu with nothing paid.
     */
    static void decline(int key) throws Exception {
        prompt();
        // payIndex is 2 for this prompt and 1 for the first map's.
        assertEquals(2, GameScreen.payIndex);
        press(key);
        assertEquals(16, GameScreen.currentScreen);
        assertFalse(GameScreen.payPending);
        assertEquals(0, paidStages());
    }

    @Test
    public void unpaidOnTheSecondMapGoesToTheMenuAndStoresNoStage() throws Exception {
        decline(FIRE);
    }

    @Test
    public void theRightSoftKeyCancelsToTheMenu() throws Exception {
        decline(RIGHT_SOFT);
    }

    @Test
    public void theFirstMapAsksOnceTheFirstLeftSoldierIsDestroyed() throws Exception {
        newGame(true, 0, 0);
        build(1);
        build(0);
        // Right after the builds there is no prompt yet; it comes once killCounts[0] has reached
        // 1.
        assertFalse(GameScreen.payPending);
        waitFor(() -> GameScreen.payPending);
        assertEquals(1, GameScreen.killCounts[0]);
        assertEquals(1, GameScreen.payIndex);
        press(FIRE);
        assertEquals(16, GameScreen.currentScreen);
        assertEquals(0, paidStages());
    }
}
