/*
 * Plain mutable pair of a String id and a selected flag.
 */
package yo.host.ui.landscape.selection.state.extras;

public class LandscapeSelection {
    public String id;
    public boolean selected;
}
