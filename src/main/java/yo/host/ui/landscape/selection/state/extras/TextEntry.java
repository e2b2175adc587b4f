/*
 * A text string set at construction, plus selected, disabled and highlighted flags that start
 * false.
 */
package yo.host.ui.landscape.selection.state.extras;

public class TextEntry {
    public String text;
    public boolean selected;
    public boolean disabled;
    public boolean highlighted;

    public TextEntry(String text) {
        this.text = text;
    }
}
