package com.bravenix.religiopick.mp3;

final class ItemInfoRunnable implements Runnable {
    final Audio610603 activity;
    final AudioItem item;

    ItemInfoRunnable(Audio610603 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog goes first, so it never stays open under the info dialog.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);

        activity.gettingTrackInfoItem = null;

        activity.trackInfoTask = null;
        // Only the title and description come from the item here. The other fields are set blank
        // before the track info dialog is shown.
        activity.trackInfoTitle = item.title;
        // Fields the item does not supply are blanked so values from an earlier track do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Each track's info opens scrolled to the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(activity.DIALOG_TRACK_INFO);
    }
}
