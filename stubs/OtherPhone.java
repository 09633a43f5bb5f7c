/**
 * Stand-in for the other phone of a network battle: these machines have no second phone and no
 * link to one. It plays the remote player in the same program. connect() starts the link, which
 * is up half a second later; in the remote player's rounds it answers each choice with the key of
 * the best card the battle offers (or the expected direction), and it answers the hand-over.
 */
final class OtherPhone {

	private static long connectedAt = -1L;

	static void connect() {
		connectedAt = System.currentTimeMillis() + 500L;
	}

	static boolean isConnected() {
		return connectedAt != -1L && System.currentTimeMillis() >= connectedAt;
	}

	/**
	 * The remote player's answer: the key whose result is best in the current stage.
	 */
	static short chooseAnswer(BattleState state) {
		short best = BattleState.KEYS[0];
		for (int slot = 1; slot < BattleState.KEYS.length; slot++) {
			short key = BattleState.KEYS[slot];
			if (state.getChoiceResult(state.stage, key, false) > state.getChoiceResult(state.stage,
					best, false)) {
				best = key;
			}
		}
		return best;
	}

	/**
	 * The remote side has finished its part of the hand-over: a round's turn of its own.
	 */
	static boolean handOver(long waitingSince) {
		return System.currentTimeMillis() - waitingSince >= 500L;
	}
}
