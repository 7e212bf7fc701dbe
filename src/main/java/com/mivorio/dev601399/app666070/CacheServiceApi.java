package com.mivorio.dev601399.app666070;

/**
 * The audio cache as its users see it.
 */
public interface CacheServiceApi {

    /**
     * Told of every status set on an entry of the cache index, keyed by the track's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
