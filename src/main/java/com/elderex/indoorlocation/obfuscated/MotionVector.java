package com.elderex.indoorlocation.obfuscated;

/**
 * One acceleration sample. The values are copied, because callers reuse their arrays; in the
 * world frame z is the vertical axis.
 */
public class MotionVector {
    public float x;
    public float y;
    public float z;

    public MotionVector(float[] values) {
        this.x = values[0];
        this.y = values[1];
        this.z = values[2];
    }
}
