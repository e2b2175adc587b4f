package yo.activity;

import app.core2.App;
import app.core2.PermissionCallback;
import app.core2.stage.StageHolder;
import app.event.Event;
import app.event.Listener;
import app.ui.headerlocation.ForecastBox;
import app.ui.headerlocation.HudLayer;
import engine.display.Stage;
import rs.lib.gl.ui.SwipeController;

import yo.app.view.ads.RewardedVideoOwner;

/**
 * App bound to a MainFragment; permission and subscription requests go through that fragment.
 * It puts the device's HUD screen over the scene once the content is ready.
 */
public class AppPageController extends App {
    private RewardedVideoOwner rewardedVideo;
    private ForecastBox screen;

    /**
     * The screen is as large as the stage.
     */
    private final Listener<Event> onStageResize = e -> {
        Stage stage = getStageHolder() == null ? null : getStageHolder().getStage();
        if (screen != null && stage != null) screen.setSize(stage.getWidth(), stage.getHeight());
    };

    /**
     * What the debug action does (MainFragment sets it: show the HUD when it is swiped away).
     */
    public Runnable onDebugAction;

    public AppPageController(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
    }

    /**
     * GL thread, once the landscape is shown: the HUD screen of the device (TV, phone or tablet),
     * over the scene's canvas and under the wait screen.
     */
    @Override
    protected void onContentReady() {
        StageHolder holder = getStageHolder();
        holder.createScreen();
        screen = holder.screen;
        screen.stage = getStageHolder().canvas.yoStage;
        Stage stage = getStageHolder().getStage();
        stage.addChildAt(screen, 1);
        screen.setSize(stage.getWidth(), stage.getHeight());
        stage.getSizeSignal().add(onStageResize);
        screen.attach();
    }

    /**
     * The HUD screen, null before the content is ready.
     */
    public ForecastBox getScreen() {
        return screen;
    }

    /**
     * Back with the HUD swiped away brings the HUD back.
     */
    public boolean handleBackPressed() {
        HudLayer hud = screen == null ? null : screen.getHeaderPanel();
        if (hud == null || hud.getSwipeController().getState() != SwipeController.STATE_HIDDEN) {
            return false;
        }
        getThreadController().postTask(() -> {
            if (isDisposing()) return;
            hud.getSwipeController().setState(SwipeController.STATE_SHOWN);
        });
        return true;
    }

    /**
     * The scene's model stops its updates while the page is paused (no busy lock held).
     */
    public void onPauseModel() {
        getThreadController().postTask(() -> {
            if (isDisposing()) return;
            getModel().setAutoUpdate(false);
        });
    }

    /**
     * The stage view stops drawing while the page is paused (no busy lock held).
     */
    public void onPauseView() {
        getStageHolder().stageView.onPause();
    }

    /**
     * Undoes onPauseModel and onPauseView when the page comes back without having been stopped
     * (a stopped page's content starts again in onStart).
     */
    @Override
    public void resume() {
        super.resume();
        if (!isContentStarted() || isStopped() || isDisposing()) return;
        getStageHolder().stageView.onResume();
        getThreadController().postTask(() -> {
            if (isDisposing()) return;
            getModel().setAutoUpdate(true);
        });
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        ((MainFragment)fragment).requestPermissions(permissions, callback);
    }

    @Override
    public void handleRequestCode(int resultCode) {
        ((MainFragment)fragment).openSubscriptionFlow(resultCode);
    }

    @Override
    public void dispose() {
        // The screen is a child of the stage, which the App disposes with it.
        if (screen != null && getStageHolder() != null && getStageHolder().getStage() != null) {
            getStageHolder().getStage().getSizeSignal().remove(onStageResize);
        }
        screen = null;
        onDebugAction = null;
        super.dispose();
        fragment = null;
        if(rewardedVideo != null) {
            rewardedVideo.dispose();
            rewardedVideo = null;
        }
    }

    public RewardedVideoOwner notifyInterstitialDone() {
        // Created lazily once and reused until dispose.
        if (rewardedVideo == null) {
            rewardedVideo = new RewardedVideoOwner(this);
        }
        return rewardedVideo;
    }

    @Override
    public void checkPermissions(PermissionCallback callback) {
        ((MainFragment)fragment).requestWriteStoragePermission(callback);
    }
}
