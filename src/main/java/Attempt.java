/**
 * The hint moves made on one row: each move is the position of a swap of two neighbours.
 * hintsUsed is always the number of moves held.
 */
public final class Attempt {

    public int hintsUsed;
    /**
     * 1 once the row is solved.
     */
    public int stage;
    private byte[] list = new byte[8];

    public void setKind(int stage) {
        this.stage = stage;
    }

    public void addMove(int move) {
        if (this.hintsUsed == this.list.length) {
            // Capacity doubles (8, 16, 32...), and only the moves held so far are copied.
            byte[] grown = new byte[this.list.length * 2];
            System.arraycopy(this.list, 0, grown, 0, this.hintsUsed);
            this.list = grown;
        }
        // A move is kept as a byte, so a position must fit in -128 to 127.
        this.list[this.hintsUsed++] = (byte) move;
    }

    public int[] moves() {
        int[] moves = new int[this.hintsUsed];
        for (int i = 0; i < moves.length; i++) {
            moves[i] = this.list[i];
        }
        return moves;
    }

    /**
     * Moves the first n moves onto target and empties this one.
     */
    public void apply(Attempt target, int n) {
        for (int i = 0; i < n; i++) {
            target.addMove(this.list[i]);
        }
        // Only the count is reset; the array is kept and reused.
        this.hintsUsed = 0;
    }
}
