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
        RecordStore store = RecordStore.openRecordStore("paypoint", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    @Test
    public void unpaidOnTheSecondMapGoesToTheMenuAndStoresNoStage() throws Exception {
        brief(false, 0, 1);
        press(FIRE);
        waitFor(() -> GameScreen.payPending);
        assertEquals(2, GameScreen.payIndex);
        press(FIRE);
        assertEquals(16, GameScreen.currentScreen);
        assertFalse(GameScreen.payPending);
        assertEquals(0, paidStages());
    }

    @Test
    public void theRightSoftKeyCancelsToTheMenu() throws Exception {
        brief(false, 0, 1);
        press(FIRE);
        waitFor(() -> GameScreen.payPending);
        press(RIGHT_SOFT);
        assertEquals(16, GameScreen.currentScreen);
        assertFalse(GameScreen.payPending);
        assertEquals(0, paidStages());
    }

    @Test
    public void theFirstMapAsksOnceTheFirstLeftSoldierIsDestroyed() throws Exception {
        newGame(true, 0, 0);
        int lab = 4 + GameScreen.selectedSlot;
        buy(1);
        hurry(lab);
        buy(0);
        hurry(lab);
        assertFalse(GameScreen.payPending);
        waitFor(() -> GameScreen.payPending);
        assertEquals(1, GameScreen.killCounts[0]);
        assertEquals(1, GameScreen.payIndex);
        press(FIRE);
        assertEquals(16, GameScreen.currentScreen);
        assertEquals(0, paidStages());
    }
}
