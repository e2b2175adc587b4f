/*
 * A view model for the landscape organizer screen. It keeps a ViewItemRepository of landscape
 * categories and connects the create, import and migration controllers and an ActionModeController
 * to shared LiveData channels. It turns clicks, back presses and activity results into events the
 * UI observes. Items flow from the repository into onItemsLoaded, which marks the selected item,
 * enables categories and posts a scroll target. Selections go through selectLandscape, which may
 * wait on the LandscapeSelector before loadLandscapeInfo and publishResult post a LandscapeExtras.
 * Args must be set through loadArgs or onRestoreState before items arrive or any selection is
 * made, because most paths read args without a null check.
 */
package yo.host.ui.landscape.organizer2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.platform.util.PermissionUtil;
import app.core.android.permission.StoragePermissions;
import app.core.util.ListUtil;
import app.i18n.LocaleManager;
import app.signal.ObservableProperty;
import app.signal.Signal;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;
import rs.lib.util.UriUtils;
import rs.lib.util.Utils;
import app.core2.PermissionCallback;
import yo.app.R;
import yo.host.Host;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.model.LicenseState;
import yo.host.settings.UiSettings2;
import yo.host.settings.HostPreferences;
import yo.host.paidfeature.ProductHolder;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode.ActionModeController;
import yo.host.ui.landscape.actionmode.CreateLandscapeController;
import yo.host.ui.landscape.actionmode.ImportLandscapeController;
import yo.host.ui.landscape.actionmode.LandscapeMigrationController;
import yo.host.ui.landscape.actionmode.LandscapeSelector;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.selection.state.ActionModeState;
import yo.host.ui.landscape.selection.state.ArgumentsHolder;
import yo.host.ui.landscape.selection.state.DialogParams;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.GridPosition;
import yo.host.ui.landscape.selection.state.IdIndex;
import yo.host.ui.landscape.selection.state.ItemDescriptor;
import yo.host.ui.landscape.selection.state.ListMode;
import yo.host.ui.landscape.selection.state.ToggleOption;
import yo.host.ui.landscape.selection.state.extras.ItemSummary;
import yo.host.ui.landscape.selection.state.extras.LandscapeExtras;
import yo.host.ui.landscape.selection.state.extras.LandscapeSelection;
import yo.host.ui.landscape.selection.state.extras.ListSettings;
import yo.host.ui.landscape.selection.state.extras.NamePair;
import yo.host.ui.landscape.selection.state.extras.StateFlags;
import yo.host.ui.landscape.selection.state.extras.TextEntry;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerViewModel extends AndroidViewModel {
    /**
     * Ten minutes expressed in milliseconds (600000). startDisposeTimer passes it as the IdleTimer
     * interval.
     */
    public static final long DISPOSE_TIMEOUT = (DebugFlags.logEnabled ? TimeUnit.MINUTES : TimeUnit.MINUTES).toMillis(10);
    /**
     * Read once, in the constructor. isArgsChanged compares it with the current license so that a
     * license change after construction counts as changed args.
     */
    private final boolean isPremium;
    private IdleTimer disposeTimer;
    /**
     * Starts true. scrollToItem clears it once a scroll position has been posted, so later item
     * reloads do not move the list again.
     */
    private boolean autoScroll;
    /**
     * startRestore sets it and onRestoringFinished clears it. While it is true, onItemsLoaded
     * skips scrolling, and category updates in getMergedRefreshes finish the restore.
     */
    private boolean restoring;
    /**
     * Set once a created landscape is saved. It is reported in the result extras, and it stops
     * selectLandscape from routing through the category selector.
     */
    private boolean modified;
    private boolean unlocked;
    /**
     * False until the first onItemsLoaded pass completes. During that first pass, categories other
     * than "native" are disabled when nothing is selected.
     */
    private boolean itemsLoaded;
    private LandscapeOrganizerParams args;
    private MutableLiveData<Boolean> disposeTimeout;
    private LandscapeSelector categoryState;
    private final ActionModeController landscapeDispatcher;
    /**
     * Holds the selected landscape id. saveSelection sets it from args, and onItemSelectionChanged
     * sets it to the new id, or to null on deselect.
     */
    private final ProductHolder selectionHolder;
    /**
     * The item from the most recent onItemClick. It lets a repeated click on the same item be
     * ignored and feeds updateSelection. It is cleared after each published result.
     */
    private LandscapeItem selectedItem;
    private final CreateLandscapeController photoDiscovery;
    private final ImportLandscapeController restoreManager;
    private final LandscapeMigrationController hintManager;
    private ViewItemRepository repository;

    /**
     * When the create controller reports a permission grant, the author and recent categories are
     * reloaded as a restore.
     */
    private final Listener reloadListener = event -> startRestore();

    /**
     * An imported landscape is selected from the "recent" category with no title and result code
     * -1.
     */
    private final Observer<Uri> uriListener = uri -> {
        selectLandscape(uri.toString(), "recent", null, -1);
    };

    private final Observer<String> stringListener = new Observer<String>() {
        @Override
        public void onChanged(String category) {
            // Each tab name the import controller emits names a category to reload.
            repository.reloadCategory(category);
        }
    };

    /**
     * Any new value of the repository's items runs onItemsLoaded again, whatever the list holds.
     */
    private final Observer<List<LandscapeCategory>> itemsListener = list -> {
        onItemsLoaded();
    };

    public Signal showEvent = new Signal();
    public Signal hideEvent = new Signal();

    /**
     * Mirrors the showcase state: single while loading, grid on error, none otherwise.
     * loadMoreShowcase reads it so it does not start a second load.
     */
    private MutableLiveData<ListMode> loadingState = new ObserveOnceLiveData<>();
    private MutableLiveData<Boolean> showcaseReady = new ObserveOnceLiveData<>();
    public Signal<ItemSummary> permissionRequests = new Signal<>();

    /**
     * Event channels the fragment observes. The constructor also hands actionEvents,
     * snackbarMessage, statusMessage and permissionDialog to the controllers, so the controllers
     * write to the same streams.
     */
    private MutableLiveData<ArgumentsHolder> dialogEvents = new ObserveOnceLiveData();
    private MutableLiveData<TextEntry> refreshEvents = new ObserveOnceLiveData();
    private MutableLiveData<ToggleOption> statusMessage = new ObserveOnceLiveData();
    private MutableLiveData<LandscapeExtras> resultState = new ObserveOnceLiveData();
    private MutableLiveData<ListSettings> fabState = new ObserveOnceLiveData();
    private MutableLiveData<ItemDescriptor> permissionDialog = new ObserveOnceLiveData();
    private MutableLiveData<DragPayload> actionEvents = new ObserveOnceLiveData();
    private MutableLiveData<IdIndex> snackbarMessage = new ObserveOnceLiveData();
    private MutableLiveData<DialogParams> fabVisibility = new ObserveOnceLiveData();
    private MutableLiveData<Integer> scrollPosition = new ObserveOnceLiveData();
    private MutableLiveData<GridPosition> scrollEvents = new ObserveOnceLiveData();
    private MutableLiveData<Boolean> storageRequest = new ObserveOnceLiveData();
    private MutableLiveData<StateFlags> tutorialState = new ObserveOnceLiveData();
    private MutableLiveData<Boolean> restoreDone = new ObserveOnceLiveData();
    private MutableLiveData<DialogParams> fabOverlay = new ObserveOnceLiveData();

    private final Observer<NamePair> resultListener = nameAndSubtitle -> onItemSaved(nameAndSubtitle);

    public LandscapeOrganizerViewModel(Application application) {
        super(application);
        new ObserveOnceLiveData<>();
        disposeTimeout = new ObserveOnceLiveData();
        categoryState = new LandscapeSelector();
        autoScroll = true;
        this.selectionHolder = new ProductHolder();
        repository = new ViewItemRepository();
        // observeForever is used because a view model has no lifecycle owner. onCleared removes
        // this observer.
        repository.getItems().observeForever(itemsListener);
        repository.getShowcaseRepository().getState().observeForever(state -> {
            // For example, a loading state maps to ListMode.createSingle and an error maps to
            // createGrid. onItemsLoaded repeats the same mapping.
            ListMode mode = state.isLoading() ? ListMode.createSingle() : (state.isError() ? ListMode.createGrid() : ListMode.createNone());
            loadingState.setValue(mode);
        });
        photoDiscovery = new CreateLandscapeController(application, repository);
        // All three controllers post to the one actionEvents channel, so the UI handles their
        // navigation requests from a single stream.
        photoDiscovery.setCommands(actionEvents);
        photoDiscovery.setPermissionDialog(permissionDialog);
        photoDiscovery.setMessages(snackbarMessage);
        photoDiscovery.getResults().observeForever(resultListener);
        photoDiscovery.permissionGranted.add(reloadListener);
        restoreManager = new ImportLandscapeController();
        restoreManager.setCommands(actionEvents);
        restoreManager.setProgress(statusMessage);
        restoreManager.getImportedUri().observeForever(uriListener);
        restoreManager.getTabs().observeForever(stringListener);
        restoreManager.setMessages(snackbarMessage);
        hintManager = new LandscapeMigrationController();
        hintManager.setProgressViewState(statusMessage);
        // After the storage migration finishes, the author and recent categories are reloaded just
        // as on a direct restore.
        hintManager.finishedSignal.add(event -> onRestoreRequested());
        landscapeDispatcher = new ActionModeController();
        landscapeDispatcher.setShareRequests(actionEvents);
        isPremium = Host.getInstance().getModel().getConfigStore().isLicensed();
    }

    /**
     * Does nothing when no timer is running. Tick listeners are removed before the reference is
     * dropped, so a stopped timer cannot reach onDisposeTick.
     */
    private void cancelDisposeTimer() {
        if (disposeTimer == null) return;
        AppConfig.trace("LandscapeOrganizerViewModel", "cancelDisposeTimer");
        disposeTimer.stop();
        disposeTimer.getTickSignal().removeAll();
        disposeTimer = null;
    }

    /**
     * Handles request codes 11 and 12. The picked URI is handed to the landscape manager first,
     * and only then are the author and recent categories reloaded.
     */
    private void onDocumentPicked(int resultCode, Intent data) {
        // A RESULT_OK with a null Intent or no URI is ignored.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Host host = Host.getInstance();
            host.getModel().getLandscapeManager().initializeWithUri(uri);
            startRestore();
        }
    }

    /**
     * Shows the discovery hint unless it is already shown
     */
    private void showDiscoveryHint() {
        // Continues only when the create controller reports discovery as shown and the tutorial is
        // not already enabled. It then posts fresh flags that are both enabled and active.
        if (!photoDiscovery.isDiscoveryShown()) return;
        StateFlags flags = tutorialState.getValue();
        if (flags != null && flags.enabled) return;
        flags = new StateFlags();

        flags.enabled = true;
        flags.active = true;
        tutorialState.setValue(flags);
    }

    /**
     * Builds a new, closed menu state on every call: reversed is false. toggleFab flips reversed
     * to true to open the menu. The visible, expanded and header fields come from args and the
     * colours from resources.
     */
    private ListSettings createFabState() {
        ListSettings listSettings = new ListSettings();
        listSettings.visible = true;
        listSettings.expanded = args.openEnabled;
        listSettings.columns = ContextCompat.getColor(getApplication(), R.color.fab_color);
        listSettings.showHeader = args.openCameraEnabled;
        listSettings.spacing = ContextCompat.getColor(getApplication(), R.color.fab_color);

        // Android SDK 19 and higher where granted permission
        listSettings.sorted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PermissionUtil.hasPermission(getApplication(), StoragePermissions.getPermission());
        listSettings.reversed = false;
        return listSettings;
    }

    /**
     * Runs once per IdleTimer tick and posts true to disposeTimeout.
     */
    private void onDisposeTick() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onDisposeTimeTick");
        disposeTimeout.setValue(true);
    }

    private void onItemsLoaded() {
        long t = System.currentTimeMillis();
        List<LandscapeCategory> categories = repository.getItems().getValue();
        AppConfig.traceFormat("LandscapeOrganizerViewModel", "onItemsLoaded: categories count %d", categories.size());

        String id = selectionHolder.getValue();
        // Only a null id makes premium items count as selected further down. A blank but non-null
        // id only affects category enabling here.
        boolean bol = id == null || id.trim().isEmpty();
        if (bol) {
            // Categories other than "native" are enabled only once the items have been loaded before
            for (int i = 0; i < categories.size(); i++) {
                LandscapeCategory e = categories.get(i);
                if ("native".equals(e.categoryId)) continue;

                // On the first pass itemsLoaded is still false, so every non-native category is
                // disabled. On later passes the same loop re-enables them.
                e.enabled = itemsLoaded;
            }
        }

        LandscapeItem hit = null;
        int index0 = -1;
        int index1 = -1;
        boolean hasHit = false;
        // Walks categories and items in order and stops at the first scroll target. favorite flags
        // are refreshed only for the items visited up to that stop. hit keeps the last favorite
        // item seen.
        for (int i = 0; i < categories.size(); i++) {
            LandscapeCategory category = categories.get(i);
            for (int j = 0; j < category.items.size(); j++) {
                LandscapeItem item = category.items.get(j);

                // With a null id, every premium item is marked favorite. For example, with id null
                // and premium true, favorite becomes true. Otherwise an item is favorite only when
                // its landscapeId equals id.
                boolean isFirst = item.premium && id == null;
                item.favorite = isFirst || id != null && id.equals(item.landscapeId);
                if (item.favorite) {
                    hit = item;
                }

                // An explicit scrollToLandscape wins. Without one, the first favorite item becomes
                // the scroll target.
                boolean scrollToThis = args.scrollToLandscape != null && (args.scrollToLandscape.equals(item.landscapeId));
                boolean underHit = item.favorite && args.scrollToLandscape == null;
                if (scrollToThis || underHit) {
                    index0 = i;
                    index1 = j;
                    hasHit = true;
                }

                if (hasHit) {
                    break;
                }
            }
            if (hasHit) {
                break;
            }
        }

        if (DebugFlags.analyticsEnabled) {
            for (int i = 0; i < categories.size(); i++) {
                LandscapeCategory item = categories.get(i);
                String categoryId = item.categoryId;
                // Debug output only. The "loaded" value logged is the negation of the category's
                // reversed flag.
                AppConfig.debugFormat("LandscapeOrganizerViewModel", "onItemsLoaded: category=%s, loaded=%b, item count=%d", categoryId, !item.reversed, item.items.size());
            }
        }

        // Set after the enabling loop, so the next pass re-enables categories.
        itemsLoaded = true;

        Map<String, LandscapeCategory> categoryById = repository.getItemsById();
        // The dispatcher gets the id-to-category map on every load so that its action mode works
        // on current items.
        landscapeDispatcher.setCategoryItems(categoryById);

        boolean isPortrait = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The native category is ordered first (0) in portrait and second (1) in landscape.
        // onConfigurationChanged keeps this value in step afterwards.
        categoryById.get("native").sortOrder = isPortrait ? 0 : 1;

        // The selected item's category is made visible only outside selection mode.
        if (hit != null && hit.selected && !args.selectionMode) {
            categoryById.get(hit.category).visible = true;
        }

        AppConfig.traceFormat("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in %d ms", (System.currentTimeMillis() - t));
        showcaseReady.setValue(true);

        // While an import is running, the status stays on with a wait message. Otherwise it is
        // switched off.
        if (!ImportLandscapeController.isImporting()) {
            statusMessage.postValue(ToggleOption.off);
        } else {
            statusMessage.postValue(new ToggleOption(true, "Подождите ..."));
        }

        ListMode mode = loadingState.getValue();
        // The loading mode is recomputed from the current showcase state so that loadingState
        // matches it after a reload.
        Resource<List<LandscapeCategory>> resource = (Resource)repository.getShowcaseRepository().getState().getValue();
        if (resource != null) {
            mode = resource.isLoading() ? ListMode.createSingle() : (resource.isError() ? ListMode.createGrid() : ListMode.createNone());
            loadingState.postValue(mode);
        }

        // Scrolls only while autoScroll is still true, and never during a restore.
        // onRestoringFinished posts its own scroll position instead.
        if (!restoring && autoScroll) {
            scrollToItem(hit, index0, index1);
        }

        AppConfig.traceFormat("LandscapeOrganizerViewModel", "onItemsLoaded: finished in %d ms", (System.currentTimeMillis() - t));
    }

    private void onRestoreRequested() {
        startRestore();
    }

    /**
     * restoring must be set before the reloads start, because the category updates they produce
     * are what trigger onRestoringFinished in getMergedRefreshes.
     */
    private void startRestore() {
        restoring = true;
        repository.reloadCategory("author");
        repository.reloadCategory("recent");
    }

    private void clearTutorialState() {
        tutorialState.setValue((StateFlags)null);
    }

    private void startDisposeTimer() {
        AppConfig.trace("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
        // A new timer is created on every call. onShowFragment, onDestroyFragment and onCleared
        // cancel it through cancelDisposeTimer.
        disposeTimer = new IdleTimer(DISPOSE_TIMEOUT, 1);
        DisposeTickListener disposeTicker = new DisposeTickListener();
        disposeTimer.getTickSignal().add(disposeTicker);
        disposeTimer.start();
    }

    public LiveData<DialogParams> getFabOverlay() {
        return fabOverlay;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void reloadLandscapes() {
        // A full reload. The new items reach onItemsLoaded through itemsListener.
        repository.loadItems();
    }

    public void onFabClick() {
        toggleFab();
    }

    /**
     * Back is consumed in three stages: close an open FAB menu (and post disabled tutorial flags),
     * then hide an enabled tutorial, otherwise publish an empty selection with result code 0. It
     * always returns true.
     */
    public boolean onBackPressed() {
        ListSettings listSettings = fabState.getValue();
        // An open menu is closed first. Disabled tutorial flags are posted with it, so the
        // tutorial is hidden too.
        if (listSettings != null && listSettings.reversed) {
            listSettings.reversed = false;
            fabState.setValue(listSettings);

            tutorialState.setValue(new StateFlags(false));
            return true;
        }

        StateFlags flags = (StateFlags)tutorialState.getValue();
        if (flags != null && flags.enabled) {
            flags.enabled = false;
            tutorialState.setValue(flags);

            return true;
        }

        // With neither the menu nor the tutorial open, back publishes a null selection with result
        // code 0.
        selectLandscape(null, null, null, 0);
        return true;
    }

    public void onAddClick() {
        // Posts a DragPayload with only its action field set, carrying no URI or extras.
        DragPayload payload = new DragPayload();
        payload.action = 4;
        actionEvents.setValue(payload);
    }

    public void onCameraClick() {
        // When discovery is shown, the tutorial is cleared and an analytics event is logged before
        // the camera opens.
        if (photoDiscovery.isDiscoveryShown()) {
            clearTutorialState();
            RsSystemContext context = RsSystemContext.getInstance();
            context.getAnalytics().logEvent("lo_discovery_open_camera", new Bundle());
        }

        photoDiscovery.openCamera();
    }

    public void onConfigurationChanged() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onConfigurationChanged");
        // The native category's order is recomputed the same way onItemsLoaded does it. For
        // example, turning from portrait to landscape changes sortOrder from 0 to 1 and posts a
        // highlighted refresh for "native". An unchanged orientation posts nothing.
        boolean isPortrait = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        LandscapeCategory item = repository.getItemsById().get("native");
        int v = isPortrait ? 0 : 1;
        boolean isChanged = item.sortOrder != v;
        if (!isChanged) return;
        item.sortOrder = v;
        TextEntry entry = new TextEntry(item.categoryId);
        entry.highlighted = true;
        refreshEvents.setValue(entry);
    }

    public void onFragmentResumed() {
        landscapeDispatcher.confirmDelete();
    }

    /**
     * Removes every show and hide listener, drains the queue and stops the dispose timer.
     */
    public void onDestroyFragment() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onDestroyFragment");
        hideEvent.removeAll();
        showEvent.removeAll();
        Utils.drainQueue();
        cancelDisposeTimer();
    }

    public void onBrowsePhoto() {
        if (photoDiscovery.isDiscoveryShown()) {
            clearTutorialState();
            RsSystemContext context = RsSystemContext.getInstance();
            context.getAnalytics().logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        photoDiscovery.browseForPhoto();
    }

    public void onDiscoveryStop() {
        photoDiscovery.editSelected();
    }

    public void onHideFragment() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onHideFragment");
        // The queue is drained and the dispose timer started before listeners hear the hide event.
        Utils.drainQueue();
        startDisposeTimer();
        hideEvent.dispatchEmpty();
    }

    public void onViewPaused() {

    }

    public void onViewResumed() {

    }

    public void onTutorialRequested() {
        // Publishes a null selection with result code 11 and closes the FAB overlay.
        selectLandscape(null, null, null, 11);
        fabOverlay.setValue(new DialogParams(false));
    }

    public void onDiscoveryRefresh() {
        // Hands the refresh over to the import controller as a cancel of the import.
        restoreManager.cancelImport();
    }

    public void loadMoreShowcase() {
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            return;
        }
        // Returns while a load is in progress (single) and after an error (grid). Retrying after
        // an error goes through onRetryShowcaseLoad, which ignores this mode.
        ListMode mode = loadingState.getValue();
        if (mode != null && mode.isSingle()) {
            return;
        }
        if (mode != null && mode.isGrid()) {
            return;
        }
        ShowcaseViewItemRepository sr = repository.getShowcaseRepository();
        if (!sr.hasMore()) {
            return;
        }
        Resource<List<LandscapeCategory>> resource = (Resource)sr.getState().getValue();
        // loadMore runs only when the repository is not already loading. Either way, loadingState
        // is set to single and showcaseReady is posted afterwards.
        if (resource == null || !resource.isLoading()) {
            sr.loadMore(2);
        }
        loadingState.setValue(ListMode.createSingle());
        showcaseReady.postValue(true);
    }

    public void toggleFab() {
        ListSettings listSettings = getFabState().getValue();
        // collapse the menu if it is already open
        if (listSettings != null && listSettings.reversed) {
            listSettings.reversed = false;
            fabState.setValue(listSettings);
            return;
        }

        listSettings = createFabState();

        // While the tutorial is enabled, both colour fields are overridden with the same constant.
        StateFlags flags = (StateFlags)getTutorialState().getValue();
        if (flags != null && flags.enabled) {
            listSettings.spacing = 0xff01ab59;
            listSettings.columns = 0xff01ab59;
            // The first open during an active tutorial changes the flags to inactive and locked.
            // Later opens leave them as they are.
            if (flags.active) {
                flags.active = false;
                flags.locked = true;
                tutorialState.setValue(flags);
            }
        }

        listSettings.reversed = true;
        fabState.setValue(listSettings);
    }

    public void onRestoreUserItemsClick() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onRestoreUserItemsClick");
        Host host = Host.getInstance();
        // Three paths follow. With a usable landscape manager, the stored folder URI is compared
        // with the storage URI. In debug mode, storage access is requested. Otherwise, with write
        // permission the list scrolls to the author category, and without it a permission dialog
        // is shown.
        if (host.getModel().getLandscapeManager().isAvailable()) {
            Uri uri = HostPreferences.getUri("storageYoWindowFolder");
            // The stored folder URI is resolved and rewritten by a string replace into the form
            // StoragePermissions returns, so the two URIs can be compared directly.
            Uri yoWindowUri = Uri.parse(UriUtils.resolver.resolve(uri.toString()).replace("tree/primary:/document/primary:", "root/primary"));
            Uri selectedUri = StoragePermissions.getStorageUri(getApplication());
            boolean accessGranted = selectedUri.equals(yoWindowUri);
            if (accessGranted) {
                // Access to the folder already matches, so the import starts at once. Otherwise
                // the UI is asked, through action 13, to obtain it.
                restoreManager.importLandscapes(uri);
            } else {
                DragPayload payload = new DragPayload();
                payload.action = 13;
                actionEvents.setValue(payload);
            }
        } else {
            if (AppConfig.debugMode) {
                storageRequest.setValue(true);
                return;
            }
            if (PermissionUtil.hasPermission(getApplication(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                List<LandscapeCategory> items = repository.getItems().getValue();
                LandscapeCategory user = ListUtil.find(items, new ListUtil.Condition<LandscapeCategory>() {
                    @Override
                    protected boolean condition() {
                        return "author".equals(getItem().categoryId);
                    }
                });

                // ListUtil.find may return null when no "author" category exists, which would
                // throw here; onRestoringFinished checks for null.
                boolean hasUser = !user.items.isEmpty();
                if (!hasUser) {
                    snackbarMessage.setValue(new IdIndex(LocaleManager.translate("No landscapes found"), 1));
                } else {
                    // Scrolls the category list to the author category's index.
                    Integer p = items.indexOf(user);
                    scrollPosition.setValue(p);
                }
                return;
            }

            // The request's callback calls startRestore once the permission is granted.
            ItemDescriptor req = createPermissionRequest();
            permissionDialog.setValue(req);
        }
    }

    public void onRetryShowcaseLoad() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
        ShowcaseViewItemRepository sr = repository.getShowcaseRepository();

        // Calling this with no further showcase pages throws, so callers must check hasMore first.
        if (!sr.hasMore()) throw new IllegalStateException("No more items");

        Resource<?> resource = (Resource)sr.getState().getValue();
        // Unlike loadMoreShowcase, the current loadingState is not checked here, so a retry can
        // leave the error (grid) mode.
        boolean loading = resource.isLoading();

        if (!loading) {
            sr.loadMore(2);
        }

        loadingState.setValue(ListMode.createSingle());
        showcaseReady.postValue(true);
    }

    public void onShowFragment() {
        AppConfig.trace("LandscapeOrganizerViewModel", "onShowFragment");
        Utils.drainQueue();
        // A new showing starts with no user pick, so selectLandscape may route through the
        // category selector again.
        categoryState.resetUserPicked();
        cancelDisposeTimer();
        // When the selection is "#random", the random category is reloaded on every show.
        if ("#random".equals(args.getSelectedLandscapeId())) {
            repository.reloadCategory("random");
        }

        showEvent.dispatchEmpty();
    }

    public void onShowAuthorToggle() {
        ListSettings listSettings = createFabState();
        // The menu state is rebuilt, and it is hidden in selection mode.
        listSettings.visible = !args.selectionMode;
        fabState.setValue(listSettings);
    }

    public void onDiscoveryIntro() {
        showDiscoveryHint();
    }

    public void onPermissionCheck() {
        // Either moves landscapes to permitted storage or restores at once. In both cases author
        // and recent end up reloaded, the first through the migration's finishedSignal.
        boolean shouldMigrate = MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(getApplication());
        if (shouldMigrate) {
            hintManager.migrateToStorage();
        } else startRestore();
    }

    public void markCategoriesLoaded() {
        List<LandscapeCategory> items = repository.getItems().getValue();
        // Enables every disabled category and posts one refresh for each one changed. For example,
        // three disabled categories produce three refresh events.
        for (int i = 0; i < items.size(); i++) {
            LandscapeCategory item = items.get(i);
            if (item.enabled) continue;
            item.enabled = true;

            TextEntry entry = new TextEntry(item.categoryId);
            refreshEvents.setValue(entry);
        }
    }

    public void onEditStart() {
        new LandscapeSelection();
        // Asks the category selector to refresh its state.
        categoryState.refresh();
    }

    public void onDiscoveryResume() {
        showDiscoveryHint();
    }

    public ActionModeController getLandscapeDispatcher() {
        return landscapeDispatcher;
    }

    public ObservableProperty<ActionModeState> getLandscapeEvents() {
        return landscapeDispatcher.getActionModeState();
    }

    public LiveData<DragPayload> getActionEvents() {
        return actionEvents;
    }

    public LiveData<Boolean> getShowcaseReady() {
        return showcaseReady;
    }

    public LiveData<GridPosition> getScrollEvents() {
        return scrollEvents;
    }

    public LiveData<Integer> getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Builds a new mediator on every call, merging local refreshes, action-mode item updates and
     * repository category updates. While a restore is running, a category update runs
     * onRestoringFinished before it is forwarded.
     */
    public LiveData<TextEntry> getMergedRefreshes() {
        MediatorLiveData<TextEntry> mr = new MediatorLiveData<>();
        mr.addSource(refreshEvents, entry -> mr.setValue(entry));
        mr.addSource(landscapeDispatcher.getItemUpdates(), entry -> mr.setValue(entry));
        mr.addSource(repository.getCategoryUpdates(), entry -> {
            if (restoring) {
                onRestoringFinished(repository.getItems().getValue());
            }
            mr.setValue(entry);
        });
        return mr;
    }

    public LiveData<DialogParams> getFabVisibility() {
        return fabVisibility;
    }

    public CreateLandscapeController getPhotoDiscovery() {
        return photoDiscovery;
    }

    public MutableLiveData<ListSettings> getFabState() {
        return fabState;
    }

    public LiveData<Boolean> getDisposeTimeout() {
        return disposeTimeout;
    }

    public MutableLiveData<ArgumentsHolder> getDialogEvents() {
        return dialogEvents;
    }

    public LiveData<StateFlags> getTutorialState() {
        return tutorialState;
    }

    public LiveData<List<LandscapeCategory>> getItems() {
        return repository.getItems();
    }

    public LandscapeSelector getCategoryState() {
        return categoryState;
    }

    public LiveData<ItemDescriptor> getPermissionDialog() {
        return permissionDialog;
    }

    public LiveData<ToggleOption> getStatusMessage() {
        return statusMessage;
    }

    public LiveData<Boolean> getRestoreDone() {
        return restoreDone;
    }

    public LiveData<LandscapeExtras> getResultState() {
        return resultState;
    }

    public LiveData<ListMode> getLoadingState() {
        return loadingState;
    }

    public LiveData<Boolean> getStorageRequest() {
        return storageRequest;
    }

    public LiveData<IdIndex> getSnackbarMessage() {
        return snackbarMessage;
    }

    /**
     * Copies the selected id from the given params into selectionHolder, replacing whatever was
     * held.
     */
    private void saveSelection(LandscapeOrganizerParams args) {
        selectionHolder.setValue(args.getSelectedLandscapeId());
    }

    @Override
    protected void onCleared() {
        // Undoes the constructor's forever observers and signal listeners, disposes the
        // dispatcher, stops showcase observation and migration, and stops the timer.
        categoryState.reset();
        photoDiscovery.getResults().removeObserver(resultListener);
        restoreManager.getImportedUri().removeObserver(uriListener);
        restoreManager.getTabs().removeObserver(stringListener);
        photoDiscovery.permissionGranted.remove(reloadListener);
        landscapeDispatcher.dispose();
        repository.getItems().removeObserver(itemsListener);
        repository.stopObservingShowcase();
        hintManager.cancelMigration();
        cancelDisposeTimer();
    }

    /**
     * Result of request 16. It needs RESULT_OK and a data URI. An optional index extra updates the
     * selector and marks it as user-picked, which lets selectLandscape skip the selector. The
     * edited item comes from the "item" extra.
     */
    private void onItemEdited(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        if (data.getData() != null) {
            if (data.hasExtra("bindingPropItem")) {
                int index = data.getIntExtra("bindingPropItem", categoryState.getSelectedIndex());
                categoryState.setSelectedIndex(index);
                categoryState.userPicked = true;
            }
            LandscapeItem item = data.getParcelableExtra("item");
            selectLandscape(item.landscapeId, item.category, null, -1);
        }
    }

    /**
     * Describes a WRITE_EXTERNAL_STORAGE request with code 123. Its callback restores only when
     * the first result equals 0, the Android granted value. An empty result array is ignored.
     */
    public ItemDescriptor createPermissionRequest() {
        ItemDescriptor request = new ItemDescriptor();
        request.index = 123;
        request.subtitle = "android.permission.WRITE_EXTERNAL_STORAGE";
        request.name = LocaleManager.translate("A permission required to open files");
        request.info = new PermissionCallback() {
            @Override
            public void onResult(int[] permissions) {
                if (permissions.length == 0) {
                    return;
                }

                boolean ok = permissions[0] == 0;
                if (!ok) {
                    return;
                }

                startRestore();
            }
        };

        return request;
    }

    public void dispatchAction(DragPayload result) {
        // Forwards the share result to the action-mode controller.
        landscapeDispatcher.onShareFinished(result);
    }

    /**
     * True when the id is in the author category and nothing is selected, or when exactly one of
     * the new and the current selection is an author item. For example, if both are author items,
     * or neither is, the result is false.
     */
    private boolean isAuthorLandscape(String landscapeId) {
        LandscapeItem authorItem = repository.findItem("author", landscapeId);
        if (authorItem != null && selectionHolder.getValue() == null) return true;

        if (selectionHolder.getValue() != null) {
            LandscapeItem selectedAuthor = repository.findItem("author", selectionHolder.getValue());
            if ((selectedAuthor != null && authorItem == null)
                    || (selectedAuthor == null && authorItem != null))
                return true;
        }
        return false;
    }

    /**
     * Works only on the item from the last click. A locked item is unlocked, and its category and
     * index are dispatched. Otherwise, a category still flagged new loses the flag, gets a
     * highlighted refresh and is updated in the showcase repository.
     */
    private void updateSelection(String selectedId) {
        if (selectedId == null) return;
        LandscapeItem item = selectedItem;
        if (item == null) return;

        boolean isInfoUpdated = false;
        isInfoUpdated = item.locked;
        if (isInfoUpdated) {
            item.locked = !isInfoUpdated;
        }

        LandscapeCategory category = repository.getItemsById().get(selectedItem.category);
        if (isInfoUpdated) {
            ItemSummary s = new ItemSummary();
            s.title = selectedItem.category;
            s.count = category.items.indexOf(selectedItem);
            s.unread = true;
            permissionRequests.dispatch(s);
        } else {
            if (!category.isNew) return;
            category.isNew = false;
            TextEntry entry = new TextEntry(category.categoryId);
            entry.highlighted = true;
            refreshEvents.setValue(entry);
            repository.getShowcaseRepository().updateGroupNew(category);
        }
    }

    /**
     * Restores the discovery state before loadArgs. It then sets up the selector: index 1 when the
     * location has no landscape id or "#global", index 0 otherwise. It also connects the
     * dispatcher's dialog, busy and edit hooks.
     */
    public void onRestoreState(Bundle args, Bundle state) {
        LandscapeOrganizerParams params = LandscapeOrganizerParams.fromBundle(args);
        if (state != null) {
            photoDiscovery.restoreState(state);
        }

        String landscapeId = params.locationInfo.findLandscapeId();
        boolean global = landscapeId == null || "#global".equals(landscapeId);

        loadArgs(args);

        categoryState.defaultTitle = params.locationInfo.getName();
        categoryState.enabled = params.useGeoLocation;
        categoryState.setSelectedIndex(global ? 1 : 0);

        landscapeDispatcher.setDeleteDialogState(fabVisibility);
        landscapeDispatcher.setBusyState(statusMessage);
        landscapeDispatcher.setEditRequester(photoDiscovery);
        landscapeDispatcher.itemChangeSignal.add(s-> permissionRequests.dispatch(s));
    }

    /**
     * Replaces args, pushes them to the repository and controllers, and resets selectionHolder to
     * the args' selected id.
     */
    public void loadArgs(Bundle bundle) {
        args = LandscapeOrganizerParams.fromBundle(bundle);
        applyArgs(args);
        saveSelection(args);
    }

    private void applyArgs(LandscapeOrganizerParams args) {
        repository.setParams(args);
        photoDiscovery.setLandscapeState(args);
        landscapeDispatcher.setUserProvider(args);
    }

    public void openCategory(LandscapeCategory category) {
        DragPayload payload = new DragPayload();
        payload.action = 17;
        // The arguments carry the location name, the geo flag and the category for the
        // category-items screen.
        payload.extras = LandscapeCategoryItemsFragment.Companion.createArguments(this.args.locationInfo.getName(), this.args.useGeoLocation, category);
        actionEvents.setValue(payload);
    }

    public void restoreDiscoveryState(Bundle state) {
        // Writes the discovery controller's state into the given bundle.
        photoDiscovery.saveState(state);
    }

    public void onNavigationChanged(boolean removed) {
        // Only when removed is false: the menu state is cleared and an enabled tutorial is
        // disabled.
        if (!removed) {
            fabState.setValue((ListSettings) null);

            StateFlags flags = tutorialState.getValue();
            if (flags != null && flags.enabled) {
                flags.enabled = false;
                tutorialState.setValue(flags);
            }
        }
    }

    public boolean onItemAction(int position, LandscapeItem item) {
        ActionModeState state = getLandscapeEvents().getValue();
        // A long action on a pinned item starts selection mode when none is running and is
        // consumed. Every other case returns false.
        if (item.pinned && (state == null || !state.started)) {
            landscapeDispatcher.startSelection(position, item);
            return true;
        }

        if (state != null && state.started) {
            return false;
        }

        return false;
    }

    private void onResultCode(int resultCode, Intent data) {
        // A cancelled result does nothing. Code 11 passes on a null selection. RESULT_OK selects
        // the landscape and category named in the extras.
        if (resultCode == Activity.RESULT_CANCELED) return;

        // code 11 is passed on as the result
        if (resultCode == 11) {
            selectLandscape(null, null, null, 11);
            return;
        }

        // select landscape
        if (resultCode == Activity.RESULT_OK) {
            selectLandscape(data.getStringExtra("landscapeId"), data.getStringExtra("categoryId"), null, -1);
        }
    }

    public boolean isArgsChanged(LandscapeOrganizerParams args) {
        // True when there are no args yet, when the params differ, when the license changed since
        // construction, or whenever a scroll target is requested. For example, a non-empty
        // scrollToLandscape always forces true.
        boolean changed = this.args == null || this.args.differsFrom(args) || (isPremium() != Host.getInstance().getModel().getConfigStore().isLicensed()) || !TextUtils.isEmpty(args.scrollToLandscape);

        return changed;
    }

    private void onItemSaved(NamePair nameAndSubtitle) {
        // A saved landscape marks the session modified, and it is then selected in the author
        // category with its subtitle as the name.
        modified = true;
        selectLandscape(nameAndSubtitle.title, "author", nameAndSubtitle.subtitle, -1);
    }

    private void loadLandscapeInfo(String id) {
        if (id == null) return;
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);

        // When the new id differs from the args' selected id, the old selection is turned off
        // first and the new one turned on, so selectionHolder ends with the new id.
        if (id != null && !id.equals(args.getSelectedLandscapeId())) {
            if (args.getSelectedLandscapeId() != null) {
                onItemSelectionChanged(args.getSelectedLandscapeId(), false);
            }
        }

        if (id != null) {
            onItemSelectionChanged(id, true);
        }

        if (landscapeInfo == null) {
            AppConfig.warn("landscapeInfo is null");
            return;
        }

        // Clears the new flag and applies both the info and the collection, so the change is
        // stored.
        landscapeInfo.setNew(false);
        landscapeInfo.apply();
        LandscapeInfoCollection.geti().apply();
    }

    private void scrollToItem(LandscapeItem hit, int index0, int index1) {
        boolean verticalScroll = args.scrollToLandscape != null;

        // With showNew, the target becomes the "near" category and its first locked item, or index
        // 0 when none is locked. For example, near at index 2 with its first locked item at 5
        // gives GridPosition(2, 5).
        if (args.showNew) {
            List<LandscapeCategory> categories = repository.getItems().getValue();
            index0 = ListUtil.findFirstIndex(categories, new ListUtil.Condition<LandscapeCategory>() {
                @Override
                protected boolean condition() {
                    return "near".equals(getItem().categoryId);
                }
            });
            index1 = ListUtil.findIndex(repository.getItemsById().get("near").items, new ListUtil.Condition<LandscapeItem>() {
                @Override
                protected boolean condition() {
                    return getItem().locked;
                }
            });

            if (index1 == -1) {
                index1 = 0;
            }
        }

        boolean isAuthorItem = hit != null && "author".equals(hit.category);
        // Scrolls vertically when the hit is an author item, when showNew is set, when a scroll
        // target was given, or when the selection is "#random".
        verticalScroll = isAuthorItem || args.showNew || verticalScroll;

        verticalScroll = verticalScroll || "#random".equals(args.getSelectedLandscapeId());
        AppConfig.traceFormat("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d, verticalScroll=%b", index0, index1, verticalScroll);
        // Posts only when both indexes are found. Posting also turns autoScroll off for later
        // loads.
        if (index0 > -1 && index1 > -1) {
            autoScroll = false;
            GridPosition position = new GridPosition(index0, index1);
            position.vertical = verticalScroll;
            position.middle = args.scrollToMiddle;
            scrollEvents.postValue(position);
        }
    }

    private void publishResult(String landscapeId, String name, int resultCode) {
        LandscapeExtras extras = new LandscapeExtras();
        // With geo location on, the resolved current city id is stored as the last geo location
        // before the result is built.
        if (args.useGeoLocation) {
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String cityId = locationManager.getGeoLocationInfo().getLocationId();
            if (cityId != null) {
                String resolvedId = locationManager.resolveCityId(cityId);
                UiSettings2.setLastGeoLocationId(resolvedId);
            }
        }
        if (args.useGeoLocation && !args.selectionMode) {
            // The geo flag is reported only outside selection mode, and it is true when the
            // selector sits on index 1.
            extras.geoLocation = categoryState.getSelectedIndex() == 1;
        }

        extras.selectedId = landscapeId;
        extras.name = name;
        extras.modified = modified;
        extras.unlocked = unlocked;
        extras.galleryDiscovery = photoDiscovery.isDiscoveryShown();
        if ("#random".equals(args.scrollToLandscape)) {
            extras.hasPreview = true;
        }

        // A preview is requested for a "#random" scroll target or for a selection that
        // isAuthorLandscape reports.
        if (landscapeId != null && isAuthorLandscape(landscapeId)) {
            extras.hasPreview = true;
        }

        AppConfig.traceFormat("LandscapeOrganizerViewModel", "setResult: %s, modified=%b, unlocked=%b", landscapeId, modified, unlocked);
        extras.resultCode = resultCode;
        resultState.setValue(extras);
    }

    public void openCreateTutorial(LandscapeCategory category) {
        DragPayload payload = new DragPayload();
        // The tutorial URI ends with the language of the current locale.
        payload.uri = Uri.parse("http://tutorials.example/tutorial/create_photo_landscape/" + LocaleManager.languageOf(LocaleManager.getLocale()));
        payload.action = 10;
        actionEvents.setValue(payload);
    }

    public void onItemClick(int position, LandscapeItem item) {
        ActionModeState state = getLandscapeEvents().getValue();
        // During action mode a click only toggles the item's selection.
        if (state != null && state.started) {
            landscapeDispatcher.toggleItem(position, item);
            return;
        }

        Host host = Host.getInstance();
        LicenseState license = host.getModel().getConfigStore();
        // An expanded item without a license opens the overlay dialog instead of being selected.
        if(item.expanded && !license.isLicensed()) {
            fabOverlay.setValue(new DialogParams(true));
            return;
        }
        String landscapeId = item.landscapeId;
        // Premium items are selected with a null landscape id.
        if (item.premium) {
            landscapeId = null;
        }

        String thumbnail = item.title;

        // ignore a repeated click on the same item
        if (selectedItem == item) {
            return;
        } else {
            selectedItem = item;
        }

        boolean dbl = DebugFlags.logEnabled;
        LandscapeCategory cat = repository.getCategory(item.category);
        // The landscape card opens only when debug logging is on and the item's category is
        // expanded. selectedItem is cleared so the next click is not ignored.
        dbl &= cat.expanded;

        if (dbl) {
            selectedItem = null;
            openLandscapeCard(item);
            return;
        }

        selectLandscape(landscapeId, item.category, thumbnail, -1);
    }

    private void onRestoringFinished(List<LandscapeCategory> items) {
        AppConfig.trace("LandscapeOrganizerViewModel", "onRestoringFinished:");
        LandscapeCategory user = ListUtil.find(items, new ListUtil.Condition<LandscapeCategory>() {
            @Override
            protected boolean condition() {
                return "author".equals(getItem().categoryId);
            }
        });

        // The restore counts as successful only when an author category exists and has items. The
        // message and the scroll position depend on that.
        boolean hasUser = user != null && !user.items.isEmpty();
        String message = LocaleManager.translate("Your landscapes restored");

        if (!hasUser) {
            message = LocaleManager.translate("No landscapes found");
        }

        int duration = 1;
        IdIndex index = new IdIndex(message, duration);
        snackbarMessage.postValue(index);
        // restoreDone is posted as false whatever the outcome.
        restoreDone.postValue(false);

        if (hasUser) {
            Integer p = items.indexOf(user);
            scrollPosition.postValue(p);
        }

        // Cleared last, so onItemsLoaded does not scroll while the restore result is being posted.
        restoring = false;
    }

    private void openLandscapeCard(LandscapeItem item) {
        // The card arguments carry the location name, the geo flag and the item.
        Bundle bundle = LandscapeCardFragment.Factory.createArguments(this.args.locationInfo.getName(), this.args.useGeoLocation, item);
        DragPayload payload = new DragPayload();
        payload.action = 16;
        payload.extras = bundle;
        actionEvents.setValue(payload);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code. Codes 2, 3, 5, 7, 8 and 9 go to the create controller.
        // Code 12 is handled both as a picked document and by the import controller. Unknown codes
        // are ignored.
        switch (requestCode) {
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                photoDiscovery.onActivityResult(requestCode, resultCode, data);
                break;

            case 4:
                onFileSelected(resultCode, data);
                break;

            case 6:
                landscapeDispatcher.onActivityResult(resultCode, data);
                break;

            case 11:
                onDocumentPicked(resultCode, data);
                break;

            case 12:
                onDocumentPicked(resultCode, data);
                restoreManager.onActivityResult(requestCode, resultCode, data);
                break;
            case 13:
                // Request 13 expects the folder URI to be stored already and asserts that before
                // the import controller handles the result.
                Utils.assertNotNull(HostPreferences.getUri("storageYoWindowFolder"), "Ouch....");
                restoreManager.onActivityResult(requestCode, resultCode, data);
                break;
            case 16:
                onItemEdited(resultCode, data);
                break;
            case 17:
                onResultCode(resultCode, data);
                break;
            default:
                break;
        }
    }

    private void onFileSelected(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        if (data == null) {
            return;
        }

        if (data.getData() != null) {
            Uri uri = data.getData();
            // Files whose content info cannot be loaded get an error snackbar. A .yla file is
            // passed to import, and anything else opens as a photo in the editor with both flags
            // false.
            ContentInfoLoader.ContentInfo info = ContentInfoLoader.loadInfoSafe(getApplication(), uri);

            if (info == null) {
                String message = LocaleManager.translate("Landscape file must have an .yla or image extension?");
                IdIndex idIndex = new IdIndex(message, 0);
                snackbarMessage.setValue(idIndex);
                return;
            }

            if (info.isYlaFile) {
                restoreManager.requestImport(uri);
            } else {
                // open the photo in the editor
                photoDiscovery.openPhotoInEditor(uri, false, false);
            }
        }
    }

    private void selectLandscape(String landscapeId, String categoryId, String panoramaTitle, int resultCode) {
        String selectedId = args.getSelectedLandscapeId();
        // The selector detour applies only with a non-null id, geo location on, no user pick and
        // no saved edit.
        boolean skipCategoryState = landscapeId != null;

        skipCategoryState &= args.useGeoLocation;
        skipCategoryState &= !categoryState.userPicked;
        skipCategoryState &= !modified;
        if (skipCategoryState) {
            LandscapeItem item = repository.findItem(categoryId, landscapeId);
            LandscapeItem currentItem = repository.findItemByFilter(selectedId, null);
            // switching between a "near" item and any other item goes through the category selector
            boolean nearItem = item != null && "near".equals(item.category);
            boolean nearSelected = currentItem != null && "near".equals(currentItem.category);
            // The detour is needed when the new and the current selection differ in being "near"
            // items, or for a new geo location. For example, a near item replacing a non-near one
            // opens the selector and defers loading and publishing to its onDone.
            boolean matchLevel = nearItem != nearSelected;
            if (matchLevel || args.isNewGeoLocation) {
                categoryState.setOnDone(() -> {
                    loadLandscapeInfo(landscapeId);
                    publishResult(landscapeId, panoramaTitle, resultCode);
                    selectedItem = null;
                    return null;
                });
                categoryState.open(nearItem);
                return;
            }
        }

        // On the direct path, the order is: mark info and favorites, update the clicked item,
        // publish the result, then clear selectedItem so the next click is accepted.
        loadLandscapeInfo(landscapeId);
        updateSelection(landscapeId);
        publishResult(landscapeId, panoramaTitle, resultCode);
        selectedItem = null;
    }

    private void onItemSelectionChanged(String id, boolean value) {
        String landscapeId = id;
        AppConfig.debugFormat("LandscapeOrganizerViewModel", "onItemSelectionChanged: %s selected %b", id, value);
        // Looks for the item whose favorite flag is still the opposite of value, so an item
        // already in the requested state is left alone.
        LandscapeItem landscapeItem = repository.findItemByFilter(id, item -> (item.landscapeId.equals(landscapeId) && item.favorite == !value));

        String unrefId = !value ? null : id;
        // The holder becomes the id when selecting and null when deselecting, even when no
        // matching item is found.
        selectionHolder.setValue(unrefId);

        if (landscapeItem == null) return;
        LandscapeCategory category = repository.getCategory(landscapeItem.category);
        if (category == null) return;

        landscapeItem.favorite = value;

        ItemSummary s = new ItemSummary();
        s.title = landscapeItem.category;
        s.count = category.items.indexOf(landscapeItem);
        s.unread = true;
        // Dispatches the category and the item's index in it so that one cell can be refreshed.
        permissionRequests.dispatch(s);
    }

    /**
     * Forwards each dispose-timer tick to onDisposeTick. cancelDisposeTimer removes it from the
     * timer's tick signal.
     */
    protected class DisposeTickListener implements Listener<Event> {
        @Override
        public void onEvent(Event e) {
            onDisposeTick();
        }
    }
}
