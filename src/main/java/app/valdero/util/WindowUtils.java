/*
 * Shows or hides the status and navigation bars together through the AndroidX insets controller,
 * and sets the style of the status bar icons.
 */
package app.valdero.util;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shows or hides the system bars over the editor's window.
 */
public final class WindowUtils {
    private WindowUtils() {
    }

    public static void setSystemBars(Activity activity, ViewGroup decorView, boolean isVisible, boolean lightBars) {
        // With no activity there is no window to change, so the call does nothing.
        if (activity == null) {
            return;
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), decorView);
        // Light status bars mean dark icons for a light background; this is set before the bars
        // are shown or hidden.
        controller.setAppearanceLightStatusBars(lightBars);
        if (isVisible) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }
}
