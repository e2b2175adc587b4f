/*
 * An ArrayAdapter over fixed label and value pairs: the row shows the label, and the caller reads
 * the value from the chosen item.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of labelled items for a ListView: each row is the layout given, with the item's label in
 * its text view; the item's value says what the row stands for.
 */
public class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {
    public static class Item {
        public final String label;
        public final String value;

        public Item(String label, String value) {
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter fills the text view with each item's toString, so returning the label is
         * what puts it on screen.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * ArrayAdapter wraps the array as a fixed-size list, so adding or removing items through the
     * adapter throws.
     */
    public SimpleListAdapter(Context context, int layoutId, int textViewId, Item[] items) {
        super(context, layoutId, textViewId, items);
    }
}
