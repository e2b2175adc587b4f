/*
 * Builds a single-choice alert dialog from DialogParams and reports what the user does through
 * three signals. Callers set the title and dialog state first, because createDialog reads both.
 * buildItems turns the labels in the params into ListItems, checking the one at the selection
 * index, and hands them to a CheckedItemAdapter. A row tap dispatches the row index on
 * selectionSignal, a cancel dispatches cancelSignal, and the optional OK button dispatches
 * okSignal. Dismissal removes every listener from all three signals, so subscribers must attach
 * again for each new dialog.
 */
package yo.host.ui.landscape.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

import app.signal.Signal;

import app.i18n.LocaleManager;

import lib.core.list.ListItem;

import yo.app.R;

import yo.host.ui.landscape.selection.state.DialogParams;

public final class LandscapeChoiceDialog {
    public final Signal<Object> okSignal = new Signal();
    public final Signal<Object> cancelSignal = new Signal();
    public final Signal<Integer> selectionSignal = new Signal();
    public String title;
    public DialogParams dialogState;

    /**
     * Uses each label's position as the item id, so labels A, B, C get ids "0", "1", "2". Only the
     * item whose index equals params.selection is checked, so a selection outside the label range
     * checks none.
     */
    private final List<ListItem> buildItems(DialogParams params) {
        List<ListItem> items = new ArrayList<>();
        CharSequence[] itemLabels = params.items;
        int selection = params.selection;
        int length = itemLabels.length;
        for (int i = 0; i < length; ++i) {
            ListItem item = new ListItem(String.valueOf(i), itemLabels[i].toString());
            items.add(item);
            // Only the second option carries an explanatory hint
            if (i == 1) {
                item.hint = LocaleManager.translate("Keep the landscape while moving between cities");
            }
            item.checked = i == selection;
        }

        return items;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDialogState(DialogParams dialogState) {
        this.dialogState = dialogState;
    }

    /**
     * Requires setDialogState to have been called first, since a null dialogState fails in
     * buildItems. The same selection index is passed to setSingleChoiceItems, so the preselected
     * row matches the checked item.
     */
    public final AlertDialog createDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.title);
        List<ListItem> items = this.buildItems(this.dialogState);
        CheckedItemAdapter itemsAdapter = new CheckedItemAdapter(activity, R.layout.checked_property_view_layout, items);
        // The OK button exists only in the bind layout; without cancelable the dialog has no button
        // that fires okSignal.
        if (this.dialogState.cancelable) {
            View view = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
            builder.setView(view);
            final Button button = (Button) view.findViewById(R.id.ok);
            button.setText(LocaleManager.translate("OK"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Dispatches with the signal's default argument
                    Signal.dispatchDefault(okSignal, null, 1, null);
                }
            });
        }

        builder.setSingleChoiceItems(itemsAdapter, this.dialogState.selection, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int index) {
                selectionSignal.dispatch(Integer.valueOf(index));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Signal.dispatchDefault(cancelSignal, null, 1, null);
            }
        });
        // Runs on any dismissal, including the one that follows a cancel, and drops all signal
        // listeners.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                clearSignals();
            }
        });
        return dialog;
    }

    public final void clearSignals() {
        this.okSignal.removeAll();
        this.cancelSignal.removeAll();
        this.selectionSignal.removeAll();
    }
}
