/*
 * Checks the loading screen's layout and pixels, the popup that freezes the battle clock, and
 * GameScreen's bounded char-array searches. It also covers the clip save stack and the layer
 * flags. Most tests start a game and read pixels back. The drawing and clip tests set Gfx's
 * graphics before calling the helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingScreenShowsTheBattlesBackgroundEmblemAndFrames() throws Exception {
		Game game = Game.start(3);
		BattleState state = game.state;

		// background 3 (200 x 80) centred below the logo, the emblem of type 3 centred on it
		assertEquals(20, state.bgX);
		assertEquals(130, state.bgY);
		assertEquals(0x28643c, game.pixel(state.bgX + 5, state.bgY + 40));
		assertEquals(0xc81e1e, game.pixel(state.bgX + state.bgWidth / 2, state.bgY + state.bgHeight / 2));
		// white edges of the player's frame (top left) and the rival's (bottom right)
		assertEquals(0xffffff, game.pixel(15, 48));
		assertEquals(0xffffff, game.pixel(148, 199));
		// phase 1 draws the soft-key bar
		assertEquals(0, game.pixel(120, 318));
		game.stop();

		// the progress goes to the caller's graphics, which are current again at the end
		game.screen.running = true;
		Graphics screen = GameScreen.frame.getGraphics();
		Gfx.setGraphics(screen);
		BattleRenderer.drawLoadingScreen(Image.createImage(240, 320).getGraphics());
		// This is an identity check: the very same Graphics object must be current again.
		assertTrue(Gfx.getGraphics() == screen);
		game.screen.running = false;
	}

	@Test
	public void popupStopsTheClockUntilAnyKey() throws Exception {
		Game game = Game.start(1);
		game.key(-6);
		assertTrue(game.waitFor((byte) 2, 3000));
		game.key(-6);
		assertTrue(GameScreen.hasPopup());
		// The clock is read while the popup shows. It must not have moved 200 ms later, because
		// the popup stops it.
		long elapsed = game.state.elapsed;
		Thread.sleep(200);
		assertEquals(elapsed, game.state.elapsed);
		assertEquals(0xffffff, game.pixel(30, 130));

		game.key('5');
		assertFalse(GameScreen.hasPopup());
		assertTrue(game.state.elapsed > elapsed);
		assertTrue(game.pixel(30, 130) != 0xffffff);

		// Hiding the screen brings the popup back by itself. The key afterwards dismisses it
		// before the game stops.
		game.screen.hideNotify();
		Thread.sleep(100);
		assertTrue(GameScreen.hasPopup());
		game.key('5');
		game.stop();
	}

	@Test
	public void indexOfAndLastIndexOfKeepToTheirBounds() {
		char[] a = "*ab *c".toCharArray();
		// A start below zero and an end past the array are clamped, as the results for -1 and 9
		// show. lastIndexOf searches down from its first bound to its second, and it clamps 99 to
		// the array's last index.
		assertEquals(0, GameScreen.indexOf(a, '*', -1, 3));
		assertEquals(-1, GameScreen.indexOf(a, '*', 1, 3));
		assertEquals(4, GameScreen.indexOf(a, '*', 1, 4));
		assertEquals(-1, GameScreen.indexOf(a, '*', 0, 0));
		assertEquals(5, GameScreen.indexOf(a, 'c', 5, 9));
		assertEquals(0, GameScreen.lastIndexOf(a, '*', 3, 0));
		assertEquals(-1, GameScreen.lastIndexOf(a, '*', 3, 1));
		assertEquals(4, GameScreen.lastIndexOf(a, '*', 99, 0));
	}

	@Test
	public void clipStackRestoresInOrderAndSurvivesUnbalancedSaves() throws Exception {
		Game.battle(1);
		Graphics g = Image.createImage(240, 320).getGraphics();
		Gfx.setGraphics(g);
		g.setClip(1, 2, 30, 40);
		GameScreen.saveClip();
		g.setClip(5, 6, 70, 80);
		GameScreen.saveClip();
		g.setClip(0, 0, 10, 10);
		// Restores undo saves in reverse order, giving 70 and then 30. A restore with nothing
		// saved leaves the clip at 30.
		GameScreen.restoreClip();
		assertEquals(70, g.getClipWidth());
		GameScreen.restoreClip();
		assertEquals(30, g.getClipWidth());
		GameScreen.restoreClip();
		assertEquals(30, g.getClipWidth());

		// Twenty saves and no restores: the single restore still yields the newest clip, 100 + 19
		// = 119.
		for (int i = 0; i < 20; i++) {
			g.setClip(0, 0, 100 + i, 100);
			GameScreen.saveClip();
		}
		GameScreen.restoreClip();
		assertEquals(119, g.getClipWidth());
	}

	@Test
	public void aFlagLivesInOneLayerOnly() {
		BattleState state = new BattleState();
		BattleRenderer.setState(state);
		BattleRenderer.resetFlags();
		// After a reset, layer 0 holds every bit of Integer.MAX_VALUE and layer 3 holds none.
		assertEquals(Integer.MAX_VALUE, state.flags[0]);
		assertEquals(0, state.flags[3]);

		// setFlag moves bits into the named layer and clears them elsewhere. Moving 256 | 512 to
		// layer 4 therefore empties layer 3 and leaves 768 in layer 4.
		BattleRenderer.setFlag((byte) 3, 256);
		assertEquals(0, state.flags[0] & 256);
		assertEquals(256, state.flags[3]);
		BattleRenderer.setFlag((byte) 4, 256 | 512);
		assertEquals(0, state.flags[3]);
		assertEquals(768, state.flags[4]);
	}
}
