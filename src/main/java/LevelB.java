/**
 * Level id 1: rows of 5 pieces, both helps.
 */
public final class LevelB extends Level {

    public LevelB() {
        // Id 1 with 5 pieces; kind 2 offers helps, and bits 3 allow both.
        super(1, 5, 2, 3);
    }
}
