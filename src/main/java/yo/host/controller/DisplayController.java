/*
 * Registers an accelerometer listener only while active and enabled are both true and a sensor
 * manager exists, and unregisters it when either turns false. setActive and setEnabled both go
 * through update, which acts only on a change. Each reading is scaled to g, and a large enough
 * magnitude outside the quiet gap dispatches onShake with a null event.
 */
package yo.host.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.core.RsSystemContext;
import app.event.Event;
import app.signal.Signal;

/**
 * Tells onShake when the device is shaken, from its accelerometer, while it is both active (the
 * main screen shows) and enabled (the shake setting).
 */
public class DisplayController {
    /**
     * An acceleration beyond 2.5 g (gravity included) is a shake; shakes closer than 1 s count once.
     */
    private static final float SHAKE_G = 2.5f;
    private static final long SHAKE_GAP_MS = 1000;

    public final Signal<Event> onShake = new Signal<>();
    private final SensorManager sensorManager;
    private boolean active;
    private boolean enabled;
    private boolean listening;
    private long lastShakeMs;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Worked example: a reading of (0, 0, 29.4) m/s² scales to about (0, 0, 3) g,
            // magnitude 3, which passes the 2.5 threshold. A device at rest reads about 1 g and
            // does not fire.
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            if (Math.sqrt(x * x + y * y + z * z) < SHAKE_G) return;
            // Sensor timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds.
            // For example, shakes at 5000 ms and 5600 ms are only 600 ms apart and count once.
            long now = event.timestamp / 1000000;
            // A zero lastShakeMs means there has been no shake yet, so the first shake always
            // passes.
            if (lastShakeMs != 0 && now - lastShakeMs < SHAKE_GAP_MS) return;
            lastShakeMs = now;
            onShake.dispatch(null);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public DisplayController() {
        Context context = RsSystemContext.getInstance().getContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setActive(boolean value) {
        active = value;
        update();
    }

    public void setEnabled(boolean value) {
        enabled = value;
        update();
    }

    private void update() {
        boolean listen = active && enabled && sensorManager != null;
        // Acting only on a change keeps the listener from being registered twice, or unregistered
        // when it was never registered.
        if (listening == listen) return;
        listening = listen;
        if (listen) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer nothing is registered and onShake never fires.
            if (sensor != null) sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(sensorListener);
        }
    }
}
