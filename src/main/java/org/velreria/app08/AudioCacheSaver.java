package org.velreria.app08;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * dir, one request at a time on a worker thread. Started as a foreground service. Every broadcast
 * carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_CANCEL = "org.velreria.app08.AudioCacheSaver.action.CANCEL";

    public static final String BROADCAST_SAVED = "org.velreria.app08.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app08.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app08.AudioCacheSaver.broadcast.ERROR";

    /** The channel AudioCacheService posts its download notification on. */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Set only by a CANCEL in onStartCommand and never reset in this instance, so every save not
     * yet written ends with CANCELLED.
     */
    private volatile boolean mCancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache service shows while it is in the foreground. The channel is made
     * here too (again, if AudioCacheService made it already), since startForeground needs it.
     */
    static Notification getForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeMapFile(Context context, String filename, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this has to come at once, on the main thread.
        startForeground(R.id.audio_cache_saver_notification, getForegroundNotification(this));
        /* CANCEL is handled here, outside the worker thread, so it reaches a save that is queued */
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (mCancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
        } else if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
        } else {
            try {
                writeMapFile(this, filename, map);
                broadcast(BROADCAST_SAVED, filename);
            } catch (IOException e) {
                broadcast(BROADCAST_ERROR, filename);
            }
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
