/*
 * Runs playlist loading, expansion and saving as queued background work driven by intents, and
 * reports outcomes to local broadcast receivers. Work intents reach onHandleIntent one at a time
 * on a single worker thread. A cancel intent is acted on at once in onStartCommand, which sets a
 * flag and cancels the current loader or expander. The latest loaded or expanded playlist is held
 * in a static field that expand and save read and that receivers fetch through getPlaylist after a
 * broadcast. Progress is kept in a volatile status field and copied into shared preferences, so
 * other components can query it through the static status helpers without binding to the service.
 */
package com.mivorio.dev601399.app666070;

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
 * {@linkplain IntentService} that loads, expands and saves playlists.
 * <p>
 * Callers communicate with this service using {@linkplain Intent}s whose
 * "action" fields are one of: 
 * <p>- {@link #ACTION_LOAD}
 * <br>- {@link #ACTION_EXPAND}
 * <br>- {@link #ACTION_SAVE}
 * <br>- {@link #ACTION_CANCEL}
 * 
 */
public class Audio210298_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names below all begin with this prefix; the extra keys use a
	 * different prefix and do not.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.action.CANCEL";

	/**
	 * LOADED carries the filename and playlist id, NOT_LOADED the status name and filename,
	 * EXPANDED the new id, SAVED the filename, and ERROR the status name plus whichever of
	 * filename and id are non-null.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app666070.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev601399.app666070.Audio210298.PlaylistManager";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives one service instance: the service stops itself when its
	 * queue empties, and a later intent may run in a new instance that still sees this value.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only on the main thread and read by the worker; once set it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelRequested;

	public Audio210298_PlaylistManager() {
		// The name passed to the superclass labels the worker thread.
		super("Audio210298_PlaylistManager");
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is left uncancelled so the write can finish. The
		// expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent instead of
			// waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
		    	cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	stopSelf();
			}
		}
		// The superclass still queues every intent, including a cancel, which onHandleIntent then
		// passes over.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
		    	// load.
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename ends the load at once with ERROR_LOADING and an error
				// broadcast.
				if (
		    			(filename == null) || 
		    			("".equals(filename))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
			    	// A cancel seen here turns the result into CANCELLED_LOADING even if a
			    	// playlist was read, although loadPlaylist has by then already passed it to
			    	// AudioService.onPlaylistLoaded.
			    	if ((!cancelRequested) && 
			    			((loader == null || !loader.isCancelled()) && 
			    					(expander == null || !expander.isCancelled()))) {
				    	if (result != null) {
					    	if (result != null) {
					    		// Broadcast a "PLAYLIST_LOADED" intent, so that any BroadcastReceivers that
					    		// may be waiting are informed that the
					    		// playlist has been successfully loaded.
					    		Intent broadcast = new Intent();
					    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Replaced before sendBroadcast is called, so receivers
					    		// calling getPlaylist() get the new playlist.
					    		currentPlaylist = result;
					    		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_FILENAME, filename);
					    		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
					    		broadcastManager.sendBroadcast(broadcast);
					    	}
				    	}					    		
				    	else {
				    		// Broadcast a "PLAYLIST_NOT_LOADED" intent, so that any BroadcastReceivers that
				    		// may be waiting are informed that the
				    		// playlist has 
				    		// NOT been successfully loaded.
				    		Intent broadcast = new Intent();
				    		// The status tells receivers why nothing loaded, as set in
				    		// loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
				    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_STATUS, status.name());
				    		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_FILENAME, filename);
				    		broadcastManager.sendBroadcast(broadcast);
				    	}
					}
			    	else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			    	}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Takes one snapshot of the shared field, so a setPlaylist call made during
		    	// expansion does not change the source.
		    	final Playlist sourcePlaylist = currentPlaylist;
		    	if (sourcePlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
		    	final Playlist expandedPlaylist;
		    	final String sourceId = sourcePlaylist.id;
		    	// Array resource IDs for file names, titles, descriptions and track types; each is
		    	// 0 when its extra is absent.
		    	final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving needs a filename other than "" and the flag set to true. A null filename
		    	// still reads the flag, and savePlaylist then reports ERROR_SAVING.
		    	final boolean save = (("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
		    	if (cancelRequested) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, sourcePlaylist.id);
		    		return;
		    	}
		    	else if (sourcePlaylist != null) {
				    Resources r = getResources();
				    if (r != null) {
				    	// Stored in the field so that onStartCommand and onDestroy can cancel it
				    	// while expand() runs on this thread.
				    	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				    	if (expander != null) {
					    	String[] files = r.getStringArray(resIdFiles);
					    	String[] titles = r.getStringArray(resIdTitles);
					    	String[] descriptions = r.getStringArray(resIdDescriptions);
					    	String[] trackTypes = r.getStringArray(resIdTrackTypes);
					    	// Copies the source playlist's metadata onto the expander so the
					    	// expanded playlist keeps it.
					    	expander.author = sourcePlaylist.author;
					    	expander.description = sourcePlaylist.description;
					    	expander.artwork = sourcePlaylist.artwork;
					    	expander.link = sourcePlaylist.link;
					    	expander.folder = sourcePlaylist.folder;
					    	// setLocalResources returns the expander for chaining, and expand()
					    	// blocks this worker thread until it finishes or is cancelled.
					    	expandedPlaylist = expander.setLocalResources(files, titles, descriptions, trackTypes).expand();
				    	}
				    	else {
				    		expandedPlaylist = null;
				    	}
				    } else {
				    	expandedPlaylist = null;
				    }
		    	}
				else {
					expandedPlaylist = null;
				}
		    	// Cancellation is checked before the result, so a cancelled run reports
		    	// CANCELLED_EXPANDING with the source id even when expand() returned a playlist.
		    	if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, sourceId);
		    	}
		    	else if (expandedPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		        	// Receives the expanded playlist, as the load path hands on the loaded one.
		        	AudioService.onPlaylistExpanded(expandedPlaylist);
			    	if (expandedPlaylist != null) {
			    		// Broadcast a "PLAYLIST_EXPANDED" intent, so that any BroadcastReceivers that
			    		// may be waiting are informed that the
			    		// source playlist has been successfully expanded.
			    		Intent broadcast = new Intent();
			    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Replaced before sendBroadcast so receivers calling getPlaylist() get the
			    		// expanded playlist.
			    		currentPlaylist = expandedPlaylist;
			    		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		broadcastManager.sendBroadcast(broadcast);
			    	}
		    		// Save after expanding, but only if a filename has been specified, and 
			    	// EXTRA_SAVE_AFTER_EXPANDING has been set to "true"
		    		if (save) {
		    			// savePlaylist moves the status on to SAVING and then SAVED or
		    			// ERROR_SAVING, so EXPANDED is overwritten and a second broadcast follows
		    			// this one.
		    			savePlaylist(expandedPlaylist, filename);
		    		}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If none is loaded, or the filename is null
				// or empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled through onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load finished, was not cancelled and is fresh enough.
	 * Otherwise it returns null, with the status set to NOT_FOUND, STALE or ERROR_LOADING, or left
	 * unchanged after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Load the playlist
	            final long now = System.currentTimeMillis();
		    	// now is read before loading so the time spent reading the file is not counted in
		    	// the playlist's age.
		    	this.loader.load(this, filename);
		    	// On cancel this returns null and leaves the status as the caller set it; on error
		    	// it returns null with ERROR_LOADING.
		    	if (this.loader.isCancelled() || this.loader.hasFailed()) {
		    		if (this.loader.hasFailed()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    	}
		    	else {
		    		// Is the loaded playlist too old?
		    		boolean tooOld = false;
		    		final long age = now - this.loader.timestamp;
		    		// With the default max age of 86,400,000 and a file stamped 90,000,000 ms
		    		// before now, age exceeds the limit and the status becomes STALE. A negative
		    		// age means a timestamp in the future. A max age of 0 or less skips the check
		    		// entirely.
		    		if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs))){
		    			// Too old (or the system clock is off).
		    			tooOld = true;
			    		setStatus(PlaylistStatus.STALE);
		    		}
		    		if (!tooOld) {
				    	p = this.loader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the manager stores the playlist or
						// broadcasts it.
						AudioService.onPlaylistLoaded(p);
		    		}
		    	}
			}
	        catch (FileNotFoundException fnfex) {
	        	// FileNotFoundException is an IOException, so it must be caught first to report
	        	// NOT_FOUND rather than ERROR_LOADING.
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ioex) {
	        	ioex.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return p;
    }
	
	/**
	 * Every path ends either in SAVED plus a saved broadcast or in ERROR_SAVING plus an error
	 * broadcast; the early return skips the error tail only on success.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Wrap the playlist in a loader so it can be written out
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
	 * broadcast read the field.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		final SharedPreferences statusSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusSettings != null) {
			final SharedPreferences.Editor statusEditor = statusSettings.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so getStatus called from
				// elsewhere sees the new value as soon as this returns.
				statusEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusSettings != null && statusSettings.contains("STATUS")) {
	        String statusValue = statusSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(statusValue);
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted value, which stays in place across process restarts, so a process killed
	 * mid-load still reports LOADING until a later setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an {@link Intent} instance to load the playlist from the specified file.
	 * 
	 * @return the new {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // however old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio210298_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		// Broadcast a "PLAYLIST_SAVED" intent, so that any BroadcastReceivers that
		// may be waiting are informed that the
		// playlist has been successfully saved.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast a "ERROR" intent, so that any BroadcastReceivers that
		// may be waiting are informed that the
		// playlist has not been loaded, saved, or expanded due to an error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name as it stands at the time of the call, which is why callers
		// update the status first.
		broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio210298_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the prefix shared by the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
