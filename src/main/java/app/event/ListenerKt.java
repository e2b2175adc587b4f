/*
 * Adapts a Kotlin function of one argument into a Listener whose onEvent invokes that function
 * with the event and discards its Unit result.
 */
package app.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/*
 * Wraps a lambda into a Listener.
 */
public final class ListenerKt {
    public static final <T> Listener<T> createListener(final Function1<? super T, Unit> lambda) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");

        return (new Listener<T>() {
            @Override
            public void onEvent(T event) {
                lambda.invoke(event);
            }
        });
    }
}
