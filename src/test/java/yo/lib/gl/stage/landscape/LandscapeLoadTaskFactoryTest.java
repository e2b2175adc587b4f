/*
 * Loads landscapes by id through LandscapeLoadTaskFactory on the renderer's GL thread, using the
 * stage, GL and idle helpers from VillageLandscapeTest and writeYla from LandscapeFilesTest. load
 * builds and starts each task on the GL thread, then polls isFinished from the test thread. Three
 * ids go through it: the repository's default id, a local id for a yla written to a temporary
 * folder, and a local id for a file that was never written.
 */
package yo.lib.gl.stage.landscape;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.sprite.Renderer;
import app.sprite.Sprite;
import village.landscape.VillageLandscape;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.StandInServer;
import yo.lib.model.landscape.LandscapeRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static village.landscape.VillageLandscapeTest.idle;
import static village.landscape.VillageLandscapeTest.onGl;
import static village.landscape.VillageLandscapeTest.stageForHome;
import static yo.host.ui.landscape.LandscapeFilesTest.writeYla;

/**
 * A landscape id as the organizer gives it loads on a YoStage through LandscapeLoadTaskFactory:
 * a built-in id builds its landscape class, an own landscape file the photo landscape showing its
 * photo; a file that can't be read fails the load.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeLoadTaskFactoryTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();
    /**
     * A fresh temporary folder for each test, deleted afterwards along with the yla written into
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void builtInIdAndOwnPhotoLandscapeFileLoad() throws Exception {
        Host host = HostLoad.load(server.url);
        Renderer renderer = new Renderer(RuntimeEnvironment.getApplication());
        YoStage yoStage = stageForHome(host, renderer);

        LandscapeLoadTask village = load(renderer, yoStage, LandscapeRepository.DEFAULT_LANDSCAPE_ID);
        assertNull(village.getError());
        assertTrue(village.landscape instanceof VillageLandscape);

        // The name written into the file's manifest is read back through the loaded landscape's
        // info below.
        File file = writeYla(tmp.newFile("Beach.yla"), "Beach at noon");
        LandscapeLoadTask photo = load(renderer, yoStage, LandscapeInfo.buildLocalLandscapeId(file));
        assertNull(photo.getError());
        assertTrue(photo.landscape instanceof PhotoLandscape);
        assertEquals("Beach at noon", photo.landscape.info.getManifest().getName());
        onGl(renderer, () -> {
            // Selecting the landscape on the stage is what gets its photo sprite laid out at the
            // stage size.
            yoStage.selectLandscape(photo.landscape);
            return null;
        });
        Sprite sprite = (Sprite) photo.landscape.getChildByName("photo");
        // The photo is laid out on a frame of the GL thread, which a loaded machine may delay.
        for (int i = 0; i < 200 && Float.isNaN(onGl(renderer, sprite::getWidth)); i++) {
            idle(renderer, 25);
        }
        // The texture is 64 px wide while the sprite fills the 800 x 600 stage, so the photo is
        // stretched to fill the stage.
        assertEquals(64, sprite.getTexture().getBaseTexture().getWidth());
        assertEquals(800, sprite.getWidth(), 0.5f);
        assertEquals(600, sprite.getHeight(), 0.5f);

        // Gone.yla is never created, yet the task still finishes, with an error instead of a
        // landscape.
        assertNotNull(load(renderer, yoStage, LandscapeInfo.buildLocalLandscapeId(new File(tmp.getRoot(), "Gone.yla"))).getError());
        renderer.dispose();
    }

    private static LandscapeLoadTask load(Renderer renderer, YoStage yoStage, String id) throws Exception {
        LandscapeLoadTask task = onGl(renderer, () -> {
            // Building and starting both happen on the GL thread; waitFor then polls isFinished
            // from the test thread.
            LandscapeLoadTask result = LandscapeLoadTaskFactory.build(yoStage, id);
            result.start();
            return result;
        });
        HostLoad.waitFor(task::isFinished);
        return task;
    }
}
