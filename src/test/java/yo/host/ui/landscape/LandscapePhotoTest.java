/*
 * Drives the photo landscape flow end to end. The organizer's view model starts a gallery pick,
 * and the shadow activity feeds a picture URI back as the result, after which the organizer starts
 * the editor activity with that URI. The editor is then built from that exact intent while the
 * content resolver serves a small JPEG for the URI. Waiting for its photo data, clicking Manually
 * and waiting for it to finish yields a result intent. The test then checks the storage folder
 * prepared by LandscapeFilesTest for the written archive, and the storage loader must list it.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import app.core.RsSystemContext;
import yo.app.R;
import yo.host.HostLoad;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.repository.LandscapeStorageLoader;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.lib.model.StandInServer;
import yo.valdero.activity.ValdeRoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos opens the system's gallery, the picture it hands back goes to the photo landscape
 * editor, and the editor's manual path saves it as a landscape file among the own landscapes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePhotoTest {
    /**
     * One server for the whole class; its url is what LandscapeFilesTest.storage sets the storage
     * root up with.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();
    /**
     * A new folder for each test, so the check that YoWindow/my holds exactly one file can count
     * on a fresh storage root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pictureFromTheGalleryIsSavedAsAnOwnLandscape() throws Exception {
        File storage = LandscapeFilesTest.storage(tmp, server.url);
        Intent intent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", "#home");
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getCurrentFragment()).get(LandscapeOrganizerViewModel.class);

        // Starts an activity for result instead of returning a value, so the outgoing intent is
        // read back from the shadow's queue.
        viewModel.onBrowsePhoto();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picture = Uri.parse("content://media/external/images/media/42");
        // The test does not assume the editor start is queued at once; it polls until a next
        // started activity appears.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        HostLoad.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ValdeRoActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO", editor.intent.getAction());
        assertEquals(picture, editor.intent.getData());
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(editor.intent.getBooleanExtra("extra_is_camera_photo", true));

        // The gallery's picture, then the editor as the organizer starts it; the on-device
        // segmentation is unavailable, so the manual path saves the photo as it is.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3080c0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The editor reads the picture through the content resolver, so the encoded JPEG is
        // registered before the editor is built from the same intent.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        ValdeRoActivity valdero = Robolectric.buildActivity(ValdeRoActivity.class, editor.intent).setup().get();
        // Loading proceeds through main-looper work, so each poll idles the main looper before
        // checking for the eraser photo data.
        HostLoad.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return valdero.getEraserPhotoData() != null;
        });
        assertEquals(View.GONE, valdero.findViewById(R.id.fritz).getVisibility());
        Button manually = valdero.findViewById(R.id.manually);
        assertEquals("Manually", manually.getText().toString());
        manually.performClick();
        // The save finishes the editor; the looper is idled on every poll so that the queued save
        // steps get to run.
        HostLoad.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return valdero.isFinishing();
        });

        assertEquals(Activity.RESULT_OK, shadowOf(valdero).getResultCode());
        Intent result = shadowOf(valdero).getResultIntent();
        // The default is false, so only an explicit flag from the editor passes.
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        String[] files = new File(storage, "YoWindow/my").list();
        assertEquals(1, files.length);
        // The archive is a zip with the landscape description and the photo; the manual path
        // writes no mask entry.
        try (ZipFile zip = new ZipFile(new File(storage, "YoWindow/my/" + files[0]))) {
            assertNotNull(zip.getEntry("landscape.ywlj"));
            assertNotNull(zip.getEntry("photo.jpg"));
            assertNull(zip.getEntry("mask.png"));
        }
        // Reloads the own landscapes from disk under the author key, apart from the organizer's
        // view model, so the check is on what was stored.
        List<LandscapeItem> own = new LandscapeStorageLoader(RsSystemContext.getInstance().getContext(), "author").loadItems();
        assertEquals(1, own.size());
        // The id in the result's data must equal the loader's id, and the manifest name is the
        // file name without .yla, e.g. X.yla gives X.
        assertEquals(result.getData().toString(), own.get(0).landscapeId);
        assertEquals(files[0].replace(".yla", ""), own.get(0).landscapeInfo.getManifest().getName());
    }
}
