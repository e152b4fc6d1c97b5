/*
 * Runs a two-sided lane battle game on a 176 by 220 MIDP GameCanvas, together with its splash,
 * menus, story screens, score tables and a pay prompt. A thread started by startThread loops
 * updateMusic, tick, updateTime, repaint and serviceRepaints; tick, paint and keyPressed all
 * synchronize on the canvas, and keyPressed also calls handleInput directly. The byte codes
 * screenState and currentScreen pick what tick updates and what paint draws, and gameTime, which
 * stops on screens 0 and 6, is the clock that every game timer compares against. The battle lives
 * in static fixed-size arrays: twenty 14-int unit records, twenty-four 8-int effect records and
 * eight building slots, with the unit records and slots split into a left half and a right half.
 * The player takes one side and computerTurn plays the other.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static fields carry the game state shared by the game thread, key events and paint, so every
 * instance sees the same game; instance fields hold images, label text, the music player and the
 * pay-prompt layout.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static boolean titlePending = false;
    /**
     * gameTime at which the stage result is decided, or -1 while no base has been predicted to
     * fall; startStage resets it to -1.
     */
    static int deadlineTime;
    /**
     * Building per slot: 0 for empty, otherwise building type + 1. Slots 0..3 belong to the left
     * side and 4..7 to the right; within a side, slots 0 and 1 form the upper row and 2 and 3 the
     * lower, as drawMap places them.
     */
    static int[] towerSlots = new int[8];
    /**
     * Item codes of the open build menu, null while no menu is open: 0..3 build that building
     * type, 4..7 queue unit type code - 4, 8..11 sell building type code - 8, and 12 and up
     * research, where (code - 12) % 5 is the unit type or 4 for the defence and (code - 12) / 5 is
     * the current level. menuIcons and menuLabels run parallel to it.
     */
    static int[] menuIds;
    static int[] menuIcons;
    static String[] menuLabels;
    /**
     * Highlighted position within the four visible menu cells, 0..3; the chosen item is menuScroll
     * + menuSelected.
     */
    static int menuSelected;
    /**
     * Index of the first visible menu item; handleInput moves it only when the highlight is
     * already at an edge cell.
     */
    static int menuScroll;
    /**
     * Whether each side's defence stands, index 0 for the left side. finishBuild sets it for item
     * 16 and damageDefence clears it once the shield is used up.
     */
    static boolean[] hasDefence = new boolean[2];
    /**
     * Building types each side may build, read from the map definition: 0..3 for the left side by
     * building type and 4..7 for the right.
     */
    static boolean[] unlockedBuildings = new boolean[8];
    /**
     * Number of unlocked building types per side; buildMenu sizes the empty-slot menu with it, so
     * it must equal the count of true entries in unlockedBuildings for that side.
     */
    static int[] buildingCount = new int[2];
    static int ownBuildingCount;
    static int enemyBuildingCount;
    /**
     * Index into techOrder of the computer's next building; at 4 all four of its slots have been
     * started and computerTurn moves on to units.
     */
    static int techStep;
    /**
     * Finished type-0 buildings per side, index 0 left. Income is multiplied by it, so a side with
     * none earns nothing; selling a type-0 building lowers it again.
     */
    static int[] factoryCount = new int[2];
    /**
     * Money per side, index 0 left. The player's purse is money[0] when isRedSide is true, else
     * money[1].
     */
    static int[] money = new int[2];
    /**
     * Per lane, the index of the unit record furthest along that lane, or -1: entries 0..11 for
     * the left side's lanes and 12..23 for the right's. updateLanes rebuilds it on every update.
     */
    static int[] laneFronts = new int[24];
    /**
     * Base hit points per side, index 0 left, set from the map definition; effects of types 8 and
     * 12 lower baseHealth on their last frame and clamp it at 0. The bars divide by baseMaxHealth,
     * so it must not be 0.
     */
    static int[] baseMaxHealth = new int[2];
    static int[] baseHealth = new int[2];
    /**
     * Twenty-four effect records of 8 ints: +0 type or -1 when free, +1 x, +2 start y, +3 current
     * y for a bomb or frame for an explosion, +4 start time, +5 1 when the right base is the
     * target, +6 last frame, +7 damage. Types 0..3 are falling bombs by bomber level; 8 and up are
     * explosions.
     */
    static int[] effects = new int[192];
    /**
     * Construction steps done per slot, 0..100; drawMap shows it as a 40-pixel bar.
     */
    static int[] buildProgress = new int[8];
    /**
     * Milliseconds per construction step per slot, so a whole job takes about 100 times this
     * value.
     */
    static int[] buildDuration = new int[8];
    /**
     * Makes drawMap repaint the bottom panel on its next call; otherwise the panel is only redrawn
     * every 2000 ms.
     */
    static boolean needsRedraw = true;
    static int lastRedrawTime = 0;
    /**
     * Milliseconds per construction step, indexed by side * 4 + building type; 100 gives a build
     * of about 10 s.
     */
    public static final int[] buildingDelays = {100, 150, 200, 250, 100, 150, 200, 250};
    /**
     * Milliseconds per production step, indexed by side * 4 + unit type; 25 gives about 2.5 s per
     * unit.
     */
    public static final int[] unitDelays = {25, 35, 50, 80, 25, 35, 50, 80};
    /**
     * Milliseconds per research step, 15 entries per side: index side * 15 + (item code - 12).
     */
    public static final int[] upgradeDelays = {
        20, 25, 30, 40, 40,
        25, 30, 35, 45, 45,
        35, 35, 40, 50, 50,
        20, 25, 30, 40, 40,
        25, 30, 35, 45, 45,
        35, 35, 40, 50, 50
    };
    /**
     * Building prices by building type: entries 0..3 are charged to the player in buyItem and 4..7
     * to the computer in computerTurn.
     */
    public static final int[] buildingCosts = {1000, 1500, 2000, 1750, 1000, 1500, 2000, 1750};
    /**
     * Refund for selling a building, by building type.
     */
    public static final int[] sellPrices = {750, 1000, 1200, 1050};
    /**
     * Training price by unit type 0..3, for both sides.
     */
    public static final int[] unitCosts = {25, 50, 75, 100};
    /**
     * Research price by item code - 12; e.g. code 18, unit type 1 at level 1, costs techCosts[6] =
     * 300. Only the player is charged; computerTurn starts research without paying.
     */
    public static final int[] techCosts = {100, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300, 400, 400, 400, 500};
    /**
     * Damage by type + level * 5; column 4 is the defence.
     */
    public static final int[] unitDamages = {
        20, 100, 50, 100, 25,
        50, 150, 100, 150, 50,
        90, 200, 150, 200, 75,
        150, 300, 250, 300, 100
    };
    /**
     * Damage a dropped bomb deals, by the bomber side's type-3 upgrade level 0..3.
     */
    public static final int[] explosionDamages = {100, 150, 200, 350};
    /**
     * Same layout as unitDamages; column 4 is the defence's shield.
     */
    public static final int[] unitHitPoints = {
        20, 100, 100, 100, 100,
        50, 150, 150, 150, 150,
        85, 200, 200, 200, 200,
        100, 250, 250, 250, 250
    };
    /**
     * Current shield of each side's defence, index 0 left; finishBuild fills it and damageDefence
     * subtracts from it.
     */
    public static int[] defenceHealth = {0, 0};
    /**
     * Minimum wait in ms between attacks, by upgrade level; scheduleAttack adds a random part
     * below spawnRandomDelays of the same level.
     */
    public static int[] spawnMinDelays = {3000, 2500, 1500, 1200};
    public static int[] spawnRandomDelays = {1500, 1250, 1000, 850};
    /**
     * Milliseconds per one-unit step by unit type; a type-0 unit needs 88 steps of just over 300
     * ms, roughly 26 s, to cross.
     */
    public static int[] moveIntervals = {300, 350, 100, 60};
    /**
     * Underscore-separated fields read by startStage at fixed character offsets: map file digit,
     * left and right unlock flags, left and right starting money, left and right upgrade caps,
     * four base-health values, two four-digit tech orders, two income amounts, two two-digit
     * income periods in seconds, ten unit-type digits and a time limit in seconds (0 for none).
     * Which health, tech and income fields go to which side depends on isRedSide. The layout is
     * positional, so every field must keep its width.
     */
    public static String[] mapDefinitions = {
        "1_1001_1001_4000_3725_2_3_2000_2000_1700_2000_0120_0120_0025_0400_03_20_0011112223_0000",
        "2_1011_1011_9000_9995_3_3_4000_3000_3500_3500_0132_0132_0030_0030_03_20_0011122333_0000",
        "2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000",
        "3_1111_1111_2750_2750_2_2_6000_5000_4000_4000_0123_0123_0100_0020_03_20_0000001113_0000",
        "3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0250"
    };

    /**
     * Entries 0..2 are the computer's action interval and entries 3..5 its research interval, each
     * picked by difficulty 0..2.
     */
    static final int[] computerIntervals = {3000, 2500, 1750, 30000, 15000, 10000};
    /**
     * Difficulty 0..2; picks computerIntervals and, with side and map, the high-score board.
     */
    static int difficulty = 0;
    /**
     * Indices 0..3 count destroyed left-side units by type, and index 4 counts the left defence.
     * Indices 7..10 and 11 do the same for the right side. endStage writes kill totals to 5 and 12
     * and weighted scores to 6 and 13.
     */
    static int[] killCounts = new int[14];
    /**
     * Score per destroyed item, by unit type 0..3 and then the defence; e.g. three type-0 units
     * and one bomber give 3*5 + 1*50 = 65.
     */
    static int[] scoreWeights = {5, 10, 25, 50, 75};
    /**
     * gameTime at stage start; endStage overwrites it with the stage length, which drawTally
     * shows.
     */
    static int missionStartTime;
    /**
     * gameTime at endStage; drawTally times its count-up from it.
     */
    static int missionEndTime;
    /**
     * Stage time limit in ms, 0 for none; once exceeded updateGame switches to screen 1.
     */
    static int timeLimit;
    String[] difficultyLabels = {getString(48), getString(49), getString(50)};

    String[] levelNames = {getString(34), getString(35), getString(36), getString(37), getString(38)};

    /**
     * Board names and scores loaded by saveScore; they stay set through name entry and the table
     * screen and are dropped when the table is left.
     */
    static String[] highScoreNames;
    static int[] highScores;
    /**
     * High-score board number 1..30: 15 boards per side, 5 per difficulty, one per map; e.g. right
     * side, difficulty 2, map 4 gives 15 + 10 + 4 + 1 = 30. Names are stored under 30 + this
     * value.
     */
    static int scoreBoardOffset;
    /**
     * Row where the new score was inserted; handleNameInput writes the entered name there.
     */
    static int newScoreIndex;
    /**
     * Map 0..4; also picks the briefing, the closing text and the pay stage.
     */
    static int selectedMapIndex = 0;
    static int dummyTime = 238;
    /**
     * Earliest gameTime for the computer's next research start; upgradeInterval below is the
     * spacing between starts.
     */
    static int nextUpgradeTime;
    static int upgradeInterval;
    /**
     * Sprite per building type: entries 0..3 for the left side and 4..7 for the right.
     */
    private static final byte[] towerSpriteIds = {4, 2, 1, 3, 8, 6, 9, 7};
    /**
     * Money paid per type-0 building each income period, per side.
     */
    static int[] incomeAmounts = new int[2];
    /**
     * Income period in ms per side, from the two-digit seconds fields of the map definition.
     */
    static int[] incomeIntervals = new int[2];
    static int[] randomUnitTypes = new int[10];
    /**
     * gameTime of each side's last payout; updateGame pays whole periods elapsed since then.
     */
    static final int[] lastIncomeTime = new int[2];
    /**
     * Number of research jobs the computer may run: the sum of its side's five upgrade caps.
     */
    static int upgradeQuota;
    /**
     * How many research jobs the computer has started; its next job is item code 12 + this.
     */
    static int nextUpgrade;
    /**
     * Job running or waiting per slot, -1 for none: a building type 0..3, a unit code 4..7 or a
     * research code 12 and up, the same codes as menuIds.
     */
    static int[] queuedBuildType = new int[8];
    /**
     * Units waiting to be trained, indexed side * 4 + unit type; buyItem stops at 9 and drawMap
     * shows the count as one digit sprite.
     */
    static int[] queuedUnitCount = new int[8];
    /**
     * gameTime of each slot's last construction step; startBuild sets 0 so the first step comes at
     * once.
     */
    static int[] buildStartTime = new int[8];
    /**
     * Whether each slot's job is advancing.
     */
    static boolean[] isBuilding = new boolean[8];
    /**
     * Highest upgrade level allowed per item, same layout as upgradeLevels, from the map
     * definition.
     */
    private static int[] upgradeCaps = new int[10];
    /**
     * Upgrade levels: 0..3 follow unit types and 4 the defence for the left side, and 5..9 the same
     * for the right.
     */
    private static int[] upgradeLevels = new int[10];
    /**
     * Per side, the time from which the defence's shots are timed: while idle the time of its next
     * allowed shot, while firing the time of its last frame change.
     */
    static int[] defenceAttackTimes = new int[2];
    /**
     * Per side, -1 while the defence is idle, then 0 and 1 for its two firing frames; drawMap adds
     * it to the defence's shot sprite id.
     */
    static int[] defenceFireState = new int[2];
    /**
     * Building types the computer builds, one per own slot in slot order.
     */
    static int[] techOrder = new int[4];
    /**
     * Milliseconds between computer turns, and gameTime of the last one.
     */
    static int computerInterval;
    static int lastComputerTime;
    static boolean pickingSlot = true;
    /**
     * True when the player owns the left side: slots 0..3, unit records 0..139 and money[0]; the
     * computer then owns the right.
     */
    static boolean isRedSide = true;
    /**
     * Player's selected slot 0..3 within their own four.
     */
    static int selectedSlot = 0;
    /**
     * Twenty unit records of 14 ints; records from 0 to 139 belong to the left side and from 140
     * on to the right. Fields: +0 type or -1 when free, +1 distance moved from the own end, +2
     * lane, +3 last move time, +4 next attack time, +5 bomb drop distance, +6 hit-flash time, +7
     * hit points, +8 walk frame, +9 end distance, +10 width, +11 hit-flash state, +12 firing
     * state, +13 walk-frame time. A left unit is drawn at world x = distance + 96 and a right one
     * at 192 - distance.
     */
    static int[] unitSlots = new int[280];
    static int[] cellCounts = new int[12];
    /**
     * Screen y per lane. spawnUnit puts type 3 in lanes 0..2, type 2 in 3..5, type 1 in 6..8 and
     * type 0 in 9..11.
     */
    static int[] laneYs = {10, 20, 30, 40, 50, 60, 80, 90, 100, 110, 120, 128};
    /**
     * Main menu labels; updateMenu picks the action by comparing the selected text with these, so
     * the entries must stay distinct.
     */
    String[] menuItems = {getString(0), getString(2), getString(3), "\u6e38\u620f\u8bbe\u7f6e", getString(4)};
    static int menuIndex;
    /**
     * 14 during a stage and 15 elsewhere; tick runs updateGame and handleInput for 14 and
     * updateMenu otherwise, and paint draws the map only for 14.
     */
    static byte screenState;
    /**
     * Screen code. In a stage: 14 play, 8 map scrolling, 0 pause popup, 6 two-choice dialog, 1
     * loss and 30 win popup. Outside: 120 splash, 16 main menu, 20 about, 21 help, 100 settings,
     * 24 side, 3 difficulty and 10 map pickers, 25 label slide, 23, 5, 9, 11, 12 and 28 dialog
     * steps between pickers, 27 and 17 briefing, 19 loading title, 18 closing story, 2 tally, 29
     * name entry, 4 score table.
     */
    static byte currentScreen;
    /**
     * Whether paint draws the dialog strip over the screen through drawTransition; startSlide
     * turns it on.
     */
    static boolean showOverlay = false;
    /**
     * Code of the open two-choice dialog; with 22 its second choice leaves the stage for the main
     * menu.
     */
    static byte dialogCode = 0;
    /**
     * Screen restored when a popup or dialog closes, or shown after the label slide started from
     * screen 23.
     */
    static byte returnScreen = 0;
    /**
     * Label that drawMenu shows on dialog-step screens, and the text screen 23 slides in.
     */
    static String dialogMessage;
    String popupTextA;
    String dialogLineA;
    String dialogLineB;
    String dialogLineC;
    /**
     * When true, drawNameEntry draws its box on the next paint and clears the flag.
     */
    static boolean popupPending;
    /**
     * 0 selects the dialog's second line, 1 its third.
     */
    static int dialogSelection;
    /**
     * Brightness 128..255 of the selected-slot outline; paint moves it by pulseStep every 100 ms
     * of play.
     */
    static int pulseAlpha = 0;
    static int pulseStep = 16;
    static int textScroll;
    static int textLineSpacing = 5;
    /**
     * Frames indexed by sprite id, filled in init from the sprite sheet and the font; the draw
     * helpers read each frame's width, height and sheet offset.
     */
    static Frame[] sprites;
    // Character set for text rendering
    static String fontCharset = " \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044b\u044a\u044c\u044d\u044e\u044f:.-!,*#$?1234567890()";
    static Image spriteSheet; // Main sprite sheet for game graphics
    /**
     * First visible help line; updateMenu keeps it within 0..helpLines.length - 5.
     */
    static int helpScroll;
    /**
     * First visible briefing line; setScreen resets it to 0.
     */
    static int listScroll;
    /**
     * Clearing running ends the run loop, which then calls notifyDestroyed; the main menu's last
     * item does this.
     */
    static volatile Thread gameThread = null;
    static boolean running;
    /**
     * Game clock in ms; updateTime advances it except on screens 0 and 6, which pauses every timer
     * in the stage.
     */
    public static int gameTime = 0;
    /**
     * currentTimeMillis at thread start, cut to int; updateTime measures the clock from it.
     */
    public static int startMillis;
    private static int lastActionTime; // Time of the last screen change
    /**
     * Signed value used by updateDrag: milliseconds held times scrollDirection.
     */
    static int scrollSpeed;
    /**
     * 1 to scroll right, -1 left, 0 to stand still.
     */
    static int scrollDirection;
    /**
     * Internal key code that started the current drag; a different keyCode restarts the drag.
     */
    static int dragButton;
    /**
     * gameTime when the current drag began; scrolling speeds up with time held.
     */
    static int dragStartTime;
    /**
     * When true, menu changes play slide animations; when false updateMenu sets the target screens
     * directly.
     */
    static boolean animateTransitions = true;
    static Image transitionFrameA = null; // Previous transition frame
    static Image transitionFrameB = null; // Current transition frame
    static int slideDirection; // Direction of slide transition (-1 left, 1 right)
    static int slideStartTime; // Start time of slide transition
    static int slideX; // Current X position of transition slide
    static byte slideNextScreen; // Next screen to show after transition
    static Image dialogImage; // Image for dialog overlay
    static int transitionStart; // Start time for dialog transition
    static int transitionMode; // Transition mode: 0=slide in, 1=slide out
    static boolean transitionDone = true; // Flag when transition is complete
    static int transitionX; // Current X position of dialog
    static int transitionY; // Current Y position of dialog
    static int transitionWidth; // Width of dialog in transition
    static int transitionStartX; // Starting X for transitions

    /**
     * Tile map of the current stage, loaded in startStage; clearImageCache drops its image and
     * data.
     */
    static TileMap map = new TileMap();
    /**
     * Milliseconds since startMillis as of the last updateTime.
     */
    public static int lastFrameTime;
    /**
     * Images by resource path; clearImageCache removes the menu art from it.
     */
    static Hashtable imageCache;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Screen size; viewHeight is also the clip height that drawSpriteWidth restores, so drawMap
     * lowers it to 140 while drawing the battlefield.
     */
    static int screenWidth = 176;
    static int viewHeight = 220;
    /**
     * Horizontal view offset into the 288-pixel battlefield, 0..112; 0 shows the left base and 112
     * the right.
     */
    static int mapScrollX = 0;
    static int mapScrollY = 0;
    static int keyCode = 0; // Last pressed key code
    static int lastPulseTime = 0; // Last pulse animation time
    static int lastProductionTime = 0; // Last production update time
    /**
     * Lines shown by drawList on screen 20.
     */
    private static String[] aboutLines = {"\u793a\u4f8b\u5de5\u4f5c\u5ba4", "STUDIO.EXAMPLE",
            "\u7535\u8bdd\uff1a", "000-0000-0000", "QQ\uff1a", "10000000 10000001", "Email\uff1a",
            "support@studio.example"};
    /**
     * Lines shown on screen 21; the first is drawn as a heading.
     */
    private static String[] helpLines = {"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u7b80\u4ecb",
            "\u6218\u4e89\u8ba9\u539f\u672c\u7e41\u8363\u7684\u4f0a\u683c",
            "\u5854\u592b\u56fd\u6e10\u663e\u8352\u829c\uff0c\u9762\u5bf9",
            "\u624e\u514b\u65e0\u4f11\u6b62\u7684\u4fb5\u7565\uff0c\u4f0a",
            "\u683c\u5854\u592b\u7684\u519b\u961f\u5728\u8fb9\u5883\u9a7b",
            "\u624e\u4e3a\u4e86\u593a\u56de\u9886\u571f\u7b56\u5212\u7740",
            "\u6700\u540e\u7684\u7edd\u5730\u53cd\u51fb\u3002", "", "\u53f3\u952e\uff1a\u547c\u51fa\u83dc\u5355",
            "\u5de6\u952e\uff1a\u6682\u505c", "\u4e0a\u65b9\u5411\u952e\uff0f\uff12\u53f7\u952e\uff1a",
            "\u5411\u4e0a\u79fb\u52a8\uff0c\u53d6\u6d88\u5bf9\u5f53\u524d", "\u5efa\u7b51\u7684\u9009\u62e9",
            "\u4e0b\u65b9\u5411\u952e\uff0f\uff18\u53f7\u952e\uff1a", "\u5411\u4e0b\u79fb\u52a8",
            "\u5de6\u65b9\u5411\u952e\uff0f\uff14\u53f7\u952e\uff1a", "\u5411\u5de6\u79fb\u52a8",
            "\u53f3\u65b9\u5411\u952e\uff0f\uff16\u53f7\u952e\uff1a", "\u5411\u53f3\u79fb\u52a8",
            "\u786e\u5b9a\uff0f\uff15\u53f7\u952e\uff1a", "\u9009\u62e9\u8981\u5efa\u9020\u7684\u5efa\u7b51",
            "\u518d\u6b21\u6309\u786e\u5b9a\uff0f\uff15\u53f7\u952e\uff1a", "\u5f00\u59cb\u5236\u9020\u5efa\u7b51", "",
            "\u5efa\u7b51\u4f5c\u7528", "\u57fa\u5730--\u57f9\u8bad\u58eb\u5175\u548c\u83b7\u5f97",
            "\u8d44\u91d1\u3002\u5de5\u5382--\u751f\u4ea7\u5766\u514b",
            "\u3002\u98de\u673a\u573a--\u751f\u4ea7\u98de\u673a\u3002",
            "\u7814\u53d1\u4e2d\u5fc3--\u63d0\u5347\u6b66\u5668\u6027", "\u80fd\u3002"};
    /**
     * Lines shown on screens 17 and 18, taken from storyLines.
     */
    private static String[] briefingLines;
    /**
     * Entries 0..4 are left-side briefings by map, 5..9 right-side briefings, 10..14 left-side
     * closing texts and 15..19 right-side ones; the index is base + selectedMapIndex.
     */
    private String[][] storyLines = {{"\u5173\u5361\u4e00", "\u536b\u661f\u56fe\u7247\u663e\u793a,\u90bb\u56fd\u5361\u624e",
            "\u4f3c\u4e4e\u6709\u5728\u6211\u4eec\u7684\u8fb9\u5883\u96c6",
            "\u7ed3\u90e8\u961f\u7684\u8ff9\u8c61,\u53ef\u80fd\u662f\u4fb5",
            "\u7565\u6211\u56fd\u505a\u51c6\u5907,\u547d\u4ee4\u4f60\u7c89",
            "\u788e\u4ed6\u4eec\u7684\u9634\u8c0b,\u8bb0\u4f4f\u63d0\u5347",
            "\u6b66\u5668\u6027\u80fd\u624d\u662f\u51fb\u8d25\u4ed6\u4eec", "\u7684\u5173\u952e\u3002"},
            {"\u5173\u5361\u4e8c", "\u6211\u4eec\u7684\u57fa\u5730\u906d\u5230\u90bb\u56fd\u5361",
            "\u624e\u514b\u7684\u98de\u673a\u7684\u8f70\u70b8\uff0c\u8d76",
            "\u5feb\u7ec4\u7ec7\u90e8\u961f\u8fdb\u884c\u53cd\u51fb\uff0c",
            "\u8ba9\u4ed6\u4eec\u770b\u770b\u6211\u4eec\u7a7a\u519b\u7684", "\u5389\u5bb3!"},
            {"\u5173\u5361\u4e09", "\u6218\u4e89\u5df2\u7ecf\u5230\u8fbe\u4e86\u4e00\u4e2a\u76f8\u6301",
            "\u7684\u9636\u6bb5\uff0c\u8be5\u662f\u7ed9\u5361\u624e\u514b\u81f4",
            "\u547d\u4e00\u51fb\u7684\u65f6\u5019\u4e86!"},
            {"\u5173\u5361\u56db", "\u7ecf\u8fc7\u4e0a\u6b21\u6218\u6597\uff0c\u6211\u4eec\u540e\u52e4",
            "\u5df2\u7ecf\u8ddf\u4e0d\u4e0a\u4e86\uff0c\u8bf7\u6ce8\u610f\u6218", "\u4e89\u7684\u6d88\u8017!"},
            {"\u5173\u5361\u4e94", "\u5361\u624e\u514b\u8981\u7528\u751f\u5316\u6b66\u5668\u548c\u6211\u4eec",
            "\u505a\u6700\u540e\u7684\u4e00\u640f\uff0c\u4f60\u7684\u4efb\u52a1\u5c31",
            "\u662f\u57284\u5206\u949f\u91cc\u6d88\u706d\u4ed6\u4eec!\u8fd9\u662f",
            "\u8bc1\u660e\u4f60\u6700\u597d\u7684\u673a\u4f1a!"},
            {"\u5173\u5361\u4e00", "\u4f5c\u6218\u6307\u6325\u90e8\u5df2\u7ecf\u4e0b\u8fbe",
            "\u4e86\u4f5c\u6218\u547d\u4ee4\uff0c\u8be5\u662f\u6211",
            "\u4eec\u6559\u8bad\u4e00\u4e0b\u6211\u4eec\u90bb\u5c45",
            "\u4f0a\u683c\u5854\u592b\u7684\u65f6\u5019\u4e86!"},
            {"\u5173\u5361\u4e8c", "\u4f0a\u683c\u5854\u592b\u906d\u5230\u6211\u4eec\u7684",
            "\u7a7a\u519b\u8f70\u70b8\u540e\uff0c\u4e00\u5b9a\u4f1a",
            "\u6765\u62a5\u590d\u6211\u4eec\u7684,\u547d\u4ee4\u4f60", "\u6d88\u706d\u4ed6\u4eec."},
            {"\u5173\u5361\u4e09", "\u4f0a\u683c\u5854\u592b\u62b5\u6297\u8fd8\u5728\u7ee7\u7eed",
            "\uff0c\u6211\u4eec\u8d44\u91d1\u4f3c\u4e4e\u6709\u70b9\u4f9b",
            "\u5e94\u4e0d\u4e0a\uff0c\u4f46\u662f\u4f5c\u4e3a\u5e1d\u56fd",
            "\u519b\u4eba\uff0c\u76f8\u4fe1\u4f60\u80fd\u514b\u670d\u7684."},
            {"\u5173\u5361\u56db", "\u524d\u7ebf\u7684\u6218\u51b5\u5df2\u7ecf\u5411\u6211\u4eec",
            "\u6709\u5229\u7684\u5c40\u9762\u53d1\u5c55\uff0c\u8be5\u662f",
            "\u4f60\u5927\u5c55\u8eab\u624b\u7684\u65f6\u5019\u4e86.", ""},
            {"\u5173\u5361\u4e94", "\u6218\u4e89\u8981\u7ed3\u675f\u4e86,\u4e0d\u8fc7\u4f0a",
            "\u683c\u5854\u592b\u4f3c\u4e4e\u8981\u7528\u751f\u5316",
            "\u6b66\u5668\u6765\u626d\u8f6c\u8fd9\u573a\u6218\u4e89.",
            "\u6211\u4eec\u7684\u56de\u7b54\u662f'\u4e0d',\u4f46",
            "\u662f\u7ed9\u4f60\u7ec4\u7ec7\u8fd9\u4e00\u5207\u7684\u65f6", "\u95f4\u53ea\u67094\u5206\u949f..."},
            {"\u80dc\u5229!!", "\u4e8b\u5b9e\u8bc1\u660e\u53ea\u6709\u4f60\u8fd9\u6837\u8bad",
            "\u7ec3\u6709\u7d20\u7684\u4eba,\u624d\u80fd\u53d6\u5f97", "\u6218\u4e89\u7684\u80dc\u5229!"},
            {"\u80dc\u5229!!", "\u6211\u4eec\u7684\u7a7a\u519b\u5728\u4f60\u7684\u624b\u91cc",
            "\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\u4e86!"},
            {"\u80dc\u5229!!", "\u4f19\u8ba1,\u4f60\u5e72\u5f97\u4e0d\u9519!\u7956\u56fd",
            "\u4f1a\u4e3a\u4f60\u9a84\u50b2\u7684."},
            {"\u80dc\u5229!!", "\u6218\u4e89\u8bc1\u660e\u6211\u4eec\u5f53\u521d\u7684\u9009",
            "\u62e9\u4f60\u662f\u5b8c\u5168\u6b63\u786e\u7684!"},
            {"\u80dc\u5229!!", "\u6218\u4e89\u7ed3\u675f\u4e86,\u7956\u56fd\u4f1a\u8bb0\u4f4f", "\u4f60\u7684!"},
            {"\u80dc\u5229!!", "\u6211\u76f8\u4fe1\u4eca\u5929\u5bf9\u4f0a\u683c\u5854\u592b",
            "\u662f\u96be\u5fd8\u7684\u4e00\u5929!"},
            {"\u80dc\u5229!!", "\u4f60\u4eca\u5929\u7684\u4f18\u5f02\u8868\u73b0\u6211\u4f1a",
            "\u6c47\u62a5\u5e1d\u56fd\u8bae\u4f1a\u7684!"},
            {"\u80dc\u5229!!", "\u4f60\u4eca\u5929\u8868\u73b0\u544a\u8bc9\u4f0a\u683c\u5854",
            "\u592b,\u4ec0\u4e48\u662f\u771f\u6b63\u7684\u6218\u4e89!"},
            {"\u80dc\u5229!!", "\u6218\u4e89\u7684\u6700\u7ec8\u7ed3\u679c\u5df2\u7ecf\u5f88",
            "\u660e\u663e\u4e86,\u80dc\u5229\u5c5e\u4e8e\u6709\u4f60",
            "\u8fd9\u6837\u4eba\u624d\u7684\u5e1d\u56fd\u519b\u961f!"},
            {"\u80dc\u5229!!", "\u4e00\u5207\u90fd\u7ed3\u675f\u4e86,\u5e1d\u56fd\u5c06\u4f1a",
            "\u5956\u8d4f\u4f60\u7684!"}};
    /**
     * Text shown in the bottom panel while no menu is open, such as buyItem's shortage message;
     * buildMenu clears it.
     */
    static String statusMessage;
    static Hashtable frameTable; // Hashtable for sprite frame data
    Renderer tileRenderer; // Tile rendering utility (sprites, text)

    // Character set length for name entry
    static final int charsetLength = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
    .length();
    static String nameInput = ""; // Name input characters
    static int nameCursor = 0; // Cursor position in name input

    private Image backgroundImage = null; // Dialog background image
    private Image arrowImage = null; // Arrow sprite image
    private Image splashImage = null; // Splash image
    private Image bottomImage = null; // Bottom bar image
    private int fadeFrames = 0; // Frame counter for splash screen
    private boolean arrowBlink = false; // Arrow blink toggle
    private int blinkCounter = 0; // Blink animation counter
    private int textTop = 10;
    private int lineSpacing = 20; // Vertical spacing between text lines
    private boolean musicOn = true; // Music enabled flag
    private Player musicPlayer; // MIDI player for background music
    private boolean hidden = false; // Canvas hidden flag
    static boolean payPending = false; // Payment pending flag
    static byte payIndex = 0; // Current pay stage index
    static int textCharsPerLine = 9; // Characters per line for pay text display
    static int paidLevel = 0; // Highest pay stage already paid

    /**
     * Area in which drawPay clears the screen and lays out its text.
     */
    int popupWidth = 176;
    int popupHeight = 208;
    int popupTop = 40;
    /**
     * Pay prompt texts for stages 1..3, index stage - 1.
     */
    String[] payTexts = {
        "\u6b32\u77e5\u6e10\u663e\u8352\u829c\u7684\u738b\u56fd\u80fd\u5426\u91cd\u73b0\u5915\u65e5\u7684\u7e41\u8363\uff0c\u70b9\u51fb\u786e\u5b9a1.5\u5143\u7ee7\u7eed\u6e38\u620f",
        "\u6b32\u77e5\u672c\u5173\u6709\u4ec0\u4e48\u65b0\u5175\u79cd\uff1f\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u77e5",
        "\u738b\u56fd\u590d\u5174\u7684\u5927\u4efb\u5c31\u7531\u4f60\u6765\u5b8c\u6210\u4e86\uff01\u70b9\u51fb\u786e\u5b9a1.5\u5143\u5373\u53ef\u73a9\u81f3\u901a\u5173"
    };

    private static MessageConnection smsConnection;

    /**
     * super(false) leaves key events on, so keyPressed and keyReleased are called. An IOException
     * while loading the four images stops at the failing one, leaving it and the later ones null.
     */
    public GameScreen() {
        super(false);
        super.setFullScreenMode(true);
        loadMusic();
        popupTextA = null;
        dialogLineA = null;
        tileRenderer = new Renderer();
        if (this.backgroundImage == null) {
            try {
                this.backgroundImage = Image.createImage("/bk.png");
                this.arrowImage = Image.createImage("/jt.png");
                this.splashImage = Image.createImage("/move.png");
                this.bottomImage = Image.createImage("/bottom.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up everything drawing reads: the renderer's canvas reference and both tables come
     * before loadFrames and loadSprites use them, the font is added to the same frame array, the
     * sheet is cached once, and resetMenu starts at the splash.
     */
    public final void init() {
        Renderer.canvas = this;
        imageCache = new Hashtable();
        frameTable = new Hashtable();
        this.loadFrames("/gfx.obj");
        sprites = new Frame[195];
        this.tileRenderer.loadSprites("/ingame.png", sprites);
        this.tileRenderer.loadFont(fontCharset, sprites);
        spriteSheet = this.loadImage("/ingame.png");
        this.resetMenu();
    }

    /**
     * Outside a stage, on the splash screen, with the first main menu item selected.
     */
    private final void resetMenu() {
        screenState = 15;
        currentScreen = 120;
        menuIndex = 0;
    }

    /**
     * Adds the time since the last call to gameTime unless screen 0 or 6 is up, so a pause freezes
     * builds, income, unit moves and effects alike; lastFrameTime moves on either way, so paused
     * time is never caught up later.
     */
    private final void updateTime() {
        int now = (int) (System.currentTimeMillis() - startMillis);
        if (lastFrameTime != now) {
            int delta = now - lastFrameTime;
            if (currentScreen != 0 && currentScreen != 6) {
                gameTime += delta;
            }
            lastFrameTime = now;
        }
    }

    /**
     * Each pass handles music, advances logic with tick, then moves the clock and paints;
     * serviceRepaints blocks until paint has run, which paces the loop. Once running is cleared
     * the MIDlet is destroyed.
     */
    public final void run() {
        while (running) {
            this.updateMusic();
            this.tick();
            this.updateTime();
            this.repaint();
            this.serviceRepaints();
        }
        Start.getInstance().notifyDestroyed();
    }

    /**
     * During a stage the world updates except while screen 0 or 6 is up, and handleInput runs
     * every pass as well as on key presses, which drives held-key scrolling on screen 8. Outside a
     * stage updateMenu handles both logic and keys.
     */
    public final synchronized void tick() {
        if (screenState == 14) {
            if (currentScreen != 0 && currentScreen != 6) {
                this.updateGame();
            }
            this.handleInput();
        } else {
            this.updateMenu();
        }
    }

    /**
     * Draws the battlefield in the top 140 pixels and, when due, the bottom panel. Order: ground
     * tiles, left slots and defence, right slots and defence, units lane by lane, effects, scroll
     * markers, the panel, the enemy base bar and the player's build bars. World x becomes screen x
     * by subtracting mapScrollX.
     */
    final void drawMap(Graphics graphics) {
        graphics.drawImage(bottomImage, 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Offsets of the player's side: 0 or 4 into the slot arrays, 0 or 5 into upgradeLevels.
        int slotBase = isRedSide ? 0 : 4;
        int countBase = isRedSide ? 0 : 5;

        Frame currentSprite;
        // From here drawSpriteWidth restores the clip to the battlefield only, keeping sprites out
        // of the panel until viewHeight is raised again.
        viewHeight = 140;
        graphics.setClip(0, 0, 176, 140);
        this.tileRenderer.drawMapArea(map, mapScrollX + 16, mapScrollY + 16, 0, 0, 176, 140, graphics);

        // Each slot is 48 wide: left slots sit at world x 0 and 48, right ones at 192 and 240,
        // rows at y 80 and 110. A highlight also needs the view resting at the player's own end.
        if (mapScrollX < 48) {
            this.drawTower(graphics, 0, -mapScrollX, 80, isRedSide && selectedSlot == 0 && mapScrollX == 0);
        }

        if (mapScrollX < 96) {
            this.drawTower(graphics, 1, 48 - mapScrollX, 80, isRedSide && selectedSlot == 1 && mapScrollX == 0);
        }

        // The left defence sits between the left rows; its shot sprite (163 + firing state) goes
        // on its right, facing the enemy.
        int miniTowerBaseXL = 24 - mapScrollX + 8;
        int miniTowerBaseYL = 110 - sprites[5].height + 8;
        if (mapScrollX < 72 && hasDefence[0]) {
            this.drawSpriteWidth(graphics, 5, miniTowerBaseXL, miniTowerBaseYL);
        }

        int miniUnitStateL = defenceFireState[0];
        if (-1 != miniUnitStateL) {
            int miniUnitSpriteL = miniUnitStateL + 163;
            currentSprite = sprites[miniUnitSpriteL];
            int miniUnitYL = miniTowerBaseYL + 6 - currentSprite.height / 2;
            this.drawSpriteWidth(graphics, miniUnitSpriteL, miniTowerBaseXL + sprites[5].width, miniUnitYL);
        }

        if (mapScrollX < 48) {
            this.drawTower(graphics, 2, -mapScrollX, 110, isRedSide && selectedSlot == 2 && mapScrollX == 0);
        }

        if (mapScrollX < 96) {
            this.drawTower(graphics, 3, 48 - mapScrollX, 110, isRedSide && selectedSlot == 3 && mapScrollX == 0);
        }

        if (192 - mapScrollX < 176) {
            this.drawTower(graphics, 4, 192 - mapScrollX, 80, !isRedSide && selectedSlot == 0 && mapScrollX >= 112);
        }

        if (240 - mapScrollX < 176) {
            this.drawTower(graphics, 5, 240 - mapScrollX, 80, !isRedSide && selectedSlot == 1 && mapScrollX >= 112);
        }

        // The right defence mirrors the left one, with its shot sprite (161 + firing state) placed
        // on its left.
        int miniTowerBaseXR = 216 - mapScrollX + 8;
        int miniTowerBaseYR = 110 - sprites[10].height + 8;
        if (216 - mapScrollX < 176 && hasDefence[1]) {
            this.drawSpriteWidth(graphics, 10, miniTowerBaseXR, miniTowerBaseYR);
        }

        int miniUnitStateR = defenceFireState[1];
        if (-1 != miniUnitStateR) {
            int miniUnitSpriteR = miniUnitStateR + 161;
            currentSprite = sprites[miniUnitSpriteR];
            int miniUnitYR = miniTowerBaseYR + 5 - currentSprite.height / 2;
            this.drawSpriteWidth(graphics, miniUnitSpriteR, miniTowerBaseXR - sprites[miniUnitSpriteR].width, miniUnitYR);
        }

        if (192 - mapScrollX < 176) {
            this.drawTower(graphics, 6, 192 - mapScrollX, 110, !isRedSide && selectedSlot == 2 && mapScrollX >= 112);
        }

        if (240 - mapScrollX < 176) {
            this.drawTower(graphics, 7, 240 - mapScrollX, 110, !isRedSide && selectedSlot == 3 && mapScrollX >= 112);
        }

        // Lane-major order: every unit of lane 0 is drawn first, so units in later, lower lanes
        // overlap earlier ones.
        for (int row = 0; row < laneYs.length; row++) {
            for (int slot = 0; slot < 280; slot += 14) {
                int unitType = unitSlots[slot];
                if (-1 != unitType && row == unitSlots[slot + 2]) {
                    // Right units count distance from the right end, so x = 96 - distance there;
                    // adding 96 moves both into world x, e.g. left distance 10 gives 106 and right
                    // distance 10 gives 182.
                    int unitX = slot >= 140 ? 96 - unitSlots[slot + 1] : unitSlots[slot + 1];
                    int unitY = laneYs[unitSlots[slot + 2]];
                    int unitWidth = unitSlots[slot + 10];
                    unitX = unitX + 96;
                    // Units wholly outside the 176-pixel view are skipped.
                    if (unitX + unitWidth >= mapScrollX && unitX < mapScrollX + 176) {
                        this.drawSpriteWidth(graphics, this.getUnitSprite(slot), unitX - mapScrollX, unitY);
                        int frameOffset = 0;
                        // Alternates 0 and 1 about every 50 ms for the extra type-2 and type-3
                        // sprites, but only during play or scrolling, so a pause freezes it.
                        if (currentScreen == 14 || currentScreen == 8) {
                            frameOffset = gameTime % 100 <= 50 ? 1 : 0;
                        }

                        // Types 2 and 3 get a second sprite: the left side uses 11/12 and 63/64,
                        // the right side 16/17 and 65/66.
                        if (unitType == 2) {
                            if (slot < 140) {
                                frameOffset += 11;
                            } else {
                                frameOffset += 16;
                            }

                            this.drawSpriteWidth(graphics, frameOffset, unitX + 1 - mapScrollX, unitY - 5);
                        } else if (unitType == 3) {
                            if (slot < 140) {
                                frameOffset += 63;
                                this.drawSpriteWidth(graphics, frameOffset, unitX - 12 - mapScrollX, unitY + 2);
                            } else {
                                frameOffset += 65;
                                this.drawSpriteWidth(graphics, frameOffset, unitX + 23 - mapScrollX, unitY + 2);
                            }
                        }

                        // Hit flash state 0 or 1 draws sprite 156 or 157 centred on the unit.
                        int hitFlash = unitSlots[slot + 11];
                        if (-1 != hitFlash) {
                            int flashSprite = hitFlash + 156;
                            this.drawSpriteWidth(graphics, flashSprite, unitX + (unitWidth >> 1) - (sprites[flashSprite].width >> 1) - mapScrollX, unitY);
                        }

                        // While firing, the shot sprite is 87 - state on the left and 85 - state
                        // on the right, placed at the unit's front; type 1 uses its own pairs
                        // 167/168 and 165/166.
                        int weaponId = unitSlots[slot + 12];
                        if (-1 != weaponId) {
                            int weaponBase;
                            if (slot < 140) {
                                if (unitType == 0) {
                                    this.drawSpriteWidth(graphics, 87 - weaponId, unitX + unitWidth - mapScrollX, unitY + 1);
                                } else if (unitType == 1) {
                                    if (weaponId == 0) {
                                        this.drawSpriteWidth(graphics, 167, unitX + unitWidth - mapScrollX, unitY + 1);
                                    } else {
                                        this.drawSpriteWidth(graphics, 168, unitX + unitWidth - mapScrollX, unitY + 0);
                                    }
                                } else if (unitType == 2) {
                                    this.drawSpriteWidth(graphics, 87 - weaponId, unitX + unitWidth - mapScrollX, unitY + 6);
                                } else if (unitType == 3) {
                                    this.drawSpriteWidth(graphics, 87 - weaponId, unitX + 13 - mapScrollX, unitY + 5);
                                }
                            } else {
                                weaponBase = 85 - weaponId;
                                if (unitType == 0) {
                                    this.drawSpriteWidth(graphics, weaponBase, unitX - sprites[weaponBase].width - mapScrollX, unitY + 1);
                                } else if (unitType == 1) {
                                    int flip = 1;
                                    int weaponSprite;
                                    if (weaponId == 0) {
                                        weaponSprite = 165;
                                    } else {
                                        weaponSprite = 166;
                                        flip = 0;
                                    }

                                    this.drawSpriteWidth(graphics, weaponSprite, unitX - sprites[weaponSprite].width - mapScrollX, unitY + flip);
                                } else if (unitType == 2) {
                                    this.drawSpriteWidth(graphics, weaponBase, unitX - sprites[weaponBase].width - mapScrollX, unitY + 6);
                                } else if (unitType == 3) {
                                    this.drawSpriteWidth(graphics, weaponBase, unitX + 6 - mapScrollX, unitY + 5);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Effect records are walked from the end, the same order in which spawnEffect fills them.
        for (int effect = effects.length - 8; effect >= 0; effect -= 8) {
            int effectType = effects[effect + 0];
            if (-1 != effectType) {
                int effectX = effects[effect + 1];
                // Bombs: levels 0 and 1 share sprite 172, level 2 uses 173 and level 3 uses 174,
                // drawn at the fall y kept in +3.
                if (effectType < 8) {
                    if (effectX + 4 >= mapScrollX && effectX < mapScrollX + 176) {
                        int spriteBase = 172;
                        if (effectType > 4) {
                            spriteBase -= 3;
                        }

                        int frameIndex;
                        if ((frameIndex = effectType & 3) != 0) {
                            frameIndex--;
                        }

                        this.drawSpriteWidth(graphics, spriteBase + frameIndex, effectX - mapScrollX, effects[effect + 3]);
                    }
                } else {
                    // Explosions at frame -1 have not started and are skipped. Types 9 and 10 use
                    // sprites from 158 centred on y; the others use sprites from 67 with their
                    // bottom at y.
                    int effectSprite = effects[effect + 3];
                    int effectY = effects[effect + 2];
                    if (-1 != effectSprite) {
                        if (effectType != 10 && effectType != 9) {
                            effectSprite += 67;
                            currentSprite = sprites[effectSprite];
                            if (effectX + (currentSprite.width >> 1) >= mapScrollX && effectX < mapScrollX + 176) {
                                this.drawSpriteWidth(graphics, effectSprite, effectX - (currentSprite.width >> 1) - mapScrollX, effectY - currentSprite.height);
                            }
                        } else {
                            int spriteBase = effectSprite + 158;
                            currentSprite = sprites[spriteBase];
                            if (effectX + (currentSprite.width >> 1) >= mapScrollX && effectX < mapScrollX + 176) {
                                this.drawSpriteWidth(graphics, spriteBase, effectX - (currentSprite.width >> 1) - mapScrollX, effectY - (currentSprite.height >> 1));
                            }
                        }
                    }
                }
            }
        }

        // While scrolling, sprites 82 and 83 sway: the offset runs 0..5 and back once per second,
        // e.g. 3 at 300 ms puts them at x 61 and 108.
        if (currentScreen == 8) {
            int shake;
            if ((shake = 10 - gameTime % 1000 / 100) > 5) {
                shake = 10 - shake;
            }

            this.drawSpriteWidth(graphics, 82, 58 + shake, 20);
            this.drawSpriteWidth(graphics, 83, 117 - shake - 6, 20);
        }

        // The bottom panel is redrawn only when flagged or every 2000 ms, so code that changes
        // money, menus or messages sets needsRedraw to have it shown at once.
        if (needsRedraw || gameTime - lastRedrawTime > 2000) {
            viewHeight = 220;
            lastRedrawTime = gameTime;
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 140, 176, 148);
            graphics.setColor(15589446);
            graphics.drawLine(0, 140, 176, 140);
            graphics.drawLine(0, 148, 176, 148);
            this.drawSpriteWidth(graphics, 79, 0, 149);
            // Up to four menu cells 25 pixels apart from x 10, offset by menuScroll; the selected
            // cell gets the highlighted frame (base sprite + 1), whose base depends on the side.
            if (menuIds != null) {
                int frameSprite = isRedSide ? 77 : 74;

                for (int row = 0; row < 4 && row < menuIds.length; row++) {
                    int rowX = 10 + row * 25;

                    this.drawSpriteWidth(graphics, menuIcons[menuScroll + row], rowX + 1, 154);
                    if (row == menuSelected) {
                        this.drawSpriteWidth(graphics, frameSprite + 1, rowX, 154);
                    } else {
                        this.drawSpriteWidth(graphics, frameSprite, rowX, 154);
                    }

                    // Cell markers: a sell item shows sprite 146, research shows one sprite 147
                    // per level it would reach, and a training item shows its queue count and the
                    // unit's current upgrade level.
                    int itemType;
                    if ((itemType = menuIds[menuScroll + row]) >= 8 && itemType <= 11) {
                        this.drawSpriteWidth(graphics, 146, rowX + 1, 155);
                    } else if (itemType >= 12) {
                        int level = (itemType - 12) / 5;

                        for (int step = 0; step <= level; step++) {
                            this.drawSpriteWidth(graphics, 147, rowX + 1, 169 - 7 * step);
                        }
                    } else if (itemType >= 4 && itemType <= 7) {
                        int typeIndex = itemType - 4;
                        int queued;
                        if ((queued = queuedUnitCount[slotBase + typeIndex]) != 0) {
                            graphics.setColor(0);
                            graphics.fillRect(rowX + 25 - 5 - 4, 155, 7, 7);
                            this.drawSpriteWidth(graphics, 49 + queued, rowX + 25 - 5 - 3, 156);
                        }

                        int level;
                        if ((level = upgradeLevels[countBase + typeIndex]) != 0) {
                            this.drawSpriteWidth(graphics, 151 + level, rowX + 2, 156);
                        }
                    }
                }

                // Arrows show when items lie before or after the visible four.
                if (menuScroll != 0) {
                    this.drawSpriteWidth(graphics, 80, 2, 160);
                }

                if (menuScroll + 4 < menuIds.length) {
                    this.drawSpriteWidth(graphics, 81, 112, 160);
                }

                this.drawShadowText(graphics, menuLabels[menuScroll + menuSelected], 88, 5, Graphics.TOP | Graphics.HCENTER);
            } else if (statusMessage != null) {
                this.drawCenteredText(graphics, statusMessage, 0, 40, 176, 5);
            }

            // Money is capped at 9999 for display and drawn as four digit sprites from 99; e.g.
            // 3725 gives 3, 7, 2 and 5.
            int displayMoney;
            if ((displayMoney = isRedSide ? money[0] : money[1]) > 9999) {
                displayMoney = 9999;
            }

            this.drawSpriteWidth(graphics, 99 + displayMoney / 1000, 134, 155);
            int thousandsRest = displayMoney % 1000;
            this.drawSpriteWidth(graphics, 99 + thousandsRest / 100, 143, 155);
            int hundredsRest = thousandsRest % 100;
            this.drawSpriteWidth(graphics, 99 + hundredsRest / 10, 152, 155);
            this.drawSpriteWidth(graphics, 99 + hundredsRest % 10, 161, 155);
            // Player base bar: the clip limits sprite 151 to 30 * health / max pixels, e.g. 1000
            // of 2000 shows 15.
            int side = isRedSide ? 0 : 1;
            graphics.setClip(140, 167, 30 * baseHealth[side] / baseMaxHealth[side], 5);
            this.drawSpriteAt(graphics, 151, 140, 167, 0);
            // Sprite 179 is drawn while a build menu is open.
            if (!pickingSlot) {
                this.drawSpriteWidth(graphics, 179, 51, 184);
            }
        }

        // The enemy base bar hangs over the enemy base at world x 10 or 202, y 55, on a black
        // backing, and is drawn every frame.
        int enemySide = isRedSide ? 1 : 0;
        int barX = 10;
        if (1 == enemySide) {
            barX = 202;
        }

        if (barX + 30 >= mapScrollX && barX < mapScrollX + 176) {
            graphics.setColor(0);
            graphics.setClip(barX - mapScrollX, 55, 30, 5);
            graphics.fillRect(barX - mapScrollX, 55, 30, 5);
            graphics.setClip(barX - mapScrollX, 55, 30 * baseHealth[enemySide] / baseMaxHealth[enemySide], 5);
            this.drawSpriteAt(graphics, 151, barX - mapScrollX, 55, 0);
        }

        // Player build bars: one row per own slot, 40 * buildProgress / 100 pixels wide.
        for (int barRow = 0; barRow < 4; barRow++) {
            graphics.setClip(130, 180 + barRow * 6, buildProgress[slotBase + barRow] * 40 / 100, 5);
            this.drawSpriteAt(graphics, 150, 130, 180 + barRow * 6, 0);
        }
    }

    /**
     * Stamps the text in black one pixel left, right, above and below the point x + 1, then in
     * white on that point, giving a black outline.
     */
    private void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, x, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x + 1, y, anchor);
    }

    /**
     * Draws what the screen codes select; with payPending it shows only the pay prompt. During
     * play it first checks the pay stages: map 0 once killCounts[0] is 1, map 1 and map 3, each
     * firing once per payIndex value. An unpaid stage opens the two-choice dialog, sets payPending
     * and skips drawing; a paid one also draws nothing that frame.
     */
    public final synchronized void paint(Graphics graphics) {
        if (payPending) {
            drawPay(graphics, payIndex);
            return;
        }

        if (payIndex != 1 && killCounts[0] == 1 && selectedMapIndex == 0 && currentScreen == 14) {
            payIndex = 1;
            if (!checkPaid(payIndex)) {
                // Opening the two-choice dialog switches to screen 6, which stops gameTime behind
                // the prompt; keyCode is cleared so the pending key does nothing more.
                showMessage((byte) 22, currentScreen, getString(67), getString(8), getString(7));
                keyCode = 0;
                payPending = true;
                return;
            }
        } else if (payIndex != 2 && selectedMapIndex == 1 && currentScreen == 14) {
            payIndex = 2;
            if (!checkPaid(payIndex)) {
                showMessage((byte) 22, currentScreen, getString(67), getString(8), getString(7));
                keyCode = 0;
                payPending = true;
                return;
            }
        } else if (payIndex != 3 && selectedMapIndex == 3 && currentScreen == 14) {
            payIndex = 3;
            if (!checkPaid(payIndex)) {
                showMessage((byte) 22, currentScreen, getString(67), getString(8), getString(7));
                keyCode = 0;
                payPending = true;
                return;
            }
        } else {
            graphics.setClip(0, 0, 176, viewHeight);
            // The selection pulse moves 16 per 100 ms of play and bounces between 128 and 255,
            // e.g. 240 + 16 clamps to 255 and turns the step to -16.
            if (gameTime - lastPulseTime >= 100 && currentScreen == 14) {
                lastPulseTime = gameTime;
                pulseAlpha += pulseStep;
                if (255 < pulseAlpha) {
                    pulseAlpha = 255;
                    pulseStep = -16;
                } else if (128 > pulseAlpha) {
                    pulseAlpha = 128;
                    pulseStep = 16;
                }
            }

            if (screenState == 14) {
                this.drawMap(graphics);

                // drawMap may leave viewHeight at 140; popups need the full height back.
                viewHeight = 220;
                if (currentScreen == 0) {
                    this.drawPopup(graphics, getString(12));
                } else if (currentScreen == 1) {
                    this.drawPopup(graphics, getString(28));
                } else if (currentScreen == 30) {
                    this.drawPopup(graphics, getString(81));
                } else if (currentScreen == 6) {
                    this.drawConfirm(graphics);
                } else if (currentScreen == 7) {
                    this.drawNameEntry(graphics);
                }

                viewHeight = 220;
            } else {
                viewHeight = 220;
                if (currentScreen != 18 && currentScreen != 17) {
                    // The splash counts painted frames, not milliseconds: after about 70 frames
                    // its image is dropped and the main menu follows.
                    if (currentScreen == 120) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, viewHeight);
                        graphics.drawImage(this.splashImage, 0, 0, 0);
                        if (this.fadeFrames > 70) {
                            this.splashImage = null;
                            this.fadeFrames = 0;
                            currentScreen = 16;
                            return;
                        }
                        ++this.fadeFrames;
                    } else if (currentScreen == 121) {
                        if (this.fadeFrames > 70) {
                            currentScreen = 16;
                            return;
                        }
                        ++this.fadeFrames;
                    } else if (currentScreen != 16 && currentScreen != 25 && currentScreen != 24 && currentScreen != 23 && currentScreen != 28 && currentScreen != 3 && currentScreen != 5 && currentScreen != 9 && currentScreen != 10 && currentScreen != 11 && currentScreen != 12) {
                        if (currentScreen != 19 && currentScreen != 31) {
                            if (currentScreen == 20) {
                                this.drawList(graphics, aboutLines, 0);
                            } else if (currentScreen == 21) {
                                this.drawList(graphics, helpLines, helpScroll);
                            } else if (currentScreen == 100) {
                                this.drawSettings(graphics);
                            } else if (currentScreen == 2) {
                                this.drawTally(graphics);
                            } else if (currentScreen == 4) {
                                this.drawScoreTable(graphics);
                            } else if (currentScreen == 29) {
                                this.drawNameSelect(graphics);
                            }
                        } else {
                            this.drawTitle(graphics);
                            titlePending = false;
                        }
                    } else {
                        this.drawMenu(graphics);
                    }
                } else {
                    this.drawBriefing(graphics);
                }
            }

            // drawTransition both draws and advances the dialog slide, so transitionDone only
            // becomes true while showOverlay is on.
            if (showOverlay) {
                graphics.setClip(0, 0, 176, viewHeight);
                this.drawTransition(graphics);
            }
        }
    }

    /**
     * Resets the clock so gameTime and lastFrameTime start at 0 for the new thread.
     */
    final synchronized void startThread() {
        running = true;
        gameThread = new Thread(this);
        startMillis = (int) System.currentTimeMillis();
        gameTime = 0;
        lastFrameTime = 0;
        gameThread.start();
    }

    /**
     * Returns the cached image for path, loading and caching it on first request.
     */
    public final Image loadImage(String path) {
        Image image;
        if ((image = (Image) imageCache.get(path)) == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
            }

            imageCache.put(path, image);
            return image;
        } else {
            return image;
        }
    }

    /**
     * Reads a frame index: a header string, a file count, then per file a name, a frame count and
     * for each frame its id, x, y, width and height. Frames are stored per file under "/" + the
     * name without its last four characters + ".png", so "ingame.xyz" becomes "/ingame.png". An
     * IOException is logged and ends the read.
     */
    public final void loadFrames(String path) {
        try {
            frameTable.clear();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.tileRenderer.readString(stream);

            int fileCount = this.tileRenderer.readInt(stream);

            for (int fileIndex = 0; fileIndex != fileCount; ++fileIndex) {
                Hashtable frames = new Hashtable();
                String fileName = this.tileRenderer.readString(stream);
                int frameCount = this.tileRenderer.readInt(stream);

                for (int frameIndex = 0; frameIndex != frameCount; ++frameIndex) {
                    int spriteId = this.tileRenderer.readInt(stream);
                    int srcX = this.tileRenderer.readInt(stream);
                    int srcY = this.tileRenderer.readInt(stream);
                    int w = this.tileRenderer.readInt(stream);
                    int h = this.tileRenderer.readInt(stream);
                    frames.put(new Integer(spriteId), new Frame(srcX, srcY, w, h));
                }

                String key = "/" + fileName.substring(0, fileName.length() - 4) + ".png";
                frameTable.put(key, frames);
            }
            stream.close();
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * True for the fire game action, key 5 and raw codes 9 and 10; mapKeyCode turns these into
     * 100.
     */
    final boolean isActionKey(int code, int gameAction) {
        return code == 10 || code == 9 || gameAction == FIRE || code == KEY_NUM5;
    }

    /**
     * Maps the key and, for any recognised one, either hands it to the pay prompt or runs
     * handleInput at once; the code also stays in keyCode for tick until released.
     */
    protected final synchronized void keyPressed(int code) {
        keyCode = this.mapKeyCode(code);
        if (keyCode != 0) {
            if (payPending) {
                handlePayInput(keyCode);
                keyCode = 0;
                return;
            }
            this.handleInput();
        }
    }

    /**
     * Clearing the code stops a held-key scroll, because updateDrag restarts the drag with code 0
     * when keyCode no longer matches.
     */
    protected final synchronized void keyReleased(int code) {
        keyCode = 0;
    }

    /**
     * Internal codes: 1 up, 2 down, 3 left, 4 right, 100 select, 9 and 23 the soft keys (raw -6
     * and -7), 5 key 1, 6 key 3, 10 key 7, 11 star, 0 anything else. Game actions are tried first;
     * number keys 2, 4, 6 and 8 give the directions when getGameAction does not.
     */
    private final int mapKeyCode(int code) {
        int gameAction = 0;
        if (code == -6) {
            return 9;
        } else if (code == -7) {
            return 23;
        } else {
            // getGameAction throws IllegalArgumentException for codes that are not keys; the
            // action then stays 0 and only the raw-code checks apply.
            try {
                gameAction = this.getGameAction(code);
            } catch (IllegalArgumentException e) {
                System.err.println(e.toString());
            }

            switch (gameAction) {
                case UP:
                    return 1;
                case LEFT:
                    return 3;
                case 3:
                case 4:
                default:
                    switch (code) {
                        case KEY_STAR:
                            return 11;
                        case KEY_NUM1:
                            return 5;
                        case KEY_NUM2:
                            return 1;
                        case KEY_NUM3:
                            return 6;
                        case KEY_NUM4:
                            return 3;
                        case KEY_NUM5:
                        default:
                            break;
                        case KEY_NUM6:
                            return 4;
                        case KEY_NUM7:
                            return 10;
                        case KEY_NUM8:
                            return 2;
                    }

                    if (!this.isActionKey(code, gameAction)) {
                        return 0;
                    }
                    return 100;
                case RIGHT:
                    return 4;
                case DOWN:
                    return 2;
            }
        }
    }

    /**
     * Switching to any screen but the end popups 1 and 30 also leaves the stage (screenState 15);
     * those two keep the map drawn behind them. lastActionTime lets screens 1, 30 and 28 ignore
     * keys or wait a set time after entry.
     */
    final synchronized void setScreen(byte screen) {
        lastActionTime = gameTime;
        if (screen != 1 && screen != 30) {
            screenState = 15;
        }

        listScroll = 0;
        currentScreen = screen;
    }

    /**
     * Draws the cover art and one label centred at y 184: by default the main menu item, on
     * pickers the current choice, on dialog-step screens dialogMessage. On screen 25 it instead
     * shows the two label images sliding through a 116 by 20 window at x 29.
     */
    final void drawMenu(Graphics graphics) {
        graphics.drawImage(this.loadImage("/cover.png"), 0, 0, 0);
        String text = this.menuItems[menuIndex];
        if (currentScreen == 24) {
            text = isRedSide ? getString(9) : getString(10);
        } else if (currentScreen == 3) {
            text = this.difficultyLabels[difficulty];
        } else if (currentScreen == 10) {
            text = this.levelNames[selectedMapIndex];
        }

        if (currentScreen == 28 || currentScreen == 5 || currentScreen == 9 || currentScreen == 11 || currentScreen == 12 || currentScreen == 23 && returnScreen != 24) {
            text = dialogMessage;
        }

        if (this.arrowBlink) {
            graphics.setClip(0, 0, 176, viewHeight);
            graphics.drawImage(this.arrowImage, 155, 185, 0);
            graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), Sprite.TRANS_MIRROR, 8, 185, 0);
        }

        // The side arrows toggle every 31 frames; TRANS_MIRROR flips the left arrow.
        if (this.blinkCounter > 30) {
            this.arrowBlink = !this.arrowBlink;
            this.blinkCounter = 0;
        } else {
            ++this.blinkCounter;
        }

        if (currentScreen != 25) {
            this.drawCenteredText(graphics, text, 0, 184, 176, textLineSpacing);
        } else {
            graphics.setClip(29, 181, 116, 20);
            // With direction -1 the new label follows 116 pixels to the right of the old one;
            // otherwise it trails 116 pixels to the left.
            if (-1 == slideDirection) {
                graphics.drawImage(transitionFrameA, slideX, 181, 0);
                graphics.drawImage(transitionFrameB, slideX + 116, 181, 0);
            } else {
                graphics.drawImage(transitionFrameA, slideX, 181, 0);
                graphics.drawImage(transitionFrameB, slideX - 116, 181, 0);
            }
        }

    }

    /**
     * Drops the menu cover, the three set images, the tile map data and the transition and dialog
     * images, then asks for garbage collection, so the next menu or stage reloads what it needs;
     * updateMenu rebuilds transitionFrameA when it finds it null.
     */
    private final synchronized void clearImageCache() {
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }

        if (imageCache.containsKey("/set1.png")) {
            imageCache.remove("/set1.png");
        }

        if (imageCache.containsKey("/set2.png")) {
            imageCache.remove("/set2.png");
        }

        if (imageCache.containsKey("/set3.png")) {
            imageCache.remove("/set3.png");
        }

        map.tileImage = null;
        map.tileData = null;
        map.cellData = null;
        dialogImage = null;
        transitionFrameA = null;
        transitionFrameB = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Reads one digit, '0'..'9' as 0..9 and 'A' upward as 10 upward; e.g. '7' gives 7 and 'B'
     * gives 11.
     */
    static final int charToDigit(int c) {
        return c < 65 ? c - 48 : c - 65 + 10;
    }

    /**
     * Reads four digits from index; e.g. "3725" gives 3725.
     */
    static final int parseFourDigits(String text, int index) {
        return 1000 * charToDigit(text.charAt(index++)) + 100 * charToDigit(text.charAt(index++)) + 10 * charToDigit(text.charAt(index++)) + charToDigit(text.charAt(index));
    }

    /**
     * Reads two digits from index; e.g. "20" gives 20, which startStage turns into 20000 ms.
     */
    static final int parseTwoDigits(String text, int index) {
        return 10 * charToDigit(text.charAt(index++)) + charToDigit(text.charAt(index));
    }

    /**
     * Resets all battle state and loads the selected map, reading its definition with the cursor
     * pos; the skips step over underscores and over fields meant for the other side. With
     * isRedSide true on map 0 the player gets health 2000 and income 25 every 3 s, and the
     * computer health 2000, tech order 0, 1, 2, 0 and income 400 every 20 s.
     */
    final void startStage() {
        // Brings gameTime up to date first, so missionStartTime and the computer timers below
        // start from the current clock.
        deadlineTime = -1;
        updateTime();

        // Only the type field is reset; spawnUnit fills every other field when a record is reused.
        for (int i = 0; i < 280; i += 14) {
            unitSlots[i] = -1;
        }

        for (int i = 0; i < 12; ++i) {
            cellCounts[i] = 0;
        }

        // The first character names the tile map file, e.g. '1' loads /map1.map.
        String mapDef = mapDefinitions[selectedMapIndex];
        char mapId = mapDef.charAt(0);
        this.tileRenderer.loadMap("/map" + mapId + ".map", map);

        for (int i = 0; i < 2; ++i) {
            buildingCount[i] = 0;
            hasDefence[i] = false;
            defenceFireState[i] = -1;
            factoryCount[i] = 0;
        }

        // Characters 2..5 and 7..10 are the left and right unlock flags; each ++pos skips an
        // underscore.
        int pos = 2;

        int k;
        for (k = 0; k < 4; ++k) {
            unlockedBuildings[k] = mapDef.charAt(pos++) == '1';
            if (unlockedBuildings[k]) {
                ++buildingCount[0];
            }
        }

        ++pos;

        for (; k < 8; ++k) {
            unlockedBuildings[k] = mapDef.charAt(pos++) == '1';
            if (unlockedBuildings[k]) {
                ++buildingCount[1];
            }
        }

        // Starting money for the left side at character 12 and the right at 17, e.g. 4000 and 3725
        // on map 0.
        ++pos;
        money[0] = parseFourDigits(mapDef, pos);
        pos += 5;
        money[1] = parseFourDigits(mapDef, pos);
        pos += 5;
        upgradeQuota = 0;
        nextUpgrade = 0;

        // Single-digit upgrade caps for the left side (character 22) and the right side (24).
        int capsLeft = charToDigit(mapDef.charAt(pos++));
        ++pos;
        int capsRight = charToDigit(mapDef.charAt(pos++));
        ++pos;

        // upgradeQuota sums the caps of the computer's five items.
        int i;
        for (i = 0; i < 5; ++i) {
            upgradeCaps[i] = capsLeft;
            if (!isRedSide) {
                upgradeQuota += capsLeft;
            }
        }

        for (; i < 10; ++i) {
            upgradeCaps[i] = capsRight;
            if (isRedSide) {
                upgradeQuota += capsRight;
            }
        }

        // Four health fields follow at 26, 31, 36 and 41; the player on the left reads 26 and 41,
        // on the right 31 and 36, and pos ends at 46 either way.
        if (isRedSide) {
            baseMaxHealth[0] = parseFourDigits(mapDef, pos);
            baseHealth[0] = baseMaxHealth[0];
            pos += 15;
            baseMaxHealth[1] = parseFourDigits(mapDef, pos);
            baseHealth[1] = baseMaxHealth[1];
            pos += 5;
        } else {
            pos += 5;
            baseMaxHealth[1] = parseFourDigits(mapDef, pos);
            baseHealth[1] = baseMaxHealth[1];
            pos += 5;
            baseMaxHealth[0] = parseFourDigits(mapDef, pos);
            baseHealth[0] = baseMaxHealth[0];
            pos += 10;
        }

        // Two tech-order fields follow at 46 and 51; the computer's order comes from 51 when the
        // player is on the left and from 46 otherwise, and pos ends at 55.
        if (isRedSide) {
            pos += 5;
        }

        for (i = 0; i < 4; ++i) {
            techOrder[i] = mapDef.charAt(pos++) - 48;
        }

        if (!isRedSide) {
            pos += 5;
        }

        ++pos;
        // Income amounts at 56 and 61 and two-digit periods at 66 and 69; the first of each pair
        // goes to the player's side.
        if (isRedSide) {
            incomeAmounts[0] = parseFourDigits(mapDef, pos);
            pos += 5;
            incomeAmounts[1] = parseFourDigits(mapDef, pos);
            pos += 5;
            incomeIntervals[0] = parseTwoDigits(mapDef, pos) * 1000;
            pos += 3;
            incomeIntervals[1] = parseTwoDigits(mapDef, pos) * 1000;
        } else {
            incomeAmounts[1] = parseFourDigits(mapDef, pos);
            pos += 5;
            incomeAmounts[0] = parseFourDigits(mapDef, pos);
            pos += 5;
            incomeIntervals[1] = parseTwoDigits(mapDef, pos) * 1000;
            pos += 3;
            incomeIntervals[0] = parseTwoDigits(mapDef, pos) * 1000;
        }

        // Skips to the ten unit-type digits at character 72.
        pos += 3;

        for (i = 0; i < 10; ++i) {
            // Ten digits 0..3. computerTurn picks one of the ten uniformly, so repeated digits
            // weight the choice; e.g. "0011112223" gives type 1 four times in ten.
            randomUnitTypes[i] = mapDef.charAt(pos++) - 48;
            upgradeLevels[i] = 0;
        }

        // Time limit in seconds at character 83; 0 disables it.
        ++pos;
        timeLimit = parseFourDigits(mapDef, pos) * 1000;
        // Difficulty sets both computer rates. Difficulty 0 gives one computer action every 3000 ms
        // and at most one upgrade every 30000 ms.
        computerInterval = computerIntervals[difficulty];
        lastComputerTime = 0;
        upgradeInterval = computerIntervals[3 + difficulty];
        nextUpgradeTime = gameTime + upgradeInterval;

        // Clears every slot's job, queue, building and progress.
        for (i = 0; i < 8; ++i) {
            queuedUnitCount[i] = 0;
            queuedBuildType[i] = -1;
            towerSlots[i] = 0;
            isBuilding[i] = false;
            buildProgress[i] = 0;
            buildStartTime[i] = 0;
        }

        for (i = 0; i < effects.length; i += 8) {
            effects[i] = -1;
        }

        // The view starts at the player's own end.
        mapScrollY = 0;
        if (isRedSide) {
            mapScrollX = 0;
        } else {
            mapScrollX = 112;
        }

        menuIds = null;
        statusMessage = null;
        ownBuildingCount = 0;
        enemyBuildingCount = 0;
        techStep = 0;

        for (i = killCounts.length - 1; i >= 0; --i) {
            killCounts[i] = 0;
        }

        // missionStartTime anchors the time limit; scoreBoardOffset picks the board for side,
        // difficulty and map.
        missionStartTime = gameTime;
        scoreBoardOffset = isRedSide ? 0 : 15;
        scoreBoardOffset += difficulty * 5 + selectedMapIndex + 1;
        pickingSlot = true;
        nameInput = "";
        needsRedraw = true;
    }

    /**
     * Clamps the scroll to length - 20 and then to 0; story entries hold at most eight lines, so
     * the list starts at its first line.
     */
    private final void drawBriefing(Graphics graphics) {
        if (listScroll > briefingLines.length - 20) {
            listScroll = briefingLines.length - 20;
        }

        if (listScroll < 0) {
            listScroll = 0;
        }

        this.drawList(graphics, briefingLines, listScroll);
    }

    /**
     * Black screen with one line of text at mid height.
     */
    private final void drawTitle(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, viewHeight);
        graphics.drawString(getString(5), 88, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows the musicOn state on the tiled background; updateMenu toggles it with up or down.
     */
    private final void drawSettings(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackground(graphics, 0, 0, 176, viewHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u58f0\u97f3:" + (musicOn ? "\u5f00" : "\u5173"), 88, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        this.drawBackButton(graphics);
    }

    /**
     * Screen 17 gets no label, 18 a label at the bottom left, and every other screen one at the
     * bottom right.
     */
    private void drawBackButton(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        switch (currentScreen) {
            case 17:
                break;

            case 18:
                graphics.drawString("\u786e\u5b9a", 5, viewHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 20:
                graphics.drawString("\u8fd4\u56de", 171, viewHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            default:
                graphics.drawString("\u8fd4\u56de", 171, viewHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    /**
     * Shows up to eight lines from scroll on the tiled background, 20 pixels apart; the line at
     * index 0 goes through drawCenteredText as the heading.
     */
    private final void drawList(Graphics graphics, String[] lines, int scroll) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackground(graphics, 0, 0, 176, viewHeight);

        for (int row = 0; row < 8; ++row) {
            if (row + scroll < lines.length && row + scroll >= 0) {
                if (row + scroll == 0) {
                    this.drawCenteredText(graphics, lines[row + scroll], 0, 20, 176, 9);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(lines[row + scroll], 88, 20 + row * 20, Graphics.TOP | Graphics.HCENTER);
                }

                graphics.setColor(16711680);
            }
        }

        this.drawBackButton(graphics);
    }

    /**
     * Used by the right soft key on the side, difficulty and map pickers: sets isRedSide to false,
     * builds a dialog strip and parks it off screen at -width with the slide marked done, and
     * returns to the main menu with showOverlay still on.
     */
    public final void enterSideMode() {
        isRedSide = false;
        showDialog(getString(11));
        this.startSlide(0, -transitionWidth, 170);
        returnScreen = 24;
        dialogMessage = getString(9);
        currentScreen = 16;
        transitionDone = true;
    }

    /**
     * Handles every non-stage screen once per tick: the label slide, main menu, about, help,
     * settings, the three pickers and the chain of dialog screens between them, up to starting the
     * stage. Most branches clear keyCode after use so a held key acts once.
     */
    private final void updateMenu() {
        // Screen 25 moves slideX 116 pixels over 400 ms, e.g. 200 ms into a leftward slide gives
        // 29 - 58 = -29; then the new label image becomes the old one and slideNextScreen is
        // shown.
        if (currentScreen == 25) {
            int elapsed;
            if ((elapsed = gameTime - slideStartTime) > 400) {
                transitionFrameA = transitionFrameB;
                currentScreen = slideNextScreen;
                return;
            }
            if (-1 == slideDirection) {
                slideX = 29 - 116 * elapsed / 400;
                return;
            }
            slideX = 29 + 116 * elapsed / 400;
            return;
        }

        if (currentScreen == 16) {
            // The current item's label image is built lazily, e.g. after clearImageCache dropped
            // it.
            if (animateTransitions && transitionFrameA == null) {
                transitionFrameA = this.renderText(menuItems[menuIndex]);
            }

            if (keyCode == 3) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }

                if (animateTransitions) {
                    showTransition(this.menuItems[menuIndex], -1, 0, (byte) 16);
                }
            } else if (keyCode == 4) {
                ++menuIndex;
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }

                if (animateTransitions) {
                    this.showTransition(this.menuItems[menuIndex], 1, 0, (byte) 16);
                }
            } else if (keyCode == 2) {
                if (9 != textScroll) {
                    ++textScroll;
                }
            } else if (keyCode == 1 && textScroll != 0) {
                --textScroll;
            }

            if (keyCode == 23) {
                this.setScreen((byte) 16);
            }

            // The item matching getString(0) picks the left side and slides in the side prompt;
            // the settings, about and help items switch screens; the item matching getString(4)
            // stops the game loop.
            if (keyCode == 9 || keyCode == 100) {
                if (menuItems[menuIndex].equals(getString(0))) {
                    isRedSide = true;
                    if (animateTransitions) {
                        showDialog(getString(11));
                        startSlide(0, -transitionWidth, 170);
                        returnScreen = 24;
                        dialogMessage = getString(9);
                        currentScreen = 23;
                    } else {
                        startSlide(0, 176 - transitionWidth >> 1, 170);
                        transitionDone = true;
                        currentScreen = 24;
                    }
                } else if (menuItems[menuIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
                    setScreen((byte) 100);
                } else if (menuItems[menuIndex].equals(getString(3))) {
                    setScreen((byte) 20);
                } else if (menuItems[menuIndex].equals(getString(2))) {
                    helpScroll = 0;
                    setScreen((byte) 21);
                } else if (menuItems[menuIndex].equals(getString(4))) {
                    try {
                        running = false;
                        gameThread = null;
                    } catch (Exception e) {
                    }
                }
            }

            keyCode = 0;
            return;
        }

        // About closes with the right soft key or select.
        if (currentScreen == 20 && (keyCode == 23 || keyCode == 100)) {
            this.setScreen((byte) 16);
            keyCode = 0;
            return;
        }

        // Help scrolls one line per press and closes with the right soft key.
        if (currentScreen == 21) {
            if (keyCode == 1 && helpScroll > 0) {
                --helpScroll;
            }

            if (keyCode == 2 && helpScroll < helpLines.length - 5) {
                ++helpScroll;
            }

            if (keyCode == 23) {
                this.setScreen((byte) 16);
            }

            keyCode = 0;
            return;
        }

        // Up or down toggles music; updateMusic stops or restarts the player on its next pass.
        if (currentScreen == 100) {
            if (keyCode == 1 || keyCode == 2) {
                this.musicOn = !this.musicOn;
            }

            if (keyCode == 23) {
                this.setScreen((byte) 16);
            }

            keyCode = 0;
            return;
        }

        // Screen 23 waits for the dialog strip to finish sliding in, then slides in the label
        // dialogMessage and moves on to returnScreen.
        if (currentScreen == 23) {
            if (transitionDone) {
                showTransition(dialogMessage, -1, 0, returnScreen);
                return;
            }
        } else if (currentScreen == 24) {
            if (keyCode != 3 && keyCode != 4) {
                if (keyCode == 9 || keyCode == 100) {
                    if (animateTransitions) {
                        startSlide(1, transitionX, 170);
                    }

                    dialogMessage = isRedSide ? getString(9) : getString(10);
                    currentScreen = 5;
                    keyCode = 0;
                    return;
                }

                if (keyCode == 23) {
                    enterSideMode();
                    keyCode = 0;
                    return;
                }
            } else {
                isRedSide = !isRedSide;
                if (animateTransitions) {
                    int direction = -1;
                    if (keyCode == 4) {
                        direction = 1;
                    }

                    String sideLabel = getString(10);
                    if (isRedSide) {
                        sideLabel = getString(9);
                    }

                    this.showTransition(sideLabel, direction, 0, (byte) 24);
                    return;
                }
            }
        } else if (currentScreen == 3) {
            if (keyCode != 3 && keyCode != 4) {
                if (keyCode == 9 || keyCode == 100) {
                    if (animateTransitions) {
                        this.startSlide(1, transitionX, 170);
                    }

                    dialogMessage = this.difficultyLabels[difficulty];
                    currentScreen = 11;
                    keyCode = 0;
                    return;
                }

                if (keyCode == 23) {
                    this.enterSideMode();
                    return;
                }
            } else {
                // Left raises the difficulty and right lowers it, both wrapping over 0..2, and the
                // slide runs the matching way.
                int direction = -1;
                if (keyCode == 3) {
                    if (2 == difficulty) {
                        difficulty = 0;
                    } else {
                        ++difficulty;
                    }
                } else {
                    if (difficulty == 0) {
                        difficulty = 2;
                    } else {
                        --difficulty;
                    }

                    direction = 1;
                }

                if (animateTransitions) {
                    this.showTransition(this.difficultyLabels[difficulty], direction, 0, (byte) 3);
                    return;
                }
            }
        } else if (currentScreen == 10) {
            if (keyCode != 3 && keyCode != 4) {
                if (keyCode == 9 || keyCode == 100) {
                    if (animateTransitions) {
                        this.startSlide(1, transitionX, 170);
                    }

                    dialogMessage = this.levelNames[selectedMapIndex];
                    this.setScreen((byte) 28);
                    keyCode = 0;
                    return;
                }

                if (keyCode == 23) {
                    this.enterSideMode();
                    keyCode = 0;
                    return;
                }
            } else {
                // Same wrapping as the difficulty picker, over maps 0..4.
                int direction = -1;
                if (keyCode == 3) {
                    if (4 == selectedMapIndex) {
                        selectedMapIndex = 0;
                    } else {
                        ++selectedMapIndex;
                    }
                } else {
                    if (selectedMapIndex == 0) {
                        selectedMapIndex = 4;
                    } else {
                        --selectedMapIndex;
                    }

                    direction = 1;
                }

                if (animateTransitions) {
                    this.showTransition(this.levelNames[selectedMapIndex], direction, 0, (byte) 10);
                    return;
                }
            }
        } else {
            // Screen 27 frees menu images and picks the briefing for the side and map before
            // screen 17 shows it.
            if (currentScreen == 27) {
                currentScreen = 17;
                this.clearImageCache();
                int storyBase = isRedSide ? 0 : 5;
                briefingLines = storyLines[storyBase + selectedMapIndex];
                return;
            }

            // startStage waits until paint has drawn screen 19 once and cleared titlePending, so
            // the title is on screen while the stage loads.
            if (currentScreen == 19 && !titlePending) {
                startStage();
                screenState = 14;
                currentScreen = 14;
                return;
            }

            // Briefing (17) and closing story (18) scroll with up and down; select on 17 goes to
            // the loading title, on 18 to endStage and the tally.
            if (currentScreen == 17 || currentScreen == 18) {
                if (keyCode == 1 && listScroll != 0) {
                    --listScroll;
                }

                if (keyCode == 2) {
                    ++listScroll;
                }

                if (keyCode != 9 && keyCode != 100 || currentScreen != 17) {
                    if ((keyCode == 9 || keyCode == 100) && currentScreen == 18) {
                        this.endStage();
                    }
                } else {
                    currentScreen = 19;
                    titlePending = true;
                }

                keyCode = 0;
                return;
            }

            // Screens 5, 9, 11 and 12 chain the pickers: each waits for the current slide to end,
            // then slides in the next prompt or, without animation, jumps to the next picker; 9
            // and 12 also reset difficulty or map to 0.
            if (currentScreen == 5 && transitionDone) {
                if (animateTransitions) {
                    showDialog(getString(51));
                    this.startSlide(0, -transitionWidth, 170);
                    currentScreen = 9;
                    return;
                }
                this.startSlide(0, 176 - transitionWidth >> 1, 170);
                transitionDone = true;
                currentScreen = 3;
                return;
            }

            if (currentScreen == 9 && transitionDone) {
                difficulty = 0;
                returnScreen = 3;
                dialogMessage = this.difficultyLabels[0];
                currentScreen = 23;
                return;
            }

            if (currentScreen == 5 && transitionDone) {
                if (animateTransitions) {
                    showDialog(getString(51));
                    this.startSlide(0, -transitionWidth, 170);
                    currentScreen = 9;
                    return;
                }
                this.startSlide(0, 176 - transitionWidth >> 1, 170);
                transitionDone = true;
                currentScreen = 3;
                return;
            }

            if (currentScreen == 9 && transitionDone) {
                difficulty = 0;
                returnScreen = 3;
                dialogMessage = this.difficultyLabels[0];
                currentScreen = 23;
                return;
            }

            if (currentScreen == 11 && transitionDone) {
                if (animateTransitions) {
                    showDialog(getString(53));
                    this.startSlide(0, -transitionWidth, 170);
                    currentScreen = 12;
                    return;
                }
                this.startSlide(0, 176 - transitionWidth >> 1, 170);
                transitionDone = true;
                currentScreen = 10;
                return;
            }

            if (currentScreen == 12 && transitionDone) {
                selectedMapIndex = 0;
                returnScreen = 10;
                dialogMessage = this.levelNames[0];
                currentScreen = 23;
                return;
            }

            // Screen 28 holds the chosen map's label for 1500 ms, then hides the overlay and loads
            // the briefing.
            if (currentScreen == 28 && gameTime - lastActionTime > 1500) {
                showOverlay = false;
                currentScreen = 27;
            }
        }
    }

    /**
     * One world step, skipped while an end popup (1 or 30) is up: checks the time limit and
     * pending result, refreshes an open menu, advances construction, pays income, starts queued
     * units, then moves, animates and fights units, settles lane meetings, fires defences, runs
     * effects and lets the computer act.
     */
    private final void updateGame() {
        if (currentScreen != 1 && currentScreen != 30) {
            // A nonzero limit ends the stage as a loss on screen 1 once exceeded; among the maps
            // only map 4 sets one, 250 s.
            if (timeLimit != 0 && gameTime - missionStartTime > timeLimit) {
                keyCode = 0;
                this.setScreen((byte) 1);
            }

            // hitBase sets deadlineTime when a blow is predicted to empty a base. 3000 ms later the
            // player wins only with nonzero base health at least equal to the enemy's, so a tie
            // with both bases standing is a win.
            if (-1 != deadlineTime && deadlineTime < gameTime) {
                int ownHealth = isRedSide ? baseHealth[0] : baseHealth[1];
                int enemyHealth = isRedSide ? baseHealth[1] : baseHealth[0];
                if (ownHealth != 0 && ownHealth >= enemyHealth) {
                    this.setScreen((byte) 30);
                } else {
                    this.setScreen((byte) 1);
                }

                keyCode = 0;
                return;
            }

            // On every tick in the first 400 ms of each second the open menu is rebuilt so items
            // and labels follow current levels and buildings; buildMenu leaves menuScroll and
            // menuSelected as they are.
            if (gameTime % 1000 < 400 && menuIds != null) {
                buildMenu();
                needsRedraw = true;
            }

            // Handle building completion
            for (int i = 0; i < 8; ++i) {
                // A job advances one step per buildDuration ms; after the 101st step progress
                // resets to 0 and finishBuild applies the result.
                if (isBuilding[i] && gameTime - buildStartTime[i] >= buildDuration[i]) {
                    buildStartTime[i] = gameTime;
                    ++buildProgress[i];
                    if (buildProgress[i] > 100) {
                        buildProgress[i] = 0;
                        finishBuild(i);
                        isBuilding[i] = false;
                        needsRedraw = true;
                    }
                }
            }

            // Handle income generation
            for (int i = 0; i < 2; ++i) {
                // Whole periods since the last payout are paid at once, e.g. 7000 ms with a 3000
                // ms period and 2 factories at 25 pays 25 * 2 * 2 = 100; lastIncomeTime jumps to
                // now, so the 1000 ms remainder is not carried over.
                int elapsedTime;
                if ((elapsedTime = gameTime - lastIncomeTime[i]) >= incomeIntervals[i]) {
                    lastIncomeTime[i] = gameTime;
                    money[i] += incomeAmounts[i] * factoryCount[i] * (elapsedTime / incomeIntervals[i]);
                    needsRedraw = true;
                }
            }

            // Every 500 ms each queue with waiting units starts one in the first idle building of
            // the matching kind; a queue with no idle building keeps waiting.
            if (gameTime - lastProductionTime >= 500) {
                lastProductionTime = gameTime;

                for (int i = 0; i < 8; ++i) {
                    if (queuedUnitCount[i] != 0) {
                        int freeSlot = findFreeSlot(i);
                        if (-1 != freeSlot) {
                            startBuild(freeSlot, unitDelays[i], 4 + (i & 3));
                            --queuedUnitCount[i];
                        }
                    }
                }
            }

            // The hit flash runs state 0, then 1, then off, changing every 100 ms after tryAttack
            // starts it.
            for (int i = 0; i < 280; i += 14) {
                if (unitSlots[i + 11] != -1 && gameTime - unitSlots[i + 6] > 100) {
                    unitSlots[i + 6] = gameTime;
                    if (unitSlots[i + 11] == 1) {
                        unitSlots[i + 11] = -1;
                    } else {
                        unitSlots[i + 11] = 1;
                    }
                }
            }

            // Update units on map
            for (int i = 0; i < 280; i += 14) {
                int unitType = unitSlots[i];
                if (-1 != unitType) {
                    // Move unit
                    if (gameTime - unitSlots[i + 3] > moveIntervals[unitType]) {
                        // Type 0 stops walking while it fires; the other types keep moving.
                        unitSlots[i + 3] = gameTime;
                        if (unitType != 0 || unitSlots[i + 12] == -1) {
                            ++unitSlots[i + 1];
                        }

                        // A unit reaching its end distance leaves the field. Every type but the
                        // bomber then hits the enemy base with its damage value, spread over 1
                        // effect for type 0 and 3 for the others. Type 1 also strikes the defence
                        // directly.
                        if (unitSlots[i + 9] <= unitSlots[i + 1]) {
                            if (unitType != 3) {
                                int damage = this.getDamage(i, false);
                                int count;
                                if (unitType == 0) {
                                    count = 1;
                                } else {
                                    count = 3;
                                }

                                if (unitType == 1) {
                                    this.damageDefence(damage, i < 140);
                                }

                                this.hitBase(0, damage, count, 12, i < 140);
                            }

                            unitSlots[i] = -1;
                            continue;
                        }
                    }

                    // Type 0 cycles walk frames 0..3 every 250 ms.
                    if (unitType == 0) {
                        if (gameTime - unitSlots[i + 13] > 250) {
                            unitSlots[i + 13] = gameTime;
                            if (3 <= unitSlots[i + 8]) {
                                unitSlots[i + 8] = 0;
                            } else {
                                ++unitSlots[i + 8];
                            }
                        }
                    } else if (unitType == 3) {
                        // A bomber drops one bomb when it passes its drop distance; the bomb
                        // starts 9 pixels below the lane at the bomber's world x and its type is
                        // the side's type-3 upgrade level. Drop distance -1 marks the bomb as
                        // gone.
                        int bombX = unitSlots[i + 1];
                        if (unitSlots[i + 5] != -1 && bombX >= unitSlots[i + 5]) {
                            boolean leftSide;
                            if (!(leftSide = i < 140)) {
                                bombX = 96 - bombX;
                            }

                            bombX += 96;
                            int bombType = leftSide ? upgradeLevels[3] : upgradeLevels[8];
                            this.spawnEffect(bombX, laneYs[unitSlots[i + 2]] + 9, bombType, 0, leftSide, false);
                            unitSlots[i + 5] = -1;
                        }
                    }

                    // Handle attack timing
                    if (unitSlots[i + 12] != -1) {
                        // Firing cycle: once the attack time arrives, tryAttack strikes the
                        // nearest target and sets state 0; over 100 ms later state 1; over 100 ms
                        // after that scheduleAttack sets the next time and returns to idle. With
                        // no target the time is just rescheduled.
                        if (gameTime - unitSlots[i + 4] > 100) {
                            unitSlots[i + 4] = gameTime;
                            if (unitSlots[i + 12] == 1) {
                                scheduleAttack(i, false);
                            } else {
                                unitSlots[i + 12] = 1;
                            }
                        }
                    } else if (gameTime >= unitSlots[i + 4]) {
                        if (this.tryAttack(i, false)) {
                            unitSlots[i + 12] = 0;
                            unitSlots[i + 4] = gameTime;
                        } else {
                            scheduleAttack(i, false);
                        }
                    }
                }
            }

            // Ground meetings in each lane are settled after every unit has moved.
            this.updateLanes();

            // Each side's defence fires at the nearest enemy with the same idle/0/1 cycle as units,
            // kept in defenceFireState and defenceAttackTimes.
            for (int i = 0; i < 2; ++i) {
                if (defenceFireState[i] != -1) {
                    if (gameTime - defenceAttackTimes[i] > 100) {
                        defenceAttackTimes[i] = gameTime;
                        if (defenceFireState[i] == 1) {
                            scheduleAttack(i, true);
                            defenceFireState[i] = -1;
                        } else {
                            defenceFireState[i] = 1;
                        }
                    }
                } else if (gameTime >= defenceAttackTimes[i] && hasDefence[i]) {
                    if (this.tryAttack(i, true)) {
                        defenceFireState[i] = 0;
                    } else {
                        scheduleAttack(i, true);
                    }
                }
            }

            for (int i = effects.length - 8; i >= 0; i -= 8) {
                if (-1 != effects[i]) {
                    // Bombs fall 1 pixel per 15 ms from their start y and burst at 100, e.g. one
                    // dropped at 19 bursts after 1215 ms, dealing explosionDamages for its level
                    // over level + 1 effects.
                    int elapsedTime = gameTime - effects[i + 4];
                    if (8 > effects[i]) {
                        // Falling bomb
                        int fallY;
                        if ((fallY = effects[i + 2] + elapsedTime / 15) >= 100) {
                            int bombType = effects[i];
                            boolean side = effects[i + 5] != 0;
                            this.hitBase(i, explosionDamages[bombType], bombType + 1, 8, side);
                            effects[i] = -1;
                        } else {
                            effects[i + 3] = fallY;
                        }
                    } else if (elapsedTime > 0 && elapsedTime > 120) {
                        effects[i + 4] = gameTime;
                        int frame;
                        if ((frame = effects[i + 3]) == effects[i + 6]) {
                            int effectType;
                            if ((effectType = effects[i + 0]) == 8 || effectType == 12) {
                                int target = effects[i + 5];
                                int damage = effects[i + 7];
                                int health;
                                // Base damage lands only when the last frame is reached, and health
                                // is clamped at 0. Type 8 also strikes the defence; type 12 does
                                // not.
                                if ((health = baseHealth[target]) < damage) {
                                    baseHealth[target] = 0;
                                } else {
                                    baseHealth[target] = health - damage;
                                }

                                if (effectType == 8) {
                                    this.damageDefence(damage, effects[i + 5] != 0);
                                }
                            }

                            effects[i] = -1;
                        } else {
                            effects[i + 3] = frame + 1;
                        }
                    }
                }
            }

            // The computer side acts once per computerInterval.
            if (gameTime - lastComputerTime > computerInterval) {
                lastComputerTime = gameTime;
                this.computerTurn();
            }
        }
    }

    /**
     * Key handling for stage screens, run each tick during a stage and on every key press. In play
     * or scrolling the right soft key opens the two-choice dialog and the left soft key the pause
     * popup (screen 0); both stop gameTime until closed.
     */
    private final void handleInput() {
        if (currentScreen == 8 || currentScreen == 14) {
            if (keyCode == 23) {
                this.showMessage((byte) 22, currentScreen, getString(67), getString(8), getString(7));
                keyCode = 0;
            } else if (keyCode == 9) {
                returnScreen = currentScreen;
                currentScreen = 0;
                keyCode = 0;
            }
        }

        if (currentScreen == 8) {
            updateDrag();
            return;
        }

        // End popups accept a key only 2000 ms after they appear; the loss popup returns to the
        // main menu on the left soft key, the win popup shows the closing text for the side and
        // map on that key or select.
        if (currentScreen == 1 && keyCode == 9 && gameTime - lastActionTime > 2000) {
            this.clearImageCache();
            this.setScreen((byte) 16);
            keyCode = 0;
            return;
        }

        if (currentScreen == 30 && (keyCode == 9 || keyCode == 100) && gameTime - lastActionTime > 2000) {
            int storyBase = isRedSide ? 10 : 15;
            briefingLines = storyLines[storyBase + selectedMapIndex];
            this.setScreen((byte) 18);
            keyCode = 0;
            return;
        }

        if (currentScreen == 14) {
            // When pickingSlot is false, a build menu is open.
            if (pickingSlot) {
                // Select opens the menu for the selected slot; buildMenu returns without one while
                // a building is going up there, so pickingSlot stays true.
                if (keyCode == 100 || keyCode == 12) {
                    menuScroll = 0;
                    menuSelected = 0;
                    this.buildMenu();
                    keyCode = 0;
                    needsRedraw = true;
                    return;
                }

                // Own slots form two columns and two rows: the key away from the enemy toggles
                // column, the key toward it moves to the column nearest the enemy or, from there,
                // starts scrolling; up and down switch row with (slot ± 2) & 3, e.g. 3 - 2 gives 1
                // and 0 - 2 gives 2.
                if (isRedSide) {
                    if (keyCode == 3) {
                        if (selectedSlot == 0) {
                            selectedSlot = 1;
                        } else if (selectedSlot == 2) {
                            selectedSlot = 3;
                        } else if (selectedSlot == 1) {
                            selectedSlot = 0;
                        } else if (selectedSlot == 3) {
                            selectedSlot = 2;
                        }

                        keyCode = 0;
                        return;
                    }

                    if (keyCode == 4) {
                        if (selectedSlot == 0) {
                            selectedSlot = 1;
                            keyCode = 0;
                            return;
                        }

                        if (selectedSlot == 2) {
                            selectedSlot = 3;
                            keyCode = 0;
                            return;
                        }

                        if (selectedSlot == 1 || selectedSlot == 3) {
                            beginDrag(4);
                            return;
                        }
                    } else {
                        if (keyCode == 2) {
                            selectedSlot = selectedSlot + 2 & 3;
                            keyCode = 0;
                            return;
                        }

                        if (keyCode == 1) {
                            selectedSlot = selectedSlot - 2 & 3;
                            keyCode = 0;
                            return;
                        }
                    }
                } else {
                    if (keyCode == 4) {
                        if (selectedSlot == 0) {
                            selectedSlot = 1;
                        } else if (selectedSlot == 2) {
                            selectedSlot = 3;
                        } else if (selectedSlot == 1) {
                            selectedSlot = 0;
                        } else if (selectedSlot == 3) {
                            selectedSlot = 2;
                        }

                        keyCode = 0;
                        return;
                    }

                    if (keyCode == 3) {
                        if (selectedSlot == 1) {
                            selectedSlot = 0;
                            keyCode = 0;
                            return;
                        }

                        if (selectedSlot == 3) {
                            selectedSlot = 2;
                            keyCode = 0;
                            return;
                        }

                        if (selectedSlot == 0 || selectedSlot == 2) {
                            beginDrag(3);
                            return;
                        }
                    } else {
                        if (keyCode == 2) {
                            selectedSlot = selectedSlot + 2 & 3;
                            keyCode = 0;
                            return;
                        }

                        if (keyCode == 1) {
                            selectedSlot = selectedSlot - 2 & 3;
                            keyCode = 0;
                            return;
                        }
                    }
                }
            } else {
                // Menu keys: left and right move the highlight, scrolling the list when it sits at
                // the first or fourth cell and more items lie that way; select buys and up closes
                // the menu.
                if (keyCode == 3) {
                    if (menuScroll != 0 && menuSelected == 0) {
                        --menuScroll;
                    } else if (menuSelected != 0) {
                        --menuSelected;
                    }

                    keyCode = 0;
                    needsRedraw = true;
                    return;
                }

                if (keyCode == 4) {
                    if (menuScroll + menuSelected != menuIds.length - 1 && menuSelected == 3) {
                        ++menuScroll;
                    } else if (menuScroll + menuSelected != menuIds.length - 1 && menuSelected != 3) {
                        ++menuSelected;
                    }

                    keyCode = 0;
                    needsRedraw = true;
                    return;
                }

                if (keyCode == 100) {
                    this.buyItem();
                    keyCode = 0;
                    needsRedraw = true;
                    return;
                }

                if (keyCode == 12 || keyCode == 1) {
                    pickingSlot = true;
                    menuIds = null;
                    keyCode = 0;
                    needsRedraw = true;
                    return;
                }
            }
        } else {
            // Score table: the left soft key frees the board and returns to the main menu.
            if (currentScreen == 4 && keyCode == 9) {
                highScoreNames = null;
                highScores = null;
                this.clearImageCache();
                this.setScreen((byte) 16);
                keyCode = 0;
                return;
            }

            // Tally: either soft key goes on to saveScore.
            if (currentScreen == 2 && (keyCode == 9 || keyCode == 23)) {
                saveScore();
                return;
            }

            if (currentScreen == 0 && keyCode == 9) {
                currentScreen = returnScreen;
                keyCode = 0;
                return;
            }

            // Two-choice dialog: up or keys 1 and 3 pick the first choice, down the second; select
            // or the left soft key on the first returns to returnScreen, and on the second with
            // code 22 leaves the stage for the main menu.
            if (currentScreen == 6) {
                if (keyCode == 1 || keyCode == 5 || keyCode == 6) {
                    dialogSelection = 0;
                    return;
                }

                if (keyCode == 2 || keyCode == 7 || keyCode == 8) {
                    dialogSelection = 1;
                    return;
                }

                if (keyCode == 9 || keyCode == 100) {
                    if (dialogSelection == 0) {
                        currentScreen = returnScreen;
                        keyCode = 0;
                        return;
                    }

                    if (dialogCode == 22) {
                        this.clearImageCache();
                        this.setScreen((byte) 16);
                        keyCode = 0;
                        return;
                    }
                }
            } else if (currentScreen == 29) {
                this.handleNameInput();
            }
        }
    }

    /**
     * Starts or stops map scrolling: code 4 sets direction 1, 3 sets -1, 0 sets 0 and any other
     * code keeps the previous direction; speed restarts from 0 and the screen becomes 8.
     */
    final void beginDrag(int button) {
        if (button == 4) {
            scrollDirection = 1;
        }

        if (button == 3) {
            scrollDirection = -1;
        }

        if (button == 0) {
            scrollDirection = 0;
        }

        dragStartTime = gameTime;
        scrollSpeed = 0;
        dragButton = button;
        currentScreen = 8;
    }

    /**
     * Runs every tick on screen 8. A key change restarts the drag; otherwise each tick adds
     * elapsed * elapsed * direction / 8000 pixels, so motion speeds up while held: 1 pixel per
     * tick at 100 ms, 5 at 200 ms. Either end clamps and stops; the player's own end also returns
     * to play, while the enemy end stays on screen 8.
     */
    final void updateDrag() {
        if (keyCode != dragButton) {
            beginDrag(keyCode);
            return;
        }

        int elapsed;
        scrollSpeed = (elapsed = gameTime - dragStartTime) * scrollDirection;
        int newX;
        if ((newX = mapScrollX + elapsed * scrollSpeed / 8000) > 112) {
            newX = 112;
            beginDrag(0);
            if (!isRedSide) {
                currentScreen = 14;
            }
        } else if (newX < 0) {
            newX = 0;
            beginDrag(0);
            if (isRedSide) {
                currentScreen = 14;
            }
        }

        mapScrollX = newX;
    }

    /**
     * type is a towerSlots value, building type + 1; side true searches the left slots 0..3.
     */
    private final boolean hasBuilding(int type, boolean side) {
        int startSlot = side ? 0 : 4;
        for (int i = 0; i < 4; i++) {
            if (towerSlots[startSlot + i] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Up to three nested rectangles, each enabled by its flag: the inner one in one colour, the
     * outer and innermost in another.
     */
    final void drawRaisedFrame(Graphics graphics, int x, int y, int width, int height, boolean outer, boolean inner, boolean innermost) {
        graphics.setColor(10866562);
        if (inner) {
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        }

        graphics.setColor(9544826);
        if (outer) {
            graphics.drawRect(x, y, width - 1, height - 1);
        }

        if (innermost) {
            graphics.drawRect(x + 2, y + 2, width - 2, height - 2);
        }

    }

    /**
     * Selection frame of the two-choice dialog: a yellow inner rectangle and two rectangles in a
     * second colour.
     */
    final void drawSunkenFrame(Graphics graphics, int x, int y, int width, int height, boolean outer, boolean inner, boolean innermost) {
        graphics.setColor(255, 255, 0);
        if (inner) {
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        }

        graphics.setColor(12582912);
        if (outer) {
            graphics.drawRect(x, y, width, height);
        }

        if (innermost) {
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        }

    }

    /**
     * x and height are ignored. Text is centred on width / 2.
     */
    final void drawCenteredText(Graphics graphics, String text, int x, int y, int width, int height) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws text with its left edge at x.
     */
    final void drawTextLeft(Graphics graphics, String text, int x, int y) {
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text ending at x.
     */
    final void drawTextRight(Graphics graphics, String text, int x, int y) {
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Centres the sprite in the given box, e.g. a 10-wide sprite in a 16-wide box starts 3 pixels
     * in.
     */
    final void drawSpriteCentered(Graphics graphics, int spriteId, int x, int y, int width, int height) {
        Frame spr = sprites[spriteId];
        this.drawSpriteWidth(graphics, spriteId, x + (width - spr.width >> 1), y + (height - spr.height >> 1));
    }

    /**
     * Draws the slot base, a pulsing diamond outline when highlighted (green for the left player,
     * red for the right), the building standing on the base, and a blinking marker, sprite 155 in
     * the second half of each second, over an empty own slot while a building is pending. The
     * outline's upper edges are drawn before the building and the lower ones after it.
     */
    final void drawTower(Graphics graphics, int slot, int x, int y, boolean highlight) {
        int towerId = towerSlots[slot];
        this.drawSpriteWidth(graphics, 0, x, y);
        if (highlight) {
            if (isRedSide) {
                graphics.setColor(0, pulseAlpha, 0);
            } else {
                graphics.setColor(pulseAlpha, 0, 0);
            }

            graphics.drawLine(x + 23, y, x + 46, y + 13);
            graphics.drawLine(x, y + 13, x + 23, y);
        }

        if (towerId != 0) {
            byte spriteId = towerSpriteIds[towerId - 1];
            if (slot > 3) {
                spriteId = towerSpriteIds[towerId - 1 + 4];
            }

            this.drawSpriteWidth(graphics, spriteId, x + (48 - sprites[spriteId].width >> 1), y - sprites[spriteId].height + 30 - 7);
        }

        if (highlight) {
            graphics.drawLine(x + 23, y + 26, x, y + 13);
            graphics.drawLine(x + 46, y + 13, x + 23, y + 26);
            graphics.drawLine(x + 23, y + 26 + 1, x, y + 13 + 1);
            graphics.drawLine(x + 46, y + 13 + 1, x + 23, y + 26 + 1);
        }

        int pendingType = queuedBuildType[slot];
        if (towerId == 0 && pendingType <= 3 && pendingType >= 0 && isRedSide == slot < 4 && gameTime % 1000 > 500 && (currentScreen == 14 || currentScreen == 8)) {
            this.drawSpriteWidth(graphics, 155, x + 15, y + 6);
        }

    }

    /**
     * Clips to the frame, draws it through the renderer, then resets the clip to the top
     * viewHeight pixels; returns the frame width.
     */
    final int drawSpriteWidth(Graphics graphics, int spriteId, int x, int y) {
        Frame frame = sprites[spriteId];
        graphics.setClip(x, y, frame.width, frame.height);
        this.tileRenderer.drawSprite(graphics, spriteId, x, y, 0);
        graphics.setClip(0, 0, 176, viewHeight);
        return frame.width;
    }

    /**
     * Draws a sprite by placing the whole sprite sheet so that the frame lands at the given position;
     * the caller is expected to have set the clip.
     *
     * @param graphics Graphics context for drawing
     * @param spriteId Identifier of the sprite to draw
     * @param x X position to draw the sprite
     * @param y Y position to draw the sprite
     * @param anchor unused
     */
    final void drawSpriteAt(Graphics graphics, int spriteId, int x, int y, int anchor) {
        Frame frame = sprites[spriteId];
        graphics.drawImage(spriteSheet, x - frame.x, y - frame.y, 0);
    }

    /**
     * Shows a message dialog with two options.
     *
     * @param code Dialog code (controls dialog behavior)
     * @param returnScreen Screen to return to after dialog closes
     * @param line1 First line of text to display
     * @param line2 Second line of text (uses default if null)
     * @param line3 Third line of text (uses default if null)
     */
    final void showMessage(byte code, byte returnScreen, String line1, String line2, String line3) {
        if (line2 == null) {
            line2 = getString(19);
        }

        if (line3 == null) {
            line3 = getString(20);
        }

        dialogCode = code;
        GameScreen.returnScreen = returnScreen;
        this.dialogLineA = line1;
        this.dialogLineB = line2;
        this.dialogLineC = line3;
        dialogSelection = 0;
        // Screen 6 stops gameTime until the dialog closes.
        currentScreen = 6;
    }

    private final void drawConfirm(Graphics graphics) {
        graphics.setClip(0, 0, 176, viewHeight);
        int widthA = Renderer.textWidth(dialogLineA);
        int widthB = Renderer.textWidth(dialogLineB);
        int widthC = Renderer.textWidth(dialogLineC);

        if (widthA < widthB) {
            widthA = widthB;
        }

        if (widthA < widthC) {
            widthA = widthC;
        }

        widthA += 20;
        int boxX = 176 - widthA >> 1;
        graphics.setColor(0);
        graphics.fillRect(boxX, 37, widthA, 65);
        this.drawRaisedFrame(graphics, boxX, 37, widthA, 65, true, true, false);
        this.drawCenteredText(graphics, this.dialogLineA, boxX, 40, 176, 20);
        this.drawCenteredText(graphics, this.dialogLineB, boxX, 60, 176, 20);
        this.drawCenteredText(graphics, this.dialogLineC, boxX, 80, 176, 20);
        if (dialogSelection == 0) {
            this.drawSunkenFrame(graphics, boxX + 3, 57, widthA - 7, 22, true, true, true);
        } else {
            this.drawSunkenFrame(graphics, boxX + 3, 77, widthA - 7, 22, true, true, true);
        }

    }

    /**
     * Draws the dialog background art centred at y 57 with the text at y 62.
     */
    private final void drawPopup(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, viewHeight);
        int textWidth = Renderer.textWidth(text) + 20;
        int left = (176 - textWidth) / 2;
        graphics.drawImage(this.backgroundImage, 88, 57, Graphics.TOP | Graphics.HCENTER);
        this.drawCenteredText(graphics, text, left, 62, 176, 15);
    }

    /**
     * Draws a two-part box sized to popupTextA only on the paint after popupPending is set, then
     * clears the flag.
     */
    private final void drawNameEntry(Graphics graphics) {
        if (popupPending) {
            popupPending = false;
            int width = Renderer.textWidth(this.popupTextA) + 20;
            int left = (176 - width) / 2;
            graphics.setColor(0);
            graphics.fillRect(left, 84, width, 20);
            graphics.setColor(10866562);
            graphics.fillRect(left, 104, width, 20);
            this.drawRaisedFrame(graphics, left, 84, width, 20, false, true, true);
            this.drawRaisedFrame(graphics, left, 102, width, 22, false, false, true);
            this.drawRaisedFrame(graphics, left, 84, width, 40, true, false, false);
            this.drawCenteredText(graphics, this.popupTextA, left, 84, width, 20);
            this.drawCenteredText(graphics, getString(1), (176 - width) / 2, 104, width, 20);
        }
    }

    /**
     * Returns the random value, negated when not positive, so zero stays zero.
     */
    static final int randomPositive() {
        int next;
        if ((next = random.nextInt()) > 0) {
            return next;
        } else {
            return -next;
        }
    }

    /**
     * Body sprite: left units use 26..29 walking or 30 firing for type 0, then 14, 13 and 15 for
     * types 1..3; right units use 21..24 or 25, then 19, 18 and 20.
     */
    final int getUnitSprite(int index) {
        int unitType = unitSlots[index];
        if (index < 140) {
            if (unitType == 0) {
                if (-1 != unitSlots[index + 12]) {
                    return 30;
                } else {
                    return 26 + unitSlots[index + 8];
                }
            } else if (unitType == 1) {
                return 14;
            } else {
                return unitType == 2 ? 13 : 15;
            }
        } else if (unitType == 0) {
            if (-1 != unitSlots[index + 12]) {
                return 25;
            } else {
                return 21 + unitSlots[index + 8];
            }
        } else if (unitType == 1) {
            return 19;
        } else {
            return unitType == 2 ? 18 : 20;
        }
    }

    /**
     * Places count effects at random in a spreadW by spreadH box centred on x, y; count, spreadW
     * and spreadH must be at least 1. For damage types the total is split evenly with the
     * remainder on the last one, e.g. 100 over 3 gives 33, 33 and 34; type 11 carries none.
     */
    final void spawnEffects(int x, int y, int spreadW, int spreadH, int count, int type, int total, boolean side) {
        int i;
        if (type == 11) {
            for (i = 0; i < count; ++i) {
                this.spawnEffect(x - (spreadW >> 1) + randomPositive() % spreadW, y - (spreadH >> 1) + randomPositive() % spreadH, type, 0, side, true);
            }
        } else {
            int each = total / count;

            for (i = 0; i < count - 1; ++i) {
                this.spawnEffect(x - (spreadW >> 1) + randomPositive() % spreadW, y - (spreadH >> 1) + randomPositive() % spreadH, type, each, side, true);
                total -= each;
            }

            this.spawnEffect(x - (spreadW >> 1) + randomPositive() % spreadW, y - (spreadH >> 1) + randomPositive() % spreadH, type, total, side, true);
        }

    }

    /**
     * Takes the highest free record and does nothing when all 24 are in use. Bombs (randomDelay
     * false) keep only a start time; explosions also get a start up to 499 ms late (none for type
     * 9), frame -1, last frame 6 (2 for types 9 and 10) and, for types 8 and 12, their damage.
     */
    final void spawnEffect(int x, int y, int type, int amount, boolean side, boolean randomDelay) {
        for (int i = effects.length - 8; i >= 0; i -= 8) {
            if (-1 == effects[i]) {
                if (!randomDelay) {
                    effects[i + 4] = gameTime;
                } else {
                    int lastFrame = 6;
                    int startTime = gameTime;
                    if (type != 9) {
                        startTime += randomPositive() % 500;
                    }

                    if (type == 10 || type == 9) {
                        lastFrame = 2;
                    }

                    effects[i + 4] = startTime;
                    effects[i + 3] = -1;
                    effects[i + 6] = lastFrame;
                    if (type == 8 || type == 12) {
                        effects[i + 7] = amount;
                    }
                }

                effects[i + 5] = side ? 1 : 0;
                effects[i + 0] = type;
                effects[i + 1] = x;
                effects[i + 2] = y;
                return;
            }
        }

    }

    /**
     * Fills the first free record of the side, from 0 or 140, trying ten records; with none free
     * no unit appears. Type 3 flies from -119 towards 204 and drops its bomb between 96 and 167;
     * type 2 runs from -119 towards 96; types 0 and 1 walk from 0 towards 96. Right-side values
     * differ slightly, e.g. a left type-0 unit walks 0..88 and a right one 8..96. Hit points
     * follow the side's upgrade level, and scheduleAttack sets the first attack time.
     */
    final void spawnUnit(boolean side, int type) {
        int base = 0;
        if (!side) {
            base = 140;
        }

        int tries = 0;

        for (int slot = base; tries < 10; slot += 14) {
            if (unitSlots[slot + 0] == -1) {
                unitSlots[slot + 0] = type;
                int lane = randomPositive() % 3;
                int width = 23;
                int startX = -119;
                int targetBase = 204;
                if (!side) {
                    startX += 23;
                    targetBase += 23;
                }

                if (type == 3) {
                    unitSlots[slot + 5] = 96 + randomPositive() % 72;
                } else if (type == 2) {
                    lane += 3;
                    targetBase = 96;
                    if (side) {
                        targetBase -= 20;
                    }

                    width = 20;
                } else if (type != 3) {
                    startX = 0;
                    targetBase = 96;
                    if (type == 0) {
                        lane += 9;
                        if (side) {
                            targetBase -= 8;
                        } else {
                            startX += 8;
                        }

                        width = 8;
                        unitSlots[slot + 8] = 0;
                    }

                    if (type == 1) {
                        lane += 6;
                        if (side) {
                            targetBase -= 16;
                        } else {
                            startX += 16;
                        }

                        width = 16;
                    }
                }

                unitSlots[slot + 1] = startX;
                unitSlots[slot + 2] = lane;
                unitSlots[slot + 3] = gameTime;
                int unitLevel = side ? upgradeLevels[type] : upgradeLevels[type + 5];
                int health = unitHitPoints[type + unitLevel * 5];
                unitSlots[slot + 7] = health;
                unitSlots[slot + 9] = targetBase;
                unitSlots[slot + 10] = width;
                unitSlots[slot + 11] = -1;
                unitSlots[slot + 4] = gameTime + randomPositive() % 500;
                unitSlots[slot + 12] = -1;
                scheduleAttack(slot, false);
                return;
            }

            ++tries;
        }

    }

    /**
     * isTower means index is a side (0 or 1) for its defence; otherwise index is a unit record. The
     * delay is spawnMinDelays[level] plus a random part below spawnRandomDelays[level]; level 0
     * gives 3000..4499 ms.
     */
    static final void scheduleAttack(int index, boolean isTower) {
        // offset picks the right side's upgrade levels for records from 140.
        int offset = index >= 140 ? 5 : 0;
        int unitType = unitSlots[index];
        int level;
        if (isTower) {
            level = upgradeLevels[4 + index * 5];
            // The defence's level sits at upgradeLevels[4 + side * 5]; level 0 gives a wait of
            // 3000..4499 ms.
            defenceAttackTimes[index] = gameTime + spawnMinDelays[level] + randomPositive() % spawnRandomDelays[level];
            return;
        }

        level = upgradeLevels[offset + unitType];
        // State -1 also ends any firing cycle the unit was in.
        unitSlots[index + 4] = gameTime + spawnMinDelays[level] + randomPositive() % spawnRandomDelays[level];
        unitSlots[index + 12] = -1;
    }

    /**
     * Renders the new label and starts the 400 ms slide on screen 25, after which updateMenu shows
     * targetScreen.
     */
    final void showTransition(String text, int direction, int unused, byte targetScreen) {
        if (animateTransitions) {
            transitionFrameB = renderText(text);
            slideDirection = direction;
            slideStartTime = gameTime;
        }

        slideNextScreen = targetScreen;
        currentScreen = 25;
    }

    /**
     * Renders text into an image for use in screen transitions.
     *
     * @param text Text string to render
     * @return Image containing the rendered text
     */
    final Image renderText(String text) {
        // The 116 by 20 image matches the label window drawMenu slides through.
        Image image = Image.createImage(116, 20);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        this.tileRenderer.drawText(graphics, 0, 0, 0, image.getWidth(), image.getHeight(), text);
        return image;
    }

    /**
     * Builds the dialog strip: a 28-pixel-high image the width of the background art with text 6
     * pixels down; drawTransition draws it 25 pixels above transitionY. The old image is released
     * before the new one is made.
     */
    final void showDialog(String text) {
        dialogImage = null;
        Runtime.getRuntime().gc();

        int width = this.backgroundImage.getWidth();
        dialogImage = Image.createImage(width, 28);
        Graphics dialogGraphics = dialogImage.getGraphics();
        dialogGraphics.drawImage(this.backgroundImage, 0, 0, 0);
        this.drawCenteredText(dialogGraphics, text, 0, 6, width, 28);
        transitionWidth = width;
    }

    /**
     * Slides the dialog strip for 400 ms: mode 0 moves right from transitionStartX by centre +
     * width, ending centred; mode 1 moves left by the same distance, ending at -width. E.g. width
     * 100: centre 38, travel 138, so 200 ms into mode 0 from -100 gives x -31.
     */
    final void drawTransition(Graphics graphics) {
        graphics.drawImage(dialogImage, transitionX, transitionY - 25, 0);
        int elapsedTime;
        if (!transitionDone) {
            if ((elapsedTime = gameTime - transitionStart) > 400) {
                transitionDone = true;
                if (transitionMode == 0) {
                    transitionX = 176 - transitionWidth >> 1;
                }

                if (transitionMode == 1) {
                    transitionX = -transitionWidth;
                }
            } else if (transitionMode == 0) {
                transitionX = transitionStartX + ((176 - transitionWidth >> 1) + transitionWidth) * elapsedTime / 400;
            } else if (transitionMode == 1) {
                transitionX = transitionStartX - ((176 - transitionWidth >> 1) + transitionWidth) * elapsedTime / 400;
            }
        }

    }

    /**
     * Starts a dialog slide from startX on row y and turns the overlay on; modes other than 0 and
     * 1 keep the old position.
     */
    final void startSlide(int mode, int startX, int y) {
        transitionMode = mode;
        transitionStartX = startX;
        if (mode == 0 || 1 == mode) {
            transitionY = y;
            transitionX = startX;
        }

        transitionDone = false;
        transitionStart = gameTime;
        showOverlay = true;
    }

    /**
     * Fills the menu arrays for the selected own slot from what stands there: an empty slot lists
     * the side's unlocked buildings, a unit building its unit types plus sell, and a research
     * building each item below its cap whose unit building exists, the defence always, plus sell.
     * While research runs only sell is offered, and while a building is going up the call returns
     * with no menu.
     */
    final void buildMenu() {
        int side = isRedSide ? 0 : 4;
        statusMessage = null;
        int cellState;
        int index;
        if ((cellState = towerSlots[side + selectedSlot]) == 0) {
            if (-1 != queuedBuildType[side + selectedSlot]) {
                return;
            }

            index = isRedSide ? 0 : 1;
            // Arrays are sized by the unlocked count, so entries are packed in building-type
            // order.
            menuIds = new int[cellState = buildingCount[index]];
            menuIcons = new int[cellState];
            menuLabels = new String[cellState];
            int n = 0;
            index = isRedSide ? 0 : 4;
            if (unlockedBuildings[index]) {
                menuIds[0] = 0;
                menuIcons[0] = isRedSide ? 40 : 31;
                ++n;
                menuLabels[0] = getString(13) + " (" + buildingCosts[0] + ")";
            }

            if (unlockedBuildings[index + 1]) {
                menuIds[n] = 1;
                menuIcons[n] = isRedSide ? 41 : 32;
                menuLabels[n++] = getString(14) + " (" + buildingCosts[1] + ")";
            }

            if (unlockedBuildings[index + 2]) {
                menuIds[n] = 2;
                menuIcons[n] = isRedSide ? 42 : 33;
                menuLabels[n++] = getString(15) + " (" + buildingCosts[2] + ")";
            }

            if (unlockedBuildings[index + 3]) {
                menuIds[n] = 3;
                menuIcons[n] = isRedSide ? 43 : 34;
                menuLabels[n] = getString(16) + " (" + buildingCosts[3] + ")";
            }
        } else if (1 == cellState) {
            menuIds = new int[2];
            menuIcons = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 4;
            menuIds[1] = 8;
            menuIcons[0] = isRedSide ? 46 : 37;
            menuIcons[1] = isRedSide ? 40 : 31;
            menuLabels[0] = getString(21) + " (" + unitCosts[0] + ")";
            menuLabels[1] = getString(17) + " (" + sellPrices[0] + ")";
        } else if (2 == cellState) {
            menuIds = new int[2];
            menuIcons = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 5;
            menuIds[1] = 9;
            menuIcons[0] = isRedSide ? 45 : 36;
            menuIcons[1] = isRedSide ? 41 : 32;
            menuLabels[0] = getString(22) + " (" + unitCosts[1] + ")";
            menuLabels[1] = getString(17) + " (" + sellPrices[1] + ")";
        } else if (3 == cellState) {
            menuIds = new int[3];
            menuIcons = new int[3];
            menuLabels = new String[3];
            menuIds[0] = 6;
            menuIds[1] = 7;
            menuIds[2] = 10;
            menuIcons[0] = isRedSide ? 47 : 38;
            menuIcons[1] = isRedSide ? 48 : 39;
            menuIcons[2] = isRedSide ? 42 : 33;
            menuLabels[0] = getString(23) + " (" + unitCosts[2] + ")";
            menuLabels[1] = getString(24) + " (" + unitCosts[3] + ")";
            menuLabels[2] = getString(17) + " (" + sellPrices[2] + ")";
        } else if (4 == cellState) {
            // Items are counted first to size the arrays, then filled with the same tests; the two
            // passes must stay in step.
            int itemCount = 1;
            int base = isRedSide ? 0 : 4;
            int canUpgrade;
            if ((canUpgrade = (-1 == queuedBuildType[base + selectedSlot] ? 1 : 0)) != 0) {
                cellState = isRedSide ? 0 : 1;
                // A lost defence drops back to level 0 here, so the next defence item is the one
                // that rebuilds it.
                if (!hasDefence[cellState]) {
                    upgradeLevels[cellState * 5 + 4] = 0;
                }

                base = isRedSide ? 0 : 5;
                if (hasBuilding(1, isRedSide) && upgradeCaps[base] != upgradeLevels[base]) {
                    ++itemCount;
                }

                if (hasBuilding(2, isRedSide) && upgradeCaps[base + 1] != upgradeLevels[base + 1]) {
                    ++itemCount;
                }

                if (hasBuilding(3, isRedSide)) {
                    if (upgradeCaps[base + 2] != upgradeLevels[base + 2]) {
                        ++itemCount;
                    }

                    if (upgradeCaps[base + 3] != upgradeLevels[base + 3]) {
                        ++itemCount;
                    }
                }

                if (upgradeCaps[base + 4] != upgradeLevels[base + 4]) {
                    ++itemCount;
                }
            }

            menuIds = new int[itemCount];
            menuIcons = new int[itemCount];
            menuLabels = new String[itemCount];
            int n = 0;
            if (canUpgrade != 0) {
                if (hasBuilding(1, isRedSide) && upgradeCaps[base] != upgradeLevels[base]) {
                    menuIds[0] = 12 + 5 * upgradeLevels[base];
                    menuIcons[0] = isRedSide ? 46 : 37;
                    menuLabels[0] = getString(18) + " (" + techCosts[upgradeLevels[base] * 5] + ")";
                    n = 1;
                }

                if (hasBuilding(2, isRedSide) && upgradeCaps[base + 1] != upgradeLevels[base + 1]) {
                    menuIds[n] = 13 + 5 * upgradeLevels[base + 1];
                    menuIcons[n] = isRedSide ? 45 : 36;
                    menuLabels[n++] = getString(18) + " (" + techCosts[upgradeLevels[base + 1] * 5 + 1] + ")";
                }

                if (hasBuilding(3, isRedSide)) {
                    if (upgradeCaps[base + 2] != upgradeLevels[base + 2]) {
                        menuIds[n] = 14 + 5 * upgradeLevels[base + 2];
                        menuIcons[n] = isRedSide ? 47 : 38;
                        menuLabels[n++] = getString(18) + " (" + techCosts[upgradeLevels[base + 2] * 5 + 2] + ")";
                    }

                    if (upgradeCaps[base + 3] != upgradeLevels[base + 3]) {
                        menuIds[n] = 15 + 5 * upgradeLevels[base + 3];
                        menuIcons[n] = isRedSide ? 48 : 39;
                        menuLabels[n++] = getString(18) + " (" + techCosts[upgradeLevels[base + 3] * 5 + 3] + ")";
                    }
                }

                if (upgradeCaps[base + 4] != upgradeLevels[base + 4]) {
                    menuIds[n] = 16 + 5 * upgradeLevels[base + 4];
                    menuIcons[n] = isRedSide ? 44 : 35;
                    // At level 0 the defence item is labelled as building the defence rather than
                    // upgrading it.
                    if ((cellState = upgradeLevels[base + 4]) == 0) {
                        menuLabels[n++] = getString(27) + " (" + techCosts[4] + ")";
                    } else {
                        menuLabels[n++] = getString(18) + " (" + techCosts[cellState * 5 + 4] + ")";
                    }
                }
            }

            // Sell is always the last item.
            menuIds[n] = 11;
            menuIcons[n] = isRedSide ? 43 : 34;
            menuLabels[n] = getString(17) + " (" + sellPrices[3] + ")";
        }

        pickingSlot = false;
    }

    /**
     * Acts on the highlighted item for the player's side. Building and research charge the price
     * and start the job in the selected slot; training charges and queues one unit, up to 9 per
     * type, and keeps the menu open; selling refunds and clears the slot, its job and its queues.
     * Every path but training closes the menu, and a shortfall leaves a message.
     */
    final void buyItem() {
        int side = isRedSide ? 0 : 4;
        int itemId = menuIds[menuScroll + menuSelected];
        int moneyIndex = isRedSide ? 0 : 1;
        int cost;
        if (itemId <= 3) {
            cost = buildingCosts[itemId];
            if (money[moneyIndex] >= cost) {
                money[moneyIndex] -= cost;
                this.startBuild(selectedSlot + side, buildingDelays[itemId + side], itemId);
            } else {
                statusMessage = getString(25);
            }
        } else {
            if (itemId <= 7) {
                cost = unitCosts[itemId - 4];
                if (money[moneyIndex] >= cost) {
                    if (9 == queuedUnitCount[side + itemId - 4]) {
                        statusMessage = getString(26);
                        return;
                    }

                    money[moneyIndex] -= cost;
                    ++queuedUnitCount[side + itemId - 4];
                    return;
                }

                statusMessage = getString(25);
                return;
            }

            if (itemId <= 11) {
                // Selling a type-0 building also lowers the income multiplier; type 2 empties both
                // unit queues it serves.
                int sellKind = itemId - 8;
                if (sellKind == 0) {
                    queuedUnitCount[side] = 0;
                    --factoryCount[moneyIndex];
                } else if (sellKind == 1) {
                    queuedUnitCount[side + 1] = 0;
                } else if (sellKind == 2) {
                    queuedUnitCount[side + 2] = 0;
                    queuedUnitCount[side + 3] = 0;
                }

                towerSlots[side + selectedSlot] = 0;
                queuedBuildType[side + selectedSlot] = -1;
                --ownBuildingCount;
                money[moneyIndex] += sellPrices[sellKind];
                isBuilding[side + selectedSlot] = false;
                buildProgress[side + selectedSlot] = 0;
            } else {
                int techIndex = itemId - 12;
                cost = techCosts[techIndex];
                if (money[moneyIndex] >= cost) {
                    money[moneyIndex] -= cost;
                    // Research time comes from this side's half of upgradeDelays.
                    this.startBuild(selectedSlot + side, upgradeDelays[15 * moneyIndex + techIndex], itemId);
                } else {
                    statusMessage = getString(25);
                }
            }
        }

        pickingSlot = true;
        menuIds = null;
    }

    /**
     * Starts a job in slot; buildStartTime 0 makes the first step happen on the next update.
     */
    final void startBuild(int slot, int duration, int type) {
        buildProgress[slot] = 0;
        buildDuration[slot] = duration;
        queuedBuildType[slot] = type;
        buildStartTime[slot] = 0;
        isBuilding[slot] = true;
    }

    final void finishBuild(int slot) {
        int type = queuedBuildType[slot];
        // Slots 0..3 are the left side. A finished building sets towerSlots to type + 1.
        // ownBuildingCount and enemyBuildingCount count the player's and the computer's buildings.
        boolean side = slot < 4;
        if (type <= 3) {
            towerSlots[slot] = type + 1;
            if (type == 0) {
                if (side) {
                    ++factoryCount[0];
                } else {
                    ++factoryCount[1];
                }
            }

            if (isRedSide == side) {
                ++ownBuildingCount;
            } else {
                ++enemyBuildingCount;
            }
        } else if (type <= 7) {
            this.spawnUnit(side, type - 4);
        } else {
            // Research: (type - 12) % 5 picks unit type 0..3 or 4 for the defence, e.g. code 23 in
            // a right slot raises upgradeLevels[5 + 1]; levels stop at the cap. Only code 16
            // creates the defence, with a full shield for its new level and a first shot
            // scheduled; later defence research raises only its level.
            int countBase;
            int countIndex = (countBase = slot >= 4 ? 5 : 0) + (type - 12) % 5;
            if (upgradeLevels[countIndex] < upgradeCaps[countIndex]) {
                ++upgradeLevels[countIndex];
            }

            if (type == 16) {
                int level = upgradeLevels[countBase + 4];
                int health = unitHitPoints[4 + level * 5];
                int owner = countBase / 5;
                defenceHealth[owner] = health;
                hasDefence[owner] = true;
                scheduleAttack(owner, true);
            }
        }

        queuedBuildType[slot] = -1;
    }

    /**
     * unitType is side * 4 + unit type; returns the first idle slot of that side holding the
     * matching building (value 1 for unit type 0, 2 for type 1, 3 for types 2 and 3), or -1. E.g.
     * 6 searches slots 4..7 for value 3.
     */
    final int findFreeSlot(int unitType) {
        int towerType = -1;
        int slotBase = unitType >= 4 ? 4 : 0;
        int kind;
        if ((kind = unitType & 3) == 0) {
            towerType = 1;
        }

        if (1 == kind) {
            towerType = 2;
        }

        if (2 == kind || 3 == kind) {
            towerType = 3;
        }

        for (int i = 0; i < 4; i++) {
            if (towerSlots[slotBase + i] == towerType && !isBuilding[slotBase + i]) {
                return slotBase + i;
            }
        }

        return -1;
    }

    /**
     * One computer action for the side opposite the player, in priority order: build the next
     * building of its tech order if affordable, else try to train a unit, then consider research.
     * E.g. tech order 0, 1, 2, 0 fills its four slots with those building types in slot order.
     */
    final void computerTurn() {
        int slotBase = isRedSide ? 4 : 0;
        int moneyIndex = isRedSide ? 1 : 0;
        // Build the next building from the tech order first
        if (4 != techStep) {
            // Each building goes into the slot matching its place in the order, and a successful
            // build ends the turn.
            int buildingType = techOrder[techStep];
            int cost = buildingCosts[4 + buildingType];
            if (money[moneyIndex] >= cost) {
                money[moneyIndex] -= cost;
                startBuild(slotBase + techStep, buildingDelays[slotBase + buildingType], buildingType);
                ++techStep;
                return;
            }
        }

        // Try to produce units in a free building
        if (enemyBuildingCount != 0) {
            // Unit types are drawn from the ten weighted digits; up to six draws look for an idle
            // building that can train one, and a found building without enough money ends the
            // attempt.
            boolean searching = true;
            int attempts = 0;
            while (searching) {
                int unitType = randomUnitTypes[randomPositive() % 10];
                int cost = unitCosts[unitType];
                int freeSlot = findFreeSlot(slotBase + unitType);
                if (-1 != freeSlot) {
                    searching = false;
                    if (money[moneyIndex] >= cost) {
                        money[moneyIndex] -= cost;
                        startBuild(freeSlot, unitDelays[slotBase + unitType], unitType + 4);
                    }
                    continue;
                }

                if (attempts != 5) {
                    ++attempts;
                    continue;
                }

                searching = false;
            }
        }

        // Start an upgrade in an idle research building
        if (nextUpgrade != upgradeQuota && gameTime > nextUpgradeTime) {
            // Research waits upgradeInterval between starts, and the timer resets even when no
            // research building is idle; jobs run item codes 12 upward, one tier of all five items
            // before the next, at no cost.
            nextUpgradeTime = gameTime + upgradeInterval;

            for (int i = 0; i < 4; i++) {
                if (towerSlots[slotBase + i] == 4 && !isBuilding[slotBase + i]) {
                    int delayBase = isRedSide ? 15 : 0;
                    this.startBuild(slotBase + i, upgradeDelays[delayBase + nextUpgrade], 12 + nextUpgrade);
                    ++nextUpgrade;
                    return;
                }
            }
        }
    }

    /**
     * Finds the most advanced unit of each side in each lane, then wherever the two fronts are
     * under 20 pixels apart, measured as 96 - enemy distance - own distance, lets
     * resolveLaneCollision settle them; e.g. own 40 and enemy 40 are 16 apart.
     */
    final void updateLanes() {
        int i, own, enemy;
        for (i = 0; i < 24; ++i) {
            laneFronts[i] = -1;
        }

        for (i = 0; i < 280; i += 14) {
            if (unitSlots[i] != -1) {
                int pos = unitSlots[i + 1];
                int lane = unitSlots[i + 2];
                int cell = i >= 140 ? lane + 12 : lane;
                if (-1 == laneFronts[cell]) {
                    laneFronts[cell] = i;
                } else if (pos > unitSlots[laneFronts[cell] + 1]) {
                    laneFronts[cell] = i;
                }

            }
        }

        for (i = 0; i < 12; ++i) {
            own = laneFronts[i];
            enemy = laneFronts[i + 12];
            if (-1 != own && -1 != enemy) {
                int ownPos = unitSlots[own + 1];
                if (96 - unitSlots[enemy + 1] - ownPos < 20) {
                    this.resolveLaneCollision(own, enemy);
                }
            }
        }

    }

    final void resolveLaneCollision(int ownUnit, int enemyUnit) {
        int first = ownUnit;
        int second = enemyUnit;
        if (unitSlots[ownUnit + 4] > unitSlots[enemyUnit + 4]) {
            first = enemyUnit;
            second = ownUnit;
        }

        if (getDamage(first, false) >= unitSlots[second + 7]) {
            unitSlots[first + 12] = 0;
            unitSlots[first + 4] = gameTime;
            this.destroyUnit(second);
        } else {
            unitSlots[first + 12] = 0;
            unitSlots[first + 4] = gameTime;
        }
    }

    final void destroyUnit(int index) {
        int pos = unitSlots[index + 1];
        int unitType = unitSlots[index];
        if (index >= 140) {
            pos = 96 - pos;
        }

        int laneY = laneYs[unitSlots[index + 2]];
        if (unitType == 0) {
            this.spawnEffects(pos + 96 + 3, laneY + 4, 1, 1, 1, 9, 0, index < 140);
        } else if (unitType == 1) {
            this.spawnEffects(pos + 96 + 8, laneY + 5, 16, 11, 5, 10, 0, index < 140);
        } else if (unitType == 2) {
            this.spawnEffects(pos + 96 + 10, laneY + 5, 20, 10, 6, 10, 0, index < 140);
        } else if (unitType == 3) {
            this.spawnEffects(pos + 96 + 11, laneY + 4, 23, 9, 7, 10, 0, index < 140);
        }

        int tally = index >= 140 ? 7 : 0;
        ++killCounts[tally + unitType];
        unitSlots[index] = -1;
    }

    /**
     * Types 0 and 1 hit types 0..1, type 2 hits 0..3, and type 3 hits only 2..3. The defence
     * (isTower, index is the side) hits every type from distance 0. Free records never match
     * because -1 is below every minType. Targets must be past distance 3, and the nearest one wins.
     */
    final boolean tryAttack(int index, boolean isTower) {
        int minType = 0;
        int position;
        int maxType;
        int damage;
        int targetBase;
        if (!isTower) {
            int attackerType = unitSlots[index];
            position = unitSlots[index + 1];
            maxType = 1;
            if (attackerType >= 2) {
                maxType = 3;
            }

            if (attackerType == 3) {
                minType = 2;
            }

            damage = this.getDamage(index, false);
            if (index < 140) {
                targetBase = 140;
            } else {
                targetBase = 0;
            }
        } else {
            position = 0;
            maxType = 3;
            damage = this.getDamage(index, true);
            if (index == 0) {
                targetBase = 140;
            } else {
                targetBase = 0;
            }
        }

        int target = -1;
        int bestDist = 10000;

        for (int slot = targetBase + 140 - 14; slot >= targetBase; slot -= 14) {
            int unitType;
            int distance;
            if ((unitType = unitSlots[slot]) >= minType && unitType <= maxType && unitSlots[slot + 1] > 3 && (distance = 96 - unitSlots[slot + 1] - position) < bestDist && distance >= 0) {
                bestDist = distance;
                target = slot;
            }
        }

        if (-1 == target) {
            return false;
        }

        int health;
        if ((health = unitSlots[target + 7]) > damage) {
            unitSlots[target + 7] = health - damage;
            unitSlots[target + 11] = 0;
            unitSlots[target + 6] = gameTime;
        } else {
            destroyUnit(target);
        }

        return true;
    }

    /**
     * Returns unitDamages[type + level * 5]; e.g. type 2 at level 1 gives 100. The isTower branch
     * reads column 4 for the defence.
     */
    final int getDamage(int index, boolean isTower) {
        if (!isTower) {
            int unitType = unitSlots[index];
            int level = index >= 140 ? upgradeLevels[5 + unitType] : upgradeLevels[unitType];
            return unitDamages[unitType + level * 5];
        } else {
            int level = upgradeLevels[4 + index * 5];
            return unitDamages[4 + level * 5];
        }
    }

    final void damageDefence(int damage, boolean side) {
        int idx = side ? 1 : 0;
        if (hasDefence[idx]) {
            int shield;
            if ((shield = defenceHealth[idx]) > damage) {
                defenceHealth[idx] = shield - damage;
                return;
            }

            int explosionX = 48;
            if (side) {
                explosionX = 240;
                killCounts[11]++;
            } else {
                killCounts[4]++;
            }

            this.spawnEffects(explosionX, 110, 48, 30, 4, 11, 0, true);
            hasDefence[idx] = false;
            upgradeLevels[idx * 5 + 4] = 0;
        }

    }

    final void hitBase(int index, int damage, int count, int type, boolean side) {
        int currentHealth = baseHealth[side ? 1 : 0] - damage;
        int spawnX = 48;
        if (side) {
            spawnX = 240;
        }

        int spawnY = 110;
        int spawnRangeX = 96;
        int spawnRangeY = 60;
        if (type == 8 && 1 == count && currentHealth > 0) {
            spawnX = effects[index + 1];
            spawnY = effects[index + 3] + 5;
            spawnRangeX = 1;
            spawnRangeY = 1;
        }

        if (currentHealth <= 0) {
            count = 10;
            deadlineTime = gameTime + 3000;
        }

        this.spawnEffects(spawnX, spawnY, spawnRangeX, spawnRangeY, count, type, damage, side);
    }

    final void endStage() {
        this.clearImageCache();
        int ownScore = 0;
        int enemyScore = 0;
        int ownKills = 0;
        int enemyKills = 0;
        int ownBase = 7;
        int enemyBase = 0;
        if (!isRedSide) {
            ownBase = 0;
            enemyBase = 7;
        }

        for (int i = 0; i < 5; ++i) {
            ownScore += killCounts[ownBase + i] * scoreWeights[i];
            enemyScore += killCounts[enemyBase + i] * scoreWeights[i];
            ownKills += killCounts[ownBase + i];
            enemyKills += killCounts[enemyBase + i];
        }

        killCounts[ownBase + 6] = ownScore;
        killCounts[enemyBase + 6] = enemyScore;
        killCounts[ownBase + 5] = ownKills;
        killCounts[enemyBase + 5] = enemyKills;
        screenState = 15;
        currentScreen = 2;
        missionEndTime = gameTime;
        missionStartTime = gameTime - missionStartTime;
    }

    final void drawScoreTable(Graphics graphics) {
        this.drawBackground(graphics, 0, 0, 176, viewHeight);
        this.drawSpriteWidth(graphics, 192, 24, 20);
        this.drawSpriteWidth(graphics, 193, 87, 20);
        graphics.setColor(8421504);
        graphics.drawLine(1, 35, 175, 35);
        graphics.drawLine(1, 43, 175, 43);
        graphics.drawLine(1, 51, 175, 51);
        graphics.drawLine(1, 133, 175, 133);
        int rankColumn = Renderer.textWidth(getString(52) + 3);
        int nameColumn = 175 - Renderer.textWidth(getString(32) + 3);
        graphics.drawLine(rankColumn, 43, rankColumn, 133);
        graphics.drawLine(nameColumn, 43, nameColumn, 133);
        this.drawTextLeft(graphics, getString(29), 3, 37);
        this.drawTextRight(graphics, this.levelNames[selectedMapIndex], 175, 37);
        int rowY = 45;
        this.drawTextLeft(graphics, getString(52), 3, 45);
        this.drawTextRight(graphics, getString(33), nameColumn, 45);
        this.drawTextRight(graphics, getString(32), 175, 45);

        for (int rank = 1; rank < 11; ++rank) {
            rowY += 8;
            if (rank == 10) {
                this.drawTextRight(graphics, "10", rankColumn - 2, rowY);
            } else {
                this.drawTextRight(graphics, " " + rank, rankColumn - 2, rowY);
            }

            this.drawTextRight(graphics, highScoreNames[rank - 1], nameColumn - 2, rowY);
            this.drawTextRight(graphics, this.formatScore(highScores[rank - 1]), 174, rowY);
        }

    }

    final void drawTally(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        this.drawBackground(graphics, 0, 0, screenWidth, viewHeight);
        graphics.setClip(0, 0, screenWidth, viewHeight);
        int labelWidth = Renderer.textWidth(getString(31)) + 4;
        graphics.drawString(this.levelNames[selectedMapIndex], 74, 7, 0);
        graphics.drawString(getString(30), 7, this.textTop + this.lineSpacing * 1 - 5, 0);
        int ownColumn = labelWidth + (175 - labelWidth) / 2;
        graphics.drawString(getString(39), 7, 66, 0);
        graphics.drawString(getString(46), 80, 66, 0);
        graphics.drawString(getString(47), 130, 66, 0);
        graphics.drawString(getString(40), 7, 66 + this.lineSpacing * 1, 0);
        graphics.drawString(getString(41), 7, 66 + this.lineSpacing * 2, 0);
        graphics.drawString(getString(42), 7, 66 + this.lineSpacing * 3, 0);
        graphics.drawString(getString(43), 7, 66 + this.lineSpacing * 4, 0);
        graphics.drawString(getString(44), 7, 66 + this.lineSpacing * 5, 0);
        graphics.drawString(getString(45), 7, 66 + this.lineSpacing * 6, 0);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        int elapsed;
        // After 600 ms the duration counts up 30 times faster than real time until it reaches the
        // true value; with 95000 ms, "00:30" shows after 1 s.
        if ((elapsed = gameTime - missionEndTime) > 600) {
            // Mission time counts up quickly until it reaches the real duration
            int shownTime;
            if ((shownTime = elapsed * 30) > missionStartTime) {
                shownTime = missionStartTime;
            }

            date.setTime(shownTime);
            calendar.setTime(date);
            String minutes;
            if ((minutes = "" + calendar.get(Calendar.MINUTE)).length() == 1) {
                minutes = "0" + minutes;
            }

            String seconds;
            if ((seconds = "" + calendar.get(Calendar.SECOND)).length() == 1) {
                seconds = "0" + seconds;
            }

            graphics.drawString(minutes + ":" + seconds, 80, this.textTop + this.lineSpacing * 1 - 3, 0);
        }

        date.setTime(dummyTime);
        calendar.setTime(date);
        int ownBase = 7;
        int enemyBase = 0;
        if (!isRedSide) {
            ownBase = 0;
            enemyBase = 7;
        }

        int rowY = 66 + this.lineSpacing * 1;
        int revealTime = 1000;

        for (int row = 0; row < 6; ++row) {
            if (elapsed > revealTime) {
                int ownCount;
                if ((ownCount = (elapsed - revealTime) / 100) > killCounts[ownBase + row]) {
                    ownCount = killCounts[ownBase + row];
                }

                graphics.drawString(formatScore(ownCount), ownColumn - 15, rowY, 0);
                int enemyCount;
                if ((enemyCount = (elapsed - revealTime) / 100) > killCounts[enemyBase + row]) {
                    enemyCount = killCounts[enemyBase + row];
                }

                graphics.drawString(formatScore(enemyCount), 124, rowY, 0);
            }

            revealTime += 200;
            rowY += this.lineSpacing;
        }

    }

    final String formatScore(int value) {
        if (value > 9999) {
            return "" + value;
        } else if (value > 999) {
            return " " + value;
        } else if (value > 99) {
            return "  " + value;
        } else if (value > 9) {
            return "   " + value;
        } else {
            return "    " + value;
        }
    }

    final void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        int tileWidth = sprites[180].width;
        int tileHeight = sprites[180].height;
        for (int tileX = x; tileX < x + width; tileX += tileWidth) {
            for (int tileY = y; tileY < y + height; tileY += tileHeight) {
                this.drawSpriteWidth(graphics, 180 + (tileX / tileWidth + tileY / tileHeight & 1), tileX, tileY);
            }
        }

        int edgeWidth = sprites[188].width;
        int edgeHeight = sprites[189].height;
        for (int edgeX = x; edgeX < x + width; edgeX += edgeWidth) {
            this.drawSpriteWidth(graphics, 188, edgeX, y);
            this.drawSpriteWidth(graphics, 189, edgeX, y + height - edgeHeight);
        }

        int sideWidth = sprites[183].width;
        int sideHeight = sprites[182].height;
        for (int edgeY = y; edgeY < y + height; edgeY += sideHeight) {
            this.drawSpriteWidth(graphics, 182, x, edgeY);
            this.drawSpriteWidth(graphics, 183, x + width - sideWidth, edgeY);
        }

        int cornerWidth = sprites[185].width;
        int cornerHeight = sprites[185].height;
        this.drawSpriteWidth(graphics, 184, x, y);
        this.drawSpriteWidth(graphics, 185, x, y + height - cornerHeight);
        this.drawSpriteWidth(graphics, 186, x + width - cornerWidth, y);
        this.drawSpriteWidth(graphics, 187, x + width - cornerWidth, y + height - cornerHeight);
    }

    final void saveScore() {
        int start = 0;
        int side = isRedSide ? 7 : 0;
        highScoreNames = Renderer.loadNames(30 + scoreBoardOffset);
        highScores = Renderer.loadScores(scoreBoardOffset);
        Renderer.scoreStore = null;
        int score = killCounts[side + 6];

        while (start < 10 && highScores[start] >= score) {
            ++start;
        }

        if (start != 10) {
            for (int i = 8; i >= start; --i) {
                highScoreNames[i + 1] = highScoreNames[i];
                highScores[i + 1] = highScores[i];
            }

            highScores[start] = score;
            newScoreIndex = start;
            currentScreen = 29;
            keyCode = 0;
        } else {
            currentScreen = 16;
            keyCode = 0;
        }

    }

    final void drawNameSelect(Graphics graphics) {
        this.drawBackground(graphics, 0, 0, 176, viewHeight);
        graphics.drawString(getString(54), 88, 10, 0);
        graphics.setColor(0);
        graphics.fillRect(44, 53, 88, 41);
        graphics.setColor(10866562);
        graphics.drawRect(44, 53, 88, 41);
        this.drawCenteredText(graphics, nameInput, 0, 53, 176, 41);

        for (int row = 0; row < 4; ++row) {
            int rowY = 104 + 16 * row;

            for (int column = 0; column < 8; ++column) {
                int charIndex = row * 8 + column;
                char letter = ' ';
                if (charIndex < charsetLength) {
                    letter = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                            .charAt(charIndex);
                }

                graphics.drawString("" + letter, 24 + 16 * column + 8, rowY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        int cursorY = 168;
        int cursorX = 72;
        this.drawSpriteCentered(graphics, 175, 72, 168, 16, 16);
        this.drawSpriteCentered(graphics, 176, 88, 168, 16, 16);
        if (nameCursor < charsetLength) {
            cursorX = 24 + 16 * (nameCursor % 8);
            cursorY = 104 + 16 * (nameCursor / 8);
        } else if (nameCursor == charsetLength + 1) {
            cursorX += 16;
        }

        graphics.setColor(10866562);
        graphics.drawRect(cursorX, cursorY, 16, 16);
    }

    final void handleNameInput() {
        if (keyCode == 4 && nameCursor != charsetLength + 1) {
            ++nameCursor;
        }

        if (keyCode == 3 && nameCursor != 0) {
            --nameCursor;
        }

        if (keyCode == 2) {
            if (nameCursor < charsetLength - 8) {
                nameCursor += 8;
            } else if (nameCursor < charsetLength) {
                nameCursor = charsetLength + 1;
            }
        }

        if (keyCode == 1) {
            if (nameCursor >= charsetLength) {
                nameCursor = charsetLength - 4 - 1 + (nameCursor - charsetLength);
            } else if (nameCursor >= 8) {
                nameCursor -= 8;
            }
        }

        if (keyCode == 9) {
            if (nameCursor < charsetLength && nameInput.length() < 8) {
                nameInput = nameInput + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                        .charAt(nameCursor);
            }

            if (nameCursor == charsetLength && nameInput.length() != 0) {
                nameInput = nameInput.substring(0, nameInput.length() - 1);
            }

            if (nameCursor == charsetLength + 1) {
                highScoreNames[newScoreIndex] = nameInput;
                Renderer.saveNames(highScoreNames, 30 + scoreBoardOffset);
                Renderer.saveScores(highScores, scoreBoardOffset);
                Renderer.scoreStore = null;
                currentScreen = 4;
            }
        }

        keyCode = 0;
    }

    final String getString(int index) {
        return Renderer.getString(index);
    }

    private void loadMusic() {
        InputStream stream = this.getClass().getResourceAsStream("/back.mid");

        try {
            this.musicPlayer = Manager.createPlayer(stream, "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(100);
        } catch (MediaException e) {
        } catch (IOException e) {
        }

    }

    public final void playMusic() {
        if (this.musicOn) {
            try {
                this.musicPlayer.start();
            } catch (Exception e) {
            }
        }

    }

    public final void pauseMusic() {
        if (this.musicOn) {
            try {
                this.musicPlayer.stop();
            } catch (Exception e) {
            }
        }

    }

    public final void hideNotify() {
        this.hidden = true;
        if (currentScreen == 14) {
            this.pauseMusic();
            keyPressed(11);
        }
    }

    public final void showNotify() {
        this.hidden = false;
        if (currentScreen == 14 || currentScreen == 8) {
            keyPressed(-7);
        }

    }

    private void updateMusic() {
        // During play the tune restarts from 0 whenever it has stopped; it is stopped when music
        // is off or play is left. Without a player, as when the device could not make one, there
        // is nothing to do.
        if (this.musicPlayer == null) {
            return;
        }

        if (this.musicOn && this.musicPlayer.getState() != Player.STARTED && (currentScreen == 14 || currentScreen == 8) && !this.hidden) {
            try {
                this.musicPlayer.setMediaTime(0L);
            } catch (MediaException e) {
            }

            this.playMusic();
        }

        if (!this.musicOn && this.musicPlayer.getState() == Player.STARTED) {
            this.pauseMusic();
        }

        if (currentScreen != 14 && currentScreen != 8 && this.musicPlayer.getState() == Player.STARTED) {
            this.pauseMusic();
        }

    }

    /**
     * Displays the paywall message and payment confirmation options.
     *
     * @param graphics Graphics context for drawing
     * @param payStage Current pay stage (1-3) determines which text to show
     */
    public final void drawPay(Graphics graphics, int payStage) {
        graphics.setClip(0, 0, popupWidth, popupHeight);
        if (payStage - 1 < payTexts.length) {
            int length = payTexts[payStage - 1].length();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, popupTop, 176, 20 * (length / textCharsPerLine + 1));
            graphics.setColor(255, 255, 255);
            int offset = 0;
            int line = 0;

            while (offset < length) {
                int spare = 0;
                int chars;
                if (length - offset > textCharsPerLine) {
                    chars = textCharsPerLine;
                } else {
                    chars = length - offset;
                }

                graphics.drawString(payTexts[payStage - 1].substring(offset, offset + chars), popupWidth >> 1, popupTop + 4 + line * 20, Graphics.TOP | Graphics.HCENTER);
                offset += textCharsPerLine;
                line++;
            }
        }

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 188, 176, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u786e\u5b9a\u53d1\u9001", 0, popupHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u4e0d\u53d1\u9001", popupWidth, popupHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final boolean checkPaid(int payStage) {
        try {
            if (paidLevel >= payStage) {
                return true;
            }
            RecordStore store;
            byte[] buf;
            if ((store = RecordStore.openRecordStore("paypoint", true)).getNumRecords() > 0 && (buf = store.getRecord(1)) != null && buf[0] >= payStage) {
                paidLevel = payStage;
                return true;
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return false;
    }

    public static final void savePaid(byte payStage) {
        try {
            RecordStore store = RecordStore.openRecordStore("paypoint", true);
            byte[] buf;
            (buf = new byte[1])[0] = payStage;
            if (store.getNumRecords() <= 0) {
                store.addRecord(buf, 0, 1);
            } else {
                store.setRecord(1, buf, 0, 1);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

    }

    public static final int sendSms(String phoneNumber, String textMessageContent) {
        try {
            smsConnection = (MessageConnection) Connector.open("sms://" + phoneNumber);
            TextMessage textMessage = (TextMessage) smsConnection.newMessage("text");
            textMessage.setPayloadText(textMessageContent);
            smsConnection.send(textMessage);
            smsConnection.close();
        } catch (IOException e) {
            return 0;
        }
        paidLevel = payIndex;
        return 1;
    }

    /**
     * Handles keys on the pay screen.
     *
     * @param key The mapped key that was pressed by the user
     */
    public final void handlePayInput(int key) {
        switch (key) {
            case 9: // Left soft key
            case 100: // Fire button
                if (sendSms("00000", "PAYMENT_CODE") == 1) {
                    payPending = false;
                    savePaid(payIndex);
                } else {
                    payIndex = 0;
                    payPending = false;
                    clearImageCache();
                    setScreen((byte) 16);
                    keyCode = 0;
                }
                keyCode = 0;
                return;
            case 23: // Right soft key: cancel and return to menu
                payIndex = 0;
                payPending = false;
                clearImageCache();
                setScreen((byte) 16);
                keyCode = 0;
                break;
            default:
                break;
        }
    }
}
