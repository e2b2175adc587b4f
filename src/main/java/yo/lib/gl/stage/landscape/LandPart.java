/*
 * Land part whose size follows the view; projectShiftAtDistance turns the view's parallax settings
 * into the offset of something at a given distance.
 */
package yo.lib.gl.stage.landscape;

import engine.display.Point2;

/**
 * The ground of a landscape; the parts on it shift with the parallax of the view by their
 * distance: a part at the view's distance to the land shifts by the land's parallax radius, a
 * nearer one more, a farther one less.
 */
public class LandPart extends LandscapePart {
	public LandPart(String path) {
		super(path);
	}

	/**
	 * The land spans the view.
	 */
	public float getWidth() {
		return getView().getWidth();
	}

	public float getHeight() {
		return getView().getHeight();
	}

	/**
	 * The scale the land is shown at: its display object's, 1 before it has one.
	 */
	public float getScale() {
		return dob == null ? 1 : dob.getScaleX();
	}

	public Point2 projectShiftAtDistance(float distance) {
		LandscapeView view = getView();
		// A NaN distance, or a view whose distance to the land was never set (it starts as NaN),
		// gives no shift.
		if (Float.isNaN(distance) || Float.isNaN(view.getParallaxDistanceToLand())) return new Point2(0, 0);
		// The shift falls as the distance grows: focal length 1, land at 100 and a part at 200
		// give a factor of 0.5, so a radius of 40 shifts it by 20.
		float factor = view.getParallaxFocalLength() * view.getParallaxDistanceToLand() / distance;
		return new Point2(view.getParallaxRadiusX() * factor, view.getParallaxRadiusY() * factor);
	}
}
