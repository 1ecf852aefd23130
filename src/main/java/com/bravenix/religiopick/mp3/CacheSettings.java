package com.bravenix.religiopick.mp3;

import android.os.Environment;

/** The download cache's settings. */
public final class CacheSettings {

    /**
     * Only static members; never instantiated.
     */
    private CacheSettings() {
    }

    /** True when the external storage that holds the downloads is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Read on each call, so later unmounting is seen; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads marked complete are checked for their file, so a file removed outside the app is forgotten. */
    public static boolean shouldVerifyFiles() {
        return true;
    }

    /** Downloads left queued (the app stopped before they ran) are queued again. */
    public static boolean shouldDownloadQueued() {
        return true;
    }
}
