package rs.lib.gl.util;

import engine.display.DisplayObject;
import app.event.Event;
import app.signal.Signal;
import app.core.tween.Tween;
import app.core.tween.TweenEvent;
import app.core.tween.TweenListener;

/**
 * Slides a display object between its position and the nearest edge of the box.
 * Mode 1 slides it in from that edge, mode 2 slides it out to that edge and then hides it.
 * Use signal onSlideEnd if you need to know when the slide ends.
 */
public class DobSlideController {
	public Signal onSlideEnd = new Signal<>();
	private int mode = 1;
	private boolean sliding = false;
	private SlideControllerEvent slideEvent = new SlideControllerEvent();
	private Tween tween;
	private RsBox box;

	private DisplayObject target;
	
	public DobSlideController(DisplayObject dob) {
		this.target = dob;
	}
	
	public boolean isSliding() {
		return sliding;
	}
	
	/**
	 * Starts the slide towards or from the nearest edge of the box.
	 * The box must be set before.
	 */
	public void slideToEdge() {
		// A running tween is cancelled first so its end listener cannot fire for this new slide.
		Tween t = this.tween;
		if (t != null && t.isRunning()) t.cancel();
		// Off stage there is nothing to animate, so listeners get the end signal at once and
		// sliding stays unchanged.
		if (this.target.getStage() == null) {
			this.onSlideEnd.dispatch(this.slideEvent);
			return;
		}
		this.sliding = true;
		// Start with the left edge as nearest; its distance is the x offset itself.
		float minDist = this.target.getX();
		float targetX = 0;
		float targetY = 0;
		float dist = 0;
		// Off-left position: the right side of the object lands on x = 0, e.g. x 30, width 100
		// gives -130.
		targetX -= this.target.getX() + DisplayUtil.INSTANCE.getDisplayWidth(this.target);
		int where = 1;
		//check distance to right
		dist = this.box.getWidth() - (this.target.getX() + DisplayUtil.INSTANCE.getDisplayWidth(this.target));
		if (dist < minDist) {
			minDist = dist;
			targetX = this.box.getWidth();
			where = 2;
		}
		//check distance to top
		dist = this.target.getY();
		// Ties keep the earlier edge, in the order left, right, top, bottom.
		if (dist < minDist) {
			minDist = dist;
			targetY -= this.target.getY() + DisplayUtil.INSTANCE.getDisplayHeight(this.target);
			where = 3;
		}
		//check distance to bottom
		dist = this.box.getHeight() - (this.target.getY() + DisplayUtil.INSTANCE.getDisplayHeight(this.target));
		if (dist < minDist) {
			targetY = this.box.getHeight();
			where = 4;
		}
		boolean isHorizontal = where == 1 || where == 2;
		
		// Mode 1 jumps the object to the off-edge spot and tweens back to where it was, so the
		// values are swapped.
		if (this.mode == 1) {
			if (isHorizontal) {
				float x = this.target.getX();
				this.target.setX(targetX); 
				targetX = x;
			} else {
				float y = this.target.getY();
				this.target.setY(targetY); 
				targetY = y;
			}
		}
		
		Tween tween = this.tween;
		if (tween != null) {
			tween.cancel();
		}
		
		// Only one axis is tweened, the one of the chosen edge.
		this.tween = t = Tween.to(this.target, isHorizontal ? "x" : "y");
		t.setDuration(450L);
		final DobSlideController tc = this;
		t.addListener(new TweenListener() {
			@Override
			public void onEvent(TweenEvent e) {
				// The listener runs on any tween event it receives and always ends the slide; mode
				// 2 then hides the object.
				tc.sliding = false;
				tc.onSlideEnd.dispatch(tc.slideEvent);
				if (tc.mode == 2) {
					tc.target.setVisible(false);
				}
			}
		});
		// Made visible before starting so a slide-in is seen even if a previous slide-out hid it.
		this.target.setVisible(true);
		t.setValues(isHorizontal ? targetX : targetY);
		t.start();
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setBox(RsBox box) {
		this.box = box;
	}
	
	public void stop() {
		// Requires that slideToEdge has run at least once; tween is null before that.
		this.tween.cancel();
	}
	
	/**
	 * Event class
	 */
	public class SlideControllerEvent extends Event {
		
		public SlideControllerEvent() {
			super("DobSlideController");
		}
	}
}
