/*
 * Runs playlist load, expand and save requests for the Audio44594 player as an IntentService, so
 * each request is handled in turn on one worker thread. A caller starts it with an ACTION_* intent
 * whose extras give a file name, a maximum age or string-array resource ids. onHandleIntent
 * records a LOADING, EXPANDING or SAVING status and hands the intent to a handler, which reads or
 * writes through Playlist.Serializer or builds through Playlist.Builder. Each outcome goes into
 * mStatus and into shared preferences, where the static status helpers read it, and is then
 * announced by a local broadcast. The resulting playlist is kept in a static field that receivers
 * read with getPlaylist(), and a CANCEL intent is caught on the main thread in onStartCommand.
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

/**
 * Every handler ends by calling setStatus and then usually one broadcast method, so the status
 * extra a receiver sees matches the persisted status.
 */
public class Audio44594_PlaylistManager extends IntentService {

    /**
     * Action strings carry the Audio44594 prefix, so intents meant for the Audio44596 manager do
     * not match these checks.
     */
    public static final String ACTION_LOAD = "org.velreria.app08.Audio44594.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "org.velreria.app08.Audio44594.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "org.velreria.app08.Audio44594.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "org.velreria.app08.Audio44594.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "org.velreria.app08.Audio44594.PlaylistManager.broadcast.ERROR";

    /* Last loaded or expanded playlist; broadcasts carry only its id, receivers fetch it with getPlaylist() */
    private static Playlist mPlaylist;

    /**
     * The extra keys have no Audio44594 part and are the same strings the Audio44596 manager uses,
     * so one receiver can read extras from both.
     */
    public static final String FILENAME = "org.velreria.app08.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent, handleLoading uses 24 hours, and zero or a negative value turns
     * off the age check.
     */
    public static final String MAX_AGE_MILLISECS = "org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistManagerStatus.name(), taken from mStatus when the broadcast is built.
     */
    public static final String STATUS = "org.velreria.app08.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST = "org.velreria.app08.PlaylistManager.extra.PLAYLIST";

    public static final String PLAYLIST_ID = "org.velreria.app08.PlaylistManager.extra.PLAYLIST_ID";
    /* Resource ids of the string arrays used to expand a playlist */
    public static final String FILES_RES_ID = "org.velreria.app08.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /* SAVE_AFTER_EXPANDING requires also FILENAME (with a non-empty string) */
    public static final String SAVE_AFTER_EXPANDING = "org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String TAG = "PlaylistManager";
    /**
     * Preferences file that holds the status under the key "STATUS"; getStatus opens the same file
     * from any ContextWrapper.
     */
    public static final String PREFS_NAME = "org.velreria.app08.Audio44594.PlaylistManager";

    /**
     * Volatile because onStartCommand writes it on the main thread while the worker thread reads
     * it.
     */
    private volatile boolean mCancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can cancel a build that is
     * running on the worker thread.
     */
    private volatile Playlist.Builder mPlaylistBuilder;
    /**
     * Replaced by each load and each save; whichever serializer is current is the one CANCEL or
     * onDestroy reaches.
     */
    private volatile Playlist.Serializer mPlaylistSerializer;
    /**
     * In-memory copy of the last status; broadcastError and broadcastNotLoaded copy it into the
     * STATUS extra.
     */
    private volatile PlaylistManagerStatus mStatus = PlaylistManagerStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast method needs it, so none may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio44594_PlaylistManager() {
        super("Audio44594_PlaylistManager");
    }

    /**
     * Uses the current mStatus, so callers must call setStatus first; a null filename or id leaves
     * that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist sends nothing and leaves the static playlist unchanged.
     */
    private void broadcastExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending so a receiver that calls getPlaylist() gets this playlist.
            mPlaylist = expandedPlaylist;

            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.getPlaylistId());

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends the file name and playlist id; as with expanding, the playlist itself is published
     * through the static field first.
     */
    private void broadcastLoaded(final Playlist loadedPlaylist, final String filename) {
        if (loadedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylist = loadedPlaylist;

            broadcastIntent.putExtra(FILENAME, filename);
            broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.getPlaylistId());

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The STATUS extra tells why nothing was loaded, for example STALE or NOT_FOUND as set by
     * loadSavedPlaylist.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(STATUS, mStatus.name());
        broadcastIntent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // This should be called onHandleIntent()
    private Playlist expandRemotePlaylistItems(Playlist playlist, final int resFilesId, final int resTitlesId,
                                               final int resDescriptionsId, final int resTrackTypesId) {
        /* Stop early if a CANCEL arrived before expanding started */
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.getPlaylistId());
            // Returning null while mCancelled is true makes handleExpanding skip its own
            // ERROR_EXPANDING broadcast, so only this one error is sent.
            return null;
        }

        if (playlist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
                // A new builder for each expand, stored in the field before the build so a CANCEL
                // can reach it.
                mPlaylistBuilder = new Playlist.Builder(playlist.getPlaylistId(), playlist.getActivityClassName());

                if (mPlaylistBuilder != null) {
                    // The four ids come from the intent extras, where handleExpanding passes 0 for
                    // any that is missing.
                    final String[] files = resources.getStringArray(resFilesId);
                    final String[] titles = resources.getStringArray(resTitlesId);
                    final String[] descriptions = resources.getStringArray(resDescriptionsId);
                    final String[] trackTypes = resources.getStringArray(resTrackTypesId);

                    /* Copy the playlist settings and fill in the items from the resource arrays */
                    return mPlaylistBuilder.setFolder(playlist.getFolder()).setPlaybackMode(playlist.getPlaybackMode()).setPlaylistMode(playlist.getPlaylistMode())
                            .setRepeatMode(playlist.getRepeatMode()).setItems(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Reached when there is no playlist, no Resources or no builder.
        return null;
    }

    /**
     * Builds an explicit intent for this service; for example, maxAgeMillis 3,600,000 rejects a
     * saved file older than one hour.
     */
    static Intent getLoadIntent(Context context, final String filename, final long maxAgeMillis) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio44594_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);

        return loadIntent;
    }

    /**
     * The static field is shared by all instances in the process and outlives a single service
     * run.
     */
    static Playlist getPlaylist() {
        return mPlaylist;
    }

    public static String getPlaylistManagerPrefix() {
        return "org.velreria.app08.Audio44594.PlaylistManager.";
    }

    static PlaylistManagerStatus getStatus(ContextWrapper audioService) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        final SharedPreferences prefs = audioService.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored key the result stays UNKNOWN; otherwise the stored name is turned
            // back into the enum.
            if (prefs.contains("STATUS")) {
                final String statusString = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                return PlaylistManagerStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Expands the current static playlist into a new one filled from resources, publishes it, and
     * can save it.
     */
    private void handleExpanding(Intent intent) {
        if (mPlaylist != null) {
            final String playlistId = mPlaylist.getPlaylistId();

            final int resFilesId = intent.getIntExtra(FILES_RES_ID, 0);
            final int resTitlesId = intent.getIntExtra(TITLES_RES_ID, 0);
            final int resDescriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int resTrackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(FILENAME);
            // For example, FILENAME "list" with the flag true gives true; an empty name gives
            // false whatever the flag is.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            // The current playlist is the template; its id, folder and modes carry over to the
            // result.
            final Playlist expandedPlaylist = expandRemotePlaylistItems(mPlaylist, resFilesId, resTitlesId, resDescriptionsId, resTrackTypesId);

            // Checked before the result so that a build cancelled by a CANCEL is reported as
            // CANCELLED_EXPANDING.
            if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService receives the new playlist before any receiver is told of it.
                    AudioService.replaceLoadedPlaylist(expandedPlaylist);

                    broadcastExpanded(expandedPlaylist);

                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!mCancelled) {
                    // If mCancelled is set, the early return in expandRemotePlaylistItems has
                    // already sent the error.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else {
            // Nothing to expand until a playlist has been loaded or set with setPlaylist.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void handleLoading(Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        // Default 24 × 60 × 60 × 1000 = 86,400,000 ms, that is one day.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        PlaylistManagerStatus status;

        if (filename != null && !"".equals(filename)) {
            Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);

            // Any of the three cancel sources turns the result into CANCELLED_LOADING, replacing
            // the status loadSavedPlaylist wrote.
            if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled())
                           || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                status = PlaylistManagerStatus.CANCELLED_LOADING;
            } else {
                if (loadedPlaylist != null) {
                    // NOT_LOADED leaves the status loadSavedPlaylist set (FRESH is not among
                    // them), so receivers can tell STALE from NOT_FOUND.
                    broadcastLoaded(loadedPlaylist, filename);
                } else {
                    broadcastNotLoaded(filename);
                }

                // Returning here skips the shared error broadcast below.
                return;
            }
        } else {
            status = PlaylistManagerStatus.ERROR_LOADING;
        }

        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * Saves whatever playlist the static field holds; savePlaylist turns a null playlist or file
     * name into ERROR_SAVING.
     */
    private void handleSaving(Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        savePlaylist(mPlaylist, filename);
    }

    /**
     * The status helpers read the persisted value, so they give the last status written even from
     * a context that is not this service.
     */
    static boolean isExpanding(ContextWrapper audioService) {
        return (getStatus(audioService) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper audioService) {
        return (getStatus(audioService) == PlaylistManagerStatus.LOADING);
    }

    /**
     * True during either long-running phase; for example EXPANDED returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper audioService) {
        final PlaylistManagerStatus status = getStatus(audioService);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper audioService) {
        return (getStatus(audioService) == PlaylistManagerStatus.SAVING);
    }

    static boolean isSavingOrExpanding(ContextWrapper audioService) {
        final PlaylistManagerStatus status = getStatus(audioService);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    // This should be called onHandleIntent()
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field first so that a CANCEL arriving during readFromFile can reach this
        // serializer.
        mPlaylistSerializer = new Playlist.Serializer();
        if (mPlaylistSerializer != null) {
            PlaylistManagerStatus status;

            try {
                // Time is taken before the read, so the age is measured from when the load
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                mPlaylistSerializer.readFromFile(this, filename);

                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isError()) {
                    // For example, now 100,000,000 and timestamp 10,000,000 give 90,000,000 ms,
                    // which is over the 86,400,000 default, so the result is STALE.
                    final long elapsedTimeMillis = currentTimeMillis - mPlaylistSerializer.getTimestamp();
                    // A negative elapsed time, meaning a timestamp later than the clock, also
                    // counts as stale; maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0L && (elapsedTimeMillis < 0L || elapsedTimeMillis > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    } else {
                        final Playlist loadedPlaylist = mPlaylistSerializer.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        // The playlist goes to AudioService here, while the static field is set
                        // later by broadcastLoaded.
                        AudioService.putLoadedPlaylist(loadedPlaylist);

                        return loadedPlaylist;
                    }
                }
                // A cancelled or failed read that threw nothing is recorded here as
                // CANCELLED_LOADING or ERROR_LOADING.
                setStatus(mPlaylistSerializer.isCancelled() ? PlaylistManagerStatus.CANCELLED_LOADING : PlaylistManagerStatus.ERROR_LOADING);
                return null;
            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must stay before IOException because FileNotFoundException is a
                // subclass of it.
                status = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                status = PlaylistManagerStatus.ERROR_LOADING;
            }

            // Only the two exception paths reach this; the other paths return early.
            setStatus(status);
        }

        return null;
    }

    // This should be called onHandleIntent()
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the expand path reaches this method without passing through
            // onHandleIntent's SAVE branch.
            setStatus(PlaylistManagerStatus.SAVING);

            // onDestroy does not cancel this serializer while the status is SAVING.
            mPlaylistSerializer = new Playlist.Serializer(playlist);
            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.writeToFile(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // Reached for rejected input or after an IOException from writeToFile.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveToPrefs(final String key, final PlaylistManagerStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so when setStatus returns, getStatus in another
                // context sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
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

    @Override
    public void onDestroy() {
        // The serializer is left alone while the status is SAVING, so onDestroy does not cancel a
        // running write.
        if (mStatus != PlaylistManagerStatus.SAVING && mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
            mPlaylistSerializer.cancel();
        }

        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, in the order they
        // were started.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is recorded before the work so that the helpers report LOADING while
                // the load runs.
                setStatus(PlaylistManagerStatus.LOADING);
                handleLoading(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                handleExpanding(intent);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                handleSaving(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand() */
            }
        }
    }

    /**
     * Runs on the main thread, so it can set the flag and cancel while onHandleIntent is still
     * busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* CANCEL is handled here, outside the worker thread, so it can interrupt work that is already running */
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

                // Stops the service; onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
