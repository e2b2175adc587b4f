/*
 * Stand-in for the decoded pixels of an image (see app.sprite.Renderer): it keeps only the size,
 * read from the image file, and a count of its users.
 */
package app.image;

public class PixelBuffer {
	private final int width;
	private final int height;
	private int references;
	private static int count;

	public PixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		synchronized (PixelBuffer.class) {
			count++;
		}
	}

	/**
	 * The buffers made and not yet released by their last user.
	 */
	public static synchronized int getCount() {
		return count;
	}

	public static String formatKeys() {
		return ImageCache.getInstance().formatItems();
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void addReference() {
		references++;
	}

	/**
	 * The last user's release takes the buffer out of the image cache.
	 */
	public final void release() {
		if (--references > 0) return;
		ImageCache.getInstance().remove(this);
		synchronized (PixelBuffer.class) {
			count--;
		}
	}
}
