/*
 * Turns accelerometer, linear-acceleration and gravity events into a carrying mode and world-frame
 * acceleration for a MotionListener. Gravity events are classified into a mode string, which is
 * reported only when it changes. Acceleration events, throttled to one per sampleInterval, are
 * rotated into the world frame by an orientation provider, and pitch and roll are reported just
 * before each motion vector. The provider is gyroscope-based when the device declares a gyroscope
 * and accelerometer-based otherwise.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class MotionSensor
implements SensorEventListener {
    public Sensor linearAccelerationSensor;
    public Sensor gravitySensor;
    public Sensor accelerometer;
    private String currentMode = "unknown";
    private long lastSampleTime;
    private float[] gravity = new float[]{0.0f, 0.0f, 0.0f};
    private float[] linearAcceleration = new float[]{0.0f, 0.0f, 0.0f};
    MotionListener listener;
    public OrientationProvider orientationProvider;
    double timestamp = 0.0;
    public int sampleInterval;
    public SensorManager sensorManager;

    public MotionSensor(Context context, MotionListener motionListener) {
        listener = motionListener;
        // The listener hears the starting mode "unknown" before any sensor event arrives.
        if (listener != null) {
            listener.onModeChanged(currentMode);
        }
        // The throttle divides this by 1000.0 and compares it with elapsedRealtime milliseconds,
        // so 100000 allows one processed sample per 100 ms.
        sampleInterval = 100000;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            orientationProvider = new GyroscopeOrientation(sensorManager);
        } else {
            orientationProvider = new AccelerometerOrientation(sensorManager);
        }
        DeviceSensors.register(context, new HeadingSource(this));
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        String mode;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // A sample is kept when none has been processed yet or at least 100 ms have passed.
            // With the last sample at 5000 ms, an event at 5080 is dropped and one at 5100 is
            // kept. Both acceleration branches share lastSampleTime.
            if (lastSampleTime == 0L || SystemClock.elapsedRealtime() - (long)(sampleInterval / 1000.0) >= lastSampleTime) {
                this.lastSampleTime = SystemClock.elapsedRealtime();
                this.transformToWorld(sensorEvent.values);
            }
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Classify how the device is carried from the gravity vector.
            float[] values = sensorEvent.values;
            // The checks run in order and the first match wins. Gravity almost entirely on z means
            // lying flat, so (0.1, 0.2, 9.8) gives MODE_ON_TABLE.
            if (Math.abs(values[2]) > 9.7 && Math.abs(values[0]) < 0.3 && Math.abs(values[1]) < 0.3) {
                mode = "MODE_ON_TABLE";
            } else if (Math.abs(values[0]) > 1.4 && Math.abs(values[0]) < 6.0f) {
                mode = "MODE_SWING";
            } else if (values[1] > 8.0f) {
                mode = "MODE_POCKET";
            } else if (values[1] > 6.0f) {
                mode = "MODE_HOLDING_PORTRAIT";
            } else if (values[0] >= 5.0f) {
                mode = "MODE_HOLDING_LANDSCAPE_X_UP";
            } else if (values[0] <= -5.0f) {
                mode = "MODE_HOLDING_LANDSCAPE_X_DOWN";
            } else {
                // Anything unmatched is portrait. For example, (0.5, 4.0, 8.0) fails every earlier
                // test and lands here.
                mode = "MODE_HOLDING_PORTRAIT";
            }
            if (!mode.equals(currentMode)) {
                currentMode = mode;
                if (listener != null) {
                    listener.onModeChanged(mode);
                }
            }
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER && (lastSampleTime == 0L || SystemClock.elapsedRealtime() - (long)(sampleInterval / 1000.0) >= lastSampleTime)) {
            this.lastSampleTime = SystemClock.elapsedRealtime();
            float[] values = sensorEvent.values;
            // Low-pass filter isolates gravity; the remainder is linear acceleration.
            gravity[0] = 0.9f * gravity[0] + 0.100000024f * values[0];
            gravity[1] = 0.9f * gravity[1] + 0.100000024f * values[1];
            gravity[2] = 0.9f * gravity[2] + 0.100000024f * values[2];
            linearAcceleration[0] = values[0] - gravity[0];
            linearAcceleration[1] = values[1] - gravity[1];
            linearAcceleration[2] = values[2] - gravity[2];
            this.transformToWorld(linearAcceleration);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Does nothing without an orientation provider, so neither orientation nor motion is reported
     * in that case.
     */
    private void transformToWorld(float[] dataVector) {
        if (orientationProvider != null) {
            float[] orientation = new float[3];
            orientationProvider.getOrientation(orientation);
            // Only pitch and roll are passed on.
            listener.onOrientationChanged(timestamp, orientation[1], orientation[2]);
            RotationMatrix rotationMatrix = new RotationMatrix();
            orientationProvider.getRotationMatrix(rotationMatrix);
            // Each output axis is one row of the 3x3 block at indices 0-2, 4-6 and 8-10 of the
            // 16-element matrix, dotted with the input vector.
            float[] dataWorldAcceleration = new float[]{rotationMatrix.matrix[0] * dataVector[0] + rotationMatrix.matrix[1] * dataVector[1] + rotationMatrix.matrix[2] * dataVector[2], rotationMatrix.matrix[4] * dataVector[0] + rotationMatrix.matrix[5] * dataVector[1] + rotationMatrix.matrix[6] * dataVector[2], rotationMatrix.matrix[8] * dataVector[0] + rotationMatrix.matrix[9] * dataVector[1] + rotationMatrix.matrix[10] * dataVector[2]};
            MotionVector motionVector = new MotionVector(dataWorldAcceleration);
            listener.onMotionVector(motionVector);
        }
    }
}
