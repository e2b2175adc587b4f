/*
 * Controller with no behaviour: every method is empty, and isBusy always returns false.
 */
package yo.activity;

import app.core2.App;

public class StubController {
    public StubController(App hostController) {
    }

    public void start() {
    }

    public void attachTask(ImmediateTask task) {
    }

    public boolean isBusy() {
        return false;
    }

    public void stop() {
    }

    public void finish() {
    }
}
