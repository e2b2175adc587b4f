/*
 * Single-method callback that receives one event of type T.
 */
package app.event;

public interface Listener<T> {
    void onEvent(T event);
}
