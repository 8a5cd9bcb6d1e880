/*
 * Runs one level screen as a state machine over currentState values 0 to 6. tick first applies any
 * transition queued in nextState: it runs that state's entry step, rebuilds the soft commands
 * through refreshState, and then updates the current state. paint draws whatever currentState
 * selects. handleKey turns key events into keyPressed and the keyState bit mask, which tick reads
 * and clearKeys wipes. While the static dialog field is set, that modal menu receives the keys and
 * is painted over the level. The loadStep stages allocate the hint and label arrays that setScreen
 * writes into, so they must run before setupLevel; saveProgress and restoreProgress keep one byte
 * record per game mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Frame list that loadStep stage 3 passes to Resources.loadFrames to build leftBar. Only the
     * first of its sixteen slots holds a key, and the other fifteen are -1.
     */
    private static final int[] leftBarFrames = {0x15001C, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Frame list for rightBar, with the same layout as leftBarFrames: one key followed by fifteen
     * -1 slots.
     */
    private static final int[] rightBarFrames = {0x15001B, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Goal text key for each of the 32 level numbers, indexed by levelNumber. setupLevel appends
     * this text to the level title to build challengeText. The entries at numbers 2, 6, 11 and 14
     * hold the same template key, and only those four numbers get a parameter filled in by
     * Platform.format.
     */
    public static final int[] levelGoalKeys = {0x0A0015, 0x0A0017, 0x0A000F, 0x0A001A, 0x0A001C, 0x0A001E, 0x0A000F, 0x0A0021, 0x0A0023, 0x0A0025, 0x0A000E, 0x0A000F,
            0x0A000E, 0x0A002A, 0x0A000F, 0x0A002C, 0x0A0030, 0x0A000D, 0x0A0033, 0x0A000D, 0x0A000D, 0x0A0037, 0x0A0039, 0x0A003B, 0x0A003D, 0x0A003F, 0x0A0041, 0x0A000D,
            0x0A000D, 0x0A0046, 0x0A002E, 0x0A0048};

    /**
     * Title text key for each of the 32 level numbers. setupLevel uses it as the prefix of
     * challengeText and keeps it in levelKey, which becomes the title of the end-of-round dialogs.
     */
    public static final int[] levelTitleKeys = {0x0A0014, 0x0A0016, 0x0A0018, 0x0A0019, 0x0A001B, 0x0A001D, 0x0A001F, 0x0A0020, 0x0A0022, 0x0A0024, 0x0A0026, 0x0A0027,
            0x0A0028, 0x0A0029, 0x0A0043, 0x0A002B, 0x0A002F, 0x0A0031, 0x0A0032, 0x0A0034, 0x0A0035, 0x0A0036, 0x0A0038, 0x0A003A, 0x0A003C, 0x0A003E, 0x0A0040, 0x0A0042,
            0x0A0044, 0x0A0045, 0x0A002D, 0x0A0047};

    /**
     * One bit per level id (bit 1 << id). A set bit means that level's page sequence has already
     * run, so setupLevel skips loading pages and state 0 goes straight to state 2. Bits are set by
     * onReturn and when tick walks past the last page.
     */
    public static int clearedMask;
    /**
     * Only values 0 and 1 are tested. In mode 0 the level comes from levelId and each round adds
     * to the Scores tables. In mode 1 the level comes from levelNumber and gets a goal text, a
     * time limit and solvedMask bookkeeping.
     */
    public static int gameMode;
    /**
     * Modal menu shared with other classes. While it is non-null, tick skips the state updates and
     * handles only the dialog commands. handleKey sends its press events to the dialog, and paint
     * draws the dialog last.
     */
    public static Menu dialog;
    public static boolean exitRequested;
    /**
     * Set wherever the available commands may have changed. The next tick calls refreshState and
     * clears the flag.
     */
    public static boolean needsRefresh;
    public static int levelId;
    public static boolean finished;
    /**
     * Bits 1 and 2 mark the left and right sides as used, and they are tested against the matching
     * bits of Level.unlockFlags. Code also compares the whole byte numerically with unlockFlags,
     * and the result screen maps it to a star value.
     */
    public static byte stars;
    /**
     * Solved flags for the 32 level numbers, sixteen per int. Level n lives in solvedMask[n / 16]
     * at bit n % 16; for example, level 19 is bit 3 of solvedMask[1].
     */
    public static int[] solvedMask = new int[2];
    public static boolean solved;
    public static int levelNumber;
    /**
     * Compared with Level.timeMs in state 2. A value of -2 turns the limit check off altogether
     * and also hides the challenge text in paint.
     */
    public static int timeLimit;
    public static int timeLimitKind;
    /**
     * Shared horizontal text position read by paint in states 2, 4, 5 and 6. Each scrolling state
     * lowers it and wraps it back to Screen.width << 8 once the text has fully left the left edge.
     */
    public static int textScrollX;
    public static boolean dialogOpen;
    public static boolean statsChanged;
    /**
     * Gates the bar animation in states 2 and 3 and the bar reset in onResume. When false, state 3
     * does nothing and never moves on to state 4 by itself.
     */
    public static boolean helpShown = true;
    public static int lastPreview;
    /**
     * State chosen by tick: 0 decides between pages and play, 1 steps through pages, 2 plays, 3
     * slides into 4 (side selection), 5 slides the result band in, and 6 waits on the result.
     */
    public static int currentState;
    /**
     * unlockedA to unlockedD are set to 1 once all eight levels of their block are solved. The
     * blocks are level numbers 0–7, 8–15, 16–23 and 24–31, and each flag is set at most once
     * because the check requires it to be 0.
     */
    public static int unlockedA;
    public static int unlockedB;
    public static int unlockedC;
    public static int unlockedD;
    public static int scoreA;
    public static int scoreB;
    public static int scoreC;
    public static int scoreD;
    /**
     * savedLevelId (mode 0) and savedLevelNumber (mode 1) name the level whose progress record may
     * be restored. They are set to -1 once the record has been used or skipped, so each save is
     * restored at most once.
     */
    public static int savedLevelId;
    public static int savedLevelNumber;
    /**
     * Four strings loaded from labelKeys in load stages 11 to 14. Index 0 is drawn above the page
     * panel, 1 and 2 prefix the score and best lines, and 3 is drawn under both bars in state 4.
     */
    public static String[] labels;
    /**
     * A value of -1 means no pending transition. A change written here takes effect at the start
     * of the next tick, where it runs that state's entry step.
     */
    private static int nextState;
    private static boolean promptPending = false;
    /**
     * bandTop is the resting row of the result band plus Screen.height, so the band starts one
     * screen below its final place. bandY is the row being drawn, which state 5 moves up by
     * Screen.height.
     */
    private static int bandTop;
    private static int bandY;
    private static final int[] labelKeys = {0x00005F, 0x01003B, 0x000051, 0x0A0007};
    /**
     * Index 0 of each array is loaded into hintsLeft[0] or hintsRight[0] at stage 11. setScreen
     * picks the later entries for hint slot 1 through leftHintIndex and rightHintIndex.
     */
    private static final int[] hintKeysLeft = {0x0A0008, 0x09000D, 0x09000E, 0x09000F, 0x090010, 0x090011};
    private static final int[] hintKeysRight = {0x0A0009, 0x090012, 0x090013, 0x0A0000, 0x0A0001};
    /**
     * Indexed by levelId (16 entries). A value v > -1 selects hintKeysLeft[v + 1]; for example,
     * levelId 8 holds 4 and so loads hintKeysLeft[5]. A value of -1 leaves hintsLeft[1] as it was.
     */
    private static final int[] leftHintIndex = {0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3};
    /**
     * Indexed the same way as leftHintIndex. levelId 5 holds 3, which loads hintKeysRight[4],
     * while levelId 2 is handled separately in setScreen with its own key.
     */
    private static final int[] rightHintIndex = {0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1};
    /**
     * hasSetA to hasSetD mark which block was unlocked by the round just finished. setupLevel
     * clears them in mode 1, and paint shows the icon and message of the first flag that is set.
     */
    private static boolean hasSetA;
    private static boolean hasSetB;
    private static boolean hasSetC;
    private static boolean hasSetD;
    /**
     * Id for the extra command registered in the constructor. tick compares keyPressed with it to
     * open side selection, and refreshState offers it only while stars is below Level.unlockFlags.
     */
    private int helpCommand = 66666;
    private boolean dirty;
    /**
     * idleTime adds up dt while waiting is true. Above 1500 ms the page index moves on by itself,
     * which makes waiting pages advance without a key press.
     */
    private int idleTime;
    private boolean waiting;
    /**
     * Kind of the page last loaded by loadPage. Kind 2 adds the page's pieces, kind 3 finishes the
     * level setup and passes keys to the level, and kind 1 pages are stepped through with keys 52,
     * 53 and 54.
     */
    private int pageKind;
    private Page[] pages;
    /**
     * loadedPage is the page actually applied, and pageIndex is the page asked for. tick notices
     * when they differ and loads pages until they match again.
     */
    private int loadedPage;
    private Menu pagePanel;
    private String pageCounter;
    /**
     * Bit 1 is set when an earlier page exists and bit 2 when a later page exists. paint draws a
     * left or right arrow for each set bit.
     */
    private int pageArrows;
    private int pageIndex;
    /**
     * Code from the last event of type 3, or -1 once clearKeys has run. Both command ids and
     * mapped keys arrive here, and tick acts on them once and then clears them.
     */
    private int keyPressed = -1;
    /**
     * Held-key bits built by handleKey: 1 for key 52, 2 for key 54, 4 for key 50, 8 for key 56 and
     * 16 for key 53. A bit is set on event 0 and cleared on event 1.
     */
    private int keyState;
    /**
     * A value of 0 marks a dialog with a single command 1. A value of 1 marks a dialog with
     * commands 2 and 7, which tick reads in the dialog branch.
     */
    private int dialogKind;
    private boolean showingHelpBars;
    private Menu menu;
    private Sprite rightIcon;
    private Sprite leftIcon;
    private Sprite leftBar;
    private Sprite rightBar;
    private Sprite headerBar;
    /**
     * Each array holds x and y for the left bar, then x and y for the right bar. barOrigins are
     * the resting positions, barEnds are the slide distances of state 3, and barTargets are the
     * positions where paint draws the bars.
     */
    private int[] barTargets;
    private int[] barOrigins;
    private int[] barEnds;
    /**
     * A value of 0 selects the left side and 1 the right side. It is passed to Screen.setSide and
     * to currentLevel.select when the choice is confirmed.
     */
    private int selectedSide;
    private int margin;
    /**
     * slideTime is the number of ms spent in state 3. slideOffset grows with it and reaches
     * Screen.width after 700 ms.
     */
    private int slideTime;
    private int slideOffset;
    /**
     * Accumulated ms since the last full update. Outside unpaused play, tick waits until it
     * reaches 16.
     */
    private int frameTime;
    /**
     * Set to false by configureLevel and loadStep stage 2 for certain level numbers. refreshState
     * then offers neither the help command nor command 11 in play.
     */
    private boolean canLeave;
    private Level currentLevel;
    private int hintWidth;
    /**
     * Time spent before the text starts scrolling. The scrolling starts only after elapsed reaches
     * 2000 ms.
     */
    private int elapsed;
    private String bestText;
    private String scoreText;
    private String statusText;
    private String challengeText;
    /**
     * Title key passed to showDialog for the success and time-expired dialogs in mode 1.
     */
    private int levelKey;
    private int levelScore;
    /**
     * bandY in fixed point with 8 fractional bits, so the band can move by less than a pixel per
     * tick.
     */
    private int bandOffset;
    private String[] hintsLeft;
    private String[] hintsRight;
    private int minWidth;
    /**
     * A value above 0 means the round has an action waiting. In state 6 a value of 1 restarts the
     * level and any other value returns 3 to the caller. tick itself writes only 0 and 2.
     */
    public byte pendingAction;

    /**
     * Builds the page menu with two columns, placed at the right edge and 40% down the screen; for
     * example, a 320-pixel screen gives y 128. It then registers commands 1001, 1002 and
     * helpCommand, and a failure while adding 1002 is printed but does not stop the construction.
     */
    public GameScreen() {
        this.barTargets = new int[4];
        this.barOrigins = new int[4];
        this.barEnds = new int[4];
        this.menu = new Menu();
        this.menu.setLayout(1, 1, 0);
        this.menu.setColumns(2);
        int w = Platform.screenWidth();
        int h = Platform.screenHeight();
        this.menu.setPosition(w, 40 * h / 100);
        Platform.addCommand(1001, 2, null, 0);
        try {
            Platform.addCommand(1002, -2, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Platform.addCommand(this.helpCommand, -2, null, 0);
    }

    /**
     * Returns 0 in most cases, 1 when command 9 arrives in state 1 or 2, 22 when the page sequence
     * has ended, the level's own action code from state 2, and 3 when state 6 is confirmed.
     */
    public final synchronized int tick(int dt) {
        // Keeps the raw step for currentLevel.update in state 2, because dt is later replaced with
        // the accumulated and clamped step.
        int uiDelta = dt;
        Screen.advance(dt);
        // Entry step: runs once, when a new state has been queued.
        if (GameScreen.nextState != -1) {
            switch (GameScreen.nextState) {
                case 0x0001:
                    Input.locked = false;
                    break;
                case 0x0002:
                    Input.locked = false;
                    // Puts both bars back at their resting positions, restarts their animation
                    // tracks, and moves the text back to the left margin.
                    if (GameScreen.helpShown) {
                        this.leftBar.setTrack(0, -1, true);
                        this.rightBar.setTrack(0, -1, true);
                        if (this.barTargets == null) {
                            this.barTargets = new int[4];
                        }
                        this.barTargets[0] = this.barOrigins[0];
                        this.barTargets[1] = this.barOrigins[1];
                        this.barTargets[2] = this.barOrigins[2];
                        this.barTargets[3] = this.barOrigins[3];
                        // textScrollX is fixed point with 8 fractional bits, so 2048 >> 8 places
                        // the text at x = 8.
                        GameScreen.textScrollX = 2048;
                        this.elapsed = 0;
                    }
                    // A round with an action waiting re-enters play with a fresh screen without
                    // pages, and then the action is cleared.
                    if (this.pendingAction > 0) {
                        this.setScreen(this.currentLevel, false);
                        this.pendingAction = 0;
                    }
                    break;
                // Prepares the slide. barEnds holds x targets and distances up from the bottom.
                // For example, with row height 20 and font height 16, blockH is 150 and each y
                // distance is 75 + 24 = 99.
                case 0x0003:
                    if (GameScreen.helpShown) {
                        this.slideOffset = 0;
                        this.slideTime = 0;
                        this.leftBar.setTrack(0, 1, true);
                        this.rightBar.setTrack(0, 1, true);
                        this.margin = 80;
                        int rh = Screen.rowHeight();
                        int blockH = rh * 3 + 60 + 30;
                        this.barEnds[0] = this.leftBar.getSpan() + this.margin;
                        this.barEnds[1] = (blockH >> 1) + (3 * Platform.fontHeight() >> 1);
                        this.barEnds[2] = Screen.width - this.margin - this.rightBar.getSpan();
                        this.barEnds[3] = (blockH >> 1) + (3 * Platform.fontHeight() >> 1);
                        this.elapsed = 0;
                    }
                    break;
                // The first side that is still unused and unlocked starts out selected, left
                // before right. If neither side is available, selectedSide keeps its earlier
                // value.
                case 0x0004: {
                    this.margin = 80;
                    if ((GameScreen.stars & 0x0001) == 0 && (Level.unlockFlags & 0x0001) != 0) {
                        this.selectedSide = 0;
                        this.hintWidth = Game.textRenderer.stringWidth(this.hintsLeft[0x0001]);
                    } else if ((GameScreen.stars & 0x0002) == 0 && (Level.unlockFlags & 0x0002) != 0) {
                        this.selectedSide = 0x0001;
                        this.hintWidth = Game.textRenderer.stringWidth(this.hintsRight[0x0001]);
                    }
                    if (this.minWidth < 8) {
                        this.minWidth = 8;
                    }
                    GameScreen.textScrollX = 2048;
                    Screen.setSide(this.selectedSide);
                    this.leftBar.setTrack(0, 1, true);
                    this.rightBar.setTrack(0, 1, true);
                    // Sides that are already used or locked get state 3 on their bar, the same
                    // greying that state 2 applies every tick.
                    if ((GameScreen.stars & 0x0001) != 0 || (Level.unlockFlags & 0x0001) == 0) {
                        this.leftBar.setState(3);
                    }
                    if ((GameScreen.stars & 0x0002) != 0 || (Level.unlockFlags & 0x0002) == 0) {
                        this.rightBar.setState(3);
                    }
                    break;
                }
                // Rounds three rows up to a whole number of tiles. For example, with rh 20,
                // tileSize 16 and a height of 320, 60 rounds up to 64, and bandTop = (320 - 84) /
                // 2 + 320 = 438, which is one screen below its resting row of 118.
                case 0x0005: {
                    int rh = Screen.rowHeight();
                    int panelH = rh * 3 / Screen.tileSize * Screen.tileSize;
                    if (rh * 3 % Screen.tileSize > 0) {
                        panelH += Screen.tileSize;
                    }
                    GameScreen.bandTop = (Screen.height - (rh + panelH)) / 2 + Screen.height;
                    this.bandOffset = GameScreen.bandTop << 8;
                    GameScreen.bandY = GameScreen.bandTop;
                    this.levelScore = Level.computeScore();
                    // In mode 1, only the block of eight that contains the current level number is
                    // checked for a new unlock, and only when the round was solved and that block
                    // is still locked.
                    if (GameScreen.gameMode == 1) {
                        if (GameScreen.solved) {
                            if (GameScreen.levelNumber < 8 && GameScreen.unlockedA == 0) {
                                int n = 0;
                                for (int i = 0; i < 8; ++i) {
                                    // Tests level i's bit; for example, i = 17 reads bit 1 of
                                    // solvedMask[1].
                                    if ((GameScreen.solvedMask[i/16] & 1 << i%16) != 0) {
                                        ++n;
                                    }
                                }
                                if (n == 8) {
                                    GameScreen.unlockedA = 1;
                                    GameScreen.hasSetA = true;
                                }
                            } else if (GameScreen.levelNumber >= 8 && GameScreen.levelNumber < 16 && GameScreen.unlockedB == 0) {
                                int n = 0;
                                for (int i = 8; i < 16; ++i) {
                                    if ((GameScreen.solvedMask[i/16] & 1 << i%16) != 0) {
                                        ++n;
                                    }
                                }
                                if (n == 8) {
                                    GameScreen.unlockedB = 1;
                                    GameScreen.hasSetB = true;
                                }
                            } else if (GameScreen.levelNumber >= 16 && GameScreen.levelNumber < 24 && GameScreen.unlockedC == 0) {
                                int n = 0;
                                for (int i = 16; i < 24; ++i) {
                                    if ((GameScreen.solvedMask[i/16] & 1 << i%16) != 0) {
                                        ++n;
                                    }
                                }
                                if (n == 8) {
                                    GameScreen.unlockedC = 1;
                                    GameScreen.hasSetC = true;
                                }
                            } else if (GameScreen.levelNumber >= 24 && GameScreen.levelNumber < 32 && GameScreen.unlockedD == 0) {
                                int n = 0;
                                for (int i = 24; i < 32; ++i) {
                                    if ((GameScreen.solvedMask[i/16] & 1 << i%16) != 0) {
                                        ++n;
                                    }
                                }
                                if (n == 8) {
                                    GameScreen.unlockedD = 1;
                                    GameScreen.hasSetD = true;
                                }
                            }
                            this.statusText = Platform.text(0x01004A);
                        } else {
                            this.statusText = Platform.text(0x01004B);
                        }
                    } else {
                        this.statusText = Platform.text(0x01004C);
                    }
                    // The score and best lines are built here once per round, so paint only draws
                    // the stored strings.
                    this.scoreText = labels[1] + ": " + this.levelScore;
                    this.bestText = labels[2] + " " + Level.bestText();
                    // Mode 0 adds this round to the per-level totals: score, plays, solved count,
                    // time, star value and the flawless flag. It then sets statsChanged.
                    if (GameScreen.gameMode == 0) {
                        Scores.totals[GameScreen.levelId] += this.levelScore;
                        Scores.plays[GameScreen.levelId]++;
                        if (GameScreen.solved) {
                            Scores.solvedCount[GameScreen.levelId]++;
                        }
                        Scores.timeTotals[GameScreen.levelId] += Level.timeMs;
                        // A star count of 0 scores 0, 1 or 2 scores 1, and 3 or more scores 2.
                        int starValue = GameScreen.stars == 0 ? 0 : GameScreen.stars < 3 ? 1 : 2;
                        Scores.starTotals[GameScreen.levelId] += starValue;
                        if (GameScreen.stars == 0 && Level.perfect) {
                            Scores.flawless[GameScreen.levelId] = 1;
                        }
                        GameScreen.statsChanged = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // currentState must be set before refreshState, because refreshState picks the
            // commands from it. Resetting nextState to -1 keeps the entry step from running again.
            this.dirty = true;
            GameScreen.currentState = GameScreen.nextState;
            GameScreen.nextState = -1;
            this.refreshState();
        }
        if (GameScreen.needsRefresh) {
            this.refreshState();
            GameScreen.needsRefresh = false;
        }
        this.frameTime += dt;
        // Outside unpaused play, updates wait until 16 ms have built up. For example, with a dt of
        // 10 the first call returns 0 and the second runs with a step of 20.
        if (this.frameTime < 16 && (GameScreen.dialog != null || GameScreen.currentState != 0x0002)) {
            return 0;
        }
        // clamp the accumulated step
        if ((dt = this.frameTime) > 333) {
            dt = 333;
        }
        this.frameTime = 0;
        if (GameScreen.dialog == null) {
            switch (GameScreen.currentState) {
                // Shows the page sequence only for a level id that has not been cleared yet;
                // otherwise it goes straight to play.
                case 0x0000:
                    GameScreen.nextState = 0x0002;
                    if ((GameScreen.clearedMask & 1 << this.currentLevel.id) == 0) {
                        GameScreen.nextState = 0x0001;
                    }
                    break;
                case 0x0001: {
                    this.currentLevel.update(dt);
                    this.menu.update(dt);
                    // Command 9 is handed back to the caller as return value 1 before any page
                    // logic runs.
                    if (this.keyPressed > 0 && this.keyPressed == 0x0009) {
                        this.clearKeys();
                        return 1;
                    }
                    if (this.idleTime > 1500) {
                        this.waiting = false;
                        this.idleTime = 0;
                        this.pageIndex++;
                    }
                    // Once the asked-for page is loaded, the code decides whether the page is
                    // waiting for the auto-advance timer. Kind 1 pages wait only when they have no
                    // trigger and the screen is idle, kind 2 pages wait when the screen is idle,
                    // and other kinds never wait.
                    if (this.pageIndex == this.loadedPage) {
                        switch (this.pageKind) {
                            case 0x0001:
                                this.waiting = this.pages[this.loadedPage].trigger == -1 && !Screen.isBusy();
                                break;
                            case 0x0002:
                                this.waiting = !Screen.isBusy();
                                break;
                            default:
                                this.waiting = false;
                                break;
                        }
                        if (this.waiting) {
                            this.idleTime += dt;
                        } else {
                            this.idleTime = 0;
                        }
                    } else {
                        this.currentLevel.stop();
                        // Walking past the last page ends the sequence. A saved record for this
                        // level is restored if it matches; otherwise the level restarts without
                        // pages. The saved id is then cleared, the level marked cleared, play is
                        // queued, and 22 is returned.
                        if (this.pageIndex >= this.pages.length) {
                            int restoreId = GameScreen.savedLevelId;
                            if (GameScreen.gameMode == 1) {
                                restoreId = GameScreen.savedLevelNumber;
                            }
                            if (Game.persistent) {
                                if ((GameScreen.gameMode == 1 ? GameScreen.levelNumber : GameScreen.levelId) != restoreId || !this.restoreProgress(this.currentLevel)) {
                                    this.setScreen(this.currentLevel, false);
                                }
                            } else {
                                this.setScreen(this.currentLevel, false);
                            }
                            if (Game.persistent) {
                                if (GameScreen.gameMode == 1) {
                                    GameScreen.savedLevelNumber = -1;
                                } else {
                                    GameScreen.savedLevelId = -1;
                                }
                            }
                            GameScreen.nextState = 0x0002;
                            GameScreen.clearedMask |= 1 << GameScreen.levelId;
                            return 22;
                        }
                        // Stepping back skips uncounted pages until it reaches a counted page or
                        // page 0.
                        if (this.pageIndex < this.loadedPage) {
                            while (this.pageIndex > 0 && !this.pages[this.pageIndex].counted) {
                                this.pageIndex--;
                            }
                        }
                        // Going back restarts the loading from page 0, because each loadPage
                        // builds on the state left by the earlier pages and page 0 calls
                        // Level.begin. The loop then applies every page up to pageIndex in order.
                        if (this.pageIndex != this.loadedPage) {
                            if (this.pageIndex < this.loadedPage) {
                                this.loadedPage = -1;
                            }
                            while (true) {
                                this.loadedPage++;
                                this.currentLevel.stop();
                                this.loadPage();
                                if (this.pageIndex == this.loadedPage) {
                                    break;
                                }
                            }
                        }
                        GameScreen.needsRefresh = true;
                    }
                    break;
                }
                case 0x0002: {
                    // Runs the level with the raw step. Its return value is handled further down,
                    // after the input and timer checks, which may return first.
                    int action = this.currentLevel.update(uiDelta);
                    // An action waiting in play opens the two-command dialog, and the rest of this
                    // tick is skipped.
                    if (this.pendingAction > 0) {
                        this.showDialog(-1, 0x01000D);
                        this.dialogKind = 0x0001;
                        return 0;
                    }
                    if (this.keyPressed > 0) {
                        if (this.keyPressed == 0x0009) {
                            this.clearKeys();
                            return 1;
                        }
                        // Command 11 puts the level back into state 0.
                        if (this.keyPressed == 0x000B) {
                            this.currentLevel.setState(0);
                        }
                        // The help command works only while stars is numerically below
                        // Level.unlockFlags. Any hint moves still pending are applied, and the
                        // screen and level are reset, before the side selection opens.
                        if (this.keyPressed == this.helpCommand && GameScreen.currentState == 0x0002 && GameScreen.stars < Level.unlockFlags) {
                            GameScreen.nextState = GameScreen.helpShown ? 0x0003 : 0x0004;
                            this.clearKeys();
                            GameScreen.needsRefresh = true;
                            if (Level.attempt.hintsUsed > 0) {
                                Level.attempt.apply(Level.attempts[Level.attemptIndex], Level.attempt.hintsUsed);
                                Screen.reset(0);
                                this.currentLevel.reset();
                            }
                            this.currentLevel.setState(0);
                            return 0;
                        }
                        // Any other key is dropped, so it cannot act on a later tick.
                        this.clearKeys();
                    }
                    // After a 2000 ms pause, the challenge text scrolls left and wraps back to the
                    // right edge when it has fully left the screen.
                    if (GameScreen.gameMode == 1) {
                        if (this.elapsed < 2000) {
                            this.elapsed += dt;
                        } else {
                            GameScreen.textScrollX -= Screen.rate(30, dt);
                            if ((GameScreen.textScrollX >> 8) + Screen.textWidth(this.challengeText) < 0) {
                                GameScreen.textScrollX = Screen.width << 8;
                            }
                        }
                        // The goal check needs an unsolved round, isAvailable returning true for
                        // this level number, and a screen that is neither paused nor busy with a
                        // limit above -2. Over the limit the expiry dialog opens; otherwise the
                        // round counts as solved. For example, level 2 at timeMs 120001 expires.
                        if (!GameScreen.solved && this.currentLevel.isAvailable(GameScreen.levelNumber)) {
                            if (!Screen.isPaused()) {
                                if (!Screen.isBusy() && GameScreen.timeLimit > -2) {
                                    if (GameScreen.timeLimit > -1 && Level.timeMs > GameScreen.timeLimit) {
                                        // For level 16 the limit is cleared on expiry, and
                                        // promptPending lets the expiry dialog appear only once.
                                        if (GameScreen.levelNumber == 16) {
                                            GameScreen.timeLimit = -1;
                                        }
                                        if (GameScreen.promptPending && GameScreen.levelNumber == 16) {
                                            Level.timeExpired = true;
                                            this.showDialog(this.levelKey, 0x01004B);
                                            this.dialogKind = 0;
                                            this.pendingAction = 2;
                                            GameScreen.promptPending = false;
                                        } else if (GameScreen.levelNumber != 16) {
                                            Level.timeExpired = true;
                                            this.showDialog(this.levelKey, 0x01004B);
                                            this.dialogKind = 0;
                                            this.pendingAction = 2;
                                        }
                                    } else {
                                        // Marks the level solved and counts a win. The success
                                        // dialog is skipped when countSolved reports 5, and this
                                        // branch returns 0 either way.
                                        GameScreen.solvedMask[GameScreen.levelNumber/16] |= 1 << GameScreen.levelNumber%16;
                                        GameScreen.solved = true;
                                        Scores.wins[GameScreen.levelId]++;
                                        int solvedCount = this.currentLevel.countSolved(false);
                                        this.clearKeys();
                                        if (solvedCount != 5) {
                                            this.showDialog(this.levelKey, 0x01004A);
                                            this.dialogKind = 0;
                                            this.pendingAction = 2;
                                        }
                                    }
                                    return 0;
                                }
                            }
                        }
                    }
                    // Actions 3 and 4 end the round and queue the result screen with pendingAction
                    // 2. In mode 0, solved means five solved parts. In mode 1, a solved round
                    // shows the success dialog and returns 0, and confirming that dialog leads to
                    // the result screen. Other actions are returned unchanged.
                    if (action != 0) {
                        if (action == 4 || action == 3) {
                            if (GameScreen.gameMode == 0) {
                                GameScreen.solved = this.currentLevel.countSolved(false) == 5;
                            } else if (GameScreen.solved) {
                                this.showDialog(this.levelKey, 0x01004A);
                                this.dialogKind = 0;
                                return 0;
                            }
                            Level.timeExpired = false;
                            GameScreen.nextState = 0x0005;
                            this.pendingAction = 2;
                        }
                        return action;
                    }
                    // Re-applies the grey state each tick, so bars of used or locked sides stay
                    // grey after their animations update.
                    if (GameScreen.helpShown) {
                        if ((GameScreen.stars & 0x0001) != 0 || (Level.unlockFlags & 0x0001) == 0) {
                            this.leftBar.setState(3);
                        }
                        if ((GameScreen.stars & 0x0002) != 0 || (Level.unlockFlags & 0x0002) == 0) {
                            this.rightBar.setState(3);
                        }
                    }
                    break;
                }
                // Linear slide over 700 ms. For example, with width 240 and slideTime 350, the
                // offset is 120 and the left bar x is half of barEnds[0]. The bar y values rise
                // from the bottom by the same fraction of barEnds[1] and barEnds[3].
                case 0x0003:
                    if (GameScreen.helpShown) {
                        this.slideTime += dt;
                        this.slideOffset = this.slideTime * Screen.width/700;
                        if (this.slideOffset >= Screen.width) {
                            GameScreen.nextState = 0x0004;
                            GameScreen.needsRefresh = true;
                        }
                        this.barTargets[0] = this.slideTime * this.barEnds[0]/700;
                        this.barTargets[1] = Screen.height - (this.slideTime * this.barEnds[1]/700);
                        this.barTargets[2] = this.slideTime * this.barEnds[2]/700;
                        this.barTargets[3] = Screen.height - (this.slideTime * this.barEnds[3]/700);
                        this.leftBar.update(dt);
                        this.rightBar.update(dt);
                        // Once the left bar's current track finishes, both bars are given new
                        // tracks.
                        if (this.leftBar.isDone()) {
                            this.leftBar.setTrack(0, 1, true);
                            this.rightBar.setTrack(0, 2, true);
                        }
                    }
                    break;
                // Side selection. Keys 52 and 54 switch sides, and a side can be reached only
                // while it is unused and unlocked. Key 53 or command 0 confirms and hands the side
                // to the level. Command 11 returns to play without choosing.
                case 0x0004:
                    if (this.elapsed < 2000) {
                        this.elapsed += dt;
                    } else {
                        GameScreen.textScrollX -= Screen.rate(50, dt);
                        if ((GameScreen.textScrollX >> 8) + this.hintWidth < 0) {
                            GameScreen.textScrollX = Screen.width << 8;
                        }
                    }
                    // Moves from left to right when the right side is available; otherwise it
                    // selects the left side if that is available. The text scroll then restarts.
                    if ((keyState & 0x0002) != 0 || (keyState & 0x0001) != 0) {
                        if (this.selectedSide == 0 && (GameScreen.stars & 0x0002) == 0 && (Level.unlockFlags & 0x0002) != 0) {
                            this.selectedSide = 0x0001;
                            this.hintWidth = Game.textRenderer.stringWidth(this.hintsRight[0x0001]);
                        } else if ((GameScreen.stars & 0x0001) == 0 && (Level.unlockFlags & 0x0001) != 0) {
                            this.selectedSide = 0x0000;
                            this.hintWidth = Game.textRenderer.stringWidth(this.hintsLeft[0x0001]);
                        }
                        GameScreen.textScrollX = 2048;
                        this.elapsed = 0;
                        Screen.setSide(this.selectedSide);
                        this.clearKeys();
                    } else if ((keyState & 0x0010) != 0 || keyPressed == 0x0000) {
                        GameScreen.finished = true;
                        this.currentLevel.select(this.selectedSide);
                        GameScreen.nextState = 0x0002;
                        this.clearKeys();
                    } else if (this.keyPressed == 0x000B) {
                        this.clearKeys();
                        GameScreen.nextState = 0x0002;
                        return 0;
                    }
                    Screen.advanceFx(dt);
                    break;
                // Confirming while an action waits skips the slide and drops the band at its end
                // row. Otherwise the band rises in fixed point until it has moved one screen
                // height, and then state 6 follows.
                case 0x0005:
                    if ((keyState & 0x0010) != 0 || keyPressed == 0x0001) {
                        if (this.pendingAction > 0) {
                            this.clearKeys();
                            GameScreen.nextState = 0x0006;
                            GameScreen.bandY = GameScreen.bandTop - Screen.height;
                        }
                    }
                    if (GameScreen.bandY > GameScreen.bandTop - Screen.height) {
                        this.bandOffset -= Screen.rate(200, dt);
                        GameScreen.bandY = this.bandOffset >> 8;
                    } else {
                        GameScreen.bandY = GameScreen.bandTop - Screen.height;
                        GameScreen.nextState = 0x0006;
                    }
                    break;
                // The result text keeps scrolling. Confirming with pendingAction 1 restarts the
                // level. Any other waiting action sets currentState to 0 directly, without an
                // entry step, and returns 3.
                case 0x0006:
                    GameScreen.textScrollX -= Screen.rate(30, dt);
                    if ((GameScreen.textScrollX >> 8) + Screen.textWidth(Platform.text(0x0B0009)) < 0) {
                        GameScreen.textScrollX = Screen.width << 8;
                    }
                    if ((keyState & 0x0010) != 0 || keyPressed == 0x0001) {
                        if (this.pendingAction > 0) {
                            this.clearKeys();
                            if (this.pendingAction == 0x0001) {
                                this.restartLevel();
                                GameScreen.currentState = 0x0000;
                            } else {
                                GameScreen.currentState = 0x0000;
                                return 0x0003;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Confirming a dialog of kind 0 closes it and queues the result screen with
            // pendingAction 2.
            if ((keyState & 0x0010) != 0 || keyPressed == 0x0001) {
                if (this.dialogKind == 0) {
                    this.dismissDialog();
                    GameScreen.needsRefresh = true;
                    this.clearKeys();
                    this.pendingAction = 2;
                    GameScreen.nextState = 0x0005;
                    return 0;
                }
            }
            // For a kind 1 dialog in mode 1 with no waiting action, command 2 resumes play. A
            // limit that had already run out becomes -2, which stops further checks. Command 7
            // ends the round instead.
            if (this.dialogKind == 1) {
                if (GameScreen.gameMode == 1 && this.pendingAction == 0) {
                    if ((keyState & 0x0010) != 0 || keyPressed == 0x0002) {
                        if (GameScreen.timeLimit > -1 && Level.timeMs > GameScreen.timeLimit) {
                            GameScreen.timeLimit = -2;
                        }
                        this.dismissDialog();
                        GameScreen.needsRefresh = true;
                        this.clearKeys();
                        return 0;
                    }
                    if (this.keyPressed == 7) {
                        GameScreen.nextState = 0x0005;
                        this.pendingAction = 2;
                        this.dismissDialog();
                        GameScreen.needsRefresh = true;
                        this.clearKeys();
                        return 0;
                    }
                } else {
                    if ((keyState & 0x0010) != 0 || keyPressed == 0x0002) {
                        GameScreen.nextState = 0x0005;
                        this.dismissDialog();
                        GameScreen.needsRefresh = true;
                        this.clearKeys();
                        this.configureLevel();
                        return 0;
                    }
                    if (this.keyPressed == 7) {
                        this.dismissDialog();
                        GameScreen.needsRefresh = true;
                        this.clearKeys();
                        this.pendingAction = 0;
                        return 0;
                    }
                }
            }
            GameScreen.dialog.update(dt);
        }
        return 0;
    }

    /**
     * Draws nothing in state 0. The level is painted first with a mask chosen by state: 16 for
     * pages (17 for kind 3 pages), 255 in play and 254 in states 3 and above. The overlays for the
     * state and any dialog are drawn over it.
     */
    public final void paint(Graphics g) {
        if (GameScreen.currentState == 0) {
            return;
        }
        int mask = 0;
        if (GameScreen.currentState == 1) {
            mask = 16;
            if (this.pageKind == 3) {
                mask = 17;
            }
        } else {
            mask = 255;
            if (GameScreen.currentState >= 3) {
                mask = 254;
            }
        }
        this.currentLevel.paint(g, this.dirty, mask);
        this.dirty = true;
        // Mode 1 play overlays. The status is drawn while time remains or when there is no limit.
        // With a limit of -2, timeLimit - timeMs is negative, so the status is hidden along with
        // the challenge text.
        if (GameScreen.gameMode == 1 && GameScreen.currentState == 2 && !GameScreen.solved) {
            if (!Level.timerHidden) {
                int statusX = GameScreen.textScrollX >> 8;
                if (GameScreen.timeLimit != -2) {
                    Screen.drawText(g, this.challengeText, statusX, 0);
                }
            }
            if (GameScreen.timeLimit - Level.timeMs >= 0 || GameScreen.timeLimit == -1) {
                Screen.drawStatus(g, this.currentLevel.scrollY, Level.timeMs);
            }
        }
        // In play, the bars are drawn at their target positions only after refreshState has set
        // showingHelpBars and some side is unlocked.
        if (GameScreen.helpShown && GameScreen.currentState == 2 && this.showingHelpBars && Level.unlockFlags > 0) {
            this.headerBar.draw(g, 0, Screen.height);
            this.leftBar.draw(g, this.barTargets[0], this.barTargets[1]);
            this.rightBar.draw(g, this.barTargets[2], this.barTargets[3]);
        } else if (GameScreen.helpShown && GameScreen.currentState == 3) {
            int rh = Screen.rowHeight();
            int blockH = rh * 3 + 60 + 30;
            int topY = Screen.height - blockH - (Platform.fontHeight() << 1);
            int offset = this.slideOffset;
            int rows = (blockH - rh) / Screen.tileSize;
            if ((blockH - rh) % Screen.tileSize > 0) {
                ++rows;
            }
            int ty = topY + rh;
            for (int i = 0; i < rows; ++i) {
                if (i % 2 == 0) {
                    Screen.drawTiles(g, offset - Screen.width, ty, Screen.width);
                } else {
                    Screen.drawTiles(g, Screen.width - offset, ty, Screen.width);
                }
                ty += Screen.tileSize;
            }
            this.leftBar.draw(g, this.barTargets[0], this.barTargets[1]);
            this.rightBar.draw(g, this.barTargets[2], this.barTargets[3]);
        } else if (GameScreen.currentState == 4) {
            int rh = Screen.rowHeight();
            int blockH = rh * 3 + 60 + 30;
            int topY = Screen.height - blockH - (Platform.fontHeight() << 1);
            int rows = (blockH - rh) / Screen.tileSize;
            if ((blockH - rh) % Screen.tileSize > 0) {
                ++rows;
            }
            Screen.fillBar(g, 0, topY + rh, Screen.tileSize * rows);
            Screen.drawBand(g, topY);
            int tx = GameScreen.textScrollX >> 8;
            if (this.selectedSide == 0) {
                Screen.drawText(g, this.hintsLeft[1], tx, topY);
            } else {
                Screen.drawText(g, this.hintsRight[1], tx, topY);
            }
            int lx = this.leftBar.getSpan() + this.margin;
            int rx = Screen.width - this.margin - this.rightBar.getSpan();
            int ty = topY + rh + 60;
            this.leftBar.draw(g, lx, ty);
            this.rightBar.draw(g, rx, ty);
            // The label marks the selected bar. The icon for the other side is drawn only while
            // that side is still unused and unlocked.
            if (this.selectedSide == 0) {
                Screen.drawLabel(g, this.margin + this.leftBar.getSpan(), ty);
                if ((GameScreen.stars & 0x0002) == 0 && (Level.unlockFlags & 0x0002) != 0) {
                    this.rightIcon.draw(g, lx + 8 + this.rightIcon.getSpan() + this.leftBar.getWidth(), ty);
                }
            } else {
                Screen.drawLabel(g, Screen.width - this.margin - this.rightBar.getSpan(), ty);
                if ((GameScreen.stars & 0x0001) == 0 && (Level.unlockFlags & 0x0001) != 0) {
                    this.leftIcon.draw(g, rx - this.leftIcon.getSpan() - this.rightBar.getWidth(), ty);
                }
            }
            // Centres text in a 38-pixel column, at x = margin + (38 - width) / 2. For example,
            // margin 80 and a text width of 20 give x 89. The right column starts at Screen.width
            // - margin - 2 * rightBar.getSpan().
            Game.textRenderer.drawString(g, GameScreen.labels[3], this.margin + (38 - Game.textRenderer.stringWidth(GameScreen.labels[3]))/2, ty + 30, Graphics.TOP | Graphics.LEFT);
            Game.textRenderer.drawString(g, GameScreen.labels[3], Screen.width - this.margin - (this.rightBar.getSpan() << 1) + (38 - Game.textRenderer.stringWidth(GameScreen.labels[3]))/2, ty + 30, Graphics.TOP | Graphics.LEFT);
            ty += Game.textRenderer.getHeight();
            Game.textRenderer.drawString(g, this.hintsLeft[0x0000], this.margin + (38 - Game.textRenderer.stringWidth(this.hintsLeft[0x0000]))/2, ty + 30, Graphics.TOP | Graphics.LEFT);
            Game.textRenderer.drawString(g, this.hintsRight[0x0000], Screen.width - this.margin - (this.rightBar.getSpan() << 1) + (38 - Game.textRenderer.stringWidth(this.hintsRight[0x0000]))/2, ty + 30, Graphics.TOP | Graphics.LEFT);
        }
        // Page overlay. The panel is shown only while the level's panel row is above the screen
        // bottom. If that row minus the band height falls above the top, the panel is centred and
        // placed one font height above the bottom.
        if (GameScreen.currentState == 1 && this.menu != null) {
            Menu panel = null;
            int panelX = 0;
            int barH = 0;
            int cmdY;
            if ((cmdY = Screen.posY(Level.panelY)) < Screen.height) {
                panel = this.pagePanel;
            }
            int gap = 50 * Platform.fontHeight()/100;
            int bandH = Screen.rowHeight();
            if (panel != null) {
                int panelW = panel.getWidth();
                int panelH = panel.getHeight();
                if ((cmdY -= bandH) < 0) {
                    panelX = (Screen.width - panelW)/2;
                    cmdY = Screen.height - panelH - Platform.fontHeight();
                }
                // Rounds the panel block up to whole tiles. For example, a panel height of 40, a
                // gap of 8 and a band of 20 make 68, which rounds up to 5 tiles of 16, so barH is
                // 80.
                int rows = (panelH + gap + bandH) / Screen.tileSize;
                if ((panelH + gap + bandH) % Screen.tileSize > 0) {
                    ++rows;
                }
                barH = rows * Screen.tileSize;
                int totalH = barH + bandH + gap;
                Screen.fillBar(g, 0, cmdY - Platform.fontHeight(), totalH - (Platform.fontHeight() << 1));
                Screen.drawBand(g, cmdY - Platform.fontHeight());
                int contentY = cmdY - Platform.fontHeight() + (totalH - barH - bandH)/2;
                panel.paintAt(g, panelX + 12, contentY + bandH);
            }
            // The counter is right aligned and the label centred, both on the band row. The arrows
            // appear only when the screen is not busy and Level.arrowMode is non-zero.
            if (this.pageCounter != null && panel != null) {
                int counterW = Screen.textWidth(this.pageCounter);
                int counterX = Screen.width - counterW - 8 - 12 - 5;
                Screen.drawText(g, this.pageCounter, counterX, cmdY - Platform.fontHeight());
                int labelW = Screen.textWidth(GameScreen.labels[0x0000]);
                int lblX = (Screen.width - labelW)/2;
                Screen.drawText(g, GameScreen.labels[0x0000], lblX, cmdY - Platform.fontHeight());
                if (!Screen.isBusy() && Level.arrowMode != 0) {
                    int arrowY = cmdY + (Screen.rowHeight() - 8)/2;
                    if ((this.pageArrows & 1) > 0) {
                        Screen.drawArrow(g, 8, arrowY - Platform.fontHeight() + barH/2 - bandH/2, (byte)1);
                    }
                    if ((this.pageArrows & 2) > 0) {
                        Screen.drawArrow(g, Screen.width - Screen.arrowIcon.getWidth() - 8, arrowY - Platform.fontHeight() + barH/2 - bandH/2, (byte)0);
                    }
                }
            }
        } else if (GameScreen.currentState == 5 || GameScreen.currentState == 6) {
            Screen.clearBackground(g);
            int rh = Screen.rowHeight();
            int mapHeight = rh * 3 / Screen.tileSize * Screen.tileSize;
            if (rh * 3 % Screen.tileSize > 0) {
                mapHeight += Screen.tileSize;
            }
            Screen.drawBand(g, GameScreen.bandY);
            int wallsY = GameScreen.bandY + rh;
            Screen.drawWalls(g, wallsY, mapHeight);
            int top = GameScreen.bandY;
            int iconY = top + (rh * 5 - Screen.titleFont.getHeight()) / 2 + Screen.titleFont.getAscent() + 5;
            if (GameScreen.gameMode == 1) {
                // Shift binds more loosely than addition, so this is (20 + width) / 2; for
                // example, an icon width of 24 gives x 22.
                int iconX = 20 + Screen.keyIcon.getWidth() >> 1;
                if (GameScreen.hasSetA) {
                    Screen.drawIconA(g, iconX, iconY);
                } else if (GameScreen.hasSetB) {
                    Screen.drawIconB(g, iconX, iconY);
                } else if (GameScreen.hasSetC) {
                    Screen.drawIconC(g, iconX, iconY);
                } else if (GameScreen.hasSetD) {
                    Screen.drawIconD(g, iconX, iconY);
                }
            }
            int statusX = GameScreen.textScrollX >> 8;
            // A status wider than the screen scrolls with textScrollX; otherwise it is centred.
            if (Game.textRenderer.stringWidth(this.statusText) > Screen.width) {
                Screen.drawText(g, this.statusText, statusX, top);
            } else {
                Screen.drawText(g, this.statusText, Screen.centerX(this.statusText), top);
            }
            int lineY = top + (rh << 1);
            Screen.drawText(g, this.scoreText, Screen.centerX(this.scoreText), lineY - 5);
            lineY += rh;
            Screen.drawText(g, this.bestText, Screen.centerX(this.bestText), lineY - 5);
            // The unlock message shares the status scroll position and is chosen by the first
            // hasSet flag that is set.
            if (GameScreen.solved && GameScreen.gameMode == 1) {
                if (GameScreen.hasSetA) {
                    Screen.drawText(g, Platform.text(0x0B0006), statusX, lineY + 30 + 20);
                } else if (GameScreen.hasSetB) {
                    Screen.drawText(g, Platform.text(0x0B0007), statusX, lineY + 30 + 20);
                } else if (GameScreen.hasSetC) {
                    Screen.drawText(g, Platform.text(0x0B0008), statusX, lineY + 30 + 20);
                } else if (GameScreen.hasSetD) {
                    Screen.drawText(g, Platform.text(0x0B0009), statusX, lineY + 30 + 20);
                }
            }
        }
        // The dialog background is rounded up to whole tiles and centred on the dialog. For
        // example, a height of 70 with tileSize 16 gives an 80-pixel bar starting 5 pixels above
        // the dialog.
        if (GameScreen.dialog != null) {
            int height = GameScreen.dialog.getHeight();
            int barH = height/Screen.tileSize * Screen.tileSize;
            if (height % Screen.tileSize > 0) {
                barH += Screen.tileSize;
            }
            int barY = GameScreen.dialog.getY() + (height - barH)/2;
            Screen.fillBar(g, GameScreen.dialog.getX(), barY, barH);
            GameScreen.dialog.paint(g);
        }
    }

    /**
     * Any open dialog is replaced. The dialog gets a header, a body item and a second item. Its
     * height is measured against the larger of four text rows or half the screen minus two font
     * heights; with screen height 320 and font height 16 that is 144. It sits 30 pixels plus two
     * font heights above the bottom.
     */
    private void showDialog(int titleKey, int bodyKey) {
        this.dismissDialog();
        GameScreen.dialog = new Menu();
        GameScreen.dialog.setLayout(1, 2, 3);
        GameScreen.dialog.setColumns(2);
        Menu.applyTheme(Game.panelImage, Game.textRenderer, Game.textRenderer, Game.buttonImage);
        GameScreen.dialog.setHeader(Platform.text(titleKey), null, 1);
        GameScreen.dialog.addItem(0, 1, Platform.text(bodyKey), null, 0);
        GameScreen.dialog.addItem(1, 1, Platform.text(-1), null, 0);
        int half = (Platform.screenHeight() - (Platform.fontHeight() << 1)) / 2;
        int maxHeight = Math.max(Game.textRenderer.getHeight() << 2, half);
        int height = GameScreen.dialog.measure(Screen.width, maxHeight);
        GameScreen.dialog.setBounds(0, Platform.screenHeight() - height - (Platform.fontHeight() << 1) - 30, Screen.width, height);
        Sound.music.play();
        GameScreen.needsRefresh = true;
        // dialogOpen stays true while a dialog is open, and dismissDialog clears it.
        GameScreen.dialogOpen = true;
        this.dirty = true;
        // Clears the keys so that the input which opened the dialog cannot also act on it during
        // the next tick.
        this.clearKeys();
    }

    /**
     * Does nothing when no dialog is open, so it can be called before every showDialog.
     */
    private void dismissDialog() {
        if (GameScreen.dialog != null) {
            GameScreen.dialog.close();
            GameScreen.dialog = null;
            GameScreen.dialogOpen = false;
            this.dirty = true;
        }
    }

    /**
     * Events 0 and 2 go to the dialog, the level or the page controls. Event 3 records keyPressed
     * and handles the page-advance commands. Events 0 and 1 maintain the keyState bits.
     */
    public final void handleKey(int keyCode, int eventType) {
        int key = Platform.mapKey(keyCode);
        int mask = 0;
        if (eventType == 0 || eventType == 2) {
            if (GameScreen.dialog != null) {
                GameScreen.dialog.handleKey(keyCode, eventType);
            } else if (GameScreen.currentState == 0x0002) {
                this.currentLevel.onKey(key, keyCode);
            } else if (GameScreen.currentState == 0x0001) {
                if (this.pageKind == 3) {
                    this.currentLevel.onKey(key, keyCode);
                } else {
                    // On kind 1 pages, key 54 advances and key 52 goes back, and key 53 advances
                    // only from the last page. On other kinds, key 53 advances. Any other key goes
                    // to the page menu.
                    boolean last = this.pageKind == 1 && this.pageIndex == this.pages.length - 1;
                    if ((key == 53 && (this.pageKind != 1 || last)) || (key == 54 && this.pageKind == 1 && this.pageIndex < this.pages.length - 1)) {
                        this.pageIndex++;
                    } else if (key == 52 && this.pageIndex > 0 && this.pageKind == 1) {
                        this.pageIndex--;
                    } else {
                        this.menu.handleKey(keyCode, eventType);
                    }
                }
            }
        }
        if (eventType == 3) {
            if (GameScreen.dialog == null) {
                if (GameScreen.currentState == 1) {
                    // The page commands advance by one page. From a kind 3 page, any following
                    // kind 3 pages are skipped as well. waiting is cleared so the idle timer
                    // starts again.
                    if (keyCode == 1001 || keyCode == 1002 || keyCode == 14) {
                        boolean tryIt = this.pages[this.loadedPage].kind == 3;
                        this.pageIndex += 1;
                        if (tryIt) {
                            while (this.pageIndex < this.pages.length && this.pages[this.pageIndex].kind == 3) {
                                this.pageIndex += 1;
                            }
                        }
                        this.waiting = false;
                    }
                } else if (keyCode == 1) {
                    this.currentLevel.stop();
                }
            }
            // Recorded even while a dialog is open, because tick reads the dialog commands from
            // keyPressed.
            this.keyPressed = keyCode;
        } else if (eventType == 1 && GameScreen.currentState == 1) {
            this.menu.handleKey(keyCode, eventType);
        }
        if (eventType == 0 || eventType == 1) {
            switch (key) {
                case 50:
                    mask = 0x0004;
                    break;
                case 51:
                    // Only with Game.cheatEnabled: the round is queued straight to the result as
                    // solved, 300 is added through Level.addTime, and in mode 1 the level's solved
                    // bit is set.
                    if (Game.cheatEnabled) {
                        GameScreen.nextState = 0x0005;
                        Level.addTime(300);
                        this.pendingAction = 2;
                        GameScreen.solved = true;
                        if (GameScreen.gameMode == 1) {
                            GameScreen.solvedMask[GameScreen.levelNumber/16] |= 1 << GameScreen.levelNumber%16;
                        }
                    }
                    break;
                case 52:
                    mask = 0x0001;
                    break;
                case 53:
                    mask = 0x0010;
                    break;
                case 54:
                    mask = 0x0002;
                    break;
                case 56:
                    mask = 0x0008;
                    break;
            }
            // Event 0 sets the key's bit and event 1 clears it. Keys with no bit leave mask at 0,
            // so keyState is unchanged.
            if (eventType == 0) {
                this.keyState |= mask;
            } else {
                this.keyState &= ~mask;
            }
        }
    }

    /**
     * Once set, saveProgress writes nothing.
     */
    public static void requestExit() {
        GameScreen.exitRequested = true;
    }

    /**
     * Clears any held keys, asks for a command rebuild, resets both bars to state 0, and then
     * greys the sides that are used or locked.
     */
    public final void onResume() {
        this.clearKeys();
        GameScreen.needsRefresh = true;
        this.dirty = true;
        if (GameScreen.helpShown) {
            this.leftBar.setState(0);
            this.rightBar.setState(0);
            if ((GameScreen.stars & 0x0001) != 0 || (Level.unlockFlags & 0x0001) == 0) {
                this.leftBar.setState(3);
            }
            if ((GameScreen.stars & 0x0002) != 0 || (Level.unlockFlags & 0x0002) == 0) {
                this.rightBar.setState(3);
            }
        }
    }

    /**
     * Does the same ending work as tick when it walks past the last page, except that no code is
     * returned. It restores a matching saved record or restarts the screen, then clears the saved
     * id in persistent mode.
     */
    public final void onReturn() {
        GameScreen.nextState = 0x0002;
        GameScreen.clearedMask |= 1 << GameScreen.levelId;
        this.currentLevel.stop();
        if (Game.persistent) {
            int restoreId = GameScreen.gameMode == 1 ? GameScreen.savedLevelNumber : GameScreen.savedLevelId;
            if ((GameScreen.gameMode == 1 ? GameScreen.levelNumber : GameScreen.levelId) != restoreId || !this.restoreProgress(this.currentLevel)) {
                this.setScreen(this.currentLevel, false);
            }
            if (GameScreen.gameMode == 1) {
                GameScreen.savedLevelNumber = -1;
            } else {
                GameScreen.savedLevelId = -1;
            }
        } else {
            this.setScreen(this.currentLevel, false);
        }
        this.dirty = true;
    }

    private void clearKeys() {
        this.keyPressed = -1;
        this.keyState = 0x0000;
    }

    /**
     * Rebuilds the command set from scratch. An open dialog decides the commands by itself: 2 and
     * 7 for kind 1, command 1 otherwise. Without a dialog, the state decides.
     */
    private void refreshState() {
        Platform.clearCommands();
        this.showingHelpBars = false;
        if (GameScreen.dialog != null) {
            if (this.dialogKind == 1) {
                Platform.setCommand(2, 0x0001);
                Platform.setCommand(7, 0x0003);
            } else {
                Platform.setCommand(1, 0x0001);
            }
            return;
        }
        switch (GameScreen.currentState) {
            case 0x0001:
                // Kind 1 pages offer 1001 on the last page and 1002 before it, other page kinds
                // offer 14, and every page also offers 9. handleKey treats all three page commands
                // as a step forward.
                if (this.pages[this.pageIndex].kind == 1) {
                    if (this.pageIndex == this.pages.length - 1) {
                        this.menu.addEntry(1001, 0);
                    } else {
                        this.menu.addEntry(1002, 0);
                    }
                } else {
                    this.menu.addEntry(14, 0);
                }
                this.menu.addEntry(9, 1);
                this.menu.build();
                break;
            case 0x0002:
                Platform.setCommand(9, 0);
                // Leaving is offered only when canLeave is set and Level.kind is 2. After
                // finishing, command 11 replaces the help command.
                if (this.canLeave && Level.kind == 2) {
                    if (GameScreen.finished) {
                        Platform.setCommand(11, 1);
                    } else {
                        if (GameScreen.stars < Level.unlockFlags) {
                            Platform.setCommand(this.helpCommand, 1);
                        }
                        this.showingHelpBars = true;
                    }
                }
                break;
            case 0x0004:
                Platform.setCommand(0, 0);
                Platform.setCommand(11, 0);
                break;
            case 0x0006:
                Platform.setCommand(1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Stage 0 loads shared level data, 2 sets canLeave, 3 and 4 load the bar and icon sprites, and
     * 10 loads level data. Stages 11 to 14 load labels[0] to labels[3], and stage 11 also
     * allocates the hint arrays that setScreen writes into.
     */
    public final void loadStep(int stage) {
        Screen.setLoadStep(stage);
        if (stage == 0) {
            Level.loadGlobal();
        } else if (stage == 2) {
            this.canLeave = true;
            // These ten level numbers get no leave or help command during play.
            if (GameScreen.levelNumber == 19 || GameScreen.levelNumber == 28 || GameScreen.levelNumber == 27 || GameScreen.levelNumber == 17 || GameScreen.levelNumber == 20 ||
                    GameScreen.levelNumber == 15 || GameScreen.levelNumber == 14 || GameScreen.levelNumber == 9 || GameScreen.levelNumber == 5 || GameScreen.levelNumber == 25) {
                this.showingHelpBars = false;
                this.canLeave = false;
            }
        } else {
            if (stage == 0x0003) {
                this.leftBar = new Sprite(Resources.loadFrames(leftBarFrames, true), false);
                this.rightBar = new Sprite(Resources.loadFrames(rightBarFrames, true), false);
                if (GameScreen.helpShown) {
                    this.headerBar = new Sprite(Resources.loadImage(0x15000F, true), false);
                    // The left bar rests one bar width from the left and the right bar two widths
                    // from the left. Both rest half a bar height above the bottom, and the targets
                    // start at these resting positions.
                    this.barOrigins[0] = this.leftBar.getWidth();
                    this.barTargets[0] = this.barOrigins[0];
                    this.barOrigins[0x0001] = Screen.height - (this.leftBar.getHeight() >> 1);
                    this.barTargets[0x0001] = this.barOrigins[0x0001];
                    this.barOrigins[0x0002] = this.leftBar.getWidth() << 1;
                    this.barTargets[0x0002] = this.barOrigins[0x0002];
                    this.barOrigins[0x0003] = Screen.height - (this.leftBar.getHeight() >> 1);
                    this.barTargets[0x0003] = this.barOrigins[0x0003];
                }
                this.leftBar.setTrack(0, -1, true);
                this.rightBar.setTrack(0, -1, true);
            } else if (stage == 0x0004) {
                this.leftIcon = new Sprite(Resources.loadImage(0x150013, true), true);
                this.rightIcon = new Sprite(Resources.loadImage(0x150015, true), true);
            } else if (stage >= 0x000A) {
                if (stage == 0x000A) {
                    Level.loadLevelData();
                } else {
                    int i = stage - 0x000B;
                    if (i == 0) {
                        GameScreen.labels = new String[4];
                        this.hintsRight = new String[2];
                        this.hintsLeft = new String[2];
                        this.hintsRight[i] = Platform.text(hintKeysRight[i]);
                        this.hintsLeft[i] = Platform.text(hintKeysLeft[i]);
                    }
                    if (i < 4) {
                        GameScreen.labels[i] = Platform.text(labelKeys[i]);
                    }
                }
            }
        }
    }

    /**
     * Creates the level for the current mode and resets stars and the finished flag. It then
     * restores or starts the level, loading the page sequence only if it has not been cleared yet,
     * and queues state 1 or state 2.
     */
    public final void setupLevel() {
        Level level;
        this.canLeave = true;
        GameScreen.finished = false;
        GameScreen.stars = 0;
        if (GameScreen.gameMode == 0) {
            switch (GameScreen.levelId) {
                default:
                    level = null;
                    break;
                case 0x0000:
                    level = new LevelA();
                    break;
                case 0x0001:
                    level = new LevelB();
                    break;
                case 0x0002:
                    level = new LevelC();
                    break;
                case 0x0003:
                    level = new LevelD();
                    break;
                case 0x0004:
                    level = new LevelE();
                    break;
                case 0x0005:
                    level = new LevelF();
                    break;
                case 0x0006:
                    level = new LevelG();
                    break;
                case 0x0007:
                    level = new LevelH();
                    break;
                case 0x0008:
                    level = new LevelI();
                    break;
                case 0x0009:
                    level = new LevelJ();
                    break;
                case 0x000A:
                    level = new LevelK();
                    break;
                case 0x000B:
                    level = new LevelL();
                    break;
                case 0x000C:
                    level = new LevelM();
                    break;
                case 0x000D:
                    level = new LevelN();
                    break;
                case 0x000E:
                    level = new LevelO();
                    break;
                case 0x000F:
                    level = new LevelP();
                    break;
            }
            this.currentLevel = level;
        } else {
            // Mode 1 builds the title and goal text, applies the time limit and leave rules
            // through configureLevel, and then picks the level class.
            this.levelKey = levelTitleKeys[GameScreen.levelNumber];
            GameScreen.hasSetA = GameScreen.hasSetB = GameScreen.hasSetC = GameScreen.hasSetD = false;
            GameScreen.solved = false;
            String info = Platform.text(levelTitleKeys[GameScreen.levelNumber]) + " - ";
            if (levelGoalKeys[GameScreen.levelNumber] == 0x0A000F) {
                String tpl = Platform.text(levelGoalKeys[GameScreen.levelNumber]);
                if (GameScreen.levelNumber == 2) {
                    this.challengeText = info + Platform.format(tpl, new String[]{"2"});
                } else if (GameScreen.levelNumber == 6) {
                    this.challengeText = info + Platform.format(tpl, new String[]{"1:30"});
                } else if (GameScreen.levelNumber == 11) {
                    this.challengeText = info + Platform.format(tpl, new String[]{"3"});
                } else if (GameScreen.levelNumber == 14) {
                    this.challengeText = info + Platform.format(tpl, new String[]{"10"});
                }
            } else {
                this.challengeText = info + Platform.text(levelGoalKeys[GameScreen.levelNumber]);
            }
            this.configureLevel();
            // The 32 level numbers share the 16 level classes, two numbers per class; for example,
            // 2 and 16 both create LevelC. levelId is then taken from the created level.
            switch (GameScreen.levelNumber) {
                default:
                    level = null;
                    break;
                case 0x0000:
                case 0x0008:
                    level = new LevelA();
                    break;
                case 0x0001:
                case 0x0018:
                    level = new LevelB();
                    break;
                case 0x0002:
                case 0x0010:
                    level = new LevelC();
                    break;
                case 0x0009:
                case 0x0019:
                    level = new LevelD();
                    break;
                case 0x000A:
                case 0x0011:
                    level = new LevelE();
                    break;
                case 0x000B:
                case 0x0012:
                    level = new LevelF();
                    break;
                case 0x000C:
                case 0x0013:
                    level = new LevelG();
                    break;
                case 0x000D:
                case 0x0014:
                    level = new LevelH();
                    break;
                case 0x0003:
                case 0x001A:
                    level = new LevelI();
                    break;
                case 0x0004:
                case 0x001B:
                    level = new LevelJ();
                    break;
                case 0x0005:
                case 0x000E:
                    level = new LevelK();
                    break;
                case 0x0015:
                case 0x001C:
                    level = new LevelL();
                    break;
                case 0x000F:
                case 0x001D:
                    level = new LevelM();
                    break;
                case 0x0016:
                case 0x001E:
                    level = new LevelN();
                    break;
                case 0x0006:
                case 0x001F:
                    level = new LevelO();
                    break;
                case 0x0007:
                case 0x0017:
                    level = new LevelP();
                    break;
            }
            this.currentLevel = level;
            GameScreen.levelId = this.currentLevel.id;
            if (GameScreen.levelNumber == 10 || GameScreen.levelNumber == 12 || GameScreen.levelNumber == 15) {
                this.currentLevel.autoStart = false;
            }
        }
        // Computed before any restore, so a cleared level never reloads its pages here.
        boolean shouldLoadPages = (GameScreen.clearedMask & 1 << this.currentLevel.id) == 0;
        if (Game.persistent) {
            boolean quick = GameScreen.gameMode == 0 && GameScreen.savedLevelId == GameScreen.levelId;
            boolean guided = GameScreen.gameMode == 1 && GameScreen.savedLevelNumber == GameScreen.levelNumber;
            // A record saved for this same level is restored. If the restore fails, the level
            // restarts, and pages are loaded in either case when they are still needed. The level
            // is reset afterwards.
            if (quick || guided) {
                if (!this.restoreProgress(this.currentLevel)) {
                    this.setScreen(this.currentLevel, shouldLoadPages);
                } else if (shouldLoadPages) {
                    this.loadPages();
                }
                this.currentLevel.reset();
            } else {
                this.setScreen(this.currentLevel, shouldLoadPages);
            }
        } else {
            this.setScreen(this.currentLevel, shouldLoadPages);
        }
        this.pendingAction = 0;
        // Clears the saved id after any restore attempt, so the record is not offered again.
        if (Game.persistent) {
            if (GameScreen.gameMode == 1) {
                GameScreen.savedLevelNumber = -1;
            } else {
                GameScreen.savedLevelId = -1;
            }
        }
        GameScreen.nextState = 0x0002;
        if (shouldLoadPages) {
            GameScreen.nextState = 0x0001;
        }
        GameScreen.needsRefresh = true;
    }

    /**
     * Restores the defaults and then applies the per-level values. The formatted goal texts of
     * levels 2, 6, 11 and 14 use 2, 1:30, 3 and 10, which match 120000, 90000, 180000 and 600000
     * ms read as minutes; level 2 is the one exception, since it has no limit set here.
     */
    private void configureLevel() {
        // timeLimit is in ms, and -1 means no limit. promptPending is set again here so that
        // level 16 shows its expiry dialog the first time.
        GameScreen.timeLimit = -1;
        GameScreen.timeLimitKind = -1;
        GameScreen.promptPending = true;
        switch (GameScreen.levelNumber) {
            case 0x0000:
                GameScreen.timeLimitKind = 6;
                break;
            case 0x0001:
                GameScreen.timeLimitKind = 5;
                break;
            case 0x0002:
                GameScreen.timeLimitKind = 52;
                GameScreen.timeLimit = 120000;
                break;
            case 0x0003:
                GameScreen.timeLimitKind = 5;
                break;
            case 0x0004:
                GameScreen.timeLimitKind = 6;
                break;
            case 0x0005:
                GameScreen.timeLimitKind = 9;
                break;
            case 0x0006:
                GameScreen.timeLimitKind = 28;
                GameScreen.timeLimit = 90000;
                break;
            case 0x0007:
                GameScreen.timeLimitKind = 4;
                break;
            case 0x0008:
                GameScreen.timeLimitKind = 4;
                break;
            case 0x000A:
                GameScreen.timeLimitKind = 52;
                break;
            case 0x000B:
                GameScreen.timeLimit = 180000;
                break;
            case 0x000D:
                GameScreen.timeLimitKind = 4;
                break;
            case 0x000E:
                GameScreen.timeLimitKind = 52;
                GameScreen.timeLimit = 600000;
                break;
            case 0x000F:
                // Levels 15, 17, 19, 20, 27 and 28 clear canLeave, which removes the help and
                // leave commands in play.
                this.canLeave = false;
                break;
            case 0x0010:
                GameScreen.timeLimitKind = 28;
                break;
            case 0x0011:
                this.canLeave = false;
                break;
            case 0x0012:
                GameScreen.timeLimitKind = 4;
                break;
            case 0x0013:
                this.canLeave = false;
                break;
            case 0x0014:
                GameScreen.timeLimitKind = 52;
                this.canLeave = false;
                break;
            case 0x0015:
                GameScreen.timeLimitKind = 52;
                break;
            case 0x0017:
                GameScreen.timeLimitKind = 5;
                break;
            case 0x0018:
                GameScreen.timeLimitKind = 52;
                break;
            case 0x001A:
                GameScreen.timeLimitKind = 10;
                break;
            case 0x001B:
                GameScreen.timeLimitKind = 52;
                this.canLeave = false;
                break;
            case 0x001C:
                GameScreen.timeLimitKind = 52;
                this.canLeave = false;
                break;
            case 0x001D:
                GameScreen.timeLimitKind = 52;
                break;
            case 0x001E:
                GameScreen.timeLimitKind = 3;
                break;
            case 0x001F:
                GameScreen.timeLimitKind = 15;
                break;
            default:
                break;
        }
    }

    /**
     * Restarts without pages and queues state 0, which goes straight to play when the level's
     * pages are already cleared.
     */
    public final void restartLevel() {
        this.currentLevel.setState(0);
        this.currentLevel.reset();
        Screen.init();
        this.setScreen(this.currentLevel, false);
        GameScreen.needsRefresh = true;
        GameScreen.stars = 0;
        GameScreen.finished = false;
        GameScreen.solved = false;
        GameScreen.nextState = 0x0000;
    }

    /**
     * Applies any pending hint moves and, in persistent mode, saves the game and remembers this
     * level. It then reloads and replays the page sequence in state 1. When the last page is
     * passed, tick finds the matching saved id and restores the record.
     */
    public final void resumeLevel() {
        if (Level.attempt.hintsUsed > 0) {
            Level.attempt.apply(Level.attempts[Level.attemptIndex], Level.attempt.hintsUsed);
        }
        Screen.init();
        if (Game.persistent) {
            this.saveProgress();
            if (GameScreen.gameMode == 1) {
                GameScreen.savedLevelNumber = GameScreen.levelNumber;
            } else {
                GameScreen.savedLevelId = GameScreen.levelId;
            }
        }
        this.setScreen(this.currentLevel, true);
        GameScreen.needsRefresh = true;
        GameScreen.stars = 0;
        GameScreen.finished = false;
        GameScreen.solved = false;
        GameScreen.nextState = 0x0001;
    }

    /**
     * Picks slot 1 of each hint for the current levelId, resets stars, loads pages on request and
     * starts the level. It returns false for a null level or any exception, and true once start
     * returns.
     */
    private boolean setScreen(Level level, boolean freshPages) {
        GameScreen.solved = false;
        if (leftHintIndex[GameScreen.levelId] > -1) {
            int idx = leftHintIndex[GameScreen.levelId] + 1;
            this.hintsLeft[0x0001] = Platform.text(hintKeysLeft[idx]);
        }
        if (GameScreen.levelId == 2) {
            this.hintsRight[0x0001] = Platform.text(0x0A0002);
        } else {
            int idx = rightHintIndex[GameScreen.levelId];
            if (idx > -1) {
                this.hintsRight[0x0001] = Platform.text(hintKeysRight[idx + 1]);
            }
        }
        try {
            GameScreen.stars = 0;
            if (freshPages) {
                this.loadPages();
            }
            if (level == null) {
                return false;
            }
            level.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies the page at loadedPage on top of the earlier pages. Kind 2 adds pieces (mode 1),
     * kind 3 finishes the setup (mode 0), and other kinds use mode 2. Only pages with a trigger
     * build a text panel; others keep the previous panel.
     */
    private void loadPage() {
        int mode = 0x0002;
        Page page = this.pages[this.loadedPage];
        // Page 0 resets the level, which is why a backward step reloads everything from page 0.
        if (this.loadedPage == 0) {
            Level.setActive(false);
            Level.begin();
        }
        if (page.extra != null) {
            this.currentLevel.setPageData(page.arrowMask, page.extra);
        }
        this.pageKind = page.kind;
        this.waiting = false;
        switch (this.pageKind) {
            case 0x0002:
                Level.setTimer(300, 0);
                for (int i = 0; i < page.pieces.length; i++) {
                    Level.addPiece(page.pieces[i]);
                }
                Level.commit();
                mode = 1;
                break;
            case 0x0003:
                Level.finish();
                mode = 0;
                break;
            default:
                break;
        }
        Menu textMenu = null;
        if (page.trigger != -1) {
            textMenu = this.menu;
            textMenu.addImageItem(0, 1, page.title, null, 0);
            textMenu.setColumns(2);
            Menu.applyTheme(Game.panelImage, Game.textRenderer, Game.textRenderer, Game.buttonImage);
            int x = Platform.screenWidth() - 24;
            textMenu.setPosition(x, Screen.height);
            int y = 40 * (Platform.screenHeight() - Platform.fontHeight())/100;
            int rowH = Screen.rowHeight();
            // Row heights 19 and 17 are widened to 21 and 22 before y is snapped down. For
            // example, with screen height 320 and font height 16, y = 121 snaps to 105 when rowH
            // is 19.
            if (rowH == 19) {
                rowH += 2;
            } else if (rowH == 17) {
                rowH += 5;
            }
            y = y/rowH * rowH;
            textMenu.setPosition(x, y);
            textMenu.build();
            int done = 0;
            int total = 0;
            // Counts only counted pages. For example, five pages with counted pages at 0, 1, 2 and
            // 4, and loadedPage 2, give "3/4".
            for (int index = 0; index < this.pages.length; index++) {
                if (this.pages[index].counted) {
                    total++;
                    if (index <= this.loadedPage) {
                        done++;
                    }
                }
            }
            this.pageCounter = done + "/" + total;
            int mask = 0;
            if (this.loadedPage > 0) {
                mask = 1;
            }
            int step = 0;
            if (this.loadedPage < this.pages.length - 1) {
                step = 2;
            }
            this.pageArrows = mask + step;
            this.pagePanel = textMenu;
        }
        this.currentLevel.setPage(textMenu, mode);
    }

    /**
     * Writes nothing when the game is not persistent, when exit was requested or when
     * Level.disabled is set. The level is stopped before its state is serialised, and an
     * IOException leaves the earlier record in place.
     */
    public final void saveProgress() {
        if (!Game.persistent || GameScreen.exitRequested) {
            return;
        }
        if (Level.disabled) {
            return;
        }
        this.currentLevel.stop();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            Attempt[] list = Level.attempts;
            int savedCount = 0;
            for (int i = 0; i < list.length; i++) {
                Attempt pending = list[i];
                if (pending.hintsUsed > 0) {
                    savedCount++;
                }
            }
            // pending attempts first, then the level state
            out.writeByte(savedCount);
            for (int i = 0; i < list.length; i++) {
                Attempt pending = list[i];
                int hints = pending.hintsUsed;
                if (hints <= 0) {
                    continue;
                }
                // Each entry holds the index, the hint count, the stage and one byte per move.
                // restoreProgress reads back exactly hint-count move bytes, so moves() must have
                // hintsUsed entries for the fields that follow to line up.
                out.writeByte(i);
                out.writeByte(hints);
                out.writeByte(list[i].stage);
                int[] history = list[i].moves();
                for (int j = 0; j < history.length; j++) {
                    out.writeByte(history[j]);
                }
            }
            // The order of head, stars, solved, scrollX, scrollY and tail must match the reads in
            // restoreProgress.
            this.currentLevel.writeHead(out);
            out.writeByte(GameScreen.stars);
            out.writeBoolean(GameScreen.solved);
            out.writeInt(this.currentLevel.scrollX);
            out.writeInt(this.currentLevel.scrollY);
            this.currentLevel.writeTail(out);
            out.flush();
            out.close();
            if (GameScreen.gameMode == 0) {
                Platform.saveData("sQuicDat", buffer.toByteArray(), 0);
            } else {
                Platform.saveData("sChalDat", buffer.toByteArray(), 0);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns false when the game is not persistent, when there is no record or when
     * Level.disabled is set. Otherwise it rebuilds the attempts, restarts the screen without pages
     * and reads the level state in the order saveProgress wrote it.
     */
    public final boolean restoreProgress(Level level) {
        if (!Game.persistent) {
            return false;
        }
        byte[] data;
        if (GameScreen.gameMode == 0) {
            data = Platform.loadData("sQuicDat");
        } else {
            data = Platform.loadData("sChalDat");
        }
        if (Level.disabled) {
            return false;
        }
        if (data != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buffer);
            try {
                int entryCount = input.readByte();
                int[] attemptIds = new int[entryCount];
                Attempt[] stored = new Attempt[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    attemptIds[i] = input.readByte();
                    int hints = input.readByte();
                    stored[i] = new Attempt();
                    stored[i].setKind(input.readByte());
                    for (int j = 0; j < hints; j++) {
                        stored[i].addMove(input.readByte());
                    }
                }
                this.setScreen(level, false);
                level.start();
                level.restoreAttempts(attemptIds, stored);
                level.readHead(input);
                GameScreen.stars = input.readByte();
                GameScreen.solved = input.readBoolean();
                level.scrollX = input.readInt();
                level.scrollY = input.readInt();
                level.readTail(input);
            } catch (IOException ignored) {
                // A short or damaged record returns false, but fields read before the failure stay
                // applied. The finally block still puts the level into state 0.
                return false;
            } finally {
                try {
                    input.close();
                    level.setState(0);
                } catch (Exception ignored) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the old pages, counter and panel first, so a missing stream leaves no pages from an
     * earlier level behind.
     */
    private void loadPages() {
        this.pages = null;
        this.pageCounter = null;
        this.pagePanel = null;
        // The data starts with a page count byte, followed by that many Page records. If reading
        // fails, pages stays null.
        DataInputStream input = Platform.openStream(this.currentLevel.dataName);
        if (input != null) {
            try {
                int count = input.readByte();
                Page[] loaded = new Page[count];
                for (int i = 0; i < loaded.length; i++) {
                    loaded[i] = new Page(input);
                }
                this.pages = loaded;
                // loadedPage -1 differs from pageIndex 0, so the next state 1 tick loads page 0.
                this.loadedPage = -1;
                this.pageIndex = 0;
            } catch (IOException ignored) {
            } finally {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
