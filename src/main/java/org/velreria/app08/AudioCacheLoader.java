package org.velreria.app08;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files dir, one request at a time on a worker thread. A
 * loaded map is registered with AudioCacheService.setCacheMap under its file name before LOADED is
 * broadcast. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_CANCEL = "org.velreria.app08.AudioCacheLoader.action.CANCEL";

    public static final String BROADCAST_LOADED = "org.velreria.app08.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.velreria.app08.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "org.velreria.app08.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app08.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set only by a CANCEL in onStartCommand and never reset in this instance, so the running load
     * and every queued one end with CANCELLED.
     */
    private volatile boolean mCancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* CANCEL is handled here, outside the worker thread, so it reaches a load that is running */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);

        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (mCancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = readMapFile(file);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        if (mCancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        AudioCacheService.setCacheMap(filename, map);
        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    static AudioCacheMap readMapFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxSize());
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        intent.putExtra(AudioCacheService.MERGE_AND_DELETE, mergeAndDelete);
        localBroadcastManager.sendBroadcast(intent);
    }
}
