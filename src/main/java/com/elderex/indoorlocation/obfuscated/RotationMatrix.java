package com.elderex.indoorlocation.obfuscated;

/**
 * A 4x4 row-major rotation matrix from the device frame to the world frame (x east, y north,
 * z up), as SensorManager fills a 16-element array. It starts as the identity.
 */
public class RotationMatrix {
    public float[] matrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
}
