/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves a playlist to a file, handling one request at a time on its
 * worker thread. Each step sets a PlaylistStatus that is written to private shared preferences, so
 * other components can read it through the static query helpers even when no instance is running.
 * Results go out as local broadcasts, and a loaded or expanded playlist is kept in a static field
 * that callers read with getPlaylist. A cancel intent is caught in onStartCommand before it is
 * queued, so it can flag the loader or expander that onHandleIntent is currently driving.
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

public class Audio192540_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix hands it out.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev601399.app666070.Audio192540.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String PREFS_NAME = "com.mivorio.dev601399.app666070.Audio192540.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * EXTRA_FILENAME is used both in request intents and in outgoing broadcasts, while
	 * EXTRA_STATUS and EXTRA_PLAYLIST_ID appear only in broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app666070.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Shared by every instance and the package; the EXPAND and SAVE requests read it, and
     * broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist playlist = null;
    static void setPlaylist(Playlist playlist) {
		Audio192540_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() { return playlist; }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audio192540_PlaylistManager() {
		super("Audio192540_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they all rely on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress can finish;
		// otherwise a loader still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isStarting() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Cancel is handled here instead of in onHandleIntent so that a running
		// load or expansion can be aborted
		// The cancel intent still goes to super.onStartCommand and is queued, but onHandleIntent
		// matches no action for it. cancelled is never reset, so later intents handled by this
		// instance also see it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
            	// Set flag so that loading is aborted
            	loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            if (expander != null)
            	// Set flag so that expanding is aborted
            	expander.cancel();
            // Stop service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is persisted before the filename is checked, so getStatus reports it
	        	// while the file is read.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A missing extra falls back to one day; createLoadIntent passes 0, which
	        	// loadPlaylist treats as no age limit.
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	Playlist loadedPlaylist = null;
	        	if (filename != null && !"".equals(filename)) {
	        		loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	        		// expander may still hold one from an earlier EXPAND handled by this instance,
	        		// so a cancelled earlier expansion also ends this load.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	// Null here means stale, not found or failed, and the status set by loadPlaylist
	        	// tells these apart in the NOT_LOADED broadcast.
	        	if (loadedPlaylist != null) {
        			// If the playlist was loaded successfully and it is not stale, then
        			// set playlist and broadcast it to activities that may be listening
	        		broadcastLoaded(filename, loadedPlaylist);
	        	} else {
	        		broadcastNotLoaded(filename);
        		}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// The static field is read once, so the later steps work on the same object even
	        	// if setPlaylist replaces it meanwhile.
	        	Playlist currentPlaylist = playlist;
	        	if (currentPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = currentPlaylist.id;
	        	// Each resource id defaults to 0 when its extra is absent.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this test, but savePlaylist then rejects it and reports
	        	// ERROR_SAVING.
	        	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	Playlist newPlaylist;
		        Resources resources = null;
		        // Only a cancel that arrived before this point is caught here; no expander exists
		        // yet for it to flag.
		        if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
	        		return;
		        } else if ((resources = getResources()) == null
		        		|| (expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) == null) {
		        	newPlaylist = null;
		        } else {
		        	String[] files = resources.getStringArray(filesResId);
		        	String[] titles = resources.getStringArray(titlesResId);
		        	String[] descriptions = resources.getStringArray(descriptionsResId);
		        	String[] trackTypes = resources.getStringArray(trackTypesResId);
		        	// Metadata is carried over from the current playlist; only the track lists
		        	// come from the resources.
		        	expander.author = currentPlaylist.author;
		        	expander.artwork = currentPlaylist.artwork;
		        	expander.description = currentPlaylist.description;
		        	expander.link = currentPlaylist.link;
		        	expander.folder = currentPlaylist.folder;
		        	newPlaylist = expander.setLocalResources(files, titles, descriptions, trackTypes).expand();
		        }
		        // A cancel can arrive during the expansion. Checking afterwards keeps a
		        // cancelled expansion from being published, even if expand returned a playlist.
		        if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
		        }
	        	if (newPlaylist != null) {
	        		// If playlist is not null (success) -- same as above, set playlist and broadcast it to 
	        		// activities that may be listening
	        		setStatus(PlaylistStatus.EXPANDED);
		        	// Receives the expanded playlist, as the load path hands on the loaded one.
		        	AudioService.onPlaylistExpanded(newPlaylist);
	        		broadcastExpanded(newPlaylist);
	        		// The save runs after the expanded broadcast, so listeners hear of the
	        		// expansion before SAVED or the save error.
	        		if (saveAfterExpanding) {
	        			savePlaylist(newPlaylist, filename);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever the static field holds; a null playlist or a null or empty
	        	// filename ends in ERROR_SAVING.
	        	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
	        }
		}
    }

	/**
	 * Loads the file, then keeps the result only if it is young enough. Example: a timestamp ten
	 * hours old with the one-day default gives an age of 36,000,000, which is at most 86,400,000,
	 * so the status is FRESH; a timestamp in the future gives a negative age and counts as STALE
	 * unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader that has not failed sets no status here, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return loadedPlaylist;
	}

	/**
	 * Returns true only after SAVED is set and broadcast; null input, an empty filename or an
	 * IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private boolean savePlaylist(Playlist expandedPlaylist, String filename) {
		if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes this save loader the one that cancel and onDestroy
			// flag; onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(expandedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return false;
	}
	
	/**
	 * The field and the preference change together; commit writes synchronously, so the value can
	 * be read from preferences once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	  	if (preferences != null) {
  	  		SharedPreferences.Editor editor = preferences.edit();
  		    if (editor != null) {
	  		    editor.putString(key, status.name());
	  		    editor.commit();
  		    }
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; the stored string is always a constant name,
	 * because saveStatus writes it with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains(PREF_STATUS))
	    	status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
	    return status;
	}
	
	/**
	 * The helpers below read the persisted status, so they report the last value written, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 means a load started with this intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio192540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        // Each broadcast action is BROADCAST_PREFIX plus a fixed suffix, with CATEGORY_DEFAULT
        // added.
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        // The status at send time, for example CANCELLED_LOADING or ERROR_SAVING, tells receivers
        // which failure this single ERROR action stands for.
        intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT); 
	        // The static field is set before sending, so a receiver that calls getPlaylist when
	        // the broadcast arrives gets the new playlist.
	        playlist = newPlaylist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT); 
	        // As in broadcastExpanded, the static playlist is replaced before receivers are
	        // notified.
	        playlist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

    private void broadcastNotLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Lets code outside the class build or match action names with the same prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

}
