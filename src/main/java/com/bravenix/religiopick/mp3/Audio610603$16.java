package com.bravenix.religiopick.mp3;

final class Audio610603$16 implements InfoSource.InfoListener {
    final /* synthetic */ Audio610603 this$0;
	final /* synthetic */ AudioItem val$a;

    Audio610603$16(Audio610603 audioplayerused, AudioItem audioitem) {
        this$0 = audioplayerused;
        val$a = audioitem;
    }

    @Override
    public final void onTrackResult(TrackData trackdata) {
        Audio610603.access$3100(this$0, val$a, trackdata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only these error codes are remembered
        switch (errorCode) {
        // Only codes -3 and -1 store the html in lastBadHtml. Every other code is ignored.
        case -3:
        case -1:
        	this$0.lastBadHtml = html;
        }
    }
}
