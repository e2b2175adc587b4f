/*
 * Debug actions for the main fragment: starting an immediate in-app update whose result is only
 * logged, running debug tool tests when logging is enabled, and launching the guide in forced,
 * interactive test mode. It only forwards to controllers the host provides and keeps no state of
 * its own.
 */
package yo.activity;

import com.google.android.play.core.install.model.AppUpdateType;

import app.core.AppConfig;
import app.core.AppException;
import support.core.DebugFlags;

import app.core2.App;
import ui.viewmodel.DebugTools;

import yo.activity.guide.GuideController;
import yo.activity.guide.GuideRequest;

public class TestActivityController {
    private final MainFragment host;

    public TestActivityController(MainFragment host) {
        this.host = host;
    }

    private void requestAppUpdate(int updateType) {
        // The callback only logs the session's error, or null on success.
        this.host.getTipController().startUpdateSession(updateType, (AppException ae) -> {
            AppConfig.log("testAppUpdate(), callback, error=" + String.valueOf(ae));
        });
    }

    private App getViewModel() {
        return this.host.getAppController();
    }

    public void checkForUpdates() {
        if (DebugFlags.logEnabled) {
            DebugTools.runTests();
        }
        getViewModel().getThreadController().postTask(() -> {});
    }

    public void requestImmediateUpdate() {
        requestAppUpdate(AppUpdateType.IMMEDIATE);
    }

    public void showGuide() {
        GuideController guideController = this.host.getGuideController();
        GuideRequest request = new GuideRequest(guideController);
        request.forced = true;
        request.interactive = true;
        request.testMode = true;
        guideController.start(request);
    }

    public void dispose() {

    }
}
