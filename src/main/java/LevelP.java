/**
 * Level id 15: rows of 12 pieces, the left help only.
 */
public final class LevelP extends Level {

    public LevelP() {
        // Help bits 1 keep bit 0 only: one correct swap. 12 pieces use all 12 colours.
        super(15, 12, 2, 1);
    }
}
