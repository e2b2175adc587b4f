/*
 * Mutable holder of list layout values; visible starts true and every other field starts false or
 * zero.
 */
package yo.host.ui.landscape.selection.state.extras;

public class ListSettings {
    public boolean expanded;
    public int columns;
    public boolean visible = true;
    public boolean showHeader;
    public boolean sorted;
    public boolean reversed;
    public int spacing;
}
