import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its game loop. The loop loads the battle behind the loading screen,
 * then renders one frame every 40 ms into the frame image that paint shows. The battle background
 * is a second image that the renderer restores regions from. Keys are queued by the host's thread
 * and handled by the loop before the frame.
 */
public final class GameScreen extends Canvas implements Runnable {

	/**
	 * Set by setPhase and the key handling. The loop reads it at the start of each frame.
	 */
	static boolean fullRepaint = true;
	static byte fadeState;
	static final byte fadeIn = 1;
	static final byte fadeDone = 2;
	static char[] charBuffer = new char[256];
	static int charCount;
	static int viewWidth;

	private static final int FADE_FRAMES = 8;
	static GameScreen current;
	static BattleState state;
	static Image frame;
	private static Image background;
	private static Graphics backBuffer;
	private static BitmapFont defaultFont;
	private static Hashtable texts;
	private static int[] clips = new int[4 * 8];
	private static int clipDepth;
	private static int loadProgress;
	private static int loadStep;
	private static Resource[] sprites;
	private static int spritesLoaded;
	private static boolean popup;
	private static Image popupSaved;

	private final BattleMidlet midlet;
	volatile boolean running = true;
	private int fadeStep;
	private int[] fadeRow;
	/**
	 * Filled by the host's thread and emptied by the loop. Keys beyond 16 pending ones are
	 * dropped.
	 */
	private final int[] keys = new int[16];
	private int keyCount;

	GameScreen(BattleMidlet midlet, BattleState battle) {
		this.midlet = midlet;
		setFullScreenMode(true);
		ScreenInfo.width = getWidth();
		ScreenInfo.height = getHeight();
		viewWidth = ScreenInfo.width;
		// Screens narrower than 240 use the guide's small font.
		Guide.instance.useSmallFont = ScreenInfo.width < 240;
		state = battle;
		current = this;
		frame = Image.createImage(ScreenInfo.width, ScreenInfo.height);
		fadeRow = new int[ScreenInfo.width];
		defaultFont = (BitmapFont) ((Resource) ResourceLoader.instance.loadFont("fontBattle.fpak",
				16777215, false)).data;
		fullRepaint = true;
		fadeState = 0;
		popup = false;
		loadProgress = -1;
		loadStep = 1;
		sprites = new Resource[18];
		spritesLoaded = 0;
		// Started last, once every static the loop reads is set.
		new Thread(this).start();
	}

	public void run() {
		Graphics graphics = frame.getGraphics();
		Gfx.setGraphics(graphics);
		// load is false when the game ended while loading. The thread then ends without a frame.
		if (!load(graphics)) {
			return;
		}
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			handleKeys(graphics);
			if (!popup) {
				state.advance(now - last);
			}
			// last moves on under the popup too, so the paused time is never added to the clock.
			last = now;
			Gfx.setGraphics(graphics);
			graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
			// Read before rendering: the flush uses the request that stood when this frame began.
			boolean full = fullRepaint;
			BattleRenderer.renderFrame();

			// fadeDone lasts one frame. That frame is still flushed whole, now without darkening.
			if (fadeState == fadeDone) {
				fadeState = 0;
			} else if (fadeState == fadeIn && ++fadeStep >= FADE_FRAMES) {
				fadeState = fadeDone;
				fadeStep = 0;
			}
			flush(full);
			try {
				// Aims at 40 ms per frame but always sleeps at least 5 ms: a frame that took 32 ms
				// sleeps 8.
				Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Shows the loading screen while the fonts, the 18 sprites of the renderer and the effect
	 * actors load, then composes the background and enters phase 1.
	 */
	private boolean load(Graphics graphics) {
		state.loadFonts();
		// The loading screen draws with the text font, so it is set first.
		setFont((BitmapFont) state.textFont.data);
		BattleRenderer.drawLoadingScreen(graphics);
		if (isCancelled()) {
			return false;
		}
		// 100 loads every sprite still missing before they are handed out below.
		showProgress(100);
		// Sprite i is resource 12300 + i (see showProgress).
		BattleRenderer.cursorSprite = sprites[0];
		BattleRenderer.markerSprite = sprites[1];
		BattleRenderer.bannerSprite = sprites[2];
		BattleRenderer.ringSprite = sprites[3];
		BattleRenderer.dotSprite = sprites[4];
		BattleRenderer.skullSprite = sprites[5];
		BattleRenderer.arrowSprite = sprites[6];
		BattleRenderer.barFrameSprite = sprites[7];
		BattleRenderer.digitSprite = sprites[8];
		BattleRenderer.barEdgeSprite = sprites[9];
		BattleRenderer.gaugeSprite = sprites[10];
		BattleRenderer.panelSprite = sprites[11];
		BattleRenderer.pieSprite = sprites[12];
		BattleRenderer.labelSprite = sprites[13];
		BattleRenderer.frameLabelSprite = sprites[14];
		BattleRenderer.calloutSprite = sprites[15];
		BattleRenderer.coinSprite = sprites[16];
		BattleRenderer.medalSprite = sprites[17];
		state.prepareEnding((byte) 0);

		background = Image.createImage(ScreenInfo.width, ScreenInfo.height);
		backBuffer = background.getGraphics();
		backBuffer.setColor(1056816);
		backBuffer.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
		if (state.backgroundId != 0) {
			Image picture = (Image) ((Resource) ResourceLoader.instance.load(
					BattleState.backgroundResourceId(state.backgroundId), (byte) 1, 0)).data;
			// Shift binds looser than minus: (240 - 200) >> 1 = 20. The picture is centred across
			// the screen and within the top 165 rows.
			backBuffer.drawImage(picture, ScreenInfo.width - picture.getWidth() >> 1,
					165 - picture.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		}
		// Phase 1 starts only once the background exists, since restores read from it.
		state.setPhase((byte) 1);
		return true;
	}

	private void flush(boolean full) {
		// A partial repaint leaves out the bottom 8 rows, the soft-key bar.
		if (full || FrameInfo.repaintAll || fadeState != 0) {
			FrameInfo.repaintAll = false;
			repaint();
		} else {
			repaint(0, 0, ScreenInfo.width, ScreenInfo.height - 8);
		}
		// Waits for paint to finish, so the loop never draws into frame while it is being shown.
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);

		// a fade-in darkens the frame less with every step
		if (fadeState == fadeIn) {
			// Step 0 gives 255 (black), step 4 gives 127, and step 7 gives 31.
			int alpha = 255 * (FADE_FRAMES - fadeStep) / FADE_FRAMES;
			for (int x = 0; x < fadeRow.length; x++) {
				fadeRow[x] = alpha << 24;
			}
			// One row of pixels is drawn on every line, so no screen-sized array is needed.
			for (int y = 0; y < ScreenInfo.height; y++) {
				g.drawRGB(fadeRow, 0, fadeRow.length, 0, y, fadeRow.length, 1, true);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Runs on the host's thread, hence the lock shared with handleKeys.
		synchronized (keys) {
			if (keyCount < keys.length) {
				keys[keyCount++] = keyCode;
			}
		}
	}

	/**
	 * The host hid the canvas: the pause popup comes up.
	 */
	protected void hideNotify() {
		popup = true;
	}

	/**
	 * Any key closes the popup. The right soft key ends the game on the end screen, the left one
	 * pauses play; the other keys go to the phases, direction keys as their slot codes.
	 */
	private void handleKeys(Graphics graphics) {
		int[] pending;
		synchronized (keys) {
			// The keys are copied out under the lock and handled after it, so the host's thread is
			// not held up.
			pending = new int[keyCount];
			System.arraycopy(keys, 0, pending, 0, keyCount);
			keyCount = 0;
		}
		for (int i = 0; i < pending.length; i++) {
			int keyCode = pending[i];
			if (popup) {
				// The key that closes the popup does nothing else.
				popup = false;
				if (popupSaved != null) {
					graphics.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
					graphics.drawImage(popupSaved, 0, 0, Graphics.TOP | Graphics.LEFT);
					popupSaved = null;
				}
				fullRepaint = true;
			} else if (keyCode == -7 && BattleState.currentState == 9) {
				running = false;
				midlet.exit();
			} else if (keyCode == -6
					&& (BattleState.currentState == 2 || BattleState.currentState == 6)) {
				popup = true;
			} else {
				// Soft keys pass as their negative codes. Other keys become 2, 8, 4 or 16, or 0
				// when unmapped.
				int code = keyCode == -6 || keyCode == -7 ? keyCode : directionCode(keyCode);
				if (code > 0) {
					ScreenInfo.lastKey = code;
				}
				state.keyPressed(code);
			}
		}
	}

	private int directionCode(int keyCode) {
		switch (keyCode) {
		// The number keys are checked first, then the game actions. The codes match
		// BattleState.KEYS.
		case KEY_NUM2:
			return 2;
		case KEY_NUM6:
			return 8;
		case KEY_NUM8:
			return 4;
		case KEY_NUM4:
			return 16;
		default:
			break;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 2;
		case RIGHT:
			return 8;
		case DOWN:
			return 4;
		case LEFT:
			return 16;
		default:
			return 0;
		}
	}

	static boolean hasPopup() {
		return popup;
	}

	/**
	 * The pause popup over the frame; the frame under it is kept to be put back when it closes.
	 */
	static void drawPopup(Graphics g) {
		// The frame is saved only on the first draw. handleKeys puts it back and clears it.
		if (popupSaved == null) {
			popupSaved = Image.createImage(ScreenInfo.width, ScreenInfo.height);
			popupSaved.getGraphics().drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
		Guide.drawWindow(g, 30, 130, ScreenInfo.width - 60, 40);
		char[] text = getText(1, state.language).toCharArray();
		defaultFont.draw(g, text, 0, text.length,
				ScreenInfo.width - defaultFont.stringWidth(text, 0, text.length) >> 1, 143);
	}

	/**
	 * The soft-key bar: the bottom 8 pixels, whatever the caller's clip, which is kept.
	 */
	static void drawSoftKeys(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The full clip ensures the bar is drawn; the caller's clip is restored afterwards.
		g.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
		g.setColor(0);
		g.fillRect(0, ScreenInfo.height - 8, ScreenInfo.width, 8);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The soft-key labels of the phase, in font, or the default font when it is null, whatever the
	 * caller's clip, which is kept.
	 */
	static void drawSoftKeyLabels(BitmapFont font) {
		if (font == null) {
			font = defaultFont;
		}
		int left = 0;
		int right = 0;
		// Text ids of the labels; 0 means no label on that side.
		switch (BattleState.currentState) {
		case 1:
			left = 2;
			break;
		case 2:
		case 6:
			left = 3;
			break;
		case 4:
		case 5:
		case 7:
		case 10:
		case 11:
			left = 5;
			break;
		case 9:
			right = 4;
			break;
		default:
			break;
		}
		int y = ScreenInfo.height - font.height();
		saveClip();
		Gfx.getGraphics().setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
		if (left != 0) {
			char[] text = getText(left, state.language).toCharArray();
			font.draw(Gfx.getGraphics(), text, 0, text.length, 2, y);
		}
		if (right != 0) {
			char[] text = getText(right, state.language).toCharArray();
			font.draw(Gfx.getGraphics(), text, 0, text.length,
					ScreenInfo.width - 2 - font.stringWidth(text, 0, text.length), y);
		}
		restoreClip();
	}

	/**
	 * The round indicator, "round/rounds", right-aligned right pixels from the edge at y top.
	 */
	static void drawIndicator(byte right, byte top, BitmapFont font) {
		// round is counted from 0, hence the + 1.
		char[] text = new StringBuffer().append(state.round + 1).append('/')
				.append(state.getRoundCount()).toString().toCharArray();
		int width = font.stringWidth(text, 0, text.length);
		int x = ScreenInfo.width - right - width;
		Graphics g = Gfx.getGraphics();
		// The old text is covered with background first, so shorter text leaves no digits behind.
		restoreBackground(g, x, top, width, font.height(), x, top);
		font.draw(g, text, 0, text.length, x, top);
	}

	static void drawBackground(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Copies the background's (srcX, srcY) region of w x h to (x, y), within the current clip.
	 */
	static void restoreBackground(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect narrows the current clip, so the copy stays inside both. The offset puts (srcX,
		// srcY) at (x, y).
		g.clipRect(x, y, w, h);
		g.drawImage(background, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The background's Graphics: what is drawn there stays, and every restore shows it.
	 */
	static Graphics getBackBuffer() {
		return backBuffer;
	}

	/**
	 * Pushes the current clip. The stack holds 8 entries; a push onto a full stack replaces the top
	 * entry.
	 */
	static void saveClip() {
		// On a full stack the top entry is overwritten, so the clip pushed eighth is lost.
		if (clipDepth == clips.length / 4) {
			clipDepth--;
		}
		Graphics g = Gfx.getGraphics();
		int i = clipDepth++ * 4;
		clips[i] = g.getClipX();
		clips[i + 1] = g.getClipY();
		clips[i + 2] = g.getClipWidth();
		clips[i + 3] = g.getClipHeight();
	}

	/**
	 * Pops the clip pushed last; an empty stack leaves the clip as it is.
	 */
	static void restoreClip() {
		if (clipDepth == 0) {
			return;
		}
		int i = --clipDepth * 4;
		Gfx.getGraphics().setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
	}

	/**
	 * Clips to x from left to right (exclusive) and y from 0 to bottom (exclusive).
	 */
	static void setClipBounds(short left, short right, short bottom) {
		Gfx.getGraphics().setClip(left, 0, right - left, bottom);
	}

	static void setFont(BitmapFont font) {
		Gfx.font = font;
	}

	/**
	 * Text id in a language, from /texts.txt: a line holds the id, a blank and the texts of the
	 * languages separated by '|'. A language without its own text gets the first.
	 */
	static String getText(int id, byte language) {
		if (texts == null) {
			Hashtable table = new Hashtable();
			String[] lines = BattleState.split(readText("/texts.txt"), '\n');
			for (int i = 0; i < lines.length; i++) {
				int space = lines[i].indexOf(' ');
				// Lines starting with '#', or with no id before a blank, are skipped. An id that
				// is not a number throws. An empty text between two '|' is dropped and shifts the
				// later languages down.
				if (space > 0 && lines[i].charAt(0) != '#') {
					table.put(new Integer(Integer.parseInt(lines[i].substring(0, space))),
							BattleState.split(lines[i].substring(space + 1), '|'));
				}
			}
			texts = table;
		}
		String[] text = (String[]) texts.get(new Integer(id));
		if (text == null) {
			// A missing id shows as "?" and the id, e.g. "?42".
			return "?" + id;
		}
		return text[language < text.length ? language : 0];
	}

	static String readText(String name) {
		try {
			InputStream in = GameScreen.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer text = new StringBuffer();
			char[] buffer = new char[1024];
			// read gives -1 at the end of the stream.
			for (int n; (n = reader.read(buffer)) > 0;) {
				text.append(buffer, 0, n);
			}
			reader.close();
			return text.toString();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + name);
		}
	}

	/**
	 * The index of the first c in a[start .. start + count - 1], or -1. A start before the array
	 * begins at 0.
	 */
	static int indexOf(char[] a, char c, int start, int count) {
		// A negative start does not widen the end: start -3 with count 5 scans 0 and 1.
		for (int i = Math.max(start, 0); i < start + count && i < a.length; i++) {
			if (a[i] == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the last c in a[to .. from], or -1.
	 */
	static int lastIndexOf(char[] a, char c, int from, int to) {
		// A from beyond the array starts at its last element.
		for (int i = Math.min(from, a.length - 1); i >= to && i >= 0; i--) {
			if (a[i] == c) {
				return i;
			}
		}
		return -1;
	}

	static int getLoadProgress() {
		return loadProgress;
	}

	/**
	 * The progress bar is drawn in steps segments.
	 */
	static void setLoadStep(int steps) {
		loadStep = steps;
	}

	/**
	 * Loads the sprites up to percent of them, draws the progress bar at the bottom of the current
	 * target and shows it. False once the game is ending.
	 */
	static boolean showProgress(int percent) {
		loadProgress = percent = Math.min(percent, 100);
		// Sprites load in proportion: 50 percent loads 9 of the 18.
		while (spritesLoaded < sprites.length * percent / 100) {
			sprites[spritesLoaded] = ImageCache.load((short) (12300 + spritesLoaded), 0);
			spritesLoaded++;
		}
		Graphics g = Gfx.getGraphics();
		g.setClip(0, 0, ScreenInfo.width, ScreenInfo.height);
		g.setColor(0);
		g.fillRect(0, ScreenInfo.height - 6, ScreenInfo.width, 4);
		g.setColor(49152);
		// The bar grows in whole steps: with 4 steps, 60 percent gives 4 * 60 / 100 = 2 steps,
		// half the width.
		g.fillRect(0, ScreenInfo.height - 6, ScreenInfo.width * (loadStep * percent / 100) / loadStep,
				4);
		// A full flush shows the bar before the next load blocks the thread.
		current.flush(true);
		return !isCancelled();
	}

	static boolean isCancelled() {
		return !current.running;
	}
}
