/*
 * Backs a screen that lists one landscape category's items and connects an ActionModeController to
 * it. initialize has to run first: it stores the arguments, forwards the controller's item changes
 * and action-mode states to this model's own signals, and publishes the items of the categoryItem
 * parcelable. While action mode is started a tap toggles selection. Otherwise a tap opens the item
 * through editItemSignal, or fires exitSignal for an expanded item without a license. Long presses
 * can start a selection. onCleared disposes the controller and removes every listener from this
 * model's signals.
 */
package yo.host.ui.landscape.category;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import support.core.DebugFlags;
import app.event.ListenerKt;
import app.signal.ObservableProperty;
import app.signal.Signal;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.LicenseState;
import yo.host.ui.landscape.actionmode.ActionModeController;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.selection.state.ActionModeState;
import yo.host.ui.landscape.selection.state.extras.ItemSummary;

public final class LandscapeCategoryViewModel extends AndroidViewModel {
    /**
     * Filled once in the static block with the reflected categoryName property in slot 0.
     */
    static final KProperty[] properties;
    public final Signal<ActionModeState> actionModeSignal;
    private final ObservableProperty<Boolean> actionModeVisible;
    private final ActionModeController actionModeController;
    private Bundle args;
    /**
     * Works out the category title on first use from the args bundle, so getCategoryName must not
     * be called before initialize.
     */
    private final Lazy categoryNameLazy;
    public final Signal<LandscapeItem> editItemSignal;
    public final Signal<Object> exitSignal;
    public final Signal<ItemSummary> itemChangeSignal;
    private ObservableProperty<List<LandscapeItem>> items;

    private class CategoryNameProvider extends Lambda<String> implements Function0<String> {
        CategoryNameProvider() {
            super(0);
        }

        @Override
        public final String invoke() {
            // Reads the categoryItem parcelable through getCategoryItem and throws
            // IllegalStateException when its title is null.
            String title = LandscapeCategoryViewModel.this.getCategoryItem().title;
            if (title == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            return title;
        }
    }

    private class ActionModeStatePublisher extends Lambda implements Function1 {
        ActionModeStatePublisher() {
            super(1);
        }

        public final void publish(ActionModeState actionModeState) {
            LandscapeCategoryViewModel.this.actionModeSignal.dispatch(actionModeState);
        }

        @Override
        public Object invoke(Object obj) {
            publish((ActionModeState) obj);
            return Unit.INSTANCE;
        }
    }

    private class ItemChangePublisher extends Lambda implements Function1 {
        ItemChangePublisher() {
            super(1);
        }

        public final void publish(ItemSummary itemSummary) {
            LandscapeCategoryViewModel.this.itemChangeSignal.dispatch(itemSummary);
        }

        @Override
        public Object invoke(Object obj) {
            publish((ItemSummary) obj);
            return Unit.INSTANCE;
        }
    }

    /**
     * Creates every signal and the empty observable properties. Nothing is read from the arguments
     * until initialize runs.
     */
    public LandscapeCategoryViewModel(Application application) {
        super(application);
        new Signal();
        this.exitSignal = new Signal();
        this.editItemSignal = new Signal();
        this.actionModeSignal = new Signal();
        this.itemChangeSignal = new Signal();
        this.actionModeVisible = new ObservableProperty(null, 1, null);
        this.items = new ObservableProperty(null, 1, null);
        this.categoryNameLazy = LazyKt.lazy(new CategoryNameProvider());
        this.actionModeController = new ActionModeController();
    }

    public final ActionModeController getActionModeController() {
        return this.actionModeController;
    }

    /**
     * Throws when initialize has not stored the args yet. Throws IllegalStateException when the
     * bundle holds no categoryItem parcelable.
     */
    public final LandscapeCategory getCategoryItem() {
        Bundle bundle = this.args;
        if (bundle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("args");
            throw null;
        }
        Parcelable parcelable = bundle.getParcelable("categoryItem");
        if (parcelable != null) {
            return (LandscapeCategory) parcelable;
        }
        throw new IllegalStateException("Required value was null.".toString());
    }

    public final ObservableProperty<List<LandscapeItem>> getItems() {
        return this.items;
    }

    public final ObservableProperty<Boolean> getActionModeVisible() {
        return this.actionModeVisible;
    }

    public final void initialize(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "args");
        this.args = bundle;
        // Each call registers another pair of forwarders, so every controller event reaches these
        // signals once per call made.
        this.actionModeController.itemChangeSignal.add(ListenerKt.createListener(new ItemChangePublisher()));
        this.actionModeController.getActionModeState().add(ListenerKt.createListener(new ActionModeStatePublisher()));
        // Action mode starts hidden. Items are published only after the forwarders are in place.
        this.actionModeVisible.setValue(Boolean.valueOf(false));
        this.items.setValue(getCategoryItem().items);
    }

    public final boolean isEditable() {
        return false;
    }

    /**
     * While action mode is started, a tap only toggles the item's selection. Otherwise an expanded
     * item fires exitSignal when no license is held, and every other item is sent on
     * editItemSignal.
     */
    public final void onItemClick(int i, LandscapeItem landscapeItem) {
        boolean actionModeStarted;
        Intrinsics.checkNotNullParameter(landscapeItem, "item");
        ActionModeState actionModeState = (ActionModeState) this.actionModeController.getActionModeState().getValue();
        if (actionModeState == null || !actionModeState.started) {
            actionModeStarted = false;
        } else {
            actionModeStarted = true;
        }
        if (actionModeStarted) {
            this.actionModeController.toggleItem(i, landscapeItem);
            return;
        }
        Host host = Host.getInstance();
        Intrinsics.checkNotNullExpressionValue(host, "Host.getInstance()");
        HostModel model = host.getModel();
        Intrinsics.checkNotNullExpressionValue(model, "Host.getInstance().model");
        // getConfigStore returns the LicenseState that the expanded-item check below consults.
        LicenseState licenseState = model.getConfigStore();
        if (landscapeItem.expanded) {
            Intrinsics.checkNotNullExpressionValue(licenseState, "licenseManager");
            if (!licenseState.isLicensed()) {
                // dispatches with the default argument
                Signal.dispatchDefault(this.exitSignal, null, 1, null);
                return;
            }
        }
        this.editItemSignal.dispatch(landscapeItem);
    }

    /**
     * Returns true only when it started a selection. That needs DebugFlags.logEnabled, a pinned
     * item and no started action mode. Every other case returns false, leaving the long press
     * unconsumed.
     */
    public final boolean onItemLongClick(int i, LandscapeItem landscapeItem) {
        Intrinsics.checkNotNullParameter(landscapeItem, "viewItem");
        if (!DebugFlags.logEnabled) {
            return false;
        }
        boolean canStartSelection;
        ActionModeState actionModeState = (ActionModeState) this.actionModeController.getActionModeState().getValue();
        if (!landscapeItem.pinned || (actionModeState != null && actionModeState.started)) {
            canStartSelection = false;
        } else {
            canStartSelection = true;
        }
        if (!canStartSelection) {
            return false;
        }
        this.actionModeController.startSelection(i, landscapeItem);
        return true;
    }

    @Override
    protected void onCleared() {
        // The controller's dispose removes its item-change listeners, including the forwarder
        // added in initialize, and detaches any pending delete task.
        this.actionModeController.dispose();
        this.exitSignal.removeAll();
        this.editItemSignal.removeAll();
        this.actionModeSignal.removeAll();
        this.itemChangeSignal.removeAll();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Registers the reflected categoryName property that getCategoryName indexes, then creates
        // a Companion instance.
        KProperty[] delegatedProperties = new KProperty[1];
        PropertyReference1Impl categoryNameProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LandscapeCategoryViewModel.class), "categoryName", "getCategoryName()Ljava/lang/String;");
        Reflection.property1(categoryNameProperty);
        delegatedProperties[0] = categoryNameProperty;
        properties = delegatedProperties;
        new Companion(null);
    }

    /**
     * Reads the lazy value. The first call runs CategoryNameProvider, and later calls return the
     * stored title.
     */
    public final String getCategoryName() {
        Lazy lazy = this.categoryNameLazy;
        KProperty property = properties[0];
        return (String) lazy.getValue();
    }
}
