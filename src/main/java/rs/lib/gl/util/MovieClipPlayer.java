/*
 * Steps a MovieClip one frame per tick of an IdleTimer instead of letting the clip play itself,
 * between a start and an end frame. Those frames are 1-based, while the clip's gotoFrame and
 * getFrame are 0-based. Each tick moves one frame forward or backward, and at the end of the range
 * it either wraps when looping or stops the timer. The FrameListener is told when the end of the
 * range is reached. Defaults cover the whole clip, forward, at a 33 ms tick.
 */
package rs.lib.gl.util;

import app.core.AppConfig;
import engine.display.DisplayObject;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;
import app.sprite.MovieClip;

public class MovieClipPlayer {
	public FrameListener listener;
	private boolean forward = true;
	private String customName;
	private boolean loop = false;
	private MovieClip clip;
	private boolean rewindOnStop = false;
	private IdleTimer ticker;
	private int startFrame = -1;
	private int endFrame = -1;
	
	/**
	 * The clip is stopped so only the ticker moves it; tickListener is a field initializer, so it
	 * is already set when it is added here.
	 */
	public MovieClipPlayer(MovieClip mc) {
		if (mc == null) throw new RuntimeException("mc is null");
		this.clip = mc;
		this.startFrame = 1;
		this.endFrame = mc.getTotalFrames();
		mc.stop();
		this.ticker = new IdleTimer(33L);
		this.ticker.getTickSignal().add(this.tickListener);
	}
	
	/**
	 * The clip is nulled, so any later call that touches it fails; dispose must be the last call.
	 */
	public void dispose() {
		this.ticker.getTickSignal().remove(this.tickListener);
		this.ticker.stop();
		if (!this.clip.isDisposed()) this.clip.dispose();
		this.clip = null;
	}
	
	/**
	 * For example, 30 fps gives 1000/30 = 33.3, truncated to a 33 ms delay.
	 */
	public void setFrameRate(int fps) {
		this.ticker.setDelay((long)(1000.0f / fps));
	}
	
	public void setTickerPaused(boolean value) {
		this.ticker.setPaused(value);
	}
	
	public void gotoEndFrame() {
		this.clip.gotoFrame(this.endFrame - 1);
	}
	
	public void gotoStartFrame() {
		this.clip.gotoFrame(this.startFrame - 1);
	}

	public boolean isForward() {
		return this.forward;
	}

	public void setLoop(boolean value) {
		this.loop = value;
	}

	public String getName() {
		return this.customName != null ? this.customName : ((DisplayObject) this.clip).name;
	}

	public MovieClip getClip() {
		return this.clip;
	}

	/**
	 * -1 selects frame 1; unlike setEndFrame, this also moves the clip to that frame at once.
	 */
	public void setStartFrame(int value) {
		if (value == -1) value = 1;
		this.startFrame = value;
		this.clip.gotoFrame(value - 1);
	}
	
	public void setForward(boolean value) {
		if (this.forward == value) return;
		this.forward = value;
	}
	
	public void setEndFrame(int value) {
		if (value == -1) {
			value = this.clip.getTotalFrames();
		}
		this.endFrame = value;
	}
	
	private void notifyFrameListener() {
		FrameListener l = this.listener;
		if (l != null) {
			l.onEvent(this);
		}
	}
	
	private Listener<Event> tickListener = new Listener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			
			if (MovieClipPlayer.this.clip.parent == null) AppConfig.log("MovieClipPlayer.tick(), myMc instanceof not added to parent, name=" + ((DisplayObject)clip).name + ", uin=" + ticker.getUin());
			boolean stop = false;
			
			// Adding 1 turns the clip's 0-based frame into this player's 1-based numbering.
			int frame = MovieClipPlayer.this.clip.getFrame() + 1;
			if (forward) {
				
				// Trace with start 1, end 3, forward, no loop: on frame 2 the tick moves to 3 and
				// notifies; the next tick finds 3 == end, stops the ticker, stays on 3 and
				// notifies again.
				if (frame == endFrame) {
					stop = true;
				}
				if (stop) {
					if (loop) {
						// When looping, playback resumes at the frame after startFrame.
						frame = startFrame + 1;
					}
					else {
						ticker.stop();
						if (rewindOnStop) {
							frame = startFrame;
						}
					}
				}
				else {
					++frame;
					
					if (frame == endFrame) {
						stop = true;
					}
				}
			} 
			else {
				
				if (frame == startFrame) {
					stop = true;
				}
				if (stop) {
					if (loop) {
						frame = endFrame - 1;
					} else {
						ticker.stop();
						if (rewindOnStop) {
							frame = endFrame;
						}
					}
				}
				else {
					--frame;
					if (frame == startFrame) {
						stop = true;
					}
				}
			}
			
			// Catches a clip already past the range, for example after setEndFrame lowered
			// endFrame below the current frame.
			if (frame > endFrame) {
				AppConfig.log("frame > myEndFrame, fixed");
				frame = endFrame;
			}
			
			clip.gotoFrame(frame - 1);

			if (stop) {
				notifyFrameListener();
			}
		}
	};
	
	public interface FrameListener {
		
		void onEvent(MovieClipPlayer p);
		
	}
}
