/*
 * Each request runs on the IntentService worker thread and reads the item, its playlist folder and
 * the sound type from extras; the type defaults to ringtone. Both storage paths open the source
 * through openAudio, stream it with copy and describe it with getSoundValues. getPublicDirectory
 * gives one folder name that serves as both the file location and the MediaStore relative path. A
 * non-null uri from either path is the one outcome that sets the default and sends the success
 * broadcast; any other outcome, including a caught exception, ends in the error broadcast.
 */
package org.velreria.app08;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies its audio
 * to the matching public folder, registers the copy with MediaStore and sets it with
 * RingtoneManager. From API 29 on, MediaStore takes the copy itself: the entry is inserted with a
 * relative path and the audio written through its uri. Broadcasts RINGTONE_SET or ERROR locally
 * when done.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Extra keys for the item, its playlist folder and the RingtoneManager type; the two names
     * after them are the local broadcast actions.
     */
    private static final String AUDIO_ITEM = "org.velreria.app08.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "org.velreria.app08.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "org.velreria.app08.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "org.velreria.app08.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "org.velreria.app08.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default has been set, so a null
        // uri and a caught exception both report failure.
        String action = BROADCAST_ERROR;
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = writeToMediaStore(item, folder, type);
            } else {
                // Before API 29 the file is written straight into the public folder first, and
                // only then is its path registered with MediaStore.
                uri = insertIntoMediaStore(item, copyToPublicFolder(item, folder, type), type);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // Other exception types are not caught here, so they end the request before any
            // broadcast is sent.
            Log.w(TAG, "Unable to set sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openAudio(item, folder);
        File dir = Environment.getExternalStoragePublicDirectory(getPublicDirectory(type));
        // The result of mkdirs is not checked; a folder that exists gives false, and one that
        // cannot be made surfaces as an IOException when the output stream is opened.
        dir.mkdirs();
        // The copy keeps the item's file name, e.g. an item file songs/bell.mp3 becomes bell.mp3
        // in the Ringtones folder, overwriting a file of that name.
        File copy = new File(dir, new File(item.getFile()).getName());
        try {
            // copy closes the output stream itself, so the finally only has to close the input.
            copy(in, new FileOutputStream(copy));
        } finally {
            in.close();
        }
        return copy;
    }

    private Uri writeToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openAudio(item, folder);
        try {
            String name = new File(item.getFile()).getName();
            // The same string both finds earlier copies and goes into the new entry, so the two
            // always match, e.g. Ringtones/ for a ringtone.
            String relativePath = getPublicDirectory(type) + "/";
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set earlier under the same name and folder is replaced.
            Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{name, relativePath}, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            ContentValues values = getSoundValues(item, name, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = resolver.insert(contentUri, values);
            // If insert returns null, nothing is written and null goes back, which onHandleIntent
            // reports as an error.
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String file = item.getFile();
        InputStream in;
        if (item.isAsset()) {
            // Assets live under the playlist folder when there is one.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + file : file;
            in = getAssets().open(path);
        } else if (item.isStreaming()) {
            in = new URL(file).openStream();
        } else {
            in = new FileInputStream(file);
        }
        return in;
    }

    /**
     * Reads in 8 KB chunks until end of stream; the output is closed even when a read fails, but
     * the input stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private Uri insertIntoMediaStore(AudioItem item, File copy, int type) {
        String path = copy.getAbsolutePath();
        ContentValues values = getSoundValues(item, copy.getName(), type);
        // Here the entry points at the file already on disk through its DATA path, and its size is
        // taken from that file.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, copy.length());
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set earlier under the same path is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * The title falls back to the file name when the item has none, and the MIME type comes from
     * the name's extension (bell.mp3 gives mp3) and is left out when unknown. For a notification
     * only IS_NOTIFICATION is true, and the entry is never flagged as music.
     */
    private static ContentValues getSoundValues(AudioItem item, String name, int type) {
        String title = item.getTitle();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title == null || title.length() == 0 ? name : title);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Any type other than notification or alarm, including the ringtone default, maps to the
     * Ringtones folder.
     */
    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
