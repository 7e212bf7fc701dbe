package com.mivorio.dev601399.app666070;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file other than the one AudioCacheService holds in
 * memory, and saves that file. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev601399.app666070.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev601399.app666070.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev601399.app666070.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev601399.app666070.extra.PATH";

    static final String ACTION_SAVED = "com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    // An update not yet written when the service is stopped is not written.
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in its
     * registered map if there is one, else in the file itself (a new one if it is missing). The
     * SAVED, CANCELLED or ERROR broadcast carries all of the request's extras, AUTOPLAY and
     * AUTOPLAY_INTENT among them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = ACTION_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setLocalPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setHasFile(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = ACTION_CANCELLED;
            } else {
                AudioCacheSaver.save(this, filename, map);
                result = ACTION_SAVED;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
