package com.bravenix.religiopick.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The service's player: one MediaPlayer and the state it is in, so that a call is made only where
 * that state allows it. Once prepared it starts itself, then tells the service.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** Calls that only some states allow. */
    enum PlayerCapability {
        START, PAUSE, SEEK_TO
    }

    /** The MediaPlayer states this player goes through. */
    private enum State {
        IDLE, PREPARING, STARTED, PAUSED, COMPLETED, ERROR
    }

    /**
     * One MediaPlayer serves the whole life of this object: stop() reuses it, and after release()
     * no other call may follow.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener onPrepared;
    private final MediaPlayer.OnCompletionListener onCompletion;
    private final MediaPlayer.OnErrorListener onError;
    /**
     * This follows the MediaPlayer's state, which MediaPlayer itself does not expose.
     */
    private State state = State.IDLE;

    AudioPlayer(MediaPlayer.OnPreparedListener onPrepared, MediaPlayer.OnCompletionListener onCompletion,
                MediaPlayer.OnErrorListener onError) {
        this.onPrepared = onPrepared;
        this.onCompletion = onCompletion;
        this.onError = onError;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /** Prepares this web address or file path; the player starts once prepared. */
    void open(String url, AudioAttributes attributes) throws IOException {
        // setDataSource is allowed only in the Idle state, which reset brings from any state. The
        // attributes are set before prepare so they apply to this track.
        reset(attributes);
        mediaPlayer.setDataSource(url);
        prepare();
    }

    /** Prepares this bundled asset; the caller closes the descriptor. */
    void open(AssetFileDescriptor asset, AudioAttributes attributes) throws IOException {
        reset(attributes);
        mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        prepare();
    }

    private void reset(AudioAttributes attributes) {
        stop();
        mediaPlayer.setAudioAttributes(attributes);
    }

    private void prepare() {
        // This returns at once, and onPrepared comes later. The state changes only after the call
        // returned.
        mediaPlayer.prepareAsync();
        state = State.PREPARING;
    }

    boolean supports(PlayerCapability capability) {
        // Pause is allowed only while started or paused. Start and seek are also allowed in
        // COMPLETED, where start plays the track again from its beginning.
        if (capability == PlayerCapability.PAUSE) {
            return state == State.STARTED || state == State.PAUSED;
        }
        return isPrepared();
    }

    /** Holds a prepared track: it can start, seek and tell its position. */
    private boolean isPrepared() {
        // PREPARING, IDLE and ERROR are left out, and calls made in those states are skipped. A
        // call while preparing has no effect; the track still starts itself once prepared.
        return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
    }

    void start() {
        if (supports(PlayerCapability.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (supports(PlayerCapability.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void seekTo(int positionMs) {
        if (supports(PlayerCapability.SEEK_TO)) {
            // A seek does not change the state.
            mediaPlayer.seekTo(positionMs);
        }
    }

    /** The position in milliseconds; -1 without a prepared track. */
    int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 without a prepared track or for a live stream. */
    int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /** Drops the track; reset is allowed in every state. */
    void stop() {
        // reset also leads out of ERROR.
        mediaPlayer.reset();
        state = State.IDLE;
    }

    void release() {
        // The state is left as it is; the player cannot be used after this.
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player starts before the service hears of it, so the service's onPrepared only shows
        // that it plays.
        mp.start();
        state = State.STARTED;
        onPrepared.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.COMPLETED;
        onCompletion.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        // A true return tells MediaPlayer the error was handled, so it does not call onCompletion
        // afterwards.
        return onError.onError(mp, what, extra);
    }
}
