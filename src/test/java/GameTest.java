/*
 * A single headless emulator is set up for the whole class. Before each test, storage is emptied,
 * GameScreen, Screen and Scores statics are reset and a new Game is started. Helpers turn list
 * picks into SELECT_COMMAND events, key presses into calls on Platform's key handlers, and time
 * into 20 ms Game.frame steps. Assertions read GameScreen, Level and Scores statics, plus private
 * GameScreen fields through reflection. Some tests call exit and launch in the middle to act as a
 * phone restart and check what the record stores kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Drives the real classes in MicroEmulator, brought up in-process without a window the way its
 * Headless launcher does. Each test body holds GameScreen's lock, so the loop that Platform starts
 * once shown waits, and the test steps the game itself with Game.frame.
 */
public class GameTest {

    /**
     * These are raw key codes given to Platform's handlers. SOFT_LEFT and SOFT_RIGHT are the codes
     * Platform.key treats as soft-key slots 0 and 1.
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private Game game;

    @BeforeClass
    public static void emulator() {
        // A NoUiDisplayComponent means no window is opened. Resources are read from the test
        // classpath, which is where /texts.txt and the /img PNGs must be.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return this.displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GameTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // With "--rms memory", record stores live in memory only, so they last across exit and
        // launch within one JVM. The 240x320 device size matches the offscreen image that paint
        // draws into.
        new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /**
     * A new phone: empty storage and the statics a new VM would have.
     */
    @Before
    public void start() throws Exception {
        // listRecordStores gives null when no store exists, so the loop checks for null before it
        // reads the length.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // These statics outlive any Game instance, so values left by an earlier test would leak
        // into the next one without this reset.
        GameScreen.clearedMask = 0;
        GameScreen.solvedMask = new int[2];
        GameScreen.unlockedB = 0;
        GameScreen.dialog = null;
        GameScreen.stars = 0;
        Screen.paused = false;
        Screen.init();
        Scores.totals = new int[16];
        Scores.plays = new int[16];
        Scores.solvedCount = new int[16];
        Scores.flawless = new int[16];
        Scores.wins = new int[16];
        this.launch();
    }

    @After
    public void stop() throws Exception {
        this.exit();
    }

    private void launch() {
        // Platform.run loops only while exitRequested is false. If it were still set from the last
        // exit, the new loop would stop at once.
        GameScreen.exitRequested = false;
        this.game = new Game();
        this.game.startApp();
    }

    /**
     * Closes the game as the host does and waits for its display's queued events and its loop.
     */
    private void exit() throws InterruptedException {
        // The callSerially runnable runs only after the events already queued, so the flag being
        // set means the queue has drained. The wait is capped at 200 × 10 ms = 2 s.
        this.game.destroyApp(true);
        final boolean[] drained = new boolean[1];
        Display.getDisplay(this.game).callSerially(() -> drained[0] = true);
        for (int i = 0; i < 200 && !drained[0]; i++) {
            Thread.sleep(10);
        }
        // join waits for the loop thread, which ends once GameScreen.exitRequested is set or the
        // thread is interrupted. loop stays null if the Canvas was never shown.
        if (this.game.platform.loop != null) {
            this.game.platform.loop.join();
        }
    }

    private void choose(List list, int index) {
        // Selects the entry and then sends SELECT_COMMAND, as the host does when a list item is
        // chosen.
        list.setSelectedIndex(index, true);
        this.game.commandAction(List.SELECT_COMMAND, list);
    }

    private void pick(int index) {
        this.choose(this.game.levelList, index);
        this.run(40);
    }

    private void pause(int index) {
        this.choose(this.game.pauseList, index);
        this.run(40);
    }

    private void run(int ms) {
        // Each step passes 20 ms. A length that is not a multiple of 20 rounds up: run(30) gives
        // two frames.
        for (int t = 0; t < ms; t += 20) {
            this.game.frame(20);
        }
    }

    /**
     * The key is held over one frame.
     */
    private void press(int keyCode) {
        // The frame between press and release lets the game see the key held. The frame after the
        // release lets it act on the release.
        this.game.platform.keyPressed(keyCode);
        this.run(20);
        this.game.platform.keyReleased(keyCode);
        this.run(20);
    }

    /**
     * Sorts the current row with the cursor and FIRE, as a player does.
     */
    private void solveRow() {
        // The row is taken once, so the scan sees the same array that FIRE works on.
        int[] row = Level.rows[Level.attemptIndex];
        for (int i = 0; i < row.length - 1; i++) {
            if (row[i] > row[i + 1]) {
                while (Level.cursor < i) {
                    this.press(RIGHT);
                }
                while (Level.cursor > i) {
                    this.press(LEFT);
                }
                // After FIRE, i = -1 combines with i++ to restart the scan at 0. So the method
                // returns only when no adjacent pair is out of ascending order.
                this.press(FIRE);
                i = -1;
            }
        }
        this.run(40);
    }

    /**
     * Picks a level whose intro pages are skipped with the Menu command.
     */
    private void play(int index) {
        this.pick(index);
        // State 1 is the intro pages; the right soft key skips them. The assert makes sure each
        // caller starts from a running round, state 2.
        if (GameScreen.currentState == 1) {
            this.press(SOFT_RIGHT);
            this.run(40);
        }
        assertEquals(2, GameScreen.currentState);
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameScreen itself. setAccessible lets the
        // test read private ones on game.screen.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.game.screen);
    }

    private void paint() {
        // Drawing into a 240x320 mutable image runs the full paint path, soft-key labels included,
        // without a visible display.
        this.game.platform.paint(Image.createImage(240, 320).getGraphics());
    }

    /**
     * Lets the display show d; the lock is released while waiting.
     */
    private void awaitShown(Displayable d) throws InterruptedException {
        Display display = Display.getDisplay(this.game);
        for (int i = 0; i < 200 && display.getCurrent() != d; i++) {
            // Object.wait releases the screen lock while it waits, so display changes and the loop
            // can go on. The caller must hold that lock, as every test body does.
            this.game.screen.wait(10);
        }
        assertSame(d, display.getCurrent());
    }

    @Test
    public void startLoadsAndOffersTheLevels() {
        synchronized (this.game.screen) {
            // All 48 list entries must exist right after startApp. Entry 47 takes its title from
            // levelTitleKeys[31].
            assertEquals(48, this.game.levelList.size());
            assertEquals(Platform.text(0x0D0000), this.game.levelList.getString(0));
            assertEquals(Platform.text(GameScreen.levelTitleKeys[31]), this.game.levelList.getString(47));
            assertFalse(GameScreen.labels[3].length() == 0);
            assertTrue(Input.locked);
        }
    }

    @Test
    public void quickPlayRoundEndsWithResults() throws Exception {
        synchronized (this.game.screen) {
            this.play(0);
            for (int r = 0; r < 5; r++) {
                this.solveRow();
            }
            this.run(100);
            assertEquals(5, GameScreen.currentState);
            assertTrue(GameScreen.solved);
            // The expected score uses the same timeMs the game counted: 12,345 ms of play gives
            // 500 - 12 = 488.
            int score = 500 - Level.timeMs / 1000;
            assertEquals(score, this.field("levelScore"));
            assertEquals(Platform.text(0x01004C), this.field("statusText"));
            assertEquals(GameScreen.labels[1] + ": " + score, this.field("scoreText"));
            assertEquals(GameScreen.labels[2] + " " + score, this.field("bestText"));
            this.paint();
            this.press(FIRE);
            assertEquals(6, GameScreen.currentState);
            this.paint();
            this.game.platform.keyPressed(FIRE);
            assertEquals(3, this.game.screen.tick(20));
        }
    }

    @Test
    public void introPagesStepCountAndEnd() throws Exception {
        synchronized (this.game.screen) {
            this.pick(0);
            assertEquals(1, GameScreen.currentState);
            // The counter numbers the counted pages only.
            assertEquals("1/3", this.field("pageCounter"));
            this.paint();
            this.press(RIGHT);
            // The demo page's pieces appear one by one, then the page moves on by itself.
            assertEquals(4, Level.rows[0].length);
            assertTrue(Screen.isBusy());
            // That is 4 × 300 + 1600 = 2800 ms, run as 140 frames of 20 ms.
            this.run(4 * 300 + 1600);
            assertEquals(2, this.field("pageIndex"));
            assertEquals("2/3", this.field("pageCounter"));
            // Back skips the uncounted demo page.
            this.press(LEFT);
            assertEquals(0, this.field("pageIndex"));
            this.press(SOFT_LEFT);
            this.press(FIRE);
            this.press(SOFT_LEFT);
            assertEquals(3, this.field("pageIndex"));
            int[] before = Level.rows[0].clone();
            this.press(FIRE);
            assertFalse(Arrays.equals(before, Level.rows[0]));
            this.paint();
            this.press(SOFT_LEFT);
            // posY(panelY) at or below Screen.height means the panel's top row has gone below the
            // visible area.
            assertTrue(Screen.posY(Level.panelY) >= Screen.height);
            // The demo's pieces are still appearing; the page waits for them, then 1.5 s.
            this.run(2800);
            assertEquals(2, GameScreen.currentState);
            assertEquals(1, GameScreen.clearedMask & 1);
            // How to play replays the pages, Menu skips them back to the round, and a cleared
            // level has none.
            int[] row = Level.rows[0].clone();
            this.press(SOFT_LEFT);
            this.pause(2);
            assertEquals(1, GameScreen.currentState);
            assertEquals(0, this.field("pageIndex"));
            this.press(SOFT_RIGHT);
            this.run(40);
            assertEquals(2, GameScreen.currentState);
            assertArrayEquals(row, Level.rows[0]);
            this.press(SOFT_LEFT);
            this.pause(3);
            this.pick(0);
            assertEquals(2, GameScreen.currentState);
        }
    }

    @Test
    public void helpSelectionAppliesAChosenSide() throws Exception {
        synchronized (this.game.screen) {
            this.play(0);
            this.press(SOFT_RIGHT);
            assertEquals(3, GameScreen.currentState);
            this.run(800);
            assertEquals(4, GameScreen.currentState);
            assertEquals(0, this.field("selectedSide"));
            this.paint();
            this.press(RIGHT);
            assertEquals(1, this.field("selectedSide"));
            // Back cancels.
            this.press(SOFT_LEFT);
            assertEquals(2, GameScreen.currentState);
            assertEquals(0, GameScreen.stars);
            this.press(SOFT_RIGHT);
            this.run(800);
            this.press(RIGHT);
            this.press(FIRE);
            assertEquals(2, GameScreen.currentState);
            assertEquals(2, GameScreen.stars);
            assertEquals(1, Level.attempts[0].stage);
            assertTrue(Level.attempts[0].hintsUsed > 0);
            // Back from a restored game: the used right side stays greyed out and can't be picked.
            GameScreen.finished = false;
            GameScreen.needsRefresh = true;
            this.run(40);
            this.press(SOFT_RIGHT);
            this.run(800);
            this.press(RIGHT);
            assertEquals(0, this.field("selectedSide"));
            this.press(FIRE);
            assertEquals(3, GameScreen.stars);
            assertEquals(1, Level.attempt.hintsUsed + Level.attempts[1].hintsUsed);
        }
    }

    @Test
    public void challengeGoalSolvesAndCompletesItsGroup() throws Exception {
        synchronized (this.game.screen) {
            // Challenge 8 opens group B: its goal is three rows.
            GameScreen.solvedMask[0] = 0xFE00;
            this.play(24);
            this.solveRow();
            this.solveRow();
            assertNull(GameScreen.dialog);
            this.solveRow();
            assertNotNull(GameScreen.dialog);
            assertTrue(GameScreen.solved);
            assertEquals(0xFF00, GameScreen.solvedMask[0]);
            assertEquals(1, Scores.wins[0]);
            this.paint();
            this.press(FIRE);
            assertEquals(5, GameScreen.currentState);
            assertEquals(Platform.text(0x01004A), this.field("statusText"));
            assertEquals(1, GameScreen.unlockedB);
            this.paint();
        }
    }

    @Test
    public void challengeGoalReachedLateTimesOut() throws Exception {
        synchronized (this.game.screen) {
            this.play(18);
            assertEquals(120000, GameScreen.timeLimit);
            // Pushes Level's clock 1 ms past the 120,000 ms limit before any row is solved, so the
            // goal is reached too late.
            Level.addTime(120001);
            this.solveRow();
            this.solveRow();
            assertNotNull(GameScreen.dialog);
            assertTrue(Level.timeExpired);
            assertFalse(GameScreen.solved);
            this.press(FIRE);
            assertEquals(5, GameScreen.currentState);
            assertEquals(Platform.text(0x01004B), this.field("statusText"));
        }
    }

    @Test
    public void pauseListContinuesRestartsAndQuits() throws Exception {
        synchronized (this.game.screen) {
            this.play(0);
            this.press(SOFT_LEFT);
            this.awaitShown(this.game.pauseList);
            this.pause(0);
            this.awaitShown(this.game.platform);
            assertEquals(2, GameScreen.currentState);
            // Restart asks first; No plays on.
            int[] row = Level.rows[0].clone();
            this.press(SOFT_LEFT);
            this.pause(1);
            assertNotNull(GameScreen.dialog);
            // With the restart dialog open, the right soft key answers No.
            this.press(SOFT_RIGHT);
            assertNull(GameScreen.dialog);
            assertArrayEquals(row, Level.rows[0]);
            // Yes goes through the results to a fresh round.
            this.run(1000);
            this.press(SOFT_LEFT);
            this.pause(1);
            this.press(FIRE);
            this.run(2000);
            assertEquals(6, GameScreen.currentState);
            this.press(FIRE);
            this.run(40);
            assertEquals(2, GameScreen.currentState);
            // A fresh round restarts the clock, so less than a second shows after the 40 ms just
            // run.
            assertTrue(Level.timeMs < 1000);
            this.press(SOFT_LEFT);
            this.pause(2);
            assertEquals(1, GameScreen.currentState);
            this.press(SOFT_RIGHT);
            this.run(40);
            this.press(SOFT_LEFT);
            this.pause(3);
            this.awaitShown(this.game.levelList);
            assertEquals(0, GameScreen.savedLevelId);
        }
    }

    @Test
    public void quitLevelsComeBackAfterARestart() throws Exception {
        // These hold the first session's round, so it can be compared after the restart that
        // follows.
        int[][] rows = new int[5][];
        int[] moves;
        int index;
        int cursor;
        int time;
        synchronized (this.game.screen) {
            this.play(1);
            this.solveRow();
            this.press(SOFT_RIGHT);
            this.run(800);
            this.press(FIRE);
            this.press(RIGHT);
            this.run(1500);
            this.press(SOFT_LEFT);
            this.pause(3);
            for (int r = 0; r < 5; r++) {
                rows[r] = Level.rows[r].clone();
            }
            moves = Level.attempt.moves();
            index = Level.attemptIndex;
            cursor = Level.cursor;
            time = Level.timeMs;
            // A challenge keeps its own save.
            this.play(19);
            this.solveRow();
            this.press(SOFT_LEFT);
            this.pause(3);
            assertEquals(3, GameScreen.savedLevelNumber);
        }
        this.exit();
        // These are reset before launch, so any saved round the new Game shows must come from the
        // record stores that outlived exit.
        GameScreen.savedLevelId = -1;
        GameScreen.clearedMask = 0;
        this.launch();
        synchronized (this.game.screen) {
            this.choose(this.game.levelList, 1);
            for (int r = 0; r < 5; r++) {
                assertArrayEquals(rows[r], Level.rows[r]);
            }
            assertEquals(index, Level.attemptIndex);
            assertEquals(1, Level.attempts[0].stage);
            assertEquals(cursor, Level.cursor);
            assertEquals(time, Level.timeMs);
            assertEquals(1, GameScreen.stars);
            assertArrayEquals(moves, Level.attempt.moves());
            assertEquals(-1, GameScreen.savedLevelId);
            this.run(40);
            assertEquals(2, GameScreen.currentState);
            this.press(SOFT_LEFT);
            this.pause(3);
            this.play(19);
            assertEquals(1, Level.attempts[0].stage);
            assertEquals(-1, GameScreen.savedLevelNumber);
            // How to play, paged through to its end, comes back to the challenge as it was.
            this.press(SOFT_LEFT);
            this.pause(2);
            for (int i = 0; i < 5; i++) {
                this.press(SOFT_LEFT);
            }
            this.run(40);
            assertEquals(2, GameScreen.currentState);
            assertEquals(1, Level.attempts[0].stage);
            // Nothing is saved while intro pages run.
            this.press(SOFT_LEFT);
            this.pause(3);
            // This snapshot of the "sQuicDat" store is taken before the intro pages. The assert
            // after saveProgress shows the store did not change.
            byte[] saved = Platform.loadData("sQuicDat");
            this.pick(2);
            assertEquals(1, GameScreen.currentState);
            this.game.screen.saveProgress();
            assertArrayEquals(saved, Platform.loadData("sQuicDat"));
            // Skipped pages start this level fresh, not with another level's save.
            this.press(SOFT_RIGHT);
            this.run(40);
            assertEquals(2, GameScreen.currentState);
            assertEquals(0, Level.attemptIndex);
            assertEquals(5, Level.rows[0].length);
        }
    }

    @Test
    public void roundResultsAreCountedAndKept() throws Exception {
        synchronized (this.game.screen) {
            this.play(0);
            for (int r = 0; r < 5; r++) {
                this.solveRow();
            }
            this.run(100);
            assertEquals(5, GameScreen.currentState);
            assertEquals(1, Scores.plays[0]);
            assertEquals(1, Scores.solvedCount[0]);
            assertEquals(1, Scores.flawless[0]);
            assertTrue(Scores.totals[0] > 0);
            this.press(FIRE);
            this.press(FIRE);
            // A challenge on the same level counts its win alone.
            this.play(16);
            this.solveRow();
            this.solveRow();
            this.press(FIRE);
            this.run(40);
            assertEquals(1, Scores.plays[0]);
            assertEquals(1, Scores.wins[0]);
            this.press(FIRE);
            this.press(FIRE);
            this.awaitShown(this.game.levelList);
        }
        // The totals are kept before exit, then the statics are zeroed. The asserts after launch
        // can pass only if the new Game reads Scores back from storage.
        int total = Scores.totals[0];
        this.exit();
        Scores.plays = new int[16];
        Scores.totals = new int[16];
        Scores.flawless = new int[16];
        this.launch();
        assertEquals(1, Scores.plays[0]);
        assertEquals(total, Scores.totals[0]);
        assertEquals(1, Scores.flawless[0]);
        assertEquals(1, GameScreen.solvedMask[0] & 1);
    }

    @Test
    public void cheatKeyEndsTheRoundOnlyWhenEnabled() {
        synchronized (this.game.screen) {
            this.play(0);
            this.press(Canvas.KEY_NUM3);
            assertEquals(2, GameScreen.currentState);
            // start() does not reset Game.cheatEnabled, so it is switched off again right after
            // use to keep other tests unaffected.
            Game.cheatEnabled = true;
            this.press(Canvas.KEY_NUM3);
            Game.cheatEnabled = false;
            assertEquals(5, GameScreen.currentState);
            assertTrue(GameScreen.solved);
        }
    }

    @Test
    public void nothingIsSavedAfterExit() {
        synchronized (this.game.screen) {
            this.play(0);
            // After requestExit, saveProgress must write nothing, so the store is never created
            // and loadData gives null.
            GameScreen.requestExit();
            this.game.screen.saveProgress();
            assertNull(Platform.loadData("sQuicDat"));
        }
    }
}
