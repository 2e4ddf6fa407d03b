package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.log.model.LogItem;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.log.LogsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects position logs into upload batches, one per map, and hands finished batches to the log
 * uploader. Finished batches wait in a file, so a later instance (the service's) sends them too.
 */
public final class PositionLogger extends Logger {
    public static final String TAG = "indoor_location_sdk_position_logs_tag";
    static final String BATCHES_FILE = "position-log-batches.json";
    static final int BATCH_SIZE = 50;
    /**
     * Guards the batches file, which positions and the service reach from different threads.
     */
    private static final Object LOCK = new Object();

    private Context context;
    private String url;
    private LogItem batch;

    /**
     * @param context context
     * @param url upload URL of the batches (see uploadUrl())
     */
    public PositionLogger(Context context, String url) {
        super();
        this.context = context;
        this.url = url;
    }

    /**
     * The one position-log upload URL: the server setting followed by the multi-log path.
     */
    public static String uploadUrl() {
        return ApplicationFetcher.getBaseUrl() + "/u_applications/il_log_multi";
    }

    /**
     * Adds the position to the batch of its map; a position of another map, or a full batch,
     * finishes the current batch.
     */
    @Override
    public void log(PositionLog positionLog) {
        synchronized (LOCK) {
            if (batch != null && !TextUtils.equals(batch.map_uuid, positionLog.map_uuid)) {
                finishBatch();
            }
            if (batch == null) {
                batch = new LogItem(positionLog.app_namespace, positionLog.user_uuid, positionLog.map_uuid);
            }
            batch.addPositionToHistory(positionLog);
            if (batch.position_history.size() >= BATCH_SIZE) {
                finishBatch();
            }
        }
    }

    /**
     * Finishes a non-empty batch, then hands all finished batches to the uploader.
     */
    public void flush() {
        synchronized (LOCK) {
            if (batch != null && batch.position_history != null && !batch.position_history.isEmpty()) {
                finishBatch();
            }
            sendBatches();
        }
    }

    /**
     * Queues each finished batch with the log uploader, then clears the batches file. No network
     * I/O happens here.
     */
    public void sendBatches() {
        synchronized (LOCK) {
            List<LogItem> batches = readBatches();
            for (LogItem item : batches) {
                try {
                    ArrayList<String> tags = new ArrayList<String>();
                    tags.add(TAG);
                    LogsManager.addLog(context, new com.elderex.log.LogItem(url, LoganSquare.serialize(item), tags));
                } catch (IOException e) {
                    Log.e(TAG, "Position log batch could not be serialized. Discarding...");
                }
            }
            FileStore.deleteFile(context, BATCHES_FILE, FileStore.SDK_FOLDER);
        }
    }

    /**
     * Appends the current batch to the batches file and starts a new one on the next log.
     */
    private void finishBatch() {
        List<LogItem> batches = readBatches();
        batches.add(batch);
        batch = null;
        try {
            FileStore.writeFile(context, LoganSquare.serialize(batches, LogItem.class), BATCHES_FILE, FileStore.SDK_FOLDER);
        } catch (IOException e) {
            Log.e(TAG, "Position log batches could not be saved: " + e.getMessage());
        }
    }

    /**
     * The finished batches in the file; an empty list when there is none or it cannot be read.
     */
    private List<LogItem> readBatches() {
        List<LogItem> batches = null;
        try {
            batches = LoganSquare.parseList(FileStore.readFile(context, BATCHES_FILE, FileStore.SDK_FOLDER), LogItem.class);
        } catch (FileNotFoundException e) {
            // no finished batch yet
        } catch (IOException e) {
            Log.e(TAG, "Position log batches could not be read: " + e.getMessage());
        }
        ArrayList<LogItem> result = new ArrayList<LogItem>();
        if (batches != null) {
            for (LogItem item : batches) {
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
