package com.bravenix.religiopick.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags from its asset file descriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Unreadable data makes the retriever throw, and the catch below then gives four null
        // tags.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the decoder can read: no tags
            return new String[4];
        } finally {
            // This runs on every path, so the descriptor is closed even when its data could not be
            // read.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Four entries are read, so both readTags and the fallback must give at least four.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
