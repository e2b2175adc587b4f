/*
 * Checks how the licence state from the loaded host's model follows the static HostModel.edition:
 * the test changes the edition, calls refreshLicensed and counts changeEvent calls, then records a
 * first-run time for the trial.
 */
package yo.host.model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s.a.i0.time.DateUtils;
import yo.host.HostLoad;
import yo.host.model.options.TrialOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The licence state of a free edition's start: no licence from the store (none here), the
 * unlimited edition licenses and the change is signalled once, and the trial needs a first-run
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseStateTest {
    @After
    public void tearDown() {
        // The edition is static and outlives the test, so it is put back to UNLIMITED for the
        // tests that run after.
        HostModel.edition = HostModel.Edition.UNLIMITED;
    }

    @Test
    public void freeEditionStoreLicenceAndTrial() throws Exception {
        HostModel.edition = HostModel.Edition.FREE;
        LicenseState state = HostLoad.load().getModel().getConfigStore();
        assertTrue(state.isNotLicensed());
        int[] changes = {0};
        state.changeEvent.add(event -> changes[0]++);
        HostModel.edition = HostModel.Edition.UNLIMITED;
        state.refreshLicensed();
        // The second refresh finds the edition unchanged, so the count stays at one.
        state.refreshLicensed();
        assertTrue(state.isLicensed());
        assertEquals(1, changes[0]);

        assertFalse(state.isInTrial());
        // Saving a first-run time of now puts the state inside the trial.
        TrialOptions.setFirstRunTime(DateUtils.now());
        assertTrue(state.isInTrial());
    }
}
