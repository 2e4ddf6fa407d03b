/*
 * A started and bound Android service whose one job is uploading queued position-log batches.
 * onStartCommand sends them through PositionLogger when the start intent carries ACTION_POST_LOGS.
 * The boot receiver starts the service with that action, and so does onTaskRemoved, through a
 * one-shot alarm about three seconds later, so uploads resume after the app's task is removed.
 * Binding returns a ServiceBinder that exposes the service instance.
 */
package com.elderex.indoorlocation.implementation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.elderex.indoorlocation.obfuscated.PositionLogger;

public class ElderexIndoorLocationService extends Service {
    public static final String ACTION_POST_LOGS =
            "com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService.ACTION_POST_LOGS";

    public ElderexIndoorLocationService() {
    }

    /**
     * Binder returned to clients binding to this service.
     */
    public final class ServiceBinder extends Binder {
        /**
         * Gives in-process clients the service object itself once they cast the IBinder returned
         * by onBind.
         */
        public final ElderexIndoorLocationService locationService = ElderexIndoorLocationService.this;
    }

    private final ServiceBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is delivered when the system recreates this sticky service after killing
        // it, and in that case nothing is sent.
        if (intent != null) {
            String action = intent.getAction();

            if (action.equals(ACTION_POST_LOGS)) {
                new PositionLogger(getApplicationContext(), PositionLogger.uploadUrl()).sendBatches();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // schedule the service to run again shortly after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), ElderexIndoorLocationService.class);
        restartServiceIntent.setAction(ACTION_POST_LOGS);
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 together with FLAG_ONE_SHOT means this pending intent can fire only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so while the device sleeps the restart waits
        // until it wakes.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
