/*
 * Plain mutable holder of a title, a count, and pinned and unread flags.
 */
package yo.host.ui.landscape.selection.state.extras;

public class ItemSummary {
    public String title;
    public int count;
    public boolean pinned;
    public boolean unread;
}
