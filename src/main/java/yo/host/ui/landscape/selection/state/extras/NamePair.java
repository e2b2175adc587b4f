/*
 * Plain mutable pair of a title and a subtitle string.
 */
package yo.host.ui.landscape.selection.state.extras;

public class NamePair {
    public String title;
    public String subtitle;
}
