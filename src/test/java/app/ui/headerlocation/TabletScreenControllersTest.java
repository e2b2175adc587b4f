/*
 * Checks the tablet screen controller's layout on a running TestApp. The controller is attached to
 * the app's stage, sized to 1280×800 and validated. The test then asserts the vertical stack and
 * the footer's visibility, which follows the static StoreInfo.storeType. The start, show and
 * dispose helpers are package-visible, so TvScreenControllerTest drives the app through an
 * instance of this class.
 */
package app.ui.headerlocation;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.TestApp;
import engine.display.DisplayObject;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;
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
 * The tablet's screen controller over the App's scene (the stand-in server's home location):
 * it lays out its HUD on the App's stage, stacking the header, the forecast panel and the time bar
 * over the inspector, with its footer only outside a beta build. The stage's density scale is 1.
 * TvScreenControllerTest starts the App through this class's helpers (the host starts once a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class TabletScreenControllersTest {
    /**
     * TvScreenControllerTest reuses this same rule instance as its own class rule.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * Package-visible, so TvScreenControllerTest reads the started app from its instance of this
     * class.
     */
    TestApp app;

    @Test
    public void tabletStacksItsPanelsOverTheInspectorAndShowsTheFooterOnlyOutsideBeta() throws Exception {
        start();
        // The store type is static, and it must be set before show so that the first layout pass
        // sees a non-beta build.
        StoreInfo.storeType = HostModel.StoreType.PLAY_STORE;
        ForecastBox screen = app.onGl(() -> show(new v.b.l1.tablet.AppTabletScreenController(app), 1280, 800));
        app.onGl(() -> {
            ForecastPanel forecast = screen.getTopBar().getPanel();
            TimeBar timeBar = screen.getTimeBarController().getTimeBar();
            assertEquals(0, screen.getSettings().getView().getY(), 0);
            assertEquals(64, forecast.getY(), 0);
            // The forecast panel sits 64 below the top, and the time bar starts right where the
            // panel ends.
            assertEquals(64 + forecast.getHeight(), timeBar.getY(), 0);
            InspectorFolder inspector = screen.getExpandable().getFolder();
            // The inspector begins 4 below the bottom of the time bar.
            assertEquals(timeBar.getY() + timeBar.getHeight() + 4, inspector.getY(), 0);
            // the inspector expands: the HUD is shown and the licence is no subscription
            assertTrue(screen.getExpandable().getExpandable().isExpandable());
            YoStage yoStage = screen.stage;
            assertEquals(219, yoStage.getStageModel().getScreenTopY(), 0);
            assertEquals(800, yoStage.getHeight(), 0);
            DisplayObject footer = screen.getChildByName("infoBar");
            assertNotNull(footer);
            assertTrue(footer.isVisible());
            // The footer is 32 high and sits flush with the bottom: 800 - 32 = 768.
            assertEquals(800 - 32, footer.getY(), 0);

            // a beta build hides the footer
            StoreInfo.storeType = HostModel.StoreType.BETA;
            // The footer follows the store type only when a layout pass runs, so the screen is
            // relaid out after the store type changes.
            relayout(screen);
            assertFalse(footer.isVisible());
            return null;
        });
    }

    /**
     * The stage is set before the screen is added and attached. The size is set before validate,
     * so the layout pass runs at the requested size.
     */
    ForecastBox show(ForecastBox screen, int width, int height) {
        screen.stage = app.getStageHolder().canvas.yoStage;
        app.getStageHolder().getStage().addChild(screen);
        screen.attach();
        screen.setSize(width, height);
        screen.validate();
        return screen;
    }

    private static void relayout(ForecastBox screen) {
        // Invalidate marks the screen dirty so that the next validate runs a full layout again.
        screen.invalidate();
        screen.validate();
    }

    void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        app = TestApp.start(server.url, intent);
    }

    @After
    public void dispose() {
        if (app != null) app.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
