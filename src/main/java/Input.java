/**
 * Key input gate. Game sets locked while it loads and before setupLevel; GameScreen clears it when
 * a state is entered.
 */
public final class Input {

    /**
     * Static, so it is one gate shared by Game and GameScreen.
     */
    public static boolean locked;
}
