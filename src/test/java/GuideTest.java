/*
 * Runs battle 8 through every guide page. Key '5' turns the pages, and '2', '6' and '4' are the
 * up, right and left keys, as Game.keyCode maps them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuideTest {

	@Test
	public void theGuidedBattleWalksItsPagesThenStartsTheBattle() throws Exception {
		Game game = Game.start(8);
		game.key(-6);
		assertTrue(game.waitFor((byte) 11, 1000));
		assertEquals(1, Guide.instance.getPage());
		game.key('5');
		assertTrue(game.waitFor((byte) 5, 1000));

		// a wrong practice answer restarts the practice, a right one clears it
		int seed = game.state.randomSeed;
		assertFalse(Guide.instance.reseed);
		// Right is wrong here; once the restart has been handled, the seed is unchanged.
		game.key('6');
		Thread.sleep(100);
		assertFalse(Guide.instance.restart);
		assertEquals(seed, game.state.randomSeed);
		game.key('4');
		assertTrue(Guide.instance.showsHint());
		game.key('5');
		assertEquals(3, Guide.instance.getPage());

		// the card practice: the first card is right, and the practice text leaves it seen
		assertEquals(1, game.state.playMode);
		Thread.sleep(200);
		int[] pixel = new int[1];
		GameScreen.frame.getRGB(pixel, 0, 1, 20, 112, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);
		game.key('2');
		game.key('5');
		assertTrue(game.waitFor((byte) 7, 1000));
		Thread.sleep(300);
		// The gauge page raises the gauge one point a frame.
		assertTrue(game.state.gaugeValue > 0);
		game.key('5');
		assertTrue(game.waitFor((byte) 4, 1000));
		game.key('5');

		assertTrue(game.waitFor((byte) 6, 1000));
		assertEquals(0, Guide.instance.getPage());
		assertEquals(0, game.state.round);
		// Starting the battle restores the gauge saved when the guide opened; practice answers
		// count no hits or misses.
		assertEquals(0, game.state.gaugeValue);
		assertEquals(0, game.state.hitCount + game.state.missCount);
		game.stop();
	}
}
