/*
 * Imports landscapes from a URI in the background and reports progress, chosen tabs and messages
 * through LiveData objects the host supplies or reads. A single landscape goes through
 * readLandscape; under scoped storage without available storage it first asks the user via an
 * action-12 command and resumes from onActivityResult with the remembered URI. A folder import
 * through importLandscapes runs one ImportTask at a time, guarded by the static importInProgress
 * flag, and picks the author or recent tab from the kinds of entries found. setCommands,
 * setMessages and setProgress must be called before importing.
 */
package yo.host.ui.landscape.actionmode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.util.ListUtil;
import app.i18n.LocaleManager;
import app.task.BackgroundTask;
import app.event.Event;
import app.event.Listener;
import rs.lib.util.Utils;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.IdIndex;
import yo.host.ui.landscape.selection.state.ToggleOption;

public class ImportLandscapeController {
	/**
	 * Static, so the flag is shared by every controller instance and readable through isImporting
	 * without one.
	 */
	private static boolean importInProgress;
	private Uri pendingUri;
	private MutableLiveData<DragPayload> commands;
	private MutableLiveData<IdIndex> messages;
	private MutableLiveData<ToggleOption> progress;
	private ImportTask importTask;
	private MutableLiveData<Uri> importedUri = new MutableLiveData<>();
	private MutableLiveData<String> tabs = new MutableLiveData<>();

	public ImportLandscapeController() {
		RsSystemContext.getInstance().getContext();
	}

	public static boolean isImporting() {
		return importInProgress;
	}

	/**
	 * The listener removes itself on finish; progress is turned off in every case, but tabs and
	 * importedUri change only when the task reports no error.
	 */
	private void readLandscape(@NonNull Uri uri) {
		Utils.drainQueue();
		LandscapeImportTask task = new LandscapeImportTask(uri);
		task.onFinishSignal.add(new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				task.onFinishSignal.remove(this);
				progress.setValue(ToggleOption.off);
				if (task.getError() != null) return;
				tabs.setValue("recent");
				importedUri.setValue(task.getResultUri());
			}
		});
		task.start();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.drainQueue();
		if (resultCode != Activity.RESULT_OK) return;
		// Code 12 resumes a single import with the URI kept by requestImport; code 13 imports from
		// the URI the user picked.
		if (requestCode == 12) {
			readLandscape(pendingUri);
		}
		else if (requestCode == 13) {
			importLandscapes(data.getData());
		}
	}

	public void requestImport(@NonNull Uri uri) {
		Utils.drainQueue();
		LandscapeStorage storage = Host.getInstance().getModel().getLandscapeManager();
		// Without scoped storage, or with storage available, the import starts at once; otherwise
		// the user is asked first, with the primary external storage root as the picker's starting
		// point on API 26 and later.
		if (!AppConfig.useScopedStorage || storage.isAvailable()) {
			progress.setValue(ToggleOption.on);
			readLandscape(uri);
		} else {
			pendingUri = uri;
			DragPayload payload = new DragPayload();
			Bundle data = new Bundle();
			if (Build.VERSION.SDK_INT >= 26) {
				Uri extraUri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
				data.putParcelable(DocumentsContract.EXTRA_INITIAL_URI, extraUri);
			}
			payload.extras = data;
			payload.action = 12;
			commands.setValue(payload);
		}
	}

	public void importLandscapes(Uri uri) {
		AppConfig.logf("ImportLandscapeController", "importLandscapesFromUri: %s", uri);
		Utils.drainQueue();
		// Only one folder import may run; both assertions catch a second call before the first
		// finishes or is cancelled.
		Utils.assertNull(importTask, "Ouch!");
		Utils.assertFalse(importInProgress, "Ouch!");
		importInProgress = true;
		progress.setValue(new ToggleOption(true, LocaleManager.translate("Please wait..."), true));
		ImportTask task = new ImportTask(uri);
		task.onFinishSignal.addOnce(event -> {
			importInProgress = false;

			// The result is read through the importTask field, which is why the field is assigned
			// before start.
			List<LandscapeDirImportHelper.LandscapeImportEntry> result = importTask.getResult();
			importTask = null;
			progress.setValue(new ToggleOption(false));
			boolean authorFound = ListUtil.find(result, new AuthorFilter(ImportLandscapeController.this)) != null;
			boolean recentFound = ListUtil.find(result, new ImportedFilter(ImportLandscapeController.this)) != null;
			// If both kinds are found, the recent tab is set last and wins.
			if (authorFound) {
				tabs.setValue("author");
			}
			if (recentFound) {
				tabs.setValue("recent");
			}
			if (!authorFound && !recentFound) {
				messages.setValue(new IdIndex(LocaleManager.translate("No landscapes found"), 1));
			}
			else {
				messages.setValue(new IdIndex(LocaleManager.translate("Your landscapes restored"), 1));
			}
		});

		importTask = task;
		task.start();
	}

	public void setCommands(MutableLiveData<DragPayload> value) {
		commands = value;
	}

	public LiveData<Uri> getImportedUri() {
		return importedUri;
	}

	public void setMessages(MutableLiveData<IdIndex> value) {
		messages = value;
	}

	public void cancelImport() {
		AppConfig.log("ImportLandscapeController", "onImportCancel");
		progress.setValue(new ToggleOption(false));
		// Listeners are cleared before cancelling so the finish handler cannot run and read a null
		// importTask; calling this with no import running throws.
		importTask.onFinishSignal.clear();
		importTask.cancelLoad();
		importTask = null;
		importInProgress = false;
	}

	public void setProgress(MutableLiveData<ToggleOption> value) {
		progress = value;
	}

	public LiveData<String> getTabs() {
		return tabs;
	}

	/**
	 * Runs LandscapeDirImportHelper.importLandscapesFromUri in doRun and stores its list as the
	 * task result; cancelLoad stops the helper before the task itself.
	 */
	private static class ImportTask extends BackgroundTask<List<LandscapeDirImportHelper.LandscapeImportEntry>> {
		private final Uri uri;
		private LandscapeDirImportHelper loader;

		public ImportTask(Uri uri) {
			this.uri = uri;

			loader = new LandscapeDirImportHelper();
		}

		public void cancelLoad() {
			loader.cancel();
			cancel();
		}

		@Override
		protected void doRun() {
			setResult(loader.importLandscapesFromUri(uri));
		}
	}
}
