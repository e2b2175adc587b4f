/*
 * Drives the floating speed-dial button of the landscape organizer and the tutorial highlights
 * around it. The speed dial and its overlay are found in the activity, not in this fragment's
 * layout. A view model scoped to the parent fragment feeds two observed states: the FAB state
 * rebuilds the action items and opens or closes the dial, and the tutorial state starts or tears
 * down the showcases. User actions go back to the view model by action id, so the ids set in
 * updateSpeedDial must match the switch in doCreateView.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.i18n.LocaleManager;
import app.event.Event;
import app.event.Listener;

import lib.android.ui.BaseFragment;
import common.view.anim.highlight.ViewHighlight;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import yo.app.R;
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.selection.state.extras.ListSettings;
import yo.host.ui.landscape.selection.state.extras.StateFlags;

public class SpeedDialFragment extends BaseFragment {
    /**
     * Each showcase field is null while its highlight is not running; isHintAllowed,
     * showFabShowcase and onSelectionStateChanged rely on that null to avoid starting one twice.
     */
    private ShowcaseSequence actionsShowcase;
    private ShowcaseSequence fabShowcase;
    private SpeedDialView speedDial;
    private MaterialShowcaseView currentShowcase;
    private LandscapeOrganizerViewModel viewModel;

    public SpeedDialFragment() {
        setLogTag("SpeedDialFragment");
    }

    private boolean isHintAllowed() {
        if (actionsShowcase != null) {
            // actions showcase is already running
            return false;
        }
        StateFlags selectionState = viewModel.getTutorialState().getValue();
        if (selectionState == null) {
            // no state synced yet
            return false;
        }
        return selectionState.locked;
    }

    /**
     * Returns early while a FAB highlight is already running, so repeated tutorial updates do not
     * stack highlights.
     */
    private void showFabShowcase() {
        if (fabShowcase != null) {
            return;
        }
        fabShowcase = new ShowcaseSequence();
        fabShowcase.items.add(new ViewHighlight(speedDial));
        fabShowcase.start();
    }

    /**
     * Highlights the third- and fourth-last children of the speed dial view, so it relies on the
     * dial holding at least four children when it runs.
     */
    private void showActionsShowcase() {
        int count = speedDial.getChildCount();
        actionsShowcase = new ShowcaseSequence();
        actionsShowcase.items.add(new ViewHighlight(speedDial.getChildAt(count - 3)));
        actionsShowcase.items.add(new ViewHighlight(speedDial.getChildAt(count - 4)));
        actionsShowcase.start();
    }

    private void hideFabShowcase() {
        dismissFabShowcase(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the view model sees each return to this
        // screen.
        viewModel.onDiscoveryIntro();
    }

    /**
     * A null state leaves visibility and items unchanged but still closes the dial. When reversed
     * is set, the action items are rebuilt from scratch, with each flag adding one item. The dial
     * then opens at once unless the tutorial is enabled and locked. In that case it opens only
     * after a running FAB highlight finishes, and stays closed if no highlight is running.
     */
    private void updateSpeedDial(ListSettings fab) {
        if (fab != null) {
            speedDial.setVisibility(fab.visible ? View.VISIBLE : View.GONE);
        }
        if (fab != null && fab.reversed) {
            speedDial.clearActionItems();
            if (fab.sorted) {
                speedDial.addActionItem(new SpeedDialActionItem.Builder(2, R.drawable.ic_folder_white)
                        .setLabel(LocaleManager.translate("Browse"))
                        .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
                        .create());
            }
            if (fab.expanded) {
                speedDial.addActionItem(new SpeedDialActionItem.Builder(0, R.drawable.ic_photo_library)
                        .setLabel(LocaleManager.translate("Photos"))
                        .setFabBackgroundColor(fab.columns)
                        .create());
            }
            if (fab.showHeader) {
                speedDial.addActionItem(new SpeedDialActionItem.Builder(1, R.drawable.ic_photo_camera)
                        .setLabel(LocaleManager.translate("Camera"))
                        .setFabBackgroundColor(fab.spacing)
                        .create());
            }
            StateFlags selectionState = viewModel.getTutorialState().getValue();
            if (selectionState == null || !selectionState.enabled || !selectionState.locked) {
                speedDial.open(true);
                return;
            }
            if (fabShowcase != null) {
                // The open waits for the highlight's finish event, which dismissFabShowcase hooks
                // before stopping it.
                dismissFabShowcase(() -> speedDial.open(true));
            }
        } else {
            speedDial.close();
        }
    }

    private void setLogTag(String tag) {
        name = tag;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SpeedDialOverlayLayout speedDialOverlay = (SpeedDialOverlayLayout) getActivity().findViewById(R.id.speedDialOverlay);
        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);
        speedDial = (SpeedDialView) getActivity().findViewById(R.id.speedDial);
        speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setOverlayLayout(speedDialOverlay);
        // Ids match those given in updateSpeedDial; returning false lets the library close the
        // dial after an action is picked.
        speedDial.setOnActionSelectedListener(actionItem -> {
            switch (actionItem.getId()) {
                case 0:
                    viewModel.onBrowsePhoto();
                    break;
                case 1:
                    viewModel.onCameraClick();
                    break;
                case 2:
                    viewModel.onAddClick();
                    break;
            }
            return false;
        });
        // Main FAB clicks are reported to the view model rather than handled here.
        speedDial.getMainFab().setOnClickListener(v -> {
            viewModel.onFabClick();
        });
        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {

            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean opened) {
                // Posted so the showcase starts after the toggle has finished updating the dial's
                // children.
                if (isHintAllowed()) {
                    speedDial.post(() -> showActionsShowcase());
                }
                viewModel.onNavigationChanged(opened);
            }
        });

        // Both observers use the view lifecycle, so they stop when the view is destroyed and
        // attach again on the next doCreateView.
        viewModel.getFabState().observe(getViewLifecycleOwner(), fab -> {
            updateSpeedDial(fab);
        });


        viewModel.getTutorialState().observe(getViewLifecycleOwner(), selectionState -> {
            onSelectionStateChanged(selectionState);
        });
        viewModel.onShowAuthorToggle();
        // The inflated layout is returned even though the speed dial itself lives in the
        // activity's layout.
        return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    /**
     * Shows a mask around the speed dial that closes on any touch. onShown runs once it is
     * displayed, and currentShowcase is cleared on dismissal so onSelectionStateChanged does not
     * hide it again.
     */
    private void showActionsHint(Runnable onShown) {
        int color = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);

        MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(getActivity());
        builder.setTarget(speedDial);
        builder.setMaskColour(color);
        builder.setDismissOnTouch(true);
        builder.setTargetTouchable(true);
        builder.setListener(new IShowcaseListener() {
            @Override
            public void onShowcaseDisplayed(MaterialShowcaseView showcase) {
                AppConfig.logInfo("SpeedDialFragment", "onShowcaseDisplayed");
                if (onShown != null) {
                    onShown.run();
                }
            }

            @Override
            public void onShowcaseDismissed(MaterialShowcaseView showcase) {
                AppConfig.logInfo("SpeedDialFragment", "onShowcaseDismissed");
                currentShowcase = null;
            }
        });
        currentShowcase = builder.build();
        currentShowcase.show(getActivity());
    }

    /**
     * An enabled, active state with no actions showcase starts the hint mask and the FAB
     * highlight. A null or disabled state stops and clears every running highlight. An enabled
     * state while an actions showcase runs changes nothing.
     */
    private void onSelectionStateChanged(StateFlags state) {
        if (actionsShowcase == null && state != null && state.enabled) {
            if (state.active) {
                showActionsHint(null);
                showFabShowcase();
            } else {
                boolean locked = state.locked;
            }
        } else if (state == null || !state.enabled) {
            if (actionsShowcase != null) {
                actionsShowcase.stop();
                actionsShowcase = null;
            }
            if (currentShowcase != null) {
                currentShowcase.hide();
                currentShowcase = null;
            }
            hideFabShowcase();
        }
    }

    /**
     * With no FAB highlight running, runnable runs at once. Otherwise it is attached as a one-shot
     * listener on the first item's finish event before stopping, so it runs when that item reports
     * finishing.
     */
    private void dismissFabShowcase(Runnable runnable) {
        if (fabShowcase == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        fabShowcase.items.get(0).onFinish.addOnce((Listener<Event>) event -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        fabShowcase.stop();
        fabShowcase = null;
    }

    /**
     * Groups highlights that start and stop together, in list order.
     */
    private static class ShowcaseSequence {
        public List<ViewHighlight> items = new ArrayList<>();

        public void start() {
            for (ViewHighlight item : items) {
                item.start();
            }
        }

        public void stop() {
            for (ViewHighlight item : items) {
                item.stop();
            }
        }
    }

}
