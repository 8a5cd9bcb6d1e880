import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen Canvas: it runs the game loop, passes keys on and draws the soft-key labels,
 * since a full-screen Canvas gets no MIDP Commands drawn. Its static helpers serve texts, storage
 * and resources.
 */
public final class Platform extends Canvas implements Runnable {

    /**
     * Set by the constructor. The static size and key helpers need a Platform built first.
     */
    private static Platform instance;
    private static Hashtable texts;
    /**
     * Label of each registered command code.
     */
    private static final Hashtable commands = new Hashtable();
    /**
     * The command on the left (0) and right (1) soft key, -1 for none.
     */
    private static final int[] softKeys = {-1, -1};
    private final Game game;
    Thread loop;

    public Platform(Game game) {
        this.game = game;
        this.setFullScreenMode(true);
        Platform.instance = this;
    }

    public static int screenWidth() {
        return Platform.instance.getWidth();
    }

    public static int screenHeight() {
        return Platform.instance.getHeight();
    }

    public static int fontHeight() {
        return Game.textRenderer.getHeight();
    }

    /**
     * Registers a command code. A null label is read from the text table under the code itself.
     * Type and priority place MIDP Commands; the soft keys drawn here need only the label.
     */
    public static void addCommand(int code, int type, String label, int priority) {
        // Type and priority are not stored. Registering a code again replaces its label.
        Platform.commands.put(new Integer(code), label != null ? label : Platform.text(code));
    }

    /**
     * Slot 0 is the left soft key, any other the right one. Unregistered codes are not placed.
     */
    public static void setCommand(int code, int slot) {
        if (Platform.commands.containsKey(new Integer(code))) {
            Platform.softKeys[slot == 0 ? 0 : 1] = code;
        }
    }

    public static void clearCommands() {
        Platform.softKeys[0] = -1;
        Platform.softKeys[1] = -1;
    }

    /**
     * Texts come from /texts.txt, one "KKKKKK=text" line each with the key in hex. -1 or an unknown
     * key gives "".
     */
    public static String text(int key) {
        // The table is built only on the first call. Entries are added only after the whole file
        // is read, so after a read error it stays empty and every key gives "".
        if (Platform.texts == null) {
            Platform.texts = new Hashtable();
            try {
                InputStream in = Platform.openStream("/texts.txt");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    buffer.write(b);
                }
                in.close();
                // The bytes are decoded as a whole, so multi-byte UTF-8 characters are never
                // split.
                String all = new String(buffer.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    // Only the first '=' on the line splits it, so a text may itself hold '='. A
                    // line with no '=' or with an empty key is skipped. Example: "1A=Hello" is
                    // stored under 0x1A.
                    int eq = all.indexOf('=', start);
                    if (eq > start && eq < end) {
                        // trim also drops the '\r' of CRLF line ends.
                        Platform.texts.put(Integer.valueOf(all.substring(start, eq), 16), all.substring(eq + 1, end).trim());
                    }
                    start = end + 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String text = (String) Platform.texts.get(new Integer(key));
        return text != null ? text : "";
    }

    /**
     * Replaces {0}, {1}... in tpl with the matching args.
     */
    public static String format(String tpl, String[] args) {
        // Only the first {i} of each index is replaced, in index order, so a {1} inside args[0] is
        // itself replaced next. Example: "{0} of {1}" with {"2", "3"} gives "2 of 3".
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            int at = tpl.indexOf(mark);
            if (at >= 0) {
                tpl = tpl.substring(0, at) + args[i] + tpl.substring(at + mark.length());
            }
        }
        return tpl;
    }

    /**
     * Game actions become the digit codes GameScreen tests (UP 50, LEFT 52, FIRE 53, RIGHT 54,
     * DOWN 56); digit keys and any other code stay as they are.
     */
    public static int mapKey(int keyCode) {
        // Digits are checked first, so a digit key that the device also maps to a game action
        // stays a digit.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        switch (Platform.instance.getGameAction(keyCode)) {
            // The returned codes equal Canvas.KEY_NUM2, 4, 5, 6 and 8, so arrows and number pad
            // reach callers as the same codes.
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return keyCode;
        }
    }

    /**
     * Keeps bytes in record slot + 1 of the record store of that name.
     */
    public static void saveData(String name, byte[] data, int slot) {
        try {
            // Creates the store if needed. RMS record ids start at 1, so empty records are added
            // until record slot + 1 exists.
            RecordStore store = RecordStore.openRecordStore(name, true);
            while (store.getNumRecords() <= slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // Save failures are only printed, and the game goes on unsaved.
            e.printStackTrace();
        }
    }

    /**
     * The first record of that store, or null when there is none.
     */
    public static byte[] loadData(String name) {
        try {
            // The store is not created here, so a phone with no store fails and gets null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openStream(String name) {
        InputStream in = Platform.class.getResourceAsStream(name);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * The loop runs until an exit is requested and ticks only while this Canvas is shown.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (!GameScreen.exitRequested) {
            long now = System.currentTimeMillis();
            if (!Screen.isPaused()) {
                // dt is the real time since the last pass. last moves on while paused too, so
                // resuming gives no large jump.
                this.game.frame((int) (now - last));
                this.repaint();
            }
            last = now;
            try {
                // At most about 40 passes a second. An interrupt ends the loop.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        // This holds the same lock as key handling, so no key changes the screen while it is
        // drawn.
        synchronized (this.game.screen) {
            this.game.screen.paint(g);
        }
        int h = Platform.fontHeight();
        // Labels go on after the screen so they stay on top: a black box the width of the text
        // plus 3 px each side, on the bottom edge.
        for (int slot = 0; slot < 2; slot++) {
            String label = (String) Platform.commands.get(new Integer(Platform.softKeys[slot]));
            if (label != null) {
                int w = Game.textRenderer.stringWidth(label) + 6;
                int x = slot == 0 ? 0 : this.getWidth() - w;
                g.setColor(0x000000);
                g.fillRect(x, this.getHeight() - h, w, h);
                Game.textRenderer.drawString(g, label, x + 3, this.getHeight() - h, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        this.key(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        this.key(keyCode, 1);
    }

    protected void keyRepeated(int keyCode) {
        this.key(keyCode, 2);
    }

    /**
     * A soft key whose slot holds a command sends that command (event type 3) when pressed.
     */
    private void key(int keyCode, int type) {
        synchronized (this.game.screen) {
            // While locked, every key is dropped, soft keys included.
            if (Input.locked) {
                return;
            }
            // -6 and -7 are read as the left and right soft keys.
            int slot = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
            // When a slot holds a command, that soft key's release and repeat are swallowed. With
            // no command, the soft key goes on as an ordinary key.
            if (slot >= 0 && Platform.softKeys[slot] != -1) {
                if (type == 0) {
                    this.game.screen.handleKey(Platform.softKeys[slot], 3);
                }
            } else {
                this.game.screen.handleKey(keyCode, type);
            }
        }
    }

    protected void showNotify() {
        Screen.paused = false;
        // The loop thread starts only once. Later shows only unpause, and a loop that has ended is
        // not started again.
        if (this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    protected void hideNotify() {
        Screen.paused = true;
    }
}
