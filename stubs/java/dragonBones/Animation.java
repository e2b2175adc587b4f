package dragonBones;

import java.util.HashMap;

/**
 * Stand-in for the DragonBones animation state: the current animation by name, its time and
 * speed (timeScale); a loop ends after the animation's length.
 */
public class Animation {
	public float timeScale = 1;
	private final Armature armature;
	private final HashMap<String, Float> seconds;
	private String current;
	private boolean playing;
	private float time;

	Animation(Armature armature, HashMap<String, Float> seconds) {
		this.armature = armature;
		this.seconds = seconds;
	}

	public void gotoAndPlay(String name) {
		current = seconds.containsKey(name) ? name : null;
		time = 0;
		playing = current != null;
	}

	public void gotoAndStop(String name) {
		gotoAndPlay(name);
		playing = false;
	}

	public String getLastAnimationName() {
		return current;
	}

	public boolean isPlaying() {
		return playing;
	}

	void advance(float dt) {
		if (!playing) return;
		float length = seconds.get(current);
		time += dt * timeScale;
		while (length > 0 && time >= length) {
			time -= length;
			armature.dispatch(Armature.LOOP_COMPLETE);
		}
	}
}
