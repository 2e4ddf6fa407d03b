package com.elderex.indoorlocation.obfuscated;

/**
 * Heading source for DeviceSensors: the azimuth of a motion sensor's orientation provider.
 */
public class HeadingSource {
    final MotionSensor motionSensor;

    public HeadingSource(MotionSensor motionSensor) {
        this.motionSensor = motionSensor;
    }

    /**
     * The azimuth in radians, clockwise from north.
     */
    public float azimuth() {
        float[] orientation = new float[3];
        motionSensor.orientationProvider.getOrientation(orientation);
        return orientation[0];
    }
}
