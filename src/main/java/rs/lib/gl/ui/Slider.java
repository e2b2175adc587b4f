/*
 * A horizontal value control built from a label text field, a track and a thumb. A touch is mapped
 * from its local x across the control's width to a value between min and max; this invalidates the
 * control and dispatches onValueChange. The setters only store and invalidate. doLayout rebuilds
 * the text and positions the track and thumb from the current value.
 */
package rs.lib.gl.ui;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import app.signal.Signal;
import app.sprite.MotionEventWrapper;
import app.sprite.RootContainer;
import engine.display.Point2;

/**
 * A horizontal slider from min to max: a track with a thumb, and above it the label followed by
 * the formatted value. Touching or dragging along the track sets the value and dispatches
 * onValueChange.
 */
public class Slider extends UiControl {
    public interface Formatter {
        String format(float value);
    }

    public final Signal<Event> onValueChange = new Signal<>();
    private final RootContainer track = new RootContainer();
    private final RootContainer thumb = new RootContainer();
    private final TextField text = new TextField();
    private final Point2 point = new Point2(0, 0);
    private float min = 0;
    private float max = 1;
    private float value = 0;
    private String label = "";
    private Formatter formatter;

    private final Listener<Event> onTouch = event -> {
        MotionEventWrapper e = (MotionEventWrapper) event;
        // Marked handled for every phase, the end included, before any early return.
        e.handled = true;
        if (e.isEnded()) return;
        point.x = e.getX();
        point.y = e.getY();
        globalToLocal(point, point);
        float w = getWidth();
        // A control that has not been sized has no width to map onto, so the touch is ignored
        // rather than dividing by zero.
        if (w <= 0) return;
        // Clamped, so dragging past either end pins the value: with min 0, max 10 and width 200, x
        // 50 gives phase 0.25 and value 2.5, and x 260 gives 10.
        float phase = Math.max(0, Math.min(1, point.x / w));
        float v = min + phase * (max - min);
        // No dispatch when the value is unchanged, so holding still at an end fires nothing.
        if (v == value) return;
        value = v;
        invalidate();
        onValueChange.dispatch(null);
    };

    public Slider() {
        track.setColor(0x808080);
        thumb.setColor(0xffffff);
        addChild(text);
        addChild(track);
        addChild(thumb);
        setInteractive(true);
        onMotion.add(onTouch);
    }

    public void setMin(float value) {
        min = value;
        invalidate();
    }

    public void setMax(float value) {
        max = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * Clamped to min..max; does not dispatch onValueChange.
     */
    public void setValue(float value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public void setLabel(String value) {
        label = value;
        invalidate();
    }

    public void setFormatter(Formatter value) {
        formatter = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        // Without a formatter the raw float is appended to the label, for example 0.5 becomes
        // "0.5".
        text.setText(label + (formatter != null ? formatter.format(value) : String.valueOf(value)));
        float w = getWidth();
        float h = getHeight();
        float trackY = text.getHeight();
        float trackH = Math.max(1, h / 4);
        track.setSize(w, trackH);
        track.setY(trackY + (h - trackH) / 2);
        // Guarded, so min equal to max puts the thumb at the start instead of dividing by zero.
        float phase = max == min ? 0 : (value - min) / (max - min);
        thumb.setSize(h, h);
        // The thumb is a square of the control's height centred on the value's x, so at phase 0
        // and 1 it reaches half its width past the ends of the track.
        thumb.setX(phase * w - h / 2);
        thumb.setY(trackY);
    }
}
