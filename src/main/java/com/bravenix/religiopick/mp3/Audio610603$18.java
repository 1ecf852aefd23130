package com.bravenix.religiopick.mp3;

final class Audio610603$18 implements Runnable {
    final /* synthetic */ Audio610603 this$0;
	final /* synthetic */ AudioItem val$a;

    Audio610603$18(Audio610603 audioplayerused, AudioItem audioitem) {
        this$0 = audioplayerused;
        val$a = audioitem;
    }

    @Override
    public final void run() {
		this$0.removeDialog(3);
		
        Audio610603.access$4900(this$0);

        Audio610603.access$5200(this$0);
        // Only the title and description come from the item here. The other fields are set blank
        // before dialog 2 is shown.
        final String title = val$a.title;
        final String author = "";
        final String album = "";
        final String year = "";
        final String genre = "";
        final String description = val$a.description;
        this$0.trackInfoTitle = title;
        this$0.trackInfoArtist = author;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = genre;
        this$0.trackInfoDescription = description;

        Audio610603.access$4700(this$0);

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
