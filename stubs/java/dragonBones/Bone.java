package dragonBones;

import engine.display.DisplayObject;

/**
 * Stand-in for a DragonBones bone: its display (the art of the bone's name), its visibility and
 * its origin (bind) transform, whose scale the armature applies to the display as it advances.
 */
public class Bone {
	public static class Transform {
		public float scaleX = 1;
		public float scaleY = 1;
	}

	private final DisplayObject display;
	private final Transform origin = new Transform();

	Bone(DisplayObject display) {
		this.display = display;
	}

	public Object getDisplay() {
		return display;
	}

	public Transform getOrigin() {
		return origin;
	}

	public boolean isVisible() {
		return display.isVisible();
	}

	public void setVisible(boolean value) {
		display.setVisible(value);
	}

	void update() {
		display.setScaleX(origin.scaleX);
		display.setScaleY(origin.scaleY);
	}
}
