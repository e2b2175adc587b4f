package yo.wallpaper;

import android.app.Activity;

/**
 * Stand-in for the live wallpaper's settings screen, which is not part of this build: it closes at
 * once, with no result.
 */
public class WallpaperSettingsActivityForApp extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
