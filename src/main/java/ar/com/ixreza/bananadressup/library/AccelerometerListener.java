/*
 * Turns accelerometer readings into calls to the activity's randomImpl. start registers this
 * listener for the default accelerometer at UI rate, and stop unregisters it. Between the two,
 * each event's acceleration magnitude, in units of gravity, is compared with the threshold, and
 * nextShakeTime holds back repeats.
 */
package ar.com.ixreza.bananadressup.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * A shake of the device mixes the outfit, at most once a second so that one shake mixes once.
 */
public class AccelerometerListener implements SensorEventListener {
    /** A shake is an acceleration of more than twice gravity. */
    private static final float SHAKE_G_FORCE = 2f;
    private static final long SHAKE_INTERVAL = 1000l;

    private final DressUpActivitySVG activity;
    private final SensorManager sensorManager;
    /**
     * Uptime in milliseconds before which no shake counts; starting at 0 lets the first shake
     * through.
     */
    private long nextShakeTime = 0;

    public AccelerometerListener(DressUpActivitySVG theActivity) {
        this.activity = theActivity;
        this.sensorManager = (SensorManager)theActivity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        this.sensorManager.registerListener(this,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity puts the magnitude in g, so a device at rest reads about 1.
        final float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        final float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        final float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        final long now = SystemClock.uptimeMillis();
        // Example: values (30, 0, 9.81) give about (3.06, 0, 1), a magnitude near 3.2 and so a
        // shake; values (0, 0, 9.81) give exactly 1, so no shake.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_G_FORCE && now >= this.nextShakeTime) {
            // The window starts at the accepted shake, so strong readings during the next 1000 ms
            // are dropped.
            this.nextShakeTime = now + SHAKE_INTERVAL;
            this.activity.randomImpl();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
