package app.ui.headerlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.core2.App;
import app.core2.PermissionCallback;
import engine.display.DisplayObject;
import yo.host.HostLoad;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J40 the tablet's screen controller over the App's scene (the stand-in server's home location):
 * it lays out its HUD on the App's stage, stacking the header, the forecast panel and the time bar
 * over the inspector, with its footer only outside a beta build. The stage's density scale is 1.
 * TvScreenControllerTest starts the App through this class's helpers (the host starts once a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class TabletScreenControllersTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    App app;

    static class ScreenApp extends App {
        ScreenApp(Context context) {
            super(context, "app");
        }

        @Override
        public void requestPermissions(String[] perms, PermissionCallback callback) {
            callback.onResult(new int[perms.length]);
        }

        @Override
        public void handleRequestCode(int requestCode) {
        }

        @Override
        public void checkPermissions(PermissionCallback callback) {
        }

        @Override
        protected void onContentReady() {
        }
    }

    @Test
    public void tabletStacksItsPanelsOverTheInspectorAndShowsTheFooterOnlyOutsideBeta() throws Exception {
        start();
        StoreInfo.storeType = HostModel.StoreType.PLAY_STORE;
        ForecastBox screen = onGl(() -> show(new v.b.l1.tablet.AppTabletScreenController(app), 1280, 800));
        onGl(() -> {
            ForecastPanel forecast = screen.getTopBar().getPanel();
            TimeBar timeBar = screen.getTimeBarController().getTimeBar();
            assertEquals(0, screen.getSettings().getView().getY(), 0);
            assertEquals(64, forecast.getY(), 0);
            assertEquals(64 + forecast.getHeight(), timeBar.getY(), 0);
            InspectorFolder inspector = screen.getExpandable().getFolder();
            assertEquals(timeBar.getY() + timeBar.getHeight() + 4, inspector.getY(), 0);
            // the inspector expands: the HUD is shown and the licence is no subscription
            assertTrue(screen.getExpandable().getExpandable().isExpandable());
            YoStage yoStage = screen.stage;
            assertEquals(219, yoStage.getStageModel().getScreenTopY(), 0);
            assertEquals(800, yoStage.getHeight(), 0);
            DisplayObject footer = screen.getChildByName("infoBar");
            assertNotNull(footer);
            assertTrue(footer.isVisible());
            assertEquals(800 - 32, footer.getY(), 0);

            // a beta build hides the footer
            StoreInfo.storeType = HostModel.StoreType.BETA;
            relayout(screen);
            assertFalse(footer.isVisible());
            return null;
        });
    }

    ForecastBox show(ForecastBox screen, int width, int height) {
        screen.stage = app.getStageHolder().canvas.yoStage;
        app.getStageHolder().getStage().addChild(screen);
        screen.attach();
        screen.setSize(width, height);
        screen.validate();
        return screen;
    }

    private static void relayout(ForecastBox screen) {
        screen.invalidate();
        screen.validate();
    }

    void start() throws Exception {
        HostPreferences.getPreferences().edit().putString("server_url", server.url).apply();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        app = new ScreenApp(activity);
        app.startupParams.parseIntent(intent);
        app.onCreate();
        app.requestPreload(layout);
        app.onStart();
        app.resume();
        HostLoad.waitFor(app::isContentStarted);
        assertTrue("content started", app.isContentStarted());
    }

    @After
    public void dispose() {
        if (app != null) app.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the call on the App's GL thread, where the scene and its HUD live.
     */
    <T> T onGl(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        app.getThreadController().postTask(task::run);
        HostLoad.waitFor(task::isDone);
        return task.get();
    }
}
