package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * Orientation from the rotation vector sensor, which the system fuses from gyroscope,
 * accelerometer and magnetometer.
 */
public class GyroscopeOrientation
extends OrientationProvider {

    public GyroscopeOrientation(SensorManager sensorManager) {
        super(sensorManager);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensors.add(rotationVector);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] matrix = new float[16];
            // Some devices send five values, which getRotationMatrixFromVector rejects; the first
            // four are the quaternion.
            SensorManager.getRotationMatrixFromVector(matrix, Arrays.copyOf(sensorEvent.values, Math.min(sensorEvent.values.length, 4)));
            setRotationMatrix(matrix);
        }
    }
}
