package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that reads a download cache definition from its file in the background and hands the
 * map to AudioCacheService.putCache under the file's name before it broadcasts LOADED (or
 * FILE_NOT_FOUND, ERROR). MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.bravenix.religiopick.mp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bravenix.religiopick.mp3.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is handed over before the broadcast, so a LOADED receiver finds it through
            // getCache.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        // This is echoed so the receiver knows what to do with the map, and it is false when the
        // request left it out.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
