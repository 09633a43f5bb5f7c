import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A character picture in one pose. Its origin is the horizontal centre of the picture's top edge,
 * so getLeft() is negative and the feet (getBaseline()) lie getHeight() below the origin.
 */
public final class Actor {

	private final Image image;

	Actor(Image image) {
		this.image = image;
	}

	/**
	 * Draws the actor on Gfx's current target. flip mirrors it left to right, upsideDown turns it
	 * over.
	 */
	public final void draw(int x, int y, boolean flip, boolean upsideDown) {
		int transform = Sprite.TRANS_NONE;
		// Flipping and turning over together make a half turn. Turning over alone is a mirror plus
		// a half turn, which swaps only top and bottom.
		if (flip) {
			transform = upsideDown ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
		} else if (upsideDown) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		// Shifting by getLeft() centres the picture on x, with y as its top edge.
		Gfx.getGraphics().drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
				x + getLeft(), y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The actor was drawn outside the regions the frame repaints, so the whole screen is flushed.
	 */
	public final void flush() {
		FrameInfo.repaintAll = true;
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final int getTop() {
		return 0;
	}

	public final int getLeft() {
		// Half the width, rounded down: a width of 31 gives -15, and getRight() then gives 16.
		return -(image.getWidth() >> 1);
	}

	public final int getRight() {
		return image.getWidth() + getLeft();
	}

	public final int getBaseline() {
		return image.getHeight();
	}

	/**
	 * How far the picture reaches above its origin.
	 */
	public final int getOffsetY() {
		return getTop();
	}
}
