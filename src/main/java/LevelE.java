/**
 * Level id 4: rows of 6 pieces, both helps.
 */
public final class LevelE extends Level {

    public LevelE() {
        // Same settings as LevelA, except id 4 and 6 pieces.
        super(4, 6, 2, 3);
    }
}
