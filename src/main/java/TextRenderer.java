import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in one MIDP font, in white: the drawing before it leaves any colour set.
 */
public final class TextRenderer {

    private final Font font;

    public TextRenderer(Font font) {
        this.font = font;
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    /**
     * The baseline's distance from the top.
     */
    public int getAscent() {
        return this.font.getBaselinePosition();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Font and white are set on every call, so afterwards the caller's colour is gone and must
        // be set again.
        g.setFont(this.font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }
}
