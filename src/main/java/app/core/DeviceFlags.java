package app.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device the app runs on, read once at start.
 */
public final class DeviceFlags {
    public static boolean isTv;

    private DeviceFlags() {
    }

    public static void initialize(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
