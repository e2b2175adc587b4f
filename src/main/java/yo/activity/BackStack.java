/*
 * Keeps an ordered list of back stack items, with the top at the end, and tells listeners through
 * the changes signal when back pops one. push adds an item unless it equals the current top. pop
 * removes the top and dispatches a PopEvent carrying the item now on top, or null when the stack
 * became empty. clear and removeBottomItem change the list without any event. Items are equal by
 * id, and location items also compare their location id.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import rs.lib.util.Utils;

import app.signal.Signal;
import app.core.AppConfig;
import app.event.Event;

/**
 * Stack of items the user can return to with the back button.
 */
public class BackStack {
    private List<BackStackItem> items = new LinkedList<BackStackItem>();
    public Signal changes = new Signal();

    public void push(BackStackItem item) {
        Utils.drainQueue();
        int before = this.items.size();
        AppConfig.logFormat("YoBackStack", "putItem: %s", item);
        // Only the top is compared, so A, B, A is allowed but A, A collapses into one entry.
        if (!this.items.isEmpty() && this.items.get(this.items.size() - 1).equals(item)) {
            return;
        }
        this.items.add(item);
        AppConfig.logFormat("YoBackStack", "putItem: items before %d, after %d", before, items.size());
    }

    public BackStack.BackStackItem peek() {
        return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean pop() {
        Utils.drainQueue();
        AppConfig.logFormat("YoBackStack", "popItem: count=%d", items.size());
        // Popping an empty stack returns false and sends no event.
        if (this.items.isEmpty()) {
            return false;
        }
        this.items.remove(this.items.size() - 1);
        // The event carries the new top, not the removed item; popping C from A, B, C dispatches
        // B.
        BackStackItem item = !items.isEmpty()?items.get(items.size() - 1):null;
        PopEvent e = new PopEvent(item);
        changes.dispatch(e);
        return true;
    }

    public void removeBottomItem() {
        AppConfig.log("YoBackStack", "removeBottomItem");
        // The list must not be empty, since LinkedList.remove(0) on an empty list throws
        // IndexOutOfBoundsException.
        this.items.remove(0);
    }

    public void clear() {
        Utils.drainQueue();
        AppConfig.log("YoBackStack", "clear");
        this.items.clear();
    }

    public static class BackStackItem {
        public String id;

        public BackStackItem(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if(other == null) {
                return false;
            }
            if(this == other) {
                return true;
            }
            BackStack.BackStackItem item = (BackStack.BackStackItem)other;
            // Items with the same id are equal, and the id of the item whose equals is called must
            // not be null.
            return this.id.equals(item.id);
        }

        @Override
        public String toString() {
            return this.id;
        }
    }

    public static class LocationItem extends BackStack.BackStackItem {

        public String locationId;

        public LocationItem(String locationId) {
            super("location");
            Utils.assertNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object other) {
            if(!super.equals(other)) {
                return false;
            }
            if(!(other instanceof LocationItem)) {
                return false;
            }
            BackStack.LocationItem item = (BackStack.LocationItem)other;
            // Two location items are equal only when both the id and the location id match.
            return this.locationId.equals(item.locationId);
        }

        @Override
        public String toString() {
            // Prints, for example, location, location=123.
            return super.toString() + String.format(", location=%s", new Object[]{this.locationId});
        }
    }

    public static class PopEvent extends Event {
        public BackStackItem item;
        public PopEvent(BackStackItem item) {
            super(Event.Companion.getChange());
            this.item = item;
        }
    }
}
