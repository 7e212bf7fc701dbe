package com.mivorio.dev601399.app666070;

/**
 * Told on the main thread what a tag-reading task found.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
