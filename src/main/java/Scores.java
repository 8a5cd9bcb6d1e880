/**
 * Per level id statistics, kept in Game's progress record.
 */
public final class Scores {

    /**
     * Each array has 16 slots, indexed by level id 0 to 15.
     */
    public static int[] totals = new int[16];
    public static int[] plays = new int[16];
    public static int[] solvedCount = new int[16];
    public static int[] timeTotals = new int[16];
    public static int[] starTotals = new int[16];
    public static int[] flawless = new int[16];
    public static int[] wins = new int[16];
}
