package org.velreria.app08;

/**
 * One entry of an AudioCacheMap: the cache file name of a downloaded audio, whether that copy is
 * there, the entry's status and a resume position. The map changes entries only under its lock and
 * hands out copies.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** File name only; the folder is the map's cache folder. "" when there is none. */
    String cacheFile = "";
    boolean isCached;
    Status status = Status.NONE;
    /** Resume position in ms, negative when there is none. */
    int seek = -1;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        cacheFile = other.cacheFile;
        isCached = other.isCached;
        status = other.status;
        seek = other.seek;
    }

    /**
     * The shared entry for "no map": nothing cached, no file, NONE, no seek. Never changed.
     */
    public static CacheItem emptyItem() {
        return EMPTY;
    }

    public boolean isCached() {
        return isCached;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public Status getStatus() {
        return status;
    }

    public int getSeek() {
        return seek;
    }
}
