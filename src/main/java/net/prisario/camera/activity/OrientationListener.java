/*
 * Converts each accelerometer reading into a clockwise device angle and posts it to the given
 * Handler. It keeps no state between readings.
 */
package net.prisario.camera.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

/**
 * Turns accelerometer readings into the device's angle, 0..359 clockwise from upright, and sends
 * it to the handler as message 888 with the angle in arg1. A device lying flat sends nothing.
 */
public class OrientationListener implements SensorEventListener {

    private final Handler handler;

    public OrientationListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The readings are negated. Held upright, y is about -9.8 and x is 0, so atan2(9.8, 0)
        // gives 90 degrees and the angle comes out 0.
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // Only when gravity lies mostly in the screen's plane does the angle mean anything.
        if ((x * x + y * y) * 4 >= z * z) {
            int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
            // Folds negative results into 0..359; for example, -30 becomes 330.
            angle = (angle % 360 + 360) % 360;
            handler.obtainMessage(888, angle, 0).sendToTarget();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
