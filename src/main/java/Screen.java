import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static layout and drawing shared by GameScreen and Level: sizes, the busy timer, the blinking side
 * marker, bands, tile bars and text.
 */
public final class Screen {

    public static int width;
    public static int height;
    public static final int tileSize = 16;
    public static TextRenderer titleFont;
    public static Image keyIcon;
    public static Image arrowIcon;
    /**
     * Set while Platform is hidden.
     */
    static boolean paused;
    private static int busyTime;
    private static int side;
    private static int fxTime;
    private static final int BACKGROUND = 0x102030;
    private static final int BAR = 0x203858;
    private static final int BAND = 0x405878;
    private static final int TILE = 0x284870;
    private static final int TILE_EDGE = 0x183050;
    /**
     * Group A to D colours behind the key icon, also the side marker's colours.
     */
    private static final int[] groupColours = {0xE0C040, 0x60C060, 0x6090E0, 0xD06060};

    /**
     * Stage 0 takes the sizes and fonts, stage 1 Screen's own images.
     */
    public static void setLoadStep(int stage) {
        // Stage 0 must run after Platform is built, since it reads the screen size from it.
        if (stage == 0) {
            Screen.width = Platform.screenWidth();
            Screen.height = Platform.screenHeight();
            Screen.titleFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        } else if (stage == 1) {
            Screen.keyIcon = Resources.loadImage(0x150010, true);
            Screen.arrowIcon = Resources.loadImage(0x150011, true);
        }
    }

    public static void init() {
        Screen.busyTime = 0;
        Screen.fxTime = 0;
    }

    /**
     * One text row: the font height and a margin.
     */
    public static int rowHeight() {
        return Platform.fontHeight() + 5;
    }

    /**
     * speed px/s over dt ms, in 8.8 fixed point.
     */
    public static int rate(int speed, int dt) {
        // speed * dt is taken before the shift and must stay under 2^23 to avoid overflow.
        // Example: 64 px/s over 20 ms gives (1280 << 8) / 1000 = 327, about 1.28 px.
        return (speed * dt << 8) / 1000;
    }

    public static void reset(int ms) {
        Screen.busyTime = ms;
    }

    public static void advance(int dt) {
        // Clamped at 0, so a long frame leaves no negative time.
        Screen.busyTime = Math.max(0, Screen.busyTime - dt);
    }

    public static boolean isBusy() {
        return Screen.busyTime > 0;
    }

    public static boolean isPaused() {
        return Screen.paused;
    }

    public static void setSide(int s) {
        Screen.side = s;
        // Restarting fxTime makes the new side's marker show at once, since the first 300 ms are
        // visible.
        Screen.fxTime = 0;
    }

    public static void advanceFx(int dt) {
        Screen.fxTime += dt;
    }

    /**
     * The marker under the selected side's bar, whose bottom centre is (x, y): on for 300 ms and
     * off for 300 ms.
     */
    public static void drawLabel(Graphics g, int x, int y) {
        if (Screen.fxTime / 300 % 2 == 0) {
            // side must be 0 to 3 to index the colours.
            g.setColor(Screen.groupColours[Screen.side]);
            // The triangle is 16 px wide and 8 px high, with its tip 3 px below (x, y).
            g.fillTriangle(x, y + 3, x - 8, y + 11, x + 8, y + 11);
        }
    }

    public static int textWidth(String s) {
        return Game.textRenderer.stringWidth(s);
    }

    public static int centerX(String s) {
        return (Screen.width - Screen.textWidth(s)) / 2;
    }

    /**
     * Text in a row whose top is y.
     */
    public static void drawText(Graphics g, String s, int x, int y) {
        // Centres the text vertically. The row is 5 px taller than the font, so text sits 2 px
        // down.
        Game.textRenderer.drawString(g, s, x, y + (Screen.rowHeight() - Platform.fontHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The clock, m:ss, at the right of the row above the board; it moves with the board.
     */
    public static void drawStatus(Graphics g, int scrollY, int timeMs) {
        int seconds = timeMs / 1000;
        // Example: 65000 ms gives "1:05". Seconds under 10 get a leading zero.
        String clock = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        // Drawn in row 1, moved up by scrollY.
        Screen.drawText(g, clock, Screen.width - Screen.textWidth(clock) - 4, Screen.rowHeight() - scrollY);
    }

    /**
     * One row of tiles, tileSize high, from x over w pixels.
     */
    public static void drawTiles(Graphics g, int x, int y, int w) {
        g.setColor(Screen.TILE);
        g.fillRect(x, y, w, Screen.tileSize);
        g.setColor(Screen.TILE_EDGE);
        // Whole tiles are outlined, so when w is not a multiple of 16 the last outline reaches
        // past x + w.
        for (int tx = x; tx < x + w; tx += Screen.tileSize) {
            g.drawRect(tx, y, Screen.tileSize - 1, Screen.tileSize - 1);
        }
    }

    public static void fillBar(Graphics g, int x, int y, int h) {
        g.setColor(Screen.BAR);
        g.fillRect(x, y, Screen.width - x, h);
    }

    public static void drawBand(Graphics g, int y) {
        g.setColor(Screen.BAND);
        g.fillRect(0, y, Screen.width, Screen.rowHeight());
    }

    public static void drawWalls(Graphics g, int y, int h) {
        // Rows are whole tiles, so the last row can reach below y + h.
        for (int ty = y; ty < y + h; ty += Screen.tileSize) {
            Screen.drawTiles(g, 0, ty, Screen.width);
        }
    }

    public static void clearBackground(Graphics g) {
        g.setColor(Screen.BACKGROUND);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * The top of text row n.
     */
    public static int posY(int row) {
        return row * Screen.rowHeight();
    }

    /**
     * dir 1 points back (left), 0 forward (right).
     */
    public static void drawArrow(Graphics g, int x, int y, byte dir) {
        int w = Screen.arrowIcon.getWidth();
        int h = Screen.arrowIcon.getHeight();
        g.drawImage(Screen.arrowIcon, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(Screen.BACKGROUND);
        // The arrow is the background-coloured triangle cut into the icon. Any dir other than 1
        // points right.
        if (dir == 1) {
            g.fillTriangle(x + 1, y + h / 2, x + w - 1, y + 1, x + w - 1, y + h - 1);
        } else {
            g.fillTriangle(x + w - 1, y + h / 2, x + 1, y + 1, x + 1, y + h - 1);
        }
    }

    public static void drawIconA(Graphics g, int x, int y) {
        Screen.drawIcon(g, x, y, 0);
    }

    public static void drawIconB(Graphics g, int x, int y) {
        Screen.drawIcon(g, x, y, 1);
    }

    public static void drawIconC(Graphics g, int x, int y) {
        Screen.drawIcon(g, x, y, 2);
    }

    public static void drawIconD(Graphics g, int x, int y) {
        Screen.drawIcon(g, x, y, 3);
    }

    /**
     * The key icon on its group's colour.
     */
    private static void drawIcon(Graphics g, int x, int y, int group) {
        g.setColor(Screen.groupColours[group]);
        // The group colour shows as a 2 px frame round the icon.
        g.fillRect(x - 2, y - 2, Screen.keyIcon.getWidth() + 4, Screen.keyIcon.getHeight() + 4);
        g.drawImage(Screen.keyIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
