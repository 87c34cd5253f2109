package org.velreria.app08;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not AudioCacheService's current one:
 * KEY becomes cached and DOWNLOADED with the file at PATH, and the map file is saved. The map
 * registered under that file name is used when there is one, else the file is read (or a new map
 * made). Started as a foreground service; one request at a time on a worker thread.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "org.velreria.app08.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "org.velreria.app08.AudioCacheUpdater.action.CANCEL";

    public static final String BROADCAST_SAVED = "org.velreria.app08.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app08.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app08.AudioCacheUpdater.broadcast.ERROR";

    public static final String PATH = "org.velreria.app08.extra.PATH";

    /**
     * Set only by a CANCEL in onStartCommand and never reset in this instance, so every update not
     * yet written ends with CANCELLED.
     */
    private volatile boolean mCancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this has to come at once, on the main thread.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getForegroundNotification(this));
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String mapFile = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.KEY);
        String path = intent.getStringExtra(PATH);

        if (mCancelled) {
            broadcast(BROADCAST_CANCELLED, key);
            return;
        }
        if (mapFile == null || mapFile.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, key);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(mapFile);
            if (map == null) {
                File file = getFileStreamPath(mapFile);
                map = file.exists() ? AudioCacheLoader.readMapFile(file)
                        : new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            }
            map.setCacheFileFromPath(key, path);
            map.setIsCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMapFile(this, mapFile, map);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, key);
            return;
        }

        Intent saved = new Intent(BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(AudioCacheService.KEY, key);
        saved.putExtra(PATH, path);
        saved.putExtra(AudioCacheService.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            saved.putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplayIntent);
        }
        localBroadcastManager.sendBroadcast(saved);
    }

    private void broadcast(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.KEY, key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
