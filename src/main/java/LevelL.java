/**
 * Level id 11: rows of 10 pieces, both helps.
 */
public final class LevelL extends Level {

    public LevelL() {
        // Id 11, 10 pieces a row, kind 2, help bits 3.
        super(11, 10, 2, 3);
    }
}
