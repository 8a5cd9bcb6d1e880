import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The puzzle. A round is five rows, each a shuffle of the level's pieces; the player sorts the
 * current row by swapping the two pieces under the cursor, and a sorted row brings the next one.
 * One level plays at a time, so the round is static; the subclasses give the id and the settings.
 */
public abstract class Level {

    /**
     * Bit 0: the left help (one correct swap), bit 1: the right help (the row solved).
     */
    public static int unlockFlags;
    /**
     * 2 when helps are offered.
     */
    public static int kind;
    /**
     * Hint moves made on the current row and not yet applied to its Attempt.
     */
    public static Attempt attempt;
    /**
     * One Attempt per row of the round, index 0 to 4.
     */
    public static Attempt[] attempts;
    public static int attemptIndex;
    public static int timeMs;
    public static boolean perfect;
    /**
     * True until the clock starts, which without autoStart is at the first move.
     */
    public static boolean timerHidden;
    public static boolean timeExpired;
    /**
     * The text row where the intro panel goes, off screen for a page without one.
     */
    public static int panelY;
    public static int arrowMode;
    /**
     * Set while an intro demo runs: nothing is saved or restored then.
     */
    public static boolean disabled;
    /**
     * Five rows; rows[0] is also the demo row built by begin and addPiece.
     */
    static int[][] rows;
    static int cursor;
    /**
     * 0 while a demo shows, 1 while a try-it page takes keys, 2 while a round runs.
     */
    private static int mode;
    private static byte[] highlight;
    private static int stepMs;
    private static int delayMs;
    private static int appearMs;
    private static int[] bests;
    private static Level current;
    private static final Random random = new Random();
    /**
     * Piece width in pixels; neighbouring pieces sit this far apart.
     */
    private static final int PIECE = 26;
    private static final int PIECE_H = 30;
    /**
     * Row spacing: a piece's height of 30 plus an 8-pixel gap.
     */
    private static final int PITCH = 38;
    /**
     * A piece takes the colour at its value % 12, so rows up to 12 long never repeat a colour.
     */
    private static final int[] colours = {0xD04040, 0xE08030, 0xD0C030, 0x80C040, 0x40B060, 0x40B0B0, 0x4080D0, 0x6060D0, 0x9050C0, 0xC050A0, 0xA07050, 0x808080};

    public final int id;
    /**
     * The resource holding this level's intro pages.
     */
    public final String dataName;
    public boolean autoStart = true;
    public int scrollX;
    public int scrollY;
    private final int length;
    /**
     * 1 while the last help's row is highlighted.
     */
    private int state;

    protected Level(int id, int length, int kind, int unlockFlags) {
        this.id = id;
        this.length = length;
        this.dataName = "/pages" + id + ".dat";
        // These are static, so the level constructed last sets kind and unlockFlags for all.
        Level.kind = kind;
        Level.unlockFlags = unlockFlags;
    }

    public static void loadGlobal() {
        Level.rows = new int[5][0];
        Level.attempts = new Attempt[5];
        for (int r = 0; r < 5; r++) {
            Level.attempts[r] = new Attempt();
        }
        Level.attempt = new Attempt();
    }

    /**
     * Reads the stored best score of each level.
     */
    public static void loadLevelData() {
        // One best per level id 0 to 15. With no record all stay 0, and a short record keeps what
        // was read.
        Level.bests = new int[16];
        byte[] data = Platform.loadData("bests");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 16; i++) {
                    Level.bests[i] = in.readInt();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A fresh round: five shuffled rows, the clock at zero.
     */
    public void start() {
        Level.current = this;
        Level.mode = 2;
        for (int r = 0; r < 5; r++) {
            int[] row = new int[this.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = i;
            }
            // Between n and 2n random swaps of neighbours: every order can come, none too far out.
            while (Level.sorted(row)) {
                // A random start i gives 2n - i swaps: length 5 with start 3 makes 7 swaps. The
                // while loop repeats until the row is unsorted, so no row starts solved.
                for (int i = Level.random.nextInt(row.length); i < 2 * row.length; i++) {
                    Level.swap(row, Level.random.nextInt(row.length - 1));
                }
            }
            Level.rows[r] = row;
            // Each row gets a new Attempt, with no stage and no hint moves.
            Level.attempts[r] = new Attempt();
        }
        Level.attempt = new Attempt();
        Level.attemptIndex = 0;
        Level.cursor = 0;
        Level.timeMs = 0;
        Level.perfect = true;
        // Without autoStart, the first swap in onKey starts the clock.
        Level.timerHidden = !this.autoStart;
        Level.timeExpired = false;
        this.state = 0;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    /**
     * Ends the round or the demo; saving is allowed again.
     */
    public void stop() {
        Level.mode = 0;
        Level.disabled = false;
    }

    /**
     * Scrolls the board so that the cursor and the current row are in view.
     */
    public void reset() {
        int x = Level.cursor * Level.PIECE;
        // This leaves 4 pixels of margin on each side, matching drawRow's 4 - scrollX. Width 176,
        // cursor 6: x is 156, and 156 + 52 > 168, so scrollX becomes 40.
        int view = Screen.width - 8;
        if (x < this.scrollX) {
            this.scrollX = x;
        } else if (x + 2 * Level.PIECE > this.scrollX + view) {
            this.scrollX = x + 2 * Level.PIECE - view;
        }
        int y = Level.attemptIndex * Level.PITCH;
        // The view leaves out the header above top() and two text rows below.
        view = Screen.height - Level.top() - 2 * Screen.rowHeight();
        if (y < this.scrollY) {
            this.scrollY = y;
        } else if (y + Level.PIECE_H > this.scrollY + view) {
            this.scrollY = y + Level.PIECE_H - view;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Runs the clock and moves on from a sorted row. Returns 4 while all five rows are solved.
     */
    public int update(int dt) {
        if (Level.mode != 2) {
            // Outside a round only the demo's appear clock runs.
            Level.appearMs += dt;
            return 0;
        }
        // Once all five rows are solved this returns 4 on every call, before the clock is
        // advanced, so the time stops.
        if (this.countSolved(false) == 5) {
            return 4;
        }
        if (!Level.timerHidden) {
            Level.timeMs += dt;
        }
        if (Level.sorted(Level.rows[Level.attemptIndex])) {
            // All pending hint moves go onto the solved row's Attempt, which keeps them for
            // computeScore.
            Level.attempt.apply(Level.attempts[Level.attemptIndex], Level.attempt.hintsUsed);
            Level.attempts[Level.attemptIndex].setKind(1);
            this.state = 0;
            // On the last row the index stays at 4; the next update counts five solved rows.
            if (Level.attemptIndex < 4) {
                Level.attemptIndex++;
                Level.cursor = 0;
                this.reset();
            }
        }
        return 0;
    }

    /**
     * LEFT and RIGHT move the cursor, FIRE swaps the two pieces under it.
     */
    public void onKey(int key, int keyCode) {
        if (Level.mode == 0) {
            return;
        }
        int[] row = Level.rows[Level.attemptIndex];
        // 52, 53 and 54 are the codes of '4', '5' and '6'.
        if (key == 52 && Level.cursor > 0) {
            Level.cursor--;
        } else if (key == 54 && Level.cursor < row.length - 2) {
            Level.cursor++;
        } else if (key == 53) {
            // Swapping a pair that is already in order loses the perfect mark.
            if (row[Level.cursor] < row[Level.cursor + 1]) {
                Level.perfect = false;
            }
            Level.swap(row, Level.cursor);
            Level.timerHidden = false;
        }
        this.reset();
    }

    /**
     * Mask bit 0 draws the cursor; bit 1 the five rows of the round, without it the demo row.
     */
    public void paint(Graphics g, boolean dirty, int mask) {
        if (dirty) {
            Screen.clearBackground(g);
        }
        boolean showCursor = (mask & 1) != 0 && Level.mode != 0;
        if ((mask & 2) == 0) {
            int count = Level.rows[0].length;
            if (Level.stepMs > 0) {
                // Delay 500, step 200, appearMs 1100: (1100 - 500) / 200 = 3 pieces, clamped to 0
                // and the row length.
                count = Math.max(0, Math.min(count, (Level.appearMs - Level.delayMs) / Level.stepMs));
            }
            this.drawRow(g, 0, count, showCursor, false);
            return;
        }
        for (int r = 0; r < 5; r++) {
            this.drawRow(g, r, Level.rows[r].length, showCursor && r == Level.attemptIndex, Level.attempts[r].stage == 1);
        }
    }

    private void drawRow(Graphics g, int r, int count, boolean showCursor, boolean solved) {
        int[] row = Level.rows[r];
        int y = Level.top() + r * Level.PITCH - this.scrollY;
        // A row that fits is centred; a wider one starts 4 pixels in and scrolls.
        int x0 = row.length * Level.PIECE <= Screen.width ? (Screen.width - row.length * Level.PIECE) / 2 : 4 - this.scrollX;
        for (int i = 0; i < count; i++) {
            int x = x0 + i * Level.PIECE;
            g.setColor(solved ? 0x405060 : Level.colours[row[i] % Level.colours.length]);
            g.fillRect(x + 1, y, Level.PIECE - 2, Level.PIECE_H);
            // Labels are value + 1, so a row reads 1 to n.
            Screen.titleFont.drawString(g, String.valueOf(row[i] + 1), x + Level.PIECE / 2, y + (Level.PIECE_H - Screen.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            // Page highlights outline the pieces at the listed indices, and never during a round.
            if (Level.mode != 2 && Level.highlight != null) {
                for (int h = 0; h < Level.highlight.length; h++) {
                    if (Level.highlight[h] == i) {
                        g.drawRect(x + 2, y + 1, Level.PIECE - 5, Level.PIECE_H - 3);
                    }
                }
            }
        }
        if (showCursor) {
            g.setColor(0xFFFFFF);
            g.drawRect(x0 + Level.cursor * Level.PIECE - 1, y - 3, 2 * Level.PIECE + 1, Level.PIECE_H + 5);
        }
        // The help outline is drawn only on the current row while a round runs.
        if (this.state == 1 && r == Level.attemptIndex && Level.mode == 2) {
            g.setColor(0xFFE040);
            g.drawRect(x0 - 3, y - 5, row.length * Level.PIECE + 5, Level.PIECE_H + 9);
        }
    }

    private static int top() {
        return 2 * Screen.rowHeight() + 6;
    }

    private static void swap(int[] row, int i) {
        int piece = row[i];
        row[i] = row[i + 1];
        row[i + 1] = piece;
    }

    private static boolean sorted(int[] row) {
        return Level.firstInversion(row) < 0;
    }

    /**
     * The first position whose piece is greater than the next one, -1 when the row is sorted.
     */
    private static int firstInversion(int[] row) {
        for (int i = 0; i < row.length - 1; i++) {
            if (row[i] > row[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Solved rows; with unaided set, only those solved without a hint move.
     */
    public int countSolved(boolean unaided) {
        int n = 0;
        for (int r = 0; r < 5; r++) {
            if (Level.attempts[r].stage == 1 && (!unaided || Level.attempts[r].hintsUsed == 0)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Challenge n's goal: 2 + n / 8 rows solved, one more row for each group of eight.
     */
    public boolean isAvailable(int levelNumber) {
        return this.countSolved(false) >= 2 + levelNumber / 8;
    }

    /**
     * Side 0 makes one correct swap on the current row, side 1 sorts it. The moves wait in
     * Level.attempt until the row is solved.
     */
    public void select(int side) {
        int[] row = Level.rows[Level.attemptIndex];
        // Side 0 stops after one swap; side 1 repeats until no inversion is left. On a sorted row
        // nothing moves, but the star and the lost perfect mark still apply.
        for (int i = Level.firstInversion(row); i >= 0; i = side == 0 ? -1 : Level.firstInversion(row)) {
            Level.swap(row, i);
            Level.attempt.addMove(i);
        }
        // Bit 0 is set for the left help and bit 1 for the right one.
        GameScreen.stars |= 1 << side;
        Level.perfect = false;
        // The row stays outlined until update sees it sorted.
        this.state = 1;
    }

    /**
     * 100 a solved row, less 25 a hint move and a point a second, not below 0. A new best is kept.
     */
    public static int computeScore() {
        // Pending and applied hint moves both count. Five rows, 2 moves and 83 s give 500 - 50 -
        // 83 = 367.
        int hints = Level.attempt.hintsUsed;
        for (int r = 0; r < 5; r++) {
            hints += Level.attempts[r].hintsUsed;
        }
        int score = Math.max(0, 100 * Level.current.countSolved(false) - 25 * hints - Level.timeMs / 1000);
        // Only a new best rewrites the table, and it writes all 16 entries at once.
        if (score > Level.bests[Level.current.id]) {
            Level.bests[Level.current.id] = score;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                for (int i = 0; i < 16; i++) {
                    out.writeInt(Level.bests[i]);
                }
                Platform.saveData("bests", buffer.toByteArray(), 0);
            } catch (IOException ignored) {
            }
        }
        return score;
    }

    public static String bestText() {
        return String.valueOf(Level.bests[Level.current.id]);
    }

    public static void addTime(int ms) {
        Level.timeMs += ms;
    }

    public static void setActive(boolean active) {
        Level.disabled = !active;
    }

    /**
     * An empty demo row.
     */
    public static void begin() {
        Level.rows[0] = new int[0];
        Level.attemptIndex = 0;
        Level.cursor = 0;
        Level.mode = 0;
        Level.stepMs = 0;
        Level.arrowMode = 0;
        Level.highlight = null;
    }

    public static void setTimer(int stepMs, int delayMs) {
        Level.stepMs = stepMs;
        Level.delayMs = delayMs;
    }

    public static void addPiece(int code) {
        // The demo row grows by one copy per piece.
        int[] row = new int[Level.rows[0].length + 1];
        System.arraycopy(Level.rows[0], 0, row, 0, row.length - 1);
        row[row.length - 1] = code;
        Level.rows[0] = row;
    }

    /**
     * The demo pieces appear one every stepMs after delayMs; Screen is busy until the last.
     */
    public static void commit() {
        Level.appearMs = 0;
        // Delay 500, step 200 and four pieces keep Screen busy for 1300 ms.
        Screen.reset(Level.delayMs + Level.stepMs * Level.rows[0].length);
    }

    /**
     * The demo row is shuffled and takes keys.
     */
    public static void finish() {
        int[] row = Level.rows[0];
        // Pairs are swapped from the end: pieces 0 1 2 3 4 become 0 2 1 4 3. A row of 0 or 1
        // pieces is left as it is.
        for (int i = row.length - 1; i > 0; i -= 2) {
            Level.swap(row, i - 1);
        }
        Level.cursor = 0;
        Level.mode = 1;
    }

    public void setPageData(int mask, byte[] extra) {
        Level.arrowMode = mask;
        Level.highlight = extra;
    }

    /**
     * A page with a panel puts it under the demo row. The demo row needs nothing from mode (0 try
     * it, 1 demo pieces, 2 text): commit and finish have set it up. Until stop(), the demo runs and
     * nothing is saved.
     */
    public void setPage(Menu menu, int mode) {
        // Screen.height puts the panel just below the screen.
        Level.panelY = menu != null ? 6 : Screen.height;
        Level.disabled = true;
    }

    /**
     * Each row's stage and pieces, the current row and the clock.
     */
    public void writeHead(DataOutputStream out) throws IOException {
        // One byte per piece, so the layout depends on this level's length: length 4 gives 5 × 5 +
        // 1 + 4 = 30 bytes.
        for (int r = 0; r < 5; r++) {
            out.writeByte(Level.attempts[r].stage);
            for (int i = 0; i < this.length; i++) {
                out.writeByte(Level.rows[r][i]);
            }
        }
        out.writeByte(Level.attemptIndex);
        out.writeInt(Level.timeMs);
    }

    public void readHead(DataInputStream in) throws IOException {
        // This reads into the existing rows, which must already have this level's length, as they
        // do after start().
        for (int r = 0; r < 5; r++) {
            Level.attempts[r].setKind(in.readByte());
            for (int i = 0; i < this.length; i++) {
                Level.rows[r][i] = in.readByte();
            }
        }
        Level.attemptIndex = in.readByte();
        Level.timeMs = in.readInt();
    }

    /**
     * The cursor, perfect, the clock's start and the pending hint moves.
     */
    public void writeTail(DataOutputStream out) throws IOException {
        out.writeByte(Level.cursor);
        out.writeBoolean(Level.perfect);
        out.writeBoolean(Level.timerHidden);
        int[] moves = Level.attempt.moves();
        out.writeByte(moves.length);
        for (int i = 0; i < moves.length; i++) {
            out.writeByte(moves[i]);
        }
    }

    public void readTail(DataInputStream in) throws IOException {
        Level.cursor = in.readByte();
        Level.perfect = in.readBoolean();
        Level.timerHidden = in.readBoolean();
        // A fresh Attempt replaces any pending moves.
        Level.attempt = new Attempt();
        for (int n = in.readByte(); n > 0; n--) {
            Level.attempt.addMove(in.readByte());
        }
    }

    public void restoreAttempts(int[] ids, Attempt[] stored) {
        // ids[i] is a row from 0 to 4, and stored is read in step with it.
        for (int i = 0; i < ids.length; i++) {
            Level.attempts[ids[i]] = stored[i];
        }
    }
}
