package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * A service that writes a download cache definition to its file in the background. The map is the
 * one AudioCacheService.putCache holds under the file's name; the result is broadcast as SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.bravenix.religiopick.mp3.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.";
    /**
     * This id differs from the updater's and from AudioService's 1, so these foreground
     * notifications do not replace one another.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service in the foreground, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // On O and later the "audio_cache" channel must already exist for this notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // super queues the intent for onHandleIntent on the worker thread. The service stops
        // itself once the queue is empty, and that also ends the foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This is null when no map is held under this name, and then the file is not touched and
        // ERROR is sent.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        // The broadcast goes out on SAVED and on ERROR alike, so a waiting receiver hears back
        // either way.
        final Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
