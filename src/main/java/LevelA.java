/**
 * Level id 0: rows of 4 pieces, both helps.
 */
public final class LevelA extends Level {

    public LevelA() {
        // Arguments: id 0, 4 pieces a row, kind 2, help bits 3.
        super(0, 4, 2, 3);
    }
}
