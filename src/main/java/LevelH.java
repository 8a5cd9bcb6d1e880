/**
 * Level id 7: rows of 8 pieces, both helps.
 */
public final class LevelH extends Level {

    public LevelH() {
        // Id 7, 8 pieces a row, kind 2, help bits 3.
        super(7, 8, 2, 3);
    }
}
