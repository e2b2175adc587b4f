/*
 * Keeps one armature from myArmatureFactory shown in the display container. That field must be set
 * before any armature is built. selectArmature swaps armatures, carrying over the time scale and
 * the last played animation. invalidateArmature only sets a flag; the rebuild happens in the next
 * advanceTime, which then advances the armature unless play is off.
 */
package rs.lib.gl.armature;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;

/**
 * A body shown by one armature at a time, built by name from the armature factory into the
 * display container; it plays the named animation at a time scale while it plays.
 */
public class BaseArmatureBody {
	protected ArmatureFactory myArmatureFactory;
	public final DisplayContainer display;
	private Armature myArmature;
	private String myAnimationName = "default";
	private float myTimeScale = 1;
	private boolean myIsPlay = true;
	private boolean myIsArmatureInvalid;

	public BaseArmatureBody(DisplayContainer display) {
		this.display = display;
	}

	public Armature buildArmature(String name) {
		return myArmatureFactory.buildArmature(name);
	}

	/**
	 * Shows the armature of the name, built anew unless it is the current one.
	 */
	public Armature selectArmature(String name) {
		// The current armature is reused only if its name matches and it has not been invalidated.
		// The flag is cleared at once, so a rebuild happens one time per invalidation.
		if (myArmature != null && myArmature.name.equals(name) && !myIsArmatureInvalid) return myArmature;
		myIsArmatureInvalid = false;
		Armature armature = buildArmature(name);
		Armature old = myArmature;
		// The last animation name is read before the old display is removed, so the new armature
		// resumes the animation that was playing, not myAnimationName.
		String animation = old != null ? old.getAnimation().getLastAnimationName() : null;
		if (old != null) display.removeChild((DisplayObject) old.getDisplay());
		myArmature = armature;
		// The stored time scale is applied to each new armature, because setTimeScale only reaches
		// the armature that exists when it is called.
		armature.getAnimation().timeScale = myTimeScale;
		display.addChild((DisplayObject) armature.getDisplay());
		if (animation != null) armature.getAnimation().gotoAndPlay(animation);
		// Hook for subclasses, called once the new armature is shown and playing.
		doArmatureChange();
		return armature;
	}

	/**
	 * The current armature is built again on the next advance (its look has changed).
	 */
	public void invalidateArmature() {
		myIsArmatureInvalid = true;
	}

	public void rebuildArmature() {
		if (myArmature != null) {
			// Setting the flag forces the name check above to fail, so the same name is built
			// again.
			myIsArmatureInvalid = true;
			selectArmature(myArmature.name);
		}
	}

	protected void doArmatureChange() {
	}

	public Armature getCurrentArmature() {
		return myArmature;
	}

	public void setAnimationName(String name) {
		myAnimationName = name;
	}

	public void startAnimation() {
		if (myArmature != null) myArmature.getAnimation().gotoAndPlay(myAnimationName);
	}

	public void setTimeScale(float value) {
		myTimeScale = value;
		if (myArmature != null) myArmature.getAnimation().timeScale = value;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public void advanceTime(float seconds) {
		// The rebuild comes before the advance, so this frame already advances the fresh armature.
		if (myIsArmatureInvalid) rebuildArmature();
		if (myIsPlay && myArmature != null) myArmature.advanceTime(seconds);
	}

	public void dispose() {
		// Only the display is detached. After this call, getCurrentArmature returns null.
		if (myArmature != null) display.removeChild((DisplayObject) myArmature.getDisplay());
		myArmature = null;
	}
}
