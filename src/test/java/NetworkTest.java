/*
 * Drives a networked battle end to end, and checks how an answer is scored in network play. The
 * first test runs the hand's play on its own thread so that the main thread can watch the states
 * change while the other phone takes its turn. The second test sets the static battle fields
 * directly before building a track and answering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkTest {

	@Test
	public void theHandOverWaitsForTheOtherPhoneWhichPlaysTheOddRound() throws Exception {
		Game game = Game.start(9);
		game.key(-6);
		assertTrue(game.waitFor((byte) 8, 1000));
		assertFalse(BattleState.networkMode);
		assertTrue(game.waitFor((byte) 0, 2000));
		assertTrue(BattleState.networkMode);
		assertTrue(game.waitFor((byte) 2, 5000));
		assertFalse(BattleState.remoteTurn);

		// play blocks until the hand is finished, so it runs here while the main thread waits for
		// states. An interruption ends the thread quietly.
		Thread hand = new Thread() {
			public void run() {
				try {
					game.play(new boolean[] {true, true});
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		hand.start();
		assertTrue(game.waitFor((byte) 3, 20000));
		assertTrue(game.state.waitingRemote);
		// The other phone finishes its hand-over only 500 ms after the wait began. After 100 ms
		// the battle must therefore still hold state 3.
		Thread.sleep(100);
		assertEquals(3, BattleState.currentState);
		assertTrue(game.waitFor((byte) 2, 1000));
		assertTrue(BattleState.remoteTurn);

		hand.join(30000);
		assertEquals(10, BattleState.currentState);
		assertEquals(6, game.state.getMaxScore(false));
		assertEquals(6, game.state.hitCount);
		assertEquals(0, game.state.missCount);
		game.stop();
	}

	@Test
	public void aPartlyRightCardCountsAsWrongInNetworkPlay() throws Exception {
		BattleState state = Game.battle(9);
		// These fields are static and would carry over from the previous test, so each one is set
		// explicitly.
		BattleState.networkMode = true;
		state.round = 1;
		state.setPhase((byte) 6);
		BattleState.currentState = 2;
		BattleState.remoteTurn = false;
		state.combo = 2;
		state.updateTrack(7L * state.beatDuration, (byte) 1, state.beatDuration, -1);
		state.stage = 1;
		state.updateTrack(0L, (byte) 1, state.beatDuration, -1);
		state.updateTrack(7L * state.beatDuration, (byte) 1, state.beatDuration, -1);
		state.answer((short) 8);
		assertFalse(state.answered);
		assertEquals(0, state.combo);
		assertEquals(1, state.missCount);
	}
}
