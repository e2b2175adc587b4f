/*
 * Task that counts as done once its LocaleTask finishes, and runs a caller's callback at that
 * point, starting the locale task on demand.
 */
package yo.host.model;

import app.core.Task2;
import app.event.Event;
import app.event.Listener;

public final class LocaleReadyGate extends Task2 {
    public static final class ReadyListener implements Listener<Event> {

        final support.core.Task2 onReady;

        ReadyListener(support.core.Task2 onReady) {
            this.onReady = onReady;
        }

        @Override
        public void onEvent(Event e) {
            onReady.run();
        }
    }

    private LocaleTask localeTask = new LocaleTask();

    @Override
    public boolean isDone() {
        return localeTask.isFinished();
    }

    public final LocaleTask getLocaleTask() {
        return this.localeTask;
    }

    @Override
    public void execute(support.core.Task2 onReady) {
        if (this.localeTask.isFinished()) {
            onReady.run();
            return;
        }
        // Each waiting call adds its own one-shot listener, but the task is started only by the
        // first call that finds it not started.
        this.localeTask.onFinishSignal.addOnce(new ReadyListener(onReady));
        if (!this.localeTask.isStarted()) {
            this.localeTask.start();
        }
    }
}
