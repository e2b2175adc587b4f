package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base class for app screens located in fragments.
 */
public abstract class YoFragment extends Fragment {
    protected View rootView;
    /**
     * active starts false and visible starts true until subclasses change them.
     */
    protected boolean active = false;
    protected boolean visible = true;


    public boolean isActive() {
        return active;
    }

    public abstract void onVisibilityChange(boolean isVisible);

    /**
     * @return True if fragment handles back pressed event.
     */
    public abstract boolean handleBackPressed();

    public abstract void refresh();

    public abstract void handleIntent(Intent intent);

}
