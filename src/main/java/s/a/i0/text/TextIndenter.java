/*
 * Puts four spaces before each line: "a\nb" becomes "    a\n    b", and a trailing newline leaves
 * a final line of four spaces.
 */
package s.a.i0.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class TextIndenter {
    public static final TextIndenter INSTANCE = new TextIndenter();

    private TextIndenter() {
    }

    public final String indent(String textIn) {
        Intrinsics.checkParameterIsNotNull(textIn, "textIn");
        return "    " + new Regex("\\n").replace(textIn, "\n    ");
    }
}
