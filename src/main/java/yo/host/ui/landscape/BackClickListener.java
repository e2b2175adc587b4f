/*
 * Forwards a view click to the activity's back handling; the activity is held only through a weak
 * reference, and a click after it is collected does nothing.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class BackClickListener implements View.OnClickListener {

    private final WeakReference<Activity> activityRef;

    public BackClickListener(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onClick(View v) {
        if (activityRef.get() == null) {
            return;
        }
        activityRef.get().onBackPressed();
    }
}
