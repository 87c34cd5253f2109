/*
 * Declares per-key audio cache operations: reading and writing each key's seek position, status,
 * cached flag and file path, resolving cache file names, paths and URIs, and registering a
 * listener for status changes.
 */
package org.velreria.app08;

/**
 * Cache handler for audios
 */
public interface AudioCache {

    CacheItem get(String key);

    boolean containsKey(String key);

    int getSeek(String key);

    boolean isCached(String key);

    String getCacheFolder();

    String getCacheFile(String key);

    String getNearestFilePath(String nearestRef);

    String getCacheFileUri(String ref);

    String getCacheFilePath(String ref);

    String getUniqueCacheFilename(String ref);

    void setCacheFile(String key, String filepath);

    void setIsCached(String key, boolean isCached);

    CacheItem.Status getStatus(String key);

    void setStatus(String key, CacheItem.Status status);

    /**
     * Sets the seek position and the status together in one call instead of separate setSeek and
     * setStatus calls.
     */
    void setSeekAndStatus(String key, int seek, CacheItem.Status status);

    void setSeek(String key, int seek);

    void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener);

    /**
     * Callback passed to setOnStatusChangeListener; it receives the affected key and its new
     * status.
     */
    interface OnStatusChangeListener {
        void onStatusChange(String key, CacheItem.Status status);
    }
}
