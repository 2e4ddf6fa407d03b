package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the accelerometer and the magnetometer, for devices without a gyroscope.
 */
public class AccelerometerOrientation
extends OrientationProvider {
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;

    public AccelerometerOrientation(SensorManager sensorManager) {
        super(sensorManager);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensors.add(accelerometer);
        }
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            sensors.add(magnetometer);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A low-pass filter keeps gravity and damps the steps' own acceleration.
            lowPass(values, gravity, hasGravity);
            hasGravity = true;
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lowPass(values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }
        if (hasGravity && hasGeomagnetic) {
            float[] matrix = new float[16];
            // False in free fall or near the magnetic poles; the last matrix is then kept.
            if (SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
                setRotationMatrix(matrix);
            }
        }
    }

    /**
     * The first sample is taken as it is; later ones move the kept value 20% of the way.
     */
    private static void lowPass(float[] input, float[] output, boolean initialised) {
        for (int i = 0; i < 3; i++) {
            output[i] = initialised ? 0.8f * output[i] + 0.2f * input[i] : input[i];
        }
    }
}
