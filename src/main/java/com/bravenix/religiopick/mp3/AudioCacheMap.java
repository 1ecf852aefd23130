package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A download cache definition: the cache items by track URL. It is read and written as a JSON file
 * in the app's private files; the downloads themselves go under getDirectory(). All its methods may
 * be called from any thread.
 */
public class AudioCacheMap {

    /** Told when the map deletes a downloaded file that no item uses any more. */
    public interface DeleteListener {
        /**
         * deleted is File.delete's result, so it is false when the file stayed on disk.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // one file of definitions is read or written at a time
    private static final Object FILE_LOCK = new Object();

    /**
     * These are volatile so a listener set on one thread is seen by the thread that calls it. Each
     * call reads the field once into a local.
     */
    public volatile PendingRequest.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; only read() touches it without the monitor, before the map is
     * shared.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the item of this key, added when missing; the caller holds the lock
    private CacheItem obtain(String key) {
        // Every setter adds an item for an unknown key, so isLoaded turns true after any of them.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The copy is taken under the lock, so callers can walk it and write it without holding the
     * lock, and later changes do not show in it.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Takes the other map's items into this one; where both have a key, the other's item wins but
     * keeps this one's file if it has none. A downloaded file the other's item replaces with another
     * file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        final List<CacheItem> superseded = new ArrayList<>();
        // The other map's lock is taken only while copying, before this map's lock, so two maps
        // merging each other never nest their locks.
        for (CacheItem theirs : other.copyItems()) {
            synchronized (this) {
                // An item's fileName is its key, so this replaces the item of the same key. theirs
                // is a copy and is not shared with the other map.
                CacheItem mine = items.put(theirs.fileName, theirs);
                // For example, if mine is "/a.mp3" and complete while theirs is "", theirs takes
                // "/a.mp3" and the complete flag. If theirs is "/b.mp3", "/a.mp3" is deleted. A
                // file of mine that is not complete is never deleted here.
                if (mine != null && mine.filePath.length() > 0) {
                    if (theirs.filePath.length() == 0) {
                        theirs.filePath = mine.filePath;
                        theirs.complete = mine.complete;
                    } else if (mine.complete && !mine.filePath.equals(theirs.filePath)) {
                        superseded.add(mine);
                    }
                }
            }
        }
        // Files are deleted outside the lock, so neither disk work nor the listener holds up the
        // map.
        for (CacheItem item : superseded) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.fileName, item.filePath, deleted);
                }
            }
        }
    }

    /** True when the key has an item in this map. */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    /** Sets the item's state and tells the status listener when it changed. */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // The change is compared under the lock. The listener is told outside the lock, so it
            // can call back into the map.
            changed = item.state != status;
            item.state = status;
        }
        PendingRequest.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // A missing key gives NONE without adding an item.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).complete = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** True when the key's file is recorded as downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    /** The key's local file, or "". */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // "" stands both for a missing item and for an item without a file, and mergeFrom reads
        // length 0 as no file.
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        // null is stored as "" because mergeFrom calls length() and equals() on the path.
        obtain(key).filePath = path == null ? "" : path;
    }

    /** A copy of the key's item, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned so the caller cannot change the map's item outside its lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The folder the downloads go to: the app's own folder on the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bravenix.religiopick.mp3/files/audio_cache").getAbsolutePath();
    }

    /** The file a download of this URI goes to: its last path segment, made unique by the URI's hash. */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Reads the definition from the app's private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        String text;
        // Only the bytes are read under the lock. Parsing happens after it, so other files are not
        // held up.
        synchronized (FILE_LOCK) {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The bytes are decoded only once all are read, so a character split across two
                // buffers decodes whole.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // Text that is not JSON, a missing "items" or an item without "key" throws JSONException.
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem(json.getString("key"));
            // A missing path gives "", the no-file value. A missing complete gives false, and a
            // missing progress gives 0.
            item.filePath = json.optString("path");
            item.complete = json.optBoolean("complete");
            // valueOf throws IllegalArgumentException on a state word CacheState does not know.
            item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
            item.progress = json.optInt("progress");
            map.items.put(item.fileName, item);
        }
        return map;
    }

    /** Writes the definition to the app's private file. */
    void write(Context context, String filename) throws IOException, JSONException {
        // The items are taken inside the file lock, so the last write of a file has the latest items.
        synchronized (FILE_LOCK) {
            JSONArray array = new JSONArray();
            // The lock order here is FILE_LOCK, then this map's monitor inside copyItems.
            for (CacheItem item : copyItems()) {
                array.put(new JSONObject()
                        .put("key", item.fileName)
                        .put("path", item.filePath)
                        .put("complete", item.complete)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            // MODE_PRIVATE replaces the file's content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
