package com.elderex.indoorlocation.obfuscated;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device orientation from its own sensors. Until the first sample the rotation matrix
 * is the identity and azimuth, pitch and roll are 0.
 */
public abstract class OrientationProvider
implements SensorEventListener {
    protected final SensorManager sensorManager;
    /**
     * The sensors start() registers; subclasses add the ones the device has.
     */
    protected final List<Sensor> sensors = new ArrayList<Sensor>();
    private final RotationMatrix currentRotationMatrix = new RotationMatrix();
    private final float[] orientation = new float[]{0.0f, 0.0f, 0.0f};

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensors) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Writes azimuth (clockwise from north), pitch and roll, in radians, into the first three
     * elements.
     */
    public synchronized void getOrientation(float[] values) {
        System.arraycopy(orientation, 0, values, 0, 3);
    }

    /**
     * Copies the current 4x4 row-major device-to-world matrix.
     */
    public synchronized void getRotationMatrix(RotationMatrix rotationMatrix) {
        System.arraycopy(currentRotationMatrix.matrix, 0, rotationMatrix.matrix, 0, 16);
    }

    /**
     * Stores a new 4x4 rotation matrix and the azimuth, pitch and roll derived from it.
     */
    protected synchronized void setRotationMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, currentRotationMatrix.matrix, 0, 16);
        SensorManager.getOrientation(currentRotationMatrix.matrix, orientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
