/*
 * Actor keeps a world position and maps it to screen x, y and scale in updateScreen, which every
 * setter of place, projector or scale calls. A setter that gets an unchanged value skips the
 * redraw. The script field is owned by the actor: runScript swaps it, tick forwards time to it
 * only while it runs, and doDispose cancels it.
 */
package rs.lib.gl.actor;

import app.core.SignalCorrection;
import app.core.script.Script;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.util.DisplayUtil;

/**
 * A display object with a place in the world (x, y and z, z the distance). The projector, where
 * given, maps the world place to the screen and scales the actor by its distance; without one the
 * screen takes the world values as they are. Its pseudoZ is its world z, and with the z-order
 * update on, a change of z sorts it among its siblings (far first). Its script runs on its ticks.
 */
public class Actor extends DisplayContainer {
    /**
     * Velocities along the world axes. They are only stored here; moving the actor by them is up
     * to callers.
     */
    public float vx;
    public float vy;
    public float vz;

    protected float myWorldX;
    protected float myWorldY;
    protected float myWorldZ;

    private final DisplayObject content;
    private SignalCorrection projector;
    private float scale = 1;
    private boolean zOrderUpdateEnabled;
    protected Script script;

    public Actor(DisplayObject content) {
        this.content = content;
        if (content != null) addChild(content);
    }

    public final DisplayObject getContent() {
        return content;
    }

    public final float getWorldX() {
        return myWorldX;
    }

    public void setWorldX(float value) {
        // An equal value returns early, so repeated sets cost no screen update. For z this also
        // avoids a needless sort of the parent.
        if (myWorldX == value) return;
        myWorldX = value;
        updateScreen();
    }

    public final float getWorldY() {
        return myWorldY;
    }

    public void setWorldY(float value) {
        if (myWorldY == value) return;
        myWorldY = value;
        updateScreen();
    }

    public final float getWorldZ() {
        return myWorldZ;
    }

    public void setWorldZ(float value) {
        if (myWorldZ == value) return;
        myWorldZ = value;
        // pseudoZ is what the parent is sorted by, so it must be set before the sort below.
        pseudoZ = value;
        updateScreen();
        // The sort runs only when the flag is on and the actor has a parent. A z set before the
        // actor is added to a container leaves the order unsorted until some later z change.
        if (zOrderUpdateEnabled && parent != null) ZOrderSorter.sortByZ(parent);
    }

    public final float getScreenX() {
        return getX();
    }

    public final SignalCorrection getProjector() {
        return projector;
    }

    public final void setProjector(SignalCorrection projector) {
        this.projector = projector;
        updateScreen();
    }

    public final void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    public final float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
        updateScreen();
    }

    /**
     * The width of the content on the screen.
     */
    public float getWidth() {
        return content == null ? 0 : DisplayUtil.INSTANCE.getDisplayWidth(content) * getScaleX();
    }

    public final Script getScript() {
        return script;
    }

    /**
     * The script before is cancelled.
     */
    public final void runScript(Script value) {
        // The old script is cancelled only after the field already holds the new one, so code run
        // by the cancel sees the new script. The new one is started last. Passing null just stops
        // the current script.
        Script old = script;
        script = value;
        if (old != null && old.isRunning()) old.cancel();
        if (value != null) value.start();
    }

    public void tick(long timeMs) {
        Script s = script;
        // The script is read into a local once, so a runScript call made during this tick cannot
        // swap it between the check and the call.
        if (s != null && s.isRunning()) s.tick(timeMs);
    }

    protected void updateScreen() {
        // zScale is 1 without a projector, so the screen gets the world x and y unchanged. With a
        // projector, x and y pass through its forward correction at the world z. zScale is that
        // correction applied to 1, and it multiplies the user scale: scale 2 with zScale 0.5 gives
        // scaleX and scaleY of 1.
        float zScale = 1;
        float screenX = myWorldX;
        float screenY = myWorldY;
        if (projector != null) {
            screenX = projector.correctForward(myWorldX, myWorldZ);
            screenY = projector.correctForward(myWorldY, myWorldZ);
            zScale = projector.correctForward(1, myWorldZ);
        }
        setX(screenX);
        setY(screenY);
        setScaleX(scale * zScale);
        setScaleY(scale * zScale);
    }

    @Override
    protected void doDispose() {
        // The script is cancelled and dropped before the container disposes its children, so it
        // can no longer be ticked after disposal.
        if (script != null && script.isRunning()) script.cancel();
        script = null;
        super.doDispose();
    }
}
