/*
 * Holds a polygon as a flat array of x, y pairs, with a bounding rectangle computed on demand and
 * a point-inside test that delegates to PolygonUtil.
 */
package s.a.geometry;

import engine.display.Rectangle;

public class Polygon {

	public double[] points;
	
	private Rectangle bounds = null;
	
	public Polygon(double[] points) {
		this.points = points;
	}
	
	public Rectangle getBounds() {
		// Bounds are built once and cached, so later changes to points are not reflected; a
		// trailing odd value is ignored, and an empty array returns null. For (1,2),(3,0): start
		// at (1,2,0,0), then x=3 sets the width to 2, and y=0 moves y to 0 with height 2.
		if (bounds == null) {
			for (int t = (int)(points.length/2f), d = 0;
	                d < t; d++) {
				double p0 = points[d*2];
				double p1 = points[(d*2)+1];
				if (bounds == null) {
					bounds = new Rectangle((float) p0, (float) p1, 0, 0);
				} else {
					if (p0 < bounds.getX()) {
						bounds.setWidth((float) ((bounds.getWidth() + bounds.getX()) - p0));
						bounds.setX((float) p0);
					}
					if (p1 < bounds.getY()) {
						bounds.setHeight((float) ((bounds.getHeight() + bounds.getY()) - p1));
						bounds.setY((float) p1);
					}
					if (p0 > bounds.getX() + bounds.getWidth()) {
						bounds.setWidth((float) (p0 - bounds.getX()));
					}
					if (p1 > bounds.getY() + bounds.getHeight()) {
						bounds.setHeight((float) (p1 - bounds.getY()));
					}
				}
				
		    }
		}
		return bounds;
	}
	
	public boolean contains(double x, double y) {
		return PolygonUtil.isInside(x, y, points);
	}
	
}
