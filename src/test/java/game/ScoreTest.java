/*
 * Plays winning matches through Phone's static key and wait helpers, then checks the high-score
 * flow that follows: the name entry screen (29), the table screen (4), the menu (16) and the
 * "scores" record store. Each test begins from start(); win leaves the game on screen 2, where a
 * soft key leads either into name entry or straight to the menu. The score is the right-side kill
 * tally times five here: 2 gives 10, 4 gives 20, 1 gives 5, 0 gives 0. The second test depends on
 * the table from its first win still holding on the second.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ScoreTest {
    @Before
    public void toMenu() {
        start();
    }

    /**
     * Wins a match on the first map as the left side with the given tally of right-side soldier
     * losses, and reads through to the result tally.
     */
    static void win(int difficulty, int soldierKills) {
        newGame(false, difficulty, 0);
        // The tally is written while holding the lock on screen, so other code synchronized on
        // that object never sees it mid-update.
        synchronized (screen) {
            GameScreen.killCounts[7] = soldierKills;
        }
        PlayTest.emptyTheEnemyBase();
        // Reading gameTime before waiting makes the 2000 delay count from the emptied base, not
        // from the match start.
        int shown = GameScreen.gameTime;
        waitFor(() -> GameScreen.gameTime > shown + 2000);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 18);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 2);
    }

    /**
     * Types letters on name entry: each key moves the cursor, and 0 types the letter under it.
     */
    static void type(int... keys) {
        for (int key : keys) {
            // A 0 stands for LEFT_SOFT, which types the letter under the cursor; every other value
            // is sent as the key itself.
            press(key == 0 ? LEFT_SOFT : key);
        }
    }

    /**
     * Moves the name entry cursor, which stays where the last entry left it, to the first letter.
     */
    static void home() {
        // Five UPs and eight LEFTs are enough to reach cell 0 from wherever the last entry left
        // the cursor.
        type(UP, UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, GameScreen.nameCursor);
    }

    @Test
    public void aRankingScoreEntersANameThatTheTableShows() {
        win(0, 2);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 29);
        home();
        type(RIGHT, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("\u0411\u0411\u0411\u0411\u0411\u0411\u0411\u0411", GameScreen.nameInput);
        type(DOWN, DOWN, DOWN, DOWN);
        // From cell 1, four DOWNs reach 33, so each DOWN above the bottom row adds 8.
        assertEquals(33, GameScreen.nameCursor);
        type(UP);
        // UP from 33 gives 28, not 25, so the bottom row does not line up column by column with
        // the row above.
        assertEquals(28, GameScreen.nameCursor);
        type(DOWN, LEFT, UP);
        assertEquals(27, GameScreen.nameCursor);
        type(DOWN, LEFT, 0, UP, UP, UP, UP, LEFT, LEFT, LEFT, 0);
        assertEquals("\u0411\u0411\u0411\u0411\u0411\u0411\u0411\u0410", GameScreen.nameInput);
        assertEquals(0, GameScreen.nameCursor);
        int[] grid = pixels();
        // Each of the eight name letters is checked in its own 16-pixel-wide cell, starting at
        // x=24 and y=104.
        for (int column = 0; column < 8; column++) {
            assertTrue("letter in cell " + column, white(grid, 24 + 16 * column, 104, 16, 16));
        }
        // Four DOWNs from cell 0 reach the key that ends entry and opens the table.
        type(DOWN, DOWN, DOWN, DOWN, 0);
        waitFor(() -> GameScreen.currentScreen == 4);
        assertEquals("\u0411\u0411\u0411\u0411\u0411\u0411\u0411\u0410", GameScreen.highScoreNames[0]);
        // Two kills give 10.
        assertEquals(10, GameScreen.highScores[0]);
        int[] table = pixels();
        assertTrue(white(table, 150, 53, 25, 8));
        assertTrue(white(table, 3, 37, 20, 6));
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
    }

    @Test
    public void theTableIsStoredForTheNextWinOnTheSameTable() {
        win(1, 4);
        // LEFT_SOFT reaches name entry here just as RIGHT_SOFT does in the first test.
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 29);
        home();
        type(0, DOWN, DOWN, DOWN, DOWN, 0);
        waitFor(() -> GameScreen.currentScreen == 4);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        // One kill gives 5, which ranks below the stored 20, so the new entry goes in slot 1.
        win(1, 1);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 29);
        assertEquals(1, GameScreen.newScoreIndex);
        assertEquals(20, GameScreen.highScores[0]);
        assertEquals(5, GameScreen.highScores[1]);
        assertEquals("\u0410", GameScreen.highScoreNames[0]);
    }

    @Test
    public void aZeroScoreOnAnEmptyTableGoesToTheMenuAndStoresNothing() throws Exception {
        win(2, 0);
        // A zero score skips name entry and goes straight to the menu.
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        // With false, openRecordStore throws if the store does not exist, so the store must
        // already be there.
        RecordStore store = RecordStore.openRecordStore("scores", false);
        assertArrayEquals(new int[10], Renderer.loadScores(GameScreen.scoreBoardOffset));
        byte[] record = store.getRecord(GameScreen.scoreBoardOffset);
        // MIDP's getRecord returns null for a record with no data, so either form counts as
        // nothing stored.
        assertTrue(record == null || record.length == 0);
        store.closeRecordStore();
    }
}
