/*
 * Keeps a map from audio URIs to locally cached files, stored in named map files that separate
 * loader and saver services read and write, and runs downloads through a downloader service.
 * Requests arrive either as start commands dispatched by onStartCommand or as direct calls from
 * bound clients. Results come back as local broadcasts, handled by four inner receivers registered
 * in onCreate and removed in onDestroy. Status changes reported by the working map stamp a change
 * time and completed saves stamp a save time, so "only if changed" saves run just when the change
 * is newer. A reference count keeps the service in the foreground with a progress notification
 * while downloads run, and pending changes are saved when the last one ends.
 */
package org.velreria.app08;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements AudioCache by forwarding each read and write to mAudioCache, the map of the current
 * map file, and returns a neutral default whenever that map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {
    private static final String TAG = "AudioCacheService";

    /**
     * Intent actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but
     * do nothing beyond bringing the service up.
     */
    public static final String ACTION_START = "org.velreria.app08.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "org.velreria.app08.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "org.velreria.app08.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT. Download,
     * delete and already-cached broadcasts put the URI in FROM_URI and the path in TO_PATH, status
     * and error broadcasts use FILE, and load, save and cancel broadcasts use FILENAME.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "org.velreria.app08.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "org.velreria.app08.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "org.velreria.app08.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "org.velreria.app08.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "org.velreria.app08.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_LOAD_CACHE = "org.velreria.app08.AudioCache.action.LOAD_CACHE";
    public static final String BROADCAST_LOADED = "org.velreria.app08.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVE_CACHE = "org.velreria.app08.AudioCache.action.SAVE_CACHE";
    public static final String BROADCAST_SAVED = "org.velreria.app08.AudioCache.broadcast.SAVED";
    /**
     * Extra keys shared with the downloader, loader, saver and updater services and with receivers
     * of the broadcasts above.
     */
    public static final String KEY = "org.velreria.app08.extra.KEY";
    public static final String TO_PATH = "org.velreria.app08.extra.TO_PATH";
    public static final String FROM_URI = "org.velreria.app08.extra.FROM_URI";
    public static final String FILE = "org.velreria.app08.extra.FILE";
    public static final String STATUS = "org.velreria.app08.extra.STATUS";
    public static final String OVERWRITE = "org.velreria.app08.extra.OVERWRITE";
    public static final String AUTOPLAY = "org.velreria.app08.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT = "org.velreria.app08.extra.AUTOPLAY_INTENT";
    public static final String ERROR_MESSAGE = "org.velreria.app08.extra.ERROR_MESSAGE";
    public static final String ACTION_SET_ITEM = "org.velreria.app08.AudioCache.action.SET_ITEM";
    public static final String FILENAME = "org.velreria.app08.extra.FILENAME";

    /**
     * Registry of loaded maps keyed by map file name. It is static, so it outlives a single
     * service instance, is created lazily by setCacheMap and is read through getCacheMap.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * URIs whose download this instance is tracking. The field is null rather than empty, because
     * removeIsDownloading drops the set once its last URI leaves.
     */
    private Set<String> downloading;
    private static final String PREFS_NAME = "AudioCacheService";
    private FileDownloaderReceiver mFileDownloaderReceiver;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Foreground holds taken by startForegroundRefCounted and not yet released; the service leaves
     * the foreground only when this falls back to zero.
     */
    private int refCountForeground;
    private NotificationManager mNotificationManager;
    /**
     * The same id is used by startForeground and by the progress updates, so progress redraws the
     * one ongoing notification.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;
    public static final String AUDIO_CACHE_FILENAME = "org.velreria.app08.extra.AUDIO_CACHE_FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    public static final String ONLY_IF_CHANGED = "org.velreria.app08.extra.ONLY_IF_CHANGED";
    /**
     * Name of the map file whose map is mAudioCache. It stays empty until setCurrentMapFile picks
     * a file, and an empty name turns saves and loads into no-ops.
     */
    private String mAudioCacheFile = "";
    /**
     * Map file to load once the in-flight save ends; the saver receiver consumes it, and
     * loadAudioCache clears it when that file is requested directly.
     */
    private String mNextAudioCacheFile = "";
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
    /**
     * Names of the files being loaded or saved right now; a request for the same name is dropped
     * until the matching result broadcast resets the field to empty.
     */
    private String mAudioCacheLoaderFilename;
    private String mAudioCacheSaverFilename;
    /**
     * Wall-clock stamps set by onSaved and onChanged and compared by hasChanged; both start at
     * zero, so nothing counts as changed before the first change.
     */
    private long lastSaveTimestamp;
    private long lastChangeTimestamp;
    private LocalBroadcastManager localBroadcastManager;
    public static final String MERGE_AND_DELETE = "org.velreria.app08.extra.MERGE_AND_DELETE";
    private boolean wasStarted;
    private boolean isForeground;
    private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;

    /**
     * Optional outside listener, called by onStatusChangeForwarder after the status broadcast is
     * sent.
     */
    private OnStatusChangeListener mOnStatusChangeListener;

    /**
     * Attached to every map this service adopts, so each removal the map reports goes out as a
     * DELETED broadcast, or as an ERROR broadcast naming the path when the file could not be
     * removed.
     */
    private AudioCacheMap.LruDeletedListener lruDeletedListener = new AudioCacheMap.LruDeletedListener() {
        @Override
        public void onDeleted(String uri, String filepath, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(uri, filepath);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so lruDeletedListener is already set when this map
     * is built; its status listener is only attached later, in onCreate.
     */
    private AudioCacheMap mAudioCache = new AudioCacheMap(getMaxSize(),
            lruDeletedListener);
    /**
     * Installed on each adopted map: a status change stamps the change time for hasChanged, sends
     * STATUS_CHANGE, then reaches the outside listener if one is set.
     */
    private OnStatusChangeListener onStatusChangeForwarder = new AudioCache.OnStatusChangeListener() {
        @Override
        public void onStatusChange(String uri, CacheItem.Status status) {
            AudioCacheService.this.onChanged();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (mOnStatusChangeListener != null) {
                mOnStatusChangeListener.onStatusChange(uri, status);
            }
        }
    };

    /**
     * Reads the flag rememberFileNotFound stores under "notfound_" plus the name, e.g. key
     * "notfound_a.map" for "a.map"; a null or empty name returns false without touching
     * preferences.
     */
    static boolean checkFileNotFound(Context context, String filename) {
        boolean hasFileNotFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                String prefKey = "notfound_" + filename;
                hasFileNotFound = sharedPreferences.getBoolean(prefKey, false);
            }
        }
        return hasFileNotFound;
    }

    private void dumpCacheMap(String cacheName) {
        if (caches != null) {
            Set entries = caches.entrySet();
            for (Object entry: entries) {
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name; switchToMap treats that null as a cue to load the file.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        AudioCacheMap cacheMap = null;
        if (cacheFilename != null) {
            if (cacheFilename.length() > 0) {
                if (caches != null) {
                    if (caches.containsKey(cacheFilename)) {
                        cacheMap = caches.get(cacheFilename);
                    }
                }
            }
        }
        return cacheMap;
    }

    /**
     * Builds the ongoing, silent download notification once and reuses that builder, so callers
     * only set text and progress before build().
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (mNotificationBuilder == null) {
            String title = getString(R.string.status_downloading);

            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return mNotificationBuilder;
    }

    /**
     * Returns the part after the last '/', and uses the last '\\' only when there is no '/'; e.g.
     * "/sdcard/a/song.mp3" gives "song.mp3" and "C:\\x\\y.mp3" gives "y.mp3". A path without
     * separators comes back whole, and null becomes empty.
     */
    private String getFilenameFromPath(String filepath) {
        if (filepath == null) {
            return "";
        } else {
            int pos = filepath.lastIndexOf('/');
            int altPos = filepath.lastIndexOf('\\');

            if (pos < 0) {
                pos = altPos;
            }

            if (pos >= 0) {
                filepath = filepath.substring(pos + 1);
            }
        }

        return filepath;
    }

    /**
     * The single capacity value passed to every AudioCacheMap this class constructs.
     */
    static int getMaxSize() {
        return 1024;
    }

    /**
     * Formats how long ago the map was saved and changed and the gap between the two; e.g. a
     * change 2500 ms after the last save ends with "hasChanged: true, difference: +02.500".
     */
    private String getTimestampsForLog() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();

        if (hasChanged()) {
            sb.append("lastSaved: ");
            sb.append(millisToString(now - lastSaveTimestamp));
            sb.append(" ago");
            sb.append("\r\n");
            sb.append("lastChanged: ");
            sb.append(millisToString(now - lastChangeTimestamp));
            sb.append(" ago");
            sb.append("\r\n");
            sb.append("hasChanged: true, difference: +");
            sb.append(millisToString(lastChangeTimestamp - lastSaveTimestamp));
        } else {
            sb.append("lastSaved: ");
            sb.append(millisToString(now - lastSaveTimestamp));
            sb.append(" ago");
            sb.append("\r\n");
            sb.append("lastChanged: ");
            sb.append(millisToString(now - lastChangeTimestamp));
            sb.append(" ago");
            sb.append("\r\n");
            sb.append("hasChanged: false, difference: -");
            sb.append(millisToString(lastSaveTimestamp - lastChangeTimestamp));
        }

        return sb.toString();
    }

    /**
     * True only when a change came strictly after the last completed save; equal stamps count as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeTimestamp > lastSaveTimestamp;
    }

    /**
     * Folds a map loaded with MERGE_AND_DELETE into the working map and retires its file. It needs
     * a non-empty name other than the current file and a map registered under it; otherwise it
     * returns false and changes nothing.
     */
    private boolean mergeAndDeleteLoadedMap(String mapFile) {
        boolean merged = false;

        if (mapFile != null) {
            if (mapFile.length() > 0) {
                if (!mapFile.equals(mAudioCacheFile)) {
                    AudioCacheMap loadedMap = getCacheMap(mapFile);
                    if (loadedMap != null) {
                        // prepend copies the current entries into the loaded map and makes that
                        // map current under mAudioCacheFile, so the loaded object itself becomes
                        // the working map.
                        prepend(loadedMap);
                        // The file is deleted in the background and the result is ignored; whether
                        // or not it existed, the not-found flag is set so
                        // mergeAndDeleteAudioCacheMapFile never requests it again.
                        File f = getFileStreamPath(mapFile);
                        String path = f.getAbsolutePath();
                        if (f.exists()) {
                            DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
                                @Override
                                public void onCompleted(boolean wasDeleted) {
                                }
                            });
                            deleter.execute(path);
                        }
                        rememberFileNotFound(this, mapFile);
                        // Dropping the registry entry stops getCacheMap from handing out the
                        // retired map under its old name.
                        removeCacheMap(mapFile);
                        merged = true;
                    }
                }
            }
        }
        return merged;
    }

    /**
     * Switching with prepend keeps the current entries by copying them into the target map.
     */
    private void mergeToMap(String cacheFilename) {
        switchToMap(cacheFilename, true);
    }

    /**
     * Splits a duration and drops leading zero units; e.g. 3723456 ms gives "01:02:03.456" and
     * 65000 ms gives "01:05.000". Hours wrap at 24, so whole days are lost.
     */
    private static String millisToString(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        millis = millis % 1000;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
        } else if (minutes > 0) {
            return String.format("%02d:%02d.%03d", minutes, seconds, millis);
        } else {
            return String.format("%02d.%03d", seconds, millis);
        }
    }

    /**
     * Called by the status forwarder and after loads; the new stamp keeps hasChanged true until
     * the next completed save.
     */
    private void onChanged() {
        lastChangeTimestamp = System.currentTimeMillis();
    }

    /**
     * Only the saver receiver calls this, on a SAVED broadcast for the in-flight file.
     */
    private void onSaved() {
        lastSaveTimestamp = System.currentTimeMillis();
    }

    /**
     * A name with no registered map yields null, which the overload below ignores.
     */
    private void prepend(String cacheFilename) {
        AudioCacheMap cacheMap = getCacheMap(cacheFilename);
        prepend(cacheMap);
    }

    /**
     * Adopts cacheMap as the working map. It wires both listeners, copies the current entries into
     * it when it is a different object, then registers it under the current file name; a null map
     * leaves everything as it was.
     */
    private void prepend(AudioCacheMap cacheMap) {
        if (cacheMap != null) {
            cacheMap.setLruDeletedListener(lruDeletedListener);
            cacheMap.setOnStatusChangeListener(onStatusChangeForwarder);
            if (cacheMap != mAudioCache) {
                if (mAudioCache != null) {
                    cacheMap.putAll(mAudioCache);
                }
            }
            mAudioCache = cacheMap;
            setCacheMap(mAudioCacheFile, mAudioCache);
        }
    }

    /**
     * Listens for the loader's four results; registering resets the in-flight load name so the
     * first loadAudioCache call is not dropped.
     */
    private void registerAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.velreria.app08.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app08.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("org.velreria.app08.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();

            if (mAudioCacheLoaderReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheLoaderReceiver,
                        intentFilter);
                mAudioCacheLoaderFilename = "";
            }
        }
    }

    /**
     * Listens for the saver's three results; registering resets the in-flight save name so the
     * first saveAudioCache call is not dropped.
     */
    private void registerAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.velreria.app08.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("org.velreria.app08.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();

            if (mAudioCacheSaverReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheSaverReceiver,
                        intentFilter);
                mAudioCacheSaverFilename = "";
            }
        }
    }

    /**
     * Listens for the updater's results on downloads that finished for a map file other than the
     * current one.
     */
    private void registerAudioCacheUpdaterReceiver() {
        if (mAudioCacheUpdaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.velreria.app08.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("org.velreria.app08.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mAudioCacheUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheUpdaterReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Listens for the downloader's broadcasts: start, progress, completion, cancel and error.
     */
    private void registerFileDownloaderReceiver() {
        if (mFileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "org.velreria.app08.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("org.velreria.app08.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("org.velreria.app08.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("org.velreria.app08.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mFileDownloaderReceiver = new FileDownloaderReceiver();

            if (mFileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(mFileDownloaderReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Marks a map file as absent in this service's private preferences; apply() writes in the
     * background, and checkFileNotFound reads the same key.
     */
    private static void rememberFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                if (prefsEditor != null) {
                    String prefKey = "notfound_" + filename;
                    prefsEditor.putBoolean(prefKey, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    private static void removeCacheMap(String cacheFilename) {
        if (cacheFilename != null) {
            if (cacheFilename.length() > 0) {
                if (caches != null) {
                    caches.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Dropping the set when it empties keeps the null check in isDownloading equal to "nothing in
     * flight".
     */
    private void removeIsDownloading(String uri) {
        if (downloading != null) {
            downloading.remove(uri);
            if (downloading.isEmpty()) {
                downloading = null;
            }
        }
    }

    private void saveAudioCache(String mapFile) {
          saveAudioCache(mapFile, mAudioCache);
    }

    /**
     * Saves through the live instance when one is given. Otherwise it starts the service with
     * ACTION_SAVE_CACHE and ONLY_IF_CHANGED, which saves the current file only if hasChanged. A
     * null context does nothing.
     */
    static void saveAudioCacheIfChanged(Context context, AudioCacheService audioCacheService) {
        if (context != null) {
            if (audioCacheService != null) {
                audioCacheService.saveAudioCacheIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * Re-registers the working map under its file name before saving, so the registry entry for
     * that file points at this object when the save starts.
     */
    private void saveCurrentMap() {
        setCacheMap(mAudioCacheFile, mAudioCache);
        saveAudioCache(mAudioCacheFile);
    }

    /**
     * Creates the registry on first use; a null map removes the entry, and a null or empty name is
     * ignored.
     */
    public static void setCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null) {
            if (cacheFilename.length() > 0) {
                if (caches == null) {
                    caches = new ConcurrentHashMap<>();
                }
                if (caches != null) {
                    if (cacheMap != null) {
                        caches.put(cacheFilename, cacheMap);
                    } else {
                        caches.remove(cacheFilename);
                    }
                }
            }
        }
    }

    private void setIsDownloading(String uri) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(uri);
    }

    /**
     * Each call takes one hold and calls startForeground again, re-posting the notification under
     * the same id.
     */
    private void startForegroundRefCounted(int notificationId, Notification notification) {
        ++refCountForeground;

        startForeground(notificationId, notification);
    }

    /**
     * Releases one hold, clamping at zero so extra releases cannot go negative. At zero it saves
     * pending changes and leaves the foreground, passing detach straight to stopForeground, whose
     * boolean means "remove the notification", so the callers' true removes it.
     */
    private void stopForegroundRefCounted(final boolean detach) {
        --refCountForeground;

        if (refCountForeground <= 0) {
            refCountForeground = 0;
            saveAudioCacheIfChanged();
            stopForeground(detach);
        }
    }

    private void switchToMap(String cacheFilename) {
        switchToMap(cacheFilename, false);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, seeded with the
     * previous entries if prepend is set, and is registered before a load starts; the loaded data
     * arrives later through the loader receiver. A registered map is adopted directly and may
     * absorb the current entries. Either way the name becomes current.
     */
    private void switchToMap(String cacheFilename, boolean prepend) {
        AudioCacheMap cacheMap = getCacheMap(cacheFilename);

        if (cacheMap == null) {
            AudioCacheMap previous = mAudioCache;
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
            if (prepend && (previous != null)) {
                mAudioCache.putAll(previous);
            }
            mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);
            setCacheMap(cacheFilename, mAudioCache);
            loadAudioCache(cacheFilename);
        } else {
            cacheMap.setLruDeletedListener(lruDeletedListener);
            cacheMap.setOnStatusChangeListener(onStatusChangeForwarder);

            if (prepend) {
                if (mAudioCache != null) {
                    if (cacheMap != mAudioCache) {
                        cacheMap.putAll(mAudioCache);
                    }
                }
            }
            mAudioCache = cacheMap;
        }
        mAudioCacheFile = cacheFilename;
    }

    /**
     * Unregistering also clears the in-flight load name, so a later registration starts with no
     * pending load.
     */
    private void unregisterAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);

            mAudioCacheLoaderReceiver = null;
            mAudioCacheLoaderFilename = "";
        }
    }

    private void unregisterAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);

            mAudioCacheSaverReceiver = null;
            mAudioCacheSaverFilename = "";
        }
    }

    private void unregisterAudioCacheUpdaterReceiver() {
        if (mAudioCacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);

            mAudioCacheUpdaterReceiver = null;
        }
    }

    private void unregisterFileDownloaderReceiver() {
        if (mFileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);

            mFileDownloaderReceiver = null;
        }
    }

    /**
     * Hands a finished download for a non-current map file to AudioCacheUpdater, which records it
     * in that file's map; any null or empty argument cancels the hand-off. The downloader's
     * extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied so they travel with the request.
     */
    private void updateDownloadStatusInBackground(String audioCacheFile,
                                                  String from, String path, Intent intent) {
        Intent updaterIntent;

        if (audioCacheFile == null) {
            return;
        } else if (audioCacheFile.isEmpty()) {
            return;
        } else if (from == null) {
            return;
        } else if (from.isEmpty()) {
            return;
        } else if (path == null) {
            return;
        } else if (path.isEmpty()) {
            return;
        } else {
            updaterIntent = new Intent("org.velreria.app08.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    this.getApplicationContext(), AudioCacheUpdater.class);
        }

        if (updaterIntent != null) {
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra(AUDIO_CACHE_FILENAME,
                    audioCacheFile);

            updaterIntent.putExtra(KEY, from);
            updaterIntent.putExtra("org.velreria.app08.extra.PATH", path);

            // Started as a foreground service, which the updater must promote itself to shortly
            // after starting, as the platform requires.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers inside this
     * app process see it.
     */
    void broadcastAlreadyInCache(String uri, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, audioCacheFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE, used when neither a message nor a file name is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String audioCacheFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, audioCacheFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String audioCacheFile, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, audioCacheFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, and the URI goes under FILE rather than FROM_URI.
     */
    void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast then
     * sets the status and releases the foreground hold. The timestamp and current map file name
     * travel with the request.
     */
    public void cancelDownload(String uri) {
        if (mAudioCache != null) {
            if (uri != null) {
                if (uri.length() > 0) {
                    CacheItem.Status status = mAudioCache.getStatus(uri);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        Intent intent = new Intent("org.velreria.app08.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra(FROM_URI, uri);
                        intent.putExtra("org.velreria.app08.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public boolean containsKey(String uri) {
        boolean isContained = false;

        if (mAudioCache != null) {
            isContained = mAudioCache.containsKey(uri);
        }
        return isContained;
    }

    /**
     * Returns true when a deletion was started or nothing on disk needed removing, and false when
     * the map is missing, the URI is empty, storage is not writable or the item is not cached. An
     * existing file is deleted in the background, and the item becomes uncached and READY only if
     * that succeeds; a missing file is marked at once.
     */
    public boolean deleteAndRemoveFromCache(String uri) {
        boolean deleteStarted = false;
        final String decoded = uri;

        if (mAudioCache != null) {
            if (uri != null) {
                if (uri.length() > 0) {
                    if (FileUtils.isExternalStorageWriteable()) {
                        if (mAudioCache.isCached(uri)) {
                            final String filepath = mAudioCache.getCacheFilePath(uri);

                            if (filepath != null) {
                                if (filepath.length() > 0) {
                                    File fToDelete = new File(filepath);

                                    if (fToDelete.exists()) {
                                        DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {
                                            @Override
                                            public void onCompleted(boolean wasDeleted) {
                                                if (wasDeleted) {
                                                    mAudioCache.setIsCached(decoded, false);
                                                    mAudioCache.setStatus(decoded, CacheItem.Status.READY);
                                                    broadcastDeleted(decoded, filepath);
                                                } else {
                                                    broadcastError(decoded, getString(R.string.unable_to_delete_file, filepath));
                                                }
                                            }
                                        });
                                        deleter.execute(filepath);
                                        deleteStarted = true;
                                    } else {
                                        mAudioCache.setIsCached(uri, false);
                                        mAudioCache.setStatus(uri, CacheItem.Status.READY);
                                        deleteStarted = true;
                                    }
                                } else {
                                    // A cached item with no path has nothing to delete, so it
                                    // counts as done without any state change.
                                    deleteStarted = true;
                                }
                            } else {
                                deleteStarted = true;
                            }
                        }
                    }
                }
            }
        }
        return deleteStarted;
    }

    public boolean downloadAndAddToCache(String uri, boolean overwrite,
                                         boolean autoplay) {
        return downloadAndAddToCache(uri, overwrite, autoplay, null);
    }

    /**
     * Returns true when the file is already cached, a download was started, or one is already
     * running for this URI, and false otherwise. autoplay and the optional PendingIntent ride
     * along to the downloader, and the DOWNLOADED handling fires the intent.
     */
    public boolean downloadAndAddToCache(String uri, boolean overwrite,
                                         boolean autoplay, PendingIntent intent) {
        boolean needsDownload = true;
        boolean added = false;

        // A running download is reported as success without taking a new hold, because that
        // download already has one.
        if (isDownloading(uri)) {
            return true;
        }

        // The hold is taken before any check, so the service is in the foreground before the
        // downloader is started.
        startForegroundRefCounted(NOTIFICATION_ID_DOWNLOAD, getDownloadNotificationBuilder()
                .setContentText("")
                .build());

        if (mAudioCache != null) {
            if (uri != null) {
                if (uri.length() > 0) {
                    // Without overwrite, a cached item whose file still exists is reused; a
                    // recorded but missing file falls through to a new download.
                    if (!overwrite) {
                        if (mAudioCache.isCached(uri)) {
                            String filepath;

                            filepath = mAudioCache.getCacheFilePath(uri);
                            if (new File(filepath).exists()) {
                                mAudioCache.setStatus(uri, CacheItem.Status.READY);
                                broadcastAlreadyInCache(uri, filepath);
                                needsDownload = false;
                                added = true;
                            }
                        }
                    }

                    if (needsDownload) {
                        if (FileUtils.isExternalStorageWriteable()) {
                            // The item is queued and given a fresh unique file name before the
                            // downloader starts, so TO_PATH names the new file.
                            mAudioCache.setStatus(uri, CacheItem.Status.QUEUED);

                            String extPrivateDir = mAudioCache.getCacheFolder();
                            new File(extPrivateDir).mkdirs();

                            String filename = mAudioCache
                                    .getUniqueCacheFilename(uri);

                            mAudioCache.setCacheFile(uri, filename);
                            Intent downloaderIntent = new Intent(this,
                                    FileDownloader.class);
                            downloaderIntent.putExtra(FROM_URI, uri);
                            downloaderIntent.putExtra(
                                    TO_PATH,
                                    mAudioCache.getCacheFilePath(uri));
                            downloaderIntent.putExtra(
                                    "org.velreria.app08.extra.ACCEPT_HEADER",
                                    "audio/*");
                            downloaderIntent.putExtra(AUTOPLAY, autoplay);
                            downloaderIntent.putExtra(AUDIO_CACHE_FILENAME,
                                    mAudioCacheFile);
                            downloaderIntent.putExtra("org.velreria.app08.extra.TIMESTAMP",
                                    System.currentTimeMillis());

                            if (intent != null) {
                                downloaderIntent.putExtra(AUTOPLAY_INTENT, intent);
                            }

                            // OVERWRITE is sent as false whatever the caller asked; the caller's
                            // flag only decides above whether the cached copy is reused.
                            downloaderIntent.putExtra(
                                    OVERWRITE, false);

                            // The downloader is told that text/html responses are unacceptable.
                            ArrayList<String> unacceptables = new ArrayList<>();
                            unacceptables.add("text/html");
                            downloaderIntent.putStringArrayListExtra("org.velreria.app08.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                            startService(downloaderIntent);
                            // Marking the URI as downloading keeps the hold taken above past the
                            // final check.
                            setIsDownloading(uri);
                            added = true;
                        }
                    }
                }
            }
        }
        // No download was started, so the reference taken above is released here.
        if (!isDownloading(uri)) {
            stopForegroundRefCounted(true);
        }
        return added;
    }

    /**
     * Each accessor from here forwards to the working map and falls back to a neutral value when
     * the map is null: an empty item, an empty string, a -1 seek, NONE or false.
     */
    @Override
    public CacheItem get(String uri) {
        CacheItem cacheItem = CacheItem.emptyItem();

        if (mAudioCache != null) {
            cacheItem = mAudioCache.get(uri);
        }
        return cacheItem;
    }

    @Override
    public String getCacheFile(String uri) {
        String cacheFile = "";

        if (mAudioCache != null) {
            cacheFile = mAudioCache.getCacheFile(uri);
        }
        return cacheFile;
    }

    @Override
    public String getCacheFilePath(String uri) {
        String cacheFilePath = "";

        if (mAudioCache != null) {
            cacheFilePath = mAudioCache.getCacheFilePath(uri);
        }

        return cacheFilePath;
    }

    @Override
    public String getCacheFileUri(String uri) {
        String cacheFileUri = "";

        if (mAudioCache != null) {
            cacheFileUri = mAudioCache.getCacheFileUri(uri);
        }

        return cacheFileUri;
    }

    @Override
    public String getCacheFolder() {
        String cacheFolder = "";

        if (mAudioCache != null) {
            cacheFolder = mAudioCache.getCacheFolder();
        }

        return cacheFolder;
    }

    @Override
    public String getNearestFilePath(String uri) {
        String filepath = "";

        if (mAudioCache != null) {
            filepath = mAudioCache.getNearestFilePath(uri);
        }

        return filepath;
    }

    @Override
    public int getSeek(String uri) {
        int millis = -1;

        if (mAudioCache != null) {
            millis = mAudioCache.getSeek(uri);
        }

        return millis;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        CacheItem.Status status = CacheItem.Status.NONE;

        if (mAudioCache != null) {
            status = mAudioCache.getStatus(uri);
        }

        return status;
    }

    @Override
    public String getUniqueCacheFilename(String uri) {
        String uniqueFilename = "";

        if (mAudioCache != null) {
            uniqueFilename = mAudioCache.getUniqueCacheFilename(uri);
        }

        return uniqueFilename;
    }

    @Override
    public boolean isCached(String uri) {
        boolean isCached = false;

        if (mAudioCache != null) {
            isCached = mAudioCache.isCached(uri);
        }

        return isCached;
    }

    /**
     * Null-safe for both the set and the URI; a null URI is never reported as downloading.
     */
    boolean isDownloading(String uri) {
        boolean isDownloading = false;

        if (downloading != null) {
            if (uri != null) {
                isDownloading = downloading.contains(uri);
            }
        }
        return isDownloading;
    }

    /**
     * Starts AudioCacheLoader for the file unless a load of the same name is already in flight,
     * and the result comes back to AudioCacheLoaderReceiver. Requesting the queued next file
     * directly also removes it from the queue.
     */
    void loadAudioCache(String mapFile) {
        if (mapFile != null) {
            if (mapFile.length() > 0) {
                if (!mapFile.equals(mAudioCacheLoaderFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra(FILENAME, mapFile);
                    mAudioCacheLoaderFilename = mapFile;
                    startService(intent);

                    if (mapFile.equals(mNextAudioCacheFile)) {
                        mNextAudioCacheFile = "";
                    }
                }
            }
        }
    }

    /**
     * Asks the loader to read another map file so that it can be merged into the working map and
     * then deleted; this is skipped for the current file and for files already marked not found.
     */
    public void mergeAndDeleteAudioCacheMapFile(String cacheFilename) {
        if (cacheFilename != null) {
            if (cacheFilename.length() > 0) {
                if (!checkFileNotFound(this, cacheFilename)) {
                    if (!cacheFilename.equals(mAudioCacheFile)) {
                        Intent intent = new Intent(this, AudioCacheLoader.class);

                        intent.putExtra(FILENAME, cacheFilename);
                        intent.putExtra(MERGE_AND_DELETE, true);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Every bind returns a LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        binder = new LocalBinder<>(this);
        return binder;
    }

    /**
     * Sets up the notification channel required on Android O and later, with low importance,
     * hidden on the lock screen and no badge, lights or vibration. It then makes sure a working
     * map exists with the forwarder attached and registers all four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        if ((mAudioCache == null) || (mAudioCache == AudioCacheMap.EMPTY_ITEM)) {
            mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
        }
        mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);
        registerFileDownloaderReceiver();
        registerAudioCacheSaverReceiver();
        registerAudioCacheLoaderReceiver();
        registerAudioCacheUpdaterReceiver();
    }

    /**
     * Receivers are removed first so no result arrives during teardown. Pending changes are then
     * saved, and the map's listeners are detached before the reference is dropped, so a registered
     * map no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheSaverReceiver();
        unregisterAudioCacheLoaderReceiver();
        unregisterAudioCacheUpdaterReceiver();
        saveAudioCacheIfChanged();
        if (mAudioCache != null) {
            mAudioCache.setOnStatusChangeListener(null);
            mAudioCache.setLruDeletedListener(null);
        }
        mAudioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE and LOAD fall back to the current file when FILENAME
     * is missing or empty, and if that name is empty too they do nothing. START_NOT_STICKY means
     * the system will not recreate the service just to redeliver these commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String mapFile;
            boolean onlyIfChanged;

            mapFile = intent.getStringExtra(FILENAME);
            if ((mapFile == null) || (mapFile.length() == 0)) {
                if ((mAudioCacheFile != null) && (mAudioCacheFile.length() > 0)) {
                    mapFile = mAudioCacheFile;
                }
            }
            onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save.
            if (!onlyIfChanged || hasChanged()) {
                    saveAudioCache(mapFile);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
             String mapFile;

            mapFile = intent.getStringExtra(FILENAME);
            if (mapFile == null || mapFile.length() == 0) {
                if (mAudioCacheFile != null && mAudioCacheFile.length() > 0) {
                    mapFile = mAudioCacheFile;
                }
            }

            loadAudioCache(mapFile);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
            // The PendingIntent is optional; a missing extra yields null, and then no autoplay
            // intent is forwarded.
            final PendingIntent pendingAutoplay = intent.getParcelableExtra(AUTOPLAY_INTENT);

            downloadAndAddToCache(uri, overwrite, autoplay, pendingAutoplay);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(FROM_URI);

            deleteAndRemoveFromCache(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void saveAudioCache() {
        saveAudioCache(mAudioCacheFile, mAudioCache);
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver as a foreground service. A
     * null map, an empty name or a save of the same name still in flight makes this a no-op, and
     * the saver receiver clears the in-flight name.
     */
    void saveAudioCache(String mapFile, AudioCacheMap cacheMap) {
        if (mapFile != null) {
            if (mapFile.length() > 0) {
                if (cacheMap != null) {
                    if (!mapFile.equals(mAudioCacheSaverFilename)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);

                        setCacheMap(mapFile, cacheMap);
                        intent.putExtra(FILENAME, mapFile);
                        mAudioCacheSaverFilename = mapFile;
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * Called by stopForegroundRefCounted, onDestroy and the static helper.
     */
    public void saveAudioCacheIfChanged() {
        if (hasChanged()) {
            saveAudioCache();
        }
    }

    @Override
    public void setCacheFile(String uri, String filename) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFile(uri, filename);
        }
    }

    public void setCacheFileFromPath(String uri, String filepath) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFileFromPath(uri, filepath);
        }
    }

    /**
     * Makes the named file current. With the same name it does nothing. If another file is
     * current, its map is saved first and the switch carries no entries over. With no file yet,
     * entries gathered so far are merged into the new file's map, and with no working map it is a
     * plain switch.
     */
    public void setCurrentMapFile(String currentMapFile) {
        if (currentMapFile != null) {
            if (currentMapFile.length() > 0) {
                if (mAudioCache != null) {
                    if (currentMapFile.equals(mAudioCacheFile)) {
                        // do nothing
                    } else {
                        if ((mAudioCacheFile != null) && (mAudioCacheFile.length() > 0)) {
                            saveCurrentMap();
                            switchToMap(currentMapFile);
                        } else {
                            mergeToMap(currentMapFile);
                        }
                    }
                } else {
                    switchToMap(currentMapFile);
                }
            }
        }
    }

    @Override
    public void setIsCached(String uri, boolean isCached) {
        if (mAudioCache != null) {
            mAudioCache.setIsCached(uri, isCached);
        }
    }

    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        mOnStatusChangeListener = listener;
    }

    @Override
    public void setSeek(String uri, int millis) {
        if (mAudioCache != null) {
            mAudioCache.setSeek(uri, millis);
        }
    }

    @Override
    public void setSeekAndStatus(String uri, int millis, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setSeekAndStatus(uri, millis, status);
        }
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setStatus(uri, status);
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads of non-current map files; a result for a URI
     * still tracked here releases that download's foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheUpdaterReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(KEY);

                if (uri != null) {
                    if (uri.length() > 0) {
                        String filepath = intent.getStringExtra("org.velreria.app08.extra.PATH");
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        // The autoplay intent is fired even though the download belonged to
                        // another map file; a cancelled PendingIntent is skipped silently.
                        if (autoplay) {
                            PendingIntent pending = (PendingIntent)intent.getParcelableExtra(
                                    AUTOPLAY_INTENT);

                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException cex) {

                                }
                            }
                        }
                        // DOWNLOADED is broadcast either way, but only a URI still tracked as
                        // downloading releases a hold, since the downloader receiver may already
                        // have released it.
                        if (isDownloading(uri)) {
                            removeIsDownloading(uri);
                            broadcastDownloaded(uri, filepath);
                            stopForegroundRefCounted(true);
                        } else {
                            broadcastDownloaded(uri, filepath);
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(KEY);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isDownloading(uri)) {
                            removeIsDownloading(uri);
                            stopForegroundRefCounted(true);
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(KEY);

                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isDownloading(uri)) {
                            removeIsDownloading(uri);
                            stopForegroundRefCounted(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks downloads reported by FileDownloader. Events are applied to the working map when they
     * came from the current map file or when the URI is already in that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent
                    .getStringExtra(AUDIO_CACHE_FILENAME);

            // A null map file name in the broadcast counts as not current.
            boolean isCurrentAudioCacheFile = audioCacheFile != null && audioCacheFile.equals(mAudioCacheFile);

            if ("org.velreria.app08.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentAudioCacheFile || mAudioCache.containsKey(uri)) {
                            String filepath = intent
                                    .getStringExtra(TO_PATH);

                            mAudioCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                            // Adding the URI again does nothing for one already tracked, because
                            // the set keeps each entry once.
                            setIsDownloading(uri);
                            broadcastDownloading(uri, filepath);
                        }
                    }
                }
            }
            if ("org.velreria.app08.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentAudioCacheFile || mAudioCache.containsKey(uri)) {
                            String filepath = intent
                                    .getStringExtra(TO_PATH);

                            // The state is updated before the autoplay intent and the DOWNLOADED
                            // broadcast, so anything reacting to either finds the item cached.
                            mAudioCache.setIsCached(uri, true);
                            mAudioCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                            boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                            if (autoplay) {
                                PendingIntent pending = (PendingIntent)intent.getParcelableExtra(
                                        AUTOPLAY_INTENT);

                                if (pending != null) {
                                    try {
                                        pending.send();
                                    } catch (PendingIntent.CanceledException cex) {

                                    }
                                }
                            }
                            // Computed before removeIsDownloading clears the URI; a hold is
                            // released when this instance tracked the download or it belongs to
                            // the current file.
                            boolean isForegroundCandidate = isCurrentAudioCacheFile || isDownloading(uri);
                            removeIsDownloading(uri);
                            broadcastDownloaded(uri, filepath);

                            if (isForegroundCandidate) {
                                stopForegroundRefCounted(true);
                            }
                        }
                        // Downloads for another map file are also recorded in that file's map in
                        // the background, even when the working map was updated above.
                        if (!isCurrentAudioCacheFile) {
                            String filepath = intent.getStringExtra(TO_PATH);
                            updateDownloadStatusInBackground(audioCacheFile, uri,filepath, intent);
                        }
                    }
                }
            } else if ("org.velreria.app08.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentAudioCacheFile || mAudioCache.containsKey(uri)) {
                            long progressBytes = intent.getLongExtra("org.velreria.app08.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("org.velreria.app08.extra.TOTAL_BYTES", 0);
                            String filepath = intent.getStringExtra(TO_PATH);
                            // The notification shows only the file name; e.g. 512 of 2048 bytes
                            // draws a quarter-full bar. The byte counts are cast to int for
                            // setProgress.
                            String filename = (filepath != null) ? getFilenameFromPath(filepath) : "";
                            Notification notification = getDownloadNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, notification);
                        }
                    }
                }

            } else if ("org.velreria.app08.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentAudioCacheFile || mAudioCache.containsKey(uri)) {
                            // Same release rule as DOWNLOADED: the hold goes away when the
                            // download was tracked here or belongs to the current file.
                            mAudioCache.setStatus(uri, CacheItem.Status.CANCELLED);
                            if (isCurrentAudioCacheFile || isDownloading(uri)) {
                                removeIsDownloading(uri);
                                stopForegroundRefCounted(true);
                            }
                        }
                    }
                }
            } else if ("org.velreria.app08.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentAudioCacheFile || mAudioCache.containsKey(uri)) {
                            mAudioCache.setStatus(uri, CacheItem.Status.ERROR);
                            String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                            // A message, when present, goes out with the URI in FILE; otherwise
                            // the generic error is sent.
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                broadcastError(uri, errorMessage);
                            } else {
                                broadcastError();
                            }
                            if (isCurrentAudioCacheFile || isDownloading(uri)) {
                                removeIsDownloading(uri);
                                stopForegroundRefCounted(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes loads started by loadAudioCache and mergeAndDeleteAudioCacheMapFile. Normal
     * results count only for the in-flight load or the current file, while merge results are
     * handled whatever load is in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null) {
                    if (filename.length() > 0) {
                        // A merge result folds the file into the working map and counts as a
                        // change only if the merge actually happened.
                        if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                            if (mergeAndDeleteLoadedMap(filename)) {
                                onChanged();
                                broadcastLoaded(filename);
                            }
                        } else if (filename.equals(mAudioCacheFile)) {
                            // If the registry now holds a different map for this file, mergeToMap
                            // copies the entries gathered meanwhile into it and makes it current.
                            mergeToMap(filename);
                            if (filename.equals(mNextAudioCacheFile)) {
                                mNextAudioCacheFile = "";
                            }
                            // Marked as changed, so the merged result is written back at the next
                            // save-if-changed.
                            onChanged();
                            broadcastLoaded(filename);
                            mAudioCacheLoaderFilename = "";
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null) {
                    if (filename.equals(mAudioCacheLoaderFilename)) {
                        broadcastCancelled(filename);
                        mAudioCacheLoaderFilename = "";
                    }
                }
            } else if ("org.velreria.app08.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                // For a merge, a missing file is remembered so it is never requested again; for a
                // normal in-flight load it is reported as a generic error.
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    rememberFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(mAudioCacheLoaderFilename)) {
                            broadcastError();
                            mAudioCacheLoaderFilename = "";
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                // Errors on merge requests are ignored; only the in-flight normal load reports
                // one.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    if (filename != null) {
                        if (filename.equals(mAudioCacheLoaderFilename)) {
                            broadcastError();
                            mAudioCacheLoaderFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes saves started by saveAudioCache, and only the result for the in-flight file
     * counts. SAVED also stamps the save time. Every outcome clears the in-flight name and then
     * starts the queued next load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        private static final String TAG = "AudioCacheService.AudioCacheSaverReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null) {
                    if (filename.equals(mAudioCacheSaverFilename)) {
                        onSaved();
                        broadcastSaved(filename);
                        mAudioCacheSaverFilename = "";

                        if (mNextAudioCacheFile != null) {
                            if (mNextAudioCacheFile.length() > 0) {
                                loadAudioCache(mNextAudioCacheFile);
                                mNextAudioCacheFile = "";
                            }
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null) {
                    if (filename.equals(mAudioCacheSaverFilename)) {
                        broadcastCancelled(filename);
                        mAudioCacheSaverFilename = "";
                        if (mNextAudioCacheFile != null) {
                            if (mNextAudioCacheFile.length() > 0) {
                                loadAudioCache(mNextAudioCacheFile);
                                mNextAudioCacheFile = "";
                            }
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null) {
                    if (filename.equals(mAudioCacheSaverFilename)) {
                        broadcastError();
                        mAudioCacheSaverFilename = "";
                        if (mNextAudioCacheFile != null) {
                            if (mNextAudioCacheFile.length() > 0) {
                                loadAudioCache(mNextAudioCacheFile);
                                mNextAudioCacheFile = "";
                            }
                        }
                    }
                }
            }
        }
    }
}
