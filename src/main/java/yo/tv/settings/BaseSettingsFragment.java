/*
 * Base for settings pages: subclasses report through canGoBack whether going back is allowed, and
 * popSettingsPage pops the fragment back stack, but only when the host is TvSettingsActivity.
 */
package yo.tv.settings;

import android.app.Activity;

import androidx.leanback.app.GuidedStepFragment;

abstract public class BaseSettingsFragment extends GuidedStepFragment {

    abstract public boolean canGoBack();

    protected void popSettingsPage() {
        Activity activity = this.getActivity();
        if (activity instanceof TvSettingsActivity) {
            TvSettingsActivity settingsActivity = (TvSettingsActivity) activity;
            android.app.FragmentManager fragmentManager = settingsActivity.getFragmentManager();
            fragmentManager.popBackStack();
        }
    }
}
