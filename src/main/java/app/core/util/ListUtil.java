/*
 * Search and iteration helpers that hand each item to a reusable callback object by writing it
 * into a field before each call, instead of passing it as an argument. The field is overwritten
 * for every item. So one Condition or ItemRunnable used by two threads, or by nested calls at
 * once, would see the other's items. After a call it still holds the last item it examined.
 */
package app.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers that take a condition on each item.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /**
     * The items for which the condition holds, in order.
     */
    public static <T> List<T> filter(List<T> list, Condition<T> condition) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            condition.item = item;
            if (condition.condition()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The index of the first item for which the condition holds, or -1.
     */
    public static <T> int findIndex(List<T> list, Condition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            // The loop stops at the first match, so condition.item is left at that item. With no
            // match it holds the last item, and on an empty list it is untouched.
            condition.item = list.get(i);
            if (condition.condition()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A test of one item, which it finds in the field item.
     */
    public abstract static class Condition<T> {
        protected T item;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    /**
     * The first item for which the condition holds, or null.
     */
    public static <T> T find(List<T> list, Condition<T> condition) {
        int i = findIndex(list, condition);
        // A null item that matches also returns null, which looks the same as no match.
        return i == -1 ? null : list.get(i);
    }

    public static <T> int findFirstIndex(List<T> list, Condition<T> condition) {
        return findIndex(list, condition);
    }

    /**
     * Runs the action on each item, which it finds in the field item (and its position in index).
     */
    public static <T> void forEach(List<T> list, ItemRunnable<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.item = list.get(i);
            // index is written with item before each run, so the action can read the item's
            // position without a counter of its own.
            action.index = i;
            action.run();
        }
    }

    public abstract static class ItemRunnable<T> {
        protected T item;
        protected int index;

        public T getItem() {
            return item;
        }

        public abstract void run();
    }
}
