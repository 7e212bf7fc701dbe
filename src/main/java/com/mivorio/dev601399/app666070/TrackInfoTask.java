package com.mivorio.dev601399.app666070;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL (the retriever fetches what it needs of the file).
 */
public class TrackInfoTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public TrackInfoTask(MetadataTask.Listener listener) {
        this(forward(listener));
    }

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // the file could not be reached or is not audio
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
