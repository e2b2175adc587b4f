/*
 * Checks two kinds of landscape file that are turned down. LandscapeImportTask, given a file uri,
 * finishes with an error and no result uri. LandscapeDirLoader.load over a folder keeps only .yla
 * zips with a readable manifest. The test files come from LandscapeFilesTest.writeYla.
 */
package yo.host.ui.landscape;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.landscape.loader.LandscapeDirLoader;
import yo.host.HostLoad;
import yo.host.ui.landscape.actionmode.LandscapeImportTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Landscape files that can't be taken: an import from anything but a content uri fails, and a
 * folder's listing leaves out files that are no landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFileErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importNeedsAContentUri() throws Exception {
        File file = LandscapeFilesTest.writeYla(tmp.newFile("Beach.yla"), "Beach");
        // Uri.fromFile makes a file-scheme uri to a well-formed .yla, so the error comes from the
        // uri alone.
        LandscapeImportTask task = new LandscapeImportTask(Uri.fromFile(file));
        task.start();
        HostLoad.waitFor(task::isFinished);

        assertNotNull(task.getError());
        assertNull(task.getResultUri());
    }

    @Test
    public void folderListingSkipsFilesThatAreNoLandscape() throws Exception {
        File dir = tmp.newFolder("my");
        LandscapeFilesTest.writeYla(new File(dir, "Lake.yla"), "Lake");
        // A zip with only a photo entry and no landscape.ywlj manifest.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Empty.yla")))) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
        }
        // A .yla name on bytes that are no zip.
        new FileOutputStream(new File(dir, "Broken.yla")).write("not a zip".getBytes("UTF-8"));
        // A valid landscape zip under a .jpg name, so the extension alone must keep it out.
        LandscapeFilesTest.writeYla(new File(dir, "Lake.jpg"), "Photo");

        List<LandscapeInfo> infos = new LandscapeDirLoader().load(dir);

        assertEquals(1, infos.size());
        assertEquals("Lake", infos.get(0).getManifest().getName());
        // The id is built from the file's path and ends in the folder and file name.
        assertTrue(infos.get(0).getId().endsWith("/my/Lake.yla"));
    }
}
