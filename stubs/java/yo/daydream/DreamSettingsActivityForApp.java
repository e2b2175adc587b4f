package yo.daydream;

import android.app.Activity;

/**
 * Stand-in for the Daydream settings screen, which is not part of this build: the manifest does not
 * name it, so the settings never open it.
 */
public class DreamSettingsActivityForApp extends Activity {
}
