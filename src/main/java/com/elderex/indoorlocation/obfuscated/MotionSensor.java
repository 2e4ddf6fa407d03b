package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Turns accelerometer, linear-acceleration and gravity events into carry-mode changes and
 * world-frame acceleration with pitch and roll.
 */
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

    static {
        MotionSensor.class.getCanonicalName();
    }

    public MotionSensor(Context context, MotionListener motionListener) {
        listener = motionListener;
        if (listener != null) {
            // The listener always hears the initial "unknown" mode before any sensor event.
            listener.onModeChanged(currentMode);
        }
        // In microseconds: 100000 µs is 100 ms, matching the millisecond throttle below.
        sampleInterval = 100000;
        sensorManager = (SensorManager)context.getSystemService("sensor");
        // Android sensor types: 1 is accelerometer, 10 linear acceleration, 9 gravity.
        accelerometer = sensorManager.getDefaultSensor(1);
        linearAccelerationSensor = sensorManager.getDefaultSensor(10);
        gravitySensor = sensorManager.getDefaultSensor(9);
        // Devices with a gyroscope use it for orientation; others fall back to the accelerometer.
        if (context.getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope")) {
            orientationProvider = new GyroscopeOrientation(sensorManager);
        } else {
            orientationProvider = new AccelerometerOrientation(sensorManager);
        }
        DeviceSensors.register(context, new DeviceSensorsListener(this));
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        String string;
        if (sensorEvent.sensor.getType() == 10) {
            // The first sample always passes because lastSampleTime starts at 0. Linear and raw
            // accelerometer events share lastSampleTime, so together they pass at most once per
            // 100 ms.
            if (lastSampleTime == 0L || SystemClock.elapsedRealtime() - (long)((double)sampleInterval / 1000.0) >= lastSampleTime) {
                this.lastSampleTime = SystemClock.elapsedRealtime();
                new MotionVector(sensorEvent.values);
                this.transformToWorld(sensorEvent.values);
            }
        } else if (sensorEvent.sensor.getType() == 9) {
            // Classify how the device is carried from the gravity vector.
            float[] array = sensorEvent.values;
            // First match wins. 9.7 sits just under standard gravity, 9.81. Because the swing test
            // comes first, the landscape modes fire only for |x| ≥ 6. Example: (0.1, 0.2, 9.8) is
            // on table, (3, 7, 5) is swing, (7, 0, 7) is landscape X up.
            if ((double)Math.abs(array[2]) > 9.7 && Math.abs(array[0]) < 0.3 && Math.abs(array[1]) < 0.3) {
                string = "MODE_ON_TABLE";
            } else if (Math.abs(array[0]) > 1.4 && Math.abs(array[0]) < 6.0f) {
                string = "MODE_SWING";
            } else if (array[1] > 8.0f) {
                string = "MODE_POCKET";
            } else if (array[1] > 6.0f) {
                string = "MODE_HOLDING_PORTRAIT";
            } else if (array[0] >= 5.0f) {
                string = "MODE_HOLDING_LANDSCAPE_X_UP";
            } else if (array[0] <= -5.0f) {
                string = "MODE_HOLDING_LANDSCAPE_X_DOWN";
            } else {
                string = "MODE_HOLDING_PORTRAIT";
            }
            // The listener hears only real changes, not every gravity event.
            if (!string.equals(currentMode)) {
                currentMode = string;
                if (listener != null) {
                    listener.onModeChanged(string);
                }
            }
        } else if (sensorEvent.sensor.getType() == 1 && (lastSampleTime == 0L || SystemClock.elapsedRealtime() - (long)((double)sampleInterval / 1000.0) >= lastSampleTime)) {
            this.lastSampleTime = SystemClock.elapsedRealtime();
            float[] array = sensorEvent.values;
            // Low-pass filter isolates gravity; the remainder is linear acceleration.
            gravity[0] = 0.9f * gravity[0] + 0.100000024f * array[0];
            gravity[1] = 0.9f * gravity[1] + 0.100000024f * array[1];
            gravity[2] = 0.9f * gravity[2] + 0.100000024f * array[2];
            // From a zero start, a steady 9.8 on z gives gravity 0.98 and linear 8.82 after one
            // sample. Gravity reaches 90% of 9.8 after about 22 samples, about 2.2 s at 100 ms.
            linearAcceleration[0] = array[0] - gravity[0];
            linearAcceleration[1] = array[1] - gravity[1];
            linearAcceleration[2] = array[2] - gravity[2];
            new MotionVector(linearAcceleration);
            this.transformToWorld(linearAcceleration);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Needs a non-null listener, because this path calls it unchecked.
     */
    private void transformToWorld(float[] dataVector) {
        if (orientationProvider != null) {
            float[] orientation = new float[3];
            orientationProvider.getOrientation(orientation);
            // Used only as an orientation holder, and only pitch and roll are passed on.
            MapFetcher orientationVector = new MapFetcher(orientation[0], orientation[1], orientation[2]);
            listener.onOrientationChanged(timestamp, orientationVector.pitch, orientationVector.roll);
            RotationMatrix rotationMatrix = new RotationMatrix();
            orientationProvider.getRotationMatrix(rotationMatrix);
            // The data vector is multiplied by the upper-left 3x3 of a 4x4 row-major matrix:
            // indices 0-2, 4-6 and 8-10.
            float[] dataWorldAcceleration = new float[]{rotationMatrix.matrix[0] * dataVector[0] + rotationMatrix.matrix[1] * dataVector[1] + rotationMatrix.matrix[2] * dataVector[2], rotationMatrix.matrix[4] * dataVector[0] + rotationMatrix.matrix[5] * dataVector[1] + rotationMatrix.matrix[6] * dataVector[2], rotationMatrix.matrix[8] * dataVector[0] + rotationMatrix.matrix[9] * dataVector[1] + rotationMatrix.matrix[10] * dataVector[2]};
            MotionVector motionVector = new MotionVector(dataWorldAcceleration);
            listener.onMotionVector(motionVector);
        }
    }
}
