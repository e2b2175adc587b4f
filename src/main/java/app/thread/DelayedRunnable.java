/*
 * Adapts a Kotlin Function0 to Runnable so it can be given to Handler.postDelayed; run discards
 * the function's result.
 */
package app.thread;

import kotlin.jvm.functions.Function0;

final class DelayedRunnable implements Runnable {
    final Function0 lambda;

    @Override
    public final void run() {
        this.lambda.invoke();
    }

    DelayedRunnable(Function0 lambda) {
        this.lambda = lambda;
    }
}
