/**
 * The screen size the canvas reports, and the last direction key pressed as a slot code: 2, 8, 4
 * and 16 for up, right, down and left (slots 0 to 3).
 */
public final class ScreenInfo {

	/**
	 * These stay 0 until the canvas reports its size.
	 */
	public static int width;
	public static int height;
	public static int lastKey;
}
