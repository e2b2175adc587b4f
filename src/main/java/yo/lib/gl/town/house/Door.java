/*
 * Describes a room's door: the names of its open and close sounds, the screen point and radius
 * where people enter, and how its leaves swing. The main leaf always exists. A second, left leaf
 * is created on the first call to getLeftController, so a door never asked for it has none.
 */
package yo.lib.gl.town.house;

import engine.display.Point2;

/**
 * A door of a room, where people of the street enter the house: its sounds, its enter point on
 * the screen and radius, and the leaves' swing (one leaf, or a left one too).
 */
public class Door {
	public final Room room;
	public final String name;
	public String openSoundName;
	public String closeSoundName;
	public Point2 enterScreenPoint;
	public float enterRadius;
	private final Leaf controller = new Leaf();
	private Leaf leftController;

	public Door(Room room) {
		// Gives the door the default name "door".
		this(room, "door");
	}

	public Door(Room room, String name) {
		this.room = room;
		this.name = name;
	}

	public void setEnterScreenPoint(Point2 point) {
		enterScreenPoint = point;
	}

	public Leaf getController() {
		return controller;
	}

	public Leaf getLeftController() {
		// Created lazily, so leftController stays null until some caller asks for the left leaf.
		if (leftController == null) leftController = new Leaf();
		return leftController;
	}

	/**
	 * A leaf opens up to maxAngle degrees around its pivot axis.
	 */
	public static class Leaf {
		public float maxAngle;
		public int pivotAxis;

		public void setMaxAngle(float value) {
			maxAngle = value;
		}

		public void setPivotAxis(int value) {
			pivotAxis = value;
		}
	}
}
