/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent picks the work by intent action:
 * load runs loadPlaylist, expand rebuilds currentPlaylist with tracks from resource string arrays,
 * and save runs savePlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can report progress to
 * other components. Cancel requests reach onStartCommand on the main thread, which sets volatile
 * flags that the worker checks between steps.
 */
package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio610204_PlaylistManager extends IntentService {

    /**
     * Every action constant below is built from this prefix; the extra keys are spelled out with a
     * different stem, so changing the prefix renames only the actions.
     */
    public static String getPrefix() {
        return "com.bravenix.religiopick.mp3.Audio610204.PlaylistManager.";
    }

    /** Intent Actions */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Handled in onStartCommand, not in onHandleIntent, so it takes effect while earlier work is
     * still running.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /** Broadcast actions */
    public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS naming why the load failed, for example STALE or NOT_FOUND.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    /** Intent Extra Keys */
    public static final String EXTRA_FILENAME = "com.bravenix.religiopick.mp3.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check off; when the extra is absent, onHandleIntent uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.religiopick.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.religiopick.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.religiopick.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bravenix.religiopick.mp3.PlaylistManager.extra.STATUS";

    /** Which playlist file is being loaded or saved? */
    private volatile Playlist.PlaylistFile playlistFile;

    /** Which playlist is currently being expanded? */
    private volatile Playlist.PlaylistBuilder expander;

    /** Did the user or main app cancel loading, expanding or saving of the playlist? */
    private volatile boolean cancelled;

    /** Status of the current load, expand or save operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast from this service goes through it, so only receivers
     * registered with LocalBroadcastManager in this app process hear them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Current playlist instance. */
    private static Playlist currentPlaylist;

    /**
     * Passing 0 for the max age turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static android.content.Intent createLoadIntent(Context context, String filename) {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Audio610204_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads the playlist from the file and constructs a Playlist instance. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (null == playlistFile) return null;

        try {
            // The time is taken before open(), so the time spent opening the file does not count
            // toward its age.
            long nowSystemTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if ( ! playlistFile.isCancelled() && ! playlistFile.hasError() ) {
                // Is the file older than the allowed age?
                long millisLoading = nowSystemTime - playlistFile.timestamp;
                // A negative age means the file's timestamp is in the future, which is also
                // treated as stale. Example: max 86,400,000 ms and a file 172,800,000 ms old gives
                // STALE and null.
                if ( maxAgeMillis > 0
                  && (millisLoading < 0 || millisLoading > maxAgeMillis) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Build the playlist from the file
                result = playlistFile.read(this);
                // Registration with AudioService happens here, before onHandleIntent checks for
                // cancellation, which is why a cancelled load must release the tracks afterwards.
                setStatus(PlaylistStatus.FRESH);

                // Register with the audio service
                AudioService.acquireTracks(result);
            }
        } catch (java.io.FileNotFoundException e) {
            // NOT_FOUND is caught before the general IOException so that a missing file gets its
            // own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null comes back when the file is stale, missing, failed or cancelled, and the status
        // tells which. If open() ends cancelled or failed without throwing, the status stays
        // LOADING.
        return result;
    }

    /** Reads the last persisted status. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when setStatus has never stored a value; the stored string must be a
        // PlaylistStatus name, as setStatus writes.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key as setStatus, which is how other components read the
        // worker's progress.
        SharedPreferences statusSharedPrefs = context.getSharedPreferences("com.bravenix.religiopick.mp3.Audio610204.PlaylistManager", Context.MODE_PRIVATE);
        if (null != statusSharedPrefs && statusSharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(statusSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Sets the current playlist instance. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves the playlist instance to the file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as an empty currentPlaylist on ACTION_SAVE, ends here with
        // ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing so that onDestroy leaves the running write alone and
        // isSaving reports true meanwhile.
        setStatus( PlaylistStatus.SAVING );

        playlistFile = new Playlist.PlaylistFile( playlist );
        if (null == playlistFile) return;

        try {
            playlistFile.write(this, filename);
            setStatus( PlaylistStatus.SAVED );

            android.content.Intent intent = new android.content.Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);
            // Success is broadcast only after write returns without an IOException.
            broadcastManager.sendBroadcast( intent );

        } catch (IOException e) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        }

    }

    /**
     * Writes with commit(), which stores the value synchronously, so the status is persisted
     * before the worker goes on to its next step.
     */
    private void setStatus( PlaylistStatus plstStatus ) {
        status = plstStatus;
        SharedPreferences statusSharedPrefs = getSharedPreferences("com.bravenix.religiopick.mp3.Audio610204.PlaylistManager", Context.MODE_PRIVATE);
        if (null != statusSharedPrefs) {
            SharedPreferences.Editor editor = statusSharedPrefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts the specified error. */
    private void broadcastError( String filename, String playlistID ) {
        // EXTRA_STATUS comes from the status field, so callers set the failure status before
        // calling this.
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistID) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Is the playlist being expanded according to the specified context? */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component, not only from this service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Is the playlist being loaded or expanded according to the specified context? */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus plstStatus = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion can be
        // followed by a save.
        return plstStatus == PlaylistStatus.LOADING
                || plstStatus == PlaylistStatus.EXPANDING;
    }

    /** Is the playlist being saved or expanded according to the specified context? */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus plstStatus = readStatus(context);
        return plstStatus == PlaylistStatus.SAVING
                || plstStatus == PlaylistStatus.EXPANDING;
    }

    public Audio610204_PlaylistManager( ) {
        // IntentService uses this name for its worker thread.
        super("Audio610204_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every outcome is broadcast through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file in progress is marked cancelled unless a save is running, so shutdown never
        // interrupts a write.
        if ( status != PlaylistStatus.SAVING
          && null != playlistFile
          && (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // A running expansion is stopped so that the builder notices the cancellation and
        // onHandleIntent reports CANCELLED_EXPANDING.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so only one
        // load, expand or save runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            String playlistID = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // start of the request.
                setStatus( PlaylistStatus.LOADING );
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms; this applies only when the extra is absent,
                // because createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // Default 1 day
                if (null == filename || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, playlistID);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // The playlist has already been added to AudioService by loadPlaylist when this
                // cancel check runs, so a cancelled load takes it out again.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading cancelled
                    AudioService.releaseTracks( playlist );
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError(filename, playlistID);
                    return;
                }

                if (playlist != null ) {
                    if (null != playlist) {

                        android.content.Intent broadcast = new android.content.Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only by a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {

                    // Reached when loadPlaylist returned null; the status it left (STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING if open() stopped without throwing) is
                    // sent along.
                    android.content.Intent broadcast = new android.content.Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist replacee = currentPlaylist;
                // Expansion needs a playlist that is already loaded, because the new one copies
                // its id, name and metadata.
                if (null == replacee) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                    return;
                }
                playlistID = replacee.id;
                // Missing extras fall back to 0, which is not a resource id, so callers need to
                // supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename with the flag set still gives saveAfter true, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // Checked before building, so a cancel that arrives before this point skips the
                // resource reads.
                if (cancelled) {
                    // Expanding cancelled
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError(null, playlistID);
                    return;
                } else if (null != replacee) {

                    Resources res = getResources();
                    if (null != res) {

                        // Keeps the old id and name, so receivers see the same playlist id after
                        // expansion.
                        expander = new Playlist.PlaylistBuilder(replacee.id, replacee.name);
                        if (null != expander) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Only these four metadata fields are carried over from the old
                            // playlist; the tracks come from the resource arrays.
                            expander.description = replacee.description;
                            expander.language = replacee.language;
                            expander.artist = replacee.artist;
                            expander.artwork = replacee.artwork;

                            playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder's own cancelled state is checked because onStartCommand or onDestroy
                // can cancel it while build() runs.
                if (null != expander && expander.isCancelled()) {
                    // Expanding the playlist was cancelled
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError(null, playlistID);
                    return;
                } else if (null != playlist) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // The expanded playlist takes the old instance's place in AudioService.
                    AudioService.releaseTracks( replacee );
                    AudioService.acquireTracks( playlist );
                    if (null != playlist) {

                        android.content.Intent broadcast = new android.content.Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers get the expanded
                    // playlist even if the save fails.
                    if (saveAfter) savePlaylist(playlist, filename);
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, playlistID);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored here and again in savePlaylist, so isSaving is already true while the
                // filename is read.
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever the last successful load or expansion stored in the static field;
                // a null here ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Do not support cancelling through this intent; use
                //  startService(Intent) to pass in command flag CANCEL
            }
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would queue the request behind the running work. The cancelled flag is
        // never cleared in this class, so later requests to this instance find it set.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set cancelled flag
            cancelled = true;

            // Cancel the playlist file.
            if (null != playlistFile) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

            // Cancel the expander
            if (null != expander) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything left pending; the
            // cancel intent is still passed to super and reaches onHandleIntent, where it does
            // nothing.
            stopSelf();
        }
        // Passing every intent to super keeps IntentService's queueing and start-id bookkeeping
        // intact.
        return super.onStartCommand(intent, flags, startId);
    }

}
