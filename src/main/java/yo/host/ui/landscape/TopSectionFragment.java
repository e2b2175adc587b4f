/*
 * Shows the row that says where the landscape will be shown and drives the choice dialog behind
 * it. Two listeners are added to the view model's category state in doCreateView and removed in
 * onDestroyView. Selection updates set the row's visibility and summary, and dialog updates open,
 * refresh or close the dialog. Row clicks ask the category state to show the dialog instead of
 * opening it directly, so the dialog appears only through a dialog update.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import app.core.AppConfig;
import app.event.Listener;
import app.i18n.LocaleManager;

import lib.android.ui.BaseFragment;

import yo.app.R;
import yo.host.ui.landscape.dialog.CheckedItemAdapter;
import yo.host.ui.landscape.dialog.LandscapeChoiceDialog;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.selection.state.DialogParams;
import yo.host.ui.landscape.selection.state.extras.LandscapeSelection;
import yo.lib.android.view.PropertyView;

public class TopSectionFragment extends BaseFragment {
    private PropertyView bindingView;
    private LandscapeOrganizerViewModel viewModel;
    private AlertDialog landscapeDialog;
    /**
     * Kept as fields so the same listener instances can be removed in onDestroyView.
     */
    private final Listener<LandscapeSelection> selectionListener = state -> applyTopState(state);
    private final Listener<DialogParams> dialogListener = state -> updateDialog(state);

    public TopSectionFragment() {
        setLogTag("TopSectionFragment");
    }

    private void setLogTag(String tag) {
        name = tag;
    }

    private void applyTopState(LandscapeSelection state) {
        bindingView.setVisibility(state.selected ? View.VISIBLE : View.GONE);
        bindingView.setSummary(state.id);
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);

        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);
        bindingView = view.findViewById(R.id.landscape_binding);
        int padding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        bindingView.setTopBottomPadding(padding);
        bindingView.setTitle(LocaleManager.translate("Where to show the landscape?"));
        bindingView.setOnClickListener(v -> {
            AppConfig.log("TopSectionFragment", "onBindingPropClick");
            viewModel.getCategoryState().showDialog();
        });

        viewModel.getCategoryState().selections.add(selectionListener);
        viewModel.getCategoryState().dialogState.add(dialogListener);
        // Called after both listeners are added, so any updates it triggers reach them.
        viewModel.onEditStart();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        viewModel.getCategoryState().selections.remove(selectionListener);
        viewModel.getCategoryState().dialogState.remove(dialogListener);
        // Dismissing here means a later enabled dialog update builds a fresh dialog for the new
        // view.
        if (landscapeDialog != null) {
            landscapeDialog.dismiss();
            landscapeDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * An open dialog is dismissed when enabled is false. An open dialog with enabled true only
     * moves its checked item to the new selection. With no dialog open, a disabled update is
     * ignored and an enabled one builds and shows a new dialog.
     */
    private void updateDialog(DialogParams dialogParams) {
        if (landscapeDialog != null && !dialogParams.enabled) {
            landscapeDialog.dismiss();
            landscapeDialog = null;
            return;
        }

        if (landscapeDialog != null && dialogParams.enabled) {
            ((CheckedItemAdapter) landscapeDialog.getListView().getAdapter()).select(dialogParams.selection);
            return;
        }
        if (!dialogParams.enabled) {
            return;
        }

        // This local shadows the field; the field is set only from createDialog's result below.
        LandscapeChoiceDialog landscapeDialog = new LandscapeChoiceDialog();
        landscapeDialog.title = LocaleManager.translate("Where to show the landscape?");
        landscapeDialog.dialogState = dialogParams;
        landscapeDialog.okSignal.addOnce(v -> {
            viewModel.getCategoryState().confirm();
        });
        // Only cancel clears the field here; after OK the field keeps the dialog until a disabled
        // update dismisses it.
        landscapeDialog.cancelSignal.addOnce(v -> {
            this.landscapeDialog = null;
            viewModel.getCategoryState().dismiss();
        });
        landscapeDialog.selectionSignal.add(which -> {
            viewModel.getCategoryState().selectIndex(which);
        });

        this.landscapeDialog = landscapeDialog.createDialog(getActivity());
        this.landscapeDialog.show();
    }
}
