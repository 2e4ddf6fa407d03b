/*
 * Re-queues a problematic log broadcast only when it is a position log for the multi-log endpoint
 * and its content still parses into the position-log model. Any other broadcast action, tag or URL
 * is ignored, and an item whose content fails to parse is dropped with an error message.
 */
package com.elderex.indoorlocation.implementation.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;

public class ProblematicLogBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = ProblematicLogBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG")) {
            LogItem logItem = intent.getParcelableExtra("log_item");
            if (logItem.getTags().contains("indoor_location_sdk_position_logs_tag")) {
                if (logItem.getUrl().equals("https://manager.example/u_applications/il_log_multi")) {
                    String logContent = logItem.getContent();
                    // re-queue the log only if its content still parses as a position log
                    try {
                        // The parsed object is thrown away because the call only acts as a
                        // validity check. Any exception type, not just IOException, sends the item
                        // to the discard branch.
                        LoganSquare.parse(logContent, com.elderex.indoorlocation.implementation.log.model.LogItem.class);
                        LogsManager.addLog(context, logItem);
                    } catch (Exception e) {
                        Log.e(TAG, "Problematic log item is actually corrupted. Discarding...");
                    }
                }
            }
        }
    }
}
