/**
 * Level id 2: rows of 5 pieces, the right help only.
 */
public final class LevelC extends Level {

    public LevelC() {
        // Help bits 2 keep bit 1 only: the right help, which sorts the row.
        super(2, 5, 2, 2);
    }
}
