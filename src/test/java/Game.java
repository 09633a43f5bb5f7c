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
		// The jad names the MIDlet class and the battle to load.
		writer.write("MIDlet-1: Battle,,BattleMidlet\nBattle: " + battle + "\n");
		writer.close();
		// Setting -1 keeps waitFor from matching a phase left over from an earlier game.
		BattleState.currentState = -1;
		// The system class loader lets the test see the same static fields as the game.
		Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system",
				"BattleMidlet", "--propertiesjad", jad.getPath()});
		// The result is not checked; after 10 s the game's fields are read as they are.
		waitFor((byte) 1, 10000);
		midlet = (BattleMidlet) MIDletBridge.getCurrentMIDlet();
		screen = GameScreen.current;
		state = GameScreen.state;
	}

	static Game start(int battle) throws Exception {
		return new Game(battle);
	}

	private static boolean hosted;

	/**
	 * A battle read and set up as BattleMidlet and the loading step do, without its game loop.
	 * The host is started once, for the fonts and images.
	 */
	static BattleState battle(int number) throws Exception {
		if (!hosted) {
			// The host starts only once; later battles reuse its fonts and images.
			start(number).stop();
			hosted = true;
		}
		// This gives the stopped loop time to finish its frame.
		Thread.sleep(100);
		Guide.instance = new Guide();
		BattleState state = BattleState.read(number);
		state.loadFonts();
		BattleRenderer.setState(state);
		return state;
	}

	/**
	 * Answers every choice of phase 2 as it opens, rightly in the rounds right names, until the
	 * result page.
	 */
	void play(boolean[] right) throws InterruptedException {
		long opened = -2L;
		long end = System.currentTimeMillis() + 60000L;
		while (BattleState.currentState != 10 && System.currentTimeMillis() < end) {
			// a choice is known by its round, stage and start: the clock starts again each stage
			long choice = (long) (state.round * 4 + state.stage) << 32 | state.choiceStart;
			if (BattleState.currentState == 2 && state.isChoiceActive() && state.answerTime == -1L
					&& choice != opened && !BattleState.remoteTurn) {
				opened = choice;
				// right is indexed by round, so it needs an entry for every round played.
				key(keyCode(right[state.round] ? state.expectedChoice : wrongKey()));
			}
			Thread.sleep(5);
		}
	}

	short wrongKey() {
		for (int slot = 0; slot < 4; slot++) {
			// Result 1 is a wrong answer.
			if (state.getChoiceResult(state.stage, BattleState.KEYS[slot], false) == 1) {
				return BattleState.KEYS[slot];
			}
		}
		// When no key is wrong, 0 goes to keyCode, which gives '4'.
		return 0;
	}

	/** The number key of a slot code: 2, 6, 8 and 4 for up, right, down and left. */
	static int keyCode(int slotCode) {
		// Right (8) maps to '6' and down (4) to '8', as on a phone keypad.
		switch (slotCode) {
		case 2:
			return '2';
		case 8:
			return '6';
		case 4:
			return '8';
		default:
			return '4';
		}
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
		// The extra wait lets the new phase draw its first frame.
		Thread.sleep(100);
		return true;
	}

	void key(int code) throws InterruptedException {
		screen.keyPressed(code);
		// The 60 ms gives the loop time to take the key.
		Thread.sleep(60);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameScreen.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	void stop() throws InterruptedException {
		screen.running = false;
		Thread.sleep(100);
	}
}
