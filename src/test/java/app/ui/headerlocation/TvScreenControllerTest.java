/*
 * Checks the TV screen controller at 1920×1080, using TabletScreenControllersTest's start, show
 * and dispose helpers so both classes start the app the same way. The panel insets are worked out
 * from the device screen size. The header is searched for the row of "tv-button" children, and the
 * licence check is tied to the inspector not expanding.
 */
package app.ui.headerlocation;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.DeviceFlags;
import app.core2.App;
import engine.display.DisplayObject;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.LayoutItem;
import yo.host.Host;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The TV's screen controller over the App's scene, started as TabletScreenControllersTest
 * starts it (in a class of its own: the host starts once a JVM). It insets its panels, shows its
 * three buttons and keeps the inspector from expanding with the unlimited licence. The stage's
 * density scale is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class TvScreenControllerTest {
    /**
     * Shares the tablet test's server instance, so both classes use one server object.
     */
    @ClassRule
    public static final StandInServer server = TabletScreenControllersTest.server;

    /**
     * A plain instance of the other test class, used only for its helpers and its app field.
     */
    private final TabletScreenControllersTest screens = new TabletScreenControllersTest();

    @Test
    public void tvInsetsItsPanelsAndShowsItsButtons() throws Exception {
        screens.start();
        App app = screens.app;
        ForecastBox screen = screens.app.onGl(() -> screens.show(new yo.tv.tablet.AppTabletScreenController(app), 1920, 1080));
        screens.app.onGl(() -> {
            // The inset is 2.5% of the device screen width, with a floor of 8. A width of 1920
            // gives 48, while a width of 200 would give 5 and so use 8.
            int sideInset = (int) Math.max(8, DeviceFlags.getScreenWidth() * 0.025f);
            int topInset = (int) Math.max(8, DeviceFlags.getScreenHeight() * 0.025f);
            ForecastPanel forecast = screen.getTopBar().getPanel();
            assertEquals(sideInset, forecast.getX(), 0);
            assertEquals(topInset, forecast.getY(), 0);
            // The panel fills the width between the two side insets: with a 48 inset, 1920 - 96 =
            // 1824.
            assertEquals(1920 - 2 * sideInset, forecast.getWidth(), 0);
            assertEquals(124, forecast.minCellWidth, 0);
            // With cells at their minimum width of 124, the second cell starts at 124. The check
            // is skipped when there is only one cell.
            if (forecast.getCells().size() > 1) assertEquals(124, forecast.getCells().get(1).getX(), 0);
            TimeBar timeBar = screen.getTimeBarController().getTimeBar();
            assertEquals(forecast.getY() + forecast.getHeight(), timeBar.getY(), 0);

            // the landscape, reload and settings buttons in a row at the side inset (no debug menu)
            LayoutItem row = null;
            // Keeps the last header child that is a LayoutItem whose first child is named
            // "tv-button". The assertion after the loop fails if there is none.
            for (DisplayObject child : screen.getHeaderPanel().getChildren()) {
                if (child instanceof LayoutItem && ((LayoutItem) child).getChildren().size() > 0
                        && "tv-button".equals(((LayoutItem) child).getChildren().get(0).name)) {
                    row = (LayoutItem) child;
                }
            }
            assertNotNull(row);
            assertEquals(3, row.getChildren().size());
            assertTrue(row.getChildren().get(0) instanceof ActionButton);
            assertEquals(sideInset, row.getX(), 0);

            // the unlimited edition's licence keeps the inspector from expanding
            assertTrue(Host.getInstance().getModel().getConfigStore().isLicensed());
            assertFalse(screen.getExpandable().getExpandable().isExpandable());
            assertEquals(100, screen.stage.getStageModel().getScreenTopY(), 0);
            // The stage height here is one less than the 1080 it was shown at.
            assertEquals(1080 - 1, screen.stage.getHeight(), 0);
            return null;
        });
    }

    @After
    public void dispose() {
        // Disposes through the helper instance, which disposes the app and idles the main looper.
        screens.dispose();
    }
}
