/*
 * Whatever broadcast arrives, starts ElderexIndoorLocationService with ACTION_POST_LOGS, which
 * makes the service send its queued position-log batches.
 */
package com.elderex.indoorlocation.implementation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ElderexBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intent postLogsIntent = new Intent(ctx, ElderexIndoorLocationService.class);
        postLogsIntent.setAction(ElderexIndoorLocationService.ACTION_POST_LOGS);
        ctx.startService(postLogsIntent);
    }

}
