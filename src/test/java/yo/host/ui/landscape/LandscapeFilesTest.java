/*
 * A single test follows a landscape into the storage folder from a picked file, then through a
 * bulk restore from an old folder, and out again by deletion in the organizer. storage loads the
 * host and points LandscapeStorage at a FolderDocumentsProvider folder. writeYla builds the files
 * and is also used by LandscapeFileErrorsTest. controller wires an ImportLandscapeController with
 * fresh LiveData. All steps share one temporary storage folder, and each step that runs on its own
 * is awaited with HostLoad.waitFor before it is checked.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppConfig;
import app.core.RsSystemContext;
import yo.host.Host;
import yo.host.HostLoad;
import yo.lib.model.StandInServer;
import yo.host.ui.landscape.actionmode.ImportLandscapeController;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.repository.RecentLandscapeRepository;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.IdIndex;
import yo.host.ui.landscape.selection.state.ToggleOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Landscape files (.yla, a zip of the landscape.ywlj manifest and the photo) in the storage
 * folder the user picked (LandscapeStorage over a document provider, as on Android 10 and later):
 * imported, restored from an old folder, listed, and deleted from the organizer's own landscapes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFilesTest {
    /**
     * A class rule, so one server serves every test in the class; its url is passed to the host at
     * load.
     */
    @ClassRule
    public static final StandInServer server = new StandInServer();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A .yla file as the editor writes it: the manifest and a photo.
     */
    public static File writeYla(File file, String name) throws IOException {
        // The parent is made first, since callers pass paths in folders that don't exist yet, such
        // as Download/Beach.yla.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The name goes into the JSON unescaped, so it must hold no quote or backslash.
            zip.write(("{\"type\":\"picture\",\"name\":\"" + name + "\",\"version\":1}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xff3080c0);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
        }
        return file;
    }

    /**
     * The host loaded with its landscape storage in a folder of a document provider.
     */
    public static File storage(TemporaryFolder tmp, String serverUrl) throws Exception {
        HostLoad.load(serverUrl);
        File storage = tmp.newFolder("storage");
        AppConfig.debugEnabled = true;
        LandscapeStorage manager = Host.getInstance().getModel().getLandscapeManager();
        // The tree uri is handed over as the folder picker returns it; isAvailable confirms that
        // the manager took it.
        manager.initializeWithUri(FolderDocumentsProvider.register(storage));
        assertTrue(manager.isAvailable());
        return storage;
    }

    static LandscapeCategory category(LandscapeOrganizerViewModel viewModel, String id) {
        for (LandscapeCategory category : viewModel.getItems().getValue()) {
            if (category.categoryId.equals(id)) return category;
        }
        // A missing category fails the test with its id as the message.
        throw new AssertionError(id);
    }

    static ImportLandscapeController controller() {
        // Each LiveData is set before use; the test later swaps in its own messages LiveData to
        // watch the restore.
        ImportLandscapeController controller = new ImportLandscapeController();
        controller.setProgress(new MutableLiveData<ToggleOption>());
        controller.setMessages(new MutableLiveData<IdIndex>());
        controller.setCommands(new MutableLiveData<DragPayload>());
        return controller;
    }

    @Test
    public void importAndRestoreIntoTheStorageFolder() throws Exception {
        File storage = storage(tmp, server.url);
        // The picked file lies inside the served folder, so its document uri resolves through the
        // provider.
        File picked = writeYla(new File(storage, "Download/Beach.yla"), "Beach at noon");
        ImportLandscapeController controller = controller();

        controller.requestImport(FolderDocumentsProvider.documentUri(picked));
        HostLoad.waitFor(() -> controller.getImportedUri().getValue() != null);

        assertTrue(new File(storage, "YoWindow/imported/Beach.yla").isFile());
        assertEquals("recent", controller.getTabs().getValue());
        List<LandscapeItem> items = new RecentLandscapeRepository(RsSystemContext.getInstance().getContext()).loadItems();
        assertEquals(1, items.size());
        LandscapeItem item = items.get(0);
        // The recent item's id is the imported uri; its title comes from the file name, Beach,
        // while the manifest keeps its own name, Beach at noon.
        assertEquals(controller.getImportedUri().getValue().toString(), item.landscapeId);
        assertEquals("Beach", item.title);
        assertEquals("Beach at noon", item.landscapeInfo.getManifest().getName());

        // The bulk restore from an old folder: own landscapes go to "my", the sources are removed.
        File backup = new File(storage, "Backup");
        // The file sits in a my folder below the backup root, which marks it as one of the user's
        // own landscapes for the restore.
        File old = writeYla(new File(backup, "Phone/YoWindow/my/Lake.yla"), "Lake");
        MutableLiveData<IdIndex> messages = new MutableLiveData<>();
        // A fresh LiveData, so the wait below ends on the restore's message and not on one left
        // from the import.
        controller.setMessages(messages);

        // The backup folder goes in as a tree uri whose document id is root/Backup.
        controller.importLandscapes(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.id(backup)));
        HostLoad.waitFor(() -> messages.getValue() != null);

        assertEquals("Your landscapes restored", messages.getValue().id);
        assertEquals("author", controller.getTabs().getValue());
        assertTrue(new File(storage, "YoWindow/my/Lake.yla").isFile());
        assertFalse(old.exists());
        // The source file is gone and isImporting is false, so the restore has ended.
        assertFalse(ImportLandscapeController.isImporting());

        // The restored landscape among the organizer's own ones; the action bar deletes it.
        Intent intent = new Intent(RsSystemContext.getInstance().getContext(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", "#home");
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // The view model is looked up on the current fragment, which is where the organizer's
        // state lives.
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(activity.getCurrentFragment()).get(LandscapeOrganizerViewModel.class);
        // The wait ends only once the author category holds the restored Lake.
        HostLoad.waitFor(() -> viewModel.getItems().getValue() != null && !category(viewModel, "author").items.isEmpty());
        LandscapeItem own = category(viewModel, "author").items.get(0);
        assertEquals("Lake", own.title);
        // onItemAction on the first item reports true; the dispatcher's delete action then opens a
        // confirmation dialog, which the positive button confirms.
        assertTrue(viewModel.onItemAction(0, own));
        viewModel.getLandscapeDispatcher().actionListener.onDeleteItemClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File restored = new File(storage, "YoWindow/my/Lake.yla");
        // The file is awaited, as the delete may finish after the click returns.
        HostLoad.waitFor(() -> !restored.exists());
        assertFalse(restored.exists());
    }
}
