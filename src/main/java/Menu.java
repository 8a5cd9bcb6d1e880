import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box: the intro text panel and the dialogs. Items are kept by id and, with the header,
 * word-wrapped to the box's width; UP and DOWN scroll text that does not fit.
 */
public final class Menu {

    private static Image panelImage;
    private static Image buttonImage;
    private static TextRenderer font;
    private static TextRenderer headerFont;
    /**
     * Indexed by item id; ids never added hold null.
     */
    private final Vector items = new Vector();
    /**
     * The wrapped lines, with the header lines first.
     */
    private final Vector lines = new Vector();
    private String header = "";
    private int headerLines;
    private int align;
    private int valign;
    private int border;
    private int columns;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Index of the first visible line; build() sets it back to 0.
     */
    private int top;
    private int time;

    /**
     * The panel image is tiled behind a dialog, the button image blinks on an empty line.
     */
    public static void applyTheme(Image panel, TextRenderer font, TextRenderer headerFont, Image button) {
        Menu.panelImage = panel;
        Menu.font = font;
        Menu.headerFont = headerFont;
        Menu.buttonImage = button;
    }

    /**
     * align 1 centres the lines, valign 2 centres them vertically (1 keeps them at the top),
     * border is the frame's width in pixels.
     */
    public void setLayout(int align, int valign, int border) {
        this.align = align;
        this.valign = valign;
        this.border = border;
    }

    /**
     * The text is inset by this many space widths on each side.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * The box's width and height.
     */
    public void setPosition(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.setPosition(width, height);
    }

    public void setHeader(String text, Sprite icon, int type) {
        this.header = text;
    }

    /**
     * An item with an id already held replaces it.
     */
    public void addItem(int id, int type, String text, Sprite icon, int flags) {
        // setSize pads with null: adding id 3 to an empty box gives four slots, with 0 to 2 null.
        if (this.items.size() <= id) {
            this.items.setSize(id + 1);
        }
        this.items.setElementAt(text, id);
    }

    public void addImageItem(int id, int type, String text, Image[] frames, int flags) {
        this.addItem(id, type, text, null, flags);
    }

    public void addEntry(int code, int slot) {
        Platform.setCommand(code, slot);
    }

    /**
     * Wraps the header and the items to the width; an empty item keeps one line.
     */
    public void build() {
        this.lines.removeAllElements();
        this.top = 0;
        if (this.header.length() > 0) {
            this.wrap(this.header, Menu.headerFont);
        }
        this.headerLines = this.lines.size();
        for (int i = 0; i < this.items.size(); i++) {
            // Null slots give no line; an empty string still gives one empty line, where the
            // button blinks.
            if (this.items.elementAt(i) != null) {
                this.wrap((String) this.items.elementAt(i), Menu.font);
            }
        }
    }

    private int inset() {
        return this.columns * Menu.font.stringWidth(" ");
    }

    private void wrap(String text, TextRenderer f) {
        // Width 160, border 2 and inset 12 give 160 - 2 × 14 = 132 pixels for text.
        int w = this.width - 2 * (this.border + this.inset());
        String line = "";
        int start = 0;
        do {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A word only breaks after a line already has text, so one word wider than w stays on
            // its own line.
            if (line.length() > 0 && f.stringWidth(longer) > w) {
                this.lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            // The space is skipped. Two spaces in a row give an empty word, so both spaces stay in
            // the line.
            start = end + 1;
        } while (start < text.length());
        // The last line is always added, so every text gives at least one line.
        this.lines.addElement(line);
    }

    /**
     * Lays the text out for width and returns the height it needs, at most maxHeight.
     */
    public int measure(int width, int maxHeight) {
        this.width = width;
        this.build();
        // Five lines of height 12 with border 2 give 60 + 2 × (2 + 6) = 76.
        return Math.min(maxHeight, this.lines.size() * Menu.font.getHeight() + 2 * (this.border + Menu.font.getHeight() / 2));
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void update(int dt) {
        this.time += dt;
    }

    public void handleKey(int keyCode, int eventType) {
        if (eventType == 1) {
            return;
        }
        int key = Platform.mapKey(keyCode);
        // 50 and 56 are the codes of '2' and '8'.
        if (key == 50 && this.top > 0) {
            this.top--;
        } else if (key == 56 && this.top + this.visibleLines() < this.lines.size()) {
            this.top++;
        }
    }

    private int visibleLines() {
        // Counted with the body font, header lines included.
        return (this.height - 2 * this.border) / Menu.font.getHeight();
    }

    /**
     * Draws the visible lines inside a box of this size whose top-left corner is (x, y).
     */
    public void paintAt(Graphics g, int x, int y) {
        int lineH = Menu.font.getHeight();
        int count = Math.min(this.visibleLines(), this.lines.size() - this.top);
        int ty = y + this.border;
        if (this.valign == 2) {
            // Centred on the lines actually drawn, with the border left out.
            ty = y + (this.height - count * lineH) / 2;
        }
        for (int i = this.top; i < this.top + count; i++) {
            String line = (String) this.lines.elementAt(i);
            TextRenderer f = i < this.headerLines ? Menu.headerFont : Menu.font;
            int tx = x + this.border + this.inset();
            if (this.align == 1) {
                // Centring ignores the inset; each line is centred on its own width.
                tx = x + (this.width - f.stringWidth(line)) / 2;
            }
            // Blinks on a 400 ms cycle: shown for 400 ms, then hidden for 400 ms.
            if (line.length() == 0 && this.time / 400 % 2 == 0) {
                g.drawImage(Menu.buttonImage, x + this.width / 2, ty + lineH / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            f.drawString(g, line, tx, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }
    }

    /**
     * The dialog: tiled panel image, frame and text.
     */
    public void paint(Graphics g) {
        // The clip cuts the last tiles at the box's edge; the clip is reset to the full screen
        // afterwards.
        g.setClip(this.x, this.y, this.width, this.height);
        for (int ty = this.y; ty < this.y + this.height; ty += Menu.panelImage.getHeight()) {
            for (int tx = this.x; tx < this.x + this.width; tx += Menu.panelImage.getWidth()) {
                g.drawImage(Menu.panelImage, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0xC0C0C0);
        // The frame is drawn as nested 1-pixel rectangles, stepping inward.
        for (int i = 0; i < this.border; i++) {
            g.drawRect(this.x + i, this.y + i, this.width - 1 - 2 * i, this.height - 1 - 2 * i);
        }
        this.paintAt(g, this.x, this.y);
    }

    public void close() {
        // Header, layout and size are kept; only the text is removed.
        this.items.removeAllElements();
        this.lines.removeAllElements();
    }
}
