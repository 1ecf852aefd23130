/*
 * Passes the results of an InfoSource lookup for one AudioItem back to an Audio610603 activity: a
 * track result opens the activity's info dialog, and a load error with code -3 or -1 stores the
 * returned HTML on the activity.
 */
package com.bravenix.religiopick.mp3;

final class StreamInfoListener implements InfoSource.InfoListener {
    final Audio610603 activity;
    final AudioItem item;

    StreamInfoListener(Audio610603 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackData trackdata) {
        activity.showTrackInfoDialog(item, trackdata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only these error codes are remembered
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
        }
    }
}
