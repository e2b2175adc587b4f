/*
 * Hosts the TV settings pages as guided-step fragments in the content view. Back goes first to the
 * top settings page, which can keep the user where they are.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import yo.host.Host;

@TargetApi(11)
public class TvSettingsActivity extends Activity {
    private boolean destroyed;

    @Override
    public void onBackPressed() {
        // With no guided-step page, or one that isn't a BaseSettingsFragment, back works as usual;
        // canGoBack returning true means the page handled it.
        GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(
            getFragmentManager());
        if (fragment == null) {
            super.onBackPressed();
            return;
        }
        if (fragment instanceof BaseSettingsFragment) {
            BaseSettingsFragment bsf = (BaseSettingsFragment) fragment;
            if (bsf.canGoBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root page is added only after the host finishes its pending work; destroyed stops
        // this if the activity is gone by then.
        Host.getInstance().runAfterWorkFinished(
                () -> {
                    if (destroyed) return null;
                    // After recreation the fragment manager restores the stack, so a second root
                    // is not added.
                    if (savedInstanceState == null) {
                        GuidedStepFragment.addAsRoot(
                                TvSettingsActivity.this, new SettingsFragment(), android.R.id.content);
                    }
                    return null;
                });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
