/**
 * Level id 3: rows of 6 pieces, no helps.
 */
public final class LevelD extends Level {

    public LevelD() {
        // Kind 1 and help bits 0: this level offers no help.
        super(3, 6, 1, 0);
    }
}
