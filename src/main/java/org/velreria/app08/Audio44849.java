/*
 * Shows a fixed list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The list is either
 * built directly from string-array resources, or loaded, expanded and saved as a JSON file by the
 * Audio44849_PlaylistManager service, which hands the result back through a static field and local
 * broadcasts. Broadcast receivers apply those results to mPlaylist, merge it with whatever the
 * service already holds, and keep the seek bar, counters and row states in step with service
 * broadcasts. onStart binds the service and registers receivers, and onStop saves, cancels,
 * unbinds and unregisters, so every UI update assumes it runs between those two calls. The context
 * menu adds sharing, setting a track as ringtone through a settings and storage-permission chain,
 * and a track-info dialog filled by background metadata tasks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
 * Implements both adapters' listener interfaces, so whichever adapter initializeList installs
 * sends row taps to itemClicked and long presses to createContextMenu. Which branches run is fixed
 * by the isIn...Mode methods below, which return constants.
 */
public class Audio44849
    extends AndromoActivity
    implements
        View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {
    private static final String TAG = "AudioActivity";

    //region Constants
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Name of the preference file that getPreferences() uses while isInAudioMode() is true.
     * Shuffle and repeat choices are stored there under PLAYLIST_MODE and REPEAT_MODE.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    /**
     * Preference file that getPreferences() picks when isInAudioMode() is false.
     */
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    /**
     * Map file that the cache service is told to use on every connect and rebind. A LOADED
     * broadcast naming this file or OLD_CACHE_FILENAME triggers refreshAudioCache.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Entries of this older map file are merged into CACHE_FILENAME and the file is deleted each
     * time the cache service connects or is rebound.
     */
    private static final String OLD_CACHE_FILENAME = "Audio44849_cache.dat";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    private static final String PLAYLIST = "PLAYLIST";
    /**
     * Preference keys that hold an enum's name() string. They are read back with valueOf, which
     * throws IllegalArgumentException for a stored name that no longer matches a constant.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Counter text shown whenever the service reports -1 for position or duration, when nothing of
     * this playlist is loaded, and after a stop.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * 86,400,000 ms, which is 24 hours, passed as the maximum age to loadPlaylist. onCreate passes
     * 0 instead when restoring a track-info dialog.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;

    // Context menu entries:
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each of these values is passed as the group id of a context-menu entry. The entry's item id
     * carries the row position, and onContextItemSelected switches on getGroupId() and reads the
     * position back from getItemId().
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
    private static final int ID_CONTEXT_MENU_DELETE = 19;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    // Dialog IDs:
    private static final int DIALOG_LOADING = 1;
    /**
     * Ids for the managed dialogs. showDialog with one of these ids goes through onCreateDialog
     * once, and then through onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value names the sound type and is also used as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which type to set from the request code alone.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the pending ringtone request.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    //endregion

    //region Member Variables
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Refresh action item. It is set only in onCreateOptionsMenu, and only when mNeedRefreshAction
     * is true. While it is null, startProgress just records the request.
     */
    private MenuItem mRefresh;
    private boolean mNeedRefreshAction = false;
    /**
     * Records that startProgress ran before the menu existed. onCreateOptionsMenu starts the
     * spinner once mRefresh is found, and the flag is saved across recreation.
     */
    private boolean mStartProgressWhenActionReady = false;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the ids match, and from then on both sides change the same object.
     */
    private Playlist mPlaylist;
    /**
     * True when the track resources contain items that the playlist manager must expand. It
     * decides whether onRestart reloads, whether onStop saves, and whether the refresh action is
     * shown.
     */
    private boolean mPlaylistIsExpandable = false;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite or blank it.
     */
    private String mStatusText;
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;


    /**
     * Most recently started cache-refresh task. onStop cancels it and drops the reference.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask = null;

    private boolean mOrientationChanging = false;

    private Toast mToast = null;

    /**
     * Starting tint for the media controls. setMediaControlColors replaces both values in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    private int mediaControlsBackgroundColor;

    /**
     * Pending ringtone request: the REQUEST_WRITE_EXTERNAL_STORAGE_* type and the row position.
     * They persist across the explanation dialog, the settings screen and the permission prompt,
     * and -1 in either means nothing is pending.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * mBound is set in onServiceConnected. mBinding is set as soon as a bind is requested, so
     * bindToAudioService does not bind twice while waiting. Both are cleared by
     * unbindFromAudioService.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * Same pair of flags for the audio cache service connection.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Switches for context-menu entries: the three sound-setting entries start disabled and
     * sharing starts enabled. onContextItemSelected checks them again, so an entry is not acted on
     * while its flag is false.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    /**
     * Decides whether the options-menu share item is forced into the toolbar or removed.
     */
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Cache service taken from the binder. It is null until connected and after unbinding, and
     * every cache query below falls back to false or to a startService intent when it is null.
     */
    private AudioCacheService mAudioCacheService;
    private AudioCache mAudioCache;

    /**
     * Position of this activity in the activity_000_classes array, resolved in onCreate. The share
     * text falls back to the activity title at this index.
     */
    int mActivityIndex = -1;

    /**
     * Toggled by mBlinker each time it runs, so the elapsed-time counter alternates between shown
     * and hidden while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Handler on the thread that created the activity. Track-info results and errors are posted
     * here so dialogs change outside the current call.
     */
    private final Handler mHandler = new Handler();

    /**
     * Track-info dialog state. Every field here is written in onSaveInstanceState and read in
     * onCreate, so an open or loading dialog survives recreation with its text and scroll offset.
     */
    private boolean mShowingTrackInfo;
    /**
     * Item whose info is being fetched. onPrepareDialog of DIALOG_GETTING_TRACK_INFO reads it to
     * start the fetch, and it is null when no fetch is pending.
     */
    private AudioItem mGettingTrackInfo;
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Address for which the last metadata task reported ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC.
     * canTry7Html refuses that same address. It is volatile because it is written from a task
     * listener and read elsewhere.
     */
    private volatile String mLastBad7Html;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    private int mTrackInfoScrollY;

    private int mOriginalRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either in onServiceConnected or in initializeList, whichever first runs with a playlist and
     * a bound service.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Requests that track 0 start once the service is available. It is cleared after use and reset
     * to false in onCreate.
     */
    private boolean mAutoplayFirstTrack;

    /**
     * Local broadcast manager created in onCreate before any receiver is registered. Each receiver
     * field below is null while unregistered, which is what makes register and unregister safe to
     * repeat.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Default play mode read from PodcastPreferences in each onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * Static switch that decides whether the download entries appear in the podcast context menu.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Player type sent to the service with every setPlaylist call and in the bind and play
     * intents.
     */
    private static final int mPlayerType = 0;

    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    //endregion

    //region Service and Player
    private AudioService mService;

    /**
     * Connection to the playback service. On connect it shows the service's state, decides whose
     * playlist wins, tells the service whether to use the cache, and runs any pending auto-play.
     * The list adapter is repointed when the service's playlist is adopted.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the service returns a LocalBinder, which gives a direct reference
            // to the service object.
            LocalBinder b = (LocalBinder) binder;
            mService = (AudioService) b.getService();
            mBound = true;

            // The seek bar is attached first. When the service holds another playlist,
            // attachSeekBar disables it and shows no_track instead.
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            if (mService != null) {
                // A paused track of this playlist makes the elapsed-time counter blink at once,
                // without waiting for the next state broadcast.
                if (isSamePlaylist()) {
                    if (mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (mPlaylist != null) {
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();

                    // If the service already has a non-empty playlist with the same playlist id,
                    // the activity adopts that instance and hands it to the adapter, so current
                    // track and player state come from the service's own object.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                            mPlaylist = servicePlaylist;
                            mService.setPlayerType(mPlayerType);
                            boolean useAudioCache = isInPodcastMode();
                            mService.setUseAudioCache(useAudioCache);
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
                    } else {
                        // With no playlist or an empty one in the service, the activity's list is
                        // handed over. If the service holds a different non-empty list, neither
                        // branch changes it and the service keeps its own.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        boolean useAudioCache = isInPodcastMode();
                        mService.setUseAudioCache(useAudioCache);
                    }

                    if (isInPodcastMode()) {
                        // In podcast mode, per-item cache states are reconciled now that the
                        // service's current item is known.
                        refreshAudioCache();
                    }

                    // Auto-play runs only when the service is stopped, or paused on a different
                    // list, so playback already under way on this list is not restarted. Both
                    // flags are cleared either way, so this happens once.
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
            }
            // Indicators are refreshed last, because the playlist mode and repeat mode they show
            // may have come from the adopted playlist.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. mService keeps its last reference until onDestroy
            // sets it to null.
            mBound = false;
        }
    };

    /**
     * Connection to the audio cache service. It sets the current map file, merges the old one, and
     * in podcast mode gives the service to the adapter and refreshes item states.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder b = (LocalBinder) binder;
            mAudioCacheService = (AudioCacheService) b.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null) {
                    Playlist playlist = mService.getPlaylist();

                    // When the service is playing this same list, it is switched to playing from
                    // the cache.
                    if (mPlaylist.hasSameIds(playlist)) {
                        mService.setUseAudioCache(true);
                    }
                }

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the adapter loses its cache reference, so rows stop querying a service
            // that is gone.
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
    //endregion

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            boolean bSuccess = "org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean bError = "org.velreria.app08.SetRingtoneService.ERROR".equals(action);
            if (bSuccess) {
            } else if (bError) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A LOADED or EXPANDED list replaces mPlaylist, gets
     * the current shuffle and repeat modes, is merged with the service and drawn. NOT_LOADED
     * starts an expansion, and EXPANDING errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old mPlaylist before it is replaced. It is false with no
                // service, true when the service has no playlist, and otherwise whether the
                // service's list has the same ids.
                boolean samePlaylistIds = mService != null;
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist != null) {
                        samePlaylistIds = servicePlaylist.hasSameIds(mPlaylist);
                    }
                }

                // The modes are read before mPlaylist changes, so stored preferences (or, failing
                // those, the previous list's modes) override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager passes the loaded list back through a static field rather than in
                // the broadcast.
                Playlist playlist = Audio44849_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    // Merging happens before initializeList, so the adapter first draws the list
                    // with the service's current track and state already copied in.
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // The loaded list, now carrying the current modes and the service state, is
                    // written back to the same JSON file.
                    savePlaylist();
                    // The service is given the new instance only when it already played this list
                    // or had none. Otherwise it keeps playing its own.
                    if (samePlaylistIds) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    // isInMusicMode() returns true, so the seek bar is reattached to the refreshed
                    // list. The radio branch is its counterpart for a counter with no seek bar.
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    if (mService != null) {
                        if (isSamePlaylist()) {
                            if (mService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }

                    // The options menu is rebuilt so onPrepareOptionsMenu can recompute the
                    // goto_current_track visibility for the new list.
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, it is rebuilt by expanding the track
                // resources.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandRemotePlaylistItems already asks the manager to save after expanding.
                boolean samePlaylistIds = mService != null;
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist != null) {
                        samePlaylistIds = servicePlaylist.hasSameIds(mPlaylist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio44849_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if (samePlaylistIds) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                stopProgress();
            } else if ("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("org.velreria.app08.Audio44849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must be a PlaylistManagerStatus
                // name. Only ERROR_EXPANDING changes the screen, by stopping the spinner started
                // for the expansion.
                String status = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts only in podcast mode. Status changes redraw rows, a load
     * of either map file re-runs the reconciliation, and deletions and errors are reported with
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
                           || "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    final String FROM_URI = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (FROM_URI != null && FROM_URI.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(FROM_URI);
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    final String FROM_URI = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (FROM_URI != null && FROM_URI.length() > 0) {
                        if (mPlaylist != null) {
                            // The toast appears only when the deleted file belongs to this
                            // playlist. findByFile returns -1 for other files.
                            if (mPlaylist.findByFile(FROM_URI) != -1) {
                                Toast.makeText(Audio44849.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    final String FILENAME = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    // Only loads of this activity's current or old map file matter, because other
                    // screens may share the cache service with different map files.
                    if (FILENAME != null &&
                        (FILENAME.equals(CACHE_FILENAME) || FILENAME.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {

                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    final String ERROR_MESSAGE = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (ERROR_MESSAGE != null && ERROR_MESSAGE.length() > 0) {
                        Toast.makeText(Audio44849.this, ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls and rows. The early return skips every broadcast
     * while the service's playlist differs from mPlaylist, so another list's playback never moves
     * this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be an AudioService.State name, because valueOf throws for
                // null or unknown names. The player-type extra is read but not used in any branch.
                String state = intent.getStringExtra("org.velreria.app08.extra.STATE");
                int player = intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    case Playing: {
                        // Playing reattaches the position display, which also restarts the
                        // once-per-second tick, shows pause and ends any blinking.
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseMediaButtons(false);
                        // Paused keeps the counter at its last value and blinks it.
                        startTimeBlink();
                        break;
                    }
                    case Stopped: {
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows no_track, so a stopped
                        // track's name does not linger.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (mService != null) {
                            // Preparing shows the new track's text right away and resets the bar
                            // and counter to zero before the player reports a position.
                            setStatusText(mService.getNowPlayingText());
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                }
                // Every state change redraws the rows, because they show the playing and paused
                // state of the current item.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The seek position is in the same milliseconds unit as the bar's max, which
                    // attachSeekBar sets from getDuration().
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
                    // Empty text means nothing is loaded and shows no_track. When the service is
                    // stopped and the title is not no_track, the new text is replaced by "", which
                    // matches the Stopped case that blanks the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (mService != null) {
                            if (mService.getState() == AudioService.State.Stopped) {
                                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setStatusText(nowPlayingText);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text. A null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service resolves. Any other case gives false.
     */
    private boolean cacheFileExists(String cacheFile) {
        boolean bExists = false;
        if (mAudioCacheService != null) {
            if (cacheFile != null && cacheFile.length() > 0) {
                String path = mAudioCacheService.getCacheFilePath(cacheFile);
                File f = new File(path);
                //noinspection UnnecessaryLocalVariable
                bExists = f.exists();
            }
        }
        return bExists;
    }

    /**
     * Scans the running services for one whose class name matches exactly. A null or empty name
     * gives false without querying the system.
     */
    private boolean isServiceRunning(String className) {
        if (className != null && !"".equals(className)) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            //noinspection ConstantConditions
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Convenience function to attach the seekbar to the audio service if bound
    private void attachSeekBar() {
        //noinspection ConstantConditions
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        // The bar is looked up again on every call, because onStop sets mSeekBar to null. When the
        // layout has no bar, nothing here runs, including the play/pause update.
        if (mSeekBar != null) {
            // The bar is live only when the service plays this playlist. Otherwise the controls
            // are reset to zero, no_track and the play button.
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    // The bar's max is the track duration in ms, so progress values and seekTo
                    // positions are plain millisecond offsets.
                    mSeekBar.setMax (mService.getDuration());

                    // The title is overwritten only when there is no title view yet, no text, or
                    // the no_track placeholder, so a status message set elsewhere survives
                    // reattaching.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int currentPosition = mService.getCurrentPosition();
                    // A value of -1 means the player has no position yet. Example: 65000 sets the
                    // bar to 65000 of max and the counter to the formatted time, while -1 gives 0
                    // and "0:00".
                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(formatCounterString(currentPosition));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    int duration = mService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(formatCounterString(duration));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }

                    // The tick starts only while playing. onEverySecond reposts itself each second
                    // and stops once isPlaying() is false.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // Only changes made by the user seek. The setProgress calls from the tick and from
                // broadcasts arrive with fromUser false, so they never feed back into seekTo.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }
                            setTimeCurrent(formatCounterString(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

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

                // The rows are redrawn so none stays marked as playing after the service moved to
                // another list.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Radio-mode counterpart of attachSeekBar. It updates only the elapsed-time counter and starts
     * the tick on that view, because a live stream has no seekable duration.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null) {
                if (isSamePlaylist()) {
                    if (mService.isAlive()) {
                        if (mTitle == null) {
                            setStatusText(mService.getNowPlayingText());
                        }

                        int currentPosition = mService.getCurrentPosition();
                        if (currentPosition != -1) {
                            setTimeCurrent(formatCounterString(currentPosition));
                        } else {
                            setTimeCurrent(INITIAL_COUNTER_STRING);
                        }

                        if (mService.isPlaying() && mTimeCurrent != null) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    updatePlayPauseMediaButtons(mService.isPlaying());
                }
            }
        }
    }

    /**
     * Binds at most once until unbindFromAudioService runs. BIND_AUTO_CREATE creates the service
     * if needed, and the START action carries the player type so the service is set up before any
     * play request.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;

            Intent intent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * A bind still in progress is also undone. unbindService takes the same connection object that
     * was passed to bindService.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * startService runs before bindService, so the cache service stays started (and downloads
     * continue) after this activity unbinds. If already bound or binding, only the map files are
     * set again.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, mAudioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            if (mBoundToCache && mAudioCacheService != null) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
        }
    }

    /**
     * The cache reference is dropped together with the binding, so the null checks elsewhere fall
     * back to startService intents.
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
     * Registers for the playback service's five broadcast actions. The null check makes repeated
     * calls from onStart harmless, and unregisterAudioServiceReceiver resets it.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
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

    /**
     * Registers for the cache service's seven broadcast actions, once. Only
     * AudioCacheServiceReceiver acts on them, and only in podcast mode.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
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

    /**
     * Registers for the two SetRingtoneService outcomes, once.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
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

    /**
     * Registers for the playlist manager's five outcomes, once. onStop unregisters it, so results
     * that arrive while the activity is stopped are not delivered here.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.velreria.app08.Audio44849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.velreria.app08.Audio44849.PlaylistManager.broadcast.ERROR");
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
     * Converts a millisecond position or duration into the counter text shown in the time fields.
     */
    private static String formatCounterString(int milliSecs) {
        return MathUtils.formatCounterStringFromMillisecs(milliSecs);
    }

    /**
     * Resets the bar and counter after a stop. The bar is looked up again if onStop cleared the
     * field.
     */
    private void stopSeekBar() {
        int initPosition = 0;

        if (mSeekBar == null) {
            //noinspection ConstantConditions
            mSeekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress (initPosition);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * The view reference is found on first use, because the controls come from a ViewStub inflated
     * in initializeActivity.
     */
    private void setTimeCurrent(String timeCurrent) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText (timeTotal);
        }
    }

    /**
     * The text is stored even when no title view exists, so onSaveInstanceState and later
     * comparisons still see it.
     */
    private void setStatusText(String statusText) {
        mStatusText = statusText;

        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(statusText);
        }
    }

    /**
     * The static playlist is set before startService, so the manager finds the list to save when
     * it handles the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent ("org.velreria.app08.Audio44849.PlaylistManager.action.SAVE", null, this, Audio44849_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44849_playlist.json");

        Audio44849_PlaylistManager.setPlaylist(mPlaylist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list, at most maxAge ms old. The outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("org.velreria.app08.Audio44849.PlaylistManager.action.LOAD", null, this, Audio44849_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44849_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Class name stored in the playlist. In podcast mode it is fixed to this activity's name;
     * otherwise it is the runtime class name.
     */
    private String getActivityClassNameForPlaylist() {
        String result = "";

        if (isInPodcastMode()) {
            result = "org.velreria.app08.Audio44849";
        } else {
            result = getClass().getName();
        }

        return result;
    }

    /**
     * Class launched for a track in podcast mode. If the named class cannot be loaded, this
     * activity's class is used.
     */
    private Class<?> getPlayActivityClass() {
        Class<?> result = null;

        if (isInPodcastMode()) {
            try {
                result = Class.forName("org.velreria.app08.Audio44849");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                result = Audio44849.class;
            }
        } else {
            result = Audio44849.class;
        }

        return result;
    }

    /**
     * Event name for analytics: the lower-cased activity type plus "_event".
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds a PLAY intent for the service with track index, player type, playlist id, manager
     * prefix and optional title. It also carries a PendingIntent that reloads the saved list with
     * max age 0, so the service can restore the playlist before playing. RequestCode.getNext gives
     * each PendingIntent its own request code, so they are not merged with earlier ones.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio44849_PlaylistManager.getPlaylistManagerPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }

        // Lets the service reload the saved playlist before playing
        Intent loadIntent = Audio44849_PlaylistManager.getLoadIntent(context, "Audio44849_playlist.json", 0L);
        if (loadIntent != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
        }
        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and flags.
     * The cache service fires it after a download finishes.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title,
                                                     int requestCode, int flags) {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
        return null;
    }

    /**
     * Builds an empty playlist that carries only folder, modes and class name, and hands it to the
     * manager with the four track resource arrays. The manager fills it, saves it
     * (SAVE_AFTER_EXPANDING) and replies with PLAYLIST_EXPANDED or an ERROR broadcast, at which
     * point the spinner started here stops.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app08.Audio44849.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44849_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this)
            .setFolder("Audio44849/playlist_360840_57219_44849")
            .setPlaybackMode(getPlaybackMode())
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getActivityClassNameForPlaylist())
            .build();

        if (playlist != null) {
            Audio44849_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44849_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44849_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44849_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44849_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44849_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * If the refresh item does not exist yet, the flag stays true and onCreateOptionsMenu starts
     * the spinner later. Otherwise the flag is cleared and the action view expands at once.
     */
    private void startProgress() {
        mStartProgressWhenActionReady = true;
        if (mRefresh != null) {
            mStartProgressWhenActionReady = false;

            MenuItemCompat.expandActionView(mRefresh);
        }
    }

    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Cache-status checks by file address. All of them give false when the cache service is not
     * bound.
     */
    private boolean isDownloadingOrQueued(String fromUri) {
        boolean bResult = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
            bResult = status == CacheItem.Status.QUEUED ||
                      status == CacheItem.Status.DOWNLOADING;
        }

        return bResult;
    }

    private boolean isDownloading(String fromUri) {
        boolean bResult = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
            bResult = status == CacheItem.Status.DOWNLOADING;
        }

        return bResult;
    }

    /**
     * True for any status outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. A streaming item
     * can therefore still be downloaded, but "download and play" is then hidden by
     * createContextMenu.
     */
    private boolean canDownload(String fromUri) {
        boolean bResult = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
            bResult = status != CacheItem.Status.QUEUED &&
                      status != CacheItem.Status.DOWNLOADING &&
                      status != CacheItem.Status.DOWNLOADED &&
                      status != CacheItem.Status.PLAYING;
        }

        return bResult;
    }

    /**
     * True for any status outside STREAMING, DOWNLOADING, DOWNLOADED and PLAYING. Example: QUEUED,
     * PAUSED or NONE allow the Stream entry.
     */
    private boolean canStream(String fromUri) {
        boolean bResult = false;

        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
            bResult = status != CacheItem.Status.STREAMING &&
                      status != CacheItem.Status.DOWNLOADING &&
                      status != CacheItem.Status.DOWNLOADED &&
                      status != CacheItem.Status.PLAYING;
        }

        return bResult;
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service's playlist
     * has the same ids. Most UI updates from the service are gated on this.
     */
    private boolean isSamePlaylist() {
        boolean bResult;

        bResult = mService != null &&
                  mPlaylist != null &&
                  mPlaylist.hasSameIds(mService.getPlaylist());

        return bResult;
    }

    /**
     * In music mode the stored choice wins. Because the preference read defaults to SEQUENTIAL,
     * the fallback chain below (own list, then service, then SEQUENTIAL) only runs if the
     * preference read returns null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Radio and podcast lists never repeat. Other modes use the stored choice, which defaults to
     * OFF, then the playlist's or service's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = Playlist.RepeatMode.OFF;
        } else {
            repeatMode = getRepeatModeFromPrefs();
            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Audio mode advances through tracks automatically. Any other mode plays only the tapped item.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        Playlist.PlaybackMode playbackMode = null;
        if (isInAudioMode()) {
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        } else {
            playbackMode = Playlist.PlaybackMode.MANUAL;
        }
        return playbackMode;
    }

    /**
     * Fixed mode flags for this screen: audio and music are true, while soundboard, podcast and
     * radio are false. Every mode branch in this class depends on them.
     */
    private boolean isInAudioMode() {
        boolean bResult;

        bResult = true;

        return bResult;
    }

    private boolean isInSoundBoardMode() {
        boolean bResult;

        bResult = false;

        return bResult;
    }

    private boolean isInPodcastMode() {
        boolean bResult;

        bResult = false;

        return bResult;
    }

    private boolean isInRadioMode() {
        boolean bResult;

        bResult = false;

        return bResult;
    }

    private boolean isInMusicMode() {
        boolean bResult;

        bResult = true;

        return bResult;
    }

    /**
     * Picks the shared preference file by mode. This no-argument helper is different from
     * Activity.getPreferences(int), which saveListPositionToPrefs uses.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(isInAudioMode() ?
                                    AUDIO_PREFS_NAME :
                                    SOUNDBOARD_PREFS_NAME,
                                    android.content.Context.MODE_PRIVATE);
    }

    /**
     * The stored string goes through valueOf, so a stored name that matches no constant throws
     * IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode result = null;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String playlistModeString = settings.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            result = Playlist.PlaylistMode.valueOf(playlistModeString);
        }

        return result;
    }

    /**
     * commit() writes synchronously, so the choice is on disk before the next read in
     * getPlaylistMode.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String repeatModeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return result;
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current track, in the activity's private preferences.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Activity.getPreferences(int) uses a file private to this activity, separate from the
            // mode preference file.
            SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row. The default is row 0 when nothing was saved.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Reconciles a freshly loaded playlist with whatever the service is already playing, then
     * hands the loaded playlist to the service. Callers pass mPlaylist, so the
     * equalsIgnorePlayerState check compares the service's list with the loaded one. When the
     * lists differ and their ids differ too, the service keeps playing its own list.
     */
    private void synchronizeWithService(Playlist playlistFromLoad) {
        if (mService != null && playlistFromLoad != null) {
            Playlist playlistFromService = mService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.logOutGuts(playlistFromLoad, playlistFromService);
                if (!playlistFromService.equalsIgnorePlayerState(mPlaylist)) {
                    if (playlistFromService.hasSameIds(playlistFromLoad)) {
                        int currentTrackFromService = playlistFromService.getCurrentTrack();
                        int currentTrackFromLoad = currentTrackFromService;
                        // The service's stored index may not point at the item actually playing.
                        // If it is -1 or its file differs from the current item, the loaded list
                        // is searched for the item, then by file.
                        if (currentTrackFromService == -1
                                || !AudioItem.haveSameFile(playlistFromService.getItem(currentTrackFromService), mService.getCurrentItem())) {
                            AudioItem audioItem = mService.getCurrentItem();
                            currentTrackFromLoad = -1;
                            if (audioItem != null) {
                                currentTrackFromLoad = playlistFromLoad.find(audioItem);
                                if (currentTrackFromLoad == -1) {
                                    currentTrackFromLoad = playlistFromLoad.findByFile(audioItem.getFile());
                                }
                            }
                        }
                        // The index is applied only when it lies in the loaded list, so a -1
                        // result from both searches leaves the loaded current track unchanged.
                        if (playlistFromLoad.isValidTrack(currentTrackFromLoad)) {
                            playlistFromLoad.setCurrentTrack(currentTrackFromLoad);
                        }
                    } else {
                        // Different ids mean a different list, so the loaded one is not pushed to
                        // the service.
                        return;
                    }
                }
                // The player state is copied so the list rows reflect the service's state.
                playlistFromLoad.setPlayerState(mService.getState());
            }
            // Also reached when the service has no playlist yet. The loaded list is then handed
            // over without any state copied.
            mService.setPlaylist(playlistFromLoad);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Builds "title (artist, album, date)", leaving out missing parts. Example: title "Song",
     * artist "A", no album, date "2001" gives "Song (A, 2001)". Podcast dates are parsed and shown
     * as an abbreviated date. Podcast and isShoutcast() items also get their file address
     * appended.
     */
    private String getShareTextForItem(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    shareText += " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveDate) {
                            if (!isInPodcastMode()) {
                                shareText += ", " + date;
                            } else {
                                Date dDate = DateHelper.parseDate(date);
                                shareText += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    } else if (haveAlbum) {
                        shareText += album;
                        if (haveDate) {
                            if (!isInPodcastMode()) {
                                shareText += ", " + date;
                            } else {
                                Date dDate = DateHelper.parseDate(date);
                                shareText += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    } else if (haveDate) {
                        if (!isInPodcastMode()) {
                            shareText += date;
                        } else {
                            Date dDate = DateHelper.parseDate(date);
                            shareText += DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    shareText += ")";
                }
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getFile();
                }
            } else {
                // With no title, the file address alone is shared. With neither, the text stays
                // empty.
                String file = item.getFile();
                if (file != null && file.length() > 0) {
                    shareText = item.getFile();
                }
            }
        }
        // The text is always passed through the listening_to format, even when empty.
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Share intent for one row. It returns null after a toast when there is no playlist or no item
     * at that position, so the caller must check for null.
     */
    private Intent createShareIntent(int position) {
        String shareText = "";

        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                shareText = getShareTextForItem(audioItem);
                if (shareText.length() == 0) {
                    // Falls back to the activity title when the item text came out empty.
                    shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                return shareIntent;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return null;
    }

    /**
     * Share intent for the options menu. The service's now-playing text is preferred while it is
     * alive, then the playlist's current item, and finally the activity title. The result is never
     * null.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                if (!nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
            }
            AudioItem audioItem = mService.getCurrentItem();
            if (audioItem != null) {
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.getFile();
                }
            }
        } else if (mPlaylist != null &&
                   mPlaylist.getCurrentTrack() != -1) {
            AudioItem audioItem = mPlaylist.getCurrentItem();
            shareText = getShareTextForItem(audioItem);
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Once-per-second position update. It reposts itself on the same view only while the service
     * is playing, so pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(formatCounterString(currentPosition));
                    } else {
                        mSeekBar.setProgress (currentPosition);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeCurrent(formatCounterString(currentPosition));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    //region Indicators: Shuffle, Repeat
    private void initializeIndicators() {
        // Redraws both toolbar indicators from the effective modes. It is called after each
        // playlist change and after the service connects.
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * The shuffle button tint shows the mode. SHUFFLE keeps the current drawable and uses the
     * active colour, while SEQUENTIAL and any other mode reset the icon and use the disabled
     * colour.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat shows a plain icon in the active colour for ALL_TRACKS, a repeat-one icon for
     * ONE_TRACK, and the plain icon in the disabled colour for OFF and anything else.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle choice to both the activity's list and the service's list, then redraws,
     * stores and announces it. Radio mode stores the mode without reshuffling.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String status) {

        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                // The activity's list is reshuffled first, so the service list can copy that same
                // order.
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist servicePlaylist = null;
            if (mService != null) {
                servicePlaylist = mService.getPlaylist();
            }
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
                if (playlistMode ==  Playlist.PlaylistMode.SHUFFLE) {
                    boolean needShuffle = true;
                    if (mPlaylist != null) {
                        // The service's list copies the activity's shuffle order when copySequence
                        // succeeds, so both agree on the next track. Only when it fails does the
                        // service list shuffle on its own.
                        if (servicePlaylist.copySequence(mPlaylist)) {
                            needShuffle = false;
                        }
                    }
                    if (needShuffle) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (status != null && status.length() > 0) {
                statusToast(status);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist servicePlaylist = null;
            if (mService != null) {
                servicePlaylist = mService.getPlaylist();
            }
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);
            if (status != null && status.length() > 0) {
                statusToast(status);
            }
        }
    }

    /**
     * The service, the list, the indicator and the preferences get the same mode. The toast
     * appears only for a non-empty status, so menu selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);
        if (status != null && status.length() > 0) {
            statusToast(status);
        }
    }

    /**
     * Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
     * the new mode.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode,
                              getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS: {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps update a single message.
     */
    private void statusToast(String status) {
        if (status != null && status.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }
    //endregion

    //region Time indicator
    private void startTimeBlink() {
        // Starts toggling the elapsed-time counter through mBlinker. It is called when this
        // playlist's track is paused.
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Forces the counter visible after stopping, because the blinker may have stopped on a hidden
     * frame.
     */
    private void stopTimeBlink() {
        if (mBlinker != null) {
            if (mTimeCurrent != null) {
                mBlinker.stop();
                mTimeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Blinker built with 500 and a runnable that flips the counter between visible and invisible
     * on each run.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    //endregion

    //region List Item Handling
    private void initializeList() {

        // Without the recycler view there is nothing to attach the list to.
        if (mRecyclerView == null) {
            return;
        }

        // The adapter is created once with the current playlist. Later calls only swap in the new
        // playlist, and the cache service in podcast mode.
        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = new PodcastAdapter(this,
                                                         this,
                                                         this,
                                                         mPlaylist,
                                                         mAudioCacheService,
                                                         R.layout.audio_list_row_audio44849);
                mRecyclerView.setAdapter(adapter);
            } else {
                AudioAdapter adapter = new AudioAdapter(this,
                                                        this,
                                                        this,
                                                        mPlaylist,
                                                        R.layout.audio_list_row_audio44849);
                mRecyclerView.setAdapter(adapter);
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

        // The saved scroll position is reapplied after each list change.
        setListPositionFromPrefs();

        if (mPlaylist != null) {
            if (mService != null) {
                if (mAutoPlayTrack >= 0) {
                    boolean samePlaylistIds = mPlaylist.hasSameIds(mService.getPlaylist());
                    // && binds tighter than ||, so this reads: stopped, or (paused and playing a
                    // different list). Playback already running on this list is never restarted.
                    if (mService.isStopped() || mService.isPaused() && !samePlaylistIds) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                } else if (mAutoplayFirstTrack) {
                    boolean samePlaylistIds = mPlaylist.hasSameIds(mService.getPlaylist());
                    if (mService.isStopped() || mService.isPaused() && !samePlaylistIds) {
                        playTrack(0);
                    }
                    mAutoplayFirstTrack = false;
                }
            }
        }
    }

    /**
     * Marks the row as current, takes its item from the adapter, hands the playlist to the
     * service, then sends a PLAY intent for that index. The activity binds if it is not yet bound;
     * otherwise it reattaches the seek bar.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;

        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ?
                        null :
                        (AudioItem) adapter.getItem(position);
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ?
                        null :
                        (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                boolean useAudioCache = isInPodcastMode();
                mService.setUseAudioCache(useAudioCache);

                // Action and class come from the bound service, so this works with whichever
                // AudioService class is bound.
                Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

                if (isInPodcastMode()) {
                    if (mAudioCacheService != null) {
                        // In podcast mode playback resumes from the position the cache stored for
                        // this file, when that position is 0 or more.
                        int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
                        if (seekTo >= 0) {
                            intent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                        }
                    }
                }

                startService(intent);
                // Clearing mTitle makes the next attachSeekBar overwrite the title with the new
                // track's now-playing text.
                mTitle = null;

                // When not bound, the same play intent is used to bind, and onServiceConnected
                // attaches the UI.
                if (!mBound) {
                    mBinding = true;
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                } else {
                    attachSeekBar();
                }
            }
        }
    }
    //endregion

    //region Audio Item Context Menu
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static check with "material" as the second argument.
        boolean result = mParentCheck.isParentReachable(this, "material");
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Readable when external storage is mounted, read-write or read-only.
     */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Writable only in the MEDIA_MOUNTED state, which setAsRingtone requires.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        //noinspection SimplifiableIfStatement
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treated as a phone unless the telephony service reports PHONE_TYPE_NONE. If no
     * TelephonyManager is available, it counts as a phone.
     */
    private boolean isPhone() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. Its result arrives in onActivityResult with SYSTEM_SETTINGS_WRITE_REQUEST.
     * Cancel, back or outside touch clears the pending request.
     */
    private void askToModifySystemSettings(final int ringtoneType, final int position) {

        mPermissionRequestType = ringtoneType;
        mPermissionRequestPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:org.velreria.app08"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        };
        showMessageOKCancel(message, onClickListener, onCancelListener);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canModifySystemSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: the storage permission. If already granted, the sound is set
     * at once and the pending fields are cleared. Otherwise an explanation may be shown first, and
     * the request code equals ringtoneType, so onRequestPermissionsResult knows which type to set.
     */
    private void requestWriteExternalStoragePermission(final int ringtoneType, final int position) {

        mPermissionRequestType = ringtoneType;
        mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission
                // is requested once the user accepts it.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio44849.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  mPermissionRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                };
                showMessageOKCancel(message, onClickListener, onCancelListener);

            // No explanation needed, we can request the permission.
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  mPermissionRequestType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * The request code is the sound type. The stored row position is used because the result
     * carries no position. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Back from the system settings screen. If writing is now allowed and a request is pending,
     * the flow continues to the storage-permission step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks writable storage, a valid row, a non-stream track and, for ringtones, a phone, each
     * with its own toast. It then hands the item, folder and type to SetRingtoneService, which
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            AudioItem audioItem = null;

            if (mPlaylist != null) {
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        // Can't set a live stream as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // can not set ringtone on Wi-Fi phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", (Parcelable) audioItem);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio44849.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio44849.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio44849.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Builds the long-press menu for a row. Every entry uses its action as group id and the row
     * position as item id, which is how onContextItemSelected finds both. Rows outside the
     * playlist get no entries.
     */
    @Override
    public void createContextMenu(ContextMenu contextMenu,
                                  View view,
                                  ContextMenu.ContextMenuInfo contextMenuInfo,
                                  int position) {

        if (mPlaylist != null) {
            if (mPlaylist.isValidTrack(position)) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null) {
                    String sTitle = audioItem.getTitle();
                    contextMenu.setHeaderTitle (sTitle);
                    if (isInAudioMode()) {
                        contextMenu.add (ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                    }
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Podcast rows get cache and transport actions that depend on the cache status and
                // on whether this row is the service's current track. The other branch offers
                // sound-setting entries and share.
                if (isInPodcastMode()) {
                    if (mAudioCacheService != null) {

                        // Streamed, non-isShoutcast items that are not yet cached get download,
                        // cancel, stream, pause, stop and rewind entries as their status allows.
                        if (audioItem != null &&
                            audioItem.isStreaming() &&
                            !audioItem.isShoutcast() &&
                            !mAudioCacheService.isCached(audioItem.getFile())) {

                            if (mDownloadEnabled) {
                                if (canDownload(audioItem.getFile())) {
                                    // Download and play is an option only if not currently streaming:
                                    boolean bStreaming = mAudioCacheService.getStatus(audioItem.getFile()) == CacheItem.Status.STREAMING;
                                    if (!bStreaming) {
                                        contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                    }
                                    contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                                }
                            }
                            if (isDownloading(audioItem.getFile())) {
                                contextMenu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                            }

                            boolean bStreamVisible = audioItem != null && canStream(audioItem.getFile());

                            if (bStreamVisible) {
                                contextMenu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                            }

                            boolean bSamePlaylistIds = mService != null &&
                                                       mPlaylist.hasSameIds(mService.getPlaylist());
                            // Pause, stop and rewind of a live player apply only to the row the
                            // service is currently playing from this list.
                            boolean bPause = bSamePlaylistIds && mPlaylist.isCurrentTrack(position);

                            if (bPause) {
                                if (mService.isPlaying()) {
                                    contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                                }
                            }

                            boolean bStop = bSamePlaylistIds && mPlaylist.isCurrentTrack(position);

                            if (bStop && (mService.isPlaying() || mService.isPaused())) {
                                contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                                if (mService != null) {
                                    if (mService.getCurrentPosition() > 0) {
                                        contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                                    }
                                }
                            } else {
                                // A row that is not playing offers rewind when the cache stored a
                                // resume position greater than zero.
                                if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                    contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            boolean bSamePlaylistIds = mService != null &&
                                                       mPlaylist.hasSameIds(mService.getPlaylist());
                            boolean bPlay = bSamePlaylistIds && mPlaylist.isCurrentTrack(position);

                            // The playlist's copy of the player state decides whether Play, Pause
                            // and Stop are offered for cached or local rows.
                            AudioService.State state = mPlaylist.getPlayerState();
                            if (!bPlay || state != AudioService.State.Playing) {
                                contextMenu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                            }

                            boolean bStop = bSamePlaylistIds && mPlaylist.isCurrentTrack(position);

                            if (bStop) {
                                if (state == AudioService.State.Playing ||
                                    state == AudioService.State.Preparing) {
                                    contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                                }
                                if (state != AudioService.State.Stopped) {
                                    contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                                }
                                if (mService != null) {
                                    if (mService.getCurrentPosition() > 0) {
                                        contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                                    }
                                }
                            } else {
                                if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                    contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                            // Delete is offered only for files the cache holds.
                            if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                                contextMenu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                    if (bContextShareEnabled) {
                        contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                    }
                } else {
                    // The ringtone entry also needs a phone, while notification and alarm sounds
                    // do not.
                    if (bContextRingtoneEnabled) {
                        if (isPhone()) {
                            contextMenu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                        }
                    }
                    if (bContextNotificationSoundEnabled) {
                        contextMenu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (bContextAlarmSoundEnabled) {
                        contextMenu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (bContextShareEnabled) {
                        contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Podcast mode opens the play screen for the row after an
     * interstitial ad. Otherwise the row plays here and the play is recorded in analytics.
     */
    @Override
    public void itemClicked(int position) {
        if (position < 0) {
            return;
        }

        if (isInPodcastMode()) {
            Intent intent = new Intent(this, getPlayActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // The list is passed through the manager's static field for the screen being launched.
            Audio44849_PlaylistManager.setPlaylist(mPlaylist);

            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
        } else {
            playTrack(position);

            // Analytics
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                                 "activity_name",
                                                 getActivityTitleForAnalytics(),
                                                 "action",
                                                 "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,
                                          "Play",
                                          "Audio44849",
                                          null);
        }

    }

    /**
     * The item id is the row position, and the group id selects the action. Menus with item id -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        int nIndex = -1;
        AudioItem audioItem = null;

        if (id != -1) {
            nIndex = id;
            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_RINGTONE: {
                    if (bContextRingtoneEnabled) {
                        // Without permission to write system settings, the user is first sent to
                        // that screen. The storage-permission step follows in onActivityResult.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_ALARM_SOUND: {
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_SHARE: {
                    if (bContextShareEnabled) {
                        Intent intent = createShareIntent(id);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_TRACK_INFO: {
                    // Storing the item and showing the progress dialog starts the fetch, because
                    // onPrepareDialog for DIALOG_GETTING_TRACK_INFO calls getTrackInfo with
                    // mGettingTrackInfo.
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(nIndex);
                        if (audioItem != null) {
                            if (audioItem.getTrackType().isShoutcast()) {
                                mGettingTrackInfo = audioItem;
                                showDialog (DIALOG_GETTING_TRACK_INFO);
                            } else {
                                mGettingTrackInfo = audioItem;
                                showDialog (DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(nIndex);
                        if (audioItem != null) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                // Gets a fresh request code so this PendingIntent is not merged
                                // with an earlier one. The cache service fires it after the
                                // download, which makes the service reload the saved list and play
                                // this index.
                                int requestCode = RequestCode.getNext();
                                PendingIntent pendingIntent = Audio44849.getPendingLoadAndPlayIntent(Audio44849.this,
                                                                                                     mPlaylist,
                                                                                                     mPlayerType,
                                                                                                     nIndex,
                                                                                                     audioItem.getTitle(),
                                                                                                     requestCode,
                                                                                                     0);
                                if (pendingIntent != null) {
                                    if (mAudioCacheService != null) {
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                                                                 false,
                                                                                 true,
                                                                                 pendingIntent);
                                    } else {
                                        // Without a bound cache service, the same download is
                                        // requested by intent, carrying the autoplay flag and
                                        // PendingIntent as extras.
                                        Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                        downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // These early breaks skip the analytics calls below when
                                    // nothing was started.
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                    // Analytics
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                                         "activity_name",
                                                         getActivityTitleForAnalytics(),
                                                         "action",
                                                         "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,
                            "Play",
                            "Audio44849",
                            null);
                    break;
                }
                case ID_CONTEXT_MENU_DOWNLOAD: {
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(nIndex);
                        if (audioItem != null) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                                                             false,
                                                                             false);
                                } else {
                                    Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                    downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. There is no intent fallback as there
                // is for download and delete.
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (mPlaylist != null) {
                        if (mAudioCacheService != null) {
                            audioItem = mPlaylist.getItem(nIndex);
                            if (audioItem != null) {
                                mAudioCacheService.cancelDownload(audioItem.getFile());
                            }
                        }
                    }
                    break;
                }
                // Stream and Play both start the row through playTrack and record a Play event.
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY: {
                    playTrack(nIndex);

                    // Analytics
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                                         "activity_name",
                                                         getActivityTitleForAnalytics(),
                                                         "action",
                                                         "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,
                            "Play",
                            "Audio44849",
                            null);
                    break;
                }
                case ID_CONTEXT_MENU_PAUSE: {
                    if (mService != null && mPlaylist != null) {
                        // Pause is sent only when the service plays this list and this row is its
                        // current track.
                        boolean bSamePlaylistIds = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean bPlaying = bSamePlaylistIds && mPlaylist.isCurrentTrack(nIndex);

                        if (bPlaying) {
                            mService.setPlayerType(mPlayerType);
                            boolean useAudioCache = isInPodcastMode();
                            mService.setUseAudioCache(useAudioCache);
                            Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case ID_CONTEXT_MENU_STOP: {
                    if (mService != null && mPlaylist != null) {
                        boolean bSamePlaylistIds = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean bPlaying = bSamePlaylistIds && mPlaylist.isCurrentTrack(nIndex);

                        if (bPlaying) {
                            mService.setPlayerType(mPlayerType);
                            boolean useAudioCache = isInPodcastMode();
                            mService.setUseAudioCache(useAudioCache);
                            Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the live player seeks to 0. In either case the cache's
                // saved position for the file is reset, so a later play starts from the beginning,
                // and the rows are redrawn.
                case ID_CONTEXT_MENU_REWIND: {
                    if (mService != null && mPlaylist != null) {
                        boolean bSamePlaylistIds = mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean bRewind = bSamePlaylistIds && mPlaylist.isCurrentTrack(nIndex);

                        boolean bRefresh = false;
                        if (bRewind) {
                            mService.setPlayerType(mPlayerType);
                            boolean useAudioCache = isInPodcastMode();
                            mService.setUseAudioCache(useAudioCache);
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                String file = mPlaylist.getFile(nIndex);
                                mAudioCacheService.setSeek(file, 0);
                            }
                            bRefresh = true;
                        } else {
                            if (mAudioCacheService != null) {
                                String file = mPlaylist.getFile(nIndex);
                                mAudioCacheService.setSeek(file, 0);
                                bRefresh = true;
                            }
                        }

                        if (bRefresh) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or by DELETE intent when not
                // bound. The DELETED broadcast then produces the toast.
                case ID_CONTEXT_MENU_DELETE: {
                    if (mPlaylist != null) {
                        audioItem = mPlaylist.getItem(nIndex);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            } else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    //endregion

    //region Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks the menu resource in the order music, radio, podcast, soundboard. With the fixed
        // mode flags, the music menu is inflated.
        MenuInflater inflater = getMenuInflater();
        int resourceId = 0;

        if (isInMusicMode()) {
            resourceId = R.menu.audio_list_options_menu;
        } else if (isInRadioMode()) {
            resourceId = R.menu.radio_list_options_menu;
        } else if (isInPodcastMode()) {
            resourceId = R.menu.podcast_list_options_menu;
        } else {
            resourceId = R.menu.soundboard_list_options_menu;
        }

        inflater.inflate(resourceId, menu);

        if (bOptionsMenuShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only when the playlist can be expanded. A spinner requested
        // before the menu existed starts here.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // Global preferences are always offered in podcast mode, and otherwise only when
        // PreferenceUtils enables them.
        boolean ret = super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() ? true : PreferenceUtils.areGlobalPrefsEnabled());

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so initializeList can
                // restore it afterwards.
                saveListPositionToPrefs();

                expandRemotePlaylistItems();

                // Analytics
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                                     "activity_name",
                                                     getActivityTitleForAnalytics(),
                                                     "action",
                                                     "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,
                                              "Refresh",
                                              "Audio44849",
                                              null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                                                 "Refresh",
                                                 null,
                                                 null);

                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only podcast mode navigates, and only when the service plays this list with a
                // current track. Every other case shows the no_current_track toast.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    boolean bSamePlaylistIds = mPlaylist.hasSameIds(servicePlaylist);
                    int nCurrentTrack = mPlaylist.getCurrentTrack();

                    if (bSamePlaylistIds && nCurrentTrack != -1) {
                        intent = new Intent(this, getPlayActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", nCurrentTrack);

                        Audio44849_PlaylistManager.setPlaylist(mPlaylist);

                        startActivity (intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.preferences: {
                if (isInPodcastMode()) {
                    intent = new Intent (this, PodcastPreferences.class);
                    startActivity(intent);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                // createShareIntent() without a position never returns null, so the result is
                // started directly.
                intent = createShareIntent();
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices from the menu are applied only when a playlist exists, and are
                // applied silently.
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            // The shuffle items leave result false, so the superclass handler is also called for
            // them.
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.stop: {
                if (mService != null) {
                    Intent stopIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }

        // Items not handled above go to the superclass.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Checks the submenu item that matches the effective shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the Off item.
        if (isInMusicMode()) {
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu subMenu = shuffleMenuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    MenuItem menuItem = subMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu subMenu = repeatMenuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int repeatModeItemResId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            repeatModeItemResId = R.id.repeat_mode_single;
                            break;
                        }
                        case ALL_TRACKS: {
                            repeatModeItemResId = R.id.repeat_mode_all;
                            break;
                        }
                    }
                    MenuItem menuItem = subMenu.findItem(repeatModeItemResId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            // The soundboard menu offers only off or single-track repeat.
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu subMenu = repeatMenuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int repeatModeItemResId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            repeatModeItemResId = R.id.repeat_mode_single;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    MenuItem menuItem = subMenu.findItem(repeatModeItemResId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            // Podcast mode shows goto_current_track only while the service plays this list and it
            // has a current track.
            MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
            if (gotoCurrentTrackItem != null) {
                boolean bSamePlaylistIds = false;
                boolean bHasCurrentTrack = false;

                if (mPlaylist != null && mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    bSamePlaylistIds = mPlaylist.hasSameIds(servicePlaylist);
                    int nCurrentTrack = mPlaylist.getCurrentTrack();
                    bHasCurrentTrack = bSamePlaylistIds && nCurrentTrack != -1;
                }

                gotoCurrentTrackItem.setVisible(bHasCurrentTrack);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }
    //endregion

    //region Message dialog
    private void showMessageOKCancel(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons go to the same click listener, which tells them apart by the which
        // argument. Back or an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                ;
        dialogBuilder.create().show();
    }
    //endregion

    //region Audio cache
    private void refreshAudioCache() {
        // A new task is started on every call, and only the most recent one is kept for onStop to
        // cancel.
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Background reconciliation of the cache service's per-file records with the files on storage
     * and with what the service is playing. It returns true when anything changed, so the rows are
     * redrawn.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... noparams) {
            boolean dirty = false;

            // Without a playlist or a bound cache service there is nothing to check, and nothing
            // changes.
            if (mPlaylist == null) {
                return new Boolean(dirty);
            }

            if (mAudioCacheService == null) {
                return new Boolean(dirty);
            }

            boolean isExternalStorageReadable = FileUtils.isExternalStorageReadable();
            boolean isExternalStorageWriteable = FileUtils.isExternalStorageWriteable();

            int size;

            String file;
            CacheItem cacheItem;
            String cacheFile;

            if (mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                boolean haveSamePlaylistIds = mPlaylist.hasSameIds(servicePlaylist);

                // The service's current item counts only when it plays this list. Otherwise a
                // placeholder item from AudioItem.emptyItem() is compared instead.
                AudioItem serviceAudioItem = haveSamePlaylistIds ?
                                             mService.getCurrentItem() :
                                             AudioItem.emptyItem();

                size = mPlaylist.size();

                for (int i = 0; i < size; i++) {
                    // Cancellation is checked once per item, so onStop ends the loop before the
                    // next file.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = mPlaylist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    file = audioItem.getFile();
                    boolean haveSameFile = audioItem.hasSameFileAs(serviceAudioItem);

                    if (mAudioCacheService.containsKey(file)) {
                        cacheItem = mAudioCacheService.get(file);
                        // A record marked cached loses that mark when its file is missing, or when
                        // storage cannot be read at all.
                        if (cacheItem.isCached()) {
                            if (isExternalStorageReadable) {
                                cacheFile = cacheItem.getCacheFile();
                                boolean exists = cacheFileExists(cacheFile);
                                if (!exists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    dirty = true;
                                }
                            } else {
                                mAudioCacheService.setIsCached(file, false);
                                dirty = true;
                            }
                        } else {
                            // A record that says DOWNLOADED but is not marked cached is marked
                            // cached if the file exists, and otherwise reset to NONE.
                            if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                if (isExternalStorageReadable) {
                                    cacheFile = cacheItem.getCacheFile();
                                    boolean exists = cacheFileExists(cacheFile);
                                    if (exists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }

                                dirty = true;
                            }
                        }

                        CacheItem.Status status = cacheItem.getStatus();

                        // Queued downloads are restarted when storage is writable, for streamed
                        // non-isShoutcast items only.
                        if (isExternalStorageWriteable && status == CacheItem.Status.QUEUED) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            }
                        } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                            // A PLAYING or STREAMING mark left on an item the service is not
                            // playing becomes STOPPED.
                            if (!haveSamePlaylistIds || !haveSameFile) {
                                mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                dirty = true;
                            }
                        }
                    }
                    // The item the service is playing gets STREAMING for a remote source or
                    // PLAYING for a local one, or PAUSED. When the service is stopped, the item is
                    // skipped and its status left as is.
                    if (haveSamePlaylistIds) {
                        if (haveSameFile) {
                            CacheItem.Status status = null;
                            if (mService.isPlaying()) {
                                status = mService.isRemoteDataSource() ?
                                         CacheItem.Status.STREAMING :
                                         CacheItem.Status.PLAYING;
                            } else if (mService.isPaused()) {
                                status = CacheItem.Status.PAUSED;
                            } else {
                                continue;
                            }

                            mAudioCacheService.setStatus(file, status);
                            dirty = true;
                        }
                    }
                }
            } else {
                // Without a service, only the file checks run. Playback marks are left as they
                // are.
                size = mPlaylist.size();

                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = mPlaylist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    file = audioItem.getFile();
                    if (mAudioCacheService.containsKey(file)) {
                        cacheItem = mAudioCacheService.get(file);
                        if (cacheItem.isCached()) {
                            if (isExternalStorageReadable) {
                                cacheFile = cacheItem.getCacheFile();
                                boolean exists = cacheFileExists(cacheFile);
                                if (!exists) {
                                    mAudioCacheService.setIsCached(file, false);
                                    dirty = true;
                                }
                            } else {
                                mAudioCacheService.setIsCached(file, false);
                                dirty = true;
                            }
                        } else {
                            if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                if (isExternalStorageReadable) {
                                    cacheFile = cacheItem.getCacheFile();
                                    boolean exists = cacheFileExists(cacheFile);
                                    if (exists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                } else {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            Boolean result = new Boolean(dirty);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is redrawn only when the task finished without cancellation and changed
            // something.
            if (!isCancelled() && result) {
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

    //endregion

    //region Activity life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44849_activity_title);

        // The control bar is inflated from its ViewStub first, so the lookups below and in onStart
        // find its views.
        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;

        // Restores the track-info dialog data, the title and the refresh-spinner flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = mGettingTrackInfo != null;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1 or none means no track plays automatically.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean bFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // While the manager is still loading or expanding, no new request is sent. The pending
        // broadcast will deliver the list. A fresh start recomputes expandability, and a running
        // expansion shows the spinner.
        if (Audio44849_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                                                                              R.array.Audio44849_track_types,
                                                                              R.array.Audio44849_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Audio44849_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                                                                          R.array.Audio44849_track_types,
                                                                          R.array.Audio44849_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // A restored track-info dialog uses age 0. Otherwise a saved list up to 24 hours
                // old is used.
                long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ?
                                       0 :
                                       MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Lists without expandable items are built straight from the four resource arrays,
                // with no manager round trip.
                mPlaylist = new Playlist.Builder(this)
                    .setFolder("Audio44849/playlist_360840_57219_44849")
                    .setItems(this,
                              R.array.Audio44849_track_files,
                              R.array.Audio44849_track_titles,
                              R.array.Audio44849_track_descriptions,
                              R.array.Audio44849_track_types)
                              .setPlaybackMode(getPlaybackMode())
                              .setPlaylistMode(getPlaylistMode())
                              .setRepeatMode(getRepeatMode())
                              .setActivityClassName(getActivityClassNameForPlaylist())
                    .build();
                initializeList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View layout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, (LinearLayout) layout, false);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so the theme's text colour is used until
        // onToolbarSwatchReady supplies one.
        setMediaControlColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-expands or reloads on return only when the playlist is expandable. EXPANDED leads to a
     * new expansion, and SAVED to a load with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        // On return, an expandable list is expanded again if the manager's last status was
        // EXPANDED, or reloaded within 24 hours if it was SAVED.
        super.onRestart();

        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44849_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so changes made in the preferences screen take effect.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindToAudioService();

        registerAudioServiceReceiver();

        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        // Shows the service's current position straight away. The bar updates properly once
        // onServiceConnected reattaches it.
        attachSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are saved each time the screen loses focus.
        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View layout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, (LinearLayout) layout, false);
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy, cancels the cache task, then
        // releases the service, the blinker and the receivers. The view references are dropped
        // because onStart and attachSeekBar look them up again.
        super.onStop();

        if (mPlaylistIsExpandable) {
            boolean isProcessing = Audio44849_PlaylistManager.isSavingOrExpanding(this);
            if (!isProcessing) {
                savePlaylist();
            }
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

        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled, so its listener does not open dialogs on a
        // destroyed activity.
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;

        mService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        boolean showingTrackInfo = mShowingTrackInfo;
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is open, and is restored by
        // onPrepareDialog.
        if (showingTrackInfo) {
            if (mTrackInfoView != null) {
                View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    mTrackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        boolean startProgressWhenActionReady = mStartProgressWhenActionReady;
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        boolean needRefreshAction = mNeedRefreshAction;
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        boolean playlistIsExpandable = mPlaylistIsExpandable;
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", mStatusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    @Override
    public void onClick(View view) {
        // Handles the control bar buttons. Play, pause and stop go to the service as intents,
        // while previous and next fall back to moving the selection locally when the service plays
        // another list.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (mService != null) {
                        // The service is given this playlist before PLAY, so Play always plays
                        // this screen's list from its current track, or from track 0 without a
                        // list.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                        intent.putExtra ("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                        startService(intent);

                        // Analytics
                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                                             "activity_name",
                                                             getActivityTitleForAnalytics(),
                                                             "action",
                                                             "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,
                                "Play",
                                "Audio44849",
                                null);
                    }
                    break;
                }
                case R.id.pause: {
                    if (mService != null) {
                        Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (mService != null) {
                        Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list, its rewind action handles previous.
                    // Otherwise only the highlighted row moves back.
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.goToPreviousTrack();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            // Moves the highlighted row forward as a manual advance, without
                            // starting playback.
                            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    switch (playlistMode) {
                        case SEQUENTIAL: {
                            playlistMode = Playlist.PlaylistMode.SHUFFLE;
                            setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                            break;
                        }
                        // Any mode other than SEQUENTIAL falls through to SHUFFLE and switches to
                        // sequential.
                        default:
                        case SHUFFLE: {
                            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                            setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                            break;
                        }
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    cycleRepeatMode();
                    break;
                }
            }
        }
    }

    @Override
    protected void setContentView () {
        // Layout used by the base activity for this screen.
        setContentView(R.layout.audio_main);
    }

    private void initializeActivity() {
        if (isInAudioMode()) {
            // In audio mode the control bar is inflated into the stub. NO_ID keeps the id set in
            // the inflated layout, and a failed inflation hides the stub.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Every control button sends its clicks to onClick, which switches on the view id.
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
        {   ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {   ImageButton button = (ImageButton) findViewById (R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {   ImageButton button = (ImageButton) findViewById (R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {   ImageButton button = (ImageButton) findViewById (R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    //region Menu Controls and Indicators
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(textColor);
    }

    private void setMediaControlsBackgroundColor(int backgroundColor) {
        // -1 means no colour, and the current background is kept.
        if (backgroundColor != -1) {
            mediaControlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Tints every control. Play, pause, previous, next, title and times use the active colour, and
     * shuffle and repeat start with the disabled colour until the indicator setters apply the real
     * mode.
     */
    private void setMediaControlColors(int textColor) {
        if (textColor != -1) {
            mediaControlsColor = textColor;
        } else {
            int themeId = ThemeUtils.getResourceId (this, R.attr.toolbar_theme);
            if (themeId != 0) {
                mediaControlsColor = ThemeUtils.getTextColorPrimary (ThemeUtils.getThemedContext (this, themeId));
            }
        }
        mediaControlsColorDisabled = mediaControlsColor;

        // The disabled colour is derived from the active one through the toolbar theme. Without
        // that theme, both colours are the same.
        int themeId = ThemeUtils.getResourceId (this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor (ThemeUtils.getThemedContext (this, themeId), mediaControlsColor);
        }

        ImageView v;

        v = (ImageView) findViewById (R.id.play);
        if (v != null) {
            v.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        {   TextView txt = (TextView) findViewById(R.id.track_title);
            if (txt != null) {
                txt.setTextColor(mediaControlsColor);
            }
        }
        {   TextView txt = (TextView) findViewById(R.id.time_current);
            if (txt != null) {
                txt.setTextColor(mediaControlsColor);
            }
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        {   TextView txt = (TextView) findViewById(R.id.time_total);
            if (txt != null) {
                txt.setTextColor(mediaControlsColor);
            }
        }
    }

    /**
     * Pause is shown only when playing and the service plays this list. Otherwise Play is shown,
     * so another list's playback shows Play here.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            if (isSamePlaylist()) {
                playing = true;
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    //region Get Track Info
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id){
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog clears the flag, so it is not reopened after
                        // recreation.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and removes the
                        // dialog, so a later request builds a fresh one.
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the dialog from the mTrackInfo* fields. Each section's heading, divider
                // and text are hidden when its value is null or empty. The title falls back to
                // track_has_no_title.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView title;
                    TextView text;

                    View heading;
                    View line;

                    title = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = mTrackInfoTitle != null &&
                                           mTrackInfoTitle.length() > 0 ?
                                           mTrackInfoTitle :
                                           getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    line = mTrackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Otherwise the saved offset could exceed the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Showing the progress dialog is what starts the fetch, so a dialog restored after
                // recreation fetches again.
                getTrackInfo(mGettingTrackInfo);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Gets the details for the dialog in one of three ways. isShoutcast() items use SevenTask or
     * go straight to basic info. Asset files use AssetMediaMetadataTask on an opened descriptor.
     * Other files use MediaMetadataTask on the address. Results end in DIALOG_TRACK_INFO.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // An address that failed last time skips the request and shows title and
                // description only.
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Only these two error codes mark the address, so canTry7Html refuses
                            // it next time.
                            if (errorCode == SevenTask.ERROR_NO_SEVEN_HTML || errorCode == SevenTask.ERROR_BAD_SPEC) {
                                mLastBad7Html = url;
                            }
                        }
                    };
                    SevenTask task = new SevenTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata result) {
                        // The progress dialog is removed before the info dialog opens. With no
                        // metadata, artist, album and year are blank and their sections stay
                        // hidden.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;
                        mTrackInfoTitle = audioItem.getTitle();
                        if (result != null) {
                            mTrackInfoArtist = result.getArtist();
                            mTrackInfoAlbum = result.getAlbum();
                            mTrackInfoYear = result.getYear();
                        } else {
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                        }
                        mTrackInfoShoutcast= "";
                        mTrackInfoDescription = audioItem.getDescription();
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;
                        mTrackInfoMetadataTask = null;
                        showDialog (DIALOG_TRACK_INFO);
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                                                         "Show Track Info",
                                                         "MediaMetadata",
                                                         null);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;

                    try {
                        String filename = audioItem.getFile();
                        String sourcePath = Audio44849.this.mPlaylist.getFolder();
                        // Asset names are relative to the playlist folder, so the folder is
                        // prefixed when present.
                        if (sourcePath != null && !"".equals(sourcePath)) {
                            filename = sourcePath + "/" + filename;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                        task.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        // After the asset fails to open, the dialog still opens with title and
                        // description. The swap is posted so it runs after the current
                        // onPrepareDialog call returns.
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;
                                    mTrackInfoTitle = audioItem.getTitle();
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoShoutcast= "";
                                    mTrackInfoDescription = audioItem.getDescription();
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                                            "Show Track Info",
                                            "Error (AssetFileDescriptor)",
                                            null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item closes the progress dialog, shows a toast, and records the error in
            // analytics.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44849.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                                             "Show Track Info",
                                             "Error (AudioItem null)",
                                             null);
        }
    }

    /**
     * The task state is cleared at once, and the dialog swap is posted to the handler so it runs
     * on the handler's thread.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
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
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                            "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html",
                            null);
                }
            });
        }
    }

    /**
     * False for a null address, and for the address that failed last.
     */
    private boolean canTry7Html(String sevenHtml) {
        return sevenHtml != null && !sevenHtml.equals(mLastBad7Html);
    }

    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String shoutcastText;
        // emptyItem() is compared by identity, so only that shared instance, or null, counts as no
        // data. The title gains two line separators and the song title when one is reported.
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            String crlf = System.getProperty ("line.separator");
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoTitle += sevenData.getSongTitle().length() > 0 ?
                               crlf + crlf + sevenData.getSongTitle() :
                               "";
            // Builds the listener block from the stream status (non-zero means online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            crlf +
                            getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) +
                            crlf +
                            getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) +
                            crlf +
                            getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) +
                            crlf +
                            getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            shoutcastText= "";
        }
        mTrackInfoShoutcast = shoutcastText;
        // Only title, listener block and description are filled. Artist, album and year stay
        // empty, so their sections are hidden.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }
    //endregion

}
