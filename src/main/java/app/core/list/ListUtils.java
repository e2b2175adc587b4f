package app.core.list;

import java.util.List;

/**
 * List helpers that hand each item (and its index) to a callback object.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * The index of the first item that meets the condition, or -1.
     */
    public static <T> int findIndex(List<T> list, Finder<T> finder) {
        for (int i = 0; i < list.size(); i++) {
            finder.item = list.get(i);
            if (finder.condition()) {
                return i;
            }
        }
        return -1;
    }

    public static <T> void forEach(List<T> list, Action<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.item = list.get(i);
            action.index = i;
            action.run();
        }
    }

    public abstract static class Finder<T> {
        private T item;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    public abstract static class Action<T> {
        protected T item;
        protected int index;

        public abstract void run();
    }
}
