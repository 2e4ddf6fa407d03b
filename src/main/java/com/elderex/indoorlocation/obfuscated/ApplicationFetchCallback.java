package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.content.resource.Application;

/**
 * Interface definition for the app callback.
 */
public interface ApplicationFetchCallback {
    /** Callback invoked when the app data has been completed fetching, together with all its maps.
     */
    abstract void onComplete();
    /**
     * Callback invoked when the app data has been fetched.
     * @param app fetched application object
     */
    abstract void onApplicationFetched(Application app);
    /**
     * Callback invoked with the number of maps of the fetched application.
     * @param mapNumber number of maps
     */
    void onMapCount(int mapNumber);

    /**
     * Callback invoked if an error occurs during the app data fetching.
     * @param error message
     */
    abstract void onError(String error);
}
