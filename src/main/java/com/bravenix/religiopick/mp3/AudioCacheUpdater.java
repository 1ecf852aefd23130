package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that records a finished download in a cache definition that is not the current one:
 * it marks KEY as downloaded to PATH in the definition AUDIO_CACHE_FILENAME (the map held by
 * AudioCacheService, else its file), writes the file and broadcasts SAVED (or ERROR) with the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.bravenix.religiopick.mp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_FILENAME = "com.bravenix.religiopick.mp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bravenix.religiopick.mp3.extra.KEY";
    private static final String EXTRA_PATH = "com.bravenix.religiopick.mp3.extra.PATH";
    private static final int NOTIFICATION_ID = 0x0ca5e002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and broadcasts nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        // The result stays ERROR unless every step, the write included, went through.
        String result = "ERROR";
        try {
            // A held map wins over the file, so the download lands in the map the app uses, and
            // the write keeps that map's other changes.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // the definition is written anew with this download in it
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            // A held map's status listener hears DOWNLOADED here; a map read from the file has no
            // listener.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written even when it is held, so the file records the download without
            // waiting for a later save.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        final Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, AUTOPLAY and AUTOPLAY_INTENT among them, but not
        // its action.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
