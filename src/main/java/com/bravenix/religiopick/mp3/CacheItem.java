package com.bravenix.religiopick.mp3;

/**
 * One entry of a download cache definition: a track's source URI with the file it was downloaded to,
 * whether that download is complete, its state and the saved play position.
 */
public class CacheItem {

    /** The states of a cache item; their names are stored in the definitions and broadcast. */
    public enum CacheState {
        /**
         * Renaming a constant changes the stored names, so definitions saved with the old name no
         * longer match.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The source URI the item is kept under (the screen looks its file up by it). */
    public final String fileName;
    /** The local file the source is downloaded to, or "". */
    public String filePath = "";
    /** True once the file at filePath holds the whole download. */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /** The saved play position in milliseconds. */
    public int progress;

    public CacheItem(String fileName) {
        // A null source becomes "", so fileName is never null.
        this.fileName = fileName == null ? "" : fileName;
    }

    /** An item that stands for no entry. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /** A copy, so that callers never share an item with the map that holds it. */
    CacheItem copy() {
        // Every field is copied; a field added to the class must be added here too, or copies lose
        // it.
        CacheItem item = new CacheItem(fileName);
        item.filePath = filePath;
        item.complete = complete;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
