/*
 * Holds a road's extent on the street map and the actors currently on it, and picks random points
 * inside that extent.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.gl.actor.Actor;

/**
 * A road of the street life's map: x from x1 to x2 and depth z from z1 to z2, with the actors on
 * it.
 */
public class Road {
	public float x1;
	public float x2;
	public float z1;
	public float z2;
	public final ArrayList<Actor> actors = new ArrayList<>();

	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void add(Actor actor) {
		// Duplicates are ignored, so an actor appears at most once; removing one that is absent
		// changes nothing.
		if (!actors.contains(actor)) actors.add(actor);
	}

	public void remove(Actor actor) {
		actors.remove(actor);
	}

	public float randomiseX() {
		// Uniform over the range even when x2 < x1, e.g. x1 10, x2 30, random 0.25 gives 15.
		return (float) (x1 + Math.random() * (x2 - x1));
	}

	public float randomiseZ() {
		return (float) (z1 + Math.random() * (z2 - z1));
	}
}
