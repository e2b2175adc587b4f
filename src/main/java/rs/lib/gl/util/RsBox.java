/*
 * A display container with its own width and height, which start as NaN, and which lays itself out
 * only when needed. It tracks content visibility (visible, attached to a parent and the stage, and
 * any parent RsBox content-visible). It also tracks content play (content visible, play flag set,
 * and any parent RsBox content-playing). Each change is pushed down to child boxes and into the
 * doContentVisible and doContentPlay hooks. Resizing or toggling clipping marks the box invalid
 * and queues it in the RsBoxManager that serves as the stage's layer, which later calls validate.
 */
package rs.lib.gl.util;

import app.core.AppConfig;
import support.core.DebugFlags;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Rectangle;
import engine.display.Stage;
import app.event.Event;
import app.signal.Signal;
import kotlin.Lazy;
import kotlin.LazyKt;

public class RsBox extends DisplayContainer {
    /**
     * These objects are created on first read through the two RsBox factories, so a box that never
     * clips or never has its onAfterLayout read does not allocate them.
     */
    private final Lazy clipRectangle$delegate;
    private final Lazy onAfterLayout$delegate;
    /**
     * False between invalidate and the next validate; it starts true, so a fresh box is not
     * validated until something invalidates it.
     */
    private boolean myIsValid;

    /**
     * Starts as NaN, and NaN equals nothing, so the first setSize always counts as a change.
     */
    protected float myWidth;

    protected float myHeight;

    private boolean myClipToBounds;

    public boolean myIsContentVisible;

    /**
     * Set on every resize and cleared only after a layout has run, so it stays true across resizes
     * made while content is hidden.
     */
    protected boolean myWasResized;

    protected boolean myIsContentPlay;

    protected boolean myIsPlay;

    public Signal<Event> onResize;

    /**
     * When true, becoming content-visible calls invalidate, so a layout skipped while the box was
     * hidden runs on the next validation.
     */
    protected boolean myInvalidateOnContentVisible;

    public final void apply() {
        validate();
    }

    /**
     * Runs this box's doContentVisible(false) hook; child boxes and content play are not
     * re-evaluated here.
     */
    @Override
    protected void doDispose() {
        this.setContentVisible(false);
    }

    /**
     * Both states depend on being on the stage, so they are recomputed whenever the box joins or
     * leaves it.
     */
    @Override
    public void doStageAdded() {
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    public void doStageRemoved() {
        validateContentVisible();
        validateContentPlay();
    }

    protected void doContentVisible(boolean value) {
    }

    protected void doContentPlay(boolean value) {
    }

    /**
     * While content is hidden, no layout runs and myWasResized stays set; onAfterLayout is
     * dispatched with a null event.
     */
    protected void doValidate() {
        if (this.myIsContentVisible) {
            doLayout();
            this.myWasResized = false;
            this.getOnAfterLayout().dispatch((Event) null);
        }

        // The same rectangle is reused and reset to (0, 0, width, height) on every validation.
        if (this.myClipToBounds) {
            this.getClipRectangle().set(0.0F, 0.0F, this.getWidth(), this.getHeight());
            this.setClipRect(this.getClipRectangle());
        }
    }

    protected void doLayout() {
    }

    public final float getHeight() {
        return this.myHeight;
    }

    /**
     * Returns scaleX only; setScale keeps scaleX and scaleY equal.
     */
    public final float getScale() {
        return this.getScaleX();
    }

    public final float getWidth() {
        return this.myWidth;
    }

    /**
     * Off the stage, only the flag is cleared and nothing is queued; the stage's layer must be an
     * RsBoxManager or null, since any other type fails the cast.
     */
    public final void invalidate() {
        this.myIsValid = false;
        Stage stage = this.getStage();
        RsBoxManager manager = (RsBoxManager) (stage != null ? stage.getLayer() : null);
        if (manager != null) {
            manager.invalidateBox(this);
        }

    }

    public boolean isContentVisible() {
        return this.myIsContentVisible;
    }

    public final boolean isPlay() {
        return this.myIsPlay;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    /**
     * A NaN width or height is logged and the whole call is ignored; otherwise position and size
     * are applied only when at least one of the four values differs.
     */
    public final void setBounds(float x, float y, float width, float height) {
        if (Float.isNaN(width)) {
            AppConfig.log("width is NaN " + getClass().getName() + ", skipped");
        } else if (Float.isNaN(height)) {
            AppConfig.log("height is NaN " + getClass().getName() + ", skipped");
        } else if (!(this.getX() == x) || !(this.getY() == y) || !(this.myWidth == width) || !(this.myHeight == height)) {
            this.setX(x);
            this.setY(y);
            this.setSize(width, height);
        }
    }

    public final void setBounds2(Rectangle b) {
        this.setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    public final void setClipToBounds(boolean value) {
        if (this.myClipToBounds != value) {
            this.myClipToBounds = value;
            this.invalidate();
        }
    }

    /**
     * The hook runs before invalidate, so a subclass can prepare its content before the box is
     * queued for layout.
     */
    protected void setContentVisible(boolean value) {
        if (this.myIsContentVisible != value) {
            this.myIsContentVisible = value;
            this.doContentVisible(value);
            if (value && this.myInvalidateOnContentVisible) {
                this.invalidate();
            }
        }
    }

    public final void setHeight(float value) {
        this.setSize(this.myWidth, value);
    }

    public final void setPlay(boolean value) {
        if (this.myIsPlay != value) {
            this.myIsPlay = value;
            this.validateContentPlay();
        }
    }

    public final void setScale(float value) {
        if (!(this.getScaleX() == value)) {
            this.setScaleX(value);
            this.setScaleY(value);
        }
    }

    /**
     * Passing NaN always counts as a change, because NaN == NaN is false.
     */
    public void setSize(float width, float height) {
        if (!(this.myWidth == width) || !(this.myHeight == height)) {
            // A negative height is only warned about, and only when the debug flag is set; it is
            // still stored.
            if (DebugFlags.crashlyticsEnabled && height < (float) 0) {
                AppConfig.warn("height is less than zero");
            }

            this.myWasResized = true;
            this.myWidth = width;
            this.myHeight = height;
            // An interactive box without a hit rect gets one covering its size, and any existing
            // hit rect is resized to match.
            if (this.isInteractive() && this.getHitRect() == null) {
                this.setHitRect(new Rectangle(0.0F, 0.0F, width, height));
            }

            Rectangle hitRect = this.getHitRect();
            if (hitRect != null) {
                hitRect.setWidth(width);
                hitRect.setHeight(height);
            }

            // Hidden boxes are not queued here; they get invalidated when they become
            // content-visible, if myInvalidateOnContentVisible is set.
            if (this.myIsContentVisible) {
                this.invalidate();
            }

            this.onResize.dispatch((Event) null);
        }
    }

    /**
     * Acts only on a real change, then recomputes content visibility, which cascades to child
     * boxes and to content play.
     */
    @Override
    public void setVisible(boolean value) {
        if (!(this.isVisible() == value)) {
            super.setVisible(value);
            this.validateContentVisible();
        }
    }

    public final void setWidth(float value) {
        this.setSize(value, this.myHeight);
    }

    /**
     * Does nothing off the stage, when already valid or when disposed; it must run on the stage
     * thread.
     */
    public final void validate() {
        if (this.getStage() != null) {
            this.getThreadController().checkThread();
            if (!this.myIsValid) {
                if (!this.isDisposed()) {
                    // The flag is set before doValidate, so an invalidate made during layout
                    // leaves the box invalid and queues it again.
                    this.myIsValid = true;
                    this.doValidate();
                }
            }
        }

    }

    /**
     * The child count is read once, and the loop stops at the first disposed child box, so later
     * children are not visited.
     */
    private final void validateChildrenContentPlay() {
        int size = this.getChildren().size();

        for (int i = 0; i < size; ++i) {
            DisplayObject child = this.getChildAt(i);
            RsBox box = (RsBox) (child instanceof RsBox ? child : null);
            if (box != null) {
                if (box.isDisposed()) {
                    break;
                }

                box.validateContentPlay();
            }
        }

    }

    private final void validateChildrenContentVisible() {
        int size = this.getChildren().size();

        for (int i = 0; i < size; ++i) {
            DisplayObject child = this.getChildAt(i);
            RsBox box = (RsBox) (child instanceof RsBox ? child : null);
            if (box != null) {
                if (box.isDisposed()) {
                    break;
                }

                box.validateContentVisible();
            }
        }

    }

    /**
     * Example: a playing, content-visible box under a parent RsBox whose content play is false
     * gets false; under a parent that is not an RsBox, only its own two flags count. Children are
     * revisited only when the result changes.
     */
    private final void validateContentPlay() {
        boolean contentPlay = this.myIsContentVisible && this.myIsPlay;
        DisplayContainer parent = this.parent;
        if (parent instanceof RsBox) {
            RsBox parentBox = (RsBox) parent;
            contentPlay = contentPlay && parentBox.myIsContentPlay;
        }

        if (this.myIsContentPlay != contentPlay) {
            this.setContentPlay(contentPlay);
            this.validateChildrenContentPlay();
        }

    }

    /**
     * Example: a visible box on the stage inside a hidden parent RsBox gets false. On a change,
     * the order is the box's own flag and hook, then child boxes, then content play, because play
     * depends on visibility.
     */
    private final void validateContentVisible() {
        boolean contentVisible = this.isVisible() && this.parent != null && this.getStage() != null;
        DisplayContainer parent = this.parent;
        if (parent instanceof RsBox) {
            RsBox parentBox = (RsBox) parent;
            contentVisible = contentVisible && parentBox.isContentVisible();
        }

        if (this.myIsContentVisible != contentVisible) {
            this.setContentVisible(contentVisible);
            this.validateChildrenContentVisible();
            this.validateContentPlay();
        }

    }

    private final void setContentPlay(boolean value) {
        if (this.myIsContentPlay != value) {
            this.myIsContentPlay = value;
            this.doContentPlay(value);
        }

    }

    private final Rectangle getClipRectangle() {
        Lazy lazy = this.clipRectangle$delegate;
        return (Rectangle) lazy.getValue();
    }

    public final Signal<Event> getOnAfterLayout() {
        Lazy lazy = this.onAfterLayout$delegate;
        return (Signal<Event>) lazy.getValue();
    }

    /**
     * Play is on by default, so content play follows content visibility until setPlay(false) is
     * called.
     */
    public RsBox() {
        this.onResize = new Signal<>();
        this.myIsValid = true;
        this.myWidth = Float.NaN;
        this.myHeight = Float.NaN;
        this.myIsPlay = true;
        this.myInvalidateOnContentVisible = true;
        this.clipRectangle$delegate = LazyKt.lazy(RsBoxClipRectangleFactory.INSTANCE);
        this.onAfterLayout$delegate = LazyKt.lazy(RsBoxAfterLayoutFactory.INSTANCE);
    }
}
