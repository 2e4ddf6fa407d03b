/*
 * Stand-in: stands in for the maker's log-upload library (its upload queue and uploader). It is a
 * small working replacement kept under stubs/, not the library itself: the queue lives in memory
 * and one background thread POSTs it.
 */
package com.elderex.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues log items and, every period, POSTs each item's content (application/json) to its URL on
 * a background thread. A 2xx answer drops the item; any other answer or an I/O error removes it and
 * broadcasts it as a problematic log (ACTION_PROBLEMATIC_LOG, extra EXTRA_LOG_ITEM, to this app
 * only), so its owner can queue it again.
 */
public final class LogsManager {
    public static final String TAG = LogsManager.class.getCanonicalName();
    public static final String ACTION_PROBLEMATIC_LOG = "com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG";
    public static final String EXTRA_LOG_ITEM = "log_item";
    /**
     * Period used when addLog comes before start.
     */
    static final long DEFAULT_PERIOD_SECONDS = 10L;
    static final int TIMEOUT_MILLIS = 20000;

    private static final Object LOCK = new Object();
    private static final List<LogItem> queue = new ArrayList<LogItem>();
    private static Context context;
    private static long periodMillis = DEFAULT_PERIOD_SECONDS * 1000L;
    private static Thread uploadThread;
    private static long lastCycleMillis;

    private LogsManager() {
    }

    /**
     * Starts the upload thread once; later calls start no other thread, but the newest context and
     * period are used from then on.
     */
    public static void start(Context ctx, long periodSeconds) {
        synchronized (LOCK) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            periodMillis = periodSeconds * 1000L;
            if (uploadThread == null) {
                lastCycleMillis = System.currentTimeMillis();
                uploadThread = new Thread(new Uploader(), "Log upload thread");
                uploadThread.setDaemon(true);
                uploadThread.start();
            }
            // A waiting upload thread recomputes its next cycle with the new period.
            LOCK.notifyAll();
        }
    }

    /**
     * Queues the item for the next upload cycle; no network I/O happens here.
     */
    public static void addLog(Context ctx, LogItem item) {
        synchronized (LOCK) {
            queue.add(item);
            if (uploadThread == null) {
                start(ctx, DEFAULT_PERIOD_SECONDS);
            } else {
                context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            }
        }
    }

    /**
     * Waits one period, then takes the whole queue; items queued again meanwhile wait for the next
     * cycle.
     */
    private static List<LogItem> nextCycle() throws InterruptedException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            while (now < lastCycleMillis + periodMillis) {
                LOCK.wait(lastCycleMillis + periodMillis - now);
                now = System.currentTimeMillis();
            }
            lastCycleMillis = now;
            List<LogItem> items = new ArrayList<LogItem>(queue);
            queue.clear();
            return items;
        }
    }

    /**
     * POSTs the content to the URL; true only for a 2xx answer.
     */
    static boolean post(LogItem item) {
        HttpURLConnection connection = null;
        try {
            byte[] body = item.getContent().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Log upload to " + item.getUrl() + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hands a failed item back to this app as a problematic log.
     */
    static void reportProblematic(LogItem item) {
        Context ctx;
        synchronized (LOCK) {
            ctx = context;
        }
        Intent intent = new Intent(ACTION_PROBLEMATIC_LOG);
        intent.putExtra(EXTRA_LOG_ITEM, item);
        // Manifest receivers of apps targeting API 26+ miss implicit broadcasts.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    private static final class Uploader implements Runnable {
        @Override
        public void run() {
            while (true) {
                List<LogItem> items;
                try {
                    items = nextCycle();
                } catch (InterruptedException e) {
                    synchronized (LOCK) {
                        uploadThread = null;
                    }
                    return;
                }
                for (LogItem item : items) {
                    try {
                        if (!post(item)) {
                            reportProblematic(item);
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Log item could not be handled: " + e);
                    }
                }
            }
        }
    }
}
