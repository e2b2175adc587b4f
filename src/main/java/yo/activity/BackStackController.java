/*
 * Connects location selection with the back stack. selectLocation pushes each newly selected
 * location. Each pop switches the location manager back to the location now on top, or to the root
 * location once the stack is empty. The root starts as the #home marker and changeRootLocation
 * replaces it. A reset to home signal from the view model clears the stack, and dispose detaches
 * both listeners, after which no method may be called.
 */
package yo.activity;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;

import app.core2.App;

import yo.host.Host;
import yo.lib.model.location.LocationManager;

/**
 * Pushes selected locations to the back stack and switches the location when items are popped.
 */
public class BackStackController {
    private BackStack backStack = new BackStack();
    /**
     * Location selected when a pop leaves the stack empty.
     */
    private String rootLocationId = "#home";
    private App viewModel;

    public BackStackController(App vm, YoFragment view) {
        this.viewModel = vm;
        backStack.changes.add(this.popListener);
        viewModel.resetToHomeSignal.add(clearListener);
    }

    private Listener popListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStack.PopEvent e = (BackStack.PopEvent) event;
            // Pops that expose a non-location item are ignored. A null item means the stack is now
            // empty, so the root is selected.
            if (e.item instanceof BackStack.LocationItem || e.item == null) {
                String locationId = rootLocationId;
                if (e.item != null) {
                    locationId = ((BackStack.LocationItem)e.item).locationId;
                    if (locationId == null) {
                        locationId = rootLocationId;
                    }
                }
                AppConfig.log("YoBackStackController", "onBackStackPop: switching location to " + locationId);
                LocationManager lm = Host.getInstance().getModel().getLocationManager();
                // The location is selected, applied, then synced to the view model. With stack A,
                // B, a back press pops B and selects A; a second press pops A and selects the
                // root.
                lm.selectLocation(locationId, true);
                lm.apply();
                viewModel.syncLocation(true);
            }
        }
    };

    private final Listener clearListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            backStack.clear();
        }
    };

    public void dispose() {
        backStack.changes.remove(this.popListener);
        if (viewModel != null) {
            viewModel.resetToHomeSignal.remove(clearListener);
        }
        viewModel = null;
        backStack = null;
    }


    /**
     * Pushes location id to back stack.
     */
    public void selectLocation(String locationId, boolean isClosing) {
        AppConfig.log("YoBackStackController", "onLocationSelect: " + locationId);
        Utils.drainQueue();
        Utils.assertNotNull(locationId, "locationId can't be null");
        Utils.assertTrue(!"#home".equals(locationId), "Home not allowed here");
        BackStack.BackStackItem last = backStack.peek();
        // A closing selection on an empty stack pushes nothing.
        if (isClosing && last == null) {
            AppConfig.log("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        BackStack.LocationItem item = new BackStack.LocationItem(locationId);
        // Comparing with the top here keeps a repeated selection from reaching push at all.
        if (item.equals(last)) {
            AppConfig.log("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        backStack.push(item);
    }

    public void changeRootLocation(String locationId) {
        AppConfig.log("YoBackStackController", "changeRootLocation: " + locationId);
        Utils.drainQueue();
        Utils.assertNotNull(locationId, "location id can not be null");
        this.rootLocationId = locationId;
        if (backStack.isEmpty()) {
            return;
        }

        BackStack.BackStackItem last = backStack.peek();
        if (last instanceof BackStack.LocationItem) {
            BackStack.LocationItem item = (BackStack.LocationItem)last;
            if (locationId.equals(item.locationId)) {
                backStack.removeBottomItem();
            }
        }
    }

    /**
     * Returns false when the stack was already empty, in which case no location is switched.
     */
    public boolean handleBack() {
        Utils.drainQueue();
        return backStack.pop();
    }
}
