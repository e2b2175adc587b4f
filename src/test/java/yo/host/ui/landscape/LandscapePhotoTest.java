package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModelProviders;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.core.RsSystemContext;
import yo.host.HostLoad;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.lib.model.StandInServer;
import yo.valdero.activity.ValdeRoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34, the organizer's part: Photos opens the system's gallery, and the picture it hands back goes
 * to the photo landscape editor.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePhotoTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    @Test
    public void pictureFromTheGalleryGoesToTheEditor() throws Exception {
        HostLoad.load(server.url);
        Intent intent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", "#home");
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getCurrentFragment()).get(LandscapeOrganizerViewModel.class);

        viewModel.onBrowsePhoto();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picture = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        HostLoad.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ValdeRoActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO", editor.intent.getAction());
        assertEquals(picture, editor.intent.getData());
        assertFalse(editor.intent.getBooleanExtra("extra_is_camera_photo", true));
    }
}
