/**
 * Level id 12: rows of 10 pieces, both helps.
 */
public final class LevelM extends Level {

    public LevelM() {
        // Same settings as LevelL; id 12 gives it its own best slot.
        super(12, 10, 2, 3);
    }
}
