package com.mivorio.dev601399.app666070;

/**
 * One entry of the audio cache index: whether the track's file is in the cache, where it lies,
 * where it comes from, and the track's cache or playing status.
 */
public class CacheItem {

    /**
     * Cache states (NONE to ERROR) and playing states (PLAYING to PAUSED) of a track.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * Full local path of the cached file, or "" while none was recorded.
     */
    public String filePath = "";
    public Status status = Status.NONE;
    String fromUrl = "";
    int volume;

    /**
     * A new item that is in no map: no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = this.downloaded;
        item.filePath = this.filePath;
        item.status = this.status;
        item.fromUrl = this.fromUrl;
        item.volume = this.volume;
        return item;
    }
}
