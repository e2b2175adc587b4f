/*
 * Shows an array of textures as frames by swapping the sprite's texture to the chosen entry.
 */
package app.sprite;

/**
 * A sprite that shows one of its frames at a time; frame indices start at 0. It changes frame
 * only through gotoFrame (rs.lib.gl.util.MovieClipPlayer plays it).
 */
public class MovieClip extends Sprite {
	private final Texture[] source;
	private int frame;

	public MovieClip(Texture[] source) {
		// The first texture shows from the start, so the array needs at least one entry; an empty
		// array throws here.
		super(source[0]);
		this.source = source;
	}

	public final Texture[] getSource() {
		return source;
	}

	public final int getTotalFrames() {
		return source.length;
	}

	public final int getNumFrames() {
		return source.length;
	}

	public final int getFrame() {
		return frame;
	}

	/**
	 * The frame counted from 1.
	 */
	public final int getCurrentFrame() {
		return frame + 1;
	}

	public final void gotoFrame(int index) {
		// index is not checked. Outside 0 to length - 1, the array access throws after frame has
		// already changed.
		frame = index;
		setTexture(source[index]);
	}

	/**
	 * The clip does not advance by itself, so there is nothing to stop.
	 */
	public final void stop() {
	}
}
