/*
 * Makes the fragment factory of BaseActivity mandatory. Subclasses supply doCreateFragment, which
 * is called only when the container holds no fragment.
 */
package lib.android.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.core.Task2;

/**
 * An activity that shows one fragment of a known type in its container.
 */
public abstract class SingleFragmentActivity<T extends Fragment> extends BaseActivity<T> {
    public SingleFragmentActivity(Task2 loadController, int containerId) {
        super(loadController, containerId);
    }

    @Override
    protected final T createFragment(Bundle savedInstanceState) {
        // Final, so the fragment type is fixed by doCreateFragment alone.
        return doCreateFragment(savedInstanceState);
    }

    protected abstract T doCreateFragment(Bundle savedInstanceState);
}
