/*
 * Batches control validation. invalidateControl queues a control and resumes one shared delayed
 * call. When that call runs, it validates each queued control once, in the order of first
 * invalidation. The density is built with an RsThemeImpl theme. dispose cancels any pending call
 * and drops the queue.
 */
package rs.lib.gl.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.core.engine.view.camera.Density;
import app.thread.DelayedCall;
import engine.display.Stage;

/**
 * The stage's density for UI controls: invalidated controls are validated together, in the order
 * they were invalidated, in one delayed call on the stage's thread.
 */
public class DensityImpl extends Density {
    /**
     * Insertion order is kept, and a control invalidated twice before the call runs is validated
     * only once.
     */
    private final LinkedHashSet<UiControl> pending = new LinkedHashSet<>();
    private DelayedCall delayedCall;

    public DensityImpl(Stage stage) {
        super(stage);
        setTheme(new RsThemeImpl());
    }

    public void invalidateControl(UiControl control) {
        pending.add(control);
        if (delayedCall == null) {
            // The delayed call is created on first use and reused afterwards.
            delayedCall = new DelayedCall(this::validatePending, "DensityImpl.validateControls()");
        }
        delayedCall.resume();
    }

    private void validatePending() {
        // The queue is copied and cleared before validating, so a control invalidated during
        // validation joins the next batch, not this loop.
        ArrayList<UiControl> controls = new ArrayList<>(pending);
        pending.clear();
        for (UiControl control : controls) {
            control.validate();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Cancelling the call stops it from validating controls after dispose.
        if (delayedCall != null) delayedCall.cancel();
        pending.clear();
    }
}
