package org.velreria.app08;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: entries keyed by the audio's URI, kept in least-recently-used order with at most
 * maxEntries of them. An entry pushed out deletes its cached file and reports that through the
 * LruDeletedListener. Every status change is reported through the OnStatusChangeListener. Setters
 * create entries that are absent. All access is synchronized; listeners are called after the lock
 * is released.
 *
 * Downloaded files live in one folder of external app-private storage, which is worked out without
 * a Context (the service creates its map in a field initializer); entries hold bare file names.
 */
public class AudioCacheMap implements AudioCache {

    public interface LruDeletedListener {
        void onDeleted(String uri, String filepath, boolean isDeleted);
    }

    /** Marker for "no map", compared by identity. */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap(0, null);

    /** "ACM1": first int of a map file written by writeTo. */
    private static final int FILE_MAGIC = 0x41434d31;
    private static final int MAX_NAME_LENGTH = 100;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> entries;
    /** Entries pushed out by the last insert; reported once the lock is released. */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    private volatile LruDeletedListener lruDeletedListener;
    private volatile OnStatusChangeListener onStatusChangeListener;

    public AudioCacheMap(int maxEntries, LruDeletedListener lruDeletedListener) {
        this.maxEntries = maxEntries;
        this.lruDeletedListener = lruDeletedListener;
        this.entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxEntries) {
                    evicted.add(new AbstractMap.SimpleEntry<>(eldest.getKey(), eldest.getValue()));
                    return true;
                }
                return false;
            }
        };
    }

    public void setLruDeletedListener(LruDeletedListener listener) {
        lruDeletedListener = listener;
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        onStatusChangeListener = listener;
    }

    /**
     * Returns a copy of the entry, or the empty item when the key is absent.
     */
    @Override
    public synchronized CacheItem get(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.emptyItem();
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    @Override
    public synchronized int getSeek(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.seek : -1;
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return (item != null) && item.isCached;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * "" when the key is absent or has no file.
     */
    @Override
    public synchronized String getCacheFile(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.cacheFile : "";
    }

    /**
     * Android/data/org.velreria.app08/files/Music on primary external storage, the folder that
     * Context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) names.
     */
    @Override
    public String getCacheFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/org.velreria.app08/files/" + Environment.DIRECTORY_MUSIC);
        return folder.getAbsolutePath();
    }

    /**
     * ref is a key, or a bare cache file name (what CacheItem.getCacheFile gives). A key with a
     * file resolves to that file; otherwise a ref without '/' is taken as a file name in the cache
     * folder. "" when neither applies.
     */
    @Override
    public synchronized String getCacheFilePath(String ref) {
        if (ref == null || ref.length() == 0) {
            return "";
        }
        CacheItem item = entries.get(ref);
        if (item != null && item.cacheFile.length() > 0) {
            return new File(getCacheFolder(), item.cacheFile).getAbsolutePath();
        }
        if (ref.indexOf('/') < 0) {
            return new File(getCacheFolder(), ref).getAbsolutePath();
        }
        return "";
    }

    @Override
    public String getCacheFileUri(String ref) {
        String path = getCacheFilePath(ref);
        return (path.length() > 0) ? Uri.fromFile(new File(path)).toString() : "";
    }

    /**
     * The cached copy when it is there, otherwise the ref itself.
     */
    @Override
    public synchronized String getNearestFilePath(String nearestRef) {
        if (isCached(nearestRef)) {
            String path = getCacheFilePath(nearestRef);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return nearestRef;
    }

    /**
     * A file name for ref's download, built from the last path segment of the URI, that no file in
     * the cache folder, no entry's file and no key uses yet: "a.mp3", then "a_1.mp3", "a_2.mp3"...
     */
    @Override
    public synchronized String getUniqueCacheFilename(String ref) {
        String name = (ref != null) ? ref : "";
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.matches("\\.*")) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        if (base.length() > MAX_NAME_LENGTH) {
            base = base.substring(0, MAX_NAME_LENGTH);
        }
        if (ext.length() > 10) {
            ext = "";
        }

        String folder = getCacheFolder();
        String candidate = base + ext;
        for (int n = 1; isNameTaken(folder, candidate); n++) {
            candidate = base + "_" + n + ext;
        }
        return candidate;
    }

    private boolean isNameTaken(String folder, String name) {
        if (entries.containsKey(name) || new File(folder, name).exists()) {
            return true;
        }
        for (CacheItem item : entries.values()) {
            if (name.equals(item.cacheFile)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCacheFile(String key, String filename) {
        synchronized (this) {
            entryFor(key).cacheFile = (filename != null) ? filename : "";
        }
        reportEvicted();
    }

    public void setCacheFileFromPath(String key, String filepath) {
        setCacheFile(key, (filepath != null) ? new File(filepath).getName() : "");
    }

    @Override
    public void setIsCached(String key, boolean isCached) {
        synchronized (this) {
            entryFor(key).isCached = isCached;
        }
        reportEvicted();
    }

    @Override
    public void setSeek(String key, int seek) {
        synchronized (this) {
            entryFor(key).seek = seek;
        }
        reportEvicted();
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        setSeekAndStatus(key, null, status);
    }

    @Override
    public void setSeekAndStatus(String key, int seek, CacheItem.Status status) {
        setSeekAndStatus(key, Integer.valueOf(seek), status);
    }

    /**
     * The listener hears of a new entry and of a status that differs from the old one.
     */
    private void setSeekAndStatus(String key, Integer seek, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            boolean isNew = !entries.containsKey(key);
            CacheItem item = entryFor(key);
            changed = isNew || item.status != status;
            item.status = status;
            if (seek != null) {
                item.seek = seek;
            }
        }
        reportEvicted();
        OnStatusChangeListener listener = onStatusChangeListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    /**
     * Copies every entry of other into this map, oldest first; other's entries replace ours.
     */
    public void putAll(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> copies = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies) {
                entries.put(e.getKey(), e.getValue());
            }
        }
        reportEvicted();
    }

    /**
     * Writes the entries, oldest first, so readFrom restores the same LRU order.
     */
    public void writeTo(OutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> copies = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        data.writeInt(copies.size());
        for (Map.Entry<String, CacheItem> e : copies) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.cacheFile);
            data.writeBoolean(item.isCached);
            data.writeUTF(item.status.name());
            data.writeInt(item.seek);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map without listeners. A status name this version does
     * not know reads as NONE.
     */
    public static AudioCacheMap readFrom(InputStream in, int maxEntries) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache map file");
        }
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.cacheFile = data.readUTF();
            item.isCached = data.readBoolean();
            String status = data.readUTF();
            item.seek = data.readInt();
            for (CacheItem.Status s : CacheItem.Status.values()) {
                if (s.name().equals(status)) {
                    item.status = s;
                }
            }
            map.entries.put(key, item);
        }
        map.evicted.clear();
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            copies.add(new AbstractMap.SimpleEntry<>(e.getKey(), new CacheItem(e.getValue())));
        }
        return copies;
    }

    private CacheItem entryFor(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Deletes the files of the entries pushed out since the last call and reports each one.
     * Entries without a file are dropped silently.
     */
    private void reportEvicted() {
        List<Map.Entry<String, CacheItem>> gone;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        String folder = getCacheFolder();
        for (Map.Entry<String, CacheItem> e : gone) {
            String cacheFile = e.getValue().cacheFile;
            if (cacheFile.length() > 0) {
                File file = new File(folder, cacheFile);
                boolean isDeleted = file.delete() || !file.exists();
                LruDeletedListener listener = lruDeletedListener;
                if (listener != null) {
                    listener.onDeleted(e.getKey(), file.getAbsolutePath(), isDeleted);
                }
            }
        }
    }
}
