/*
 * Tests AudioService and SoundboardService through the same intents the screen sends. setUp clears
 * the static playlists, builds the Audio610603 playlist from resources with the screen's owner
 * class and path, makes the START intent bindable, creates the service and hands it that playlist.
 * Each broadcast is recorded as the action's last word followed by any state, text, error or seek
 * extras, so a test compares whole sequences. send() starts the service and runs host.run() before
 * returning, and host.advance moves playback time forward by the given milliseconds.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playback service, driven through its intents as the screen drives it: tracks of the screen's
 * playlist play from the decoder stand-in (every source lasts ten seconds), and its broadcasts are
 * collected in order. SoundboardService plays the same playlist through the base class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.bravenix.religiopick.mp3.audio.action.";
    private static final String SOUNDBOARD = "com.bravenix.religiopick.mp3.soundboard.action.";
    private static final String EXTRA = "com.bravenix.religiopick.mp3.extra.";
    /**
     * Used in the playlist's path and as the PLAYLIST_ID the load test asks for.
     */
    private static final String ID = "playlist_1050611_896821_610603";
    /**
     * The screen class the notification's content intent must open.
     */
    private static final String OWNER = "com.bravenix.religiopick.mp3.Audio610603";

    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.decoder(10000);
        // playlists is static, so tracks acquired by an earlier test are cleared first.
        AudioService.playlists.clear();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.bravenix.religiopick.mp3.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent got) {
                String event = got.getAction().substring(got.getAction().lastIndexOf('.') + 1);
                // Extras are appended in this fixed order, giving strings such as "STATE_CHANGED
                // Playing" or "POSITION_CHANGED 5000".
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "SEEK_POSITION"}) {
                    if (got.hasExtra(EXTRA + key)) event += " " + got.getExtras().get(EXTRA + key);
                }
                events.add(event);
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Audio610603/" + ID;
        builder.ownerClassName = OWNER;
        playlist = builder.fromResources(host.app, R.array.Audio610603_track_files, R.array.Audio610603_track_titles,
                R.array.Audio610603_track_descriptions, R.array.Audio610603_track_types).build();
        host.bindable(new Intent("com.bravenix.religiopick.mp3.audio.action.START", null, host.app, AudioService.class));
        service = host.service(AudioService.class);
        // The service gets the playlist directly, as if the screen had bound and set it.
        service.setPlaylist(playlist);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioService.class);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    private void play(int index) {
        send(intent("PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void bindingHandsOutTheServiceItself() {
        final IBinder[] bound = new IBinder[1];
        host.app.bindService(intent("START").putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        // The binder reaches the service through serviceRef, and the service it returns is the one
        // started in setUp.
        AudioService got = (AudioService) ((ServiceBinder) bound[0]).serviceRef.get();
        assertSame(service, got);
        assertSame(playlist, got.getPlaylist());
        assertTrue(got.isStopped());
        // A repeat mode set on the service is stored on the playlist itself.
        got.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void playPreparesAndPlaysTheTrackAndShowsItsNotification() {
        play(1);
        // Track change and now-playing text come first, then Preparing, then Playing once the
        // player is ready.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Silence Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying() && service.isMediaPlayerReady());
        assertSame(playlist.get(1), service.getCurrentItem());
        assertEquals("Silence Two", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(10000, service.getDuration());
        // The position follows the advanced clock; a seek then makes POSITION_CHANGED the last
        // broadcast.
        host.advance(2000);
        assertEquals(2000, service.getPosition());
        service.seekTo(5000);
        host.run();
        assertEquals(5000, service.getPosition());
        assertEquals("POSITION_CHANGED 5000", events.get(events.size() - 1));

        // AudioService uses notification id 1; the soundboard test expects 2.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // Tapping the notification opens the owner screen with fromNotification set.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    private Notification posted() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aPausedTracksNotificationSaysSoAndCanBeSwipedUntilPlayResumes() {
        play(0);
        send(intent("PAUSE"));
        // Paused, the notification shows only the title, is not ongoing so it can be swiped, still
        // opens the screen, and the service has left the foreground.
        assertEquals("Silence One", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, posted().flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(posted().contentIntent != null && shadowOf(service).isForegroundStopped());
        play(0);
        // Resuming appends "(Playing)" and makes the notification ongoing and foreground again.
        assertEquals("Silence One (Playing)", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_ONGOING_EVENT, posted().flags & Notification.FLAG_ONGOING_EVENT);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void controlActionsPauseResumeMoveAndStop() {
        play(0);
        host.advance(1000);
        send(intent("PAUSE"));
        assertTrue(service.isPaused());
        // Three seconds pass while paused, yet the resumed track is still at 1000 ms.
        host.advance(3000);
        send(intent("PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        send(intent("PAUSE_IF_PLAYING"));
        // PLAY of the paused current track resumes it rather than restarting, so the position
        // stays 1000.
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        // SKIP moves to track 1 and REWIND back to track 0, which keeps playing.
        send(intent("SKIP"));
        assertSame(playlist.get(1), service.getCurrentItem());
        send(intent("REWIND"));
        assertSame(playlist.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(intent("STOP"));
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheIntentsAddress() {
        String address = "http://radio.religiopick.example/news.mp3";
        // A URL intent plays its address as one stream with no playlist.
        send(intent("URL").setData(Uri.parse(address)));
        assertTrue(service.isPlaying());
        assertEquals(address, service.getCurrentItem().url);
        assertTrue(service.isStreaming());
        assertNull(service.getPlaylist());
    }

    @Test
    public void playlistIdPicksAnAcquiredPlaylistOrHasItLoadedFirst() throws Exception {
        // A playlist acquired into the static map is found by PLAYLIST_ID and plays at once.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"http://audio.religiopick.example/a.mp3"},
                new String[]{"A"}, new String[]{""}, new String[]{"url"}).build();
        AudioService.acquireTracks(other);
        send(intent("PLAY").putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "TRACK_INDEX", 0));
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());

        // For ID the request also carries a pending intent that loads the playlist from the JSON
        // file written here; the wait ends when track 1, Silence Two, is current, and the playlist
        // in use is the one now stored under ID.
        new Playlist.PlaylistFile(playlist).write(host.app, "Audio610603_playlist.json");
        Intent load = Audio610603_PlaylistManager.createLoadIntent(host.app, "Audio610603_playlist.json");
        send(intent("PLAY").putExtra(EXTRA + "PLAYLIST_ID", ID).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio610603_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.await(() -> "Silence Two".equals(service.getCurrentItem().title));
        assertTrue(service.isPlaying());
        assertSame(AudioService.playlists.get(ID), service.getPlaylist());
    }

    @Test
    public void focusIsAskedBeforePlayingGivenBackAtStopAndItsLossPauses() {
        play(0);
        // Playing holds focus; STOP abandons the very request that was made, and a permanent loss
        // while playing pauses.
        ShadowAudioManager.AudioFocusRequest asked = audio().getLastAudioFocusRequest();
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        send(intent("STOP"));
        assertSame(asked.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        play(0);
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
    }

    @Test
    public void endOfTrackFollowsRepeatModeOrStopsWhenTold() {
        // Each 10000 ms advance ends a track: ONE_TRACK replays track 0, OFF moves on to track 1,
        // OFF on the last track, index 3, stops, and ALL_TRACKS wraps from 3 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        host.advance(10000);
        assertSame(playlist.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        host.advance(10000);
        assertSame(playlist.get(1), service.getCurrentItem());
        play(3);
        host.advance(10000);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        host.advance(10000);
        assertSame(playlist.get(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Stop-after-current ends playback at the end of track 0 even under ALL_TRACKS, leaving
        // track 0 current.
        service.setStopAfterCurrent(true);
        host.advance(10000);
        assertTrue(service.isStopped());
        assertSame(playlist.get(0), service.getCurrentItem());
    }

    @Test
    public void aFailingStreamIsRetriedThenReported() {
        // Every source now fails 500 ms in; the four Preparing states are the first try and three
        // retries, after which the service stops and reports the error with the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        play(2);
        host.advance(5000);
        assertEquals(4, Collections.frequency(events, "STATE_CHANGED Preparing"));
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Sermon"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void pauseLeavesAStoppedPlayerAloneOnlyWhenTold() {
        // With IGNORE_PAUSE_IF_STOPPED a stopped service stays stopped; without it, it goes to
        // paused, and PLAY_IF_PAUSED then plays track 0.
        send(intent("PAUSE").putExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", true));
        assertTrue(service.isStopped());
        send(intent("PAUSE"));
        assertTrue(service.isPaused());
        send(intent("PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        assertSame(playlist.get(0), service.getCurrentItem());
    }

    @Test
    public void soundboardPlaysItsClipsRestartsThemAndPausesWhenHeadphonesGo() {
        // A separate service with its own action prefix and notification id, holding the same
        // playlist.
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(playlist);
        Intent play = new Intent(SOUNDBOARD + "PLAY", null, host.app, SoundboardService.class).putExtra(EXTRA + "TRACK_INDEX", 0);
        send(play);
        assertTrue(soundboard.isPlaying());
        assertEquals(2, shadowOf(soundboard).getLastForegroundNotificationId());
        host.advance(3000);
        assertEquals(3000, soundboard.getPosition());
        // Playing the clip again restarts it from 0 instead of carrying on from 3000 ms.
        send(play);
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());
        // SKIP, REWIND, SKIP nets one step forward, to track 1.
        for (String action : new String[]{"SKIP", "REWIND", "SKIP"}) {
            send(new Intent(SOUNDBOARD + action, null, host.app, SoundboardService.class));
        }
        assertSame(playlist.get(1), soundboard.getCurrentItem());
        send(new Intent(SOUNDBOARD + "PAUSE", null, host.app, SoundboardService.class));
        assertTrue(soundboard.isPaused());
        send(play);
        send(new Intent(SOUNDBOARD + "STOP", null, host.app, SoundboardService.class));
        assertTrue(soundboard.isStopped());

        send(play);
        // The system's becoming-noisy broadcast, sent when audio output is about to leave
        // headphones, pauses the soundboard.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertTrue(soundboard.isPaused());
    }
}
