/*
 * Loads the application saved for a namespace from the file store and parses its JSON into an
 * Application, returning null when reading or parsing throws IOException.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;

import java.io.IOException;

public class ApplicationLoader {
    private static final String TAG = ApplicationLoader.class.getSimpleName();

    public static Application loadApplication(Context context, String namespace) {
        Application app = null;

        try {
            // A missing file and malformed JSON both land in the catch below.
            String appContent = FileStore.readFile(context, ApplicationFetcher.getApplicationFileName(namespace), "elderex_indoor_location");
            app = LoganSquare.parse(appContent, Application.class);
        } catch (IOException e) {
            Log.e(TAG, "Application does not exist.");
            e.printStackTrace();
        }

        return app;
    }
}
