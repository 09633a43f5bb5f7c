import static org.junit.Assert.*;
import org.junit.Test;
public class ProbeTest {
	@Test public void probe() throws Exception {
		Game g = Game.start(2);
		assertEquals(1, BattleState.currentState);
		System.out.println("pixel " + Integer.toHexString(g.pixel(50, 100)) + " " + ScreenInfo.width + "x" + ScreenInfo.height);
		g.stop();
		Game g2 = Game.start(7);
		assertEquals(7, g2.state.battleType);
		g2.key(-6);
		assertTrue(g2.waitFor((byte) 2, 3000));
		g2.stop();
	}
}
