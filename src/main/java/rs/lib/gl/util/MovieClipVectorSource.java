/*
 * Hands out a clip array while counting acquires not yet released. A call that brings the count to
 * 1 gets the original array, and every other call gets a fresh set of clones.
 */
package rs.lib.gl.util;

import app.core.AppConfig;
import app.sprite.MovieClip;

public class MovieClipVectorSource {
	private MovieClip[] original;
	private int counter = 0;
	
	public MovieClipVectorSource(MovieClip[] sourceList) {
		this.original = sourceList;
		if (sourceList == null) throw new RuntimeException("myOriginal is null");
	}
	
	public MovieClip[] acquire() {
		this.counter++;
		if (this.original == null) throw new RuntimeException("myOriginal is null");
		if (this.counter == 1) return this.original;
		return MovieClipCopier.copyClips(original);
	}
	
	public void release() {
		// An extra release is logged and ignored, so the count never goes negative.
		if (this.counter == 0) {
			AppConfig.log("MovieClipVectorSource.release(), myCounter = 0");
			return;
		}
		--this.counter;
	}
	
	/**
	 * Only the clips of the original array are disposed; acquire throws afterwards.
	 */
	public void disposeAll() {
		counter = 0;
		if (this.original == null) return;
		for(int i = 0; i < this.original.length; i++) {
			MovieClip mc = this.original[i];
			if (!mc.isDisposed()) mc.dispose();
		}
		this.original = null;
	}
	
	public interface ReadyListener {
		
		void onReady(MovieClipVectorSource src);
		
	}
}
