/**
 * How a battle ended. CLDC has no enums.
 */
public final class BattleOutcome {

	public static final byte NONE = 0;
	public static final byte WON = 1;
	public static final byte LOST = 2;

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private BattleOutcome() {
	}
}
