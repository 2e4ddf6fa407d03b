package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.SystemClock;

import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexStep;
import com.elderex.indoorlocation.implementation.motion.BufferedStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Step detector and motion monitor. Steps are peaks of the world-vertical acceleration; the
 * heading comes from the source set by register. The constructor touches no sensor: the manager
 * creates the MotionSensor on start and unregisters it on stop.
 */
public class DeviceSensors {
    /**
     * A peak must rise above this vertical acceleration, in m/s², to count as a step.
     */
    static final float STEP_THRESHOLD = 1.2f;
    /**
     * After a peak the acceleration must fall below this before the step is counted.
     */
    static final float STEP_RELEASE = 0.6f;
    /**
     * Peaks closer than this to the last step, in ms, are not steps.
     */
    static final long MIN_STEP_INTERVAL = 300L;
    /**
     * Without a step for this long, in ms, the user no longer moves.
     */
    static final long MOVING_TIMEOUT = 2000L;
    /**
     * Course changes smaller than this, in radians (2°), are not reported.
     */
    static final double COURSE_THRESHOLD = Math.toRadians(2.0);

    private static HeadingSource headingSource;

    public Context context;
    public CopyOnWriteArrayList<ElderexMotionMonitorListener> listeners = new CopyOnWriteArrayList<ElderexMotionMonitorListener>();
    public volatile boolean running = false;
    public volatile boolean moving = false;
    /**
     * True from the first motion vector on.
     */
    public volatile boolean stepDetectionAvailable = false;
    public MotionSensor motionSensor;
    public UserProfile userProfile = new UserProfile();

    private final List<BufferedStep> steps = new ArrayList<BufferedStep>();
    private boolean peakArmed = false;
    private float peakValue = 0.0f;
    private long peakTime = 0L;
    private long lastStepTime = 0L;
    private float speed = 0.0f;
    private double course = Double.NaN;

    public DeviceSensors(Context context) {
        this.context = context;
    }

    /**
     * Makes source the single heading source, replacing the previous one. No sensor listener
     * is added here.
     */
    public static void register(Context context, HeadingSource source) {
        synchronized (DeviceSensors.class) {
            headingSource = source;
        }
    }

    /**
     * Returns the steps detected since the last call and removes them from the buffer.
     */
    public synchronized List<ElderexStep> getSteps() {
        ArrayList<ElderexStep> result = new ArrayList<ElderexStep>(steps.size());
        for (BufferedStep step : steps) {
            step.filtered = true;
            result.add(step);
        }
        steps.clear();
        return result;
    }

    /**
     * Heading in radians clockwise from north, in [0, 2π); 0 while no source is registered.
     */
    double heading() {
        HeadingSource source;
        synchronized (DeviceSensors.class) {
            source = headingSource;
        }
        if (source == null) {
            return 0.0;
        }
        double azimuth = source.azimuth() % (2 * Math.PI);
        return azimuth < 0 ? azimuth + 2 * Math.PI : azimuth;
    }

    /**
     * Step length in metres from the user's height and gender, or ElderexStep.STEP_LENGTH when
     * the height is unknown.
     */
    double stepLength() {
        UserProfile profile = userProfile;
        if (profile == null || profile.height <= 0) {
            return ElderexStep.STEP_LENGTH;
        }
        if ("MALE".equals(profile.gender)) {
            return profile.height * 0.415;
        }
        if ("FEMALE".equals(profile.gender)) {
            return profile.height * 0.413;
        }
        return profile.height * 0.414;
    }

    void onModeChanged(String mode) {
        for (ElderexMotionMonitorListener listener : listeners) {
            listener.onHoldingModeChanged(mode);
        }
    }

    /**
     * Reports azimuth, roll and pitch in radians, and the course when it turned more than 2°.
     */
    void onOrientationChanged(double timestamp, float pitch, float roll) {
        double azimuth = heading();
        for (ElderexMotionMonitorListener listener : listeners) {
            listener.onOrientationUpdated(azimuth, roll, pitch);
        }
        if (Double.isNaN(course) || Math.abs(Math.atan2(Math.sin(azimuth - course), Math.cos(azimuth - course))) > COURSE_THRESHOLD) {
            course = azimuth;
            for (ElderexMotionMonitorListener listener : listeners) {
                listener.onCourseChanged(azimuth);
            }
        }
    }

    /**
     * Takes one world-frame acceleration sample (about 10 per second). A step is a peak of the
     * vertical acceleration above STEP_THRESHOLD that falls back below STEP_RELEASE, at least
     * MIN_STEP_INTERVAL after the last step.
     */
    void onMotionVector(MotionVector motionVector) {
        stepDetectionAvailable = true;
        long now = SystemClock.elapsedRealtime();
        float z = motionVector.z;
        for (ElderexMotionMonitorListener listener : listeners) {
            listener.onVerticalAccelerationUpdate(z);
        }
        if (z > STEP_THRESHOLD) {
            if (!peakArmed || z > peakValue) {
                peakValue = z;
                peakTime = now;
            }
            peakArmed = true;
        } else if (peakArmed && z < STEP_RELEASE) {
            peakArmed = false;
            if (lastStepTime == 0L || peakTime - lastStepTime >= MIN_STEP_INTERVAL) {
                onStep(peakTime);
                return;
            }
        }
        if (moving && now - lastStepTime >= MOVING_TIMEOUT) {
            moving = false;
            speed = 0.0f;
            for (ElderexMotionMonitorListener listener : listeners) {
                listener.onMovementChanged(false);
                listener.onSpeedChanged(0.0f);
            }
        }
    }

    private void onStep(long time) {
        double length = stepLength();
        float azimuthDeg = (float) Math.toDegrees(heading());
        if (azimuthDeg >= 360.0f) {
            azimuthDeg -= 360.0f;
        }
        BufferedStep step = new BufferedStep(new Date(), azimuthDeg, length);
        synchronized (this) {
            steps.add(step);
        }
        boolean wasMoving = moving;
        // The speed needs the previous step of the same walk.
        float newSpeed = wasMoving && time > lastStepTime ? (float) (length * 1000.0 / (time - lastStepTime)) : speed;
        lastStepTime = time;
        moving = true;
        for (ElderexMotionMonitorListener listener : listeners) {
            if (!wasMoving) {
                listener.onMovementChanged(true);
            }
            listener.onStepDetected(step);
        }
        step.processed = true;
        if (newSpeed != speed) {
            speed = newSpeed;
            for (ElderexMotionMonitorListener listener : listeners) {
                listener.onSpeedChanged(newSpeed);
            }
        }
    }
}
