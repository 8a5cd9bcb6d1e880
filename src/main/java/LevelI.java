/**
 * Level id 8: rows of 8 pieces, both helps.
 */
public final class LevelI extends Level {

    public LevelI() {
        // Same settings as LevelH, kept under id 8 for bests.
        super(8, 8, 2, 3);
    }
}
