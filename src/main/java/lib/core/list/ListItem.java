/*
 * Mutable row data with a fixed id; title and summary are set at creation or later, and the hint
 * and checked flag are plain fields.
 */
package lib.core.list;

/**
 * A row of a choice list: its id, title, summary (shown under the title when set) and whether it
 * is checked.
 */
public class ListItem {
    public final String id;
    public String title;
    public String summary;
    public String hint;
    public boolean checked;

    public ListItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
