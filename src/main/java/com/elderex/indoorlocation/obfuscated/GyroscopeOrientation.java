/*
 * Supplies device orientation from the rotation vector sensor: the constructor queues that sensor
 * for the base class to register on start(), and each event becomes a 4x4 rotation matrix that the
 * base class stores along with azimuth, pitch and roll.
 */
package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the rotation vector sensor, which the system fuses from gyroscope,
 * accelerometer and magnetometer.
 */
public class GyroscopeOrientation
extends OrientationProvider {

    public GyroscopeOrientation(SensorManager sensorManager) {
        super(sensorManager);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without this sensor nothing is registered, so orientation keeps its identity matrix and
        // zero angles.
        if (rotationVector != null) {
            sensors.add(rotationVector);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // 16 elements make getRotationMatrixFromVector fill a 4x4 matrix, the size
            // setRotationMatrix copies.
            float[] matrix = new float[16];
            SensorManager.getRotationMatrixFromVector(matrix, sensorEvent.values);
            setRotationMatrix(matrix);
        }
    }
}
