package com.mivorio.dev601399.app666070;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files directory, registers the map with
 * {@link AudioCacheService#registerCacheMap} and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev601399.app666070.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev601399.app666070.extra.MERGE_AND_DELETE";

    static final String ACTION_LOADED = "com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_CANCELLED = "com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.CANCELLED";
    static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR = "com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // A load still running when the service is stopped is not registered.
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR with the FILENAME and, for a merge,
     * MERGE_AND_DELETE of the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            if (cancelled) {
                result = ACTION_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = ACTION_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = ACTION_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = ACTION_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the cache index file of that name into a new map without listeners.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (FileInputStream in = file.openRead()) {
            map.read(in);
        }
        return map;
    }
}
