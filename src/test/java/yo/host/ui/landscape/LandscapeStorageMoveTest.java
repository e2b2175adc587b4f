/*
 * Seeds a landscape archive in the directory given by LandscapeFileLocator, points the home
 * location at it and grants read permission. The organizer's permission check then moves the
 * archive. The move is seen through shared state: the old file disappears, and the home location's
 * landscape id becomes a content URI whose document id matches the moved file. The view model then
 * lists the moved item, and its action-bar listener is used twice, once to share and once for
 * properties. Before each use the item is selected with onItemAction, and an OK result goes to the
 * dispatcher between the two uses.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.lifecycle.ViewModelProviders;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core.RsSystemContext;
import yo.host.Host;
import yo.host.HostLoad;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.StandInServer;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.LandscapeFileLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.landscape.LandscapeFilesTest.category;

/**
 * An own landscape in the old folder moves to the storage folder the user picked (the
 * location that shows it follows); from the organizer's action bar it is shared and opened for its
 * properties.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeStorageMoveTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();
    /**
     * A per-test folder under which storage builds the YoWindow tree that receives the moved file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void moveToStorageThenShareAndOpenProperties() throws Exception {
        File storage = LandscapeFilesTest.storage(tmp, server.url);
        Context context = RsSystemContext.getInstance().getContext();
        // An own landscape in the old folder, shown at the home location.
        File old = LandscapeFilesTest.writeYla(new File(new LandscapeFileLocator(context).getDirPath(1), "Hill.yla"), "Hill");
        LocationInfo home = LocationInfoCollection.geti().get(Host.getInstance().getModel().getLocationManager().resolveHomeId());
        // The location refers to the file by its local id; the wait below watches for this
        // reference to become a content URI.
        home.setLandscapeId(LandscapeInfo.buildLocalLandscapeId(old));
        // apply() commits the new landscape id, so home already points at the old file when the
        // organizer starts.
        home.apply();
        // Granted before the organizer is built, so its permission check finds access already
        // allowed.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The organizer, once storage access is granted, moves it into the storage folder.
        Intent intent = new Intent(context, LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", "#home");
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getCurrentFragment()).get(LandscapeOrganizerViewModel.class);
        // Starts the move, which finishes asynchronously, so both of its effects are polled
        // instead of checked at once.
        viewModel.onPermissionCheck();
        File moved = new File(storage, "YoWindow/my/Hill.yla");
        HostLoad.waitFor(() -> !old.exists() && home.getLandscapeId().startsWith("content://"));
        assertTrue(moved.isFile());
        assertFalse(old.exists());
        // The compare is by document id, so the location now refers to the FolderDocumentsProvider
        // document of the moved file.
        assertEquals(FolderDocumentsProvider.id(moved), DocumentsContract.getDocumentId(Uri.parse(home.getLandscapeId())));
        // Once the move is done the migration reports nothing left to move.
        assertFalse(MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(context));

        // The own landscapes listed again from there; shared from the action bar: the chooser of
        // a send intent with the file.
        HostLoad.waitFor(() -> category(viewModel, "author").items.size() == 1 && category(viewModel, "author").items.get(0).landscapeId.startsWith("content://"));
        LandscapeItem own = category(viewModel, "author").items.get(0);
        // The item has to be selected through onItemAction before each action-bar click below.
        assertTrue(viewModel.onItemAction(0, own));
        viewModel.getLandscapeDispatcher().actionListener.onShareItemClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is read as a parcelable list, even for one file; its first URI must be
        // the moved file's document.
        assertEquals(FolderDocumentsProvider.id(moved), DocumentsContract.getDocumentId((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)));

        // Its properties open in the editor, which reads the landscape file.
        viewModel.getLandscapeDispatcher().onActivityResult(Activity.RESULT_OK, null);
        assertTrue(viewModel.onItemAction(0, own));
        viewModel.getLandscapeDispatcher().actionListener.onOpenItemPropsClick();
        Intent properties = shadowOf(activity).getNextStartedActivity();
        assertEquals("yo.valdero.activity.ACTION_OPEN_PROPERTIES", properties.getAction());
        // The properties intent carries the landscape id itself, the content URI, as its data.
        assertEquals(own.landscapeId, properties.getData().toString());
        ValdeRoActivity editor = Robolectric.buildActivity(ValdeRoActivity.class, properties).setup().get();
        // The editor loads the archive through that URI, and the manifest name it reads is the one
        // written into the seeded file.
        HostLoad.waitFor(() -> editor.getEraserPhotoData() != null);
        assertEquals("Hill", editor.getEraserPhotoData().photoDiscovery.getManifest().getName());
    }
}
