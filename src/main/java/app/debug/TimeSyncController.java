/*
 * Moves the main moment model's local time in one of three ways: straight to live, by setting it
 * at once, or by a 350 ms tween on localTimeMs. animateTo and returnToNow start the tween. When
 * the tween's listener fires, it goes live if that was requested or if the time has fallen behind
 * now, then clears goingLive and dispatches onChange. setTime and syncTo change the time at once
 * and cancel any running tween. A time earlier than the location's current local time is never
 * kept; the moment goes live instead.
 */
package app.debug;

import rs.lib.time.Moment;

import app.core2.App;

import s.a.i0.time.DateUtils;
import rs.lib.anim.interpolator.InterpolatorFactory;
import app.signal.Signal;
import app.core.tween.Tween;
import app.core.tween.TweenEvent;
import app.core.tween.TweenListener;

public class TimeSyncController {
    private boolean disposed;
    /**
     * The disposed check keeps this from touching the model after dispose, even if a tween event
     * still arrives.
     */
    private TweenListener tweenListener = new TweenListener() {
        @Override
        public void onEvent(TweenEvent event) {
            if (!TimeSyncController.this.disposed) {
                Moment moment = TimeSyncController.this.app.getModel().getMomentModel().moment;
                long now = DateUtils.getLocalTime(moment.getTimeZone());
                if (TimeSyncController.this.goingLive || moment.getLocalTimeMs() < now) {
                    moment.goLive();
                }
                TimeSyncController.this.goingLive = false;
                TimeSyncController.this.onChange.dispatch(null);
            }
        }
    };
    public Signal onChange = new Signal<>();
    private boolean goingLive = false;
    private App app;
    private Tween tween;

    public TimeSyncController(App app) {
        this.app = app;
        // The tween starts with no values; animateTo supplies the target each time.
        this.tween = Tween.create(app.getModel().getMomentModel().moment, "localTimeMs", new float[0]);
        this.tween.setInterpolator(InterpolatorFactory.createDefault(app.getContext()));
        this.tween.addListener(this.tweenListener);
    }

    public void returnToNow() {
        Moment moment = this.app.getModel().getMomentModel().moment;
        if (!moment.isLive()) {
            // Set before animating so the tween end, or a short jump, goes live instead of
            // stopping on a fixed time, and before the dispatch so that listeners see it.
            this.goingLive = true;
            this.onChange.dispatch(null);
            long now = DateUtils.getLocalTime(moment.getTimeZone());
            animateTo(now);
        }
    }

    public boolean isGoingLive() {
        return this.goingLive;
    }

    public void dispose() {
        this.disposed = true;
        this.tween.cancel();
        this.tween.removeListener(this.tweenListener);
    }

    /**
     * Copies another moment's state: a live moment makes this one live, otherwise its local time
     * is applied through setTime.
     */
    public void syncTo(Moment moment) {
        if (moment.isLive()) {
            this.app.getModel().getMomentModel().moment.goLive();
        } else {
            setTime(moment.getLocalTimeMs());
        }
    }

    public void animateTo(long timeMs) {
        long limit = 12;
        if (this.tween.isRunning()) {
            this.tween.cancel();
        }
        Moment moment = this.app.getModel().getMomentModel().moment;
        // Whole hours between target and current time, truncated toward zero. A gap of 59 minutes
        // gives 0 and takes one of the direct branches below.
        long hours = (timeMs - moment.getLocalTimeMs()) / 3600000;
        if (Math.abs(hours) >= 1) {
            // far targets jump to 12 hours away first, then animate the rest
            if (Math.abs(hours) > 12) {
                if (hours < 0) {
                    limit = -12;
                }
                Long.signum(limit);
                setTime(timeMs - (3600000 * limit));
            }
            this.tween.setValues(new long[]{timeMs});
            this.tween.setDuration(350);
            this.tween.start();
        } else if (this.goingLive) {
            moment.goLive();
            this.goingLive = false;
        } else {
            setTime(timeMs);
        }
    }

    public void setTime(long timeMs) {
        this.tween.cancel();
        Moment moment = this.app.getModel().getMomentModel().moment;
        long now = DateUtils.getLocalTime(moment.getTimeZone());
        // A target earlier than the location's current local time means live rather than a past
        // time.
        if (timeMs < now) {
            moment.goLive();
        } else {
            moment.setLocalTimeMs(timeMs);
        }
    }
}
