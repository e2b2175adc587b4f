package lib.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: the view comes from doCreateView, the release from doDestroy, and
 * the activity asks the fragment first when back is pressed.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * A name for logs.
     */
    public String name;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroy() {
        doDestroy();
        super.onDestroy();
    }

    protected void doDestroy() {
    }

    /**
     * @return true when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * False keeps the user on this fragment when back is pressed.
     */
    public boolean allowsBackNavigation() {
        return true;
    }
}
