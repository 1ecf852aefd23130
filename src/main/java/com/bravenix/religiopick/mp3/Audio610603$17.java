package com.bravenix.religiopick.mp3;

final class Audio610603$17 implements ItemCallback {
    final /* synthetic */ Audio610603 this$0;
	final /* synthetic */ AudioItem val$a;

    Audio610603$17(Audio610603 audioplayerused, AudioItem audioitem) {
        this$0 = audioplayerused;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		
        Audio610603.access$4900(this$0);

        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo gives empty strings, so these fields are never null after this path.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared each time so a value from a previous track is not shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;

        Audio610603.access$4700(this$0);

        this$0.showingTrackInfo = true;
        
        Audio610603.access$5200(this$0);

        this$0.showDialog(2);
    }
}
