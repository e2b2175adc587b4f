/*
 * Runs an activity's setup in a fixed order. doBeforeCreate runs first, then, once the load
 * controller has run the callback, doCreate runs, the fragment is created if there is a container,
 * and ready is set. onDestroy calls doDestroy only after that setup has finished, so doCreate and
 * doDestroy always come in pairs.
 */
package lib.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.Task2;

/**
 * Base of the app's activities: the screen is built once the host has loaded (doCreate), and the
 * activity's fragment, if it has a container, is created then (createFragment).
 */
public abstract class BaseActivity<T extends Fragment> extends AppCompatActivity {
    public static boolean debugEnabled = false;

    private final Task2 loadController;
    private final int containerId;
    private boolean alive;
    private boolean ready;

    public BaseActivity(Task2 loadController) {
        this(loadController, 0);
    }

    public BaseActivity(Task2 loadController, int containerId) {
        this.loadController = loadController;
        this.containerId = containerId;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alive = true;
        doBeforeCreate(savedInstanceState);
        // doBeforeCreate may call finish(); in that case loading never starts, and doCreate and
        // doDestroy never run.
        if (isFinishing()) {
            return;
        }
        loadController.execute(() -> {
            // If the activity was destroyed before loading finished, the callback does nothing and
            // ready stays false.
            if (!alive) {
                return;
            }
            doCreate(savedInstanceState);
            // A fragment restored by the fragment manager after a recreation is kept;
            // createFragment is asked only when the container is empty.
            if (containerId != 0 && getCurrentFragment() == null) {
                T fragment = createFragment(savedInstanceState);
                if (fragment != null) {
                    setFragment(fragment);
                }
            }
            // Set last, so isReady is true only after the fragment is in place.
            ready = true;
        });
    }

    @Override
    protected final void onDestroy() {
        alive = false;
        if (ready) {
            doDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            // A fragment that disallows back navigation stops it without being asked. Otherwise
            // the fragment may handle the press itself, and only a press it doesn't handle goes on
            // to the activity.
            if (!baseFragment.allowsBackNavigation() || baseFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    protected void doBeforeCreate(Bundle savedInstanceState) {
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    protected T createFragment(Bundle savedInstanceState) {
        return null;
    }

    protected void doDestroy() {
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * True once the host has loaded and doCreate has run.
     */
    public boolean isReady() {
        return ready;
    }

    public Fragment getCurrentFragment() {
        if (containerId == 0) {
            return null;
        }
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    public void setFragment(Fragment fragment) {
        // commitNow applies the replacement at once, so getCurrentFragment returns the new
        // fragment right after this call.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
    }
}
