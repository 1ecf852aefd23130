package com.bravenix.religiopick.mp3;

import android.widget.Toast;

/**
 * Ends a failed track-info lookup. It removes the progress dialog and tells the user, leaving
 * every track-info field as it was.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio610603 activity;

    TrackInfoErrorRunnable(Audio610603 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and a toast is shown. No track info fields are changed.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
