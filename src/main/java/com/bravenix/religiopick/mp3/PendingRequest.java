package com.bravenix.religiopick.mp3;

/**
 * The changes a client can make to the items of the current download cache: their state, whether
 * their file is downloaded, and their saved play position.
 */
public interface PendingRequest {

    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * Every state change goes through here, so a StatusListener hears of each one.
     */
    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int progress);
}
