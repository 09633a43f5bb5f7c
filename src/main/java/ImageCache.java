import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images in the jar, named by resource id ("/12292.png"). Mode 1 keeps the image until
 * release, mode 0 loads it afresh each time.
 */
public final class ImageCache {

	private static Hashtable cache = new Hashtable();

	public static final Resource load(short id, int mode) {
		// A Short key equals any Short of the same value, so a new one finds the stored entry.
		Short key = new Short(id);
		Resource resource = (Resource) cache.get(key);

		if (resource == null) {
			resource = new Resource(id, loadImage("/" + id + ".png"));
			// Mode 0 does not store the image, but an image already cached by a mode 1 load is
			// still returned.
			if (mode == 1) {
				cache.put(key, resource);
			}
		}
		return resource;
	}

	/**
	 * Drops the image from the cache. Always returns null, so that the caller's reference is
	 * cleared with the same statement.
	 */
	public static final Resource release(short id) {
		cache.remove(new Short(id));
		return null;
	}

	static final Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			// An unchecked exception spares callers a throws clause; a missing image stops the
			// load.
			throw new RuntimeException("missing image " + name);
		}
	}
}
