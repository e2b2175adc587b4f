package yo.host.settings.theme;

/**
 * Holds three optional ARGB colours for a named style, created only through ofStyle.
 */
public class ThemePalette {
	public Integer backgroundColor;
	public Integer textColor;
	public Integer accentColor;

	private ThemePalette() {
		
	}
	
	public static ThemePalette ofStyle(String styleId) {
		ThemePalette result = new ThemePalette();
		// A null styleId makes the string switch throw NullPointerException.
		switch(styleId) {
			case "day":
				result.backgroundColor = 0xffffffff;
				result.textColor = 0xde000000;
				result.accentColor = 0x8a000000;
				break;
			case "night":
				result.backgroundColor = 0xff000000;
				result.textColor = 0xffffffff;
				result.accentColor = 0xb3ffffff;
				break;
			case "default":
			// "default" and any unknown id set only a fully transparent background and leave
			// textColor and accentColor null, so callers must check them.
			default:
				result.backgroundColor = 0x00000000;
				break;
		}
		return result;
	}
}
