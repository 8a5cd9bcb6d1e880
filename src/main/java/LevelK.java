/**
 * Level id 10: rows of 9 pieces, no helps.
 */
public final class LevelK extends Level {

    public LevelK() {
        // Kind 1 and help bits 0: same size as LevelJ, but no helps.
        super(10, 9, 1, 0);
    }
}
