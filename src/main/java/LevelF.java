/**
 * Level id 5: rows of 7 pieces, both helps.
 */
public final class LevelF extends Level {

    public LevelF() {
        // Id 5 with rows of 7; help bits 3 allow both helps.
        super(5, 7, 2, 3);
    }
}
