/*
 * Checks DocumentStorageSaver and FileStorageSaver on landscape files that LandscapeFilesTest's
 * writeYla writes into storage prepared by its storage helper. Each test reads the landscape back
 * into a LandscapeInfo, wraps it in EraserPhotoData with the bitmap from erased(), saves it, and
 * then inspects the zip entries and the listing. The second test also rewrites the file without
 * its photo to show that a failing save leaves the bytes unchanged.
 */
package yo.valdero.core.q;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.core.RsSystemContext;
import yo.host.ui.landscape.FolderDocumentsProvider;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.repository.LandscapeStorageLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.StandInServer;
import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.core.reader.LandscapeInfoReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.host.ui.landscape.LandscapeFilesTest.storage;
import static yo.host.ui.landscape.LandscapeFilesTest.writeYla;

/**
 * The photo editor's storage savers write the edited photo landscape (manifest, photo and the
 * sky mask) over its file through a temp file, a backup and a rename.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSaverTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap erased() {
        // A 64×48 opaque bitmap of one colour serves as the edited photo. Its content does not
        // matter; the saver only needs pixels to encode.
        Bitmap erased = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        erased.eraseColor(0xff205020);
        return erased;
    }

    @Test
    public void savedLandscapeReplacesItsDocumentAndIsListed() throws Exception {
        File storage = storage(tmp, server.url);
        File my = new File(storage, "YoWindow/my");
        // The loader lists landscapes under YoWindow/my of this storage, so there is exactly one
        // before the save.
        writeYla(new File(my, "Lake.yla"), "Lake");
        List<LandscapeItem> before = new LandscapeStorageLoader(RsSystemContext.getInstance().getContext(), "author").loadItems();
        assertEquals(1, before.size());
        // The landscape is read back through its listed id, a Uri, so the saver gets the same id
        // that the listing uses.
        LandscapeInfo info = new LandscapeInfoReader(RsSystemContext.getInstance().getContext()).read(Uri.parse(before.get(0).landscapeId));
        EraserPhotoData data = new EraserPhotoData(info, false);
        data.erasedPhoto = erased();

        DocumentStorageSaver saver = new DocumentStorageSaver(data);
        saver.save();

        assertTrue(saver.isSaved());
        // The folder must hold only Lake.yla afterwards: the temp file and the backup are gone,
        // and no copy was added.
        assertEquals(Arrays.asList("Lake.yla"), Arrays.asList(my.list()));
        try (ZipFile zip = new ZipFile(new File(my, "Lake.yla"))) {
            assertNotNull(zip.getEntry("landscape.ywlj"));
            assertNotNull(zip.getEntry("photo.jpg"));
            assertNotNull(zip.getEntry("mask.png"));
        }
        // The listing still has one item with the same name and id, so the save replaced the
        // document instead of adding another.
        List<LandscapeItem> after = new LandscapeStorageLoader(RsSystemContext.getInstance().getContext(), "author").loadItems();
        assertEquals(1, after.size());
        assertEquals("Lake", after.get(0).landscapeInfo.getManifest().getName());
        assertEquals(data.landscapeId, after.get(0).landscapeId);
    }

    /**
     * A file landscape: saved in place through the ".old" backup; a save whose photo can't be read
     * leaves the old file as it was.
     */
    @Test
    public void fileSaverKeepsTheOldFileWhenTheWriteFails() throws Exception {
        LandscapeFileLocator locator = new LandscapeFileLocator(RsSystemContext.getInstance().getContext());
        // locate gives the path for "Hill" in the DIR_MY folder; writeYla writes the landscape
        // there and returns the file.
        File file = writeYla(locator.locate("Hill", LandscapeFileLocator.DIR_MY), "Hill");
        LandscapeInfo info = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(file));
        info.setManifest(LandscapeInfoReader.readManifest(Files.newInputStream(file.toPath())));
        EraserPhotoData data = new EraserPhotoData(info, false);
        data.erasedPhoto = erased();

        // save returns the written path on success and null on failure, as the second case checks.
        assertEquals(file.getAbsolutePath(), new FileStorageSaver(data).save());
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("mask.png"));
        }
        // A successful save leaves no ".old" backup behind.
        assertFalse(new File(file.getAbsolutePath() + ".old").exists());

        // A landscape file without its photo: the save fails before the file is touched.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write("{\"name\":\"Hill\"}".getBytes("UTF-8"));
        }
        // Keeps the bytes from before the failing save for a byte-for-byte comparison afterwards.
        byte[] old = Files.readAllBytes(file.toPath());
        FileStorageSaver failing = new FileStorageSaver(data);
        assertNull(failing.save());
        assertFalse(failing.isSaved());
        assertArrayEquals(old, Files.readAllBytes(file.toPath()));
    }
}
