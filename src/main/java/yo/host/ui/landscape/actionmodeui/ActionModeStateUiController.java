/*
 * Mirrors ActionModeState changes onto the activity's support action mode. A started state opens
 * the contextual menu, or refreshes it if one is already open; a non-started state finishes it.
 * Menu item visibility is read from the state object captured when the mode was opened. Clicks and
 * the mode's destruction are forwarded to whichever ActionModeListener is set at that moment. The
 * actionMode field is how later state changes tell whether a mode is open.
 */
package yo.host.ui.landscape.actionmodeui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.view.ActionMode;
import kotlin.jvm.internal.Intrinsics;

import app.core.AppConfig;

import yo.app.R;
import yo.host.ui.landscape.selection.state.ActionModeState;

public final class ActionModeStateUiController {
    private final AppCompatActivity activity;
    /**
     * Non-null while a mode is open. It is assigned in onCreateActionMode, not from the return
     * value of startSupportActionMode.
     */
    private ActionMode actionMode;
    private ActionModeListener listener;

    public ActionModeStateUiController(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    /**
     * finish leads to onDestroyActionMode, which notifies the listener. With no open mode, only
     * the field is reset.
     */
    private final void finishActionMode() {
        ActionMode mode = this.actionMode;
        if (mode != null) {
            mode.finish();
        }
        this.actionMode = null;
    }

    public final ActionModeListener getListener() {
        return this.listener;
    }

    private final void startActionMode(final ActionModeState actionModeState) {
        AppConfig.log("ActionModeStateUiController", "startActionMode");
        // The callback keeps this particular state instance, and every later invalidate reads it
        // again. A publisher that changes that same instance, as ActionModeController.toggleItem
        // does, therefore has its new flags shown on refresh.
        this.activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(menu, "menu");
                mode.getMenuInflater().inflate(R.menu.user_landsacpes_action_menu, menu);
                ActionModeStateUiController.this.actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(menu, "menu");
                MenuItem editItem = menu.findItem(R.id.action_edit);
                MenuItem propsItem = menu.findItem(R.id.action_props);
                MenuItem shareItem = menu.findItem(R.id.action_share);
                MenuItem deleteItem = menu.findItem(R.id.action_delete);
                Intrinsics.checkNotNullExpressionValue((Object) deleteItem, "deleteItem");
                // Delete follows dragging, edit follows editing, props follows pinned and share
                // follows selecting.
                deleteItem.setVisible(actionModeState.dragging);
                Intrinsics.checkNotNullExpressionValue((Object) editItem, "editItem");
                editItem.setVisible(actionModeState.editing);
                Intrinsics.checkNotNullExpressionValue((Object) propsItem, "propsItem");
                propsItem.setVisible(actionModeState.pinned);
                Intrinsics.checkNotNullExpressionValue((Object) shareItem, "shareItem");
                shareItem.setVisible(actionModeState.selecting);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(menuItem, "menuItem");
                // Delete is the only item that returns true. Share, edit and props forward to the
                // listener and then return false.
                if (menuItem.getItemId() == R.id.action_delete) {
                    AppConfig.log("ActionModeStateUiController", "onDeleteItemClick");
                    ActionModeListener listener = ActionModeStateUiController.this.getListener();
                    if (listener != null) {
                        listener.onDeleteItemClick();
                    }
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_share) {
                    AppConfig.log("ActionModeStateUiController", "onShareItemClick");
                    ActionModeListener listener = ActionModeStateUiController.this.getListener();
                    if (listener != null) {
                        listener.onShareItemClick();
                    }
                } else if (menuItem.getItemId() == R.id.action_edit) {
                    AppConfig.log("ActionModeStateUiController", "onEditItemClick");
                    ActionModeListener listener = ActionModeStateUiController.this.getListener();
                    if (listener != null) {
                        listener.onEditItemClick();
                    }
                } else if (menuItem.getItemId() == R.id.action_props) {
                    AppConfig.log("ActionModeStateUiController", "onOpenItemPropsClick");
                    ActionModeListener listener = ActionModeStateUiController.this.getListener();
                    if (listener != null) {
                        listener.onOpenItemPropsClick();
                    }
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                AppConfig.log("ActionModeStateUiController", "onDestroyActionMode");
                // The field is cleared only if it still refers to this mode, so a destroy arriving
                // for an older mode leaves a newer one tracked.
                if (ActionModeStateUiController.this.actionMode == mode) {
                    ActionModeStateUiController.this.actionMode = null;
                }
                ActionModeListener listener = ActionModeStateUiController.this.getListener();
                if (listener != null) {
                    // Runs on every destroy, including one started by finishActionMode.
                    // ActionModeController reacts by clearing its selection.
                    listener.onDestroyActionMode();
                }
            }
        });
    }

    /**
     * Not started finishes the mode. Started with no open mode opens one. Started with an open
     * mode invalidates it, so onPrepareActionMode applies the visibility flags again.
     */
    public final void onActionModeStateChanged(ActionModeState actionModeState) {
        Intrinsics.checkNotNullParameter(actionModeState, "actionModeState");
        ActionMode mode = this.actionMode;
        AppConfig.logFormat("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=%s, state changed to %s", mode, actionModeState);
        if (!actionModeState.started) {
            finishActionMode();
        } else if (mode == null && actionModeState.started) {
            startActionMode(actionModeState);
        } else if (mode != null && actionModeState.started) {
            mode.invalidate();
        }
    }

    public final void setListener(ActionModeListener listener) {
        this.listener = listener;
    }

    public final void removeListener() {
        this.listener = null;
    }
}
