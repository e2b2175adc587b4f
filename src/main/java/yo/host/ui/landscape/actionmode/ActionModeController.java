/*
 * Tracks a selection of landscape items and turns action-mode menu clicks into edit, properties,
 * share and delete work. startSelection and toggleItem use each item's hidden flag as its selected
 * mark, keep the items in selectedItems and publish an ActionModeState whose menu flags
 * updateActionModeFlags derives from the selection. Every selection change also dispatches an
 * ItemSummary on itemChangeSignal naming the item's category and position, so a view can refresh
 * that row. Deletion has two steps: handleDeleteClick only asks for a confirmation dialog, then
 * confirmDelete removes the files on a BackgroundTask and applyDeletion reports the results. The
 * setters for busy state, dialog state, category map, edit requester and user provider have to be
 * called before the paths that read those fields.
 */
package yo.host.ui.landscape.actionmode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppConfig;
import app.core.RsSystemContext;
import task.TaskEvent;
import app.core.util.ListUtil;
import app.i18n.LocaleManager;
import app.signal.ObservableProperty;
import app.signal.Signal;
import app.task.BackgroundTask;
import rs.lib.util.Utils;

import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmodeui.ActionModeListener;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.ObserveOnceLiveData;
import yo.host.ui.landscape.selection.state.ActionModeState;
import yo.host.ui.landscape.selection.state.DialogParams;
import yo.host.ui.landscape.selection.state.DragPayload;
import yo.host.ui.landscape.selection.state.ToggleOption;
import yo.host.ui.landscape.selection.state.extras.ItemSummary;
import yo.host.ui.landscape.selection.state.extras.TextEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public class ActionModeController {
    /**
     * Handed to the menu UI. Each callback forwards to one private handler. Destroying the action
     * mode only clears the selection through deleteSelected and removes no file.
     */
    public ActionModeListener actionListener = new ActionModeListener() {
        @Override
        public void onEditItemClick() {
            ActionModeController.this.handleEditClick();
        }

        @Override
        public void onDeleteItemClick() {
            ActionModeController.this.handleDeleteClick();
        }

        @Override
        public void onOpenItemPropsClick() {
            ActionModeController.this.handlePropsClick();
        }

        @Override
        public void onDestroyActionMode() {
            ActionModeController.this.deleteSelected();
        }

        @Override
        public void onShareItemClick() {
            ActionModeController.this.handleShareClick();
        }
    };
    /**
     * Holds the latest ActionModeState. Exit paths publish a new ActionModeState(false) instead of
     * changing the current instance.
     */
    private ObservableProperty<ActionModeState> actionModeState = new ObservableProperty<>(new ActionModeState(false));
    /**
     * Maps a category id to its category. Used to find an item's position in that category's items
     * list when reporting changes, so it must hold the category of every selected item.
     */
    private Map<String, LandscapeCategory> categoryItems;
    /**
     * Switched on while a share or delete is in progress, and off by applyDeletion or
     * onActivityResult.
     */
    private MutableLiveData<ToggleOption> busyState;
    private Context context = RsSystemContext.getInstance().getContext();
    /**
     * Non-null only while a delete is pending. confirmDelete asserts it is null, and doFinish and
     * dispose reset it.
     */
    private BackgroundTask<List<LandscapeItem>> deleteTask;
    private MutableLiveData<DialogParams> deleteDialogState;
    private CreateLandscapeController editRequester;
    public Signal<ItemSummary> itemChangeSignal = new Signal();
    private MutableLiveData<TextEntry> itemUpdates = new ObserveOnceLiveData();
    private Picasso picasso = Picasso.get();
    /**
     * Items in the order they were selected. Index 0 is the item that edit, properties and share
     * act on, and the title used in a single-item delete prompt.
     */
    private List<LandscapeItem> selectedItems = new ArrayList();
    private MutableLiveData<DragPayload> shareRequests = new ObserveOnceLiveData();
    private LandscapeOrganizerParams userProvider;

    /**
     * Walks selectedItems, not the lists passed in; both lists are outputs. A local path is
     * removed with File.delete and a content URI through DocumentFile. An item whose delete
     * returns false goes to failed, and so does an item that has neither a path nor a content URI.
     * Called from the delete task's doRun.
     */
    private void deleteFiles(List<LandscapeItem> deleted, List<LandscapeItem> failed) {
        for (LandscapeItem landscapeItem : this.selectedItems) {
            LandscapeInfo landscapeInfo = landscapeItem.landscapeInfo;
            String localPath = landscapeInfo.getLocalPath();
            File file;
            if (localPath != null) {
                file = new File(localPath);
                if (file.delete()) {
                    deleted.add(landscapeItem);
                    // the item's cached image goes with the landscape
                    file = new File(landscapeItem.thumbnailUrl.replace("file://", ""));
                    file.delete();
                    this.picasso.invalidate(file);
                } else {
                    failed.add(landscapeItem);
                }
            } else if (landscapeInfo.isContentUri()) {
                Uri uri = landscapeInfo.getUri();
                // The wrapper's delete returns false when the document cannot be removed, and that
                // puts the item in failed.
                if (DocumentFile.fromSingleUri(this.context, uri).delete()) {
                    deleted.add(landscapeItem);
                    file = new File(landscapeItem.thumbnailUrl.replace("file://", ""));
                    file.delete();
                    this.picasso.invalidate(file);
                } else {
                    failed.add(landscapeItem);
                }
            } else {
                failed.add(landscapeItem);
            }
        }
    }

    private void handleDeleteClick() {
        AppConfig.log("ActionModeController", "onDeleteItemClick");
        // Needs at least one selected item, because the single-item branch reads get(0). With two
        // or more items the prompt is generic; with exactly one it names that item's title.
        String message = this.selectedItems.size() > 1 ? LocaleManager.translate("Delete landscapes?") : LocaleManager.format("Delete landscape \"{0}\"?", ((LandscapeItem) this.selectedItems.get(0)).title);
        DialogParams dialogParams = new DialogParams(true);
        dialogParams.title = message;
        // Only requests the dialog. Nothing is deleted until confirmDelete is called.
        this.deleteDialogState.setValue(dialogParams);
    }

    private void handleEditClick() {
        AppConfig.log("ActionModeController", "onEditItemClick");
        // Acts on the first selected item only. updateActionModeFlags shows edit just for a single
        // selection in the author category.
        LandscapeItem landscapeItem = (LandscapeItem) this.selectedItems.get(0);
        this.editRequester.onLandscapeChosen(landscapeItem);
        exitActionMode();
    }

    private void handlePropsClick() {
        AppConfig.log("ActionModeController", "onOpenItemPropsClick");
        LandscapeItem landscapeItem = (LandscapeItem) this.selectedItems.get(0);
        this.editRequester.openLandscapeForEdit(landscapeItem);
        exitActionMode();
    }

    /**
     * Shares the first selected item only. Its file or content URI goes in a bundle under the
     * stream extra. Busy state is switched on here and stays on until onActivityResult turns it
     * off.
     */
    private void handleShareClick() {
        AppConfig.log("ActionModeController", "onShareItemClick");
        this.busyState.setValue(new ToggleOption(true));
        LandscapeInfo landscapeInfo = ((LandscapeItem) this.selectedItems.get(0)).landscapeInfo;
        DragPayload dragPayload = new DragPayload();
        dragPayload.action = 6;
        Bundle bundle = new Bundle();
        List uris = new ArrayList();
        String localPath = landscapeInfo.getLocalPath();
        if (localPath != null) {
            ArrayList files = new ArrayList();
            files.add(new File(landscapeInfo.getLocalPath()));
            for (File file : (ArrayList<File>) files) {
                // Below API 24 a plain file URI is used. From API 24 the file is exposed through
                // the yo.app.fileprovider FileProvider authority, because the platform rejects
                // file URIs handed to other apps from that level.
                if (Build.VERSION.SDK_INT < 24) {
                    uris.add(Uri.fromFile(file));
                } else {
                    uris.add(FileProvider.getUriForFile(this.context, "yo.app.fileprovider", file));
                }
            }
        } else if (landscapeInfo.isContentUri()) {
            // A content URI is shared unchanged. When the landscape has neither a local path nor a
            // content URI, the list stays empty and the payload carries no stream.
            uris.add(landscapeInfo.getUri());
        }
        bundle.putParcelableArrayList("android.intent.extra.STREAM", (ArrayList) uris);
        dragPayload.extras = bundle;
        this.shareRequests.setValue(dragPayload);
    }

    private void exitActionMode() {
        AppConfig.log("ActionModeController", "exitActionMode");
        this.actionModeState.setValue(new ActionModeState(false));
    }

    /**
     * Removes no files. It unhides every selected item and reports each one's current position,
     * then empties the selection and publishes a non-started state.
     */
    private void deleteSelected() {
        ListUtil.forEach(this.selectedItems, new ListUtil.ItemRunnable<LandscapeItem>() {
            @Override
            public void run() {
                LandscapeItem landscapeItem = (LandscapeItem) item;
                landscapeItem.hidden = false;
                LandscapeCategory landscapeCategory = (LandscapeCategory) ActionModeController.this.categoryItems.get(landscapeItem.category);
                ItemSummary itemSummary = new ItemSummary();
                itemSummary.title = landscapeItem.category;
                // The position is looked up again with indexOf. An item that applyDeletion already
                // removed from its category gives -1.
                itemSummary.count = landscapeCategory.items.indexOf(landscapeItem);
                itemSummary.unread = true;
                ActionModeController.this.itemChangeSignal.dispatch(itemSummary);
            }
        });
        // The selection is cleared before the new state is published, so observers reacting to
        // that state see an empty selection.
        this.selectedItems.clear();
        this.actionModeState.setValue(new ActionModeState(false));
    }

    public void setBusyState(MutableLiveData<ToggleOption> busyState) {
        this.busyState = busyState;
    }

    public void setDeleteDialogState(MutableLiveData<DialogParams> deleteDialogState) {
        this.deleteDialogState = deleteDialogState;
    }

    /**
     * Turns busy state on and starts deleting the files. doFinish then feeds the results to
     * applyDeletion and releases the task. It must not be called while an earlier delete is still
     * pending.
     */
    public void confirmDelete() {
        AppConfig.log("ActionModeController", "onDeleteConfirmed");
        this.busyState.setValue(ToggleOption.on);
        Utils.assertTrue(this.deleteTask == null, "myDeleteTask NOT null!");
        this.deleteTask = new BackgroundTask<List<LandscapeItem>>() {
            private List<LandscapeItem> deletedItems;
            private List<LandscapeItem> failedItems;

            @Override
            protected void doFinish(TaskEvent taskEvent) {
                // Failed items come first, matching the parameter order of applyDeletion.
                ActionModeController.this.applyDeletion(this.failedItems, this.deletedItems);
                ActionModeController.this.deleteTask = null;
            }

            @Override
            protected void doRun() {
                AppConfig.logFormat("ActionModeController", "doRun: delete %d items", Integer.valueOf(ActionModeController.this.selectedItems.size()));
                // Sized for the case where every selected item is deleted.
                List deleted = new ArrayList(ActionModeController.this.selectedItems.size());
                ArrayList failed = new ArrayList();
                ActionModeController.this.deleteFiles(deleted, failed);
                this.deletedItems = deleted;
                this.failedItems = failed;
            }
        };
        this.deleteTask.start();
    }

    /**
     * Adds or removes one item, using hidden as the selected flag. Items whose pinned flag is
     * false are ignored. i is passed through unchanged as the row position in the ItemSummary.
     */
    public void toggleItem(int i, LandscapeItem landscapeItem) {
        if (!landscapeItem.pinned) {
            return;
        }
        if (!landscapeItem.hidden) {
            landscapeItem.hidden = true;
            this.selectedItems.add(landscapeItem);
        } else {
            landscapeItem.hidden = false;
            this.selectedItems.remove(landscapeItem);
        }
        // While anything is still selected, the current state instance is updated in place and
        // published again, so its flags follow the new selection count.
        if (!this.selectedItems.isEmpty()) {
            ActionModeState actionModeState = (ActionModeState) this.actionModeState.getValue();
            updateActionModeFlags(actionModeState);
            this.actionModeState.setValue(actionModeState);
        }
        ItemSummary itemSummary = new ItemSummary();
        itemSummary.title = landscapeItem.category;
        itemSummary.count = i;
        itemSummary.unread = true;
        this.itemChangeSignal.dispatch(itemSummary);
        // Removing the last selected item ends action mode, after the row change has been
        // dispatched.
        if (this.selectedItems.isEmpty()) {
            this.actionModeState.setValue(new ActionModeState(false));
        }
    }

    /**
     * Starts a fresh selection holding only this item and discards any earlier one. It then
     * publishes a started state with flags for a single item. setCategoryItems must have been
     * called, because later steps look items up in that map.
     */
    public void startSelection(int i, LandscapeItem landscapeItem) {
        Utils.assertNotNull(this.categoryItems, "Item map NOT set");
        this.selectedItems.clear();
        landscapeItem.hidden = true;
        this.selectedItems.add(landscapeItem);
        ActionModeState actionModeState = new ActionModeState(true);
        updateActionModeFlags(actionModeState);
        this.actionModeState.setValue(actionModeState);
        ItemSummary itemSummary = new ItemSummary();
        itemSummary.title = landscapeItem.category;
        itemSummary.count = i;
        itemSummary.unread = true;
        this.itemChangeSignal.dispatch(itemSummary);
    }

    public LiveData<TextEntry> getItemUpdates() {
        return this.itemUpdates;
    }

    /**
     * Detaches the finish listeners of a pending delete task and forgets the task. It then drops
     * every item-change listener.
     */
    public void dispose() {
        if (this.deleteTask != null) {
            this.deleteTask.onFinishSignal.clear();
            this.deleteTask = null;
        }
        this.itemChangeSignal.removeAll();
    }

    /**
     * Edit, props and share are true only for a single selection. Edit and props also need the
     * first item's category to be author. Examples: one author item gives all three true; one item
     * from another category gives only selecting true; two items give all false.
     */
    private void updateActionModeFlags(ActionModeState actionModeState) {
        boolean isAuthorCategory = !selectedItems.isEmpty() && "author".equals(((LandscapeItem) selectedItems.get(0)).category);
        if (!selectedItems.isEmpty()) {
            "recent".equals(((LandscapeItem) this.selectedItems.get(0)).category);
        }
        if (this.selectedItems.size() == 1) {
            actionModeState.editing = true;
            actionModeState.pinned = true;
            actionModeState.selecting = true;
        } else {
            actionModeState.editing = false;
            actionModeState.pinned = false;
            actionModeState.selecting = false;
        }
        if (!isAuthorCategory) {
            actionModeState.editing = false;
            actionModeState.pinned = false;
        }
    }

    /**
     * Turns busy state off. Failed items are unhidden and reported in place. Deleted items are
     * reported with pinned set and then removed from their category. The index is read before the
     * remove, so it names the row that disappears.
     */
    private void applyDeletion(List<LandscapeItem> failed, List<LandscapeItem> deleted) {
        int i;
        this.busyState.setValue(ToggleOption.off);
        for (i = 0; i < failed.size(); i++) {
            LandscapeItem landscapeItem = (LandscapeItem) failed.get(i);
            landscapeItem.hidden = false;
            LandscapeCategory landscapeCategory = (LandscapeCategory) this.categoryItems.get(landscapeItem.category);
            ItemSummary itemSummary = new ItemSummary();
            itemSummary.title = landscapeItem.category;
            itemSummary.count = landscapeCategory.items.indexOf(landscapeItem);
            itemSummary.unread = true;
            this.itemChangeSignal.dispatch(itemSummary);
        }
        for (i = 0; i < deleted.size(); i++) {
            LandscapeItem landscapeItem = (LandscapeItem) deleted.get(i);
            LandscapeCategory landscapeCategory = (LandscapeCategory) this.categoryItems.get(landscapeItem.category);
            landscapeItem.hidden = false;
            ItemSummary itemSummary = new ItemSummary();
            itemSummary.title = landscapeItem.category;
            itemSummary.count = landscapeCategory.items.indexOf(landscapeItem);
            itemSummary.pinned = true;
            landscapeCategory.items.remove(landscapeItem);
            this.itemChangeSignal.dispatch(itemSummary);
            // When the removed landscape is the user's currently selected one, its category is
            // marked not visible. A highlighted TextEntry for that category id is then posted on
            // itemUpdates.
            if (landscapeItem.landscapeId.equals(this.userProvider.getSelectedLandscapeId())) {
                landscapeCategory.visible = false;
                TextEntry textEntry = new TextEntry(landscapeCategory.categoryId);
                textEntry.highlighted = true;
                this.itemUpdates.setValue(textEntry);
            }
        }
        exitActionMode();
    }

    public void setShareRequests(MutableLiveData<DragPayload> shareRequests) {
        this.shareRequests = shareRequests;
    }

    public ObservableProperty<ActionModeState> getActionModeState() {
        return this.actionModeState;
    }

    public void setCategoryItems(Map<String, LandscapeCategory> map) {
        this.categoryItems = map;
    }

    public void setEditRequester(CreateLandscapeController createLandscapeController) {
        this.editRequester = createLandscapeController;
    }

    public void setUserProvider(LandscapeOrganizerParams landscapeOrganizerParams) {
        this.userProvider = landscapeOrganizerParams;
    }

    /**
     * The request code and result intent are not read. Any result ends the busy state and leaves
     * action mode.
     */
    public void onActivityResult(int i, Intent intent) {
        this.busyState.setValue(new ToggleOption(false));
        this.actionModeState.setValue(new ActionModeState(false));
    }

    /**
     * Acts only while action mode is started. Example: action 3 leads to exitActionMode, and any
     * other code outside 5, 6 and 7 does the same.
     */
    public void onShareFinished(DragPayload dragPayload) {
        boolean started = false;
        if (this.actionModeState.getValue() != null && ((ActionModeState) this.actionModeState.getValue()).started) {
            started = true;
        }
        // actions 5, 6 and 7 keep the action mode open
        if (started && dragPayload.action != 5 && dragPayload.action != 6) {
            if (dragPayload.action == 7) {
                return;
            }
            exitActionMode();
        }
    }
}
