/*
 * Shows a bundled audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in the list, seek bar, time labels, play/pause buttons and
 * shuffle and repeat indicators. The playlist comes from resource arrays in onCreate, or, when
 * those arrays hold expandable items, from Audio44648_PlaylistManager, whose local broadcasts
 * replace mPlaylist and resynchronize it with the service. Commands reach the service as started
 * intents, and its broadcasts are acted on only while it holds a playlist with the same ids. The
 * binding and receivers set up in onStart are released in onStop, and context menus offer track
 * info and sharing.
 */
package org.velreria.app08;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Besides the button click listener, the activity receives row callbacks from both adapter types.
 * itemClicked and createContextMenu get the row position, which doubles as the context menu item
 * id so onContextItemSelected can recover it.
 */
public class Audio44648 extends AndromoActivity implements
        View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {

    private static final String TAG = "AudioActivity";

    // Firebase
    private static final String ACTIVITY_TYPE = "Audio";

    // Preferences
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    /**
     * getPreferences() picks AUDIO_PREFS_NAME in audio mode and this name otherwise. PLAYLIST_MODE
     * and REPEAT_MODE are the keys under which the shuffle and repeat enums are stored by name, so
     * a stored value must match an enum constant for valueOf to succeed.
     */
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST = "PLAYLIST";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    // Permissions
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * The three WRITE_EXTERNAL_STORAGE codes serve both as the value kept in
     * mPermissionRequestType and as the request code passed to ActivityCompat.requestPermissions,
     * so onRequestPermissionsResult maps a result straight back to the ringtone, notification or
     * alarm type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by askToModifySystemSettings;
     * onActivityResult matches it to resume the pending sound assignment.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Pending permission request: the type code and row position are stored before any dialog or
     * system prompt appears and reset to -1 once the flow ends, whether granted, denied or
     * cancelled. -1 in either field means nothing is pending.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    // Context menu ids
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    /**
     * These ids become the group id of each context menu item, while the item id carries the row
     * position; onContextItemSelected switches on the group and reads the position back from the
     * item id. The values only need to be distinct.
     */
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    // Cache
    private static final String OLD_CACHE_FILENAME = "Audio44648_cache.dat";

    // For custom non-configuration instance (see {@link #onRetainCustomNonConfigurationInstance})
    private boolean mOrientationChanging = false;

    // Dialogs
    private static final int DIALOG_LOADING = 1;
    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Content view of the track info dialog, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown because
     * onPrepareDialog passes it to getTrackInfo, it survives recreation as a parcelable, and it is
     * cleared when the fetch finishes, fails or is cancelled.
     */
    private AudioItem mGettingTrackInfo;

    // Track info saved in instance state
    private boolean mShowingTrackInfo;
    /**
     * Text of the track info dialog, kept in fields so onSaveInstanceState can save it and
     * onPrepareDialog can redraw the dialog after recreation. A null or empty value hides that
     * section's heading, rule and text.
     */
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoDescription;
    private String mTrackInfoTitle;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private int mTrackInfoScrollY;
    private volatile String mLastBad7Html;  // when we know a Station/7.html url won't work, don't try again

    // Refresh option menu item
    private boolean mStartProgressWhenActionReady;
    /**
     * mNeedRefreshAction decides whether onCreateOptionsMenu keeps the refresh item, and mRefresh
     * holds that item once the menu exists. mStartProgressWhenActionReady records a startProgress
     * call made before mRefresh was set, so the spinner starts when the menu is built.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefresh;
    /**
     * True when the track type and file arrays contain expandable items. It selects the
     * load-or-expand path in onCreate, the save in onStop and the reload in onRestart, and it is
     * kept across recreation.
     */
    private boolean mPlaylistIsExpandable;

    // Playlist synchronization
    private static final int EPISODE_ACTIVITY_RESULT = 1;
    /**
     * Position of this activity in activity_000_classes, found once in onCreate. Share text uses
     * the matching title from activity_000_titles when it has nothing else to say.
     */
    int mActivityIndex = -1;
    /**
     * Latest cache refresh task; onStop cancels it and drops the reference.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    // Playlist info
    private Playlist mPlaylist;

    // Context and options menu entries
    private boolean bContextRingtoneEnabled = false;
    /**
     * The ringtone, notification and alarm context entries are added and handled only when their
     * flag is true, and the ringtone entry also needs isPhone(). With these values the non-podcast
     * menu offers track info and share.
     */
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    // Audio service
    private boolean mBound = false;
    private boolean mBinding = false; // true once binding to the service has been requested
    /**
     * Service instance from the binder, set in onServiceConnected and cleared in onDestroy. Most
     * callers check it for null because UI events can arrive before the bind completes.
     */
    private AudioService mService;

    // Audio cache service
    private boolean mBoundToCache = false;
    /**
     * Cache service state used by the podcast-mode code: mAudioCacheService is set when
     * mAudioCacheConnection connects and cleared by unbindFromAudioCache.
     */
    private boolean mBindingToCache = false;
    private AudioCache mAudioCache = null;
    private AudioCacheService mAudioCacheService = null;

    // Broadcast receivers
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Each receiver field is null while unregistered. The register methods create a receiver only
     * when the field is null, so repeated onStart calls do not register twice, and the unregister
     * methods null the field again.
     */
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    // Local Broadcast Manager
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Player type passed to the audio service
    private static final int mPlayerType = 0;

    // Default play mode from the podcast preferences
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    // Auto play state info
    private int mAutoPlayTrack = -1;
    /**
     * mAutoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * onServiceConnected and initializeList each check it once both the playlist and the service
     * exist and reset it to -1 afterwards, so the request is acted on at most once.
     */
    private boolean mAutoplayFirstTrack;

    // Refresh audio cache
    static final long MAX_AGE_MILLISECS = 86400000L;
    /**
     * When the cache service connects it is set to this map file and
     * mergeAndDeleteAudioCacheMapFile is called with OLD_CACHE_FILENAME; the cache LOADED
     * broadcast is acted on for either name.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * mDownloadEnabled gates the podcast download entries in the context menu; mParentCheck is
     * shared by all instances and answers isParentReachable.
     */
    private static boolean mDownloadEnabled = true;
    private static ParentCheck mParentCheck = new ParentCheck();

    // UI
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * One toast reused by statusToast, so a new status message replaces the text of the last one
     * instead of queuing another toast.
     */
    private Toast mToast = null;
    /**
     * Tints for enabled and disabled controls. Both start at the same constant and are replaced by
     * setMediaControlColors from the toolbar theme in onCreate and again when the toolbar swatch
     * is ready.
     */
    private int mediaControlsColor = -536870913;
    private int mediaControlsColorDisabled = -536870913;
    private int mediaControlsBackgroundColor;
    /**
     * Last text given to setStatusText, kept even when the title view is absent so it can be saved
     * across recreation and compared with the no_track string when the service stops.
     */
    private String mStatusText;

    // Views
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Views are looked up lazily and cached. onStop nulls mTitle and mSeekBar so later calls find
     * them again, and a null mSeekBar also stops onEverySecond from rescheduling itself.
     */
    private TextView mTitle;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private ImageButton mStopButton;

    // Indicators
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Visibility phase of the paused-time blink, flipped on every mBlinker tick.
     */
    private boolean blinkOn = false;

    // Handler
    private final Handler mHandler = new Handler();

    // Track the original rotation of the display
    private int mOriginalRotation = -1;

    /*******************
     * Service Handling
     *******************/
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String notificationTitle) {
        // Builds a PLAY intent for AudioService with the track index, the player type, the
        // playlist id when a playlist is given and the playlist manager prefix; the title extra is
        // added only when non-empty. If the manager supplies a load intent for the JSON playlist
        // file, it is wrapped in a service PendingIntent and attached as PLAYLIST_LOAD_INTENT.
        Intent playIntent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44648_PlaylistManager.getPlaylistManagerPrefix());
        if (notificationTitle != null && ! notificationTitle.isEmpty()) {
            playIntent.putExtra("org.velreria.app08.extra.TITLE", notificationTitle);
        }
        Intent loadIntent = Audio44648_PlaylistManager.getLoadIntent(context, "Audio44648_playlist.json", 0L);
        if (loadIntent != null) {
            // The request code comes from RequestCode.getNext(). Android treats PendingIntents for
            // equal intents with the same request code as one token, so the code decides whether
            // an existing one is reused.
            PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0);
            playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
        }
        return playIntent;
    }

    /**
     * Wraps getLoadAndPlayServiceIntent in a service PendingIntent with the caller's request code
     * and flags. The download-and-play menu action passes a fresh code and flags 0 and hands the
     * result to the cache service as its autoplay intent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String notificationTitle, int requestCode, int flags) {
        PendingIntent playPendingIntent = null;
        Intent playIntent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, notificationTitle);
        if (playIntent != null) {
            playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, flags);
        }
        return playPendingIntent;
    }

    /**
     * Connection to AudioService. On connect it adopts or seeds the service playlist, refreshes
     * the seek bar and indicators and runs any pending autoplay request.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the LocalService instance
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();

            // mBound must be true before attachSeekBar and playTrack run below, because playTrack
            // binds again when mBound is false.
            mBound = true;
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // Synchronize with service
            if ((mService != null) && isSamePlaylist()) {
                // A paused service holding this playlist starts the blinking time label, matching
                // what the Paused broadcast does.
                if (mService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            // Initialize Activity
            if ((mPlaylist != null) && (mService != null)) {
                // Synchronize with service
                Playlist servicePlaylist = mService.getPlaylist();
                // An empty service receives this playlist. A service already holding a playlist
                // with the same id becomes the source instead: mPlaylist and the adapter switch to
                // its instance, so current track and player state come from the service. A service
                // holding a different playlist is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    // Update RecyclerView Adapter
                    if (isInPodcastMode()) {
                        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Refresh audio cache
                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // A pending track plays only when the service is stopped, or paused on a different
                // playlist; a playing service keeps its track. Either way the request is consumed.
                // Example: AutoPlayTrack 2 while the service plays another playlist leaves
                // playback alone and resets mAutoPlayTrack to -1.
                if (mAutoPlayTrack >= 0) {
                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                } else if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }
            // Indicators are drawn after the service exists because getPlaylistMode and
            // getRepeatMode fall back to the service when neither preferences nor mPlaylist give a
            // value.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. In podcast mode it tells AudioService to use the cache,
     * gives the adapter the cache and starts a cache refresh.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the LocalService instance
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            // The cache service is pointed at CACHE_FILENAME first, then
            // mergeAndDeleteAudioCacheMapFile is called with the old file name; bindToAudioCache
            // repeats the same pair when already bound.
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            if (isInPodcastMode()) {
                // Update AudioService
                if ((mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()))) {
                    mService.setUseAudioCache(true);
                }

                // Update RecyclerView.Adapter
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                // Verify items are present on external storage
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter is given null in place of the cache service when the connection drops.
            mBoundToCache = false;
            mAudioCache = null;
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    // Refresh Audio Cache and update UI
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        /**
         * Reconciles the cache entry of each playlist file with the files on external storage and,
         * when the audio service is bound, with its playback state. It returns whether any entry
         * changed, so onPostExecute redraws the list only then; the loop stops early once the task
         * is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bCacheChanged;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false and the list is not redrawn.
            if ((mPlaylist == null) || (mAudioCacheService == null)) {
                return new Boolean(false);
            }
            // Storage state is read once per run. When storage is not readable, every entry marked
            // cached fails the file check and is marked not cached.
            boolean bExternalStorageReadable = FileUtils.isExternalStorageReadable();
            boolean bExternalStorageWriteable = FileUtils.isExternalStorageWriteable();
            // Without the audio service only the storage check runs; the second branch adds
            // starting queued downloads and the playback status updates.
            if (mService == null) {
                bCacheChanged = false;
                for (int i = 0, size = mPlaylist.size(); (i < size) && !isCancelled(); ++i) {
                    AudioItem track = mPlaylist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String file = track.getFile();
                    // Files without a cache map entry are skipped. Each correction below sets
                    // bCacheChanged so the list is redrawn afterwards.
                    if (mAudioCacheService.containsKey(file)) {
                        CacheItem cacheItem = mAudioCacheService.get(file);
                        if (cacheItem.isCached()) {
                            // Cache item thinks we have downloaded.
                            boolean bCacheFileExists = bExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile());
                            if (! bCacheFileExists) {
                                // File isn't available, set flag indicating we might need to download it
                                mAudioCacheService.setIsCached(file, false);
                                bCacheChanged = true;
                            }
                        } else {
                            // Cache item doesn't think we have downloaded.
                            if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                // But its status says downloaded, so check the file system
                                boolean bCacheFileExists = bExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile());
                                if (bCacheFileExists) {
                                    // File is available but cache list doesn't think it is, so set flag indicating we have it
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }
                                bCacheChanged = true;
                            }
                            // Otherwise we already know we don't have it
                        }
                    }
                }
            } else {
                bCacheChanged = false;
                // bSamePlaylistId ties playback status to this list. When the service holds
                // another playlist, AudioItem.emptyItem() is the comparison item and the playback
                // updates at the end of the loop are skipped, because they also require
                // bSamePlaylistId.
                boolean bSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                AudioItem currentItem = bSamePlaylistId ? mService.getCurrentItem() : AudioItem.emptyItem();
                for (int i = 0, size = mPlaylist.size(); (i < size) && !isCancelled(); ++i) {
                    AudioItem track = mPlaylist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String file = track.getFile();
                    boolean bSameFile = track.hasSameFileAs(currentItem);
                    if (mAudioCacheService.containsKey(file)) {
                        CacheItem cacheItem = mAudioCacheService.get(file);
                        if (cacheItem.isCached()) {
                            // Cache item thinks we have downloaded.
                            boolean bCacheFileExists = bExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile());
                            if (! bCacheFileExists) {
                                // File isn't available, set flag indicating we might need to download it
                                mAudioCacheService.setIsCached(file, false);
                                bCacheChanged = true;
                            }
                        } else {
                            // Cache item doesn't think we have downloaded.
                            if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                // But its status says downloaded, so check the file system
                                boolean bCacheFileExists = bExternalStorageReadable && cacheFileExists(cacheItem.getCacheFile());
                                if (bCacheFileExists) {
                                    // File is available but cache list doesn't think it is, so set flag indicating we have it
                                    mAudioCacheService.setIsCached(file, true);
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }
                                bCacheChanged = true;
                            }
                            // Otherwise we already know we don't have it
                        }
                        CacheItem.Status previousStatus = cacheItem.getStatus();
                        // QUEUED entries start downloading once storage is writable, except items
                        // that are not streaming or whose type reports isShoutcast(). The two
                        // false arguments ask for no extra notification since the item already has
                        // a queued status.
                        if (bExternalStorageWriteable && previousStatus == CacheItem.Status.QUEUED) {
                            // Storage is writable, so start downloading the queued item
                            if (!track.isStreaming()
                                    || track.getTrackType().isShoutcast()) {
                                // skip shoutcast streams
                            } else {
                                mAudioCacheService.downloadAndAddToCache(track.getFile(), false, false); // since we already have a queued status, don't notify
                            }
                        } else if ((previousStatus == CacheItem.Status.PLAYING)
                                || (previousStatus == CacheItem.Status.STREAMING)) {
                            // Since the current item no longer matches the playlist, we must have switched tracks
                            if ((bSamePlaylistId && bSameFile)) {
                                // do nothing
                            } else {
                                // Example: a row still marked PLAYING while the service now plays
                                // another file, or another playlist, becomes STOPPED.
                                mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                bCacheChanged = true;
                            }
                        }
                    }
                    // For the service's current file the status follows the service: STREAMING for
                    // a remote data source, PLAYING for local data, PAUSED when paused. Any other
                    // service state leaves the status as set above. Each of these updates sets
                    // bCacheChanged, so the list redraws while a track plays or is paused.
                    if (bSamePlaylistId && bSameFile) {
                        if (mService.isPlaying()) {
                            if (mService.isRemoteDataSource()) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                            } else {
                                mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                            }
                            bCacheChanged = true;
                        } else if (mService.isPaused()) {
                            mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                            bCacheChanged = true;
                        } // else Service is not playing or paused, so we aren't STREAMING or PLAYING
                    }
                }
            }
            return new Boolean(bCacheChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is redrawn only when the task was not cancelled and something changed;
            // the view or its adapter may be gone by then, hence the null checks.
            if (!isCancelled() && result.booleanValue()) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles AudioService local broadcasts. State changes update buttons, seek bar, blink and
     * status text; position changes update the seek bar and time; text changes update the status
     * line; a non-null error message replaces the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isSamePlaylist()) {
                return; // ignore requests that have a different playlist
            }
            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                // Enum.valueOf throws if the STATE extra is missing or is not a State name.
                AudioService.State playerState = AudioService.State.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing shows the pause button early, stops the blink and resets seek bar
                    // and time to zero for the new track.
                    case Preparing:
                        if (mService != null) {
                            setStatusText(mService.getNowPlayingText());
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        // Playing re-attaches the seek bar, which reads duration and position
                        // again and restarts the one-second updates.
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // If now playing text isn't "No track", set the status text to empty.
                        if (mStatusText != null) {
                            if (! mStatusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row of the current track shows the
                // new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are milliseconds; the same value drives the seek bar progress and the
                // time label.
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else if (isInRadioMode()) {
                    int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPosition));
                }
            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        // No text, so show "No track"
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((mService != null)
                             && (mService.getState() == AudioService.State.Stopped)
                             && (mStatusText != null)) {
                        if (! mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setStatusText(nowPlayingText);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore track change messages. Indicator is updated within state change messages
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Respond to AudioCacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are acted on only in podcast mode and ignored otherwise.
            if (!isInPodcastMode()) {
                return;
            }
            String action = intent.getAction();
            if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (mPlaylist != null)) {
                    mPlaylist.findByFile(fromUri);
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                // File has been removed and will need to be downloaded again
                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                // The toast appears only when the deleted file belongs to this playlist;
                // findByFile returns -1 for others.
                if ((fromUri != null) && (fromUri.length() > 0) && (mPlaylist != null)) {
                    int index = mPlaylist.findByFile(fromUri);
                    if (index != -1) {
                        Toast.makeText(Audio44648.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two map files this activity uses trigger a refresh. The adapter is
                // redrawn right away and again by the task if entries changed.
                String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                if (filename != null) {
                    if ((filename.equals(Audio44648.CACHE_FILENAME)) || (filename.equals(Audio44648.OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for cancelled downloads
            } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Audio44648.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Respond to SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Respond to Audio44648_PlaylistManager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles Audio44648_PlaylistManager results. A loaded or expanded playlist replaces
         * mPlaylist and is merged with the service state, a NOT_LOADED result starts expansion
         * from the resource arrays, and expansion results or errors stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service with the
                // previous list; a service with no playlist counts as the same.
                boolean samePlaylistId = (mService != null)
                        && ((mService.getPlaylist() == null)
                               || (mService.getPlaylist().hasSameIds(mPlaylist)));
                // Repeat and shuffle modes are read before the swap because their fallbacks
                // consult mPlaylist; the new playlist is then set to these modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist playlist = Audio44648_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(mode);
                    synchronizeWithService(mPlaylist); // changes mPlaylist
                    initializeList();
                    initializeIndicators();
                    // A loaded playlist is written back through the manager after its modes and
                    // service state were applied.
                    savePlaylist();
                    // When the service held the old list, or none, it receives the new instance
                    // and player type here as well.
                    if (samePlaylistId) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    // Synchronize with service
                    if ((mService != null) && isSamePlaylist()) {
                        if (mService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }
                    // Update menu options if list type has changed from static to remote
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result falls back to expandRemotePlaylistItems, which sends the
                // EXPAND request and starts the refresh spinner.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED but without a save request, since expansion is
                // requested with SAVE_AFTER_EXPANDING; the spinner is stopped even when no
                // playlist came back.
                boolean samePlaylistId = (mService != null)
                        && ((mService.getPlaylist() == null)
                        || (mService.getPlaylist().hasSameIds(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getPlaylistMode();
                Playlist playlist = Audio44648_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(mode);
                    synchronizeWithService(mPlaylist); // changes mPlaylist
                    initializeList();
                    initializeIndicators();
                    if (samePlaylistId) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    // Update menu options if list type has changed from static to remote
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                stopProgress();
            } else if ("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("org.velreria.app08.Audio44648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerStatus = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (null != playlistManagerStatus) {
                    // PlaylistManagerStatus.valueOf throws for a name it does not know. Only an
                    // expansion error stops the spinner; load and save errors leave the screen as
                    // it is.
                    switch (PlaylistManagerStatus.valueOf(playlistManagerStatus)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Load Audio Playlist from JSON file
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the JSON playlist with the given age limit;
        // the answer is handled by PlaylistManagerReceiver.
        Intent playlistServiceIntent = new Intent("org.velreria.app08.Audio44648.PlaylistManager.action.LOAD", null, Audio44648.this, Audio44648_PlaylistManager.class);
        playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44648_playlist.json");
        playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistServiceIntent);
    }

    // Save playlist to JSON file
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before startService,
        // because the SAVE intent carries only the file name.
        Intent playlistServiceIntent = new Intent("org.velreria.app08.Audio44648.PlaylistManager.action.SAVE", null, Audio44648.this, Audio44648_PlaylistManager.class);
        playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44648_playlist.json");
        Audio44648_PlaylistManager.setPlaylist(mPlaylist);
        startService(playlistServiceIntent);
    }

    // Have the playlist manager expand the remote playlist items
    private void expandRemotePlaylistItems() {
        // Sends an item-less playlist carrying the folder and current modes, plus the ids of the
        // four track resource arrays and SAVE_AFTER_EXPANDING. The refresh spinner started here is
        // stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING handling.
        Intent playlistServiceIntent = new Intent("org.velreria.app08.Audio44648.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44648_PlaylistManager.class);
        Playlist newPlaylist = new Playlist.Builder(Audio44648.this)
                .setFolder("Audio44648/playlist_360840_57219_44648")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        // If the builder yields null, a toast reports it and the list is shown with the current
        // mPlaylist.
        if (newPlaylist != null) {
            Audio44648_PlaylistManager.setPlaylist(newPlaylist);
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44648_track_files);
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44648_track_titles);
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44648_track_descriptions);
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44648_track_types);
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44648_playlist.json");
            playlistServiceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistServiceIntent);
            startProgress();
        } else {
            Toast.makeText(Audio44648.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    // Refresh files in Audio Cache
    private void refreshAudioCache() {
        // Each call starts a new task; the field keeps only the latest one, which onStop cancels.
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /***********************
     * Activity Life Cycle
     ***********************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched here because onStart registers receivers with it and
        // runs after onCreate.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44648_activity_title);

        // Initialization
        initializeActivity();

        // Get a handle to the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Setting this option improves performance when the contents of the RecyclerView
        //   size does not change
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Computed only while the field is still -1.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        // Initialize members from saved state
        if (savedInstanceState != null) {
            // Track info, refresh and status state come back from the bundle so an open dialog and
            // spinner can be restored.
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // mStatusText has been retained, so use it to set the status text view
            if (mStatusText != null) {
                setStatusText(mStatusText); // calls mTitle.setText
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            mShowingTrackInfo = false;
        }

        // Get state info from Intent
        Intent intent = getIntent();
        if (intent != null) {
            // An absent AutoPlayTrack extra gives -1, meaning no autoplay.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoplayFirstTrack = false;

        // Create or retrieve playlist
        // If this is an expandable playlist, load from file
        if (Audio44648_PlaylistManager.isLoadingOrExpanding(this)) {
            // We have already started loading the playlist from elsewhere, show progress bar
            if (savedInstanceState == null) {
                // When the playlist manager reports loading or expanding in progress, no new
                // request is sent. On a fresh start only the expandability flags are computed,
                // while a recreated activity keeps the restored ones; the spinner starts only for
                // expansion.
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44648_track_types, R.array.Audio44648_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Audio44648_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            // Example: if the type and file arrays contain no expandable items, the playlist is
            // built directly from the four arrays and shown at once; otherwise the saved JSON
            // playlist is requested and the list is filled by PlaylistManagerReceiver.
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44648_track_types, R.array.Audio44648_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // While track info is shown or being retrieved, load the saved playlist regardless of its age
                long maxAgeMillisecs;
                if (mShowingTrackInfo || mGettingTrackInfo != null) {
                    maxAgeMillisecs = 0;
                } else {
                    // MAX_AGE_MILLISECS is 86,400,000 ms, that is 24 hours.
                    maxAgeMillisecs = MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                mPlaylist = new Playlist.Builder(Audio44648.this)
                        .setFolder("Audio44648/playlist_360840_57219_44648")
                        .setItems(
                                Audio44648.this,
                                R.array.Audio44648_track_files,
                                R.array.Audio44648_track_titles,
                                R.array.Audio44648_track_descriptions,
                                R.array.Audio44648_track_types
                        )
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                // No manager broadcast follows this path, so the adapter is created here.
                initializeList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

        // Remember the original display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once at creation and kept in mOriginalRotation.
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        setMediaControlColors(-1); // -1 uses the toolbar theme's text color
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44648_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    /**
     * The binding and receivers follow the visible lifetime: set up here and released in onStop.
     * attachSeekBar runs at once with whatever mService holds, and the connection callback
     * attaches again when the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is reread on every start, so a change made in the preferences
        // screen applies when returning.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        bindToAudioService();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        attachSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed on return. A playlist the manager left EXPANDED is
        // expanded again, and a SAVED one is reloaded with the one-day age limit.
        super.onRestart();

        // Check whether we need to reload the playlist
        if (mPlaylistIsExpandable) {
            // Any other status leaves the playlist as it is.
            PlaylistManagerStatus status = Audio44648_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Writes dialog, status and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog information
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (mShowingTrackInfo && (mTrackInfoView != null)) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        // Save refresh state information
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad(); // call first to remove delayed ad placeholder
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    /**
     * Order matters: saving uses mPlaylist before anything is torn down, the cache task is
     * cancelled, then the binding and receivers are released and cached views dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding it
        if (mPlaylistIsExpandable && ! Audio44648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }
        unbindFromAudioService();
        stopTimeBlink();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        // Dropping these views makes the lazy lookups find them again later; with mSeekBar null,
        // onEverySecond stops rescheduling itself in music mode.
        mTitle = null;
        mSeekBar = null;
        // Collapsing the refresh action also clears any deferred start.
        stopProgress();
    }

    /**
     * The metadata task is cancelled and the references to the pending item and the service are
     * dropped before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        // Cancel the track info task and drop the service reference
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;

        super.onDestroy();
    }

    /**
     * The first fully visible row is stored on every pause and restored by initializeList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * mOrientationChanging is set while the activity is retained across a configuration change and
     * cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * In audio mode the music controls stub is inflated; setInflatedId(-1), which is View.NO_ID,
     * keeps the id from the inflated layout rather than assigning one. The play, pause, prev,
     * next, shuffle and repeat buttons that exist then get this activity as click listener.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.music_controls);
                viewStub.setInflatedId(-1);
                View inflatedView = viewStub.inflate();
                if (inflatedView == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * Creates the adapter on the first call; later calls only hand the existing adapter the
     * current playlist and, in podcast mode, the cache service. Then the saved scroll position is
     * restored and any pending autoplay runs.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(
                        new PodcastAdapter(
                                this,
                                this,
                                this,
                                mPlaylist,
                                mAudioCacheService,
                                R.layout.audio_list_row_audio44648
                        )
                );
            } else {
                mRecyclerView.setAdapter(
                        new AudioAdapter(
                                this,
                                this,
                                this,
                                mPlaylist,
                                R.layout.audio_list_row_audio44648
                        )
                );
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }
                }
            } else {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
        }

        // Set active list item according to state info
        setListPositionFromPrefs();

        if ((mPlaylist != null) && (mService != null)) {
            // Same rule as in onServiceConnected: autoplay only when the service is stopped or
            // paused on another playlist. Example: a service paused on this playlist keeps its
            // paused track even if AutoPlayTrack names another row, and the request is still
            // consumed.
            if (mAutoPlayTrack >= 0) {
                boolean bSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || ((mService.isPaused()) && ! bSamePlaylistId)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
                mAutoplayFirstTrack = false;
            } else if (mAutoplayFirstTrack) {
                boolean bSamePlaylistId = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || ((mService.isPaused()) && ! bSamePlaylistId)) {
                    playTrack(0);
                }
                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * Both indicators are drawn from the effective modes, so stored preferences win over the
     * playlist's own values.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /*******************************
     * Save/Restore List Position
     *******************************/
    private void saveListPositionToPrefs() {
        // Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
        // player state and current track. These go to the activity's own file from
        // getPreferences(int), separate from the mode file of the no-argument getPreferences().
        if (mLayoutManager == null) {
            return;
        }
        int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION){
            firstVisibleItem = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisibleItem);
        if (mPlaylist != null) {
            editor.putString("playerState", mPlaylist.getPlayerState().name());
            editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
        }
        editor.commit();
    }

    /**
     * Scrolls to the stored row, 0 when none was saved.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int firstVisibleItem = prefs.getInt("listIndex", 0);
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(firstVisibleItem);
        }
    }

    /**
     * Overload without arguments that selects the shared mode file by name; the inherited
     * getPreferences(int) used for the list position writes a different, per-activity file.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /*********************************
     * Service Connection Management
     *********************************/
    private void bindToAudioService() {
        // mBinding stops a second bindService while the first is still pending.
        // unbindFromAudioService clears both flags, after a completed or a pending bind.
        if (! mBound && ! mBinding) {
            // START action with the player type; BIND_AUTO_CREATE creates the service if it is not
            // running, and mConnection receives it.
            mBinding = true;
            Intent intent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            // A completed binding or a pending bind request is released.
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * While a cache bind is pending nothing is sent; when already bound, the map file and merge
     * calls are applied again.
     */
    private void bindToAudioCache() {
        if (! mBoundToCache && ! mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent); // Make sure AudioCacheService isn't destroyed when we unbind from it
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (mBoundToCache && (mAudioCacheService != null)) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
        }
    }

    /**
     * Only a completed cache binding is released here, and the cache service reference is dropped
     * with it.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Scans the running services for a class name; a null or empty name returns false without
     * asking the system.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if ((serviceClassName != null) && ! "".equals(serviceClassName)) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /***********************
     * Broadcast Receivers
     ***********************/
    private void registerAudioServiceReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this process. An intent with
        // no categories still matches this filter, since matching only requires the intent's
        // categories to be present in the filter.
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
            }
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
    }

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.velreria.app08.Audio44648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.velreria.app08.Audio44648.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    /**
     * Shows one of play and pause when both views exist: pause only when the caller reports
     * playing and the service holds this playlist, so playback of another list leaves the play
     * button visible.
     */
    private void updatePlayPauseMediaButtons(boolean bIsPlaying) {
        boolean bPlaying = (bIsPlaying && isSamePlaylist());
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (bPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (bPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /************
     * Playlist
     ************/
    private boolean isInAudioMode() {
        // The five mode helpers return fixed values: audio and music true, podcast, radio and
        // sound board false, so every mode test in this class resolves the same way on each call.
        return true;
    }

    private boolean isInMusicMode() {
        return true;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    private Playlist.PlaybackMode getPlaybackMode() {
        // Audio mode uses AUTOMATIC, any other mode MANUAL.
        if (isInAudioMode()) {
            return Playlist.PlaybackMode.AUTOMATIC;
        } else {
            return Playlist.PlaybackMode.MANUAL;
        }
    }

    private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
            return Audio44648.class.getName();
        }
        return this.getClass().getName();
    }

    /**
     * Resolves this activity class by name in podcast mode, falling back to the class literal if
     * the lookup fails.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44648");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44648.class;
            }
        }
        return Audio44648.class;
    }

    /**
     * Merges service state into a freshly loaded playlist, then hands that playlist to the
     * service. When the service's list differs from mPlaylist and has other ids than the new list,
     * it returns before touching the service. Otherwise the current track is carried over by index
     * if that index still points at the service's current item, else by finding that item in the
     * new list, first as an item and then by file.
     */
    private void synchronizeWithService(Playlist playlist) {
        if ((mService != null) && (playlist != null)) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);
                if (! servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (! servicePlaylist.hasSameIds(playlist)) {
                        return;
                    }
                    // Example: the service reports index 4 but its item at 4 is not the file it is
                    // playing; that file is searched in the new list and, if found at 1, track 1
                    // becomes current. -1 or an index outside the list leaves the current track
                    // unchanged.
                    int currentTrack = servicePlaylist.getCurrentTrack();
                    if ((currentTrack == -1)
                            || ! AudioItem.haveSameFile(servicePlaylist.getItem(currentTrack), mService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.find(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.findByFile(currentItem.getFile());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (playlist.isValidTrack(currentTrack)) {
                        playlist.setCurrentTrack(currentTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the lists match apart from it.
                playlist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /***
     * Audio adapter
     ***/
    @Override
    public void itemClicked(int position) {
        // Negative positions are ignored. Podcast mode opens this activity with TRACK_INDEX after
        // an interstitial; other modes play the row at once and log a Play event.
        if (position < 0) {
            return;
        }
        if (isInPodcastMode()) {
            Intent intent = new Intent(this, Audio44648.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Audio44648_PlaylistManager.setPlaylist(mPlaylist);
            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
        } else {
            // Start playing the clicked track
            playTrack(position);
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44648", null);
        }
    }

    /**
     * Dispatches the media buttons. Play and stop go to the service when bound; prev and next use
     * the service's rewind and skip actions when it holds this playlist, and otherwise only move
     * the current row of the local playlist and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play first hands the service this playlist, so pressing play after another list was
        // playing starts this list's current row; with no playlist, index 0 is sent.
        if (id == R.id.play) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                playIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentTrack() : 0);
                playIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                startService(playIntent);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44648", null);
            }
        } else if (id == R.id.pause) {
            if (mService != null) {
                startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (mService != null) {
                startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isSamePlaylist()) {
                startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.goToPreviousTrack();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isSamePlaylist()) {
                startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state as a toast.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise the path comes from the
     * cache service and is checked on disk.
     */
    private boolean cacheFileExists(String cacheFile) {
        return (mAudioCacheService != null)
                && (cacheFile != null)
                && (cacheFile.length() > 0)
                && new File(mAudioCacheService.getCacheFilePath(cacheFile)).exists();
    }

    private boolean isDownloadingOrQueued(String remoteUrl) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(remoteUrl);
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    private boolean isDownloading(String remoteUrl) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(remoteUrl);
        return (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Download is offered for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING;
     * without a cache service it is not offered.
     */
    private boolean canDownload(String remoteUrl) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(remoteUrl);
        return (status != CacheItem.Status.QUEUED)
                && (status != CacheItem.Status.DOWNLOADING)
                && (status != CacheItem.Status.DOWNLOADED)
                && (status != CacheItem.Status.PLAYING);
    }

    /**
     * Streaming is offered for any status except STREAMING, DOWNLOADING, DOWNLOADED and PLAYING.
     */
    private boolean canStream(String remoteUrl) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(remoteUrl);
        return (status != CacheItem.Status.STREAMING)
                && (status != CacheItem.Status.DOWNLOADING)
                && (status != CacheItem.Status.DOWNLOADED)
                && (status != CacheItem.Status.PLAYING);
    }

    /**
     * Builds the row menu with the row position as item id; invalid rows get no menu. Audio mode
     * adds Track info. Podcast mode adds download, stream and playback entries from the cache
     * status and service state, while other modes add the system-sound entries their flags allow;
     * share is added when enabled.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist == null || ! mPlaylist.isValidTrack(position)) {
            return;
        }
        AudioItem selectedMP3 = mPlaylist.getItem(position);
        if (selectedMP3 != null) {
            menu.setHeaderTitle(selectedMP3.getTitle());
            // Show track info option in audio mode
            if (isInAudioMode()) {
                menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (isInPodcastMode()) {
            if (mAudioCacheService != null) {
                // Download entries apply to streaming tracks not yet cached whose type is not
                // isShoutcast(); other tracks get the play entries in the else branch.
                if ((selectedMP3 != null)
                        && (selectedMP3.isStreaming())
                        && (!selectedMP3.isShoutcast())
                        && (!mAudioCacheService.isCached(selectedMP3.getFile()))) {
                    // Show download options
                    if (mDownloadEnabled && canDownload(selectedMP3.getFile())) {
                        CacheItem.Status status = mAudioCacheService.getStatus(selectedMP3.getFile());
                        if (status != CacheItem.Status.STREAMING) {
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(selectedMP3.getFile())) {
                        menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(selectedMP3.getFile())) {
                        menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind act on the service, so they appear only for the
                    // service's current track of this playlist; other rows offer rewind when a
                    // saved seek position exists.
                    boolean samePlaylist = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
                    boolean currentTrack = samePlaylist && mPlaylist.isCurrentTrack(position);
                    if (currentTrack && mService.isPlaying()) {
                        menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (mService.isPlaying() || mService.isPaused())) {
                        menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((mService != null) && (mService.getCurrentPosition() > 0)) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (mAudioCacheService.getSeek(selectedMP3.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Show play options
                    boolean samePlaylist = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
                    boolean currentTrack = samePlaylist && mPlaylist.isCurrentTrack(position);
                    AudioService.State playerState = mPlaylist.getPlayerState();
                    // Play is listed unless this row is the current track and the playlist state
                    // is Playing.
                    if (!currentTrack || playerState != AudioService.State.Playing) {
                        menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if ((playerState == AudioService.State.Playing)
                                || (playerState == AudioService.State.Preparing)) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.State.Stopped) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((mService != null) && (mService.getCurrentPosition() > 0)) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (mAudioCacheService.getSeek(selectedMP3.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if ((selectedMP3 != null) && (mAudioCacheService.isCached(selectedMP3.getFile()))) {
                        menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        } else {
            if (bContextRingtoneEnabled && isPhone()) {
                menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (bContextNotificationSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (bContextAlarmSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Start or stop an AsyncTask to get Shoutcast Station Info
    private boolean canTry7Html(String url) {
        // Don't try again the same html that failed the last time
        return (url != null) && (!url.equals(mLastBad7Html));
    }

    /**
     * Fetches info for one item while the progress dialog is up. Types reporting isShoutcast() go
     * to SevenTask unless canTry7Html rejects the url for being null or equal to the last failing
     * one; then an empty SevenData is shown at once. Other tracks use a metadata task, reading
     * bundled assets through a file descriptor and other files by path. A null item closes the
     * progress dialog with a toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // Start getting info on shoutcast station
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem; // for getting track info
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String html, int status) {
                            // Only ERROR_NO_SEVEN_HTML and ERROR_BAD_SPEC mark the url as failed,
                            // so other errors let the next request try again; only the last
                            // failing url is remembered.
                            if ((status == SevenTask.ERROR_NO_SEVEN_HTML) || (status == SevenTask.ERROR_BAD_SPEC)) {
                                // Do not try this html again
                                mLastBad7Html = html;
                            }
                        }
                    };
                    SevenTask sevenTask = new SevenTask(listener);
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    // Last time we tried the url it failed,
                    // so don't try it again
                    SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata metadata) {
                        // Stop Dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;
                        mTrackInfoTitle = audioItem.getTitle();
                        // A null result still opens the dialog, with empty artist, album and year,
                        // whose rows onPrepareDialog hides.
                        if (metadata != null) {
                            mTrackInfoArtist = metadata.getArtist();
                            mTrackInfoAlbum = metadata.getAlbum();
                            mTrackInfoYear = metadata.getYear();
                        } else {
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                        }
                        mTrackInfoShoutcast = "";
                        mTrackInfoDescription = audioItem.getDescription();
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;
                        mTrackInfoMetadataTask = null;

                        showDialog(DIALOG_TRACK_INFO);
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
                    }
                };
                // Asset paths are relative to the playlist folder. Example: folder
                // Audio44648/playlist_360840_57219_44648 and file track.mp3 open
                // Audio44648/playlist_360840_57219_44648/track.mp3; an empty folder leaves the
                // name unchanged.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetMediaMetadataTask = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = assetMediaMetadataTask;
                    try {
                        String trackFile = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        if ((folder != null) && (! "".equals(folder))) {
                            trackFile = folder + "/" + trackFile;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(trackFile);
                        assetMediaMetadataTask.execute(afd);
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the dialog still opens with title and
                        // description only; the work is posted to the handler so it runs after
                        // this method returns.
                        ex.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            mHandler.post( new Runnable() {
                                @Override
                                public void run() {
                                    // Stop Dialog
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;
                                    mTrackInfoTitle = audioItem.getTitle();
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.getDescription();
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset tracks pass the file string to MediaMetadataTask.
                    MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaMetadataTask;
                    mediaMetadataTask.execute(audioItem.getFile());
                }
            }
        } else {
            // The toast is posted so it runs after the dialog preparation that called this method
            // has returned.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44648.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Clears the task fields at once and posts the dialog swap: the progress dialog is removed,
     * fields are filled from the station data and the info dialog is shown. The analytics label
     * reads canTry7Html after any failure was recorded, so a failing url is logged as invalid.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        // Set fields to track info from shoutcast server
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    String shoutcastState = canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html";
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", shoutcastState, null);
                }
            });
        }
    }

    /**
     * Fills the info fields from station data. Example: item title T and song title S give T, two
     * line separators, then S. The station block lists online or offline (a non-zero stream status
     * means online), current and unique listeners, peak, maximum and bitrate, one per line.
     * Missing data leaves only the item title.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        // Info from the station's "7.html"
        if ((sevenData == null) || (sevenData == SevenData.emptyItem())) {
            // Empty sevenData
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + newLine + newLine + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }
            StringBuilder shoutcastStringBuilder = new StringBuilder();
            shoutcastStringBuilder.append(
                    getString(sevenData.getStreamStatus() != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
            shoutcastStringBuilder.append(newLine);
            shoutcastStringBuilder.append(
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()));
            shoutcastStringBuilder.append(newLine);
            shoutcastStringBuilder.append(
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()));
            shoutcastStringBuilder.append(newLine);
            shoutcastStringBuilder.append(
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()));
            shoutcastStringBuilder.append(newLine);
            shoutcastStringBuilder.append(
                    getString(R.string.metadata_bitrate, sevenData.getBitrate()));
            mTrackInfoShoutcast = shoutcastStringBuilder.toString();
        }

        // Clear fields we aren't interested in
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * The item id carries the row position and the group id the action; -1 goes to the superclass.
     * Disabled system-sound and share groups break out of the switch and still return true, as
     * does every handled action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean bSamePlaylist;
        boolean bCurrentTrack;
        switch (item.getGroupId()) {
            case ID_CONTEXT_MENU_RINGTONE:
                if (bContextRingtoneEnabled) {
                    // When system settings cannot be written yet, the user is first sent to grant
                    // that; otherwise the storage permission step follows. Both paths end in
                    // setAsRingtone once granted.
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (bContextAlarmSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                    return true;
                }
                break;
            case ID_CONTEXT_MENU_SHARE:
                if (bContextShareEnabled) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        // createShareIntent displays error message
                    }
                    return true;
                }
                break;
            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(position);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44648", null);
                return true;
            case ID_CONTEXT_MENU_PAUSE:
                // Pause and stop are sent only if the row is the service's current track of this
                // playlist; otherwise nothing happens but the event is consumed.
                bSamePlaylist = ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
                bCurrentTrack = bSamePlaylist && mPlaylist.isCurrentTrack(position);
                if (bCurrentTrack) {
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    Intent actionIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(actionIntent);
                }
                return true;
            case ID_CONTEXT_MENU_STOP:
                bSamePlaylist = ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
                bCurrentTrack = bSamePlaylist && mPlaylist.isCurrentTrack(position);
                if (bCurrentTrack) {
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    Intent actionIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(actionIntent);
                }
                return true;
            case ID_CONTEXT_MENU_REWIND:
                // Rewind on the current track seeks the service to 0 and clears the saved seek; on
                // another row it clears only the saved seek, which needs the cache service.
                // Example: a row with a saved seek of 90000 ms and a bound cache service goes back
                // to 0 and the list redraws.
                if ((mService != null) && (mPlaylist != null)) {
                    boolean bListNeedsRefreshing = false;
                    bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    bCurrentTrack = bSamePlaylist && mPlaylist.isCurrentTrack(position);
                    if (bCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        }
                        bListNeedsRefreshing = true;
                    } else {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            bListNeedsRefreshing = true;
                        }
                    }
                    if (bListNeedsRefreshing) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Download-and-play builds a pending PLAY intent for this row with a fresh request
            // code and hands it to the cache service, directly when bound or through a DOWNLOAD
            // intent with AUTOPLAY set. A null pending intent shows an error and nothing is
            // downloaded.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem selectedTrack = mPlaylist.getItem(position);
                    if ((selectedTrack != null)
                            && (selectedTrack.isStreaming())
                            && (!selectedTrack.getTrackType().isShoutcast())) {
                        int requestCode = RequestCode.getNext();
                        PendingIntent autoPlayPendingIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position, selectedTrack.getTitle(), requestCode, 0);
                        if (autoPlayPendingIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(selectedTrack.getFile(), false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", selectedTrack.getFile());
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44648", null);
                        return true;
                    }
                }
                return true;
            // Plain download without an autoplay intent; the cache service is reached directly or
            // by intent, as above.
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem selectedTrack = mPlaylist.getItem(position);
                    if ((selectedTrack != null)
                            && (selectedTrack.isStreaming())
                            && (!selectedTrack.getTrackType().isShoutcast())) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(selectedTrack.getFile(), false, false);
                        } else {
                            Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", selectedTrack.getFile());
                            downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ((mPlaylist != null) && (mAudioCacheService != null)) {
                    AudioItem cancelTrack = mPlaylist.getItem(position);
                    if (cancelTrack != null) {
                        mAudioCacheService.cancelDownload(cancelTrack.getFile());
                        return true;
                    }
                }
                return true;
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem deleteTrack = mPlaylist.getItem(position);
                    if (deleteTrack != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(deleteTrack.getFile());
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("org.velreria.app08.extra.FROM_URI", deleteTrack.getFile());
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;
            // mGettingTrackInfo must be set before showDialog, because onPrepareDialog passes it
            // to getTrackInfo when the progress dialog appears.
            case ID_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem trackInfoTrack = mPlaylist.getItem(position);
                    if (trackInfoTrack != null) {
                        trackInfoTrack.getTrackType().isShoutcast();
                        mGettingTrackInfo = trackInfoTrack; // for getting track info
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Music mode is tested first, so this activity inflates the audio list menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                isInMusicMode()
                ? R.menu.audio_list_options_menu
                : (isInRadioMode()
                    ? R.menu.radio_list_options_menu
                    : (isInPodcastMode()
                        ? R.menu.podcast_list_options_menu
                        : R.menu.soundboard_list_options_menu)
                   ),
                menu);
        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (bOptionsMenuShareEnabled) {
            // Show share icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Holding the refresh item lets startProgress expand it; a start requested before the menu
        // existed runs now.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater and a flag that is true in podcast mode or when
        // global preferences are enabled.
        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // needSuper stays true for items this activity does not fully handle, so the superclass
        // also sees them; the shuffle items keep it true and are passed on after the mode change.
        boolean needSuper = true;
        switch (item.getItemId()) {
            // Goto opens this activity on the current track only in podcast mode with a matching
            // service playlist and a current track; in every other case it shows no_current_track.
            case R.id.goto_current_track:
                if ((mPlaylist != null) && (mService != null) && isInPodcastMode()) {
                    boolean bSamePlaylist = (mPlaylist.hasSameIds(mService.getPlaylist()));
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (bSamePlaylist && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Audio44648.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44648_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                        needSuper = false;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                needSuper = false;
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    needSuper = false;
                }
                break;
            // Stop is consumed even without a service.
            case R.id.stop:
                if (mService != null) {
                    Intent stopIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(stopIntent);
                }
                needSuper = false;
                break;
            // Refresh saves the scroll position first so initializeList can restore it when the
            // expanded list arrives, then re-expands the resource arrays.
            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44648", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                needSuper = false;
                break;
            // Menu share uses the no-argument createShareIntent, which returns an intent in every
            // case.
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                needSuper = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Repeat items are consumed only when a playlist exists; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    needSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    needSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    needSuper = false;
                }
                break;
        }
        if (needSuper) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the effective modes each time the menu is shown.
        // Example: ONE_TRACK checks repeat_mode_single, while a mode without a case keeps
        // repeat_mode_off.
        if (isInMusicMode()) {
            // Set radio button to correct state
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
                if (shuffleSubMenu != null) {
                    Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                    MenuItem menuItem = shuffleSubMenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
                if (repeatSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int repeatMenuId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatMenuId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            repeatMenuId = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem menuItem = repeatSubMenu.findItem(repeatMenuId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
                if (repeatSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int repeatMenuId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatMenuId = R.id.repeat_mode_single;
                            break;
                        default:
                            break;
                    }
                    MenuItem menuItem = repeatSubMenu.findItem(repeatMenuId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
            if (gotoMenuItem != null) {
                boolean bVisible = false;
                if ((mPlaylist != null) && (mService != null)) {
                    boolean bSamePlaylist = (mPlaylist.hasSameIds(mService.getPlaylist()));
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (bSamePlaylist && (currentTrack != -1)) {
                        bVisible = true;
                    }
                }
                gotoMenuItem.setVisible(bVisible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Example: onCreate calls this before the menu exists, so mRefresh is null and the flag is
     * set; onCreateOptionsMenu later finds the flag and expands the refresh item.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * The info dialog gets a fresh content view each time it is created, and OK and cancel both
     * clear mShowingTrackInfo, which onSaveInstanceState and onPrepareDialog consult. The progress
     * dialog's cancel stops the fetch when a task exists and removes the dialog so the next
     * showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id)
        {
            // Track info
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog indeterminateProgress = new ProgressDialog(this);
                indeterminateProgress.setMessage(getString(R.string.getting_track_info));
                indeterminateProgress.setIndeterminate(true);
                indeterminateProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel getting track info
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return indeterminateProgress;
            }
        }
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including when the activity restores it after
        // recreation. For the info dialog each section is shown only for non-empty text and the
        // title falls back to track_has_no_title; for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && (mTrackInfoView != null)) {
                TextView titleTextView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(mTrackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(mTrackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(mTrackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(mTrackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(mTrackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Because this runs on every show, a recreated activity restarts the fetch for the
            // restored mGettingTrackInfo.
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /************************
     * Activity Result
     ************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed, the stored request
        // continues with the storage permission step; otherwise the pending request is dropped.
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1)) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /******************
     * UI
     ******************/
    private String getFirebaseActivityTypeEventName() {
        // Example: ACTIVITY_TYPE Audio yields audio_event.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * The text is stored before the view lookup, so it survives recreation even when the title
     * view is missing.
     */
    private void setStatusText(String title) {
        mStatusText = title;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTimeCurrent(String time) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTimeCurrent, for the total duration label.
     */
    private void setTimeTotal(String time) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(time);
        }
    }

    /**
     * Reattaches the seek bar to the service. When the service holds this playlist and isAlive, it
     * sets the maximum to the duration, shows position and total time (0:00 for -1), refills an
     * absent or no_track status line, starts the one-second updates while playing and installs the
     * seek listener. Otherwise it resets the controls to the idle no_track state.
     */
    private void attachSeekBar() {
        // Only try to attach if the service is connected and valid and UI has been initialized
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if ((mService != null) && isSamePlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    // Advance progress with a timer
                    mSeekBar.setMax(mService.getDuration());
                    // The status line is refreshed when the view or text is missing or still shows
                    // no_track, so with the view cached other text such as an error message stays.
                    if ((mTitle == null) || (mStatusText == null) || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    int currentTime = mService.getCurrentPosition();
                    if (currentTime != -1) {
                        mSeekBar.setProgress(currentTime);
                        String timeCurrent = formatCounterString(currentTime);
                        setTimeCurrent(timeCurrent);
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    int maxTime = mService.getDuration();
                    String timeTotalString = (maxTime != -1) ? formatCounterString(maxTime) : INITIAL_COUNTER_STRING;
                    setTimeTotal(timeTotalString);
                    if (mService.isPlaying()) {
                        // The first update comes a second later, and onEverySecond reposts itself
                        // while playing.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // Whenever the user interacts with the seek bar,
                // we need to inform AudioService of the correct timer position
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // User drags seek the service only when it holds this playlist; the time label
                    // follows the thumb in either case.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (mService != null)) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }
                            setTimeCurrent(formatCounterString(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Radio-mode counterpart of attachSeekBar: only the current time label is updated and ticked.
     */
    private void attachCurrentTime() {
        // Only try to attach if the service is connected and valid and UI has been initialized
        if (isInRadioMode() && (mService != null) && isSamePlaylist()) {
            if (mService.isAlive()) {
                // Advance counter with a timer
                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }
                int currentTime = mService.getCurrentPosition();
                String timeCurrent = (currentTime != -1) ? formatCounterString(currentTime) : INITIAL_COUNTER_STRING;
                setTimeCurrent(timeCurrent);
                if (mService.isPlaying() && (mTimeCurrent != null)) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            } else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }
            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Resets seek bar and current time to zero without touching the total time.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Per-second tick: reads the position, updates seek bar and label (0:00 for -1) and reposts
     * itself only while the service is playing. Example: after a pause no repost happens; the next
     * Playing broadcast calls attachSeekBar, which posts it again.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    if (isInRadioMode()) {
                        int position = mService.getCurrentPosition();
                        if (position != -1) {
                            setTimeCurrent(formatCounterString(position));
                        } else {
                            setTimeCurrent(INITIAL_COUNTER_STRING);
                        }

                        if (mService.isPlaying()) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound and its playlist has the same ids as mPlaylist; most UI
     * updates driven by the service are gated by it.
     */
    private boolean isSamePlaylist() {
        return (mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Service positions and durations are milliseconds; MathUtils turns them into the counter
     * text.
     */
    private static String formatCounterString(int time) {
        return MathUtils.formatCounterStringFromMillisecs(time);
    }

    /**
     * mBlinker's runnable flips the time label between visible and invisible on each tick while
     * started.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * The label is made visible on stop, so a blink stopped in its hidden phase does not leave it
     * invisible.
     */
    private void stopTimeBlink() {
        if (mBlinker != null) {
            if (mTimeCurrent != null) {
                mBlinker.stop();
                mTimeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while paused
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * SHUFFLE keeps the current image tinted with the enabled color; any other mode sets the
     * shuffle image with the disabled color. drawableId 0 means keep the image.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int drawableId;
        int indicatorColor;
        switch(playlistMode) {
            case SHUFFLE:
                drawableId = 0;
                indicatorColor = mediaControlsColor;
                break;
            default:
                drawableId = R.drawable.ic_shuffle_black_24dp;
                indicatorColor = mediaControlsColorDisabled;
                break;
        }
        if (drawableId != 0) {
            imageButton.setImageDrawable(getResources().getDrawable(drawableId));
        }
        imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one image tinted enabled, OFF and any other value to the
     * plain image tinted disabled; ALL_TRACKS sets the plain image inside its case and leaves
     * drawableId 0 so it is not set twice. The final setColorFilter decides the tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int drawableId;
        int indicatorColor;
        switch(repeatMode) {
            case ALL_TRACKS:
                drawableId = 0;
                indicatorColor = mediaControlsColor;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                break;
            case ONE_TRACK:
                drawableId = R.drawable.ic_repeat_one_black_24dp;
                indicatorColor = mediaControlsColor;
                break;
            case OFF:
                drawableId = R.drawable.ic_repeat_black_24dp;
                indicatorColor = mediaControlsColorDisabled;
                break;
            default:
                drawableId = R.drawable.ic_repeat_black_24dp;
                indicatorColor = mediaControlsColorDisabled;
                break;
        }
        if (drawableId != 0) {
            imageView.setImageDrawable(getResources().getDrawable(drawableId));
        }
        imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 takes the primary text color of the toolbar theme; any other value is used as is. The
     * disabled color is derived from that color through the toolbar theme and equals it when no
     * theme is found. Shuffle and repeat get the disabled tint here, which setShuffleIndicator and
     * setRepeatIndicator replace when the indicators are next drawn.
     */
    private void setMediaControlColors(int toolbarColorPrimary) {
        if (toolbarColorPrimary == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            mediaControlsColor = toolbarColorPrimary;
        }
        mediaControlsColorDisabled = mediaControlsColor;
        // Try to compute disabled color from toolbar background color
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, themeResId), mediaControlsColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * The swatch's primary color becomes the control bar background and the dark primary the
     * control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
        setMediaControlsBackgroundColor(colorPrimary);
        setMediaControlColors(colorPrimaryDark);
    }

    /**
     * -1 leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(int mediaControlsBackgroundColor) {
        if (mediaControlsBackgroundColor == -1) {
            return;
        }
        this.mediaControlsBackgroundColor = mediaControlsBackgroundColor;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.mediaControlsBackgroundColor);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void statusToast(String statusText) {
        if ((statusText != null) && (statusText.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(statusText);
                mToast.show();
            }
        }
    }

    /**********************
     * Play Actions
     **********************/
    private void playTrack(int index) {
        // Makes the row current even when playback cannot start. The item comes from the adapter;
        // without it or without a service the method returns. Otherwise the service gets this
        // playlist and a PLAY intent for the row, plus the saved seek in podcast mode. mTitle is
        // cleared so the status view is looked up again; if the connection is not marked bound the
        // service is bound with the same intent, else the seek bar reattaches.
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(index);
        }
        AudioItem audioItem;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        }
        if ((audioItem == null) || (mService == null)) {
            return;
        }
        mService.setPlaylist(mPlaylist);
        mService.setPlayerType(mPlayerType);
        mService.setUseAudioCache(isInPodcastMode());
        Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
        playIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", index);
        // Resume from the saved seek position
        if (isInPodcastMode() && (mAudioCacheService != null)) {
            int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
            if (seekTo >= 0) {
                playIntent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
            }
        }
        startService(playIntent);
        mTitle = null;
        if (! mBound) {
            mBinding = true;
            bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            attachSeekBar();
        }
    }

    /**********************
     * Helper
     **********************/
    private static boolean isExternalStorageReadable() {
        // Readable while mounted read-write or read-only; writable only while mounted read-write.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the request type and row, then either asks for WRITE_EXTERNAL_STORAGE, after a
     * rationale dialog when the system suggests one, or, when already granted, sets the sound at
     * once and clears the pending request. The request code equals the type, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestWriteExternalStoragePermission(int permissionRequestType, int position) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        mPermissionRequestType = permissionRequestType;
        mPermissionRequestPosition = position;
        int grant = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            int requestCode = permissionRequestType;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Alert User why Permission is needed
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio44648.this, new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                mPermissionRequestType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        }
                );
            } else {
                // Directly request Permission
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            switch (permissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    @SuppressWarnings("deprecation")
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio44648.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * For codes 1 to 3 the stored row is set as the matching sound when the first result is
     * granted; an empty result array sets nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, we can set sound as ringtone
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, we can set sound as notification sound
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, we can set sound as alarm sound
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Stores the pending request and, on confirmation, opens the system write-settings screen for
     * this package with SYSTEM_SETTINGS_WRITE_REQUEST, which onActivityResult resumes from. Cancel
     * or back clears the pending request.
     */
    private void askToModifySystemSettings(int permissionRequestType, int position) {
        mPermissionRequestType = permissionRequestType;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * From API 23 the answer comes from Settings.System.canWrite; on earlier versions no check is
     * made and true is returned.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Any type other than notification, alarm or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks in order: writable storage, a playlist, a valid row, then refuses isShoutcast() types
     * and ringtones on devices without telephony; otherwise SetRingtoneService gets the item,
     * folder and type. Each failure is reported by a toast, naming the sound type where relevant.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem selectedMP3 = mPlaylist.isValidTrack(position) ? mPlaylist.getItem(position) : null;
                if (selectedMP3 != null) {
                    if (selectedMP3.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", selectedMP3);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state; an unknown
     * mode leaves everything unchanged.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode currrentRepeatMode = getRepeatMode();
        int statusTextId;
        Playlist.RepeatMode nextRepeatMode;
        switch (currrentRepeatMode) {
            case OFF:
                nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                statusTextId = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                statusTextId = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;
            default:
                return;
        }
        setRepeatMode(nextRepeatMode, getString(statusTextId));
    }

    /**
     * Share text for one row; a null playlist or item shows a toast and returns null, and
     * onContextItemSelected then starts nothing.
     */
    private Intent createShareIntent(int position) {
        String subject = "";
        int errorMessageResourceId = 0;
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                String share = getShareTextForItem(audioItem);
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }
                subject = share;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                return intent;
            } else {
                errorMessageResourceId = R.string.error_could_not_get_selected_item;
            }
        } else {
            errorMessageResourceId = R.string.error_no_playlist;
        }
        Toast.makeText(this, errorMessageResourceId, Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Share text priority: the service's now-playing text when it isAlive, followed by the file in
     * podcast mode or for isShoutcast() items; else the playlist's current item; else listening_to
     * with this activity's title.
     */
    private Intent createShareIntent() {
        String subject = "";
        String text = "";
        if ((mService != null) && (mService.isAlive())) {
            String nowPlayingText = mService.getNowPlayingText();
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && ! nowPlayingText.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlayingText);
            }
            // Add URL for media played from the web
            AudioItem audioItem = mService.getCurrentItem();
            if ((audioItem != null)
                    && (isInPodcastMode() || audioItem.isShoutcast())
                    ) {
                if (text.length() > 0) {
                    text += " ";
                }
                text = text + audioItem.getFile();
            }
        } else if ((mPlaylist != null) && (mPlaylist.getCurrentTrack() != -1)) {
            AudioItem audioItem = mPlaylist.getCurrentItem();
            text = getShareTextForItem(audioItem);
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }
        subject = text;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
        return sendIntent;
    }

    /**
     * Wraps listening_to around the title plus a bracketed detail. Example: title T, artist A,
     * album B and date D outside podcast mode give T (A, B, D); with only a date, T (D). Podcast
     * mode shortens the date with DateUtils, and podcast or isShoutcast() items append the file.
     * An item without a title shares its file.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String subject = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if ((title != null) && (title.length() > 0)) {
                // Add artist, album and date to title (if applicable)
                String artist = audioItem.getArtist();
                boolean bHaveArtist = (artist != null) && (artist.length() > 0);
                String album = audioItem.getAlbum();
                boolean bHaveAlbum = (album != null) && (album.length() > 0);
                String mp3ReleaseDateString = audioItem.getDate();
                boolean bHaveMP3ReleaseDate = (mp3ReleaseDateString != null) && (mp3ReleaseDateString.length() > 0);
                if (bHaveArtist || bHaveAlbum || bHaveMP3ReleaseDate) {
                    title += " (";
                    if (bHaveArtist) {
                        // Artist
                        title += artist;
                        if (bHaveAlbum) {
                            title += ", " + album;
                        }
                        // Track release date
                        if (bHaveMP3ReleaseDate) {
                            if (! isInPodcastMode()) {
                                title += ", " + mp3ReleaseDateString;
                            } else {
                                // Use a shorter version of the date
                                Date mp3ReleaseDate = DateHelper.parseDate(mp3ReleaseDateString);
                                String friendlyDateString = DateUtils.formatDateTime(this, mp3ReleaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                title += ", " + friendlyDateString;
                            }
                        }
                    } else if (bHaveAlbum) {
                        title += album;
                        if (bHaveMP3ReleaseDate) {
                            if (! isInPodcastMode()) {
                                title += ", " + mp3ReleaseDateString;
                            } else {
                                // Use a shorter version of the date
                                Date mp3ReleaseDate = DateHelper.parseDate(mp3ReleaseDateString);
                                String friendlyDateString = DateUtils.formatDateTime(this, mp3ReleaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                title += ", " + friendlyDateString;
                            }
                        }
                    } else if (bHaveMP3ReleaseDate) {
                        // Track release date
                        // Use a shorter version of the date
                        if (isInPodcastMode()) {
                            Date mp3ReleaseDate = DateHelper.parseDate(mp3ReleaseDateString);
                            String readableDate = DateUtils.formatDateTime(this, mp3ReleaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            title += readableDate;
                        } else {
                            title += mp3ReleaseDateString;
                        }
                    }
                    title += ")";
                }
                subject = title;
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += audioItem.getFile();
                }
            } else {
                // No title, so share the file
                String file = audioItem.getFile();
                if ((file != null) && (file.length() > 0)) {
                    subject = audioItem.getFile();
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    /**
     * Without a telephony manager the device is treated as a phone; otherwise any phone type other
     * than NONE counts.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /********************
     * Preferences
     ********************/
    private Playlist.PlaylistMode getPlaylistMode() {
        // In music mode the preferences decide, defaulting to SEQUENTIAL when nothing is stored;
        // the playlist, the service and SEQUENTIAL are consulted in that order only when no
        // preferences object is available.
        Playlist.PlaylistMode savedPlaylistMode = isInMusicMode()
                ? getPlaylistModeFromPrefs()
                : Playlist.PlaylistMode.SEQUENTIAL;
        if (savedPlaylistMode == null) {
            if (mPlaylist != null) {
                savedPlaylistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                savedPlaylistMode = mService.getPlaylistMode();
            } else {
                savedPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return savedPlaylistMode;
    }

    /**
     * Outside radio and podcast mode the preferences decide, defaulting to OFF; the playlist and
     * the service are consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Repeat is always off in radio and podcast mode
        Playlist.RepeatMode savedRepeatMode = (isInRadioMode() || isInPodcastMode())
                ? Playlist.RepeatMode.OFF
                : getRepeatModeFromPrefs();
        if (savedRepeatMode == null) {
            if (mPlaylist != null) {
                savedRepeatMode = mPlaylist.getRepeatMode();
            } else if (mService != null) {
                savedRepeatMode = mService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * commit writes synchronously, so the mode is stored before the next read.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Enum.valueOf throws if the stored name is not a PlaylistMode constant.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            return Playlist.PlaylistMode.valueOf(
                    prefs.getString(
                            PLAYLIST_MODE,
                            Playlist.PlaylistMode.SEQUENTIAL.name()
                    )
            );
        }
        return null;
    }

    /**
     * Stored by enum name; getRepeatModeFromPrefs reads it back with valueOf.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        return null;
    }

    /**
     * In music mode the mode goes to both the local playlist and the service's; when shuffling,
     * the local order is reshuffled and the service's copies it so both follow the same order,
     * shuffling on its own if copying fails or there is no local list. The indicator, preference
     * and optional toast follow. Radio mode skips shuffling and the indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusText) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    if (mPlaylist == null) {
                        servicePlaylist.shuffleSequence();
                    } else {
                        if (! servicePlaylist.copySequence(mPlaylist)) {
                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if ((statusText != null) && (statusText.length() > 0)) {
                statusToast(statusText);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }
            Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }
            savePlaylistModeToPrefs(playlistMode);
            if ((statusText != null) && (statusText.length() > 0)) {
                statusToast(statusText);
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and the
     * preferences, in that order, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);
        if ((statusText != null) && (statusText.length() > 0)) {
            statusToast(statusText);
        }
    }
}
