/*
 * Builds the town scene from StationTownPartsTest and checks the flag part: its texture follows
 * the country of the selected location, and its wind speed equals the stage model's. The info for
 * a second location is downloaded through the scene location's manager first, then that location
 * is selected, and the test waits until the part has put a new flag in place.
 */
package app.landscape.houses.mainline;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.street.StationTownPartsTest.Scene;
import engine.display.DisplayContainer;
import rs.lib.gl.effect.Flag;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The flag of the location's country waves with the wind and changes when the location
 * does; the scene's location lives on the GL thread, where the flag reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagPartTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void flagShowsTheCountryOfTheLocationAndChangesWithIt() throws Exception {
        Scene scene = new Scene(server.url);
        DisplayContainer flagPart = (DisplayContainer) scene.art.getChildByName("flag");
        // Child 1 is the flag; the part keeps two children and replaces this one when the location
        // changes.
        Flag flag = (Flag) flagPart.getChildAt(1);
        assertEquals("flag/256/gb.png", flag.getBaseTexture().getPath());
        // The stage model's wind is read on the GL thread, where it lives, and must match exactly
        // (delta 0).
        assertEquals(scene.onGl(() -> scene.landscape.getStageModel().getWindSpeed2d()), flag.getWindSpeed(), 0);

        ServerLocationInfoRequest request = new ServerLocationInfoRequest("2775220");
        request.clientItem = "test";
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(request, scene.location.getLocationManager());
        download.start();
        HostLoad.waitFor(download::isFinished);
        assertNull(download.getError());
        // Selected only after the download succeeded, so the location's info is already known.
        scene.location.select("gn:2775220");
        // Waits for a new Flag object in slot 1, not just a change of texture.
        HostLoad.waitFor(() -> flagPart.getChildren().size() == 2 && flagPart.getChildAt(1) != flag);
        assertEquals("flag/256/at.png", ((Flag) flagPart.getChildAt(1)).getBaseTexture().getPath());
    }

}
