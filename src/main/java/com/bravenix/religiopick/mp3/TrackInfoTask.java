package com.bravenix.religiopick.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's details in the background, for the track-info dialog. The screen keeps the
 * running one so that it can cancel it; the subclasses hand their result to their listener on the
 * UI thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a track's tags; a tag the track does not have is null. */
    public interface Listener {
        /**
         * The argument order matches the array readTags builds.
         */
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year of the source the retriever was given. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Callers index this array as title, artist, album, year. Changing the order would swap
        // the listener's arguments.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Since API 29 release() may throw; nothing is left to do then. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Only logged. The tags were already read, so the result does not depend on the
            // release.
            e.printStackTrace();
        }
    }
}
