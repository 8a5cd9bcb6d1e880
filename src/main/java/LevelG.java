/**
 * Level id 6: rows of 7 pieces, both helps.
 */
public final class LevelG extends Level {

    public LevelG() {
        // Same settings as LevelF, with id 6 instead of 5.
        super(6, 7, 2, 3);
    }
}
