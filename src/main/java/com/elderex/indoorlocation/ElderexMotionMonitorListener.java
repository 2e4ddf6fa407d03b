package com.elderex.indoorlocation;

/**
 * Interface to be implemented to receive motion monitoring updates.
 */
public interface ElderexMotionMonitorListener {
    /**
     * This method is called every time value of vertical acceleration is updated.
     *
     * @param value value of vertical acceleration
     */
    void onVerticalAccelerationUpdate(float value);

    /**
     * This method is called every time a step is detected. The object encapsulates
     * the most significant properties of a single step.
     * @param step information about single step
     */
    void onStepDetected(ElderexStep step);

    /**
     * This method is called every time orientation data is updated.
     * @param azimuth
     * @param roll
     * @param pitch
     */
    void onOrientationUpdated(double azimuth, double roll, double pitch);

    /**
     * This method is called every time the holding mode of the smartphone changes.
     * The holding mode describes how the user holds his phone.
     *
     * @param mode the holding mode of the smartphone
     */
    void onHoldingModeChanged(String mode);

    /**
     * This method is called every time the speed of the motion activity changes.
     * @param value the new speed
     */
    void onSpeedChanged(float value);

    /**
     * This method is called every time the course of the motion activity changes.
     * @param course the new course
     */
    void onCourseChanged(double course);

    /**
     * This method is called every time the movement state changes
     * @param moving true / false
     */
    void onMovementChanged(boolean moving);
}
