/*
 * Holds a value and dispatches it on each set, including the initial one at construction.
 */
package app.signal;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ObservableProperty<T> extends Signal<T> {

    private T value;

    public final void setValue(T t) {
        this.value = t;
        dispatch(t);
    }

    public final T getValue() {
        return this.value;
    }

    public ObservableProperty(T initialValue) {
        setValue(initialValue);
    }

    public ObservableProperty() {
        this(null, 1, null);
    }

    /**
     * Bit 0 of i set means no value was given, so the initial value is null.
     */
    public ObservableProperty(Object o, int i, DefaultConstructorMarker marker) {
        this((T) ((i & 1) != 0 ? null : o));
    }
}
