/*
 * Settings fragments get a one-argument build hook and listener defaults that keep the framework's
 * own behaviour.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens' fragments: the screen listens to its own preferences' clicks and
 * changes, and builds them in onCreatePreferences(Bundle).
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Final, so rootKey is always dropped and every subclass inflates its whole screen.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences(savedInstanceState);
    }

    protected abstract void onCreatePreferences(Bundle savedInstanceState);

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False leaves the click to the preference's own handling.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // True accepts the new value, so the preference stores and shows it.
        return true;
    }
}
