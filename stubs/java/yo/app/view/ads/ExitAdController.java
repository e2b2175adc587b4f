package yo.app.view.ads;

import yo.activity.MainFragment;

/**
 * Stand-in for the ad shown on leaving the app (no ad service here): no ad is ever loaded, so the
 * exit dialog asked for is the plain exit of the main screen.
 */
public class ExitAdController {
    private MainFragment fragment;

    public ExitAdController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void openDialog() {
        fragment.getExitController().open();
    }

    public void dispose() {
        fragment = null;
    }
}
