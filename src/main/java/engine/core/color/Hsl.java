/*
 * Holds hue, saturation and lightness for ColorUtil's conversions; the setters store any value as
 * given and keep it in no range.
 */
package engine.core.color;

/**
 * A colour as hue (0..360), saturation and lightness (0..1).
 */
public class Hsl {
	private float hue;
	private float saturation;
	private float lightness;

	public float getHue() {
		return hue;
	}

	public void setHue(float value) {
		hue = value;
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float value) {
		saturation = value;
	}

	public float getLightness() {
		return lightness;
	}

	public void setLightness(float value) {
		lightness = value;
	}
}
