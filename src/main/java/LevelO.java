/**
 * Level id 14: rows of 11 pieces, the right help only.
 */
public final class LevelO extends Level {

    public LevelO() {
        // Help bits 2 keep bit 1 only: the right help, which sorts.
        super(14, 11, 2, 2);
    }
}
