/*
 * Drives battles through Game in two ways: whole runs in the headless host, steered by keys and
 * waitFor, and direct calls on a BattleState from Game.battle, which has no game loop. In the
 * direct tests, BattleState.currentState is static and shared, so each test sets the phase before
 * calling the track and answer code. Track times are whole or half multiples of beatDuration, so
 * the expected numbers hold whatever the battle's tempo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

	@Test
	public void aWholeBattleEndsOnTheResultPageWithTheAnswersGiven() throws Exception {
		Game game = Game.start(5);
		// Key -6 moves on from phase 1, where Game.start leaves the host, and begins the battle.
		game.key(-6);
		// Round 0 is answered rightly and round 1 wrongly, because play picks right[state.round].
		game.play(new boolean[] {true, false});
		BattleState state = game.state;

		assertTrue(game.waitFor((byte) 10, 1000));
		assertTrue(state.resultDrawn);
		// Two rounds of six choices give 12; all six right answers of round 0 in a row give the
		// combo count of 6.
		assertEquals(12, state.getMaxScore(false));
		assertEquals(6, state.hitCount);
		assertEquals(6, state.missCount);
		assertEquals(0, state.goodCount);
		assertEquals(6, state.maxComboCount);
		assertEquals(4, state.medalCount);
		// 6 hits out of 12 fall in rank 3 of the table tested below.
		assertEquals(3, state.getRank());
		assertEquals(BattleOutcome.LOST, state.outcome);
		game.stop();
	}

	@Test
	public void anyKeyLeavesTheResultAndTheRightSoftKeyEndsTheGame() throws Exception {
		Game game = Game.start(2);
		game.state.setPhase((byte) 10);
		// The sleep gives the loop time to draw the result page before the key arrives.
		Thread.sleep(100);
		game.key(-6);
		assertTrue(game.waitFor((byte) 9, 1000));
		game.key(-7);
		assertFalse(game.screen.running);
	}

	@Test
	public void cursorPacksXAboveBit16AndItsBounceBelow() throws Exception {
		BattleState state = Game.battle(1);
		char[] text = state.lineText[0];
		int toMark = ((BitmapFont) state.textFont.data).stringWidth(text, 0, 6);

		// At time 200 the cursor is at the start with no bounce; at 250 it has moved half the
		// width of the first six characters, and the low half reads 11.
		long start = state.computeCursor(text, 100, 200L, 0, 6, 0, 11, false);
		assertEquals(0, start >> 16);
		assertEquals(0, start & 0xffff);
		long middle = state.computeCursor(text, 100, 250L, 0, 6, 0, 11, false);
		assertEquals(toMark / 2, middle >> 16);
		assertEquals(11, middle & 0xffff);
		// The last argument set to true zeroes the bounce half.
		assertEquals(0, state.computeCursor(text, 100, 250L, 0, 6, 0, 11, true) & 0xffff);
	}

	@Test
	public void theTrackMovesMarkByMarkScrollsLinesAndEndsStages() throws Exception {
		BattleState state = Game.battle(1);
		state.setPhase((byte) 6);
		BattleState.currentState = 2;
		int beat = state.beatDuration;

		state.updateTrack(4L * beat, (byte) 0, beat, 0);
		assertEquals(18, state.textPosition);
		assertEquals(1, state.currentLine);
		state.updateTrack(5L * beat + beat / 2, (byte) 0, beat, 18);
		assertEquals(50, state.scrollProgress);
		state.updateTrack(6L * beat, (byte) 0, beat, state.textPosition);
		assertEquals(29, state.textPosition);
		assertEquals(3, state.currentLine);
		assertEquals(1, state.scrollProgress);

		// Reaching 13 beats leaves the stage unchanged; only advance moves it on and resets the
		// elapsed time.
		state.updateTrack(13L * beat, (byte) 0, beat, state.textPosition);
		assertEquals(0, state.stage);
		state.advance(0L);
		assertEquals(1, state.stage);
		assertEquals(0L, state.elapsed);
		assertEquals(-1, state.getTargetIndex(state.lineText[1].length));
	}

	@Test
	public void answersScoreByResultAndOnlyInsideTheWindow() throws Exception {
		BattleState state = Game.battle(1);
		state.round = 1;
		state.setPhase((byte) 6);
		BattleState.currentState = 2;
		int beat = state.beatDuration;

		// No choice is open yet, so this answer records no time.
		state.answer((short) 2);
		assertEquals(-1L, state.answerTime);

		// stage 0 judges the direction: right, then wrong
		state.updateTrack(2L * beat, (byte) 0, beat, 0);
		// answer reads elapsed, so elapsed is set to the track time.
		state.elapsed = 2L * beat;
		state.answer(state.expectedChoice);
		assertEquals(1, state.combo);
		assertEquals(1, state.hitCount);
		assertTrue(state.answered);
		// the combo level stops at 3, the multiplier the digit sheet can show
		for (int i = 0; i < 4; i++) {
			// Rewinding to time 0 and running to beat 2 again reopens the choice, so each pass
			// adds one right answer: 1 plus 4 gives the best combo of 5.
			state.updateTrack(0L, (byte) 0, beat, -1);
			state.updateTrack(2L * beat, (byte) 0, beat, 0);
			state.answer(state.expectedChoice);
		}
		assertEquals(3, state.combo);
		assertEquals(5, state.maxComboCount);
		state.updateTrack(5L * beat, (byte) 0, beat, state.textPosition);
		// The key is 8 when 2 is expected and 2 otherwise, so it is always wrong.
		state.answer((short) (state.expectedChoice == 2 ? 8 : 2));
		assertEquals(0, state.combo);
		assertEquals(1, state.missCount);
		assertFalse(state.answered);

		// a card stage of an odd round: the partly right card keeps the combo
		state.combo = 2;
		state.stage = 1;
		assertEquals(3, state.getChoiceResult((byte) 1, (short) 2, false));
		assertEquals(2, state.getChoiceResult((byte) 1, (short) 8, false));
		assertEquals(1, state.getChoiceResult((byte) 1, (short) 8, true));
		state.updateTrack(0L, (byte) 1, beat, -1);
		state.updateTrack(7L * beat, (byte) 1, beat, state.textPosition);
		state.answer((short) 8);
		assertEquals(1, state.goodCount);
		assertEquals(2, state.combo);
	}

	@Test
	public void wrongAnswersGreyCardsOnlyInBattleType1() throws Exception {
		// battle takes the values 1 and then 4; five wrong answers grey 3 cards in battle 1 and
		// none in battle 4.
		for (int battle = 1; battle <= 4; battle += 3) {
			BattleState state = Game.battle(battle);
			state.setPhase((byte) 6);
			BattleState.currentState = 2;
			for (int i = 0; i < 5; i++) {
				state.updateTrack(0L, (byte) 0, state.beatDuration, -1);
				state.updateTrack(2L * state.beatDuration, (byte) 0, state.beatDuration, 0);
				state.answer((short) (state.expectedChoice == 2 ? 8 : 2));
			}
			assertEquals(battle == 1 ? 3 : 0, state.greyedCount);
		}
	}

	@Test
	public void theHandOverDrawsTheEffectActorsOfEachBattleType() throws Exception {
		// battle type, x inside the actor, its colour
		int[][] effects = {{2, 120, 0xc8a03c}, {3, 150, 0x5ac8c8}, {4, 25, 0x50c878},
				{5, 170, 0x5ac8c8}, {6, 90, 0xc8a03c}, {7, 20, 0x5078dc}};
		for (int i = 0; i < effects.length; i++) {
			BattleState state = Game.battle(effects[i][0]);
			state.prepareEnding((byte) 0);
			state.setPhase((byte) 6);
			state.elapsed = state.stageEnd;
			BattleState.currentState = 3;
			// The back buffer is cleared to black, so the pixel read afterwards can only be the
			// effect colour.
			GameScreen.getBackBuffer().setColor(0);
			GameScreen.getBackBuffer().fillRect(0, 0, 240, 320);
			Gfx.setGraphics(GameScreen.frame.getGraphics());
			// With elapsed at stageEnd in phase 3, the frame draws the hand-over and puts the
			// phase back to 2.
			BattleRenderer.renderFrame();

			assertEquals(2, BattleState.currentState);
			int[] rgb = new int[1];
			GameScreen.frame.getRGB(rgb, 0, 1, effects[i][1], 250, 1, 1);
			assertEquals(effects[i][2], rgb[0] & 0xffffff);
		}
		// types 5 and 6 draw effectActorIndex - 1 too: with index 0 there is no such actor
		assertFalse(BattleRenderer.drawActor(GameScreen.frame.getGraphics(), 100, -1));
	}

	@Test
	public void rankFollowsTheShareOfRightAnswers() throws Exception {
		BattleState state = Game.battle(1);
		// With 12 choices, 11 right gives rank 1, 10 and 9 give 2, 8 and 6 give 3, 5 and 4 give 4,
		// and 3 gives 5.
		int[] hits = {11, 10, 9, 8, 6, 5, 4, 3};
		int[] ranks = {1, 2, 2, 3, 3, 4, 4, 5};
		for (int i = 0; i < hits.length; i++) {
			state.hitCount = hits[i];
			assertEquals(ranks[i], state.getRank());
		}
	}
}
