import java.io.DataInputStream;
import java.io.IOException;

/**
 * One intro page. Byte format, in DataInputStream's order: kind (byte: 1 text, 2 demo pieces,
 * 3 try it), trigger (int: text key of the panel text, -1 for no panel), counted (boolean),
 * arrowMask (byte), an extra count (byte) and that many bytes (the demo pieces to highlight), a
 * piece count (byte) and that many piece bytes.
 */
public final class Page {

    public final int kind;
    public final int trigger;
    public final String title;
    public final boolean counted;
    public final int arrowMask;
    /**
     * null when the page has none.
     */
    public final byte[] extra;
    public final int[] pieces;

    /**
     * Fields are read in the order the class comment lists. Each count is a signed byte, so counts
     * run 0 to 127.
     */
    public Page(DataInputStream in) throws IOException {
        this.kind = in.readByte();
        this.trigger = in.readInt();
        // A trigger of -1 or an unknown key gives an empty title.
        this.title = Platform.text(this.trigger);
        this.counted = in.readBoolean();
        this.arrowMask = in.readByte();
        byte[] extra = new byte[in.readByte()];
        in.readFully(extra);
        this.extra = extra.length == 0 ? null : extra;
        this.pieces = new int[in.readByte()];
        for (int i = 0; i < this.pieces.length; i++) {
            // Piece values are signed, so bytes 0x80 to 0xFF read as -128 to -1.
            this.pieces[i] = in.readByte();
        }
    }
}
