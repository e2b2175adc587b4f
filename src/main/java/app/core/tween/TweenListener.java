/*
 * All three callbacks default to empty, so an implementation overrides only the ones it needs.
 */
package app.core.tween;

/**
 * Hears the end of a tween: onEvent and onComplete when it ends, finished or cancelled, and
 * onCancel before them when it is cancelled.
 */
public interface TweenListener {
    default void onEvent(TweenEvent e) {
    }

    default void onComplete(Tween tween) {
    }

    default void onCancel(Tween tween) {
    }
}
