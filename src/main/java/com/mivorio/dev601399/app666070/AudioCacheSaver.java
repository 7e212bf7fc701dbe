package com.mivorio.dev601399.app666070;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with {@link AudioCacheService#registerCacheMap} under FILENAME to the
 * cache index file of that name in the app's files directory, and broadcasts the outcome. Runs
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev601399.app666070.extra.FILENAME";

    static final String ACTION_SAVED = "com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    // A save not yet written when the service is stopped is not written.
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Broadcasts SAVED, CANCELLED or ERROR (also when no map is registered) with the FILENAME.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = ACTION_ERROR;
        if (cancelled) {
            result = ACTION_CANCELLED;
        } else if (map != null) {
            try {
                save(this, filename, map);
                result = ACTION_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Replaces the cache index file of that name with the map's entries; a failed write leaves the
     * old file as it was.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            map.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The foreground notification of the services that write cache index files, in
     * AudioCacheService's "audio_cache" channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
