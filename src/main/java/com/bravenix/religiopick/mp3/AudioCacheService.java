/*
 * Keeps one selected audio cache map for the running service and drives downloads into it.
 * startDownload marks an entry QUEUED, gives it a file path and hands the work to the
 * FileDownloader service. The inner downloader receiver turns that service's DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts into status changes, a progress
 * notification and re-broadcasts under the AudioCache action names. Maps are swapped by cache file
 * name through a static table, which lets the loader, saver and updater services, whose results
 * come back to the other three inner receivers, reach the same instance. A count of active
 * downloads keeps the service in the foreground; when it falls to zero the current map is saved if
 * it changed and the foreground state ends. onCreate must run first, since it creates the
 * broadcast manager and registers all four receivers the rest depends on.
 */
package com.bravenix.religiopick.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Manages file downloading and saving/loading the cache definitions.
 * Saving and loading a cache definition is done by separate services
 * started with an Intent; their results come back as local broadcasts.
 */
public class AudioCacheService extends Service implements PendingRequest {
	
	/**
	 * Name of the cache definition the selected map belongs to. startDownload writes it into each
	 * request, and the downloader receiver compares the name that comes back with it to tell
	 * results for the current file from results for a file selected earlier.
	 */
	private String currentFilename = "";
	/**
	 * When non-empty, the saver receiver loads this file as soon as the running save ends,
	 * whatever its outcome, and then clears it.
	 */
	private String pendingFilename = "";
	/**
	 * File the loader was last asked for. loadFile will not ask again for the same name, and the
	 * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are handled only when they match it.
	 */
	private String loadingFilename;
	/**
	 * File the saver is working on. startSave drops a second request for this same name until a
	 * saver result clears it, and saver results for any other name are ignored.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private PendingRequest.StatusListener statusListener; // used for listening to status updates
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver; // receives broadcasts from the downloader
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Downloads started by startDownload that have not yet ended. Every ending path lowers it,
	 * clamps it at zero and, on reaching zero, saves the current map and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Set on every status change and after each load or merge. hasChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the running save started. The saver receiver copies it into lastSaveTime, so a change
	 * made during the save is still newer than that save.
	 */
	private long savingStartTime;

	// cache maps handed over to the saver, loader and updater services, by file name
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Stores the map under the key, or removes the key when the map is null, so putCache(name,
	 * null) clears an entry. A null or empty key is ignored, and the table is created on the first
	 * call.
	 */
	public static void putCache(final String key, final AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(key, cache);
				}
				else {
					cacheMaps.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty key, before any putCache has run, and for an unknown key.
	 */
	public static AudioCacheMap getCache(final String key) {
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(key);
			}
		}
		return null;
	}
	
	/**
	 * Starts a save only when a change is newer than the last completed save. The save goes under
	 * currentFilename with the selected map.
	 */
	private void saveCurrent() {
		if (hasChanged()) {
			startSave(currentFilename, cache);
		}
	}
	
	/**
	 * Records "notfound_" plus the key in the service's private preferences. mergeAndDelete reads
	 * that flag and then never starts the loader for that file again. A null or empty key is
	 * ignored, and apply writes the flag asynchronously.
	 */
	private static void markNotFound(final Context context, final String key) {
		if (key != null && key.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * The saver intent carries only the file name, so the map is first published in the static
	 * table under that name. A request for the name already being saved is dropped, not queued.
	 * savingStartTime is recorded here for the later SAVED result.
	 */
	private void startSave(final String filename, final AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			saveIntent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();
			
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * With no map registered for the name, a new empty map is selected, registered under it and
	 * loaded from disk, and the loader's LOADED result later comes back here with import_existing
	 * true. With a map registered, its listeners are rewired to this service, and with
	 * import_existing the selected map's entries are merged into it before the switch.
	 * currentFilename is updated in both cases.
	 */
	private void selectCache(final String filename, boolean import_existing) {
		final AudioCacheMap fileCache = getCache(filename);
		if (fileCache == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheStatusListener;
			putCache(filename, cache);
			loadFile(filename);
		}
		else {
			fileCache.deleteListener = deleteListener;
			fileCache.statusListener = cacheStatusListener;
			if (import_existing) {
				if (cache != null && fileCache != cache) {
					fileCache.mergeFrom(cache);
				}
			}
			cache = fileCache;
		}
		currentFilename = filename; 		
	}
	
	/**
	 * Example: a change at 1000, a save starting at 1200 and another change at 1300; SAVED sets
	 * lastSaveTime to 1200, and 1300 > 1200 keeps this true.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so progress updates only replace the text and the bar. The builder
	 * uses the "audio_cache" channel that onCreate creates on Android O and later, and it is
	 * marked ongoing and alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					        .setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Saves the selected map under the given name. startSave ignores an empty name, so a
	 * SAVE_CACHE with no name while no file is current does nothing.
	 */
	private void saveCache(final String filename) {
		startSave(filename, cache);
	}
	
	/**
	 * The set is created lazily and set back to null whenever it empties, which isPending treats
	 * as empty. Adding a URI that is already present changes nothing.
	 */
	private void addPending(final String filename) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(filename);
	}

	
	
	//////////////////////////////////////////////////////////////////////////
	// DOWNLOAD RECEIVER
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() { }
	    /**
	     * A FileDownloader broadcast is acted on only when it names the current cache file or its
	     * URI is already loaded in the selected map. A result for another file still has to be
	     * written to that file's definition, which the DOWNLOADED branch hands to the updater.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.AUDIO_CACHE_FILENAME");
	        // the current flag is set if this is the current cache
	        // if it isn't, we must still save this change in the cache definition
	        final boolean current = filename != null && filename.equals(currentFilename);
	        
	        // Marks the entry DOWNLOADING, registers it as pending and passes the source URI and
	        // target path on as the AudioCache DOWNLOADING broadcast.
	        if ("com.bravenix.religiopick.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
		        	// the results are used if this is the current cache
		        	// or if the item is part of the current cache
		        	if (current || cache.isLoaded(fromUri)) {
		        		final String toPath = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.TO_PATH");
			            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
	    		        // Registering here lets a later DOWNLOADED, CANCELLED or ERROR pass the
	    		        // isPending check even when the broadcast names a different cache file.
	    		        addPending(fromUri);
	    		        final Intent downloadingIntent = new Intent();
	    		        downloadingIntent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.DOWNLOADING");
	    		        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        downloadingIntent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", fromUri);
	    		        downloadingIntent.putExtra("com.bravenix.religiopick.mp3.extra.TO_PATH", toPath);
	    		        broadcastManager.sendBroadcast(downloadingIntent);
		        	}
	        	}
	        }
	        // On success the entry is flagged downloaded with status DOWNLOADED, the autoplay
	        // target is fired if one was requested, the URI leaves the pending set, DOWNLOADED is
	        // re-broadcast and the active count drops.
	        if ("com.bravenix.religiopick.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
		        	// the results are used if this is the current cache
		        	// or if the item is part of the current cache
		        	if (current || cache.isLoaded(fromUri)) {
			            final String toPath = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.TO_PATH");
			            cache.setDownloaded(fromUri, true);
			            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
		        		
			            final boolean autoplay = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", false);
		        		if (autoplay) {
		        	        final PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY_INTENT");
		        	        if (pendingIntent != null) {
				        	        try {
				        	            // A cancelled autoplay target is ignored; the download
				        	            // still counts as complete.
				        	            pendingIntent.send();
				        	        } catch (PendingIntent.CanceledException ignored) {}
				            }
			            }
	
				        // Captured before the pending set is cleared, because isPending would be
				        // false after the removal.
				        boolean removePending = current || isPending(fromUri);
				        // do this before the broadcast so that broadcast listeners
				        // have an up-to-date status of isPending
				        if (pendingDownloads != null) {
				            pendingDownloads.remove(fromUri);
				            if (pendingDownloads.isEmpty()) {
				                pendingDownloads = null;
				            }
				        }
	
				        broadcastDownloaded(fromUri, toPath);
	
				        // Example: two downloads started give a count of 2. The first DOWNLOADED
				        // lowers it to 1 and nothing else happens; the second lowers it to 0,
				        // which saves the map and leaves the foreground. stopForeground(true) also
				        // removes the progress notification.
				        if (removePending) {
			        	    --activeDownloads;
				            if (activeDownloads <= 0) {
				        	    activeDownloads = 0;
				        	    saveCurrent();
				        	    stopForeground(true);
				            }
				        }
		        	}
	        		
		        	// if the cache for this download is **not** the current one
		        	if (!current) {
		        		// we have downloaded the file, now save the change to the cacheMap
		        		final String path = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.TO_PATH");
			            // The updater needs the cache file name, the key and the path, so without
			            // all three nothing is sent. The download's extras, the autoplay ones
			            // included, are copied first. The explicit putExtra calls come after that
			            // copy, so they replace any same-named keys. The updater receiver later
			            // reads AUTOPLAY and AUTOPLAY_INTENT from its SAVED broadcast.
			            if (filename != null && filename.length() > 0 &&
			                fromUri != null && fromUri.length() > 0 &&
			                path != null && path.length() > 0) {
			                final Intent setDownloadedIntent = new Intent("com.bravenix.religiopick.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			                if (intent != null) {
			                	setDownloadedIntent.putExtras(intent.getExtras());
			                }

							setDownloadedIntent.putExtra("com.bravenix.religiopick.mp3.extra.AUDIO_CACHE_FILENAME", filename);
			                setDownloadedIntent.putExtra("com.bravenix.religiopick.mp3.extra.KEY", fromUri);
			                setDownloadedIntent.putExtra("com.bravenix.religiopick.mp3.extra.PATH", path);
			                ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
			            }
		        	}
		        }
	        }
	        else if ("com.bravenix.religiopick.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
		        	// the results are used if this is the current cache
		        	// or if the item is part of the current cache
		        	if (current || cache.isLoaded(fromUri)) {
		                // Only the last path segment is shown. The code splits on the last '/' and
		                // falls back to '\\', so "/data/files/a.mp3" shows "a.mp3", a path with no
		                // separator is shown whole, and a null path shows empty text. Byte counts
		                // are narrowed to int for the progress bar.
		                final long currentBytes = intent.getLongExtra("com.bravenix.religiopick.mp3.extra.PROGRESS_BYTES", 0);
		                final long totalBytes = intent.getLongExtra("com.bravenix.religiopick.mp3.extra.TOTAL_BYTES", 0);
		                final String fullPath = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.TO_PATH");
		    	        final Notification notification;
		                String path = "";
		                if (fullPath != null) {
		                	int ch = fullPath.lastIndexOf('/');
		                	if (ch < 0) {
		                		ch = fullPath.lastIndexOf('\\');
		                	}
		                	if (ch >= 0) {
		                		path = fullPath.substring(ch + 1);
		                	}
		                	else {
		                		path = fullPath;
		                	}
		                }
		    	        notification = getNotificationBuilder()
		    					   .setContentText(path)
		    					   .setProgress((int)totalBytes, (int)currentBytes, false)
		    					   .build();
		    	        // Uses the same id that startForeground uses, so each update replaces the
		    	        // foreground notification in place.
		    	        notificationManager.notify(R.id.audio_download_notification, notification);
		        	}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
		        	// the results are used if this is the current cache
		        	// or if the item is part of the current cache
		        	if (current || cache.isLoaded(fromUri)) {
			            // A cancel only sets the status; unlike DOWNLOADED it sends no AudioCache
			            // broadcast of its own.
			            cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
			            
			            // A download for the current file always lowers the count. One for another
			            // file lowers it only if this service registered it as pending.
			            if (current || isPending(fromUri)) {
				            if (pendingDownloads != null) {
				                pendingDownloads.remove(fromUri);
				                if (pendingDownloads.isEmpty()) {
				                    pendingDownloads = null;
				                }
				            }

				            --activeDownloads;
				            if (activeDownloads <= 0) {
				        	    activeDownloads = 0;
				        	    saveCurrent();
				        	    stopForeground(true);
				            }
			            }
		        	}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
		        	// the results are used if this is the current cache
		        	// or if the item is part of the current cache
		        	if (current || cache.isLoaded(fromUri)) {
		        		// ERROR is re-broadcast with the URI and message when the downloader gave
		        		// a message, and as a file-less generic ERROR when it did not. The pending
		        		// and count bookkeeping then runs as for a cancel.
		        		cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				        
		        		final String errorMessage = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.ERROR_MESSAGE");
					    if (errorMessage != null && errorMessage.length() > 0) {
			        		// the error message is passed on with the file it is about
			        		broadcastErrorMessage(fromUri, errorMessage);
					    }
					    else {
			        		broadcastError();
			        	}
				        
				        if (current || isPending(fromUri)) {
				            if (pendingDownloads != null) {
				                pendingDownloads.remove(fromUri);
				                if (pendingDownloads.isEmpty()) {
				                    pendingDownloads = null;
				                }
				            }

			        	    --activeDownloads;
				            if (activeDownloads <= 0) {
				        	    activeDownloads = 0;
				        	    saveCurrent();
				        	    stopForeground(true);
				            }
				        }
		        	}
	        	}
	        }
	    }
	}

	
	
	
	
	// UPDATER RECEIVER (from AudioCacheUpdater)
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() { }
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // Result from AudioCacheUpdater carrying KEY and PATH. It fires any autoplay target,
	        // then broadcasts DOWNLOADED whether or not the key is pending; only a pending key
	        // also lowers the active count.
	        if ("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	            final String key = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.KEY");
	            if (key != null && key.length() > 0) {
	            	final String path = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.PATH");

	            	final boolean autoplay = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", false);
	            	if (autoplay) {
			            final PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY_INTENT");
			            if (pendingIntent != null) {
					        try {
					            pendingIntent.send();
					        } catch (PendingIntent.CanceledException ignored) {}
			            }
	        		}
	            	
	        		// remove this key from pending list
	        		if (isPending(key)) {
	        			pendingDownloads.remove(key);
	        			if (pendingDownloads.isEmpty()) {
	        				pendingDownloads = null;
	        			}

	        			broadcastDownloaded(key, path);
	        			
	        			--activeDownloads;
	        			if (activeDownloads <= 0) {
	        				activeDownloads = 0;
	        				saveCurrent();
	        				stopForeground(true);
	        			}
	        		}
	        		else {
	        			broadcastDownloaded(key, path);
	        		}
	            }
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	            // A cancelled update only clears the pending entry and lowers the count; no
	            // AudioCache broadcast is sent.
	            final String key = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.KEY");
	            if (key != null && key.length() > 0) {
	        		if (isPending(key)) {
	        			pendingDownloads.remove(key);
	        			if (pendingDownloads.isEmpty()) {
	        				pendingDownloads = null;
	        			}

	        			--activeDownloads;
	        			if (activeDownloads <= 0) {
	        				activeDownloads = 0;
	        				saveCurrent();
	        				stopForeground(true);
	        			}
	        		}
	            }
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	            // An updater error is handled like a cancel, with bookkeeping only.
	            final String key = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.KEY");
	            if (key != null && key.length() > 0) {
	        		if (isPending(key)) {
	        			pendingDownloads.remove(key);
	        			if (pendingDownloads.isEmpty()) {
	        				pendingDownloads = null;
	        			}

	        			--activeDownloads;
	        			if (activeDownloads <= 0) {
	        				activeDownloads = 0;
	        				saveCurrent();
	        				stopForeground(true);
	        			}
	        		}
	            }
	        }
	    }
	}

	// Listens to saver results (from AudioCacheSaver)
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() { }
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // Results are taken only for the file being saved; results naming any other file are
	        // dropped. SAVED updates lastSaveTime, re-broadcasts SAVED, re-allows saves of this
	        // name and starts any deferred load.
	        if ("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFilename)) {
	    	        // The save holds what there was when it started; later changes still count.
	    	        lastSaveTime = savingStartTime;
	    	        final Intent savedIntent = new Intent();
	    	        savedIntent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.SAVED");
	    	        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        savedIntent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
	    	        broadcastManager.sendBroadcast(savedIntent);
	        		savingFilename = "";
	        		if (pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFilename)) {
	        		// Cancel and error leave lastSaveTime alone, so hasChanged stays true and the
	        		// next saveCurrent tries again.
	        		broadcastCancelled(filename);
	        		savingFilename = "";
	        		if (pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFilename)) {
	        		broadcastError();
	        		savingFilename = "";
	        		if (pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        }
	    }
	}
	
	// Listens to loading results (from AudioCacheLoader)
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() { }
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	
	        	// Merge mode, started by mergeAndDelete. The loaded file's map absorbs the
	        	// selected map and becomes the selected map. The file itself is then deleted,
	        	// flagged not found and removed from the static table. Nothing happens when the
	        	// name is the current file or no map was registered for it.
	        	final boolean merge_and_delete = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.MERGE_AND_DELETE", false);
	        	if (merge_and_delete) {
	        		boolean successful = false;
		            if (filename != null && filename.length() > 0) {
    	                if (!filename.equals(currentFilename)) {
		            		final AudioCacheMap fileCache = getCache(filename);
		            		if (fileCache != null) {
	    	            		if (fileCache != null) {
	    	            			fileCache.deleteListener = deleteListener;
	    	            			fileCache.statusListener = cacheStatusListener;
		        	            	if (fileCache != cache && cache != null) {
		        	            		fileCache.mergeFrom(cache);
		        	            	}
	    	            			cache = fileCache;
	    	            			// Re-registered under the current name so later saves of the
	    	            			// current file write the merged map.
	    	            			putCache(currentFilename, cache);
	    	            		}

	    	            		// the merged cache file is deleted in the background
	    	            		final File audioFile = getFileStreamPath(filename);
	    	            		final String audioPath = audioFile.getAbsolutePath();
	    	            		if (audioFile.exists()) {
	        			    	    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
	        						    @Override
	        						    public void onResult(boolean deleted) { }
	        					    });
	        			    	    deleteTask.execute(audioPath);
	        			    	}
	    	            		// The flag stops a later mergeAndDelete of this name from starting
	    	            		// the loader again.
	    	            		markNotFound(AudioCacheService.this, filename);
		            			if (filename != null && filename.length() > 0 && cacheMaps != null) {
		            				// With its entry gone, a later selectCache of this name builds
		            				// a new map and loads from disk.
		            				cacheMaps.remove(filename);
		            			}
	    	            		successful = true;
	    	                }
		            	}
	        		}
	        		if (successful) {
	        	        // Marks the merged map as changed so the next saveCurrent writes it under
	        	        // the current name.
	        	        lastChangeTime = System.currentTimeMillis();
	        			broadcastLoaded(filename);
	        		}
	        	}
	        	else {
		        	// A normal load is accepted only for the current file. After selectFile has
		        	// moved on, a late LOADED for the previous name is ignored and loadingFilename
		        	// is left as it was.
		        	if (filename != null && filename.length() > 0) {
			        	if (filename.equals(currentFilename)) {
				        	// The map registered before loading began is picked up here and gets
				        	// its listeners back; a merge runs only if it differs from the
				        	// selected map.
				        	selectCache(filename, true);
	
				        	if (filename.equals(pendingFilename)) {
				        		pendingFilename = "";
				        	}
				            // Marks the loaded map as changed so the next saveCurrent writes it
				            // back.
				            lastChangeTime = System.currentTimeMillis();
				            broadcastLoaded(filename);
							loadingFilename = "";
			        	}
		        	}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	if (filename != null && filename.equals(loadingFilename)) {
	        		broadcastCancelled(filename);
	        		loadingFilename = "";
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	
	        	// In merge mode a missing file is only flagged so it is not requested again. In
	        	// normal mode a matching load reports a generic error, and the empty map
	        	// selectCache created stays selected.
	        	final boolean merge_and_delete = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.MERGE_AND_DELETE", false);
	        	if (merge_and_delete) {
	        		markNotFound(AudioCacheService.this, filename);
	        	}
	        	else {
		        	if (filename != null && filename.equals(loadingFilename)) {
		        		broadcastError();
		        		loadingFilename = "";
		        	}
	        	}
	        }
	        else if ("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	final String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        	// Merge-mode errors are dropped without the not-found flag, so a later
	        	// mergeAndDelete of the same name retries.
	        	final boolean merge_and_delete = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.MERGE_AND_DELETE", false);
	    		if (!merge_and_delete) {
		        	if (filename != null && filename.equals(loadingFilename)) {
		        		broadcastError();
		        		loadingFilename = "";
		        	}
	    		}
	        }
	    }
	}
	
	// methods relevant to pendingRequest
	public final void setStatus(final String key, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}
	public final void setDownloaded(final String key, final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}
	public final void setProgress(final String key, final int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	
	// broadcasts the result of deletions made by the AudioCacheMap
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Declared above the cache field, so it is already assigned when that field's initializer
		// hands it to the first map. A failed deletion becomes an ERROR broadcast for the key with
		// a localized message naming the path.
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			}
			else {
	        	broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// updates the lastChangeTime and broadcasts every status change;
	// if a status listener exists, it is notified of changes as well
	private PendingRequest.StatusListener cacheStatusListener = new PendingRequest.StatusListener() {
		// Setting lastChangeTime here is what makes hasChanged true after downloads. The status
		// goes out as the enum constant's name, so receivers can turn it back with valueOf.
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bravenix.religiopick.mp3.extra.STATUS", status.name());
			intent.putExtra("com.bravenix.religiopick.mp3.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	
	// the currently selected cache
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	
	// signals the file to delete in a background task
	public final boolean deleteCachedFile(final String key) {
		// Returns true whenever the key is cached and false when there is no map, the key is
		// empty, storage is unavailable or the key is not cached. An existing file is deleted in
		// the background and the entry is reset only if that deletion succeeds. A cached entry
		// whose file is already gone is reset at once, and one with an empty path is left as it
		// is.
		if (cache != null) {
			if (key != null && key.length() > 0) {
				if (CacheSettings.isStorageAvailable()) {
			        if (cache.isCached(key)) {
			        	String path = cache.getFilePath(key);
			        	if (path != null && path.length() > 0) {
			        		File file = new File(path);
			        		if (file.exists()) {
			        	    	final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			        				@Override
			        			    public void onResult(boolean deleted) {
			        					// Only a confirmed deletion resets the entry to READY and
			        					// not downloaded. A failed one leaves it untouched and
			        					// reports the path.
			        					if (deleted) {
					        	        	cache.setDownloaded(key, false);
					        	        	cache.setStatus(key, CacheItem.CacheState.READY);
					        	        	broadcastDeleted(key, path);
					        			}
					        			else {
					        	        	broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					        			}
			        				}
			        	    	});
			        	    	deleteTask.execute(path);
			        	    	// True here means the deletion was requested, not that it has
			        	    	// finished.
			        	    	return true;
			        		}
			        		else {
				        		cache.setDownloaded(key, false);
				        		cache.setStatus(key, CacheItem.CacheState.READY);
			        		}
			        	}
	
			            return true;
			        }
			    }
			}
		}
		return false;
	}
	
	/**
	 * Returns CacheItem.empty() instead of null once the map has been released in onDestroy.
	 */
	public final CacheItem getItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	public final boolean isLoaded(final String key) {
		if (cache != null) {
			return cache.isLoaded(key);
		}
		return false;
	}
	
	public final boolean isCached(final String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}
	
	/**
	 * Returns an empty string when no map is selected.
	 */
	public final String getFilePath(final String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}
	
	/**
	 * False for a null key or while no download is pending.
	 */
	final boolean isPending(final String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	
	/**
	 * The filename must not be null. Selecting the current name does nothing, since its load may
	 * still be running. On the first selection the map gathered so far is merged into the file's
	 * map if one is registered. Later switches save the outgoing map under its own name and select
	 * the new file without merging, and with no map selected the code goes straight to
	 * selectCache.
	 */
	public final void selectFile(final String filename) {
    	if (filename.length() > 0) {
	        if (cache != null) {
	        	if (filename.equals(currentFilename)) {
		        	// already loading/or previously loaded
		        	return;
	        	}
            	if (currentFilename == null || currentFilename.length() <= 0) {
            		selectCache(filename, true);
            		return;
            	}
            	// the existing cache is saved
            	putCache(currentFilename, cache);
            	saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
	}
	
	// downloads the given file to the files directory
	public final boolean download(final String fileUri) {
		final boolean autoplay = false;
		return startDownload(fileUri, false, autoplay, null);
	}
	
    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no map, the URI is empty or storage is unavailable.
     */
    public final boolean startDownload(final String fileUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    	// already being downloaded?
    	if (isPending(fileUri)) {
    		return true;
    	}
    	
    	final Notification notification = getNotificationBuilder()
    			                              .setContentText("")
				   						      .build();
        if (cache != null) {
	        if (fileUri != null && fileUri.length() > 0) {
	        	// already in cache? then there is no need to download
	        	if (!overwrite && cache.isCached(fileUri)) {
		        	String filePath = cache.getFilePath(fileUri);
		        	File file = new File(filePath);
		            if (file.exists()) {
		            	// already downloaded
		                cache.setStatus(fileUri, CacheItem.CacheState.READY);
		                
		                final Intent intent = new Intent();
		                intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		                intent.addCategory(Intent.CATEGORY_DEFAULT);
		                intent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", fileUri);
		                intent.putExtra("com.bravenix.religiopick.mp3.extra.TO_PATH", filePath);
				        broadcastManager.sendBroadcast(intent);
				        
			            return true;
		            }
	        	}
	        	
	        	if (CacheSettings.isStorageAvailable()) {
				    // Status, directory and path are set on the entry before the downloader
				    // starts, so the TO_PATH sent is the one stored in the map.
				    cache.setStatus(fileUri, CacheItem.CacheState.QUEUED);
					
				    File externalDirs = new File(cache.getDirectory());
				    // creates the directory if it doesn't already exist
				    externalDirs.mkdirs();
				    // creates full path based on the source URI
				    final String destPath = cache.generateFilePath(fileUri);
					cache.setFilePath(fileUri, destPath);
	
				    
				    final Intent intent = new Intent(this, FileDownloader.class);
				    // both must be defined
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", fileUri);
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.TO_PATH", cache.getFilePath(fileUri));
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.ACCEPT_HEADER", "audio/*");
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", autoplay);
				    // The current name is stamped on the request. If the user switches files
				    // before the result arrives, the receiver sees it as not current and routes
				    // the result to the updater.
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
				    intent.putExtra("com.bravenix.religiopick.mp3.extra.TIMESTAMP", System.currentTimeMillis());
				    
				    if (autoplayIntent != null) {
				        intent.putExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
				    }
				    
					intent.putExtra("com.bravenix.religiopick.mp3.extra.OVERWRITE", overwrite);
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.bravenix.religiopick.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			        // The count is raised and the service enters the foreground before the
			        // downloader starts. Each result that passes the current-or-pending check
			        // lowers it again.
			        ++activeDownloads;
			        startForeground(R.id.audio_download_notification, notification);
					startService(intent);
				    // Once pending, a second request for the same URI returns true at the top
				    // without starting another download.
				    addPending(fileUri);
	        		return true;
				}
			}
    	}
    	return false;
    }
    
    
	// cancels a queued or running download
	public final void cancelDownload(final String key) {
    	if (cache != null) {
	        if (key != null && key.length() > 0) {
	        	final CacheItem.CacheState status = cache.getStatus(key);
	        	if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
	                Intent intent = new Intent("com.bravenix.religiopick.mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	                intent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", key);
	                intent.putExtra("com.bravenix.religiopick.mp3.extra.TIMESTAMP", System.currentTimeMillis());
	                intent.putExtra("com.bravenix.religiopick.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
	                startService(intent);
			    }
	        }
	    }
    }

	/////////////////////////////////////////////////////////
	// BROADCAST RECEIVER AND SENDER
	
    LocalBroadcastManager broadcastManager;

    // Returns the binder which allows a client to communicate with the service.
    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind gets a new binder wrapping this service.
    	return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
    	// Obtain a shared instance of a broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // On Android O and later a channel is required before notifications show. This one has low
        // importance, no badge, lights or vibration, and is hidden on the lock screen.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
		                                      getString(R.string.audio_manager_notification_channel),
		                                      NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer does not attach a status listener, so it is attached here. An
        // EMPTY sentinel is replaced by a new map first.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
	    }
		cache.statusListener = cacheStatusListener;
		
        // Each receiver is registered only if not already present, with CATEGORY_DEFAULT and the
        // actions its onReceive handles.
        if (downloaderReceiver == null) {
		    final IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.bravenix.religiopick.mp3.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.bravenix.religiopick.mp3.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.bravenix.religiopick.mp3.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.bravenix.religiopick.mp3.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null) {
        		broadcastManager.registerReceiver(downloaderReceiver, filter);
        	}
        }
        if (saverReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null) {
	        	broadcastManager.registerReceiver(saverReceiver, filter);
        		// Save and load tracking start empty once their receivers are listening.
        		savingFilename = "";
	        }
        }
        if (loaderReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if (loaderReceiver != null) {
	        	broadcastManager.registerReceiver(loaderReceiver, filter);
        		loadingFilename = "";
	        }
        }
        if (updaterReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.SAVED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.CANCELLED");
	        filter.addAction("com.bravenix.religiopick.mp3.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	if (updaterReceiver != null) {
	        	broadcastManager.registerReceiver(updaterReceiver, filter);
	        }
        }
    }
    
	
    @Override
    public void onDestroy() {
    	// All receivers are unregistered before the final saveCurrent, so that save's result no
    	// longer reaches this service.
    	if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFilename = "";
    	}
    	if (loaderReceiver != null) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFilename = "";
    	}
    	if (updaterReceiver != null) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
    	
    	// save the current cache if it has changed
    	saveCurrent();
    	
    	// The map may still be reachable through the static table, so its listeners are detached
    	// and stop calling into this destroyed service.
    	if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
        }
        // After this, every public accessor returns its default value.
        cache = null;
    	
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
	// starts loading the given cache file in the background
    final void loadFile(final String filename) {
        // An empty name is ignored, and so is a name already being loaded. loadingFilename is
        // recorded before the loader starts, and a deferred load of the same name is cleared.
        if (filename != null && filename.length() > 0) {
	    	if (!filename.equals(loadingFilename)) {
		        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
				loadingFilename = filename;
	            startService(intent);

				if (filename.equals(pendingFilename)) {
			        pendingFilename = "";
				}
	    	}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The intent must not be null and must carry an action. START_NOT_STICKY means the system
    	// does not recreate the service for this start after killing it.
    	final String action = intent.getAction();
		if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.START")) {
			
		}
		else if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.SAVE_CACHE")) {
			// if filename is blank, then current
	        String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        // With no name given, the current file is used; with neither, the save is dropped by
	        // startSave.
	        if (filename == null || filename.length() == 0) {
	        	if (currentFilename != null && currentFilename.length() > 0) {
	        		filename = currentFilename;
	        	}
	        }
	        
	        // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; otherwise it
	        // always runs.
	        boolean saveIfChangedOnly = intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.ONLY_IF_CHANGED", false);
	        if (!saveIfChangedOnly || hasChanged()) {
	        	saveCache(filename);
	        }
		}
		else if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.LOAD_CACHE")) {
	        String filename = intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FILENAME");
	        if (filename == null || filename.length() == 0) {
	        	if (currentFilename != null && currentFilename.length() > 0) {
	        		filename = currentFilename;
	        	}
	        }
			loadFile(filename);
		}
		else if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.DOWNLOAD")) {
			// The autoplay PendingIntent may be null, in which case only the AUTOPLAY flag is
			// passed on.
			startDownload(intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI"),
				          intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.OVERWRITE", false),
				          intent.getBooleanExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY", false),
				          intent.getParcelableExtra("com.bravenix.religiopick.mp3.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.bravenix.religiopick.mp3.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.bravenix.religiopick.mp3.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}
    
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
	
	// signals an unknown error
	// only to be used as a last resort for messaging errors not related
	// to a particular file
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// broadcasts an error with a message for the given file
	final void broadcastErrorMessage(final String filename, final String errorMessage) {
		// Shares the ERROR action with broadcastError. Receivers tell the two apart by a non-empty
		// FILE and the ERROR_MESSAGE extra. Callers pass a download key here.
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// signals that loading or saving a cache file was cancelled
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	// signals the cache file has been loaded
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	// signals that the file was found and deleted
	final void broadcastDeleted(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", key);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	// signals that the file was downloaded
	final void broadcastDownloaded(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.bravenix.religiopick.mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.FROM_URI", key);
		intent.putExtra("com.bravenix.religiopick.mp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename must not be null. Nothing happens when the file is flagged not found or is the
	 * current file. Otherwise the loader is started in merge mode and the loader receiver handles
	 * the result. loadingFilename is not set, so this load neither blocks nor is blocked by
	 * loadFile.
	 */
	public final void mergeAndDelete(final String filename) {
		// loads the given cache file to merge it into the current cache and delete it,
		// unless it was already marked as not found
		if (filename.length() > 0) {
			boolean was_not_found = false;
    		if (filename != null && filename.length() > 0) {
		        final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		        if (preferences != null) {
		            was_not_found = preferences.getBoolean("notfound_" + filename, false);
		        }
    		}
	    	if (!was_not_found) {
		    	if (!filename.equals(currentFilename)) {
		    		final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		    		intent.putExtra("com.bravenix.religiopick.mp3.extra.FILENAME", filename);
		    		intent.putExtra("com.bravenix.religiopick.mp3.extra.MERGE_AND_DELETE", true);
		    		startService(intent);
		    	}
	    	}
		}
	}
}
