/*
 * An Android screen that shows one fixed audio playlist, drives a bound playback service and a
 * bound cache service, and mirrors their state in a control bar and a list. In onStart it binds
 * both services and registers local broadcast receivers. When the player connects, the screen
 * either gives the service its playlist or adopts the service's copy when both describe the same
 * list, and it may then auto-play. The playlist is built directly from resource arrays, or, when
 * it is expandable, a separate playlist manager service loads, expands and saves it as JSON and
 * reports back by broadcast. A background sync task matches each row's cache state with the files
 * on disk and with the playing item. Shuffle and repeat modes persist in shared preferences, and
 * context menu actions set sounds, show track info, share, and manage downloads.
 */
package com.bravenix.religiopick.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and as the adapter's callback for row
 * taps and row context menus, so the adapter only reports positions and every action is decided
 * here.
 */
public class Audio610603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Set from the binder in playerConnection and cleared in onDestroy, so every use first checks
     * for null; it can be non-null while serviceBound is false after onStop.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Several context menu actions fall back to starting the
     * cache service with an intent while this is still null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, which keeps at most one registration of each alive
     * between those two calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starts at -1 and is filled from the default display's rotation at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * The list this screen shows. It can be replaced by the service's instance when both are the
     * same list, or by the list the playlist manager broadcasts, so never keep another reference
     * to it across those events.
     */
    private Playlist playlist;
    /**
     * Refreshed from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the tracks are built through the playlist manager service rather than straight
     * from resource arrays; it controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is saved in
     * instance state so a recreated screen keeps the same menu.
     */
    private boolean refreshActionNeeded;
    /**
     * Set only on a fresh launch that did not come from the notification. It is consumed by
     * refreshList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * These view fields are looked up lazily by their setters. trackTitleView and seekBar are
     * nulled in onStop, and trackTitleView also in playTrackAt, which forces a fresh lookup on the
     * next use.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * The last text passed to setTrackTitle. Several handlers compare it with the no_track string
     * to decide whether a new title may replace it, and it is restored in onCreate.
     */
    private String statusText;
    /**
     * Resolved once in onCreate and used for the fallback share text when no track description is
     * available.
     */
    int appNameResId = -1;

    /**
     * The sound type and row kept while the permission dialogs and the system settings screen are
     * open. -1 means nothing is pending, and every exit path resets both values together.
     */
    private int pendingSoundType = -1;
    private int pendingSoundPosition = -1;

    /**
     * At most one sync task is referenced. While this field is non-null, including after the task
     * has finished, startCacheSync starts no new task until onStop or a cache LOADED broadcast
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean sEnabled = true;
    private static AndromoActivity.ConsentHelper consentHelper = new AndromoActivity.ConsentHelper();
    private int toolbarColor;

    /**
     * A single Toast is reused so that quickly repeated mode messages replace each other instead
     * of queuing.
     */
    private Toast toast = null;

    @Override
    protected final String getPrefix() {
        return "Audio";
    }

    /**
     * Semi-opaque white defaults. applyThemeColors overwrites both, and the shuffle and repeat
     * icons use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from issuing a second bind while an earlier bind has not
     * connected yet; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * The callbacks arrive on the main thread, so the view and playlist updates in them do not
     * need posting.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds the service through a reference whose get can yield null, so
            // audioService may still be null here; this is why the checks below test it again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist adoption, so the controls show "no track" until this
            // screen's list is confirmed as the service's list.
            updateSeekBar();

            if (audioService != null) {
                // When the service is paused on this list, the time text starts blinking right
                // away, because no Paused broadcast will arrive for a pause that happened earlier.
                if (isServicePlayingList()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        runTitleBlinker();
                    }
                }
            }

            // Three cases: the service holds this same list, so the screen adopts the service's
            // instance and its current index; the service holds nothing, so it takes this screen's
            // list; or it holds some other list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameList(servicePlaylist)) {

                        // From here on the screen and the service share one Playlist object, which
                        // is why setShuffleMode checks hasSameOrder before shuffling a second
                        // time.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over the default
                // auto-play of the first track. Both flags are cleared so a rebind cannot start
                // playback again. As in refreshList, auto-play starts only if the service is
                // stopped, or paused on a different list, so a recreated screen does not
                // interrupt playback.
                boolean play = audioService.isStopped() || (audioService.isPaused() && !isServicePlayingList());
                if (autoPlayTrack >= 0) {
                    if (play) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (play) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from preferences, and the sync runs only if the cache service is
            // already bound; otherwise cacheConnection starts it.
            applySavedModes();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service is the other half of the condition that startCacheSync waits for.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Runs before selectFile, so the shared cache file is dealt with before this screen's
            // own cache file becomes the current one.
            audioCacheService.mergeAndDelete("audio_cache.dat");

            audioCacheService.selectFile("Audio610603_cache.dat");
            // Also called from playerConnection; whichever connection arrives second actually
            // starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending request cannot outlive the cache service that was meant to receive it.
            pendingRequest = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingRequest pendingRequest;

    /** Brings the rows' cache states in line once both services are bound and the playlist is in place. */
    private void startCacheSync() {
        // Requires both bound flags and a playlist; the null check on cacheSyncTask keeps a second
        // sync from overlapping a running one.
        if (serviceBound && cacheBound && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Flips on each tick of the blinker, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    // Toggles the current time text while playback is paused
    private BlinkRunnable titleBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * forces the text visible, because the blink may have stopped on a hidden frame.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {

                titleBlinker.stop();

                // Make sure text is visible
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void runTitleBlinker() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /*
    Used to display currently playing song position and update seek/progress bar.
    */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so a pause or
        // stop ends the loop with no cancel call. A position of -1 means it is unknown, and the
        // time shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                // Update progress bar

                if (seekBar != null) {
                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        String timeText = TimeFormat.format(pos);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Perform this runnable again every 1 second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean shouldShowAd() {
        return consentHelper.canShowAds(this, "none");
    }

    @Override
    public final void loadAdBanner() {
        // The base class banner is loaded first, then a second banner goes into this layout's
        // contentAdLayout.
        super.loadAdBanner();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each flag hides its entry in the row context menu. The ringtone entry also needs a telephony
     * radio, and shareInActionBar moves the share option into the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio610603_activity_title);
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text from a track's tags. For example, title "Song" with artist "A", no album
     * and year "2001" gives "Song (A, 2001)", followed by a space and the URL when the item has a
     * shareable URL. An untitled item falls back to its URL alone.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one tag exists, and the comma
                // separators are added only between tags that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }

                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                title = item.url;
            }
        }

        // The text is always wrapped in the listening_to format string, even when the title is
        // still empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Starts a refresh through the playlist manager service. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner started here is stopped by either one.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610603_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio610603/playlist_1050611_896821_610603";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads this playlist descriptor from its static holder, so it must be set
        // before the service is started. savePlaylist uses the same holder.
        Audio610603_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610603_track_files);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610603_track_titles);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610603_track_descriptions);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610603_track_types);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.FILENAME", "Audio610603_playlist.json");
        // Asks the manager to write the JSON file after expanding; this is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. This store is
     * separate from the activity-private one that getPreferences uses for scroll and playback
     * position.
     */
    private SharedPreferences loadPrefs() {
        return getSharedPreferences("com.bravenix.religiopick.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The item whose info is being fetched. It is non-null only while the progress dialog's task
     * is pending, and it is parcelled in onSaveInstanceState so a recreated screen can start the
     * fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the track info dialog is open. The dialog's buttons clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written from the info listener and read when the dialog is prepared. It stores the one
     * stream URL whose status page returned no data, so the next request for that stream shows
     * empty info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, if any; it is cancelled in onDestroy and when the progress dialog
     * is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Fills the dialog fields for a live stream. With real data the title becomes the item title,
     * a blank line, and then the song title, and a five-line status block lists stream state,
     * listeners, peak, maximum and bitrate. Without data only the item title is shown.
     */
    private void loadTrackInfo(AudioItem item, TrackData trackData) {

        String lineSep = System.getProperty("line.separator");

        // The != compares references, so only the exact instance returned by TrackData.empty()
        // counts as "no data".
        if (trackData != null && trackData != TrackData.empty()) {
            String title = trackData.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + trackData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String shoutcast = getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners)) + lineSep;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams never fill the artist, album or year fields, so any values left from an earlier
        // file track are cleared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description always comes from the playlist item and not from the fetched data.
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks. It clears the task references at once, then posts the dialog
     * swap to the main thread, where the progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackData trackData) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        final Handler h = this.handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    loadTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and changes only its tint. Any mode
     * other than the two known ones is treated like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int savedColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    savedColor = inactiveColor;
                    break;

                case SHUFFLE:
                    savedColor = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(savedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, updates the icon, and
     * stores the mode. Only SHUFFLE reorders a list; setting SEQUENTIAL here only changes the mode
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The screen's list is reshuffled every time SHUFFLE is chosen, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Starts as true so that the service list is shuffled when the screen has no playlist
            // to compare with.
            boolean shuffle = true;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service list already has the same order, for example because it is
                    // the same shared object that was just shuffled above, a second shuffle is
                    // skipped so the two orders do not diverge.
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getSaved call made right after this one reads
                // the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; only the toolbar icon toggle shows a toast.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int savedColor;

            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    savedColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    savedColor = activeColor;
                    break;

                // The colorPrimary filter set here is replaced by the setColorFilter call after
                // the switch, so ALL_TRACKS ends up tinted activeColor just like ONE_TRACK.
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    savedColor = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(savedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is passed to the service through a setter instead of being written
     * into the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing. Enum.valueOf throws
     * IllegalArgumentException if a stored name matches no constant, and the fallback chain below
     * is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Refreshes only the two icons; it does not change the mode of any playlist.
     */
    private void applySavedModes() {

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Hands a newly loaded list to the service while keeping playback on the same track. If the
     * service is playing an unrelated list, it returns early and leaves that list alone; if the
     * service has no list, the new one is simply installed.
     */
    private void mergePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();

                // Index carry-over runs only when the service's list does not match the screen's
                // previous list but is the same list as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item at that index is the item
                    // actually playing. For example, if index 3 holds something else, the current
                    // item is searched in the new list, first as an object and then by URL, and
                    // the result may be 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If the track cannot be found, the index stays at -1, which isValidIndex
                    // rejects, and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the player state lets the rows show playing or paused on the right track
                // before the next state broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in
     * activity-private preferences. refreshList scrolls back to the stored row. It runs in onPause
     * and before a manual refresh.
     */
    private void savePlaybackPosition() {

        int newPos;

        // Save currently visible top item in list view
        if (layoutManager == null) {
            return;
        }

        // Get top-most completely visible item
        newPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs when no row is completely visible, for example with an empty list or
        // one tall row, and 0 is stored instead.
        if (newPos == RecyclerView.NO_POSITION) {
            newPos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", newPos);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then shows zero progress and 0:00.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Saves the track info dialog's data so it can be shown again after recreation. The scroll
     * offset is read from the live dialog view only while the dialog is showing; otherwise the
     * last stored offset is used.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate, or the stream that last
        // failed would be fetched again after recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh flags are saved so the recreated menu gets the same refresh item
        // and spinner state.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * True for any non-null URL other than the one stream that last failed; only the most recent
     * failure is remembered.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Turns playback service broadcasts into UI updates for the control bar and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely while the service plays some other list, so another
            // screen's playback never changes these controls.
            if (!isServicePlayingList()) {
                return;
            }

            if ("com.bravenix.religiopick.mp3.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.STATE");

                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, any blink stops, and the time is reset before the first position
                    // update.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title unless "no track" is showing, which
                        // keeps that placeholder visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // The pause button gives way to play, and the blinking time text marks the
                    // paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        runTitleBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, because the playing indicator moves between
                // rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bravenix.religiopick.mp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Positions arrive as ints and drive both the bar and the elapsed-time label.
                    int pos = intent.getIntExtra("com.bravenix.religiopick.mp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }

            } else if ("com.bravenix.religiopick.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, a real title is
                // blanked instead, unless "no track" is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.bravenix.religiopick.mp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bravenix.religiopick.mp3.broadcast.ERROR".equals(action)) {

                // Errors replace the title text and leave the buttons unchanged.
                String message = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws, and every caller passes one
     * of the three constants.
     */
    private String getSoundTypeLabel(int type) {

        int labelResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony when the type is ringtone. When all pass, the item, folder and
     * type go to SetRingtoneService, which reports back through the SetRingtoneReceiver
     * broadcasts.
     */
    private void setItemAsSound(final int position, final int type) {

        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (extStorageAvailable) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }


                if (item != null) {

                    // A live stream has no finite file to install as a sound, so it is refused
                    // with a type-specific message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.bravenix.religiopick.mp3.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.bravenix.religiopick.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.bravenix.religiopick.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as lacking it, which also hides the ringtone menu entry.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * Second step of setting a sound, after write-settings access. The menu group constant doubles
     * as the storage permission request code, so onRequestPermissionsResult can tell which sound
     * type was asked for.
     */
    private void checkRingtonePermission(final int soundType, final int position) {

        // Stored first because the rationale dialog's positive button uses pendingSoundType as the
        // request code after this method has returned.
        pendingSoundType = soundType;
        pendingSoundPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610603.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

        } else {

            // Menu groups and RingtoneManager types differ; for example MENU_GROUP_ALARM_SOUND is
            // 3 while TYPE_ALARM is 4, so each group is mapped to its type here.
            switch (soundType) {
                case MENU_GROUP_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Once the permission is granted the request is complete, so the pending pair is
            // cleared at once.
            pendingSoundType = -1;
            pendingSoundPosition = -1;
        }
    }


    /**
     * Shapes the inflated menu from the screen's flags. Share is forced into the toolbar or
     * removed, and refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }


        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now, and startRefreshSpinner
            // clears progressWhenReady once the item has expanded.
            if (progressWhenReady) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the final say over the inflated menu and supplies the return value.
        return super.setupOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task stops its callback from showing a dialog on a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow actions. Repeat entries act only when a playlist exists and
     * otherwise fall through to the base class; shuffle entries act and then also pass to the base
     * class, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;


            // The scroll position is saved before expanding, so refreshList can restore it when
            // the new list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text and URL once its media player is ready, and
            // otherwise uses the screen's current item. If both give nothing, the app name is
            // shared.
            case R.id.share:

                String shareText = "";

                if (audioService != null && audioService.isMediaPlayerReady()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeTrack(playlist.getCurrent());
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.get(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                break;

            // Stop goes to the service as an intent; the resulting Stopped broadcast updates the
            // UI.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Attaches the playlist to the list, restores the scroll position, starts the cache sync, and
     * handles a pending auto-play. It is called after every playlist replacement.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only gets its playlist swapped, which keeps the
        // layout manager's scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610603));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int newPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(newPos);
            }
        }

        // Without a playlist or a service the auto-play flags are kept, so onServiceConnected can
        // act on them later.
        if (playlist != null && audioService != null) {

            boolean servicePlayingList = false;

            if (autoPlayTrack >= 0) {
                servicePlayingList = playlist.isSameList(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on a different list,
                // so reopening the screen does not interrupt music that is already playing.
                boolean play = audioService.isStopped() || (audioService.isPaused() && !servicePlayingList);
                if (play) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                servicePlayingList = playlist.isSameList(audioService.getPlaylist());

                boolean play = audioService.isStopped() || (audioService.isPaused() && !servicePlayingList);
                if (play) {
                    playTrackAt(0);
                }

            } else {
                // With nothing to auto-play, the method ends before autoPlayPending is touched.
                return;
            }

            // Reached after either branch, so an explicit track also consumes the default
            // first-track request.
            autoPlayPending = false;
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is recorded in progressWhenReady
     * for onCreateOptionsMenu to pick up.
     */
    private void startRefreshSpinner() {

        boolean pending = true;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressWhenReady = pending;
    }

    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Selects the row, gives the service this screen's playlist, and sends a play intent with the
     * index. If the adapter has no item at that position, only the selection changes.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopAfterCurrent(false);

            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.bravenix.religiopick.mp3.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the next setTrackTitle or updateSeekBar to look the view up again;
            // updateSeekBar treats a null view as permission to replace the title with the
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent itself is used to bind, and the
            // connection then refreshes the seek bar; otherwise the seek bar is refreshed right
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // Stored before the view lookup, so the text is remembered and saved even when the view is
        // missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says so and the
     * service is on this screen's list.
     */
    private void updatePlayPauseButtons(boolean show) {

        boolean isPlaying = show && isServicePlayingList();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service exists and holds this same list; most controls decide with this
     * between acting through the service and acting on the local list.
     */
    private boolean isServicePlayingList() {
        return audioService != null
                && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Rebuilds the whole control bar from the service. Off this list it shows a disabled bar, 0:00
     * and "no track"; on it, it sets the range, title, times and seek listener, and restarts the
     * progress updater.
     */
    private void updateSeekBar() {

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isServicePlayingList()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                // Until the media player is ready, duration and position are unavailable, so only
                // the progress is zeroed.
                boolean usingMediaPlayer = audioService.isMediaPlayerReady();

                if (usingMediaPlayer) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown text only when the view was just
                    // reset or "no track" is showing, which keeps error messages visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    String timeText;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    pos = audioService.getDuration();

                    if (pos != -1) {
                        timeText = TimeFormat.format(pos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Perform this runnable in 1 second while playing
                    if (audioService.isPlaying()) {
                        // The first update is scheduled 1000 ms from now, and from then on
                        // progressUpdater schedules itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // Dragging sets the time label at once but seeks only while the service is on this
                // list; the listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isServicePlayingList()) {
                                audioService.seekTo(progress);
                            }

                            final String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Binds the player and cache services, registers all four local receivers and refreshes the
     * controls. Every step here has a matching undo in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while playTrackAt or an earlier onStart is still
        // waiting for its connection.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.bravenix.religiopick.mp3.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.bravenix.religiopick.mp3.extra.PLAYER_TYPE", 0);
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.broadcast.STATE_CHANGED");

            filter.addAction("com.bravenix.religiopick.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.religiopick.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.religiopick.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.religiopick.mp3.broadcast.ERROR");

            // Local broadcasts carry no category unless the sender adds one, so the filter's
            // category check does not exclude them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }


        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.religiopick.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows "no track" until the service connects and its state is known.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the list position survives even when the process is killed later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * On return to an expandable playlist, the manager's last status decides the work: EXPANDED
     * repeats the expansion, and SAVED reloads the file if it is at most 24*60*60*1000 =
     * 86,400,000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio610603_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Undoes onStart. The expandable playlist is saved unless the manager is busy, the sync is
     * cancelled, both services are unbound, the receivers are unregistered, and cached views are
     * dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, because a save started
        // now could overlap that run.
        if (playlistExpandable) {
            if (!Audio610603_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {

            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Publishes the playlist through the manager's static holder before starting the save, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.action.SAVE", null, this, Audio610603_PlaylistManager.class);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.FILENAME", "Audio610603_playlist.json");

        Audio610603_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than the given age; that answer triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long age) {

        Intent intent = new Intent("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.action.LOAD", null, this, Audio610603_PlaylistManager.class);
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.FILENAME", "Audio610603_playlist.json");
        intent.putExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service; previous and next
     * go to the service only while it is on this list, and otherwise they only move the local
     * selection.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when no playlist exists yet.
                    intent.putExtra("com.bravenix.religiopick.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.religiopick.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

                return;

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                return;

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                return;

            } else if (id == R.id.prev) {

                if (isServicePlayingList()) {
                    startService(new Intent(audioService.rewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without service involvement only the selection moves, and the list is
                    // redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.next) {

                if (isServicePlayingList()) {
                    startService(new Intent(audioService.skipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.indicator_shuffle) {

                // The toggle is based on the stored mode, not the playlist's, so the icon and
                // preferences stay in step.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when playback should switch to given track.
     *
     * @param position Position of track.
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a row that has lost its adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }


    /**
     * Checks the radio entries from the stored modes each time the menu opens, so they reflect
     * changes made through the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode mode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry uses its item id to carry the row position and its group id to carry the action,
     * which is how onContextItemSelected decodes them.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry needs both the flag and a telephony radio.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id; an id of -1 belongs to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            case MENU_GROUP_TRACK_INFO:

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(position);
                    if (audioItem != null) {
                        this.gettingTrackInfoItem = audioItem;
                        // Showing the progress dialog triggers onPrepareDialog, and that is where
                        // the metadata fetch starts.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:

                if (ringtoneMenuEnabled) {

                    // Setting a sound takes two permissions, requested in order: write-settings
                    // access through the system screen first, then storage access at runtime.
                    if (canWriteSystemSettings()) {
                        checkRingtonePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:

                if (notificationMenuEnabled) {

                    if (canWriteSystemSettings()) {
                        checkRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:

                if (alarmMenuEnabled) {

                    if (canWriteSystemSettings()) {
                        checkRingtonePermission(MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:

                if (shareMenuEnabled) {

                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null) {

                            // Uses the same tag-based text as the toolbar share; the app-name
                            // fallback is kept as a guard.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNames.get(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and then plays it. The play intent is wrapped in a PendingIntent
            // that is passed to the cache service, which fires it when the download completes.
            case MENU_GROUP_PLAY_DOWNLOAD:

                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Separate request codes from IdGenerator keep this PendingIntent and the
                        // load one below from being matched and reused by earlier PendingIntents
                        // with equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.bravenix.religiopick.mp3.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.bravenix.religiopick.mp3.extra.TRACK_INDEX", position);
                        intent.putExtra("com.bravenix.religiopick.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.bravenix.religiopick.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id and manager prefix let the service identify this
                        // screen's list when the PendingIntent fires after the screen has gone.
                        intent.putExtra("com.bravenix.religiopick.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio610603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.bravenix.religiopick.mp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio610603_PlaylistManager.createLoadIntent(this, "Audio610603_playlist.json");
                        intent.putExtra("com.bravenix.religiopick.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playTask = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playTask == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same URL, autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, playTask);
                        } else {
                            Intent playIntent = new Intent("com.bravenix.religiopick.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            playIntent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", audioItem.url);
                            playIntent.putExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", true);
                            playIntent.putExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY_INTENT", playTask);

                            startService(playIntent);
                        }
                    }
                }
                break;

            // Live streams and non-cacheable items are skipped without any message.
            case MENU_GROUP_DOWNLOAD:

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.bravenix.religiopick.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:

                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.get(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT:

                playTrackAt(position);
                break;

            case MENU_GROUP_PAUSE:

                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);

                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_STOP:

                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);

                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // For the playing row, restart seeks to zero and resets the stored progress; for any
            // other row, only the stored progress is reset. The rows are redrawn if either
            // happened.
            case MENU_GROUP_RESTART:

                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setStopAfterCurrent(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getKey(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_FILE:

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.get(position);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.bravenix.religiopick.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", audioItem.url);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog ids for the managed showDialog and removeDialog calls.
     */
    protected final int DIALOG_GETTING_TRACK_INFO = 3;
    protected final int DIALOG_TRACK_INFO = 2;

    /**
     * Values 1 to 3 also serve as the storage permission request codes and so must stay distinct
     * from WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private final int MENU_GROUP_RINGTONE = 1;
    private final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final int MENU_GROUP_ALARM_SOUND = 3;
    private final int MENU_GROUP_SHARE = 4;
    private final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected, though onCreateContextMenu adds none
     * of them.
     */
    private final int MENU_GROUP_PLAY_DOWNLOAD = 11;
    private final int MENU_GROUP_DOWNLOAD = 12;
    private final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final int MENU_GROUP_PLAY = 14;
    private final int MENU_GROUP_SELECT = 15;
    private final int MENU_GROUP_PAUSE = 16;
    private final int MENU_GROUP_STOP = 17;
    private final int MENU_GROUP_RESTART = 18;
    private final int MENU_GROUP_DELETE_FILE = 19;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A background of -1 means no accent is set, so the control bar keeps its layout colour; the
     * foreground is handled by applyThemeColors.
     */
    @Override
    protected final void applyAccentColor(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * A colour of -1 means the active colour should come from the toolbar theme's primary colour.
     * The inactive colour is derived from the active one as the theme's secondary colour, or
     * equals it when no toolbar theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {

            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start with the inactive tint; updateShuffleIcon and
        // updateRepeatIcon switch them to active later.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and state, then chooses where the playlist comes from: the manager file for
     * expandable lists, resource arrays otherwise, or nothing while the manager is already busy,
     * in which case its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        initToolbar(R.string.Audio610603_activity_title);

        // The control bar lives in a stub. NO_ID lets the inflated root keep its own id, which
        // applyAccentColor and the button lookups rely on.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up pause/play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // Set up playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required: the layout must provide it, and the adapter and layout
        // manager are attached before any playlist arrives.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.resolveId(this);
        }

        boolean dataChanged = false;

        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a metadata fetch was interrupted; dataChanged then
            // forces a fresh playlist load with a max age of 0.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                dataChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification or a recreation never auto-plays; only a fresh launch
        // does.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is loaded here; otherwise its in-progress load or
        // expansion will send the result by broadcast.
        if (!Audio610603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610603_track_types, R.array.Audio610603_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // A max age of 0 accepts no cached file; otherwise 24*60*60*1000 = 86,400,000 ms,
                // one day, is allowed.
                long maxAge = showingTrackInfo || dataChanged ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio610603/playlist_1050611_896821_610603";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio610603_track_files,
                        R.array.Audio610603_track_titles,
                        R.array.Audio610603_track_descriptions,
                        R.array.Audio610603_track_types
                );
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // The resource-built list is ready at once, so refreshList can attach it and
                // handle auto-play before any broadcast.
                this.playlist = resourceBuilder.build();

                refreshList();
            }

        } else {

            // After recreation these flags came from the saved state and are left as restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610603_track_types, R.array.Audio610603_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // An expansion that outlived the old screen keeps its spinner on the new one.
            boolean expanding = Audio610603_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, and displayRotation keeps -1 in that case.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the system write-settings screen resumes the sound flow with the storage
     * permission step, or drops the request if access is still denied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {

            if (canWriteSystemSettings()) {

                if (pendingSoundType != -1 && pendingSoundPosition != -1) {

                    checkRingtonePermission(pendingSoundType, pendingSoundPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the write-settings screen, kept apart from the menu groups 1 to 3 used as
     * permission codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Records the pending sound and asks for confirmation; on OK it opens the system screen for
     * this package, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {

        pendingSoundType = soundType;
        pendingSoundPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.religiopick.mp3"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {

                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
        });
    }

    /**
     * The request code is the menu group passed to requestPermissions, so each case knows which
     * RingtoneManager type to set for the stored row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the result was, and also for codes handled by the
        // base class.
        pendingSoundType = -1;
        pendingSoundPosition = -1;
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();
            if ("com.bravenix.religiopick.mp3.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {


            } else if ("com.bravenix.religiopick.mp3.SetRingtoneService.ERROR".equals(broadcastAction)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded list as this
     * screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastAction = intent.getAction();

            if ("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Computed against the old list before it is replaced: the service takes the new
                // list only if it had none or was on this same list.
                boolean playing = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager returns the list through its static holder, not in the intent.
                final Playlist newPlaylist = Audio610603_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging first carries the playing track's index into the new list before the
                    // adapter shows it.
                    mergePlaylist(playlist);

                    refreshList();

                    applySavedModes();

                    // A loaded list is written back at once, which keeps the JSON file current
                    // with the restored modes.
                    savePlaylist();

                    if (playing) {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isServicePlayingList()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                runTitleBlinker();
                            }
                        }
                    }
                }

            } else if ("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {

                // A missing or stale file falls back to a full expansion from resources.
                expandPlaylist();

            } else if ("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                boolean playing = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)) {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist newPlaylist = Audio610603_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();

                    applySavedModes();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list was returned, so the spinner never stays on.
                stopRefreshSpinner();

            } else if ("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if ("com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {

                String reason = intent.getStringExtra("com.bravenix.religiopick.mp3.PlaylistManager.extra.STATUS");

                if (reason != null) {
                    // Enum.valueOf throws IllegalArgumentException if the status extra names no
                    // constant; only an expansion error needs UI work.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Runs the sync again once this screen's cache records have loaded. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only to this screen's cache file; a running sync is cancelled and started again
         * so it works with the freshly loaded records.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Audio610603_cache.dat".equals(intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME"))) {
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                    cacheSyncTask = null;
                }
                startCacheSync();
            }
        }
    }


    /**
     * Reconciles each row's cache record with the disk and the player on a background thread, then
     * redraws the list once on the main thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio610603 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean changed = false;

            // If either the playlist or the cache service is missing, nothing is checked and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                final boolean verifyFiles;
                final boolean downloadQueued;

                // Both settings are read once per run, so a change made during a run applies from
                // the next one.
                verifyFiles = CacheSettings.shouldVerifyFiles();
                downloadQueued = CacheSettings.shouldDownloadQueued();

                // With a bound player, playback states are also updated; without one, only file
                // state is reconciled in the loop further down.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is used, which no row
                    // matches.
                    AudioItem playingItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked before each item so a cancel from onStop or from the cache
                        // receiver ends the run soon.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        boolean isPlayingItem = item.isSame(playingItem);

                        // Only items that already have a cache record are checked; the rest are
                        // left without one.
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A complete record whose file cannot be confirmed on disk is marked
                            // not downloaded.
                            if (cacheItem.complete) {

                                boolean shouldKeep = false;

                                if (verifyFiles) {
                                    // Verify media item file exists
                                    shouldKeep = activity.isFileCached(cacheItem.fileName);

                                }

                                if (!shouldKeep) {

                                    activity.audioCacheService.setDownloaded(url, false);

                                    changed = true;
                                }
                            } else {

                                // An incomplete record in DOWNLOADED state is promoted to complete
                                // when the file exists, and reset to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean shouldKeep = false;

                                    if (verifyFiles) {
                                        // Verify media item file exists
                                        shouldKeep = activity.isFileCached(cacheItem.fileName);

                                    }

                                    if (shouldKeep) {
                                        activity.audioCacheService.setDownloaded(url, true);

                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Items queued for download are started again when the setting allows,
                            // but never for live streams or non-cacheable items.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING state left on a row that is no longer
                                // playing is reset to STOPPED.
                                if (!isThisPlaylist || !isPlayingItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update playing item
                        if (isThisPlaylist) {
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service's
                            // state.
                            if (isPlayingItem) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // When the service is neither playing nor paused, the playing
                                    // row is left unchanged and this iteration does not count as a
                                    // change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without a bound player, the loop repeats only the file checks from the
                    // branch above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;


                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.complete) {

                                boolean shouldKeep = false;

                                if (verifyFiles) {
                                    // Verify media item file exists
                                    shouldKeep = activity.isFileCached(cacheItem.fileName);
                                }

                                if (!shouldKeep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else {

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean shouldKeep = false;

                                    if (verifyFiles) {
                                        // Verify media item file exists
                                        shouldKeep = activity.isFileCached(cacheItem.fileName);
                                    }

                                    if (shouldKeep) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the untyped task passes its result as an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            // A cancelled run has no effect, even if it changed records before the cancel.
            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the file path through the cache service; the result is false while that service is
     * unbound or for an empty name.
     */
    private boolean isFileCached(String url) {
        boolean result = false;

        if (audioCacheService == null) {
        } else if (url == null || url.length() == 0) {
        } else {
            File file = new File(audioCacheService.getFilePath(url));
            result = file.exists();
        }

        return result;
    }

    /**
     * Dialogs created here are kept and reused by showDialog until removeDialog, so per-show
     * content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onSaveInstanceState reads its scroll offset and
                // onPrepareDialog fills it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a
                // recreated screen does not fetch again.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                if (trackInfoTask != null) {

                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
     * metadata fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are applied only while the dialog is meant to be visible; each section
                // hides its heading, rule and text when its value is empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView textView;
                        View heading;
                        View line;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title placeholder instead of a
                            // blank line.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll offset is restored only when a description section is
                                // shown, and the scroll is posted so it runs after the new text
                                // has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {

                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Preparing this dialog starts the fetch, so it runs again after a recreation that
            // restored gettingTrackInfoItem.
            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams get status-page data; file tracks get tags from an asset or
                    // from the network.
                    if (item.type.isLiveStream()) {
                        // The stream whose page failed last is not fetched again; it shows the
                        // empty-data dialog instead.
                        if (hasNewHtml(item.url)) {
                            InfoSource.Listener listener = new InfoSource.Listener() {
                                @Override
                                public void onInfoLoaded(TrackData trackData) {
                                    // A null result marks this URL as bad, so the next request for
                                    // it skips the fetch.
                                    if (trackData == null) {
                                        // Remember the stream whose status page could not be read
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfoDialog(item, trackData);
                                }
                            };
                            InfoSource task = new InfoSource(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(item, TrackData.empty());
                        }

                    } else {
                        // File tag results replace every field at once; the status field is
                        // blanked and the description still comes from the playlist item.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                // An empty tag title falls back to the playlist title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {

                                final String url = item.url;
                                String folder = playlist.folder;
                                // Builds the asset path from the playlist folder and the item URL;
                                // for example, folder "tracks" and URL "a.mp3" give
                                // "tracks/a.mp3", and an empty folder gives just "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then shows the dialog with only the
                                // item's own data.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                final Handler h = handler;
                                if (h != null) {

                                    h.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {

                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // on the next main-thread turn.
                    final Handler h = this.handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:

                break;
        }

    }

    /**
     * Empty and null texts are ignored; the single toast is created once and its text is replaced
     * for each message.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
