package com.bravenix.religiopick.mp3;

/** Receives a track's tags as one TrackInfo (null when there are none); TrackTagsCallback implements it. */
public interface ItemCallback {
    /**
     * Implementations must accept null, which a track without tags gives.
     */
    void onTrackInfo(TrackInfo info);
}
