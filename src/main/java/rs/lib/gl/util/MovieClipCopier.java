/*
 * Returns a new array of the same length holding a clone of each source clip, made by
 * DisplayUtil.cloneDisplay.
 */
package rs.lib.gl.util;

import app.sprite.MovieClip;

public class MovieClipCopier {

	public static MovieClip[] copyClips(MovieClip[] source) {
		MovieClip[] result = new MovieClip[source.length];
		for (int i = 0; i < source.length; i++) {
			MovieClip r = source[i];
			MovieClip c = (MovieClip)DisplayUtil.INSTANCE.cloneDisplay(r);
			result[i] = c;
		}
		return result;
	}
}
