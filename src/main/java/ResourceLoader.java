import javax.microedition.lcdui.Font;

/**
 * Loads pictures, actors and fonts. Pictures are "/<id>.png", an actor's pose is
 * "/<id>_<pose>.png". A font file names the size of the system font used for it.
 */
public final class ResourceLoader {

	public static ResourceLoader instance;

	/**
	 * type 1 gives a Resource holding an Image, type 0 an Actor in the given pose.
	 */
	public final Object load(int id, byte type, int pose) {
		if (type == 0) {
			// Actors are never cached; each call reads the image again.
			return new Actor(ImageCache.loadImage("/" + id + "_" + pose + ".png"));
		}
		// Any type other than 0 is loaded as a picture, in mode 0, so it is not kept in the cache.
		return ImageCache.load((short) id, 0);
	}

	public final Object loadFont(String file, int color, boolean bold) {
		int size = Font.SIZE_SMALL;
		// Only the cut-scene font gets the medium size; every other file name gets the small size.
		if (file.equals("fontCutScene.fpak")) {
			size = Font.SIZE_MEDIUM;
		}
		return new Resource((short) 0, new BitmapFont(size, color, bold));
	}

	/**
	 * 3 on screens 240 or more wide, where the larger label font fits, else 2.
	 */
	public static final int getQuality() {
		return ScreenInfo.width >= 240 ? 3 : 2;
	}
}
