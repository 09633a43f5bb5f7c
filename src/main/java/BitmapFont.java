import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font in one colour. The glyphs come from the phone's system font: size is picked by the
 * font file the font was loaded from, and bold switches to the bold style of the same size.
 */
public final class BitmapFont {

	public boolean bold;
	final int color;
	private final Font plain;
	private final Font heavy;

	BitmapFont(int size, int color, boolean bold) {
		this.color = color;
		this.bold = bold;
		plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		heavy = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
	}

	final Font font() {
		return bold ? heavy : plain;
	}

	public final int stringWidth(char[] c, int offset, int length) {
		if (length <= 0) {
			return 0;
		}
		return font().charsWidth(c, offset, length);
	}

	final int height() {
		return font().getHeight();
	}

	/**
	 * Draws length chars from offset with the top left at (x, y). A '\n' starts a new line one
	 * font height lower.
	 */
	final void draw(Graphics g, char[] c, int offset, int length, int x, int y) {
		g.setFont(font());
		g.setColor(color);
		int start = offset;
		for (int i = offset; i <= offset + length; i++) {
			if (i == offset + length || c[i] == '\n') {
				g.drawChars(c, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
				y += height();
				start = i + 1;
			}
		}
	}
}
