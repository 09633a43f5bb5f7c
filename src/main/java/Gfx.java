import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current drawing target and the font the text calls use. All drawing is anchored top left.
 */
public final class Gfx {

	/**
	 * Null until setGraphics is first called; every draw call below goes through it and throws
	 * NullPointerException before then.
	 */
	private static Graphics graphics;
	static BitmapFont font;

	public static final Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Makes g the current target and returns the previous one.
	 */
	public static final Graphics setGraphics(Graphics g) {
		// The caller keeps the previous target, so it can draw into an off-screen image and then
		// hand the old target back.
		Graphics previous = graphics;
		graphics = g;
		return previous;
	}

	public static final void drawSprite(Resource r, int x, int y) {
		graphics.drawImage((Image) r.data, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawRegion(Resource r, int sx, int sy, int w, int h, int transform,
			int x, int y) {
		graphics.drawRegion((Image) r.data, sx, sy, w, h, transform, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawText(char[] c, int offset, int length, int x, int y) {
		font.draw(graphics, c, offset, length, x, y);
	}

	public static final int textWidth(char[] c, int offset, int length) {
		return font.stringWidth(c, offset, length);
	}

	public static final int fontHeight() {
		return font.height();
	}

	/**
	 * A 4-pixel wide strip, height tall, that fades from colour at the top to black at the bottom.
	 */
	public static final Image createGradient(int height, int color) {
		Image image = Image.createImage(4, height);
		Graphics g = image.getGraphics();
		for (int y = 0; y < height; y++) {
			// f runs from height down to 1: with height 4, a channel of 200 gives 200, 150, 100
			// and 50.
			int f = height - y;
			// Each channel is scaled on its own before it is shifted, so no channel can carry into
			// the next; multiplying before dividing keeps the precision.
			g.setColor((color >> 16 & 255) * f / height << 16 | (color >> 8 & 255) * f / height << 8
					| (color & 255) * f / height);
			g.drawLine(0, y, 3, y);
		}
		return image;
	}
}
