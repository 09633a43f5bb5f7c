import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It reads the battle named by the "Battle" property of the JAD or
 * the manifest (the first battle when there is none) and shows the game screen, whose loop loads
 * and plays it.
 */
public final class BattleMidlet extends MIDlet {

	private GameScreen screen;

	protected void startApp() {
		// startApp runs again when the app resumes. Only the first call reads the battle and
		// builds the screen.
		if (screen == null) {
			ResourceLoader.instance = new ResourceLoader();
			Guide.instance = new Guide();
			String battle = getAppProperty("Battle");
			// A Battle property that is not a number makes parseInt throw.
			BattleState state = BattleState.read(battle == null ? 1 : Integer.parseInt(battle.trim()));
			BattleRenderer.setState(state);
			screen = new GameScreen(this, state);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			// The game loop checks this flag once per frame and stops when it is false.
			screen.running = false;
		}
	}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
