package com.elderex.indoorlocation.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.obfuscated.PositionLogger;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;

public class ProblematicLogBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = ProblematicLogBroadcastReceiver.class.getCanonicalName();

    public ProblematicLogBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG")) {
            LogItem log = intent.getParcelableExtra("log_item");

            // Only items tagged by PositionLogger or RealTimeLogger are handled.
            if (!log.getTags().contains(PositionLogger.TAG) && !log.getTags().contains(RealTimeLogger.TAG)) return;

            String url = log.getUrl();

            // Items posted to any other endpoint are left alone.
            String uri = PositionLogger.uploadUrl();
            if (!url.equals(uri)) {
                // not our url
                return;
            }

            String content = log.getContent();

            // Content that parses as a position-log batch (model.LogItem) is queued again; content that fails to
            // parse is dropped with an error.
            try {
                // try to parse content of log item
                LoganSquare.parse(content, com.elderex.indoorlocation.implementation.log.model.LogItem.class);
                LogsManager.addLog(context, log);
            } catch (Exception e) {
                // invalid log
                Log.e(TAG, "Problematic log item is actually corrupted. Discarding...");
            }
        }
    }
}
