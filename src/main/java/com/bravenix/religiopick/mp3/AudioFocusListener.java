package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The service's audio focus: asks AudioManager for it and gives it back, by request on O and later or
 * by stream type before; losing it pauses the service. Each call is true when AudioManager grants it.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusListener(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // This is called from O on; the request carries the change listener.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        // Before O this object is the listener, and abandonFocus() must name the same one.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Focus is given back by listener identity, which matches requestFocus(int).
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Any loss pauses; only a lasting loss takes the focus away, a passing one gives it back later. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A passing loss leaves the state Focused, so a later requestFocus does not ask again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.focusState = AudioService.FocusState.NoFocus;
        }
        // Loss codes are negative (-1, -2, -3) and gains are positive. pause(true) leaves a
        // stopped service stopped.
        if (focusChange < 0) {
            service.pause(true);
        }
    }
}
