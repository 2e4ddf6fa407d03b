package com.elderex.indoorlocation.obfuscated;

/**
 * Hands MotionSensor's carry modes, pitch and roll, and world-frame acceleration to a
 * DeviceSensors.
 */
public class MotionListener {
    final DeviceSensors deviceSensors;

    public MotionListener(DeviceSensors deviceSensors) {
        this.deviceSensors = deviceSensors;
    }

    public void onModeChanged(String mode) {
        deviceSensors.onModeChanged(mode);
    }

    /**
     * Pitch and roll in radians.
     */
    public void onOrientationChanged(double timestamp, float pitch, float roll) {
        deviceSensors.onOrientationChanged(timestamp, pitch, roll);
    }

    public void onMotionVector(MotionVector motionVector) {
        deviceSensors.onMotionVector(motionVector);
    }
}
