/*
 * Starts the game once, builds the two choice lists and keeps a progress record in storage.
 * startApp loads the shared images, registers the command codes, runs GameScreen's fifteen load
 * steps, reads the record and shows the level list. frame runs one tick under the screen's lock
 * and switches the display from its result, and commandAction turns list picks into GameScreen
 * calls under the same lock. The record is nine ints and then seven stat arrays of 16 ints each,
 * written and read in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It loads GameScreen, offers the level list and the pause list, acts
 * on tick's results and keeps the progress record.
 */
public final class Game extends MIDlet implements CommandListener {

    public static TextRenderer textRenderer;
    public static Image panelImage;
    public static Image buttonImage;
    /**
     * RMS storage on.
     */
    public static boolean persistent = true;
    public static boolean cheatEnabled;
    /**
     * Command codes GameScreen places without registering them itself.
     */
    private static final int[] commandCodes = {0, 1, 2, 7, 9, 11, 14};
    GameScreen screen;
    Platform platform;
    List levelList;
    List pauseList;
    private Display display;

    protected void startApp() {
        if (this.screen != null) {
            // The phone resumes a paused MIDlet with startApp: the game is already loaded.
            return;
        }
        // Only the exact property value "true" turns cheats on; an absent property gives null,
        // which equals() treats as not equal.
        Game.cheatEnabled = "true".equals(this.getAppProperty("Cheat"));
        Input.locked = true;
        Game.textRenderer = new TextRenderer(Font.getDefaultFont());
        Game.panelImage = Resources.loadImage(0x150001, true);
        Game.buttonImage = Resources.loadImage(0x150002, true);
        this.display = Display.getDisplay(this);
        this.platform = new Platform(this);
        // These codes are registered before GameScreen is constructed.
        for (int i = 0; i < Game.commandCodes.length; i++) {
            Platform.addCommand(Game.commandCodes[i], Command.SCREEN, null, 0);
        }
        this.screen = new GameScreen();
        // Fifteen load steps, stages 0 to 14, called in order.
        for (int stage = 0; stage <= 14; stage++) {
            this.screen.loadStep(stage);
        }
        // The record is read after the load steps, so the stored values are the ones left in
        // GameScreen's fields.
        this.readRecord();
        // The 16 quick-play levels by id, then the 32 challenges by number.
        this.levelList = new List(Platform.text(0x0D0014), List.IMPLICIT);
        for (int i = 0; i < 16; i++) {
            // List index i here is level id i, which commandAction copies straight into levelId.
            this.levelList.append(Platform.text(0x0D0000 + i), null);
        }
        // These take list indices 16 to 47; commandAction subtracts 16 to get the challenge
        // number.
        for (int i = 0; i < 32; i++) {
            this.levelList.append(Platform.text(GameScreen.levelTitleKeys[i]), null);
        }
        this.levelList.addCommand(new Command(Platform.text(0x0D0016), Command.EXIT, 1));
        this.levelList.setCommandListener(this);
        // Continue, Restart, How to play, Quit.
        this.pauseList = new List(Platform.text(0x0D0015), List.IMPLICIT);
        // commandAction dispatches on these indices: 3 quits, 2 calls resumeLevel, 1 sets
        // pendingAction before onResume, 0 just calls onResume.
        for (int i = 0; i < 4; i++) {
            this.pauseList.append(Platform.text(0x0D0010 + i), null);
        }
        this.pauseList.setCommandListener(this);
        this.display.setCurrent(this.levelList);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // pauseApp is empty, and destroyApp only asks GameScreen to exit.
        GameScreen.requestExit();
    }

    /**
     * One step of the loop: tick, then its result.
     */
    void frame(int dt) {
        // commandAction takes the same lock, so a list pick never runs in the middle of a tick.
        synchronized (this.screen) {
            int result = this.screen.tick(dt);
            // A result of 1 while currentState is 1 goes to onReturn and never opens the pause
            // list.
            if (result == 1 && GameScreen.currentState == 1) {
                this.screen.onReturn();
            } else if (result == 1) {
                this.display.setCurrent(this.pauseList);
            } else if (result == 3) {
                this.leaveLevel();
            }
            if (GameScreen.statsChanged) {
                // The flag is cleared before the write, so a single change is written once.
                GameScreen.statsChanged = false;
                this.writeRecord();
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The exit command is tested before the cast below, since the cast needs a List.
        if (c.getCommandType() == Command.EXIT) {
            this.destroyApp(true);
            this.notifyDestroyed();
            return;
        }
        int index = ((List) d).getSelectedIndex();
        synchronized (this.screen) {
            if (d == this.levelList) {
                // For example, index 20 gives mode 1 and challenge number 4.
                GameScreen.gameMode = index < 16 ? 0 : 1;
                if (index < 16) {
                    GameScreen.levelId = index;
                } else {
                    GameScreen.levelNumber = index - 16;
                }
                Input.locked = true;
                this.screen.setupLevel();
            } else if (index == 3) {
                // Quit keeps the level as it is, to be restored when it is picked again.
                this.screen.saveProgress();
                // With persistence off the saved slots are left as readRecord set them, -1.
                if (Game.persistent) {
                    if (GameScreen.gameMode == 1) {
                        GameScreen.savedLevelNumber = GameScreen.levelNumber;
                    } else {
                        GameScreen.savedLevelId = GameScreen.levelId;
                    }
                }
                // This returns early because leaveLevel has already shown the level list instead
                // of the game screen.
                this.leaveLevel();
                return;
            } else if (index == 2) {
                this.screen.resumeLevel();
            } else {
                if (index == 1) {
                    this.screen.pendingAction = 1;
                }
                this.screen.onResume();
            }
        }
        this.display.setCurrent(this.platform);
    }

    private void leaveLevel() {
        this.writeRecord();
        this.display.setCurrent(this.levelList);
    }

    private static int[][] stats() {
        // Both writeRecord and readRecord walk this array order, so reordering it changes the
        // record's layout; each array must hold at least 16 entries.
        return new int[][] {Scores.totals, Scores.plays, Scores.solvedCount, Scores.timeTotals, Scores.starTotals, Scores.flawless, Scores.wins};
    }

    private void writeRecord() {
        if (!Game.persistent) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Layout: 9 ints, then 7 arrays of 16 ints, so 121 ints or 484 bytes in all.
            out.writeInt(GameScreen.savedLevelId);
            out.writeInt(GameScreen.savedLevelNumber);
            out.writeInt(GameScreen.clearedMask);
            out.writeInt(GameScreen.solvedMask[0]);
            out.writeInt(GameScreen.solvedMask[1]);
            out.writeInt(GameScreen.unlockedA);
            out.writeInt(GameScreen.unlockedB);
            out.writeInt(GameScreen.unlockedC);
            out.writeInt(GameScreen.unlockedD);
            int[][] stats = Game.stats();
            for (int i = 0; i < stats.length; i++) {
                for (int j = 0; j < 16; j++) {
                    out.writeInt(stats[i][j]);
                }
            }
            // Closing flushes the data stream before the buffer's bytes are taken.
            out.close();
            Platform.saveData("progress", buffer.toByteArray(), 0);
        } catch (IOException ignored) {
        }
    }

    private void readRecord() {
        byte[] data = Game.persistent ? Platform.loadData("progress") : null;
        // An absent record, or persistence off, sets both saved slots to -1 and leaves every other
        // field untouched.
        if (data == null) {
            GameScreen.savedLevelId = -1;
            GameScreen.savedLevelNumber = -1;
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            GameScreen.savedLevelId = in.readInt();
            GameScreen.savedLevelNumber = in.readInt();
            GameScreen.clearedMask = in.readInt();
            GameScreen.solvedMask[0] = in.readInt();
            GameScreen.solvedMask[1] = in.readInt();
            GameScreen.unlockedA = in.readInt();
            GameScreen.unlockedB = in.readInt();
            GameScreen.unlockedC = in.readInt();
            GameScreen.unlockedD = in.readInt();
            int[][] stats = Game.stats();
            for (int i = 0; i < stats.length; i++) {
                for (int j = 0; j < 16; j++) {
                    stats[i][j] = in.readInt();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
