/*
 * Keeps one touch's target in a field across calls, from the touch's start until its end or
 * cancel, and reuses one Point2 for every coordinate conversion during the hit search.
 */
package app.sprite;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import engine.display.Stage;
import engine.display.StageController;

/**
 * Routes the touches of a stage: a touch that begins goes to the topmost visible object under it
 * that wants a hit test, inside interactive containers only; the moves and the end of that touch
 * go to the same object. Each goes up from the object through its parents' onMotion.
 */
public class InteractionManagerImpl extends StageController {
    private DisplayObject target;
    private final Point2 point = new Point2();

    public InteractionManagerImpl(Stage stage) {
        super(stage);
    }

    public void handleMotionEvent(MotionEventWrapper e, long time) {
        if (e.isBegan()) {
            target = findTarget(stage, e.getX(), e.getY());
        }
        DisplayObject dob = target;
        // The field is cleared before dispatch, but dob still holds the target, so the ending
        // event is delivered and the next touch starts with a fresh search.
        if (e.isEnded()) target = null;
        for (; dob != null; dob = dob.parent) {
            // Only containers have an onMotion signal, so plain objects are skipped, but the walk
            // still goes on to their parents.
            if (!(dob instanceof DisplayContainer)) continue;
            // consumed is refreshed from handled before each container, so a listener sees whether
            // any object lower in the chain already used the event.
            e.consumed = e.handled;
            e.setTarget(dob);
            ((DisplayContainer) dob).onMotion.dispatch(e);
        }
    }

    private DisplayObject findTarget(DisplayObject dob, float x, float y) {
        if (!dob.isVisible()) return null;
        if (dob instanceof DisplayContainer && ((DisplayContainer) dob).isInteractive()) {
            DisplayContainer container = (DisplayContainer) dob;
            // Children are tried from the end of the list back to index 0, and the first hit
            // returns at once.
            for (int i = container.getChildren().size() - 1; i >= 0; i--) {
                DisplayObject hit = findTarget(container.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        // A container whose children all miss can still be the target itself if it wants a hit
        // test.
        if (!dob.wantHitTest()) return null;
        point.x = x;
        point.y = y;
        // globalToLocal writes into the same point it reads, so stage coordinates become the
        // object's own before hitTest.
        dob.globalToLocal(point, point);
        return dob.hitTest(point.x, point.y) ? dob : null;
    }
}
