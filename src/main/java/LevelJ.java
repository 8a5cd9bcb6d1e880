/**
 * Level id 9: rows of 9 pieces, both helps.
 */
public final class LevelJ extends Level {

    public LevelJ() {
        // Id 9 with rows of 9; kind 2, with both help bits set.
        super(9, 9, 2, 3);
    }
}
