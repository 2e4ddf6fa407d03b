package com.elderex.indoorlocation.obfuscated;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named looper thread. Callers start it, set handler on its looper, post to it and keep the
 * runnable to repost (or to remove) in task.
 */
public final class HandlerWorker extends HandlerThread {
    public Handler handler;
    public Runnable task;

    public HandlerWorker(String name) {
        super(name);
    }
}
