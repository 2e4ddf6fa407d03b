/*
 * Turns the application's activity lifecycle into foreground and background events by counting
 * activities that are started but not yet stopped. The listener gets STATE_FOREGROUND when the
 * count rises from zero and STATE_BACKGROUND when it falls back to zero. Registration happens only
 * when the given context is the Application itself; with any other context the monitor is never
 * registered and reports nothing.
 */
package com.elderex.indoorlocation.implementation.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class ForegroundBackgroundStateMonitor implements Application.ActivityLifecycleCallbacks {
    public static final int STATE_FOREGROUND = 0, STATE_BACKGROUND = 1;

    public interface EventListener {
        void onStateChanged(int state);
    }

    private EventListener listener;
    private int startedCount = 0;

    public ForegroundBackgroundStateMonitor(Context context, EventListener listener) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }

        // The listener may be null, and each callback checks it before use.
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // For example, with no activities started the count is 0, so starting the first one
        // reports foreground and raises the count to 1.
        if (startedCount <= 0 && listener != null) listener.onStateChanged(STATE_FOREGROUND);

        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Switching activities starts the next one before stopping the previous, so the count
        // stays above 0 and reports nothing.
        startedCount--;

        if (startedCount <= 0 && listener != null) listener.onStateChanged(STATE_BACKGROUND);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
