/*
 * Callbacks for vertical acceleration updates, detected steps and mode changes.
 */
package com.elderex.indoorlocation;

@SuppressWarnings("unused")
public interface ElderexStepDetectorListener {

    void verticalAccelerationUpdate(float acceleration);

    void stepDetected(double position);

    void modeChanged(String mode);
}
