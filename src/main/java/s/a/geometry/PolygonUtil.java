package s.a.geometry;

public class PolygonUtil {
	
	/**
	 * Even-odd ray casting test: whether the point (x, y) lies inside the polygon,
	 * whose vertices are given as consecutive x, y pairs.
	 */
	public static boolean isInside(double x, double y, double[] poly) {
	    boolean inside = false;
	    // d trails c by one vertex, starting at the last, so the closing edge from the last vertex
	    // back to the first is tested too.
	    for (int c = 0,
	             t = (int)(poly.length/2f), d = t-1;
	             c < t; d=c++) {
	        // An edge counts only if it straddles the horizontal line through y and crosses it
	        // left of x; the straddle test also keeps the division from being by zero.
	        if (
	                ((poly[(c*2)+1] < y && poly[(d*2)+1] >= y)
	                   || (poly[(d*2)+1] < y && poly[(c*2)+1] >= y))
	             && (poly[(c*2)] <= x 
	                 || poly[(d*2)] <= x)
	             && (poly[(c*2)]+(y-poly[(c*2)+1])/(poly[(d*2)+1]-poly[(c*2)+1])*(poly[(d*2)]-poly[(c*2)]) < x))
	            inside = !inside;
	    }
	    return inside;
	}
}
