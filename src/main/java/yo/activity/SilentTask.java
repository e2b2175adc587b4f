/*
 * Task that does no work when started and reports itself as never idle; runNow runs the given code
 * at once on the caller's thread.
 */
package yo.activity;

import app.core2.App;

import task.Task2;

public class SilentTask extends Task2 {

    public SilentTask(App app) {

    }

    @Override
    protected void doStart() {

    }

    public void runNow(Runnable runnable) {
        runnable.run();
    }

    public boolean isIdle() {
        return false;
    }
}
