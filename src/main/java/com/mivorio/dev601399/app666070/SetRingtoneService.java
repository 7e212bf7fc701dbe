/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from extras, writes the audio into the public Ringtones, Notifications
 * or Alarms folder, registers it in the media store and makes it the default for that type. From
 * Android Q the file is created as a media store entry and written through its output stream; on
 * older versions the file is written directly and then indexed. The outcome is reported with a
 * local broadcast, so receivers must register through LocalBroadcastManager.
 */
package com.mivorio.dev601399.app666070;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Copies a track to external storage and sets it as the ringtone, notification or alarm sound,
 * then broadcasts RINGTONE_SET, or ERROR when it could not (a live stream can't be a sound).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev601399.app666070.SetRingtoneService.";
    /**
     * The AudioItem to set.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /**
     * The playlist's asset folder, in which an asset track's uri is found.
     */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item or a live stream skips the copy and leads straight to the ERROR
        // broadcast.
        if (item != null && !item.type.isLiveStream()) {
            try {
                setSound(item, folder, type);
                set = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Ringtone and notification have their own folders; every other type value, not only
        // TYPE_ALARM, lands in the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            fileName = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        // A name whose extension is not recognised yields null, so the entry is then labelled
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For types 1, 2 and 4, exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // shared storage is written through the media store
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // try-with-resources closes the media store stream after copyTrack, because copyTrack
            // leaves the output open.
            try (OutputStream out = resolver.openOutputStream(sound)) {
                copyTrack(item, folder, out);
            }
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copyTrack(item, folder, out);
            }
            // On these versions the entry is tied to the file through its absolute path, which is
            // also the key the delete below matches.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // an earlier copy of the same file leaves its entry behind
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            sound = resolver.insert(collection, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        // Both branches reach this point with the new entry's content uri, which becomes the
        // system default for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * Copies an asset track (found in the playlist's folder) or a remote file into the stream.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // An asset track is opened relative to the folder when one is given: folder "audio" and
        // uri "ep1.mp3" open "audio/ep1.mp3". A null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = HttpFetcher.openConnection(item.uri, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The input is closed and the connection dropped even when a read or write fails, and
            // the exception still reaches setSound.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
