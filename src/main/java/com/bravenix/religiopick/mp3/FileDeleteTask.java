package com.bravenix.religiopick.mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it did. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told the result of the delete. */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // At least one path must be passed. The result is false when the file is absent or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback may be null, and the delete then runs unobserved.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
