package org.velreria.app08;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to one file per request, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries
 * FROM_URI and AUDIO_CACHE_FILENAME of its request.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "org.velreria.app08.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "org.velreria.app08.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "org.velreria.app08.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "org.velreria.app08.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.velreria.app08.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.velreria.app08.FileDownloader.broadcast.ERROR";

    public static final String ACCEPT_HEADER = "org.velreria.app08.extra.ACCEPT_HEADER";
    public static final String TIMESTAMP = "org.velreria.app08.extra.TIMESTAMP";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.velreria.app08.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES = "org.velreria.app08.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.velreria.app08.extra.TOTAL_BYTES";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the latest CANCEL per URI. A request made at or before that time is cancelled, the
     * running one included; later requests for the URI go ahead.
     */
    private final Map<String, Long> mCancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Has the system create the app-private folder that AudioCacheMap names without a Context.
        getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is recorded here, outside the worker thread, so it reaches a download that is
        // already running; it still goes on to onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
            if (uri != null) {
                mCancelTimes.put(uri, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() == null) {
            download(intent);
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = mCancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.TO_PATH);
        long requestTime = request.getLongExtra(TIMESTAMP, 0);
        boolean overwrite = request.getBooleanExtra(AudioCacheService.OVERWRITE, false);
        String accept = request.getStringExtra(ACCEPT_HEADER);
        ArrayList<String> unacceptables = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);

        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        if (isCancelled(uri, requestTime)) {
            broadcast(request, BROADCAST_CANCELLED);
            return;
        }
        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            broadcastError(request, "File already exists: " + toPath);
            return;
        }

        Intent downloading = broadcastIntent(request, BROADCAST_DOWNLOADING);
        downloading.putExtra(AudioCacheService.TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloading);

        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptables != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptables) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        broadcastError(request, "Unacceptable content type " + mimeType + ": " + uri);
                        return;
                    }
                }
            }

            // Unknown length goes out as 0, which leaves the notification without a bar.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(request, BROADCAST_PROGRESS);
                        progress.putExtra(AudioCacheService.TO_PATH, toPath);
                        progress.putExtra(PROGRESS_BYTES, done);
                        progress.putExtra(TOTAL_BYTES, total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
                complete = (n == -1);
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            String message = e.getMessage();
            broadcastError(request, e.getClass().getSimpleName() + ((message != null) ? ": " + message : ""));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (!complete) {
            file.delete();
            broadcast(request, BROADCAST_CANCELLED);
            return;
        }
        Intent downloaded = broadcastIntent(request, BROADCAST_DOWNLOADED);
        downloaded.putExtra(AudioCacheService.TO_PATH, toPath);
        downloaded.putExtra(AudioCacheService.AUTOPLAY, request.getBooleanExtra(AudioCacheService.AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            downloaded.putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplayIntent);
        }
        localBroadcastManager.sendBroadcast(downloaded);
    }

    private Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FROM_URI, request.getStringExtra(AudioCacheService.FROM_URI));
        intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        localBroadcastManager.sendBroadcast(broadcastIntent(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
