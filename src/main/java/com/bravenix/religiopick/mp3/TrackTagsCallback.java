/*
 * Handles the tags fetched for one audio item: it copies them, with the item's own title and
 * description, into the screen's track-info fields, clears the pending lookup and its task, then
 * swaps the progress dialog for the track-info dialog.
 */
package com.bravenix.religiopick.mp3;

final class TrackTagsCallback implements ItemCallback {
    final Audio610603 activity;
    final AudioItem item;

    TrackTagsCallback(Audio610603 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The progress dialog is removed before the track info dialog is shown at the end.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);

        activity.gettingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The new dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.trackInfoTask = null;

        activity.showDialog(activity.DIALOG_TRACK_INFO);
    }
}
