/*
 * Pairs one street with one avenue as a crossing; both are final and set only by the constructor.
 */
package yo.lib.gl.town.street;

/**
 * Where a street and an avenue cross, at the avenue's x range and the street's z range.
 */
public class Intersection {
	public final Street street;
	public final Avenue avenue;

	public Intersection(Street street, Avenue avenue) {
		this.street = street;
		this.avenue = avenue;
	}
}
