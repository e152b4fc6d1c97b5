/*
 * Plays whole games through Phone: every test begins at the main menu of the one shared game and
 * leaves back to it through quit or a loss or win. To reach a state quickly the tests write
 * GameScreen's static fields, such as money, base health, unit positions or timers, inside the
 * canvas lock, then wait for the game loop to react. newGame with false plays the left side, and
 * its difficulty and map count LEFT steps from the pickers' first entries.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Play, mostly on the maps that ask for no payment: 0, 2 and 4.
 */
public class PlayTest {
    @Before
    public void toMenu() {
        start();
    }

    @Test
    public void newGameReachesPlayWithTheSidesStartingValues() {
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 24);
        pick(RIGHT, 24);
        assertFalse(GameScreen.isRedSide);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 3);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 10);
        press(FIRE);
        // Screen 28 comes between the map picker and the briefing and must stay for at least 1400
        // units of game time.
        waitFor(() -> GameScreen.currentScreen == 28);
        int shown = GameScreen.gameTime;
        waitFor(() -> GameScreen.currentScreen == 17);
        assertTrue(GameScreen.gameTime - shown >= 1400);
        String[][] stories = (String[][]) field("storyLines");
        // With the right side, the first difficulty and the first map, the briefing is
        // storyLines[5] itself.
        assertSame(stories[5], field("briefingLines"));
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 14);
        assertEquals(3725, GameScreen.money[1]);
        assertEquals(2000, GameScreen.baseHealth[1]);
        assertEquals(1700, GameScreen.baseHealth[0]);
        assertEquals(112, GameScreen.mapScrollX);
        quit();
    }

    @Test
    public void everyMapReachesPlayOnItsOwnTiles() throws Exception {
        // The second and fourth maps ask for payment first: this test stores a paid record.
        RecordStore store = RecordStore.openRecordStore("paypoint", true);
        // One record with first byte 3, the layout PaidTest sees the game write for stage 2.
        store.addRecord(new byte[] {3}, 0, 1);
        store.closeRecordStore();
        for (int map = 0; map < 5; map++) {
            newGame(false, 0, map);
            // Each map must use the tile set named by the first character of its definition;
            // assertSame relies on loadImage returning the same Image for the same path.
            char id = GameScreen.mapDefinitions[map].charAt(0);
            assertSame(screen.loadImage("/set" + id + ".png"), GameScreen.map.tileImage);
            // Every map is 19 by 10 tiles.
            assertEquals(19 * 10, GameScreen.map.cellData.length);
            int start = GameScreen.gameTime;
            waitFor(() -> GameScreen.gameTime > start + 200);
            assertEquals(14, GameScreen.currentScreen);
            quit();
        }
    }

    @Test
    public void buildingCostsMoneyAndStandsWhenTheBarIsFull() {
        newGame(false, 0, 0);
        int slot = GameScreen.selectedSlot;
        buy(0);
        // The purchase is taken from money[0] at once, before the build ends.
        assertEquals(3000, GameScreen.money[0]);
        waitFor(() -> GameScreen.buildProgress[slot] > 5);
        // DOWN moves to another slot; with money set to 500 the same purchase must be refused with
        // string 25, cost nothing and start no build.
        press(DOWN);
        synchronized (screen) {
            GameScreen.money[0] = 500;
        }
        buy(0);
        assertEquals(Renderer.getString(25), GameScreen.statusMessage);
        assertEquals(500, GameScreen.money[0]);
        assertFalse(GameScreen.isBuilding[GameScreen.selectedSlot]);
        // The first build then ends on its own, leaving building 1 in its slot.
        waitFor(() -> GameScreen.towerSlots[slot] == 1);
        quit();
    }

    @Test
    public void sellingEmptiesTheSlotForItsPrice() {
        newGame(false, 0, 0);
        int slot = build(0);
        press(FIRE);
        // FIRE opens the standing building's menu and RIGHT moves to its second item, which sells.
        press(RIGHT);
        synchronized (screen) {
            int money = GameScreen.money[0];
            // Read and tapped under the lock so income cannot change money in between; selling
            // pays back 750 and empties the slot to 0.
            tap(FIRE);
            assertEquals(0, GameScreen.towerSlots[slot]);
            assertEquals(money + 750, GameScreen.money[0]);
        }
        quit();
    }

    @Test
    public void queuedSoldiersAreMadeAndMoveDownTheirLanes() {
        newGame(false, 0, 0);
        build(0);
        press(FIRE);
        synchronized (screen) {
            int money = GameScreen.money[0];
            // Nine soldiers at 25 each fill the queue; a tenth is refused with string 26 and costs
            // nothing.
            for (int i = 0; i < 9; i++) {
                tap(FIRE);
            }
            assertEquals(9, GameScreen.queuedUnitCount[0]);
            assertEquals(money - 9 * 25, GameScreen.money[0]);
            tap(FIRE);
            assertEquals(Renderer.getString(26), GameScreen.statusMessage);
            assertEquals(money - 9 * 25, GameScreen.money[0]);
        }
        // Unit entries are 14 ints, the first -1 while free and the second the position along the
        // lane, so this waits for a soldier past 3.
        waitFor(() -> GameScreen.unitSlots[0] == 0 && GameScreen.unitSlots[1] > 3);
        quit();
    }

    @Test
    public void researchUpgradesStandingLinesAndBuildsTheDefence() {
        newGame(false, 0, 0);
        build(0);
        press(DOWN);
        int lab = build(1);
        press(FIRE);
        waitFor(() -> GameScreen.menuIds != null);
        // The lab's menu holds items 12, 16 and 11; FIRE takes the first, and hurrying the lab
        // ends the research.
        assertArrayEquals(new int[] {12, 16, 11}, GameScreen.menuIds);
        press(FIRE);
        hurry(lab);
        assertEquals(1, ((int[]) field("upgradeLevels"))[0]);
        // A second purchase at the lab builds the defence, which must then raise one of killCounts
        // 7 to 10.
        build(1);
        assertTrue(GameScreen.hasDefence[0]);
        waitFor(() -> GameScreen.killCounts[7] + GameScreen.killCounts[8] + GameScreen.killCounts[9]
                + GameScreen.killCounts[10] > 0);
        quit();
    }

    @Test
    public void scrollingRunsToTheEnemyEndAndBack() {
        newGame(false, 0, 0);
        // From an even slot RIGHT first moves to the odd slot beside it; held further, it scrolls
        // the map, on screen 8, to 112, and LEFT scrolls back to 0 and play.
        if (GameScreen.selectedSlot % 2 == 0) {
            press(RIGHT);
        }
        press(RIGHT, () -> GameScreen.mapScrollX == 112);
        assertEquals(8, GameScreen.currentScreen);
        press(LEFT, () -> GameScreen.mapScrollX == 0 && GameScreen.currentScreen == 14);
        quit();
    }

    @Test
    public void theComputerBuildsInItsTechOrderMakesUnitsAndUpgrades() {
        newGame(false, 2, 2);
        assertArrayEquals(new int[] {0, 1, 1, 3}, GameScreen.techOrder);
        // Without its income, the computer's 7500 only falls by what it spends.
        synchronized (screen) {
            GameScreen.incomeAmounts[1] = 0;
        }
        for (int slot = 4; slot < 8; slot++) {
            hurry(slot);
            // Slot 4 + i must hold building techOrder[i] + 1 once its build ends.
            assertEquals(GameScreen.techOrder[slot - 4] + 1, GameScreen.towerSlots[slot]);
        }
        // 7500 less the four prices 1000, 1500, 1500 and 1750 leaves at most 1750.
        assertTrue(GameScreen.money[1] <= 7500 - 1000 - 1500 - 1500 - 1750);
        waitFor(() -> {
            // Entries 10 to 19 of unitSlots, ints 140 to 279, hold the computer's units.
            for (int i = 140; i < 280; i += 14) {
                if (GameScreen.unitSlots[i] != -1) {
                    return true;
                }
            }
            return false;
        });
        // Unit purchases must take the rest below 1750.
        assertTrue(GameScreen.money[1] < 1750);
        waitFor(() -> ((int[]) field("upgradeLevels"))[5] == 1);
        quit();
    }

    @Test
    public void unitsFightBombAndHitTheBaseWhileBasesPayIncome() {
        newGame(false, 0, 4);
        // The computer's 6500 only pays for its four buildings; 9999 also pays for units to fight.
        synchronized (screen) {
            GameScreen.money[1] = 9999;
        }
        build(0);
        press(DOWN);
        build(2);
        int money = GameScreen.money[0];
        // The base's income must raise money[0] with nothing sold.
        waitFor(() -> GameScreen.money[0] > money);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(UP);
        press(UP);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // effects holds records of 8 ints; the wait needs one whose first value is 0 to 7.
        waitFor(() -> {
            for (int i = 0; i < GameScreen.effects.length; i += 8) {
                if (GameScreen.effects[i] >= 0 && GameScreen.effects[i] < 8) {
                    return true;
                }
            }
            return false;
        });
        waitFor(() -> GameScreen.baseHealth[1] < GameScreen.baseMaxHealth[1]);
        waitFor(() -> {
            for (int i = 0; i < 12; i++) {
                if (i != 5 && i != 6 && GameScreen.killCounts[i] > 0) {
                    return true;
                }
            }
            return false;
        });
        // Then the computer's factory count must be above 0 and, with its money zeroed, its income
        // must bring money back above 0.
        waitFor(() -> GameScreen.factoryCount[1] > 0);
        synchronized (screen) {
            GameScreen.money[1] = 0;
        }
        waitFor(() -> GameScreen.money[1] > 0);
        quit();
    }

    @Test
    public void pauseAndTheDialogFreezeTimeAndLeadBackToPlayOrTheMenu() {
        newGame(false, 0, 0);
        press(LEFT_SOFT);
        // LEFT_SOFT pauses on screen 0 and again resumes; RIGHT_SOFT opens the dialog, screen 6,
        // whose FIRE returns to play.
        assertEquals(0, GameScreen.currentScreen);
        assertFrozen();
        press(LEFT_SOFT);
        assertEquals(14, GameScreen.currentScreen);
        press(RIGHT_SOFT);
        assertEquals(6, GameScreen.currentScreen);
        assertFrozen();
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 14);
        quit();
    }

    @Test
    public void musicPlaysOnlyDuringPlayWhileTheSettingIsOn() {
        newGame(false, 0, 0);
        // One Player is read once and watched through pause, resume, quit and a game with music
        // off.
        Player player = (Player) field("musicPlayer");
        waitFor(() -> player.getState() == Player.STARTED);
        press(LEFT_SOFT);
        waitFor(() -> player.getState() != Player.STARTED);
        press(LEFT_SOFT);
        waitFor(() -> player.getState() == Player.STARTED);
        quit();
        waitFor(() -> player.getState() != Player.STARTED);
        // settings presses UP on the settings screen, which MenuTest shows turning music off; the
        // next game must then stay silent.
        settings();
        newGame(false, 0, 0);
        int start = GameScreen.gameTime;
        waitFor(() -> GameScreen.gameTime > start + 500);
        assertTrue(player.getState() != Player.STARTED);
        quit();
        settings();
    }

    @Test
    public void hiddenPlayComesBackOnTheDialog() {
        newGame(false, 0, 0);
        Display display = Display.getDisplay(Start.getInstance());
        // Showing another Displayable hides the canvas; when the canvas is shown again the game
        // opens the dialog, screen 6, rather than play.
        display.setCurrent(new Form("call"));
        waitFor(() -> (Boolean) field("hidden"));
        display.setCurrent(screen);
        waitFor(() -> GameScreen.currentScreen == 6);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 14);
        quit();
    }

    @Test
    public void emptyingTheEnemyBaseWinsThroughTheVictoryTextToTheTally() {
        newGame(false, 0, 0);
        emptyTheEnemyBase();
        assertEquals(0, GameScreen.baseHealth[1]);
        int shown = GameScreen.gameTime;
        // A key right after the win must leave the popup on screen 30; keys count only after 2000
        // units of game time, as leaveLoss shows for the loss popup.
        screen.keyPressed(FIRE);
        assertEquals(30, GameScreen.currentScreen);
        screen.keyReleased(FIRE);
        waitFor(() -> GameScreen.gameTime > shown + 2000);
        press(FIRE);
        // After the win popup, FIRE shows the victory text, screen 18, then the tally, screen 2,
        // whose left soft key leads to the menu.
        waitFor(() -> GameScreen.currentScreen == 18);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 2);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
    }

    @Test
    public void emptyingTheOwnBaseLosesToTheMenu() {
        newGame(false, 0, 0);
        hurry(4);
        // Waits for the computer's first unit at entry 140, then sets the own base to 1 and moves
        // that unit one step short of its lane's end, as emptyTheEnemyBase does for the other
        // side.
        waitFor(() -> GameScreen.unitSlots[140] == 0);
        synchronized (screen) {
            GameScreen.baseHealth[0] = 1;
            GameScreen.unitSlots[141] = GameScreen.unitSlots[149] - 1;
        }
        waitFor(() -> GameScreen.currentScreen == 1);
        assertEquals(0, GameScreen.baseHealth[0]);
        leaveLoss();
    }

    @Test
    public void theFifthMapsTimeLimitEndsInALoss() {
        newGame(false, 0, 4);
        assertEquals(250000, GameScreen.timeLimit);
        synchronized (screen) {
            // Backdating the start by 249000 of the 250000 limit leaves 1000 units of game time
            // before the loss.
            GameScreen.missionStartTime = GameScreen.gameTime - 249000;
        }
        leaveLoss();
    }

    /**
     * In play as the left side: a soldier is made, the right base is left with one point of
     * health and the soldier is moved to the end of its lane; waits for the win popup.
     */
    static void emptyTheEnemyBase() {
        build(0);
        buy(0);
        // Waits for the first unit entry to hold a soldier, then moves it to one short of the end
        // value at index 9, so its next move reaches the base.
        waitFor(() -> GameScreen.unitSlots[0] == 0);
        synchronized (screen) {
            GameScreen.baseHealth[1] = 1;
            GameScreen.unitSlots[1] = GameScreen.unitSlots[9] - 1;
        }
        waitFor(() -> GameScreen.currentScreen == 30);
    }

    /**
     * The loss popup takes keys only 2 s after it opened; then the left soft key goes to the menu.
     */
    static void leaveLoss() {
        waitFor(() -> GameScreen.currentScreen == 1);
        int shown = GameScreen.gameTime;
        screen.keyPressed(LEFT_SOFT);
        assertEquals(1, GameScreen.currentScreen);
        screen.keyReleased(LEFT_SOFT);
        waitFor(() -> GameScreen.gameTime > shown + 2000);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
    }

    /**
     * Game time stands still while real time passes.
     */
    static void assertFrozen() {
        int time = GameScreen.gameTime;
        // Checks under the lock on every poll for 300 ms of wall time.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            assertTrue(holds(() -> GameScreen.gameTime == time));
        }
    }

    /**
     * Flips the sound setting from the main menu's first item.
     */
    static void settings() {
        // Two LEFT steps from item 0 reach the settings item, and two RIGHT steps return to item
        // 0.
        pick(LEFT, 16);
        pick(LEFT, 16);
        press(FIRE);
        waitFor(() -> GameScreen.currentScreen == 100);
        press(UP);
        press(RIGHT_SOFT);
        waitFor(() -> GameScreen.currentScreen == 16);
        pick(RIGHT, 16);
        pick(RIGHT, 16);
    }
}
