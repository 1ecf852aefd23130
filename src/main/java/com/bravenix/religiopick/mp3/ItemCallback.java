package com.bravenix.religiopick.mp3;

/** Receives a track's tags as one TrackInfo (null when there are none); Audio610603$17 implements it. */
public interface ItemCallback {
    void onTrackInfo(TrackInfo info);
}
