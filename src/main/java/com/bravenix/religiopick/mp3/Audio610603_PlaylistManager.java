/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts and a status name stored in private
 * shared preferences. A LOAD reads a playlist file, checks its age and, on success, makes it the
 * static current playlist. An EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it. A SAVE writes the current playlist to a named file.
 * CANCEL acts as soon as it arrives: it sets a flag and cancels the active loader or builder, so
 * the queued handler sees the cancel when it checks.
 */
package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background. The playlist's filename can be specified.
 * After loading, expanding or saving, a broadcast intent is sent.
 */
public class Audio610603_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share ACTION_PREFIX while extras use the different EXTRA_PREFIX, so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.bravenix.religiopick.mp3.Audio610603.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bravenix.religiopick.mp3.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ON_LOAD = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ON_NOT_LOAD = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ON_SAVE = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ON_EXPAND = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ON_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status lives in this preferences file as well as in memory, so the static readers below
     * see the last written stage even when no service instance exists.
     */
    private static final String PREFERENCES = "com.bravenix.religiopick.mp3.Audio610603.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";


    /**
     * Set in onCreate; every broadcast goes through it and stays local to the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
     * hence volatile; broadcastNoPlaylist and broadcastError copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by CANCEL; the worker checks it before broadcasting a load result and
     * before starting an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with other components through the getter and setter; EXPAND and SAVE
     * take it as input, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;


    public Audio610603_PlaylistManager() {
        super("Audio610603_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so a file of any age counts as FRESH; a LOAD intent
     * without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish; a pending or running load
        // is marked CANCELLED by setting its state directly.
        if((status != PlaylistStatus.SAVING) && (fileLoader != null)) {
            if(fileLoader.isRunning() || fileLoader.isPending()) {
                fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;     // Cancel loading
            }
        }
        if((expander != null)) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();           // Cancel expanding
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // CANCEL takes effect at once instead of waiting behind a running load or expand;
            // super still queues it, and onHandleIntent ignores it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;     // Cancel loading
                }
                if(expander != null) {
                    expander.cancel();           // Cancel expanding
                }
                // Stopping the service leads to onDestroy, which cancels again any loader or
                // builder that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Written first so that isLoadingOrExpanding reports true for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, that is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if((filename != null) && !"".equals(filename)) {
                    Playlist oPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The result is broadcast only if no cancel flag was raised by CANCEL or
                    // onDestroy. A cancelled load reports CANCELLED_LOADING even if a playlist was
                    // read, and lets go of its tracks.
                    if(!cancelled &&
                       ((fileLoader == null) || !fileLoader.isCancelled()) &&
                       ((expander == null) || !expander.isCancelled())) {
                        if(oPlaylist != null) {
                            broadcastPlaylist(oPlaylist, filename);
                        } else {
                            // Reached when loadPlaylist returned null without a cancel; the
                            // broadcast carries the status it left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastNoPlaylist(filename);
                        }
                    } else {
                        // Gives back the tracks that loadPlaylist acquired for a playlist that is
                        // now discarded.
                        AudioService.releaseTracks(oPlaylist);
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails before any file is touched.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call during the expand cannot swap the
                // input midway.
                Playlist oInputPlaylist = currentPlaylist;
                if(oInputPlaylist != null) {
                    String inputPlaylistId = oInputPlaylist.id;
                    // Each resource ID is 0 when its extra is missing.
                    int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename other than empty; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist outputPlaylist;
                    // A cancel that arrived before this point skips the build.
                    if(cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oInputPlaylist.id);
                        return;
                    } else {
                        outputPlaylist = expandPlaylist(oInputPlaylist, resFilesId, resTitlesId, resDescriptionsId, resTypesId);
                    }
                    // A cancel that reached the expander while it ran.
                    if(((expander != null) && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    }
                    if(outputPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // The input playlist's tracks are released only after a successful expand,
                        // and the expanded playlist's acquired in their place. On failure they stay
                        // acquired because currentPlaylist still refers to the input.
                        AudioService.releaseTracks(oInputPlaylist);
                        AudioService.acquireTracks(outputPlaylist);
                        broadcastExpandedPlaylist(outputPlaylist);
                        if(saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // If the current playlist is null or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                Playlist oInputPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oInputPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do here. Cancel handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opens without a cancel or error and is fresh enough,
     * and acquires its tracks, which the caller must release if it drops the result; otherwise it
     * returns null after writing STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist oPlaylist = null;
        // Stored in the field before opening, so CANCEL or onDestroy can reach this loader while
        // the file is still being read.
        fileLoader = new Playlist.PlaylistFile();
        if(fileLoader != null) {
            try {
                // The time is taken before open so the time spent opening does not count toward
                // the file's age.
                long lCurrentTime = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if(!fileLoader.isCancelled() && !fileLoader.hasError()) {
                    long lAge = lCurrentTime - fileLoader.timestamp;
                    // A negative age also counts as stale
                    if(!((maxAgeMillis > 0) && ((lAge < 0) || (lAge > maxAgeMillis)))) {
                        oPlaylist = fileLoader.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.acquireTracks(oPlaylist);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fileNotFound) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException IOexc) {
                IOexc.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return oPlaylist;
    }

    /**
     * Needs a non-null playlist and a filename that is neither null nor empty, otherwise it
     * reports ERROR_SAVING; on success it writes SAVED and broadcasts, and on an IOException it
     * writes ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist oInputPlaylist, String filename) {
        if((oInputPlaylist != null) && (filename != null) && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Status is SAVING while this loader is in the field, which is what makes onDestroy
            // leave the write running.
            fileLoader = new Playlist.PlaylistFile(oInputPlaylist);
            if(fileLoader != null) {
                try {
                    fileLoader.write(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    broadcastSavedPlaylist(filename);
                } catch(IOException IOexc) {
                    IOexc.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Creates the builder with the input's ID and name and stores it in the field so a cancel can
     * reach it, copies the other metadata, then adds tracks from four parallel string arrays;
     * returns null when getResources returns null.
     */
    private Playlist expandPlaylist(Playlist oInputPlaylist, int resFilesId, int resTitlesId, int resDescriptionsId, int resTypesId) {
        Playlist oOutputPlaylist = null;
        Resources resources = getResources();
        if(resources != null) {
            expander = new Playlist.PlaylistBuilder(oInputPlaylist.id, oInputPlaylist.name);
            if(expander != null) {
                String[] vsFiles = resources.getStringArray(resFilesId);
                String[] vsTitles = resources.getStringArray(resTitlesId);
                String[] vsDescriptions = resources.getStringArray(resDescriptionsId);
                String[] vsTypes = resources.getStringArray(resTypesId);
                // Because the builder already has the ID and name available, they are not set before expanding.
                expander.description = oInputPlaylist.description;
                expander.artist = oInputPlaylist.artist;
                expander.genre = oInputPlaylist.genre;
                expander.artwork = oInputPlaylist.artwork;
                // The arrays are passed in the order files, titles, descriptions, types, matching
                // the order of the intent extras.
                oOutputPlaylist = expander.addTracks(vsFiles, vsTitles, vsDescriptions, vsTypes).build();
            }
        }
        return oOutputPlaylist;
    }

    /**
     * Updates the field, then commits to preferences synchronously, so the value is stored before
     * any broadcast that follows and readStatus elsewhere sees it at once.
     */
    private void writeStatus(PlaylistStatus statusIn) {
        status = statusIn; // Also local store
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if(sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PREFERENCE_STATUS, statusIn.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if((sharedPreferences != null) && sharedPreferences.contains(PREFERENCE_STATUS)) {
            retVal = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistIn) {
        // Replaces the shared playlist without calling acquireTracks or releaseTracks.
        currentPlaylist = currentPlaylistIn;
    }

    /**
     * Based on the stored status, so it reflects the last stage written even when the service is
     * not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Broadcast a PLAYLIST_LOADED intent.
     * @param oPlaylist The loaded playlist.
     * @param filename The file from which the playlist was loaded.
     */
    private void broadcastPlaylist(Playlist oPlaylist, String filename) {
        if(oPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ON_LOAD);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist;
            // the intent carries only the ID and filename.
            currentPlaylist = oPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a PLAYLIST_NOT_LOADED intent.
     * @param filename The file from which the playlist was not loaded.
     */
    private void broadcastNoPlaylist(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ON_NOT_LOAD);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a PLAYLIST_SAVED intent.
     * @param filename The filename to which the playlist was saved.
     */
    private void broadcastSavedPlaylist(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ON_SAVE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast a PLAYLIST_EXPANDED intent with the expanded playlist.
     * @param oPlaylist The expanded playlist.
     */
    private void broadcastExpandedPlaylist(Playlist oPlaylist) {
        if(oPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ON_EXPAND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the shared playlist is replaced before receivers are told, and only
            // the ID travels in the intent.
            currentPlaylist = oPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a BROADCAST_ON_ERROR intent.
     * @param filename A filename.
     * @param playlistId A playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ON_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller writes its error status first, as every call site
        // above does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Exposes the prefix shared by action and broadcast names; adding "broadcast.PLAYLIST_LOADED"
     * to it gives BROADCAST_ON_LOAD.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
