import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The guide a battle with guide pages runs before the battle itself, one page at a time: a window
 * of text (phase 11), a practice round (phase 5), a page that fills the gauge (phase 7) and the
 * medal window (phase 4). The window's text is drawn by draw(), as the battle's overlay. Outside
 * the guide, stage and round say where the battle is set up.
 */
public final class Guide {

	public static Guide instance;

	boolean finished;
	boolean closed;
	boolean restart;
	boolean needsReset;
	boolean reseed;
	boolean useSmallFont;
	byte stage;
	int round;

	/** The pages: kind (the phase), text id, stage and round. */
	private Vector pages = new Vector();
	/**
	 * 0 means the guide is closed; current() reads pages at page - 1, so it needs a page of 1 or
	 * more.
	 */
	private int page;
	BattleState state;
	private BitmapFont font;
	private boolean solved;
	private int message;
	private int savedGauge;
	private int textHeight;

	void addPage(int[] values) {
		pages.addElement(values);
	}

	boolean hasPages() {
		return !pages.isEmpty();
	}

	/**
	 * The page shown, counted from 1; 0 while the guide is not open.
	 */
	int getPage() {
		return page;
	}

	private int[] current() {
		return (int[]) pages.elementAt(page - 1);
	}

	void open() {
		font = (BitmapFont) state.textFont.data;
		// The gauge page raises the gauge; this value is put back when the battle starts.
		savedGauge = state.gaugeValue;
		page = 1;
		showPage();
	}

	private void showPage() {
		int[] p = current();
		message = p[1];
		solved = false;
		// A practice page hides the window and runs a round set by the page's stage and round,
		// with a fresh seed.
		if (p[0] == 5) {
			stage = (byte) p[2];
			round = p[3];
			reseed = true;
			finished = true;
			closed = true;
			state.expectedChoice = BattleState.KEYS[3];
			state.selectLabels(round);
		} else {
			closed = false;
			state.overlayDirty = true;
		}
		state.setPhase((byte) p[0]);
	}

	/**
	 * A key on a page. On a practice page a direction key answers as in play: right shows the
	 * cleared text and a further key turns the page, wrong restarts the practice. Elsewhere any
	 * key turns the page; after the last one the battle starts.
	 */
	void keyPressed(BattleState state, int code) {
		// This applies only in phase 5, to positive codes, before the practice is solved; once
		// solved, the next key falls through and turns the page.
		if (BattleState.currentState == 5 && code > 0 && !solved) {
			state.selectedChoice = (short) code;
			// Only a fully right answer (3) clears the practice; a partly right one restarts it
			// like a wrong one.
			if (state.getChoiceResult(state.stage, (short) code, false) == 3) {
				solved = true;
				needsReset = true;
				message = 95;
			} else {
				restart = true;
				message = 89;
			}
			// Returning here keeps the answering key from also turning the page.
			return;
		}
		if (page < pages.size()) {
			page++;
			showPage();
			return;
		}
		// After the last page, stage and round go back to 0 so the battle starts from its
		// beginning, and the gauge gets its value from before the guide.
		page = 0;
		stage = 0;
		round = 0;
		state.gaugeValue = savedGauge;
		state.greyedCount = 0;
		state.round = 0;
		state.startBattle();
	}

	/**
	 * The guide's practice round, or in network play the remote player's round: answers are shown
	 * but not counted.
	 */
	boolean isPractice() {
		// && binds tighter than ||, so the network case does not depend on page.
		return page != 0 && BattleState.currentState == 5
				|| BattleState.networkMode && BattleState.remoteTurn;
	}

	boolean showsHint() {
		return page != 0 && BattleState.currentState == 5;
	}

	/**
	 * The gauge page moves the gauge one point a frame up to the battle's goal; true while it
	 * moves.
	 */
	boolean isGaugeChanged() {
		// This moves one point per call and never goes past gaugeMax.
		if (state.gaugeValue < state.gaugeMax) {
			state.gaugeValue++;
			return true;
		}
		return false;
	}

	void setFont(BitmapFont font) {
		this.font = font;
	}

	/**
	 * Clears the practice text drawn on the last frame.
	 */
	void update(Graphics g) {
		// This clears the band at y 144, as tall as the text last drawn; before the first draw
		// textHeight is 0 and nothing is cleared.
		GameScreen.restoreBackground(g, 0, 144, ScreenInfo.width, textHeight, 0, 144);
	}

	/**
	 * The practice page's text beside the cursor, in the cut-scene font when one is given. It sits
	 * in the band between the cards (two rows from y 108) and the HUD strip at y 165.
	 */
	void draw(Graphics g, BitmapFont textFont, BitmapFont cutSceneFont, int x, int y) {
		BitmapFont f = cutSceneFont != null ? cutSceneFont : textFont;
		char[] text = GameScreen.getText(message, state.language).toCharArray();
		int width = f.stringWidth(text, 0, text.length);
		// This keeps a 4 pixel margin on both sides; text wider than width - 8 is pinned at x 4
		// and runs past the right edge.
		x = Math.max(4, Math.min(x, ScreenInfo.width - width - 4));
		f.draw(g, text, 0, text.length, x, 144);
		textHeight = f.height();
	}

	/**
	 * The text of the window page, wrapped at blanks inside the window.
	 */
	void draw() {
		char[] text = GameScreen.getText(message, state.language).toCharArray();
		int y = 30;
		int start = 0;
		int end = 0;
		// i runs up to text.length inclusive, so the end of the text counts as a blank.
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == ' ') {
				// When the run up to this blank is wider than the window (32 pixels each side),
				// the line ends at the previous blank, end. end > start needs at least one word on
				// the line, so a word too wide for the window stays with the next one.
				if (font.stringWidth(text, start, i - start) > ScreenInfo.width - 64 && end > start) {
					font.draw(Gfx.getGraphics(), text, start, end - start, 32, y);
					y += font.height();
					start = end + 1;
				}
				end = i;
			}
		}
		// Whatever is left after the last break is drawn as the last line.
		font.draw(Gfx.getGraphics(), text, start, text.length - start, 32, y);
	}

	/**
	 * The start screen of a network battle: a window with the intro text.
	 */
	void drawStart(Graphics g) {
		drawWindow(g, 24, 22, ScreenInfo.width - 48, 137);
		// The font is set here because open() has not run on this path.
		font = (BitmapFont) state.textFont.data;
		message = 64;
		draw();
	}

	/**
	 * A dark window with a white frame.
	 */
	static void drawWindow(Graphics g, int x, int y, int w, int h) {
		g.setColor(1056816);
		g.fillRect(x, y, w, h);
		g.setColor(16777215);
		// Using w - 1 and h - 1 keeps the frame inside the filled w by h area.
		g.drawRect(x, y, w - 1, h - 1);
	}
}
