package dragonBones;

import java.util.HashMap;

import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import engine.display.DisplayContainer;

/**
 * Stand-in for the DragonBones runtime's armature (skinning is rendering): a container holding
 * one child a bone (its art, or an empty container), named after it, and its animations by name with their lengths.
 * advanceTime plays the current animation on and dispatches "loopComplete" at the end of each loop.
 */
public class Armature {
	public static final String LOOP_COMPLETE = "loopComplete";
	public final String name;
	private final DisplayContainer display = new DisplayContainer();
	private final Animation animation;
	private final HashMap<String, Signal<Event>> events = new HashMap<>();
	private final HashMap<String, Bone> bones = new HashMap<>();

	Armature(String name, HashMap<String, Float> animationSeconds) {
		this.name = name;
		animation = new Animation(this, animationSeconds);
	}

	public Object getDisplay() {
		return display;
	}

	public Animation getAnimation() {
		return animation;
	}

	public void advanceTime(float seconds) {
		for (Bone bone : bones.values()) bone.update();
		animation.advance(seconds);
	}

	/**
	 * The bone of the name, null when the armature has none.
	 */
	public Bone findBone(String name) {
		Bone bone = bones.get(name);
		if (bone == null) {
			engine.display.DisplayObject dob = display.getChildByName(name);
			if (dob == null) return null;
			bones.put(name, bone = new Bone(dob));
		}
		return bone;
	}

	public void addEventListener(String type, Listener<Event> listener) {
		Signal<Event> signal = events.get(type);
		if (signal == null) events.put(type, signal = new Signal<>());
		signal.add(listener);
	}

	public void removeEventListener(String type, Listener<Event> listener) {
		Signal<Event> signal = events.get(type);
		if (signal != null) signal.remove(listener);
	}

	void dispatch(String type) {
		Signal<Event> signal = events.get(type);
		if (signal != null) signal.dispatch(new Event(type));
	}
}
