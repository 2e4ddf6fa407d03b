/*
 * Runs one update check on the worker thread. When no map downloads are pending and a local
 * application exists, it sends the init request for the application's namespace with an
 * UpdateResponseHandler; otherwise it records the time and reschedules itself in 24 h.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

final class UpdateTask implements Runnable {
    final ContentUpdater contentUpdater;

    UpdateTask(ContentUpdater contentUpdater) {
        this.contentUpdater = contentUpdater;
    }

    @Override
    public final void run() {
        if ((contentUpdater.mapUuidsToUpdate == null || contentUpdater.mapUuidsToUpdate.size() == 0)
                && contentUpdater.application != null) {
            // A new ConfigFetcher replaces the static queue, so sendRequest below never finds it
            // unset.
            ConfigFetcher fetcher = new ConfigFetcher(contentUpdater.context);
            ListenerEntry request = new ListenerEntry(ApplicationFetcher.getBaseUrl() + ApplicationFetcher.getInitUrl(), new UpdateResponseHandler(this));
            request.namespace = contentUpdater.application.namespace_uid;
            fetcher.sendRequest(request);
        } else {
            SharedPreferences.Editor editor = contentUpdater.context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit();
            editor.putLong("last_content_update_time", System.currentTimeMillis());
            editor.apply();
            HandlerWorker worker = contentUpdater.worker;
            worker.task = contentUpdater.updateTask;
            worker.handler.postDelayed(worker.task, 86400000);
        }
    }

}
