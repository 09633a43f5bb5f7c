import java.io.File;
import java.io.FileWriter;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a battle in MicroEmulator's headless host, as the phone starts the game, and drives it.
 */
final class Game {

	final BattleMidlet midlet;
	final GameScreen screen;
	final BattleState state;

	private Game(int battle) throws Exception {
		File jad = File.createTempFile("battle", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-1: Battle,,BattleMidlet\nBattle: " + battle + "\n");
		writer.close();
		BattleState.currentState = -1;
		Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system",
				"BattleMidlet", "--propertiesjad", jad.getPath()});
		waitFor((byte) 1, 10000);
		midlet = (BattleMidlet) MIDletBridge.getCurrentMIDlet();
		screen = GameScreen.current;
		state = GameScreen.state;
	}

	static Game start(int battle) throws Exception {
		return new Game(battle);
	}

	/** Waits until the phase is reached; false after timeout ms. */
	boolean waitFor(byte phase, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (BattleState.currentState != phase) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		Thread.sleep(100);
		return true;
	}

	void key(int code) throws InterruptedException {
		screen.keyPressed(code);
		Thread.sleep(100);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameScreen.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	void stop() {
		screen.running = false;
	}
}
