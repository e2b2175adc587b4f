/*
 * Wraps one InspectorFolder and tracks a slide between closed (phase 0) and open (phase 1).
 * startSlide shows the folder's full view and takes the phase from the folder's open state,
 * setSlidePhase fades that view with the phase, and settle or completeSlide end the slide, set the
 * folder open or closed and lay out the owner again. createFolder must run before any slide
 * method, since they all use folder. Folder resizes invalidate the owner through a listener that
 * dispose removes.
 */
package app.core2.ui;

import app.event.Event;
import app.event.Listener;
import app.ui.headerlocation.ForecastBox;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;

/**
 * The screen's inspector folder: made by the screen controller's first layout, it opens and
 * closes with the HUD's slide (phase 0 closed, 1 open); the screen lays out anew when the
 * folder's size changes.
 */
public class InspectorController {
    private ForecastBox owner;
    private InspectorFolder folder;
    private TemperatureIndicator temperatureIndicator;
    private boolean sliding;
    /**
     * Starts at 1, as if open, until the first startSlide or settle sets it.
     */
    private float slidePhase = 1;

    /**
     * Kept as a field so that dispose removes the very listener that createFolder added.
     */
    private final Listener<Event> onFolderResize = e -> owner.invalidate();

    public InspectorController(ForecastBox owner) {
        this.owner = owner;
    }

    public InspectorFolder createFolder(Inspector inspector, TemperatureIndicator indicator) {
        folder = new InspectorFolder(inspector, indicator);
        temperatureIndicator = indicator;
        folder.onResize.add(onFolderResize);
        return folder;
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    /**
     * Returns the same folder as getFolder.
     */
    public InspectorFolder getPanel() {
        return folder;
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    /**
     * Returns the same indicator as getTemperatureIndicator and getExpandable.
     */
    public TemperatureIndicator getHandle() {
        return temperatureIndicator;
    }

    public TemperatureIndicator getExpandable() {
        return temperatureIndicator;
    }

    public boolean isSliding() {
        return sliding;
    }

    public float getSlidePhase() {
        return slidePhase;
    }

    public void startSlide(boolean jump) {
        sliding = true;
        // The phase starts from the folder's current state, 1 if open and 0 if closed, and the
        // full view is made visible so that it can fade.
        slidePhase = folder.isOpen() ? 1 : 0;
        folder.getFullView().setVisible(true);
    }

    public void setSlidePhase(float value) {
        slidePhase = value;
        // The phase doubles as the full view's alpha, so phase 0.25 shows it at quarter opacity.
        folder.getFullView().setAlpha(value);
    }

    /**
     * Ends the slide open or closed.
     */
    public void settle(boolean open) {
        sliding = false;
        slidePhase = open ? 1 : 0;
        // Alpha goes back to 1 whichever way the slide ends, so a later open folder shows fully
        // opaque.
        folder.getFullView().setAlpha(1);
        folder.setOpen(open);
        folder.invalidateAll();
        owner.invalidate();
    }

    /**
     * Ends a slide that has reached its end (phase 0 or 1).
     */
    public void completeSlide() {
        // Rounds to the nearer end: 0.5 or more settles open and anything below settles closed, so
        // 0.7 opens and 0.3 closes.
        settle(slidePhase >= 0.5f);
    }

    public void onLayoutModeChange() {
        owner.invalidate();
    }

    public void dispose() {
        // Guarded because dispose may come before createFolder.
        if (folder != null) folder.onResize.remove(onFolderResize);
        folder = null;
        temperatureIndicator = null;
    }
}
