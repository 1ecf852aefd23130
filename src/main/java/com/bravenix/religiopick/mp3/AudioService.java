package com.bravenix.religiopick.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The service that plays a playlist. So far it holds the playlists the playlist managers have
 * loaded, by id, so that the service can find one it is asked to play.
 */
public class AudioService extends Service {

    /** The player's state; a playlist remembers the one it was left in. */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /** The loaded playlists, by id. */
    static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

    /** Keeps a loaded playlist where the service can find it by its id. */
    static void acquireTracks(Playlist playlist) {
        if (playlist != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /** Lets go of this playlist; a newer one kept under the same id stays. */
    static void releaseTracks(Playlist playlist) {
        if (playlist != null) {
            playlists.remove(playlist.id, playlist);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
