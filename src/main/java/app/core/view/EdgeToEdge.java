/*
 * Installs an insets listener that replaces the view's whole padding with the system bar insets
 * each time insets are applied, overwriting padding set elsewhere. The insets are returned
 * unconsumed, so child views still receive them.
 */
package app.core.view;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a screen's content clear of the system bars: the view is padded by their insets.
 */
public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    public static void apply(Activity activity, View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
    }
}
