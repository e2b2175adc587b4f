/*
 * Works on 24-bit RGB ints with plain static methods; rgbToHsl fills a caller's Hsl and hslToRgb
 * reads one back.
 */
package engine.core.color;

/**
 * RGB (0xRRGGBB) colour helpers: random pick, multiplication, and conversion to and from HSL.
 */
public class ColorUtil {

	public static int pickRandom(int[] colors) {
		// Math.random() is below 1, so the index stays under colors.length; an empty array throws.
		return colors[(int) (Math.random() * colors.length)];
	}

	/**
	 * Channel by channel product, as a tint: white leaves a colour as it is.
	 */
	public static int multiplyColors(int a, int b) {
		int result = 0;
		// Only shifts 0, 8 and 16 are used, so any alpha byte is dropped. For example, 0xFF8000
		// times 0x808080 gives red 128, green 64 and blue 0, which is 0x804000.
		for (int shift = 0; shift <= 16; shift += 8) {
			int c = ((a >> shift) & 0xff) * ((b >> shift) & 0xff) / 255;
			result |= c << shift;
		}
		return result;
	}

	public static Hsl rgbToHsl(int rgb, Hsl result) {
		float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f, b = (rgb & 0xff) / 255f;
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2, h = 0, s = 0;
		float d = max - min;
		if (d != 0) {
			// Pure red 0xFF0000 gives max 1, min 0 and lightness 0.5, so saturation is 1 / (1 + 0)
			// = 1 and hue is 0. Greys have d = 0 and keep hue and saturation at 0.
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			// The hue comes out in degrees from 0 up to but not including 360; adding 6 keeps the
			// red sector positive when blue exceeds green.
			if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
			h *= 60;
		}
		result.setHue(h);
		result.setSaturation(s);
		result.setLightness(l);
		return result;
	}

	public static int hslToRgb(Hsl hsl) {
		// Lightness is clamped to 0..1, but hue and saturation are used as given.
		float h = hsl.getHue() / 360, s = hsl.getSaturation(), l = Math.max(0, Math.min(1, hsl.getLightness()));
		float r = l, g = l, b = l;
		if (s != 0) {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hue(p, q, h + 1f / 3);
			g = hue(p, q, h);
			b = hue(p, q, h - 1f / 3);
		}
		return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
	}

	private static float hue(float p, float q, float t) {
		// t is wrapped by at most one turn, so it works for the offsets of plus or minus a third
		// used above.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1f / 6) return p + (q - p) * 6 * t;
		if (t < 1f / 2) return q;
		if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}
}
