package com.bravenix.religiopick.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on the web, given its address. */
public class TrackInfoFetchTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public TrackInfoFetchTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // A new retriever for each call. The finally releases it on every path, including when
        // setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that reads from the network
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: no tags
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // A failed read gives four nulls, so the listener sees every missing tag as null, as
        // Listener requires.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
