/**
 * Level id 13: rows of 11 pieces, both helps.
 */
public final class LevelN extends Level {

    public LevelN() {
        // Id 13 with rows of 11; kind 2, with help bits 3 for both.
        super(13, 11, 2, 3);
    }
}
