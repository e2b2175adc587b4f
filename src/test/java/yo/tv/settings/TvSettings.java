/*
 * Wraps one TvSettingsActivity for the tests. open builds it, click and back act on the
 * GuidedStepFragment on top of the activity's fragment manager, and settle flushes fragment
 * transactions and main-looper work after each action so that the next top() sees the result. open
 * must come after the host load, because the constructor waits for the root step.
 */
package yo.tv.settings;

import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import yo.host.HostLoad;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV settings as the tests drive them: the activity started after the host load, a row
 * clicked on the step on top, Back.
 */
final class TvSettings {
    final ActivityController<TvSettingsActivity> controller;
    final TvSettingsActivity activity;

    private TvSettings() throws InterruptedException {
        controller = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        activity = controller.get();
        // The root step is not necessarily there when setup returns, so waitFor polls until a
        // current step exists.
        HostLoad.waitFor(() -> top() != null);
        assertNotNull("root step", top());
    }

    static TvSettings open() throws InterruptedException {
        return new TvSettings();
    }

    GuidedStepFragment top() {
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    /**
     * Clicks the row with the id on the step on top, as leanback does, and returns the step on top
     * after it.
     */
    GuidedStepFragment click(long id) {
        GuidedStepFragment step = top();
        step.onGuidedActionClicked(step.findActionById(id));
        settle();
        return top();
    }

    /**
     * Back through the activity. Robolectric's Activity.onBackPressed only marks the activity
     * finished; the platform's pops the fragment back stack first, and the activity stays.
     */
    GuidedStepFragment back() {
        activity.onBackPressed();
        if (activity.isFinishing() && activity.getFragmentManager().popBackStackImmediate()) {
            // Clears Robolectric's finished flag only when a step was popped, so the activity goes
            // on as the platform's would. With nothing on the back stack it stays finishing.
            ReflectionHelpers.setField(activity, "mFinished", false);
        }
        settle();
        return top();
    }

    void settle() {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
