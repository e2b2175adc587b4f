/*
 * Ties a moment and its weather to a location and reports their changes in batches. Location and
 * moment changes don't dispatch directly; they resume applyCall, which runs apply later on the
 * location's thread controller. Several changes in a row therefore reach listeners as one event.
 * Changes are recorded in one shared delta from requestDelta, and apply hands that delta out and
 * starts afresh. dispose undoes what the constructor and live tracking set up.
 */
package yo.lib.model.location.moment;

import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.signal.Signal;
import app.thread.DelayedCall;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A moment of a location and the weather at that moment. Changes gather in a MomentModelDelta
 * and are sent by apply() as one DataEvent on onChange.
 */
public final class MomentModel {
    public final Location location;
    public final Moment moment = new Moment();
    public final MomentWeather weather = new MomentWeather();
    public final MomentWeatherController weatherController;
    public final Signal<Event> onChange = new Signal<>();
    private final String name;
    /**
     * Null while nothing is pending; requestDelta creates it and apply clears it.
     */
    private MomentModelDelta delta;

    /**
     * Applies the changes of the location and the moment once their listeners have heard them,
     * so that the model's listeners see each change soon after it.
     */
    private DelayedCall applyCall;

    private final Listener<Event> onLocationChange = e -> {
        updateTimeZone();
        applyCall.resume();
    };

    private final Listener<Event> onMomentChange = e -> applyCall.resume();

    public MomentModel(Location location, String name) {
        this.location = location;
        this.name = name;
        // Created before the listeners are added, since both of them resume it.
        applyCall = new DelayedCall(this::apply, "MomentModel.apply()", location.getThreadController());
        // Sets the zone before any listener can fire.
        updateTimeZone();
        location.onChange.add(onLocationChange);
        moment.onChange.add(onMomentChange);
        weatherController = new MomentWeatherController(this, weather);
        weatherController.setEnabled(true);
    }

    private void updateTimeZone() {
        LocationInfo info = location.getInfo();
        if (info != null) {
            // Without info, the previous zone stays.
            moment.setTimeZone(info.getTimeZone());
        }
    }

    public String getName() {
        return name;
    }

    public MomentModelDelta requestDelta() {
        // Repeated requests before an apply return the same delta, so the changes merge.
        if (delta == null) {
            delta = new MomentModelDelta();
        }
        return delta;
    }

    /**
     * Brings the weather up to date, then tells the listeners what changed.
     */
    public void apply() {
        // The weather controller runs even when no delta is pending.
        weatherController.apply();
        if (delta == null) return;
        MomentModelDelta sent = delta;
        // Cleared before dispatch, so a listener that requests a delta while handling this event
        // starts a new one for the next apply.
        delta = null;
        onChange.dispatch(new DataEvent(Event.Companion.getChange(), sent));
    }

    /**
     * Marks the moment and the weather changed: the next apply() reads the weather again and
     * tells the listeners both.
     */
    public void invalidateAll() {
        requestDelta().moment = true;
        weatherController.invalidate();
    }

    public void dispose() {
        // Stops the minute timer; if tracking is already off, the call returns at once.
        astro.setLiveTracking(false);
        location.onChange.remove(onLocationChange);
        moment.onChange.remove(onMomentChange);
        // A pending delayed apply is cancelled, so it cannot run after disposal.
        applyCall.cancel();
        weatherController.dispose();
    }

    /**
     * The day of the moment; a debug season shows in place of the location's own.
     */
    public final Day day = new Day();

    public final class Day {
        private String debugSeasonId;

        public String getDebugSeasonId() {
            return debugSeasonId;
        }

        /**
         * Null for the location's season. The change reaches the listeners with the next apply().
         */
        public void setDebugSeasonId(String seasonId) {
            debugSeasonId = seasonId;
            requestDelta().moment = true;
        }
    }

    /**
     * The sun and moon at the moment. With live tracking on, a live moment moves on: the model is
     * applied again each minute, so that what it shows follows the time of day.
     */
    public final Astro astro = new Astro();

    public final class Astro {
        private s.a.i0.time.IdleTimer timer;

        private final Listener<Event> onTick = e -> {
            // Ticks change nothing while the moment is set to a fixed time.
            if (!moment.isLive()) return;
            requestDelta().moment = true;
            // Applied directly rather than through applyCall, so the minute's change goes out on
            // this tick.
            apply();
        };

        public void setLiveTracking(boolean value) {
            // When already in the requested state it returns, so a second timer is never started.
            if (value == (timer != null)) return;
            if (value) {
                timer = new s.a.i0.time.IdleTimer(60000);
                timer.getTickSignal().add(onTick);
                timer.start();
            } else {
                timer.stop();
                timer.getTickSignal().remove(onTick);
                timer = null;
            }
        }
    }
}
