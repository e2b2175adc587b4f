/*
 * Runs the classic-town actors preload against the stage of a scene built by
 * StationPartsTest.Scene. The task is created and started on the GL thread through onGl, while the
 * test thread polls isFinished, so the assertions read results only after loading ends.
 */
package app.landscape.street;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dragonBones.ArmatureFactory;
import yo.host.HostLoad;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The street life's actors: the people's and animals' skeletons and the actors' sprite tree
 * load for the station's stage, the animals from their own folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetActorsTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void peopleAndAnimalsLoadWithTheActorsSpriteTree() throws Exception {
        StationPartsTest.Scene scene = new StationPartsTest.Scene(server.url);
        ClassicTownActorsPreloadTask task = scene.onGl(() -> {
            ClassicTownActorsPreloadTask preload = new ClassicTownActorsPreloadTask(scene.landscape.getYoStage());
            preload.start();
            return preload;
        });
        // A failed load still finishes, so success is checked separately, with the error text as
        // the failure message.
        HostLoad.waitFor(task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        for (String name : new String[]{"new_man", "woman", "boy", "girl", "cat", "dog"}) {
            ArmatureFactory factory = task.getArmatureFactoryCollection().get(name);
            assertNotNull(name, factory);
            // assertSame demands one shared sprite tree object for every factory, not an equal
            // copy.
            assertSame(task.getSpriteTree(), factory.spriteTree);
        }
    }
}
