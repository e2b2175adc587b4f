/*
 * Checks three Daydream behaviours in one run: the settings intent failing, the help step's inline
 * icons, and the row being absent for the AMAZON store type. It opens TvSettings twice, the second
 * time after StoreInfo.storeType changes, so the root step is built again under the new store
 * type.
 */
package yo.tv.settings;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import yo.app.R;
import yo.host.HostLoad;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Daydream row: a toast when the TV has no daydream settings, no row in the Amazon store's
 * build, and the help step with its two inline icons.
 */
@RunWith(RobolectricTestRunner.class)
public class TvDaydreamTest {

    @Test
    public void missingSettingsToastAmazonHidesRowHelpShowsIcons() throws Exception {
        HostLoad.load();
        TvSettings tv = TvSettings.open();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves a started intent; the row shows the "Error" toast in that case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tv.click(1);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        GuidedStepFragment.add(tv.activity.getFragmentManager(), new DaydreamFragment());
        tv.settle();
        TextView help = tv.top().getView().findViewById(R.id.help);
        Spanned text = (Spanned) help.getText();
        // The two icons are ImageSpans inside the help text, not separate views.
        assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);

        StoreInfo.storeType = HostModel.StoreType.AMAZON;
        TvSettings amazon = TvSettings.open();
        assertNull(amazon.top().findActionById(1));
        assertNotNull(amazon.top().findActionById(2));
    }
}
