/*
 * Runs soundboard playback as a service built on AudioService, turning intents that carry
 * soundboard action strings into calls such as play, pause, skip and stop. onCreate registers a
 * receiver for the audio-becoming-noisy broadcast, which feeds a PAUSE intent back through
 * onStartCommand, and onDestroy unregisters it. Playback uses the system stream, notification id 2
 * and transient, duckable audio focus. focusState records whether focus is held, so requestFocus
 * and releaseFocus do nothing when the service is already in the wanted state.
 */
package com.bravenix.religiopick.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built on first use and then reused, so releaseFocus hands back the same request object that
     * requestFocus used.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // looks like headphones are not connected any more
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Builds a PAUSE intent and runs it directly through this service's own
                // onStartCommand instead of sending it, so the pause happens synchronously inside
                // the receiver.
                Intent i = new Intent("com.bravenix.religiopick.mp3.soundboard.action.PAUSE",
                        null, context, AudioService.class);
                i.putExtra("com.bravenix.religiopick.mp3.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    protected final void startTrack(String uri, long startPosition) {

    }

    @Override
    final void play(Intent intent) {

        // If a sound is already playing, it is rewound to 0 when the player supports seeking, so
        // pressing play again restarts it; a player without SEEK_TO goes straight on to
        // super.play.
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.supports(AudioPlayer.PlayerCapability.SEEK_TO))
                player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onBeforePlay() { }

    @Override
    protected final void onAfterStop() { }

    @Override
    protected final void onTrackChanged() { }

    @Override
    protected final void onRelease() { }

    @Override
    final int getStreamType() {
        // Soundboard sounds use the system stream, so their volume follows the system volume
        // setting rather than the media volume.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getNotificationId() {
        // Posting under the same id replaces an existing notification, so this value keeps the
        // soundboard notification apart from ones posted under other ids.
        return 2;
    }

    @Override
    protected final void setSource(String uri) {
    }

    @Override
    public final String playAction() {
        return "com.bravenix.religiopick.mp3.soundboard.action.PLAY";
    }

    @Override
    public final String pauseAction() {
        return "com.bravenix.religiopick.mp3.soundboard.action.PAUSE";
    }

    @Override
    public final String stopAction() {
        return "com.bravenix.religiopick.mp3.soundboard.action.STOP";
    }

    @Override
    public final String skipAction() {
        return "com.bravenix.religiopick.mp3.soundboard.action.SKIP";
    }

    @Override
    public final String rewindAction() {
        return "com.bravenix.religiopick.mp3.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // MAY_DUCK asks other audio to lower briefly rather than stop.
        // setWillPauseWhenDucked(true) stops the system from ducking this app automatically and
        // routes ducking to the listener. The method is only reached after a null check on
        // focusListener.
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        return focusRequest;
    }

    @Override
    final void requestFocus() {

        // From API 26 focus goes through an AudioFocusRequest; older releases use the stream-based
        // call, here with STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Focus is requested only when it is not already held, and focusState changes only on
            // a true result, so a refused request leaves it unchanged and a later call tries
            // again.
            if (focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }

        } else {

            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // If abandoning fails, focusState stays Focused, so the next release attempt tries
            // again.
            if (focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NoFocus;
                return;
            }

        } else {
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonFocus()) {
                    focusState = FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register a receiver for noisy intent
        try {
            // Registered on the application context and removed in onDestroy with the same context
            // and receiver object. Exceptions from either call are swallowed, so a failed
            // registration leaves the service running without the headphone pause.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception ex) { }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);

        } catch (Exception ex) { }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once prepared, the state becomes Playing and the notification shows the title followed
        // by the localized label in parentheses; for a title of Bell and a label of playing, the
        // text is "Bell (playing)".
        setPlaybackState(PlaybackState.Playing);
        setNotification(getTitle()
                + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Each comparison calls equals on the constant, so a null action matches no branch,
            // and an unknown action has no effect before START_NOT_STICKY is returned.
            if ("com.bravenix.religiopick.mp3.soundboard.action.PLAY".equals(action)) {
                play(intent);

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.SKIP".equals(action)) {
                skip();

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.REWIND".equals(action)) {
                rewind();

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.URL".equals(action)) {
                playUrl(intent);

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();

            } else if ("com.bravenix.religiopick.mp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The service will not restart if it's killed by system
        return START_NOT_STICKY;
    }

}
