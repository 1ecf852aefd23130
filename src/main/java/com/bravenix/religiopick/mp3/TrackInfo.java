package com.bravenix.religiopick.mp3;

/** A track's tags as ItemCallback hands them over. */
public class TrackInfo {
    /**
     * TrackTagsCallback copies these into the screen's fields unchanged, so a null here stays null
     * there.
     */
    public String artist;
    public String album;
    public String year;
}
