package com.bravenix.religiopick.mp3;

/**
 * A live stream's status as its SHOUTcast server reports it on 7.html: listeners, whether the
 * source is on air, bitrate and the song now playing.
 */
public final class TrackData {

    /**
     * Immutable and shared. Its streamStatus of 0 reads as off the air, and its title is "" rather
     * than null.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is off the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    /**
     * Private behind getSongTitle. The constructor stores it as given, so a caller passing null
     * would get null back.
     */
    private final String songTitle;

    /** The values in the order of the 7.html page. */
    TrackData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status"; compare with it by identity. */
    public static TrackData empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
