/*
 * The constructor resolves the accessor pair and takes the creating thread's controller. start
 * fixes from and to, sets the start value and posts frame; each frame sets an eased value and
 * reposts itself until the elapsed time covers the duration. Ending, by finishing or by cancel,
 * calls onComplete then onEvent on each listener, over a copy of the list so listeners may remove
 * themselves.
 */
package app.core.tween;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;

import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Animates a float (or long) property of a target, found by its getter and setter ("alpha" is
 * getAlpha and setAlpha), on the thread that creates the tween, one step a frame. Without a start
 * value it starts from the property's value at start().
 */
public final class Tween {
    /**
     * This sets only the spacing of frames. Progress comes from the clock, so late frames skip
     * ahead instead of stretching the tween.
     */
    private static final long FRAME_MS = 16;

    private final Object target;
    private final Method getter;
    private final Method setter;
    private final boolean longProperty;
    private final ThreadController threadController;
    private final ArrayList<TweenListener> listeners = new ArrayList<>();
    /**
     * Doubles keep long values such as times in ms exact, which a float would round above 2^24.
     */
    private double[] values;
    private long duration = 300;
    private TimeInterpolator interpolator;
    private boolean running;
    private long startMs;
    private double from;
    private double to;

    /**
     * Kept in one field so removeCallbacks is given the very object that was posted.
     */
    private final Function0<Unit> frame = () -> {
        step();
        return Unit.INSTANCE;
    };

    private Tween(Object target, String property, float[] values) {
        this.target = target;
        setValues(values);
        // Example: "alpha" becomes "Alpha", giving getAlpha. The setter is setAlpha, taking long
        // for a long getter and float otherwise.
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            getter = target.getClass().getMethod("get" + name);
            longProperty = getter.getReturnType() == long.class;
            setter = target.getClass().getMethod("set" + name, longProperty ? long.class : float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no float property " + property + " in " + target.getClass().getName());
        }
        // start and every frame post through this controller, so the tween must be created on a
        // thread registered in DispatchQueueRegistry.
        threadController = DispatchQueueRegistry.getCurrent();
    }

    public static Tween create(Object target, String property, float[] values) {
        return new Tween(target, property, values);
    }

    public static Tween to(Object target, String property) {
        return new Tween(target, property, new float[0]);
    }

    public static Tween ofFloat(Object target, String property) {
        return new Tween(target, property, new float[0]);
    }

    /**
     * One value is the end; with two or more the first is the start and the last the end.
     */
    public void setValues(float[] values) {
        this.values = new double[values.length];
        for (int i = 0; i < values.length; i++) this.values[i] = values[i];
    }

    public void setValues(float value) {
        this.values = new double[]{value};
    }

    /**
     * The values of a long property (a time in ms), kept whole.
     */
    public void setValues(long[] values) {
        this.values = new double[values.length];
        for (int i = 0; i < values.length; i++) this.values[i] = values[i];
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addListener(TweenListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TweenListener listener) {
        listeners.remove(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (values.length == 0) throw new IllegalStateException("no values");
        // A restart drops the pending frame so only one frame chain runs; the interrupted run
        // dispatches no end.
        if (running) threadController.removeCallbacks(frame);
        // Example: alpha at 0.2 with values {1} runs from 0.2 to 1. Values {0, 0.5, 1} run from 0
        // to 1, and the middle value is unused.
        from = values.length > 1 ? values[0] : ((Number) invoke(getter)).doubleValue();
        to = values[values.length - 1];
        startMs = SystemClock.uptimeMillis();
        running = true;
        set(from);
        threadController.postDelayed(frame, FRAME_MS);
    }

    /**
     * The listeners hear onCancel, then the end of the tween as after a finished one.
     */
    public void cancel() {
        if (!running) return;
        running = false;
        threadController.removeCallbacks(frame);
        for (TweenListener listener : new ArrayList<>(listeners)) listener.onCancel(this);
        dispatchEnd();
    }

    private void step() {
        if (!running) return;
        // Example: duration 300 with 150 ms elapsed gives 0.5. A zero or negative duration gives 1
        // and ends on the first frame.
        float fraction = duration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - startMs) / (float) duration);
        float eased = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
        set(from + (to - from) * eased);
        if (fraction < 1) {
            threadController.postDelayed(frame, FRAME_MS);
            return;
        }
        running = false;
        dispatchEnd();
    }

    private void dispatchEnd() {
        for (TweenListener listener : new ArrayList<>(listeners)) {
            listener.onComplete(this);
            listener.onEvent(new TweenEvent(this));
        }
    }

    private void set(double value) {
        // A long property is rounded to the nearest whole value, e.g. 1499.6 sets 1500.
        invoke(setter, longProperty ? (Object) Math.round(value) : (Object) (float) value);
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
