package com.bravenix.religiopick.mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The service that plays a playlist. The screen binds it and starts it with its actions; it plays
 * through one {@link AudioPlayer} with audio focus, shows a notification while it plays and tells the
 * screen what it does by local broadcasts. It holds the playlists the playlist managers have loaded,
 * by id, so that it can find one it is asked to play. SoundboardService plays its clips through it
 * and empties the hooks, which hold only what this service adds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; a playlist remembers the one it was left in. */
    public enum PlaybackState {
        /**
         * The names are broadcast as the STATE extra, so renaming one changes what receivers get.
         */
        Preparing, Stopped, Playing, Paused
    }

    public enum FocusState {
        Focused, NoFocus
    }

    private static final String ACTION_PREFIX = "com.bravenix.religiopick.mp3.audio.action.";
    private static final String EXTRA_PREFIX = "com.bravenix.religiopick.mp3.extra.";
    private static final String BROADCAST_PREFIX = "com.bravenix.religiopick.mp3.broadcast.";
    /** The extra of the playlist managers' broadcasts that names the playlist. */
    private static final String MANAGER_PLAYLIST_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This channel is created in onCreate on O and later.
     */
    private static final String CHANNEL_ID = "audio";
    /** How often a failed track is tried again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The loaded playlists, by id. */
    static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

    /** Tries of the failed track so far; the screen clears it when it starts a track. */
    int retryCount;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusListener focusListener;

    private Playlist playlist;
    /** The track the player has; the playlist's current index may have moved on since. */
    private AudioItem currentItem;
    private boolean stopAfterCurrent;
    private String notificationText = "";
    private AudioFocusRequest musicFocusRequest;
    private LocalBroadcastManager broadcaster;
    /** Waits for a playlist manager to load the playlist a PLAY asked for. */
    private BroadcastReceiver playlistLoadedReceiver;

    // Kept by this service's hooks
    private String nowPlayingText = "";
    private String source;
    private WifiManager.WifiLock wifiLock;

    /** Keeps a loaded playlist where the service can find it by its id. */
    static void acquireTracks(Playlist playlist) {
        if (playlist != null) {
            // A playlist put under an id already kept replaces the older one.
            playlists.put(playlist.id, playlist);
        }
    }

    /** Lets go of this playlist; a newer one kept under the same id stays. */
    static void releaseTracks(Playlist playlist) {
        if (playlist != null) {
            playlists.remove(playlist.id, playlist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusListener(this);
        player = new AudioPlayer(this, this, this);
        // Channels exist from O on. Creating one again with the same id keeps it and only updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Stopping comes before the release, because reset needs an unreleased player. stop also
        // gives back focus, the Wi-Fi lock and the foreground.
        stop();
        player.release();
        onRelease();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (playAction().equals(action)) {
                play(intent);
            } else if (pauseAction().equals(action)) {
                // The extra defaults to false, so a plain PAUSE turns a stopped service paused.
                pause(intent.getBooleanExtra(EXTRA_PREFIX + "IGNORE_PAUSE_IF_STOPPED", false));
            } else if (stopAction().equals(action)) {
                stop();
            } else if (skipAction().equals(action)) {
                skip();
            } else if (rewindAction().equals(action)) {
                rewind();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                playUrl(intent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // The service is not restarted after its process is killed; a new start command is needed.
        return START_NOT_STICKY;
    }

    public String playAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String pauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String stopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String skipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String rewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /**
     * Plays the track at TRACK_INDEX (or the current one) of the playlist, or of the playlist named
     * by PLAYLIST_ID, which a playlist manager loads first when the service has not got it. The
     * track the player has already carries on; paused, it resumes.
     */
    void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAYLIST_ID naming the current playlist keeps that playlist as it is, with its index
        // and modes.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist acquired = playlists.get(id);
            // When the playlist is not kept yet, its manager loads it and play then runs again
            // with the same intent, which now finds it.
            if (acquired == null) {
                loadPlaylist(intent, id);
                return;
            }
            playlist = acquired;
        }
        if (playlist == null) {
            return;
        }
        // An index isValidIndex refuses, such as the -1 of a missing extra, keeps the current
        // track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrent() == null && !playlist.next(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        // The same track already preparing, playing or paused is not restarted; a stopped service
        // always restarts it.
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(playlist.getCurrent(), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startCurrent();
    }

    /** Sends the intent's PLAYLIST_LOAD_INTENT and plays the intent once its manager has loaded the playlist. */
    private void loadPlaylist(final Intent intent, final String id) {
        // Only one receiver waits at a time; a new PLAY for an unloaded playlist replaces the
        // earlier wait.
        stopWaitingForPlaylist();
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // Broadcasts for other playlists, or ones that arrive before the playlist is kept,
                // are ignored and the receiver keeps waiting.
                if (id.equals(loaded.getStringExtra(MANAGER_PLAYLIST_ID)) && playlists.containsKey(id)) {
                    // The receiver is unregistered before play runs, so it acts only once.
                    stopWaitingForPlaylist();
                    play(intent);
                }
            }
        };
        // A manager prefix P gives the action P + "broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX")
                + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load intent is sent, so a quick load is not
        // missed.
        broadcaster.registerReceiver(playlistLoadedReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            // The screen that made it is gone; nothing will be loaded.
            stopWaitingForPlaylist();
        }
    }

    private void stopWaitingForPlaylist() {
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /** Plays the intent's data URI in place of the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // With the playlist dropped, skip and rewind do nothing, and the track's end stops the
        // service.
        playlist = null;
        // The data string serves as both address and title. Its type is URL, so it is opened as an
        // address, never as an asset.
        currentItem = new AudioItem(url, url, "", AudioItem.Type.URL);
        onTrackChanged();
        open();
    }

    void playIfPaused(Intent intent) {
        // This goes through play rather than resume, so the intent's playlist and index apply.
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            // true means a service that has stopped in between stays stopped.
            pause(true);
        }
    }

    /**
     * Pauses the track. A stopped service turns paused too, so that a later play starts its current
     * track, unless it is told to leave a stopped player alone.
     */
    void pause(boolean ignoreIfStopped) {
        // While preparing, the player refuses the pause and the state is not Stopped, so this
        // returns and the track still starts once prepared.
        if (player.supports(AudioPlayer.PlayerCapability.PAUSE)) {
            player.pause();
        } else if (playbackState != PlaybackState.Stopped || ignoreIfStopped) {
            return;
        }
        // The paused text is the bare title, without the playing mark.
        setPlaybackState(PlaybackState.Paused);
        setNotification(getTitle());
        updateNotification();
    }

    /** Plays on where the track was paused; a track the player no longer has starts again. */
    private void resume() {
        // After a stop or a player error the track is opened afresh from its beginning.
        if (!player.supports(AudioPlayer.PlayerCapability.START)) {
            open();
            return;
        }
        // Focus is asked for again because a lasting loss set NoFocus.
        requestFocus();
        onBeforePlay();
        player.start();
        showPlaying();
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // When next finds no track, nothing changes and the current track plays on.
            startCurrent();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            startCurrent();
        }
    }

    void stop() {
        // The state turns Stopped before updateNotification, so the service leaves the foreground
        // and the notification goes.
        player.stop();
        releaseFocus();
        onAfterStop();
        setPlaybackState(PlaybackState.Stopped);
        updateNotification();
        // stopSelf ends the service only once no client is bound to it.
        stopSelf();
    }

    /** Starts the playlist's current track from its beginning. */
    private void startCurrent() {
        // Every caller has checked that the playlist is not null.
        currentItem = playlist.getCurrent();
        onTrackChanged();
        open();
    }

    /**
     * Has the player prepare the current track with focus held; it starts once prepared. A bundled
     * track comes from the playlist's assets folder.
     */
    private void open() {
        // The result is not checked, so the track opens even when focus is refused.
        requestFocus();
        String url = currentItem.url;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "songs" and url "a.mp3" give "songs/a.mp3"; an empty or null
                // folder gives "a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(folder) ? url : folder + "/" + url);
                try {
                    player.open(asset, getAudioAttributes());
                } finally {
                    // It is closed right away; MediaPlayer lets the caller close the descriptor
                    // once setDataSource has returned.
                    asset.close();
                }
            } else {
                player.open(url, getAudioAttributes());
            }
        } catch (IOException e) {
            // failed may call open again at once, so the retries nest up to MAX_RETRIES deep.
            failed();
            return;
        }
        // These steps run only once the open has succeeded.
        setSource(url);
        startTrack(url, 0);
        onBeforePlay();
        // Preparing keeps the notification in the foreground while the track loads.
        setPlaybackState(PlaybackState.Preparing);
        setNotification(getTitle());
        updateNotification();
    }

    /** Tries the failed track again until it has had its retries, then stops and reports the error. */
    private void failed() {
        // Both a failed open and a player error land here.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            open();
            return;
        }
        // stop runs first, so its Stopped broadcast goes out before ERROR.
        stop();
        send(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getTitle())));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player has already started itself.
        showPlaying();
    }

    /** The track plays: the notification says so, in the foreground. */
    private void showPlaying() {
        setPlaybackState(PlaybackState.Playing);
        setNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, unless told to stop here. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The track played through, so the tries count starts over for the next one.
        retryCount = 0;
        if (!stopAfterCurrent && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // true keeps MediaPlayer from calling onCompletion after the error.
        return true;
    }

    /** Hook: a track starts from this position. This service shows its title as the now-playing text. */
    protected void startTrack(String uri, long startPosition) {
        // An empty title shows the address instead.
        nowPlayingText = currentItem.title.length() > 0 ? currentItem.title : uri;
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Hook: the player has this source. This service keeps it, to know when it streams. */
    protected void setSource(String uri) {
        source = uri;
    }

    /** Hook: the player is about to play. This service keeps Wi-Fi awake while it streams. */
    protected void onBeforePlay() {
        // source was set in open before this; resume reuses the last source.
        if (isStreaming()) {
            if (wifiLock == null) {
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
                // The lock is not reference counted, so one release frees it however often resume
                // has acquired it.
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }
    }

    /** Hook: the player has stopped. This service lets Wi-Fi sleep again. */
    protected void onAfterStop() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /** Hook: another track is current. This service tells the screen. */
    protected void onTrackChanged() {
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    }

    /** Hook: the player is released with the service. This service stops waiting for a playlist. */
    protected void onRelease() {
        stopWaitingForPlaylist();
    }

    int getStreamType() {
        // Music is used for the attributes and, before O, for focus.
        return AudioManager.STREAM_MUSIC;
    }

    /** The notification's id, which no other service of the app uses. */
    int getNotificationId() {
        return 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /** Focus for music, built once: giving it back on O and later takes the request that asked for it. */
    AudioFocusRequest buildFocusRequest() {
        if (musicFocusRequest == null) {
            musicFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return musicFocusRequest;
    }

    /** Asks for focus unless it is held; AudioFocusRequest exists from O on. */
    void requestFocus() {
        // A refused request leaves NoFocus, and playback goes on anyway.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildFocusRequest()) : focusListener.requestFocus(getStreamType()))) {
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        // A refused abandon keeps Focused, so a later requestFocus is skipped.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildFocusRequest()) : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** Sets the state, which the playlist remembers, and broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    void setNotification(String text) {
        notificationText = text;
    }

    /** The title of the track the player has. */
    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Shows the notification, in the foreground while a track prepares or plays; when paused it stays,
     * out of the foreground and no longer ongoing, and at stop it goes. Tapping it opens the playlist's screen.
     */
    void updateNotification() {
        if (playbackState == PlaybackState.Stopped) {
            // true removes the notification along with the foreground.
            stopForeground(true);
            return;
        }
        boolean paused = playbackState == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(!paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // fromNotification tells the screen a tap opened it. NEW_TASK is needed to start an
            // activity from a service.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT one pending intent is reused, and its
            // extras are replaced on each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (paused) {
            // false keeps the notification, which is then reposted under the same id with the
            // paused content.
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(getNotificationId(), builder.build());
        } else {
            // Calling this again with the same id updates the shown notification.
            startForeground(getNotificationId(), builder.build());
        }
    }

    PlaybackState getState() {
        return playbackState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setStopAfterCurrent(boolean stop) {
        stopAfterCurrent = stop;
    }

    /** The track the player has, or null. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in milliseconds; -1 without a prepared track. */
    int getPosition() {
        return player.getCurrentPosition();
    }

    /** The length in milliseconds; -1 when unknown. */
    int getDuration() {
        return player.getDuration();
    }

    /** Moves the track to this position and tells the screen. */
    void seekTo(int position) {
        if (player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) {
            player.seekTo(position);
            // This is sent only when the seek was made; the position is in milliseconds.
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The track comes over the network. */
    boolean isStreaming() {
        // A null or empty source gives false.
        return URLUtil.isNetworkUrl(source);
    }

    /** The player holds a prepared track. */
    boolean isMediaPlayerReady() {
        // This is also true once the track has completed.
        return player.supports(AudioPlayer.PlayerCapability.START);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode gives OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
