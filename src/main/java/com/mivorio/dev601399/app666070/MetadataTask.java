package com.mivorio.dev601399.app666070;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background (a stream's server status, a
 * file's tags) and report it on the main thread; cancel(true) drops the report.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told the tags of a file; each is null when it could not be read.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Passes a tag-reading task's result on to a Listener, with all tags null when there is none.
     */
    static TrackInfoListener forward(final Listener listener) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo();
                listener.onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
            }
        };
    }

    /**
     * Reads the tags of the source the retriever has been given, then releases it.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
