/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent records a starting
 * status, then handleLoading, handleExpanding or handleSaving does the work through a
 * Playlist.Serializer or Playlist.Builder kept in fields. Each status change goes through
 * setStatus, which also writes the status to shared preferences so the static getStatus and isX
 * helpers can read it from other components. The last loaded or expanded playlist is kept in a
 * static field, and later expand and save requests work on it, so a load or setPlaylist call must
 * come first. A CANCEL intent is handled in onStartCommand, which stops the active serializer or
 * builder.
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

public class Audio44593_PlaylistManager  extends IntentService {

    private static final String TAG = "PlaylistManager";

    //  Class constants
    public static final String

        ACTION_LOAD =
            "org.velreria.app08.Audio44593.PlaylistManager.action.LOAD",
        ACTION_EXPAND =
            "org.velreria.app08.Audio44593.PlaylistManager.action.EXPAND",
        ACTION_CANCEL =
            "org.velreria.app08.Audio44593.PlaylistManager.action.CANCEL",
        ACTION_SAVE =
            "org.velreria.app08.Audio44593.PlaylistManager.action.SAVE",

        DESCRIPTIONS_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        FILENAME=
            "org.velreria.app08.PlaylistManager.extra.FILENAME",
        FILES_RES_ID=
            "org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
        MAX_AGE_MILLISECS=
            "org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS",
        PLAYLIST=
            "org.velreria.app08.PlaylistManager.extra.PLAYLIST",
        PLAYLIST_ID=
            "org.velreria.app08.PlaylistManager.extra.PLAYLIST_ID",
        PREFS_NAME =
            "org.velreria.app08.Audio44593.PlaylistManager",
        SAVE_AFTER_EXPANDING =
            "org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        STATUS=
            "org.velreria.app08.PlaylistManager.extra.STATUS",
        TITLES_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
        TRACK_TYPES_RES_ID =
            "org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",

        BROADCAST_ERROR =
            "org.velreria.app08.Audio44593.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_EXPANDED =
            "org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_LOADED =
            "org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED =
            "org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED =
            "org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_SAVED";


    //  Class variables
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives this service instance and is shared with callers through getPlaylist
     * and setPlaylist. The broadcastLoaded and broadcastExpanded methods overwrite it before they
     * notify receivers.
     */
    private static Playlist
        mPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel the work in progress.
     */
    private volatile Playlist.Builder
        mPlaylistBuilder;

    /**
     * Replaced on each load and each save, so a cancel only reaches the most recent serializer.
     * Volatile for the same cross-thread reason as the builder.
     */
    private volatile Playlist.Serializer
        mPlaylistSerializer;

    /**
     * In-memory copy of the status. Broadcast extras read it, so setStatus must run before
     * broadcastError or broadcastNotLoaded is called.
     */
    private volatile PlaylistManagerStatus
        mStatus;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean
        mCancelled;

    //  Constructors
    public Audio44593_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio44593_PlaylistManager");
        // The initial UNKNOWN value is not written to preferences, so getStatus keeps returning
        // the last persisted status until setStatus first runs.
        mStatus = PlaylistManagerStatus.UNKNOWN;

    }


    //  Other methods
    private void broadcastError(String filename, String playlistId) {

        /**
         * Local broadcast
         */

        //  BROADCAST
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from this extra, which is why every caller sets mStatus
        // just before calling this method.
        broadcastIntent.putExtra(
                STATUS, mStatus.name());

        // Filename and playlist id are added only when known. Load and save failures pass a
        // filename, and expand failures pass an id.
        if (filename != null) {
            broadcastIntent.putExtra(
                    FILENAME,
                    filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID,
                    playlistId);
        }

        localBroadcastManager.sendBroadcast(
                broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {

        // A null playlist sends nothing and leaves the static playlist unchanged.
        if (playlist != null) {

            /**
             * Local broadcast
             */

            //  BROADCAST
            Intent
                broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist before sending the broadcast means a receiver that calls
            // getPlaylist gets the expanded version.
            mPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID,
                    playlist.getPlaylistId());

            localBroadcastManager.sendBroadcast(
                    broadcastIntent);
        }

    }

    private void broadcastLoaded(Playlist playlist, String playlistFilename) {

        if (playlist != null) {

            /**
             * Local broadcast
             */

            //  BROADCAST
            Intent
                broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as the expand broadcast: the shared playlist is in place before any
            // receiver reacts.
            mPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME, playlistFilename);
            broadcastIntent.putExtra(PLAYLIST_ID,
                    playlist.getPlaylistId());

            localBroadcastManager.sendBroadcast(
                    broadcastIntent);
        }

    }

    private void broadcastNotLoaded(String playlistFilename) {

        /**
         * Local broadcast
         */

        //  BROADCAST
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(
            BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT);
        // This broadcast carries no playlist id, because nothing was loaded.
        broadcastIntent.putExtra(
            STATUS, mStatus.name());
        broadcastIntent.putExtra(
            FILENAME, playlistFilename);

        localBroadcastManager.sendBroadcast(
                broadcastIntent);
    }

    private void broadcastSaved(String playlistFilename) {

        /**
         * Local broadcast
         */

        //  BROADCAST
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, playlistFilename);

        localBroadcastManager.sendBroadcast(
                broadcastIntent);
    }

    private Playlist expandRemotePlaylistItems(
            Playlist playlist, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Playlist
            expandedPlaylist = null;

        // A cancel that arrived before expansion started is reported here, and null is returned.
        // handleExpanding then sends no second error, because its last branch checks mCancelled.
        if (mCancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getPlaylistId());
            return null;
        }

        if (playlist != null) {

            Resources
                resources = getResources();
            String
                sourceFolder = playlist.getFolder();
            String
                playlistId = playlist.getPlaylistId();
            String
                activityClassName = playlist.getActivityClassName();

            Playlist.PlaybackMode
                playbackMode = playlist.getPlaybackMode();

            Playlist.PlaylistMode
                playlistMode = playlist.getPlaylistMode();

            Playlist.RepeatMode
                repeatMode = playlist.getRepeatMode();

            if (resources != null) {
                // A new builder replaces the field before building, so a CANCEL that arrives
                // during build() reaches this builder through onStartCommand.
                mPlaylistBuilder = new Playlist.Builder(playlistId,
                        activityClassName);

                if (mPlaylistBuilder != null) {
                    // Four string arrays are read from the resource ids in the intent. The fourth
                    // comes from trackTypesResId, and the arrays are passed to setItems in this
                    // order.
                    String[]
                        items = resources.getStringArray(filesResId),
                        titles = resources.getStringArray(titlesResId),
                        descriptions = resources.getStringArray(descriptionsResId),
                        files = resources.getStringArray(trackTypesResId);

                    // Folder and the three modes are copied from the source playlist, and only the
                    // items are replaced. If resources or the builder is null, the method returns
                    // null.
                    expandedPlaylist = mPlaylistBuilder.setFolder(sourceFolder)
                            .setPlaybackMode(playbackMode)
                            .setPlaylistMode(playlistMode)
                            .setRepeatMode(repeatMode)
                            .setItems(items, titles, descriptions,
                                    files)
                            .build();
                }

            }

        }

        return expandedPlaylist;
    }

    /**
     * Builds an explicit intent that targets this service. Callers pass it to startService, and
     * onHandleIntent routes it to handleLoading.
     */
    static Intent getLoadIntent(
            Context context, String playlistFilename,
            long maxAgeMillisecs) {

        Intent
            intent = new Intent(ACTION_LOAD, null,
                context, Audio44593_PlaylistManager.class);
        intent.putExtra(
            FILENAME, playlistFilename);
        intent.putExtra(
            MAX_AGE_MILLISECS, maxAgeMillisecs);

        return intent;
    }

    static Playlist getPlaylist() {

        return mPlaylist;
    }

    public static String getPlaylistManagerPrefix() {

        return PREFS_NAME + ".";

    }

    /**
     * Reads the status that setStatus persisted under the key STATUS. If the preference is
     * missing, it returns UNKNOWN. The stored enum name is turned back into the constant with
     * valueOf.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        String
            prefName;
        SharedPreferences
            preferences;
        PlaylistManagerStatus
            status = PlaylistManagerStatus.UNKNOWN;

        preferences = context.getSharedPreferences(
            Audio44593_PlaylistManager.PREFS_NAME, 0);

        if (preferences != null &&
            preferences.contains("STATUS")) {

            prefName = preferences.getString(
                "STATUS",
                PlaylistManagerStatus.UNKNOWN.name());

            status = PlaylistManagerStatus.valueOf(prefName);
        }

        return status;
    }

    private void handleExpanding(Intent intent) {

        String
            playlistFilename;
        Playlist
            expandedPlaylist;
        boolean
            saveAfterExpanding;
        int
            filesResId,
            titlesResId,
            descriptionsResId,
            trackTypesResId;

        if (mPlaylist != null) {
            String playlistId = mPlaylist.getPlaylistId();

            // A missing resource id defaults to 0.
            filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            playlistFilename = intent.getStringExtra(FILENAME);
            // An empty filename turns saving off whatever the extra says. Any other value leaves
            // the choice to SAVE_AFTER_EXPANDING, which defaults to false.
            saveAfterExpanding = !("".equals(playlistFilename));

            if (saveAfterExpanding) {
                saveAfterExpanding = intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING, false);
            }

            // Always expands the shared playlist, not a playlist passed in the intent.
            expandedPlaylist = expandRemotePlaylistItems(mPlaylist,
                    filesResId, titlesResId, descriptionsResId,
                    trackTypesResId);

            // The builder's own cancel flag is checked after build() returns, so a cancel that
            // arrived mid-build gives CANCELLED_EXPANDING instead of EXPANDED.
            if (mPlaylistBuilder != null &&
                mPlaylistBuilder.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // The audio service receives the expanded playlist before the broadcast, and the
                // broadcast then stores it as the shared playlist.
                AudioService.replaceLoadedPlaylist(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);

                if (saveAfterExpanding) {
                    // savePlaylist sets SAVING again here, because at this point the status is
                    // EXPANDED.
                    savePlaylist(expandedPlaylist, playlistFilename);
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

    private void handleLoading(Intent intent) {
        Playlist
            loadedPlaylist;
        String
            filename;
        long
            maxAgeMillisecs;

        filename = intent.getStringExtra(FILENAME);
        // With the default, a file written 25 hours ago has an age of 90,000,000 ms, which exceeds
        // 86,400,000 ms, so it is reported as STALE.
        maxAgeMillisecs = intent.getLongExtra(
            MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);  // Default = 1 day

        if (filename != null && !("".equals(filename))) {
            loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillisecs);


            // This check runs after the load has finished. A cancel therefore replaces whatever
            // status the load recorded (FRESH, STALE or another) with CANCELLED_LOADING, and the
            // loaded playlist is not broadcast.
            if (mCancelled ||
                mPlaylistSerializer != null && mPlaylistSerializer.isCancelled() ||
                mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {

                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (loadedPlaylist != null) {
                    broadcastLoaded(loadedPlaylist, filename);
                } else {
                    // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastNotLoaded(filename);
                }
            }
        } else {
            // A null or empty filename never reaches the serializer.
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private void handleSaving(Intent intent) {
        // Saves the shared playlist. If nothing has been loaded or expanded yet, savePlaylist gets
        // null and reports ERROR_SAVING.
        savePlaylist(mPlaylist,
            intent.getStringExtra(FILENAME));
    }

    /**
     * This and the following helpers compare only the persisted status, so they answer from any
     * component that has a ContextWrapper without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.LOADING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);

        return status == PlaylistManagerStatus.LOADING ||
            status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {

        return getStatus(context) == PlaylistManagerStatus.SAVING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistManagerStatus status = getStatus(context);

        return status == PlaylistManagerStatus.SAVING ||
            status == PlaylistManagerStatus.EXPANDING;
    }

    private Playlist loadSavedPlaylist(
        String filename, long maxAgeMillisecs) {

        Playlist
            loadedPlaylist = null;
        long
            currentTimeMillis,
            elapsedTimeMillis;

        //  Create a serializer that can be canceled
        mPlaylistSerializer = new Playlist.Serializer();

        if (mPlaylistSerializer != null) {
            try {
                // The clock is read before the file is read, so the age is measured from the start
                // of the request.
                currentTimeMillis = System.currentTimeMillis();
                mPlaylistSerializer.readFromFile(this, filename);

                // A cancelled or failed read is recorded as CANCELLED_LOADING or ERROR_LOADING.
                if (mPlaylistSerializer.isCancelled() ||
                    mPlaylistSerializer.isError()) {
                    setStatus(mPlaylistSerializer.isCancelled() ? PlaylistManagerStatus.CANCELLED_LOADING : PlaylistManagerStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                
                // The serializer's timestamp is compared with the clock. A negative age means the
                // timestamp lies in the future, and that case is also treated as stale.
                elapsedTimeMillis = currentTimeMillis - mPlaylistSerializer.getTimestamp();

                // A maxAgeMillisecs of zero or less turns the age check off, so any file that
                // reads successfully counts as FRESH.
                if (maxAgeMillisecs > 0 &&
                    (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistManagerStatus.STALE);

                } else {
                    loadedPlaylist = mPlaylistSerializer.createPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // Only fresh playlists are given to the audio service. Stale ones return null,
                    // and handleLoading then sends the not-loaded broadcast.
                    AudioService.putLoadedPlaylist(loadedPlaylist);
                }

                
            } catch (FileNotFoundException e) {
                // A missing file is a normal outcome, recorded as NOT_FOUND without a stack trace.
                // This catch must come before the IOException catch that it specialises.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {


        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
        // together with the filename, which may be null.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);

            // Stored in the field so that a CANCEL or onDestroy can reach the writer. onDestroy,
            // however, leaves it alone while the status is SAVING.
            mPlaylistSerializer = new Playlist.Serializer(playlist);

            if (mPlaylistSerializer != null) {

                try {
                    mPlaylistSerializer.writeToFile(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }

        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    private void saveToPrefs(String key, PlaylistManagerStatus status) {

        SharedPreferences
            preferences = getSharedPreferences(PREFS_NAME, 0);

        if (preferences != null) {
            SharedPreferences.Editor
                editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows, and other components reading it see the same value the receivers get.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later expand and save requests use, without a load.
     */
    static void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    private void setStatus(PlaylistManagerStatus status) {

        mStatus = status;
        // Both the field and the preference are updated, so in-process broadcasts and
        // cross-component status queries agree.
        saveToPrefs("STATUS", status);

    }


    //  Overridden Service Parent methods
    @Override
    public void onCreate() {
        super.onCreate();

        //  BROADCAST
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A serializer is cancelled only when no save is in progress, so that a write already
        // underway is not cut off while the service shuts down.
        if (mStatus != PlaylistManagerStatus.SAVING &&
            mPlaylistSerializer != null) {
            if (mPlaylistSerializer.isPending() ||
                mPlaylistSerializer.isRunning()) {
                mPlaylistSerializer.cancel();
            }
        }

        if (mPlaylistBuilder != null) {
            if (mPlaylistBuilder.isPending() ||
                mPlaylistBuilder.isRunning()) {
                mPlaylistBuilder.cancel();
            }
        }

        super.onDestroy();
    }


    //  Overridden IntentService Parent methods
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String
                action = intent.getAction();

            // Each action records its starting status before its handler runs. Intents with any
            // other action, including CANCEL after it is queued, fall through and do nothing.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);


                handleLoading(intent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                handleExpanding(intent);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                handleSaving(intent);
                return;
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String
                action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives, not after queued work,
            // so it can interrupt the request running on the worker thread. The intent is still
            // passed to super and queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.cancel();
                }

                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }

                // Asks the service to stop, and onDestroy then cancels any pending or running
                // builder and serializer that is not saving.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
