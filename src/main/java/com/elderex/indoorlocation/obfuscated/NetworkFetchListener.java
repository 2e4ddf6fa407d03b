package com.elderex.indoorlocation.obfuscated;

/**
 * It is built only after FetchCallback has checked its callback for null, so callback is never
 * null here.
 */
final class NetworkFetchListener implements ApplicationFetcher.FetchCallback.FetchListener {
    private ApplicationFetchCallback callback;
    private boolean active;

    NetworkFetchListener(final ApplicationFetchCallback callback) {
        this.callback = callback;
        this.active = true;
    }

    /**
     * To check if the current ApplicationFetchCallback should continue its fetching process.
     * @return true if ApplicationFetchCallback is still active, false otherwise.
     */
    @Override
    public final boolean isActive() {
        return this.active;
    }

    /**
     * To notify current FetchCallback that the fetching process has been successfully completed.
     * @param namespaceUUID The namespace UUID.
     */
    @Override
    public final void onComplete(String namespaceUUID) {
        if (this.active) {
            this.callback.onComplete();
        }
    }

    /**
     * To notify current FetchCallback that the fetching process has failed.
     * @param namespaceUUID The namespace UUID.
     * @param error error message
     */
    @Override
    public final void onFailure(String namespaceUUID, String error) {
        // Being deactivated first means a later onComplete is ignored, while each further failure
        // still reaches onError.
        this.active = false;
        this.callback.onError(error);
    }
}
