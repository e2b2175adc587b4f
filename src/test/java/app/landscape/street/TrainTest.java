/*
 * Drives the station scene's first train, and then a second one brought in by the q event, by
 * ticking each train directly in 20 ms steps on the GL thread. Every state it reports through
 * onStateChange is recorded, and the recorded lists are compared as strings, so the order of the
 * changes is checked too.
 */
package app.landscape.street;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import engine.display.DisplayContainer;
import yo.lib.gl.town.train.Train;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The station's train enters when the landscape opens, stops at the station, leaves and
 * exits; a tap stops it and a second one, or the manual stop's minute, starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void trainStopsAtTheStationLeavesAndATapStopsAndStartsIt() throws Exception {
        StationPartsTest.Scene scene = new StationPartsTest.Scene(server.url);
        DisplayContainer track = (DisplayContainer) scene.art.getChildByName("track");
        // The train is the track's first child; after the first train is disposed, the q event
        // puts a new one at the same index.
        Train train = (Train) track.getChildAt(0);
        ArrayList<Integer> states = new ArrayList<>();
        train.onStateChange.add(e -> states.add(((VehicleStateChangeEvent) e).state));
        assertEquals(0, train.getState());
        assertEquals(7, ((DisplayContainer) train.getContent()).getChildren().size());

        // At the station (x = -370) it waits 5 s, then leaves and exits past the left edge.
        tick(scene, train, 60000);
        // Exactly three changes in 60 s; the tick loop stops early once the train is disposed.
        assertEquals("[3, 0, 2]", states.toString());
        assertTrue(train.isDisposed());

        scene.onGl(() -> {
            scene.landscape.getRootPart().specialEvent("q");
            return null;
        });
        Train second = (Train) track.getChildAt(0);
        states.clear();
        second.onStateChange.add(e -> states.add(((VehicleStateChangeEvent) e).state));
        tick(scene, second, 500);
        // Taps 5 px inside the top-left corner of the hit rectangle.
        scene.tap(second, second.getHitRect().getX() + 5, second.getHitRect().getY() + 5);
        tick(scene, second, 5000);
        assertEquals("[1]", states.toString());
        // x is read once the tap's state change has been seen, and a further 5 s of ticks must
        // leave it unchanged.
        float x = second.getX();
        tick(scene, second, 5000);
        assertEquals(x, second.getX(), 0);
        scene.tap(second, second.getHitRect().getX() + 5, second.getHitRect().getY() + 5);
        tick(scene, second, 1000);
        assertEquals("[1, 0]", states.toString());
        // After the second tap it moves again, toward smaller x.
        assertTrue(second.getX() < x);

        // Stopped by a tap and left alone, it starts again after the manual stop's minute.
        scene.tap(second, second.getHitRect().getX() + 5, second.getHitRect().getY() + 5);
        // 65 s covers the manual stop's minute with some margin, and startsWith allows more
        // changes after the restart.
        tick(scene, second, 65000);
        assertTrue(states.toString(), states.toString().startsWith("[1, 0, 1, 0"));
    }

    private static void tick(StationPartsTest.Scene scene, Train train, int ms) throws Exception {
        scene.onGl(() -> {
            // The loop ends at ms or at disposal, whichever comes first, so a disposed train is
            // never ticked.
            for (int t = 0; t < ms && !train.isDisposed(); t += 20) train.tick(20);
            return null;
        });
    }
}
