/*
 * Turns landscape-creation actions (camera, gallery, editing an existing or selected landscape)
 * into DragPayload commands posted on a LiveData that the host supplies, and handles the matching
 * activity results. Each command carries an action code, and onActivityResult routes results by
 * the same codes back to per-source handlers. The fields photoUri, editedLandscapeId and
 * showDiscovery carry state from a command to its result and survive recreation through saveState
 * and restoreState. The setters for commands, messages, permission requests and landscape state
 * must be called before the actions that use them, since those fields are dereferenced without
 * checks. Finished edits are reported through the results LiveData.
 */
package yo.host.ui.landscape.actionmode;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.io.file.FileUtil;
import app.core2.PermissionCallback;
import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.platform.util.PermissionUtil;
import app.i18n.LocaleManager;
import app.signal.Signal;
import support.core.DebugFlags;

import yo.host.settings.HostPreferences;
import yo.host.settings.landscape.LandscapeEditorParams;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.organizer2.ObserveOnceLiveData;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.IdIndex;
import yo.host.ui.landscape.selection.state.ItemDescriptor;
import yo.host.ui.landscape.selection.state.extras.NamePair;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapeFileLocator;

public class CreateLandscapeController {
	/**
	 * Content or file URI the camera writes to; set by openCamera, consumed and cleared by
	 * onCameraResult, and kept across recreation by saveState.
	 */
	private Uri photoUri;
	private LandscapeOrganizerParams landscapeState;
	private MutableLiveData<DragPayload> commands;
	public Signal permissionGranted = new Signal();
	private MutableLiveData<IdIndex> messages;
	/**
	 * Seeded by setLandscapeState and cleared once a gallery or camera photo has been sent to the
	 * editor.
	 */
	private boolean showDiscovery;
	/**
	 * Id of the landscape last sent to the editor; onEditorResult uses it to pick the cached file
	 * to delete.
	 */
	private String editedLandscapeId;
	/**
	 * Emits a NamePair whose title is the edited landscape id and whose subtitle is null after
	 * onLandscapeEdited accepts an edit.
	 */
	private MutableLiveData<NamePair> results = new ObserveOnceLiveData<>();
	private final Context context;
	private MutableLiveData<ItemDescriptor> permissionRequests;
	private Picasso picasso = Picasso.get();
	private final ViewItemRepository analytics;

    public CreateLandscapeController(Context context, ViewItemRepository analytics) {
		this.context = context;
		this.analytics = analytics;
	}

	/**
	 * Request codes equal the action values this class posts: 5 and 7 for editing a chosen
	 * landscape, 8 for the selected one, 2 camera, 3 gallery, 9 a photo sent to the editor. Codes
	 * 8 and 9 share onLandscapeEdited, where the code only changes the error text; unknown codes
	 * are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppConfig.logf("CreateLandscapeController", "onActivityResult: request=%d, result=%d, %s", requestCode, resultCode, data);
		switch (requestCode) {
			case 5:
			case 7:
				onEditorResult(resultCode, data);
				break;

			case 2:
				onCameraResult(resultCode, data);
				break;

			case 3:
				onGalleryResult(resultCode, data);
				break;

			case 8:
			case 9:
				onLandscapeEdited(requestCode, resultCode, data);
				break;
		}
	}

	private void onGalleryResult(int resultCode, Intent data) {

		// The discovery event is logged before the result check, so cancelled picks are counted
		// too.
		if (landscapeState.showGalleryAndCameraDiscovery) {
			RsSystemContext.getInstance().getAnalytics().logEvent("lo_discovery_photo_selected", new Bundle());
		}

		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data == null) {
			return;
		}

        // Gallery photos go to the editor with removeSource and isCameraPhoto both false, unlike
        // camera photos.
        openPhotoInEditor(data.getData(), false, false);
		showDiscovery = false;
	}

	private void openEditor(@NonNull String landscapeId, int command) {
	    // Remembered before posting so the editor result, and any saved state in between, know
	    // which landscape was opened.
	    editedLandscapeId = landscapeId;
		DragPayload payload = new DragPayload();
		payload.action = command;
		payload.uri = Uri.parse(landscapeId);
		commands.setValue(payload);
	}

	private void onCameraResult(int resultCode, Intent data) {
		if (landscapeState.showGalleryAndCameraDiscovery) {
			RsSystemContext.getInstance().getAnalytics().logEvent("lo_discovery_camera_result", new Bundle());
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (photoUri == null) {
			return;
		}

        // Camera photos ask the editor to remove the source file and are flagged as camera photos.
        openPhotoInEditor(photoUri, true, true);
		// Cleared so a later camera result without a new openCamera call stops at the null check
		// above.
		photoUri = null;
		showDiscovery = false;
	}

	private void onEditorResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data == null || data.getData() == null) {
			return;
		}
		// An OK result without changes leaves the cache and the author category untouched.
		boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
		if (!hasChanges) return;

		if (editedLandscapeId != null) {
			// drop the cached image of the edited landscape
			String newId = data.getData().toString();
			// Both branches delete the file for editedLandscapeId, because newId is picked only
			// when it equals editedLandscapeId.
			deleteLandscapeFile(!newId.equals(editedLandscapeId) ? editedLandscapeId : newId);
		}
		// The author category is reloaded on every changed result, even when no landscape id was
		// remembered.
		analytics.reloadCategory("author");
	}

	/**
	 * Unlike the other handlers, data and its URI are used without a null check, so an OK result
	 * must carry both.
	 */
	private void onLandscapeEdited(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;
		if (!data.getBooleanExtra("param_landscape_updated", false)) return;

		HostPreferences.notifyPhotoLandscapeMade();
		RsSystemContext.getInstance().getAnalytics().setUserProperty("photo_landscape_made", "true");
		// Any extra_params bundle the editor returned is handed to LandscapeEditorParams before
		// the landscape is looked up.
		applyExtraParams(data);
		// This local shadows the field of the same name; the field keeps the id set when the
		// editor was opened.
		String editedLandscapeId = data.getData().toString();
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(editedLandscapeId);
		String tmp = landscapeState.getSelectedLandscapeId();
		// Example: no info for edited id B while A is selected gives reloadRequired true, so A's
		// file is deleted; with info for B, B's file is deleted; no info and no differing
		// selection falls through to the error report.
		boolean reloadRequired = landscapeInfo == null && tmp != null && editedLandscapeId != null && !tmp.equals(editedLandscapeId);
		if (reloadRequired || landscapeInfo != null) {
			deleteLandscapeFile(!reloadRequired ? editedLandscapeId : tmp);
			NamePair names = new NamePair();
			names.title = editedLandscapeId;
			names.subtitle = null;
			results.setValue(names);
			return;
		}

		String message = "editedLandscapeId=" + editedLandscapeId;
		if (requestCode == 8) {
			message += "\n" + "currentLandscapeId=" + tmp;
		}

		// With DebugFlags enabled the missing info throws; otherwise it is only logged as severe.
		if (DebugFlags.enabled) {
			throw new RuntimeException("landscapeInfo null: " + message);
		}

		AppConfig.severe("landscapeInfo null", message);
	}

	public void setMessages(MutableLiveData<IdIndex> value) {
		messages = value;
	}

	/**
	 * Builds the request the host shows through permissionRequests; its callback treats an empty
	 * result array, as from an interrupted request, like a denial, and opens the gallery and fires
	 * permissionGranted only when the first result is granted.
	 */
	public ItemDescriptor createPermissionRequest() {
		ItemDescriptor result = new ItemDescriptor();
		result.info = new PermissionCallback() {
			@Override
			public void onResult(@NonNull int[] grantResults) {
				if (grantResults.length == 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
				openGallery();
				permissionGranted.dispatchEmpty();
			}
		};
		result.subtitle = permission.WRITE_EXTERNAL_STORAGE;
		result.index = 124;
		result.name = LocaleManager.translate("A permission required to open files");
		return result;
	}

	public void openCamera() {
		AppConfig.log("CreateLandscapeController", "onOpenCamera");
		// From API 24 the camera gets a FileProvider content URI for an app file; older versions
		// get a plain file URI in the public Pictures directory.
		if (Build.VERSION.SDK_INT >= 24) {
			File file = createPhotoFile();
			// A failed file creation posts a translated error message with index 0 instead of a
			// camera command.
			if (file == null) {
				messages.setValue(new IdIndex(LocaleManager.translate("Error"), 0));
				return;
			}
			photoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
		} else {
			File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			photoUri = Uri.fromFile(new File(parent, buildPhotoFileName() + ".jpg"));
		}

		if (photoUri == null) {
			messages.setValue(new IdIndex(LocaleManager.translate("Error"), 0));
			return;
		}
		DragPayload payload = new DragPayload();
		payload.action = 2;
        payload.uri = photoUri;
		commands.setValue(payload);
	}

	private File createPhotoFile() {
		return FileUtil.createFile(context, buildPhotoFileName(), ".jpg");
	}

	/**
	 * Names photos camera_landscape_ plus a yyyyMMdd_HHmmss stamp in the default time zone, so two
	 * photos in the same second get the same base name.
	 */
	private String buildPhotoFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return "camera_landscape_" + sdf.format(new Date());
	}

	public void editSelected() {
		editSelectedLandscape();
	}

	/**
	 * Opens the gallery, asking for the storage permission first when needed
	 */
	public void browseForPhoto() {
		AppConfig.log("CreateLandscapeController", "onBrowseForPhoto");

		// Under scoped storage the gallery opens at once; otherwise it opens only when
		// READ_EXTERNAL_STORAGE is already held, and else a permission request is posted whose
		// callback opens it.
		if (AppConfig.useScopedStorage || PermissionUtil.hasPermission(context, permission.READ_EXTERNAL_STORAGE)) {
			openGallery();
			return;
		}

		showPermissionDialog();
	}

	private void openGallery() {
	    DragPayload payload = new DragPayload();
	    payload.action = 3;
		commands.setValue(payload);
	}

	private void showPermissionDialog() {
		AppConfig.log("CreateLandscapeController", "showPermissionDialog");
		ItemDescriptor itemDescriptor = createPermissionRequest();
		permissionRequests.setValue(itemDescriptor);
	}

	private void editSelectedLandscape() {
		// Callers must ensure a landscape is selected; it opens with action 8, whose result goes
		// to onLandscapeEdited.
		if (landscapeState.getSelectedLandscapeId() == null) {
			throw new IllegalStateException("selected landscape null");
		}
		openEditor(landscapeState.getSelectedLandscapeId(), 8);
	}

	public boolean isDiscoveryShown() {
		return showDiscovery;
	}

	/**
	 * Keys mirror saveState; absent URI or id keys leave the current values, while a missing
	 * discovery flag resets it to false.
	 */
	public void restoreState(@NonNull Bundle state) {
		AppConfig.log("CreateLandscapeController", "onRestoreInstanceState");

		if(state.containsKey("extra_photo_file_uri")) {
			photoUri = state.getParcelable("extra_photo_file_uri");
		}
		if(state.containsKey("extra_edited_landscape_id")) {
			editedLandscapeId = state.getString("extra_edited_landscape_id", null);
		}
		showDiscovery = state.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
	}

	public void saveState(@NonNull Bundle outState) {
		AppConfig.log("CreateLandscapeController", "onSaveInstanceState");

		// Null values are skipped rather than stored, which restoreState handles through its
		// containsKey checks.
		if(photoUri != null) {
			outState.putParcelable("extra_photo_file_uri", photoUri);
		}
		if(editedLandscapeId != null) {
			outState.putString("extra_edited_landscape_id", editedLandscapeId);
		}
		outState.putBoolean("extra_gallery_and_camera_buttons_discovery", showDiscovery);
	}

	/**
	 * Must be called before any result handler or action that reads landscapeState; it also resets
	 * showDiscovery from the params.
	 */
	public void setLandscapeState(LandscapeOrganizerParams item) {
		this.landscapeState = item;
		this.showDiscovery = landscapeState.showGalleryAndCameraDiscovery;
	}

	public void onLandscapeChosen(@NonNull LandscapeItem item) {
		// Choosing the already selected landscape edits it with action 8; any other choice opens
		// it with action 7.
		if (landscapeState.getSelectedLandscapeId() != null && item.landscapeId.equals(landscapeState.getSelectedLandscapeId())) {
			editSelectedLandscape();
			return;
		}

		openEditor(item.landscapeId, 7);
	}

	/**
	 * Resolves the landscape's file through LandscapeFileLocator, deletes it without checking the
	 * result, then invalidates Picasso's memory cache entry for that file so the stale image is
	 * not reused.
	 */
	private void deleteLandscapeFile(String id) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		File file = (new LandscapeFileLocator(context)).getFile(info);
		file.delete();

		picasso.invalidate(file);
	}

	private void applyExtraParams(Intent data) {
		// Results without extras or without extra_params leave the stored editor params as they
		// are.
		if (data.getExtras() == null) {
			return;
		}

		if (!data.hasExtra("extra_params")) {
			return;
		}

		Bundle bundle = data.getBundleExtra("extra_params");
		LandscapeEditorParams helper = new LandscapeEditorParams();
		helper.save(bundle);
	}

	public void setCommands(MutableLiveData<DragPayload> liveCommands) {
		commands = liveCommands;
	}

	public void setPermissionDialog(MutableLiveData<ItemDescriptor> state) {
		permissionRequests = state;
	}

	public LiveData<NamePair> getResults() {
    	return results;
	}

	/**
	 * Opens an existing landscape with action 5, remembering its id as openEditor does.
	 */
	public void openLandscapeForEdit(@NonNull LandscapeItem item) {
		editedLandscapeId = item.landscapeId;
		DragPayload payload = new DragPayload();
		payload.action = 5;
		payload.uri = Uri.parse(item.landscapeId);
		commands.setValue(payload);
	}

	/**
	 * Posts action 9 with the source URI; the extras hold saved editor params when
	 * LandscapeEditorParams.load returns any, plus the remove-source, discovery and camera flags,
	 * and the result comes back through onLandscapeEdited.
	 */
	public void openPhotoInEditor(@NonNull Uri from, boolean removeSource, boolean isCameraPhoto) {
		if (landscapeState.showGalleryAndCameraDiscovery) {
			RsSystemContext.getInstance().getAnalytics().logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}

		Bundle params = new Bundle();
		Bundle savedParameters = new LandscapeEditorParams().load();
		if (savedParameters != null) {
			params.putBundle("extra_params", savedParameters);
		}
		params.putBoolean("param_remove_source", removeSource);
		// The "discovery" extra tells whether the gallery and camera discovery is shown.
		params.putBoolean("discovery", showDiscovery);
		params.putBoolean("extra_is_camera_photo", isCameraPhoto);

        DragPayload payload = new DragPayload();
		payload.action = 9;
		payload.uri = from;
		payload.extras = params;
        commands.setValue(payload);
	}
}
