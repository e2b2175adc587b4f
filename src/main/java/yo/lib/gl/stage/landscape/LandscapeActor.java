/*
 * Actor for landscape scenes that takes its model, vector scale and ticker from the LandscapeView
 * it belongs to. It subscribes to the model's ticker when added to the stage and unsubscribes when
 * removed, so it ticks only while on the stage, and only when both its own play flag and the
 * view's are on. Width and height can be set directly or measured from the content by
 * autoSizeAndHitArea. Direction and flipX together give the sign of the content's x scale, and
 * disposal is announced on onDisposed.
 */
package yo.lib.gl.stage.landscape;

import app.signal.Signal;
import rs.lib.gl.actor.NamedActor;
import app.core.Orientation;
import app.event.Event;
import app.event.Listener;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Point2;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.time.Ticker;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * An actor of a landscape view: it reads the view's stage model, and while it is on the stage,
 * plays and its landscape plays, the stage model's ticker ticks it. Its direction (Orientation: 1
 * left, 2 right, 3 and 4 away and near) turns the content to face left or right.
 */
public class LandscapeActor extends Actor {
    public LandscapeView landscapeView;

    /**
     * Starts at 2; the content's scale changes only when setDirection or setFlipX is called.
     */
    private int direction = 2;
    /**
     * NaN means unset: getWidth then falls back to the Actor's own width.
     */
    private float width = Float.NaN;
    /**
     * NaN until set or measured; getHeight has no fallback and returns it as it is.
     */
    private float height = Float.NaN;
    private float targetVx = Float.NaN;
    private float ax;
    private boolean play = true;
    private Ticker ticker;
    private boolean flipX;
    /**
     * Dispatched when the actor is disposed.
     */
    public final Signal<NamedActor> onDisposed = new Signal<>();

    private final Listener<Event> onTick = e -> {
        // ticker is set whenever this listener is added, since both happen together in
        // doStageAdded.
        if (play && landscapeView.isPlay()) tick(ticker.getDelta());
    };

    public LandscapeActor(LandscapeView view, DisplayObject dob) {
        super(dob);
        landscapeView = view;
    }

    public YoStageModel getStageModel() {
        return landscapeView.getStageModel();
    }

    public float getVectorScale() {
        return landscapeView.getVectorScale();
    }

    public DisplayContainer getContainer() {
        return (DisplayContainer) getContent();
    }

    public MomentWeather getWeather() {
        return getStageModel().getWeather();
    }

    /**
     * The projector's scale at the actor's distance, 1 without a projector.
     */
    public float getZScale() {
        // The projector's correctForward of 1 at the actor's world z.
        return getProjector() == null ? 1 : getProjector().correctForward(1, myWorldZ);
    }

    public void setScreenX(float value) {
        // Divides by the z scale so the actor shows at the given screen x: with a z scale of 0.5,
        // screen x 100 sets world x 200.
        setWorldX(value / getZScale());
    }

    public void setScreenY(float value) {
        setWorldY(value / getZScale());
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
        DisplayObject content = getContent();
        // Only directions 1 and 2 touch the content. The absolute value keeps the size part of the
        // scale, so a scale of -0.8 stays 0.8 in size; the sign comes from the direction and is
        // inverted when flipX is set.
        if (content != null && (value == 1 || value == 2)) content.setScaleX(Math.abs(content.getScaleX()) * getDirectionSign() * (flipX ? -1 : 1));
    }

    /**
     * For art drawn facing the other way: the content is mirrored against the direction.
     */
    public void setFlipX(boolean value) {
        flipX = value;
        // Applies the current direction again so the mirroring shows at once.
        setDirection(direction);
    }

    public int getDirectionSign() {
        return Orientation.sign(direction);
    }

    @Override
    public float getWidth() {
        return Float.isNaN(width) ? super.getWidth() : width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    /**
     * Takes the size of the content and a hit area around it.
     */
    public void autoSizeAndHitArea() {
        Point2 size = new Point2();
        // measure fills size with the content's width and height; the hit rect is the content's
        // bounds.
        DisplayUtil.INSTANCE.measure(getContent(), size);
        width = size.getX();
        height = size.getY();
        setHitRect(DisplayUtil.INSTANCE.getBoundsRect(getContent()));
    }

    public float getTargetVx() {
        return targetVx;
    }

    public void setTargetVx(float value) {
        targetVx = value;
    }

    public float getAx() {
        return ax;
    }

    public void setAx(float value) {
        ax = value;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The ticker is read from the stage model on each stage add; when it is null, the actor
        // does not tick.
        ticker = getStageModel().ticker;
        if (ticker != null) ticker.onTick.add(onTick);
    }

    @Override
    protected void doStageRemoved() {
        // Removing before super and clearing the field means no listener stays on an old ticker if
        // the model's ticker changes before the next add.
        if (ticker != null) ticker.onTick.remove(onTick);
        ticker = null;
        super.doStageRemoved();
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        // Listeners hear of the disposal after the Actor's own disposal has run.
        onDisposed.dispatch(new NamedActor("disposed", this));
    }
}
