/**
 * Frame-wide settings. repaintAll makes the game loop flush the whole screen after the frame, and
 * logoTop / logoBottom frame the band the loading screen centres its logo in.
 */
public final class FrameInfo {

	public static boolean repaintAll;
	public static int logoTop = 0;
	public static int logoBottom = 16;
}
