/*
 * Root of a landscape's part tree, tied to the Landscape box, which is both its landscape and its
 * content container. Parts ask it for the vector scale and the parallax settings, which the
 * landscape's setup sets. Its size is the box's size, and LandPart takes its size from it.
 */
package yo.lib.gl.stage.landscape;

/**
 * The root part of a landscape, holding the sky and the land: its content is the landscape box.
 * It keeps the scale of the landscape's vector art, the pixels per metre of its distances, and
 * the parallax of the land.
 */
public class LandscapeView extends LandscapePart {
	private float vectorScale = 1;
	/**
	 * NaN until the landscape's setup sets it.
	 */
	private float pixelsPerMeter = Float.NaN;
	private float parallaxRadiusX;
	private float parallaxRadiusY;
	/**
	 * Defaults to 1, so at the land's own distance the shift equals the parallax radius.
	 */
	private float parallaxFocalLength = 1;
	/**
	 * NaN until set; while it is NaN, LandPart.projectShiftAtDistance gives no shift.
	 */
	private float parallaxDistanceToLand = Float.NaN;
	private LandPart land;

	public LandscapeView(Landscape landscape) {
		super(landscape, null);
		setContentContainer(landscape);
	}

	@Override
	public LandscapeView getView() {
		return this;
	}

	@Override
	public float getVectorScale() {
		return vectorScale;
	}

	public void setVectorScale(float value) {
		vectorScale = value;
	}

	public float getPixelsPerMeter() {
		return pixelsPerMeter;
	}

	public void setPixelsPerMeter(float value) {
		pixelsPerMeter = value;
	}

	public void setLandParallaxRadiusVector(float x, float y) {
		parallaxRadiusX = x;
		parallaxRadiusY = y;
	}

	public void setParallaxFocalLength(float value) {
		parallaxFocalLength = value;
	}

	public void setParallaxDistanceToLand(float value) {
		parallaxDistanceToLand = value;
	}

	public float getParallaxRadiusX() {
		return parallaxRadiusX;
	}

	public float getParallaxRadiusY() {
		return parallaxRadiusY;
	}

	public float getParallaxFocalLength() {
		return parallaxFocalLength;
	}

	public float getParallaxDistanceToLand() {
		return parallaxDistanceToLand;
	}

	public void addSkyPart(LandscapePart part) {
		add(part);
	}

	public void addLandPart(LandPart part) {
		// Kept so getLand finds it. A second call replaces the reference, but both parts stay
		// children.
		land = part;
		add(part);
	}

	public LandPart getLand() {
		return land;
	}

	public float getWidth() {
		return getLandscape().getWidth();
	}

	public float getHeight() {
		return getLandscape().getHeight();
	}
}
