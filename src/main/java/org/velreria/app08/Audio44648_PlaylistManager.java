/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist file and rejects it
 * as stale when it is older than a maximum age. Otherwise the playlist goes into the static
 * mPlaylist and to AudioService. An expand rebuilds that stored playlist from four string-array
 * resources and may then save it, and a save writes mPlaylist to a file. Each status change is
 * kept in mStatus and in shared preferences, so static helpers can query progress from any
 * component. A cancel intent is caught in onStartCommand on the main thread, which stops the
 * active serializer or builder.
 */
package org.velreria.app08;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio44648_PlaylistManager extends IntentService {

    private static final String TAG = "PlaylistManager";

    public static final String PREFS_NAME =
            "org.velreria.app08.Audio44648.PlaylistManager";

    /**
     * Action names are PREFS_NAME plus "." plus a suffix, for example
     * "org.velreria.app08.Audio44648.PlaylistManager.action.LOAD". PREFS_NAME is a
     * compile-time constant, so it is already set when these are initialized.
     */
    public static final String ACTION_LOAD = getPlaylistManagerPrefix()+"action.LOAD";
    public static final String ACTION_EXPAND = getPlaylistManagerPrefix()+"action.EXPAND";
    public static final String ACTION_SAVE = getPlaylistManagerPrefix()+"action.SAVE";
    public static final String ACTION_CANCEL = getPlaylistManagerPrefix()+"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getPlaylistManagerPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPlaylistManagerPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPlaylistManagerPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPlaylistManagerPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            getPlaylistManagerPrefix()+"broadcast.ERROR";

    public static final String FILENAME =
            "org.velreria.app08.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST =
            "org.velreria.app08.PlaylistManager.extra.PLAYLIST";
    public static final String STATUS =
            "org.velreria.app08.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_MILLISECS =
            "org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID =
            "org.velreria.app08.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING =
            "org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist from one run of the service outlives the instance and can be reached
     * through getPlaylist and setPlaylist without a service object. Loads and expands replace it,
     * and saves read it.
     */
    private static Playlist mPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand on
     * the main thread reads them to cancel them. Each holds the latest serializer or builder and
     * is replaced on every load, save or expand.
     */
    private volatile Playlist.Serializer mPlaylistSerializer;
    private volatile Playlist.Builder mPlaylistBuilder;
    /**
     * Set on the main thread when a cancel intent arrives and read by the handlers on the worker
     * thread. Once set, it stays true for this instance.
     */
    private volatile boolean mCancelled;

    public static String getPlaylistManagerPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Status of the request in progress in this instance. setStatus keeps it in step with the
     * stored preference, and the error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;

    /**
     * Reads the status last stored by setStatus under the key "STATUS" and falls back to UNKNOWN
     * when the key is absent. The stored text comes from name(), so valueOf maps it back to the
     * same constant. A string that is not a constant name would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS", PlaylistManagerStatus.UNKNOWN.name()));

            }
        }
        return status;
    }

    public Audio44648_PlaylistManager() {
        super("Audio44648_PlaylistManager");
    }


    /**
     * Builds an explicit intent for this service that carries the file name and maximum age for a
     * load. An age of 0 or less turns off the staleness check in loadSavedPlaylist.
     */
    static Intent getLoadIntent(
            Context context,
            String filename,
            long maxAgeMillisecs) {

        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audio44648_PlaylistManager.class);

        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, maxAgeMillisecs);
        return loadIntent;
    }

    static Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * These predicates read the persisted status, not mStatus, so they report the last value
     * written even when no instance of the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistManagerStatus status = getStatus(context);

        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.LOADING;
    }

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistManagerStatus status = getStatus(context);

        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.SAVING;
    }

    /**
     * The STATUS extra lets receivers tell which failure happened, for example CANCELLED_LOADING
     * or ERROR_SAVING. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent statusIntent = new Intent();

        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(STATUS, mStatus.name());
        if (filename != null) {
            statusIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent statusIntent = new Intent();

            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is updated before the broadcast goes out, so a receiver that
            // calls getPlaylist gets the expanded one.
            mPlaylist = playlist;
            statusIntent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
            localBroadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent statusIntent = new Intent();

            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, mPlaylist is replaced before receivers are told, so getPlaylist
            // returns the loaded playlist when they react.
            mPlaylist = playlist;
            statusIntent.putExtra(FILENAME, filename);
            statusIntent.putExtra(PLAYLIST_ID, playlist.getPlaylistId());
            localBroadcastManager.sendBroadcast(statusIntent);
        }
    }

    /**
     * Sent when a load ends without a playlist. STATUS tells receivers why, for example STALE,
     * NOT_FOUND or ERROR_LOADING as set by loadSavedPlaylist.
     */
    private void broadcastNotLoaded(String filename) {
        Intent statusIntent = new Intent();

        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(STATUS, mStatus.name());
        statusIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();

        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The new playlist keeps the source's id, activity class name, folder, and playback, playlist
     * and repeat modes, but takes its items from four parallel string-array resources. It returns
     * null when a cancel came first or when playlist or resources are null. The builder is kept in
     * mPlaylistBuilder before building so that a cancel can reach it while build runs.
     */
    private Playlist expandRemotePlaylistItems(
            Playlist playlist,
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId) {

        Playlist builtPlaylist = null;

        // A cancel that arrived before expansion is reported here. handleExpanding then gets a
        // null result and, with mCancelled set, does not add a generic expansion error.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getPlaylistId());
            return builtPlaylist;
        }

        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                mPlaylistBuilder = new Playlist.Builder(
                        playlist.getPlaylistId(),
                        playlist.getActivityClassName());

                if (mPlaylistBuilder != null) {


                    // An absent resource-id extra arrives as 0. That is not a valid resource id,
                    // so getStringArray throws Resources.NotFoundException for it.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    builtPlaylist = mPlaylistBuilder.setFolder(playlist.getFolder())
                            .setPlaybackMode(playlist.getPlaybackMode())
                            .setPlaylistMode(playlist.getPlaylistMode())
                            .setRepeatMode(playlist.getRepeatMode())
                            .setItems(
                                    files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return builtPlaylist;
    }

    /**
     * Expands the playlist held in mPlaylist, which an earlier load or setPlaylist must have set,
     * using resource ids from the intent. A cancelled builder gives CANCELLED_EXPANDING. A built
     * playlist gives EXPANDED, is handed to AudioService and broadcast, and is optionally saved.
     * Any other result gives ERROR_EXPANDING unless a cancel was already reported.
     */
    private void handleExpanding(Intent intent) {

        Playlist playlist = mPlaylist;

        Playlist playableRemotePlaylist;
        if (playlist != null) {

            String playlistId = playlist.getPlaylistId();

            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving needs a non-empty file name and the SAVE_AFTER_EXPANDING flag. A null file
            // name passes this test, and savePlaylist then reports ERROR_SAVING for it.
            boolean savePlaylist = !"".equals(filename)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            playableRemotePlaylist = expandRemotePlaylistItems(
                    playlist, filesResId,
                    titlesResId, descriptionsResId,
                    trackTypesResId);

            if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playableRemotePlaylist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);

                AudioService.replaceLoadedPlaylist(playableRemotePlaylist);

                broadcastExpanded(playableRemotePlaylist);

                if (savePlaylist) {
                    // Saving here moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and its broadcast follows the expanded one.
                    savePlaylist(playableRemotePlaylist, filename);
                }
            } else if (!mCancelled) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    /**
     * Loads the named playlist file. A null or empty name gives ERROR_LOADING and an error
     * broadcast. Cancellation is checked after the load returns, on the flag and on both workers,
     * so a cancel during reading reports CANCELLED_LOADING even if a playlist was read.
     */
    private void handleLoading(Intent intent) {

        String filename = intent.getStringExtra(FILENAME);
        // Defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

        PlaylistManagerStatus status = PlaylistManagerStatus.ERROR_LOADING;
        if (filename != null && !"".equals(filename)) {

            Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);

            if (mCancelled
                    || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled())
                    || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {

                status = PlaylistManagerStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);

            } else if (playlist != null) {

                // FRESH was already set by loadSavedPlaylist, so this branch only announces the
                // playlist and stores it.
                broadcastLoaded(playlist, filename);

            } else {

                broadcastNotLoaded(filename);
            }
        } else {
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves the shared mPlaylist under the intent's file name. A null playlist or a missing name
     * ends in ERROR_SAVING inside savePlaylist.
     */
    private void handleSaving(Intent intent) {

        String filename = intent.getStringExtra(FILENAME);
        Playlist playlist = mPlaylist;

        savePlaylist(playlist, filename);
    }

    /**
     * Reads the file with a new serializer, kept in mPlaylistSerializer so a cancel can reach it.
     * A playlist comes back only when the read is neither cancelled nor in error and the file is
     * fresh. Other paths return null with status STALE, ERROR_LOADING or NOT_FOUND, and a cancel
     * leaves the status as it was.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        mPlaylistSerializer = new Playlist.Serializer();

        if (mPlaylistSerializer != null) {

            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                mPlaylistSerializer.readFromFile(this, filename);

                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isError()) {

                    long age = now - mPlaylistSerializer.getTimestamp();

                    // Example: with a maximum of 86,400,000 and a timestamp 100,000,000 ms before
                    // now, age is 100,000,000, which is above the maximum, so the file is STALE. A
                    // timestamp later than now gives a negative age and is also stale. A maximum
                    // of 0 or less accepts any timestamp.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                        setStatus(PlaylistManagerStatus.STALE);

                    } else {

                        playlist = mPlaylistSerializer.createPlaylist(this);

                        setStatus(PlaylistManagerStatus.FRESH);

                        // Only a fresh playlist reaches AudioService. Stale, missing or failed
                        // files leave it untouched.
                        AudioService.putLoadedPlaylist(playlist);
                    }
                } else if (mPlaylistSerializer.isError()) {

                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist with a new serializer. Success sets SAVED and sends the saved broadcast.
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistManagerStatus.SAVING);

            mPlaylistSerializer = new Playlist.Serializer(playlist);

            if (mPlaylistSerializer == null) {
                return;
            }

            try {

                mPlaylistSerializer.writeToFile(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared failure path below, which every failed case
                // reaches.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is written before the
     * next step of the handler runs.
     */
    private void saveToPrefs(String name, PlaylistManagerStatus value) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }


    static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * All status changes in this class go through here, which keeps the field and the stored
     * preference together.
     */
    private void setStatus(PlaylistManagerStatus status) {

        mStatus = status;
        saveToPrefs("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running serializer is cancelled unless the status is SAVING, so a write in
     * progress is left to finish. An active builder is cancelled in any state.
     */
    @Override
    public void onDestroy() {

        if (mStatus != PlaylistManagerStatus.SAVING
                && mPlaylistSerializer != null
                && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {

            mPlaylistSerializer.cancel();
        }

        if (mPlaylistBuilder != null
                && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {

            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order. The status is set
     * to LOADING, EXPANDING or SAVING before each handler runs. ACTION_CANCEL needs nothing here
     * because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistManagerStatus.LOADING);
                handleLoading(intent);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistManagerStatus.EXPANDING);
                handleExpanding(intent);

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistManagerStatus.SAVING);
                handleSaving(intent);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before it waits in the queue, so a
     * cancel can stop work the worker thread is busy with. The cancel intent is still passed to
     * super and queued, and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                mCancelled = true;

                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancel();
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
