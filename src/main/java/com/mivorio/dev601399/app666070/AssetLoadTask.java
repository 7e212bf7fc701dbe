/*
 * Reads an audio asset's tags on a background thread and hands them to a TrackInfoListener on the
 * main thread. The descriptor is always closed before the tags are read, and an unreadable asset
 * delivers null.
 */
package com.mivorio.dev601399.app666070;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged in the app's assets, then closes its descriptor.
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetLoadTask(MetadataTask.Listener listener) {
        this(forward(listener));
    }

    public AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's own offset and length are read, since an asset descriptor can point
            // into a larger shared file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (RuntimeException e) {
            // not an audio file the retriever can read
            e.printStackTrace();
            // Released only here; the success path hands the retriever to readTags instead.
            release(retriever);
            return null;
        } finally {
            try {
                // The finally block also runs after the early return, so both paths close the
                // descriptor.
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Receives null when the retriever rejected the asset.
        listener.onTrackInfo(trackInfo);
    }
}
