/*
 * Relays the map fetch outcome to the callback held by the AssetFetchTask that created it, reading
 * that task's callback on each call.
 */
package com.elderex.indoorlocation.obfuscated;

final class AssetFetchListener implements ApplicationFetcher.FetchCallback.FetchListener {
    private AssetFetchTask fetcher;
    private boolean active;

    AssetFetchListener(AssetFetchTask fetcher) {
        this.fetcher = fetcher;
        this.active = true;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final void onComplete(String namespaceUUID) {
        if (this.active) {
            this.fetcher.callback.onComplete();
        }
    }

    @Override
    public final void onFailure(String namespaceUUID, String error) {
        // The flag is cleared first, so a later onComplete is ignored while each failure still
        // reaches onError.
        this.active = false;
        this.fetcher.callback.onError(error);
    }
}
