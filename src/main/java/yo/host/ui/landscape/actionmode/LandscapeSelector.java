package yo.host.ui.landscape.actionmode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import app.i18n.LocaleManager;
import app.signal.ObservableProperty;
import yo.host.ui.landscape.selection.state.DialogParams;
import yo.host.ui.landscape.selection.state.extras.LandscapeSelection;

/**
 * Helper class to manage landscape selection logic
 */
public final class LandscapeSelector {
    /**
     * enabled decides whether published selections are marked selected; changed records whether
     * the last pick or confirm moved the choice; userPicked is set by selectIndex.
     */
    public boolean enabled;
    public boolean changed;
    public boolean userPicked;

    private int selectedIndex;
    private Function0<Unit> onDone;

    public String defaultTitle = "";

    /**
     * selections carries each LandscapeSelection built by publishSelection; dialogState carries
     * the DialogParams the dialog shows, which are changed in place and then set again.
     */
    public final ObservableProperty<LandscapeSelection> selections = new ObservableProperty<>(null, 1, null);
    public final ObservableProperty<DialogParams> dialogState = new ObservableProperty<>(null, 1, null);

    static {
        new Companion(null);
    }

    private CharSequence[] buildOptions() {
        return new CharSequence[] {
                defaultTitle,
                LocaleManager.translate("Everywhere I go")
        };
    }

    private LandscapeSelection createSelection() {
        LandscapeSelection selection = new LandscapeSelection();
        selection.selected = enabled;
        if (selection.selected) {
            selection.id = currentOptionLabel();
        }
        return selection;
    }

    private String currentOptionLabel() {
        CharSequence[] options = buildOptions();
        // Index 0 gives defaultTitle; any other value, including a negative one, gives the second
        // option.
        return selectedIndex == 0 ? options[0].toString() : options[1].toString();
    }

    private void publishSelection() {
        LandscapeSelection next = createSelection();
        // Sets id again, so every published selection carries the current label even when selected
        // is false.
        next.id = currentOptionLabel();
        selections.setValue(next);
    }

    public final void setOnDone(Function0<Unit> callback) {
        onDone = callback;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        publishSelection();
    }

    public final void selectIndex(int index) {
        DialogParams params = dialogState.getValue();
        if (params == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        // Compares with the dialog's highlighted index, not with selectedIndex, yet selectedIndex
        // is updated either way.
        changed = params.selection != index;
        setSelectedIndex(index);
        userPicked = true;

        // A non-cancelable dialog closes on this pick and fires onDone; a cancelable one stays
        // open and moves its highlight only when the index changed.
        boolean shouldDismiss = !params.cancelable;
        if (shouldDismiss) {
            params.enabled = false;
        }
        if (!shouldDismiss && changed) {
            params.selection = index;
        }
        dialogState.setValue(params);
        if (shouldDismiss) {
            Function0<Unit> callback = onDone;
            if (callback != null) {
                callback.invoke();
                onDone = null;
            }
        }
    }

    public final void open(boolean useDefault) {
        if (userPicked) {
            return;
        }
        // useDefault highlights option 0 without changing selectedIndex; otherwise the current
        // choice is highlighted.
        int index = useDefault ? 0 : selectedIndex;
        DialogParams params = new DialogParams();
        params.enabled = true;
        params.cancelable = true;
        params.selection = index;
        params.items = buildOptions();
        dialogState.setValue(params);
    }

    public final void refresh() {
        publishSelection();
    }

    public final void showDialog() {
        DialogParams params = new DialogParams();
        params.enabled = true;
        params.cancelable = false;
        params.selection = selectedIndex;
        params.items = buildOptions();
        dialogState.setValue(params);
    }

    public final void confirm() {
        DialogParams params = dialogState.getValue();
        if (params == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        int index = params.selection;
        params.enabled = false;
        dialogState.setValue(params);

        // Example: selectedIndex 0 with highlight 1 gives changed true, and selections then
        // publish the second option.
        changed = selectedIndex != index;
        setSelectedIndex(index);

        Function0<Unit> callback = onDone;
        if (callback != null) {
            callback.invoke();
            onDone = null;
        }
    }

    public final void dismiss() {
        publishSelection();
        // The published choice is refreshed, but no pending callback will run after a dismiss.
        onDone = null;
    }

    public final void reset() {
        selections.removeAll();
        dialogState.removeAll();
        onDone = null;
    }

    public final void resetUserPicked() {
        userPicked = false;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
