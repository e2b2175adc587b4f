/*
 * Pairs a font name with a size; the constructor's first write of 22 is always overwritten by the
 * size argument.
 */
package stage.text;

public final class FontInfo {
    public final String getFontName() {
        return fontName;
    }

    public final int getSize() {
        return size;
    }

    private String fontName;
    private int size;

    public static final class Companion {
        private Companion() {
        }
    }

    public FontInfo(String fontName, int size) {
        super();
        this.size = 22;
        this.fontName = fontName;
        this.size = size;
    }

    static {
        new Companion();
    }
}
