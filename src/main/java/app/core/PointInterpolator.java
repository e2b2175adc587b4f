/*
 * Looks up values piecewise-linearly over the given KeyPoint array, which is kept as passed and
 * neither copied nor sorted.
 */
package app.core;

/**
 * The value at x, linear between the key points (in ascending x) and the first or last value
 * outside them. Values are numbers.
 */
public class PointInterpolator {
	private final KeyPoint[] points;

	public PointInterpolator(KeyPoint[] points) {
		this.points = points;
	}

	public Object get(float x) {
		KeyPoint first = points[0];
		// An empty array throws here; with a single point, every x returns that point's value.
		if (x <= first.x) return ((Number) first.value).floatValue();
		for (int i = 1; i < points.length; i++) {
			KeyPoint b = points[i];
			if (x > b.x) continue;
			KeyPoint a = points[i - 1];
			float va = ((Number) a.value).floatValue();
			float vb = ((Number) b.value).floatValue();
			// Between neighbours: points (0,10) and (4,30) at x=1 give 10 + 20*1/4 = 15.
			return va + (vb - va) * (x - a.x) / (b.x - a.x);
		}
		return ((Number) points[points.length - 1].value).floatValue();
	}
}
