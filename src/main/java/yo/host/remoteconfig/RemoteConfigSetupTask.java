package yo.host.remoteconfig;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.task.ResultTask;

import yo.app.R;

/**
 * Prepares Firebase Remote Config before any fetch by turning developer mode off and loading
 * default values from an XML resource. If getting the instance throws NullPointerException the
 * task ends without configuring anything, and a failure to load defaults is logged as a non-fatal
 * error rather than stopping the task.
 */
public class RemoteConfigSetupTask extends ResultTask {
	@Override
	protected void doRun() {
		FirebaseRemoteConfig firebaseConfig;
		try {
			firebaseConfig = FirebaseRemoteConfig.getInstance();
		} catch (NullPointerException e) {
			return;
		}
		FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
		.setDeveloperModeEnabled(false)
		.build();
		firebaseConfig.setConfigSettings(remoteConfigSettings);
		try {
			firebaseConfig.setDefaults(R.xml.remote_config_defaults);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
