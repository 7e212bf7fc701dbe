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
 * Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio361933_PlaylistManager extends IntentService {
    /**
     * An intent action that tells this service to load a playlist from the specified file name.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * An intent action that tells this service to expand the currently loaded playlist using the specified string array resources.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An intent action that tells this service to save the currently loaded playlist to the specified file name.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * An intent action that tells this service to cancel loading or expanding the currently loaded playlist.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The name used to register for broadcasts when this service loads the playlist or encounters an error.
     */
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The prefix placed in front of action names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev601399.app666070.Audio361933.PlaylistManager.";
    }

    /**
     * Extra keys use a different prefix from getActionPrefix, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app666070.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app666070.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app666070.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of the shared preferences that hold the status of the manager.
     */
    private static final String PREFS_NAME = "com.mivorio.dev601399.app666070.Audio361933.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The currently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist loader that handles saving/loading the playlist to disk.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The playlist expander that builds the expanded playlist from local resources.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Broadcaster used to communicate with other activities.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The current status of the service. Saved in shared preferences so other services and activities can tell what the manager is doing.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Tracks when the playlist loading or expanding has been cancelled. Need this because it may be some time before we can stop one of these tasks.
     */
    private volatile boolean cancelled;

    /**
     * Sets the playlist held by this manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared across service instances and outlives this one.
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist loaded by this manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio361933_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent; intents are handled one at a time in
        // arrival order.
        super("Audio361933_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper below relies on this being set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel storing or expanding on the playlist manager
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isStarting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if we are cancelling the loading or expanding
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags are set while
            // the worker thread may still be busy with an earlier load or expansion. The cancelled
            // flag is never cleared for the life of this instance.
            if (ACTION_CANCEL.equals(action)) {
                // Tell the loader to cancel
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping also triggers onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }

        // Execute the above logic first
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called for each intent sent to this service with {@link Context#startService}.
     *
     * @param intent An intent containing some extra data specifying the use of this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Attempt to load the playlist from disk
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day) when the extra is
                // absent; createLoadIntent always sends 0, which turns the staleness check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Check a filename was provided
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename goes straight from LOADING to ERROR_LOADING. A null
                    // filename is left out of the broadcast, while an empty one is sent as is.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    onError(filename, null);
                    return;
                }

                // Load the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Did we cancel the load?
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    onError(filename, null);
                } else {
                    // Hand the playlist back, or an error
                    if (playlist != null) {
                        onLoaded(filename, playlist);
                    } else {
                        onNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Attempt to expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static field once so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through this expansion.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }

                // Check a playlist is already loaded
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    onError(null, null);
                    return;
                }

                // Read the resources to expand the playlist with
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saving is still attempted and savePlaylist
                // then reports ERROR_SAVING after EXPANDED was already broadcast.
                boolean saveOnExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Did we cancel the expansion?
                Playlist result = null;
                // This only catches a cancel that arrived before expansion started; a cancel
                // during expansion is seen through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    onError(null, playlist.id);
                    return;
                } else {
                    // Expand the playlist
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is created for each expansion so that cancel and
                            // onDestroy act on the latest one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.link = playlist.link;
                                expander.folder = playlist.folder;
                                result = expander.setLocalResources(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    onError(null, playlistId);
                } else {
                    // Notify any receivers that we expanded
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);
                        onExpanded(result);

                        // Should we save the expanded list back to disk?
                        if (saveOnExpanding) {
                            // Saving happens after the EXPANDED broadcast, so listeners see the
                            // status move on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        onError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Attempt to save the playlist to disk
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Loads the playlist from disk using the specified filename, updating the status of the manager.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        storage = new Playlist.PlaylistLoader();

        Playlist result = null;
        if (storage != null) {
            try {
                // Taken before the load so that the time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Is the file older than our max age?
                    long fileAge = now - storage.timestamp;
                    // A max age of zero or less skips the check. A negative age means the file's
                    // timestamp is ahead of the clock and is treated as stale. For example, with
                    // the one-day default, a file saved 25 hours earlier has an age of 90,000,000
                    // ms and is stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only built when it is fresh; a stale file leaves the
                        // result null, so the caller sends NOT_LOADED with status STALE.
                        result = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or it could never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Stores the playlist to disk using the specified filename, notifying interested activities and services.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error broadcast
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader, so a cancel during the save sets the state on this one.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    onSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        onError(filename, null);
    }

    /**
     * Updates the status of the manager and saves the value to shared preferences.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        // Every status change is persisted so that other components can read it through
        // readStatus. Because the value persists, a LOADING or EXPANDING written before the
        // process ended remains until the next change.
        saveStatus(KEY_STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                // Stored by enum name; readStatus parses it with valueOf, so renaming a
                // PlaylistStatus constant breaks reading values that are already stored.
                edit.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the next step runs.
                edit.commit();
            }
        }
    }

    /**
     * Called once the loader has loaded the new playlist.
     * Broadcasts an intent with a reference to the newly loaded playlist.
     */
    private void onLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Notify the service and any activities/receivers
            Intent i = new Intent();
            i.setAction(BROADCAST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep a reference to the new playlist
            currentPlaylist = playlist;
            // The playlist itself is handed over through currentPlaylist, which is set before the
            // broadcast; the intent carries only the filename and the id.
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Called once the loader starts looking for the new playlist, but stops before completing the load.
     * Broadcasts an intent with the status of the operation and filename.
     */
    private void onNotLoaded(String filename) {
        // Notify the service and any activities/receivers
        Intent i = new Intent();
        i.setAction(BROADCAST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Called once the expander has expanded the playlist.
     * Broadcasts an intent with a reference to the newly loaded playlist.
     */
    private void onExpanded(Playlist playlist) {
        if (playlist != null) {
            // Notify the service and any activities/receivers
            Intent i = new Intent();
            i.setAction(BROADCAST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Keep a reference to the new playlist
            currentPlaylist = playlist;
            // As with loading, the expanded playlist goes through currentPlaylist and the intent
            // carries only its id.
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Called once the loader has saved the current playlist to disk.
     * Broadcasts an intent with the filename.
     */
    private void onSaved(String filename) {
        // Notify the service and any activities/receivers
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Called on any error.
     */
    private void onError(String filename, String playlistId) {
        // Notify the service and any activities/receivers
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // All failures share one broadcast; the status tells receivers which operation failed and
        // why.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    //region Status
    /**
     * Returns the last read status of the playlist manager from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            result = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Checks if the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Checks if the playlist manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Creates and returns an intent for loading the playlist with the specified filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio361933_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a file of any age is loaded.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }
    //endregion
}
