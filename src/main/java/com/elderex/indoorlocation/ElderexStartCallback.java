package com.elderex.indoorlocation;

/**
 * Elderex start callback interface
 */
public interface ElderexStartCallback {

    void onSuccess();

    void onFailure();

    /**
     * Reported separately from onSuccess, when a restart follows a content auto-update.
     */
    void onRestartedAfterContentAutoUpdated();

}
