/**
 * A loaded resource: an Image, a BitmapFont or an Actor in data, and the id it was loaded by.
 */
public final class Resource {

	public Object data;
	/**
	 * Fonts made by loadFont carry id 0.
	 */
	public short id;

	Resource(short id, Object data) {
		this.id = id;
		this.data = data;
	}
}
