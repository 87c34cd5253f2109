/*
 * Lists the tracks of one playlist and drives their playback through a bound AudioService, with an
 * AudioCacheService supplying download state in podcast mode. onCreate builds the playlist from
 * resource arrays or asks a playlist manager service to load or expand it; the manager's
 * broadcasts then install the result in mPlaylist. onStart binds to the audio service and
 * registers local broadcast receivers, and onStop undoes both and saves an expandable playlist.
 * The service connection, receivers and click handlers share mPlaylist and mService, checking
 * isSamePlaylist before driving the seek bar, time labels, play/pause buttons and the shuffle and
 * repeat indicators.
 */
package org.velreria.app08;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.List;

/**
 * Handles taps and context menus for both list adapters. initializeList installs a PodcastAdapter
 * when isInPodcastMode returns true and an AudioAdapter otherwise, and the adapter casts
 * throughout this class depend on that same test giving the same answer.
 */
public class Audio44597 extends AndromoActivity
    implements
        View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {

    private static final String TAG = "AudioActivity";

    /**
     * Serves as the analytics category and, lowercased with a suffix, as the event name:
     * getFirebaseActivityTypeEventName turns it into "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Static and set true here; createContextMenu adds the Download entries only when this flag
     * and canDownload both allow it.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * getPreferences opens this file when isInAudioMode returns true and the soundboard file
     * otherwise; both files hold the PLAYLIST_MODE and REPEAT_MODE keys written by the
     * save*ToPrefs methods.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    private static final String PLAYLIST = "PLAYLIST";

    /**
     * The cache service is pointed at this map file whenever the cache connection is made or
     * bindToAudioCache runs while bound, and a LOADED broadcast naming it or the older name below
     * starts a cache refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Older map file name, passed to mergeAndDeleteAudioCacheMapFile each time, always after
     * setCurrentMapFile has named the current file.
     */
    private static final String OLD_CACHE_FILENAME = "Audio44597_cache.dat";

    /**
     * Preference keys whose values are enum names; getPlaylistModeFromPrefs and
     * getRepeatModeFromPrefs turn them back with valueOf, which throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Fixed player type sent with every bind and play intent and set on the service each time this
     * screen hands it a playlist.
     */
    private static final int mPlayerType = 0;

    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog once, onPrepareDialog
     * refreshes it before every showing, and removeDialog discards it so the next showDialog
     * builds it again.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * These three values serve both as the requestPermissions request codes and as the stored
     * mPermissionRequestType, so onRequestPermissionsResult and
     * requestWriteExternalStoragePermission can switch on the same numbers.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request once writing is allowed.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Context menu actions are added as group ids, and the list position travels as the item id,
     * so onContextItemSelected switches on getGroupId and reads the row back from getItemId.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * Used by saveListPositionToPrefs and setListPositionFromPrefs to remember and restore the
     * first fully visible row.
     */
    protected LinearLayoutManager mLayoutManager;

    // Player classes
    private Playlist mPlaylist;
    /**
     * True when the track arrays contain expandable items; the playlist then comes from the
     * playlist manager service, and onStop and onRestart save, reload or re-expand it. Restored
     * from the saved state on recreation.
     */
    private boolean mPlaylistIsExpandable;

    // Podcast classes
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    // Global variables
    private int mediaControlsColor = 0xDFFFFFFF;
    /**
     * Tint for indicators in their off state; setMediaControlColors derives it from
     * mediaControlsColor through the toolbar theme when one is set, otherwise it equals
     * mediaControlsColor.
     */
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    /**
     * Last background color applied by setMediaControlsBackgroundColor; -1 is never stored here.
     */
    private int mediaControlsBackgroundColor;

    /**
     * One toast reused by statusToast, so quick repeated toggles of shuffle or repeat replace the
     * visible message instead of queueing new toasts.
     */
    private Toast mToast = null;
    private boolean mOrientationChanging;

    // Permission request variables
    private int mPermissionRequestType = -1;
    /**
     * Together with mPermissionRequestType, remembers which ringtone action and which row are
     * waiting on a permission dialog or the settings screen; -1 in either means nothing is
     * pending.
     */
    private int mPermissionRequestPosition = -1;

    // Media service storage
    private boolean mBound = false;                 // PlayerService
    /**
     * Set when bindService has been called, so bindToAudioService doesn't bind a second time
     * before onServiceConnected, and unbindFromAudioService still unbinds a connection that is
     * pending.
     */
    private boolean mBinding = false;               // PlayerService
    /**
     * Set in onServiceConnected and cleared in onDestroy; callers test it for null before use.
     */
    private AudioService mService;                  // PlayerService
    /**
     * Same pair of flags as mBound and mBinding, for the cache service connection.
     */
    private boolean mBoundToCache;                  // AudioCacheService
    private boolean mBindingToCache;                // AudioCacheService
    private AudioCacheService mAudioCacheService;   // AudioCacheService
    private AudioCache mAudioCache;
    /**
     * Kept so onStop can cancel a pass still running; refreshAudioCache replaces it with a new
     * task on each call.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    // Animation variables
    private boolean blinkOn = false;
    /**
     * Created on the main thread, so runnables posted from task callbacks run there and can touch
     * dialogs and views.
     */
    private final Handler mHandler = new Handler();

    // Receiver controls
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered; the register methods create and register
     * only when it is null, and the unregister methods null it again, so repeated onStart and
     * onStop pairs don't register twice.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;   // PlaylistManagerService
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;   // AudioCacheService
    private AudioServiceReceiver mAudioServiceReceiver;   // AudioService
    private SetRingtoneReceiver mSetRingtoneReceiver;   // SetRingtoneService

    // Layout controls
    private MenuItem mRefresh;
    /**
     * Media buttons and labels are looked up lazily with findViewById and cached; mTitle and
     * mSeekBar are cleared in onStop, and mTitle also in playTrack, so their next use looks them
     * up again.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private SeekBar mSeekBar;
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    // Layout variables
    private String mStatusText;
    /**
     * Records a request to show refresh progress made while no refresh menu item was known;
     * onCreateOptionsMenu starts the progress once mRefresh is found.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and carried
     * across recreation in the saved state.
     */
    private boolean mNeedRefreshAction;

    // Dialog controls
    private View mTrackInfoView;

    // Track info dialog variables
    private boolean mShowingTrackInfo;
    /**
     * The item whose metadata is being fetched; onSaveInstanceState stores it as a parcelable and
     * onCreate treats its return as a fetch that was under way.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it,
     * and cleared by each completion path.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Text shown by the track info dialog; filled by the metadata callbacks or
     * setTrackInfoFromSevenData, read in onPrepareDialog, and saved and restored across
     * recreation.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Scroll offset of the dialog's content, saved in onSaveInstanceState while the dialog is open
     * and reapplied after the description text is set; reset to 0 for each new dialog.
     */
    private int mTrackInfoScrollY;

    //  Class variables
    protected RecyclerView mRecyclerView;
    /**
     * Index of this screen in the parent class-name array, looked up in onCreate while still -1
     * and used to fetch the screen's title for share text.
     */
    int mActivityIndex = -1;
    /**
     * Last URL the metadata task reported as missing or malformed; volatile so a write from the
     * task's error callback is seen by later reads in canTry7Html. Only this one URL is
     * remembered, and it is saved across recreation.
     */
    volatile private String mLastBad7Html;
    private boolean mAutoplayFirstTrack;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * Shown in the time labels whenever there is no usable position or duration.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Maximum age of a saved playlist file passed to loadPlaylist; onCreate passes 0 instead when
     * a track info dialog was showing or being fetched before recreation.
     */
    static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Display rotation captured in onCreate.
     */
    private int mOriginalRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * onServiceConnected and initializeList first finds both a playlist and a service handles it
     * and resets it to -1.
     */
    private int mAutoPlayTrack = -1;

    // Context menu
    private boolean bContextRingtoneEnabled = false;
    /**
     * Context menu switches; each is tested when the menu is built and tested again when its entry
     * is chosen.
     */
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;

    // Options menu
    private boolean bOptionsMenuShareEnabled = true;

    // Connection to the background audio service
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "AudioServiceConnection";

        // Takes the service from the LocalBinder, attaches the seek bar and time display, then
        // reconciles playlists. When the service already holds a non-empty playlist with the same
        // playlist id, this screen adopts the service's object so both share track and player
        // state; otherwise this screen's playlist is handed to the service. Finally a pending
        // autoplay request is handled and the shuffle and repeat indicators are repainted.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            mService = (AudioService) ((LocalBinder) binder).getService();
            mBound = true;

            // Set up seek bar and time display
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A service paused on this playlist starts the blinking time display here, so a screen
            // opened over paused playback shows it at once.
            if ((mService != null)
                    && isSamePlaylist()
                    && (mService.getState() == AudioService.State.Paused)) {
                startTimeBlink();
            }

            if ((mPlaylist != null)
                    &&
                    (mService != null)) {

                Playlist servicePlaylist = mService.getPlaylist();
                if ((servicePlaylist != null)
                        &&
                        (servicePlaylist.size() != 0)) {

                    // Use the service's playlist if it is the same one
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {

                        // Replacing mPlaylist with the service's object makes later changes on
                        // either side visible to both, and the adapter is given that same object
                        // so rows read the service's current track.
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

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

                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist; playback doesn't start here.
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                }

                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

                // A requested track plays only if the service is stopped, or paused on another
                // playlist, so playback of this list that is already under way isn't restarted.
                // The request is cleared either way, so it runs at most once.
                if (mAutoPlayTrack >= 0) {

                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;

                } else if (mAutoplayFirstTrack) {

                    // The first track plays here whatever the service state is, and the flag is
                    // then cleared.
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only mBound is cleared; mService keeps its reference until onDestroy sets it to
            // null.
            mBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        private static final String TAG = "AudioCacheConnection";

        // Points the cache service at the current map file and hands it the older file, then, in
        // podcast mode, lets the audio service use the cache when it holds the same tracks, gives
        // the adapter the cache so rows can show download state, and runs a refresh pass that
        // checks cache entries against files on disk.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
            mBoundToCache = true;

            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {

                if ((mService != null)
                        &&
                        (mPlaylist != null)
                        &&
                        mPlaylist.hasSameIds(mService.getPlaylist())) {

                    mService.setUseAudioCache(true);
                }

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }

                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Clears the bound flag and mAudioCache but leaves mAudioCacheService set;
            // unbindFromAudioCache is where that reference is cleared.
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

    // Blinks the current time while paused
    private Blink mBlinker = new Blink(500, new Runnable() {

        // Called every 500 ms while the blinker runs: alternates the current-time label between
        // visible and invisible so a paused position flashes; stopTimeBlink ends this and leaves
        // the label visible whatever phase it was in.
        @Override
        public void run() {

            if (mTimeCurrent != null) {

                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time every second while playing
    private Runnable onEverySecond = new Runnable() {

        // Refreshes the seek bar and current time from the service, then reposts itself one second
        // later only while the service is playing, so the loop ends on its own at pause or stop
        // and attachSeekBar or attachCurrentTime restart it. In radio mode there is no seek bar
        // and only the label is updated.
        @Override
        public void run() {

            if (mService == null) {
                return;
            }

            if (mSeekBar != null) {

                int position = mService.getCurrentPosition();
                // A position of -1 means the service has none: the label shows 0:00 and the bar is
                // given -1, which ProgressBar clamps to its minimum of 0.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                } else {
                    mSeekBar.setProgress(position);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(Audio44597.this.onEverySecond, 1000);
                }

            } else if (isInRadioMode()) {

                int position = mService.getCurrentPosition();
                if (position != -1) {
                    setTimeCurrent(formatCounterString(position));
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                if (mService.isPlaying()) {
                    mTimeCurrent.postDelayed(Audio44597.this.onEverySecond, 1000);
                }
            }
        }
    };

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not writeable, so setAsRingtone
     * refuses with a toast.
     */
    private static boolean isExternalStorageWriteable() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Accepts both read-write and read-only mounts.
     */
    private static boolean isExternalStorageReadable() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Remembers which ringtone action and row are waiting, then asks the user to open the system
     * screen that lets this package modify settings. OK starts that screen for
     * SYSTEM_SETTINGS_WRITE_REQUEST and onActivityResult resumes the request; Cancel, any other
     * button or dismissing the dialog clears the pending pair so a later result can't act on it.
     */
    private void askToModifySystemSettings(int requestType, int position) {

        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // showMessageOKCancel passes this one listener to both buttons, so the
                        // which argument is the only way to tell OK from Cancel.
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode counterpart of attachSeekBar for layouts that have only a time label: when the
     * service holds this screen's playlist it shows the service's position, or 0:00 if the player
     * isn't alive, starts the one-second ticker while playing, and sets the play/pause buttons. It
     * returns at once outside radio mode or before the service is bound.
     */
    private void attachCurrentTime() {

        // This method attaches the seek bar to the background
        // audio service and starts the timer.

        if ( ! isInRadioMode()
                ||
                (mService == null) ) {
            return;
        }

        if (isSamePlaylist()) {

            if (mService.isAlive()) {

                // Title
                if (mTitle == null) {

                    // The title is set only when no title view is cached yet, as after playTrack
                    // or onStop cleared it.
                    setStatusText(mService.getNowPlayingText());
                }

                // Current time
                int position = mService.getCurrentPosition();
                String time_string;
                if (position != -1) {

                    time_string = formatCounterString(position);

                } else {
                    time_string = INITIAL_COUNTER_STRING;
                }
                setTimeCurrent(time_string);

                // Status
                if (mService.isPlaying()
                        &&
                        (mTimeCurrent != null) ) {

                    // Set the OnTimerElapsed method to be called every second
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }

            } else {

                String time_string = INITIAL_COUNTER_STRING;
                setTimeCurrent(time_string);
            }

            // Update play/pause buttons
            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Looks up the seek bar every call, since onStop clears the cached one. Without a service, or
     * with the service on another playlist, every playback display is reset and the method
     * returns. Otherwise the bar's maximum becomes the track duration, progress and labels take
     * the service's position, the ticker starts while playing, and a listener is installed that
     * seeks the service only for user drags.
     */
    private void attachSeekBar() {

        // This method attaches the seek bar to the background
        // audio service and starts the timer.

        mSeekBar = (SeekBar)findViewById(R.id.seekbar);

        if (mSeekBar != null) {

            // This reset path also runs from onStart before the service has connected;
            // onServiceConnected calls this method again once mService is set.
            if (    (mService == null)
                    ||
                    ( ! isSamePlaylist()) ) {

                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);

                // Update play/pause buttons
                updatePlayPauseMediaButtons(false);

                // Stop timer
                String time_string = INITIAL_COUNTER_STRING;
                setTimeCurrent(time_string);
                setTimeTotal(time_string);

                // Hide status text
                setStatusText(getString(R.string.no_track));

                // Stop animating the indicator clock
                stopTimeBlink();

                // Update the list
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            mSeekBar.setEnabled(true);

            if (mService.isAlive()) {

                // Duration
                int duration = mService.getDuration();
                // Maximum and progress share the service's unit, milliseconds, so a dragged
                // progress value can go straight to seekTo.
                mSeekBar.setMax(duration);

                // Title
                if ((mTitle == null)
                        ||
                        (mStatusText == null)
                        ||
                        mStatusText.equals(getString(R.string.no_track))) {

                    setStatusText(mService.getNowPlayingText());
                }

                // Current time
                int position = mService.getCurrentPosition();
                String time_string;
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    time_string = formatCounterString(position);
                } else {
                    mSeekBar.setProgress(0);
                    time_string = INITIAL_COUNTER_STRING;
                }
                setTimeCurrent(time_string);

                // Duration (total time)
                duration = mService.getDuration();
                // A duration of -1 shows 0:00 in the total label instead of a formatted negative
                // time.
                time_string = (duration != -1 ?
                        formatCounterString(duration) : INITIAL_COUNTER_STRING);
                setTimeTotal(time_string);

                // Status
                if (mService.isPlaying()) {

                    // Set the OnTimerElapsed method to be called every second
                    mSeekBar.postDelayed(onEverySecond, 1000);
                }

            } else {

                mSeekBar.setProgress(0);
            }

            // Set the OnSeekBarChangeListener to catch user-initiated
            // seek events

            mSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        // fromUser filters out the progress changes this class makes itself from
                        // the ticker and broadcasts. The label follows the drag even when the
                        // service holds another playlist, but only a matching playlist is seeked.
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {

                            if (fromUser) {

                                if (mService != null) {

                                    if (isSamePlaylist()) {
                                        mService.seekTo(progress);
                                    }

                                    String time_string = formatCounterString(progress);
                                    setTimeCurrent(time_string);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                    });

            // Update play/pause buttons
            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Starts the cache service and then binds to it, so it keeps running after this screen
     * unbinds; BIND_IMPORTANT raises its priority while bound. If already bound, only the map file
     * setup is repeated, and nothing happens while a bind is pending.
     */
    private void bindToAudioCache() {

        if ( ! mBoundToCache
                &&
                ! mBindingToCache ) {

            mBindingToCache = true;

            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);
            bindService(intent, mAudioCacheConnection,
                    Context.BIND_IMPORTANT
                    |
                    Context.BIND_AUTO_CREATE);

        } else if ((mBoundToCache)
                &&
                (mAudioCacheService != null) ) {

            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting, so the audio service is created by the binding alone; playTrack and
     * the play button start it with startService. mBinding blocks a second bind while the first is
     * outstanding.
     */
    private void bindToAudioService() {

        // Start player service and bind
        if ( ! mBound
                &&
                ! mBinding ) {

            mBinding = true;
            Intent playIntent = new Intent("org.velreria.app08.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(playIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Resolves the cached name to a path through the cache service and checks that the file
     * exists; false without the service or for a null or empty name.
     */
    private boolean cacheFileExists(String cachePathname) {

        if ( (mAudioCacheService != null)
                &&
                (cachePathname != null)
                &&
                (cachePathname.length() > 0) ) {

            // Check cache file existence
            File file = new File(mAudioCacheService.getCacheFilePath(cachePathname));
            boolean bExistsLocal = file.exists();

            return bExistsLocal;
        }

        return false;
    }

    /**
     * Downloading is offered unless the item is queued, downloading, already downloaded or
     * playing; a streaming item can still be downloaded. False while the cache service isn't
     * connected.
     */
    private boolean canDownload(String fileAddress) {

        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(fileAddress);

        if ((status == CacheItem.Status.QUEUED)
                ||
                (status == CacheItem.Status.DOWNLOADING)
                ||
                (status == CacheItem.Status.DOWNLOADED)
                ||
                (status == CacheItem.Status.PLAYING) ) {

            return false;
        }

        return true;
    }

    /**
     * Before API 23 the right to write system settings comes with installation, so true is
     * returned; from 23 on Settings.System.canWrite decides.
     */
    private boolean canModifySystemSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing; a queued item can still be streamed. False while the cache service isn't connected.
     */
    private boolean canStream(String fileAddress) {

        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(fileAddress);

        if ((status == CacheItem.Status.STREAMING)
                ||
                (status == CacheItem.Status.DOWNLOADING)
                ||
                (status == CacheItem.Status.DOWNLOADED)
                ||
                (status == CacheItem.Status.PLAYING) ) {

            return false;
        }

        return true;
    }

    /**
     * Only the most recently failed URL is remembered, so a second failing address replaces the
     * first in this check.
     */
    private boolean canTry7Html(String fileAddress) {

        if ((fileAddress == null)
                ||
                fileAddress.equals(mLastBad7Html) ) {

            return false;
        }

        return true;
    }

    /**
     * Builds the text/plain share intent for the options menu. With no live player the text
     * describes the playlist's current item; otherwise it is the now-playing text plus, in podcast
     * mode or for a stream item, the file address. If both give nothing, the screen's title is
     * formatted with listening_to instead.
     */
    private Intent createShareIntent() {

        String textToShare = "";

        if ((mService == null)
                ||
                ( ! mService.isAlive()) ) {

            // Add the title of the current item in the list
            if (    (mPlaylist != null)
                    &&
                    (mPlaylist.getCurrentTrack() != -1) ) {

                AudioItem audioItem = mPlaylist.getCurrentItem();
                textToShare = getShareTextForItem(audioItem);
            }

        } else {

            // Add now-playing text
            String nowPlaying = mService.getNowPlayingText();
            // The no-track placeholder counts as empty, so it is never shared as now-playing text.
            if (    (nowPlaying != null)
                    &&
                    (nowPlaying.length() > 0)
                    &&
                    ( ! nowPlaying.equals(getString(R.string.no_track)) )) {

                textToShare = getString(R.string.listening_to, nowPlaying);
            }

            // Add current song URL for Shoutcast streams
            AudioItem audioItem = mService.getCurrentItem();
            if ((audioItem != null)
                    &&
                    (isInPodcastMode()
                            ||
                            audioItem.isShoutcast() )) {

                // A separating space is added only when text already precedes the address.
                if (textToShare.length() > 0) {
                    textToShare += " ";
                }
                textToShare += audioItem.getFile();
            }
        }

        String subject;

        // Example: no service and no current track leave the text empty, so the share text becomes
        // listening_to formatted with this screen's title taken from the titles array at
        // mActivityIndex.
        if (textToShare.length() == 0) {

            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            textToShare = getString(R.string.listening_to, title);

        }

        subject = textToShare;

        // Create share intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

        return sendIntent;
    }

    /**
     * Per-row variant used by the context menu: returns null and shows a toast when there is no
     * playlist or no item at the position, so the caller must check for null. The screen-title
     * fallback applies only when getShareTextForItem yields an empty string.
     */
    private Intent createShareIntent(int position) {

        Intent intent = null;
        String toastMessage = null;

        if (mPlaylist == null) {
            toastMessage = getString(R.string.error_no_playlist);
        } else {

            // Get the item
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem == null) {

                toastMessage = getString(R.string.error_could_not_get_selected_item);

            } else {

                // Get the shareable text
                String textToShare = getShareTextForItem(audioItem);

                if (textToShare.length() == 0) {

                    String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
                    textToShare = getString(R.string.listening_to, title);

                }

                // Create share intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            }
        }

        if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }

        return intent;
    }

    /**
     * Steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying it through
     * setRepeatMode with a matching toast; any other mode leaves everything unchanged.
     */
    private void cycleRepeatMode() {

        Playlist.RepeatMode repeatMode = getRepeatMode();
        String message = null;

        switch (repeatMode) {

            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                break;

            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                break;

            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                break;

            default:
                return;
        }

        setRepeatMode(repeatMode, message);
    }

    /**
     * Asks the playlist manager service to expand the remote items. An empty playlist carrying the
     * folder and the current playback, playlist and repeat modes goes into the manager's static
     * slot, and the intent names the four track arrays to read and the JSON file to save into
     * after expanding. Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status calls stopProgress.
     */
    private void expandRemotePlaylistItems() {

        Intent intent = new Intent("org.velreria.app08.Audio44597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio44597_PlaylistManager.class);
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44597/playlist_360840_57219_44597")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null) {

            // The playlist travels through the manager's static setter rather than the intent, and
            // is set before startService.
            Audio44597_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44597_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44597_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44597_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44597_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME",
                    "Audio44597_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();

        } else {
            // If no playlist could be built, the list is set up with whatever mPlaylist already
            // holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Positions and durations are milliseconds; the text layout is left to MathUtils.
     */
    private static String formatCounterString(int position) {

        String formatted_time = MathUtils.formatCounterStringFromMillisecs(position);
        return formatted_time;
    }

    /**
     * The class name stored in built playlists: a fixed name in podcast mode, otherwise the
     * runtime class name.
     */
    private String getActivityClassNameForPlaylist() {

        if (isInPodcastMode()) {
            return "org.velreria.app08.Audio44597";
        }

        return getClass().getName();
    }

    /**
     * Example: "Audio" becomes "audio_event"; toLowerCase without an argument uses the default
     * locale.
     */
    private String getFirebaseActivityTypeEventName() {

        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the PLAY intent for AudioService; here it is wrapped by getPendingLoadAndPlayIntent
     * as the autoplay intent of a download-and-play request. It carries the track index, player
     * type, the playlist id when a playlist is given, the playlist manager prefix and the title
     * when non-empty. When the manager supplies a load intent for the saved playlist file, it is
     * wrapped in its own PendingIntent under PLAYLIST_LOAD_INTENT.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist,
                                              int playerType, int trackIndex, String name) {

        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);

        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44597_PlaylistManager.getPlaylistManagerPrefix());
        if (name != null) {
            if ( ! name.isEmpty()) {
                intent.putExtra("org.velreria.app08.extra.TITLE", name);
            }
        }

        // The load intent asks for the saved file with a maximum age of 0L.
        Intent loadIntent = Audio44597_PlaylistManager.getLoadIntent(context, "Audio44597_playlist.json", 0L);
        if (loadIntent != null) {

            // Its request code comes from RequestCode.getNext, so it isn't matched with an earlier
            // PendingIntent built from an equal intent and code.
            PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCode.getNext(),
                    loadIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        }

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and flags;
     * returns null only when the builder returns null.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
                                                     int trackIndex, String name, int requestCode, int flags) {

        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType,
                trackIndex, name);

        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        }

        return pendingIntent;
    }

    /**
     * Podcast mode resolves the play screen by name through reflection and falls back to this
     * class if the name can't be loaded; other modes use this class directly.
     */
    private Class<?> getPlayActivityClass() {

        Class<?> playActivityClass = Audio44597.class;

        if (isInPodcastMode()) {

            String className = "org.velreria.app08.Audio44597";
            try {
                playActivityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {

                e.printStackTrace();
                playActivityClass = Audio44597.class;
            }
        }

        return playActivityClass;
    }

    /**
     * Audio mode moves through the list automatically; every other mode is MANUAL.
     */
    private Playlist.PlaybackMode getPlaybackMode() {

        Playlist.PlaybackMode playbackMode = Playlist.PlaybackMode.MANUAL;

        if (isInAudioMode()) {
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        }

        return playbackMode;
    }

    /**
     * In music mode the stored preference wins, SEQUENTIAL when nothing was saved; other modes
     * start SEQUENTIAL. The fallback to the playlist, then the service, then SEQUENTIAL is reached
     * only when no preference file could be obtained.
     */
    private Playlist.PlaylistMode getPlaylistMode() {

        Playlist.PlaylistMode playlistMode;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();    // look in the prefs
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

    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {

        SharedPreferences sharedPref = getPreferences();

        if (sharedPref != null) {

            String playlistModeName = sharedPref.getString(PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistMode
            // constant.
            return Playlist.PlaylistMode.valueOf(playlistModeName);
        }

        return null;
    }

    /**
     * This name-based file is separate from the activity-private file that
     * Activity.getPreferences(int) opens for the list position and player state.
     */
    private SharedPreferences getPreferences() {

        SharedPreferences sharedPref;

        if (isInAudioMode()) {
            sharedPref = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        } else {
            sharedPref = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
        }

        return sharedPref;
    }

    /**
     * Radio and podcast modes never repeat. Otherwise the saved preference is used, OFF when none
     * was stored, and the playlist or service value is consulted only if no preference file was
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode;
        if (isInRadioMode()
                ||
                isInPodcastMode() ) {

            repeatMode = Playlist.RepeatMode.OFF;
            return repeatMode;
        }

        repeatMode = getRepeatModeFromPrefs();    // look in the prefs

        if (repeatMode == null) {

            if (mPlaylist != null) {
                repeatMode = mPlaylist.getRepeatMode();
            } else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {

        SharedPreferences sharedPref = getPreferences();

        if (sharedPref != null) {

            String repeatModeName = sharedPref.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return null;
    }

    /**
     * Maps the three RingtoneManager types to labels for toast messages; any other value throws
     * IllegalArgumentException. The default label comes first in the switch, which in Java doesn't
     * change which case matches.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {

        String ringtoneTypeAsString = "";

        switch (ringtoneType) {

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeAsString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeAsString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeAsString = getString(R.string.alarm_sound);
                break;
        }

        return ringtoneTypeAsString;
    }

    /**
     * Builds the share line for one item: the title, then in parentheses whichever of artist,
     * album and date are non-empty, comma separated. Example: title "Song", artist "Band", no
     * album and date "1999", outside podcast mode and not a stream item, gives "Song (Band,
     * 1999)". Podcast dates are parsed and shown abbreviated, and podcast or stream items get the
     * file address appended. The result always goes through the listening_to format, with an empty
     * string for a null item.
     */
    private String getShareTextForItem(AudioItem audioItem) {

        String mediaItemText = "";
        String title;
        if (audioItem != null) {

            title = audioItem.getTitle();
            if ((title != null)
                    &&
                    title.length() > 0) {

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasDate;
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();

                // Title
                mediaItemText = title;

                // Artist/Album and Date
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {

                    mediaItemText += " (";

                    if (hasArtist) {

                        mediaItemText += artist;

                        if (hasAlbum) {
                            mediaItemText += ", " + album;
                        }

                        if (hasDate) {
                            if (isInPodcastMode()) {

                                Date dateFormatted = DateHelper.parseDate(date);
                                mediaItemText += ", " + DateUtils.formatDateTime(this,
                                        dateFormatted.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                mediaItemText += ", " + date;
                            }
                        }

                    } else if (hasAlbum) {

                        mediaItemText += album;

                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                mediaItemText += ", " + date;
                            } else {

                                Date dateFormatted = DateHelper.parseDate(date);
                                mediaItemText += ", " + DateUtils.formatDateTime(this,
                                        dateFormatted.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                    } else if (hasDate) {

                        if (isInPodcastMode()) {

                            Date dateFormatted = DateHelper.parseDate(date);
                            mediaItemText += DateUtils.formatDateTime(this,
                                    dateFormatted.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            mediaItemText += date;
                        }
                    }

                    mediaItemText += ")";
                }

                // The address goes after the closing parenthesis, separated by a space.
                if (isInPodcastMode()
                        ||
                        audioItem.isShoutcast() ) {

                    if (mediaItemText.length() > 0) {
                        mediaItemText += " ";
                    }
                    mediaItemText += audioItem.getFile();
                }

            } else {

                // Without a title the file address alone is used, or an empty string when the item
                // has none.
                mediaItemText = audioItem.getFile();
                if ((mediaItemText == null)
                        ||
                        (mediaItemText.length() <= 0) ) {
                    mediaItemText = "";
                } else {
                    mediaItemText = audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, mediaItemText);
    }

    /**
     * Fetches metadata for the track info dialog while its progress dialog is showing. Stream
     * items query the server through SevenTask unless canTry7Html rejects the address, in which
     * case an empty record is shown at once. Other items read embedded metadata: assets through an
     * AssetFileDescriptor, everything else by file address. Each path ends by removing the
     * progress dialog and showing DIALOG_TRACK_INFO; a null item ends with a toast instead.
     */
    private void getTrackInfo(final AudioItem audioItem) {

        if (audioItem != null) {

            if (audioItem.getTrackType().isShoutcast()) {

                // Check the metadata using a URL to the 7.html file on the server
                if (canTry7Html(audioItem.getFile())) {

                    // Recorded so a recreated activity can tell a fetch was under way;
                    // showShoutcastTrackInfo clears it when the answer arrives.
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener taskCompletedListener
                            = new SevenTask.Listener() {

                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int errorCode) {

                            // Only error codes -1 and -3 record a value in mLastBad7Html; other
                            // errors leave the earlier record alone.
                            if ((errorCode == SevenTask.ERROR_NO_SEVEN_HTML)
                                    ||
                                    (errorCode == SevenTask.ERROR_BAD_SPEC)) {

                                // If the URL does not exist, don't try again
                                mLastBad7Html = url;
                            }
                        }
                    };

                    SevenTask task = new SevenTask(taskCompletedListener);
                    // Kept so cancelling the progress dialog, or onDestroy, can cancel the
                    // request.
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());

                } else {

                    // Show empty dialog
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }

            } else {

                // Check metadata in audio file
                mGettingTrackInfo = audioItem;

                // Runs when metadata arrives, possibly null: fills the dialog fields, using empty
                // artist, album and year when there is none, clears the fetch state and shows the
                // info dialog.
                MediaMetadataTaskCompletedListener listener
                        = new MediaMetadataTaskCompletedListener() {

                    @Override
                    public void onCompleted(MediaMetadata metadata) {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;

                        mTrackInfoTitle = audioItem.getTitle();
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

                // Asset paths are relative to the playlist folder, which is prefixed when not
                // empty. Example: folder "a/b" and file "x.mp3" open "a/b/x.mp3".
                if (audioItem.isAsset()) {

                    // Get media metadata for asset
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;

                    try {

                        String fileName = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        if ((folder != null)
                                &&
                                !"".equals(folder) ) {

                            fileName = folder + "/" + fileName;
                        }

                        // openFd throws for an asset that can't be found or is stored compressed;
                        // the catch then shows a dialog with only the item's own title and
                        // description.
                        task.execute(getAssets().openFd(fileName));

                    } catch (IOException e) {

                        e.printStackTrace();

                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        if (mHandler != null) {

                            // Posted through the handler so the dialog work runs on the main
                            // thread's queue after this method returns.
                            mHandler.post(new Runnable() {
                                @SuppressLint("ShowToast")
                                @Override
                                public void run() {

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

                    // Get media metadata
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }

        } else {

            // With no item, only the progress dialog is removed and a toast shown; no info dialog
            // opens.
            if (mHandler != null) {

                mHandler.post(new Runnable() {
                    @SuppressLint("ShowToast")
                    @Override
                    public void run() {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44597.this,
                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * In audio mode the music_controls stub is inflated first so the buttons looked up below
     * exist; then each media button and the shuffle and repeat indicators are wired to onClick,
     * skipping any the layout lacks.
     */
    private void initializeActivity() {

        if (isInAudioMode()) {

            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);          // Set the layout to inflate here
                stub.setInflatedId(View.NO_ID);                           // Set to sentinel value (but inflate call still works)
                View inflated = stub.inflate();                           // The inflate method modifies the stub and returns a reference to inflated layout
                if (inflated == null) {
                    stub.setVisibility(View.GONE);                        // Hide it if there is no inflation
                }
            }
        }

        // Media buttons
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
    }

    /**
     * Reads both modes through the same fallbacks the menus use and paints the indicators to
     * match.
     */
    private void initializeIndicators() {

        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Installs the adapter on the first call and afterwards only hands it the current playlist and
     * cache service, so the existing adapter object is kept across playlist reloads. Then the
     * saved scroll position is restored and, when both playlist and service exist, a pending
     * autoplay request is carried out: the requested track, or else the first, plays only if the
     * service is stopped or paused on a different playlist.
     */
    private void initializeList() {

        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {

            // Create an adapter for each line of the listview
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService,
                        R.layout.audio_list_row_audio44597));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio44597));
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

        // Runs before the autoplay step, so a requested track doesn't change where the list is
        // scrolled.
        setListPositionFromPrefs();

        if ((mPlaylist != null)
                &&
                (mService != null)) {

            if (mAutoPlayTrack >= 0) {

                boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (    mService.isStopped()
                        ||
                        (    (mService.isPaused())
                                &&
                                ! bSamePlaylist) ) {

                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
                mAutoplayFirstTrack = false;

            } else if (mAutoplayFirstTrack) {

                boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (    mService.isStopped()
                        ||
                        (    (mService.isPaused())
                                &&
                                ! bSamePlaylist) ) {

                    playTrack(0);
                }

                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * True only for DOWNLOADING; a queued item isn't counted, so Cancel Download isn't offered for
     * it.
     */
    private boolean isDownloading(String fileAddress) {

        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(fileAddress);

        if (status == CacheItem.Status.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Counts both QUEUED and DOWNLOADING; false while the cache service isn't connected.
     */
    private boolean isDownloadingOrQueued(String fileAddress) {

        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(fileAddress);

        if ((status == CacheItem.Status.QUEUED)
                ||
                (status == CacheItem.Status.DOWNLOADING) ) {

            return true;
        }

        return false;
    }

    /**
     * These fixed answers choose this screen's behaviour: audio and music mode on, podcast, radio
     * and soundboard mode off. Every mode test in the class goes through these five methods.
     */
    private boolean isInAudioMode() {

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

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
     * so a device without the manager counts as a phone.
     */
    private boolean isPhone() {

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null)
                ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The test most display updates depend on: true only when both playlists exist and hasSameIds
     * says the service's playlist holds this screen's tracks.
     */
    private boolean isSamePlaylist() {

        return (    (mService != null)
                    &&
                    (mPlaylist != null)
                    &&
                    mPlaylist.hasSameIds(mService.getPlaylist()) );
    }

    /**
     * Scans the running services for one whose class name equals the argument exactly; a null or
     * empty name returns false without asking the ActivityManager.
     */
    private boolean isServiceRunning(String serviceClassName) {

        if ((serviceClassName == null)
            ||
            "".equals(serviceClassName) ) {

            return false;
        }

        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {

            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){

                return true;
            }
        }

        return false;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age; the
     * answer comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which leads to a
     * fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("org.velreria.app08.Audio44597.PlaylistManager.action.LOAD", null,
                this, Audio44597_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44597_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Marks the track current in mPlaylist, takes the item from the installed adapter, hands the
     * playlist and settings to the service and sends its play action with the track index. In
     * podcast mode a saved seek position of 0 or more is added so playback resumes there. Nothing
     * is sent when the service or the item is missing.
     */
    private void playTrack(int launchItemIndex) {

        // Start playing the item that was just tapped

        // Play the selected audio item
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(launchItemIndex);
        }

        // Get the selected audio item
        AudioItem audioItem = null;
        if (isInPodcastMode()) {

            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                audioItem = (AudioItem) adapter.getItem(launchItemIndex);
            }

        } else {

            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                audioItem = (AudioItem) adapter.getItem(launchItemIndex);
            }
        }

        if ((audioItem != null) && (mService != null)) {

            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, Audio44597.this,
                    mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", launchItemIndex);

            if (isInPodcastMode()
                    &&
                    (mAudioCacheService != null) ) {

                // Set the seek value of the service, so it will start at the saved position
                int seek = mAudioCacheService.getSeek(audioItem.getFile());
                if (seek >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
                }
            }

            startService(intent);

            // Clearing the cached title view makes the next setStatusText look it up again.
            mTitle = null;
            // Reached only with mService set, so this binding happens after a disconnection rather
            // than as a first connection.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Set up the SeekBar to track the progress of this new
                // background audio service object
                attachSeekBar();
            }
        }
    }

    /**
     * Starts a new background pass each time; an earlier pass may still be running, and only the
     * newest is kept for onStop to cancel.
     */
    private void refreshAudioCache() {

        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Listens for the cache service's download, status, delete, load, cancel and error broadcasts
     * through the local broadcast manager.
     */
    private void registerAudioCacheServiceReceiver() {

        if (mAudioCacheServiceReceiver == null) {

            //  Set up filters and initialize local broadcast receiver
            IntentFilter audioCacheFilter
                    = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioCacheServiceReceiver, audioCacheFilter);
            }
        }
    }

    /**
     * Listens for state, now-playing text, position, track and error broadcasts from the audio
     * service; onStart registers it and onStop removes it, so these updates reach the screen only
     * between the two.
     */
    private void registerAudioServiceReceiver() {

        if (mAudioServiceReceiver == null) {

            //  Set up filters and initialize local broadcast receiver
            IntentFilter audioServiceFilter
                    = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("org.velreria.app08.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioServiceReceiver, audioServiceFilter);
            }
        }
    }

    /**
     * Listens for load, not-loaded, save, expand and error results from the playlist manager,
     * between onStart and onStop.
     */
    private void registerPlaylistManagerReceiver() {

        if (mPlaylistManagerReceiver == null) {

            //  Set up filters and initialize local broadcast receiver for PlaylistManagerService
            IntentFilter serviceFilter
                    = new IntentFilter("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("org.velreria.app08.Audio44597.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mPlaylistManagerReceiver, serviceFilter);
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts.
     */
    private void registerSetRingtoneReceiver() {

        if (mSetRingtoneReceiver == null) {

            //  Set up filters and initialize local broadcast receiver
            IntentFilter setRingtoneFilter
                    = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mSetRingtoneReceiver, setRingtoneFilter);
            }
        }
    }

    /**
     * Stores the pending action and row, then makes sure external storage can be written. Without
     * the permission it either explains first, when the system says a rationale is due, or asks at
     * once with requestType as the request code, and onRequestPermissionsResult continues. With
     * the permission already granted the ringtone is set immediately and the pending pair is
     * cleared.
     */
    private void requestWriteExternalStoragePermission(final int requestType, final int position) {

        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        // For APIs 23 and above, need to get permission to write to the external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // External storage permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Provide an additional rationale to the user. This would happen if the user
                // denied the request previously, but didn't check the "DoNotDisplayMessageAgain checkbox".
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can tell the three actions
                                        // apart.
                                        ActivityCompat.requestPermissions(Audio44597.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });

            } else {

                // Ask for permission and then catch the result in the Activity#onRequestPermissionsResult(int, String[], int[])
                // callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {

            // A requestType other than the three storage codes sets nothing but still clears the
            // pending pair.
            switch (requestType) {

                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current track into
     * the activity-private preferences; commit writes synchronously and returns once stored.
     */
    private void saveListPositionToPrefs() {

        if (mLayoutManager != null) {

            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is saved as 0 so restoring scrolls to
            // the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // We need an Editor object to make preference changes.
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save playlist and current track
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands mPlaylist to the manager through its static slot and asks it to save the JSON file;
     * the slot is filled before startService.
     */
    private void savePlaylist() {

        Intent intent = new Intent("org.velreria.app08.Audio44597.PlaylistManager.action.SAVE", null,
                this, Audio44597_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44597_playlist.json");
        Audio44597_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the enum name under PLAYLIST_MODE in the mode-specific preference file; a null mode
     * would throw at name().
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {

        SharedPreferences sharedPref = getPreferences();

        if (sharedPref != null) {

            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Stores the enum name under REPEAT_MODE in the same mode-specific file.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {

        SharedPreferences sharedPref = getPreferences();

        if (sharedPref != null) {

            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Sends the row's item to SetRingtoneService with the playlist folder and ringtone type, after
     * checking in order: writeable storage, a playlist, a valid row, an item that isn't a live
     * stream and, for the ringtone type only, telephony. Each failed check shows a toast and sends
     * nothing.
     */
    private void setAsRingtone(int launchItemIndex, int ringtoneType) {

        if (isExternalStorageWriteable()) {

            if (mPlaylist != null) {

                AudioItem audioItem = null;
                if (mPlaylist.isValidTrack(launchItemIndex)) {

                    audioItem = mPlaylist.getItem(launchItemIndex);

                }

                if (audioItem != null) {

                    if (audioItem.getTrackType().isShoutcast()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ( ! isPhone()
                            &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio44597.this, SetRingtoneService.class);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                    intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            // Can't write to external storage, so notify the user that the ringtone cannot be set
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeAsString(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the saved first row, 0 when none was saved, reading the activity-private file
     * that saveListPositionToPrefs writes.
     */
    private void setListPositionFromPrefs() {

        int index = 0;

        // Restore preferences
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            index = sharedPref.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's primary text color, keeping the current color
     * when the theme attribute is absent; -1 is also opaque white, so a pure white swatch takes
     * this path. The disabled tint starts equal to the chosen color and is replaced by the theme's
     * disabled variant when a theme exists. Buttons and labels get the full color; the shuffle and
     * repeat indicators get the disabled tint until setShuffleIndicator and setRepeatIndicator
     * recolor them.
     */
    private void setMediaControlColors(int controlsColor) {

        if (controlsColor == -1) {

            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                mediaControlsColor = ThemeUtils.getTextColorPrimary(
                        ThemeUtils.getThemedContext(this, themeResId));
            }

        } else {

            mediaControlsColor = controlsColor;
        }

        mediaControlsColorDisabled = mediaControlsColor;

        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(
                    ThemeUtils.getThemedContext(this, themeResId), mediaControlsColor );
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * Applies only values other than -1, so -1 keeps the layout's own background.
     */
    private void setMediaControlsBackgroundColor(int rgb) {

        if (rgb != -1) {

            mediaControlsBackgroundColor = rgb;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * In music mode the mode is set on this screen's playlist and on the service's, shuffling ours
     * when SHUFFLE is chosen, and then the indicator, preference and toast follow. The service's
     * playlist copies our shuffled sequence and shuffles on its own only if there is no local
     * playlist or the copy fails, so both lists normally play in one order. Radio mode sets and
     * saves the mode without shuffling or repainting the indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {

        if (isInMusicMode()) {

            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            // Set the PlaylistMode property of the service
            if (mService != null) {

                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);

                    if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {

                            if ((mPlaylist == null)
                                ||
                                ! servicePlaylist.copySequence(mPlaylist) ) {

                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }

            // Update the indicators
            setShuffleIndicator(playlistMode);

            // Save the new playlist mode in the prefs
            savePlaylistModeToPrefs(playlistMode);

            // Show a toast
            if ((message != null)
                    &&
                    (message.length() > 0) ) {

                statusToast(message);
            }

        } else if (isInRadioMode()) {

            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            // Set the PlaylistMode property of the service
            if (mService != null) {

                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                }
            }

            // Save the new playlist mode in the prefs
            savePlaylistModeToPrefs(playlistMode);

            // Show a toast
            if ((message != null)
                    &&
                    (message.length() > 0) ) {

                statusToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the disabled tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the full tint applied after the switch; any other
     * value gets the disabled look and returns early.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {

            int repeatColor;
            switch (repeatMode) {
                case OFF:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = mediaControlsColorDisabled;
                    break;

                case ONE_TRACK:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = mediaControlsColor;
                    break;

                case ALL_TRACKS:

                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatColor = mediaControlsColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, repaints the indicator,
     * saves the preference and toasts the message when given; menu selections pass null and get no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        // Update the indicators
        setRepeatIndicator(repeatMode);

        // Save the new repeat mode in the prefs
        saveRepeatModeToPrefs(repeatMode);

        // Show a toast
        if ((message != null)
                &&
                (message.length() > 0) ) {

            statusToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the disabled tint; SHUFFLE keeps the current icon in the
     * full tint; any other value falls back to the disabled look and returns.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (playlistMode) {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = mediaControlsColorDisabled;
                    break;

                case SHUFFLE:
                    shuffleColor = mediaControlsColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the text even when the title view is absent, so onSaveInstanceState and later
     * comparisons with the no-track placeholder still see it.
     */
    private void setStatusText(String text) {

        mStatusText = text;

        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }

        if (mTitle != null) {
            mTitle.setText(mStatusText);
        }
    }

    /**
     * Finds the label lazily; a layout without it just ignores the text.
     */
    private void setTimeCurrent(String text) {

        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {

        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }

    /**
     * Fills the dialog fields for a stream. For null, or the very object returned by
     * SevenData.emptyItem() (compared by identity), only the item's title is used. Otherwise the
     * song title is appended after a blank line, and the stream section lists online or offline
     * status, current and unique listeners, peak and maximum listeners and bitrate, one per line.
     * Example: item "Radio" with song "Tune" gets the title "Radio", a blank line, then "Tune".
     * Artist, album and year are cleared in both cases.
     */
    private void setTrackInfoFromSevenData(AudioItem item, SevenData sevenData) {

        String shoutcast = "";

        if ((sevenData == null)
                ||
                (sevenData == SevenData.emptyItem()) ) {

            mTrackInfoTitle = item.getTitle();

        } else {

            // line.separator gives the platform line break used between the stream lines.
            String eol = System.getProperty("line.separator");

            mTrackInfoTitle = item.getTitle();
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle += eol + eol  + sevenData.getSongTitle();
            }

            shoutcast = getString(sevenData.getStreamStatus() != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += eol;

            shoutcast += getString(R.string.metadata_current_listeners,
                    sevenData.getCurrentListeners(),
                    sevenData.getUniqueListeners());
            shoutcast += eol;

            shoutcast += getString(R.string.metadata_peak_listeners,
                    sevenData.getPeakListeners());
            shoutcast += eol;

            shoutcast += getString(R.string.metadata_max_listeners,
                    sevenData.getMaxListeners());
            shoutcast += eol;

            shoutcast += getString(R.string.metadata_bitrate,
                    sevenData.getBitrate());
        }

        mTrackInfoShoutcast = shoutcast;

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.getDescription();
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on which; the cancel
     * listener covers the back key and outside taps, which fire neither button.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from task callbacks: clears the fetch state at once, then posts the dialog work to
     * the main thread. The analytics label asks canTry7Html again, so an address just recorded as
     * bad is reported as invalid.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {

        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @SuppressLint("ShowToast")
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            (canTry7Html(audioItem.getFile()) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html"), null);
                }
            });
        }
    }

    /**
     * With the refresh item known, its action view is expanded to show progress and the deferred
     * flag cleared; otherwise the flag stays set for onCreateOptionsMenu.
     */
    private void startProgress() {

        mStartProgressWhenActionReady = true;

        if (mRefresh != null) {

            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        }
    }

    private void startTimeBlink() {

        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Ignores null or empty messages; the toast object is created once and its text replaced each
     * time.
     */
    private void statusToast(String message) {

        if ((message != null)
                &&
                (message.length() > 0) ) {

            if (mToast == null) {

                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Clears the deferred request too, so a menu created later doesn't restart the progress view.
     */
    private void stopProgress() {

        mStartProgressWhenActionReady = false;

        if (mRefresh != null) {

            MenuItemCompat.collapseActionView(mRefresh);
        }
    }

    /**
     * Looks up the bar if needed, sets it to 0 and resets the current time; the total time and
     * title are left as they are.
     */
    private void stopSeekBar() {

        if (mSeekBar == null) {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        String time_string = INITIAL_COUNTER_STRING;
        setTimeCurrent(time_string);
    }

    private void stopTimeBlink() {

        if ((mBlinker != null)
                &&
                (mTimeCurrent != null) ) {

            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings a freshly loaded playlist in line with the service, then hands it over. If the
     * service's playlist differs from mPlaylist other than in player state, it must hold the same
     * tracks, or the method returns without sending anything; the service's current index is then
     * copied, or, when that index is -1 or doesn't point at the file being played, the playing
     * item is looked up in the new playlist by item and then by file. The player state is copied
     * whenever the service has a playlist.
     */
    private void synchronizeWithService(Playlist playlist) {

        if ((mService != null) && (playlist != null)) {

            // Copy the audio service playlist's current track index
            // and player state into the passed-in playlist
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {

                int track;

                Playlist.logOutGuts(playlist, servicePlaylist);

                if ( ! servicePlaylist.equalsIgnorePlayerState(mPlaylist) ) {

                    if (! servicePlaylist.hasSameIds(playlist) ) {

                        return;
                    }

                    track = servicePlaylist.getCurrentTrack();
                    if (    (track == -1)
                            ||
                            ! AudioItem.haveSameFile(servicePlaylist.getItem(track), mService.getCurrentItem()) ) {

                        AudioItem audioItem = mService.getCurrentItem();
                        if (audioItem != null) {

                            track = playlist.find(audioItem);
                            if (track == -1) {
                                track = playlist.findByFile(audioItem.getFile());
                            }

                        } else {

                            track = -1;
                        }
                    }
                    // A search that found nothing leaves -1 here, which isValidTrack screens out
                    // before setting the current track.
                    if (playlist.isValidTrack(track)) {
                        playlist.setCurrentTrack(track);
                    }
                }

                // Keep the same player state
                playlist.setPlayerState(mService.getState());
            }

            // Send the newly-loaded playlist to the service
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds only when bound and then forgets the service reference; the cache service was also
     * started by bindToAudioCache, so unbinding doesn't stop it.
     */
    private void unbindFromAudioCache() {

        // Unbind from the bound Service
        if (mBoundToCache) {

            // Detach our existing connection
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Unbinds while bound or still binding, since bindService has already registered the
     * connection; a started audio service keeps running afterwards.
     */
    private void unbindFromAudioService() {

        // Unbind from the bound Service
        if (mBound || mBinding) {

            // Detach our existing connection
            unbindService(mConnection);
            mBound = false;
            mBinding = false;

            // Note that there is still a background service running
        }
    }

    /**
     * The unregister methods mirror the register ones and null the field, so the next register
     * call registers again.
     */
    private void unregisterAudioCacheServiceReceiver() {

        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver() {

        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver() {

        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver() {

        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    /**
     * Shows pause instead of play only while playing and while the service holds this screen's
     * playlist, so playback of another list leaves this screen offering play. When both buttons
     * exist, exactly one is visible.
     */
    private void updatePlayPauseMediaButtons(boolean bPlaying) {

        boolean bShowPauseButton = (bPlaying && isSamePlaylist());

        if (mPlayButton == null) {

            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {

            if (bShowPauseButton) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {

            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {

            if (bShowPauseButton) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the menu for one row and adds nothing for an invalid position. Podcast mode offers
     * download, cancel and stream entries for uncached remote files, or play, pause, stop, rewind
     * and delete entries for cached, local or live ones, based on cache status and on whether the
     * row is the service's current track. Other modes offer ringtone, notification and alarm
     * entries when enabled, the ringtone one only on phones. Share is added when enabled in both
     * cases.
     */
    @Override
    public void createContextMenu(ContextMenu contextMenu, View view,
                                  ContextMenu.ContextMenuInfo contextMenuInfo, int position) {

        if ((mPlaylist == null)
                ||
                ! mPlaylist.isValidTrack(position)) {

            return;
        }

        AudioItem audioItem = mPlaylist.getItem(position);
        if (audioItem != null) {

            contextMenu.setHeaderTitle(audioItem.getTitle());

            // Track Info
            if (isInAudioMode()) {
                contextMenu.add(ID_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }

        } else {

            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (isInPodcastMode()) {

            // Set up download options
            if (mAudioCacheService != null) {

                // Download and stream options for remote files that are not cached
                if ((audioItem != null)
                        &&
                        audioItem.isStreaming()
                        &&
                        ! audioItem.isShoutcast()
                        &&
                        ! mAudioCacheService.isCached(audioItem.getFile()) ) {

                    // Download and Play is left out while the item is streaming, but plain
                    // Download is still offered.
                    if (mDownloadEnabled
                            &&
                            canDownload(audioItem.getFile()) ) {

                        // Add Download and Play option
                        if (mAudioCacheService.getStatus(audioItem.getFile())
                                !=
                                CacheItem.Status.STREAMING) {

                            contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        // Add Download option
                        contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }

                    // If currently downloading, add Cancel Download option
                    if (isDownloading(audioItem.getFile())) {
                        contextMenu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Add Stream option
                    if (canStream(audioItem.getFile())) {
                        contextMenu.add(ID_CONTEXT_MENU_STREAM, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // Add Pause, Stop, and Rewind options only for the current track
                    boolean bCurrentTrack = ((mService != null)
                            && mPlaylist.hasSameIds(mService.getPlaylist())
                            && mPlaylist.isCurrentTrack(position));
                    if (bCurrentTrack
                            &&
                            mService.isPlaying() ) {

                        contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (bCurrentTrack
                            &&
                            ( mService.isPlaying()
                                    ||
                                    mService.isPaused() ) ) {

                        contextMenu.add(ID_CONTEXT_MENU_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);

                        // Rewind needs the service past the start; rows that aren't playing need a
                        // saved seek value above 0 in the cache instead.
                        if ((mService != null)
                                && (mService.getCurrentPosition() > 0)) {

                            contextMenu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else {

                        if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            contextMenu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                } else {

                    // Cached, local or live files - add playback options
                    AudioService.State playerState = AudioService.State.Stopped;

                    // Player state is read from this screen's playlist, which is the service's own
                    // object once onServiceConnected has adopted it.
                    boolean bCurrentTrack = ((mService != null)
                            && mPlaylist.hasSameIds(mService.getPlaylist())
                            && mPlaylist.isCurrentTrack(position));
                    if (bCurrentTrack) {
                        playerState = mPlaylist.getPlayerState();
                    }
                    // Play is offered unless this row is current and already playing; Pause also
                    // appears while Preparing, and Stop for any state but Stopped.
                    if ( ! bCurrentTrack
                            ||
                            (playerState != AudioService.State.Playing)) {

                        contextMenu.add(ID_CONTEXT_MENU_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    // Add Pause, Stop, and Rewind options only for the current track
                    if (bCurrentTrack) {

                        if ((playerState == AudioService.State.Playing)
                                ||
                                (playerState == AudioService.State.Preparing) ) {

                            contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.State.Stopped) {
                            contextMenu.add(ID_CONTEXT_MENU_STOP, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if ((mService != null)
                                && (mService.getCurrentPosition() > 0)) {
                            contextMenu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else {

                        if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            contextMenu.add(ID_CONTEXT_MENU_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // File is cached, so add the Delete option
                    if ( (audioItem != null)
                            &&
                            mAudioCacheService.isCached(audioItem.getFile()) ) {

                        contextMenu.add(ID_CONTEXT_MENU_DELETE, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Add Share option
            if (bContextShareEnabled) {
                contextMenu.add(ID_CONTEXT_MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

        } else {

            // Add Ringtone options
            if (bContextRingtoneEnabled) {
                if (isPhone()) { // there is a telephony radio in the device
                    contextMenu.add(ID_CONTEXT_MENU_RINGTONE, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }

            // Add Notification Sound option
            if (bContextNotificationSoundEnabled) {
                contextMenu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            // Add Alarm Sound option
            if (bContextAlarmSoundEnabled) {
                contextMenu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Add Share option
            if (bContextShareEnabled) {
                contextMenu.add(ID_CONTEXT_MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio44597_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Parent screens are named by the activity_000_classes array, the same one onCreate searches
     * for this screen's index.
     */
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

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Negative positions are ignored. Podcast mode opens the play screen for the row, passing the
     * playlist through the manager's static slot and launching through the interstitial ad helper;
     * other modes play the row here and record a Play event.
     */
    @Override
    public void itemClicked(int position) {

        if (position < 0) {
            return;
        }

        if (isInPodcastMode()) {

            Intent intent = new Intent(this, getPlayActivityClass());
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing play screen in the task, closing
            // screens above it, instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Audio44597_PlaylistManager.setPlaylist(mPlaylist);

            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));

        } else {

            // Play this item
            playTrack(position);

            // pass the activity title
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(),
                    "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44597", null);
        }
    }

    /**
     * A write-settings result resumes the stored ringtone request only if writing is now allowed
     * and a request is pending; otherwise the pending pair is cleared. There is no break, so this
     * case continues into the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent aData) {

        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                if (canModifySystemSettings()) {
                    if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1)) {
                        requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                    }
                } else {
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }

            default:
                super.onActivityResult(requestCode, resultCode, aData);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the media buttons. Play hands the playlist to the service and starts at the
     * playlist's current track, or 0 without a playlist. Previous and Next go to the service when
     * it holds this playlist; otherwise they only move the local current track and redraw, without
     * starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles its
     * three modes.
     */
    @Override
    public void onClick(View aView) {

        if (aView != null) {

            Intent intent;

            switch (aView.getId()) {
                case R.id.play:

                    if (mService != null) {

                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);

                        intent = new Intent(mService.getPlayAction(), null,
                                this, mService.getClass());
                        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX",
                                (mPlaylist != null
                                        ? mPlaylist.getCurrentTrack() : 0));
                        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE",
                                mPlayerType);
                        startService(intent);

                        // pass the activity title
                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                "activity_name", getActivityTitleForAnalytics(),
                                "action", "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44597", null);
                    }
                    break;

                case R.id.pause:

                    if (mService != null) {

                        intent = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:

                    if (mService != null) {

                        intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:

                    if ( isSamePlaylist() ) {

                        intent = new Intent(mService.getRewindAction(), null,
                                this, mService.getClass());
                        startService(intent);

                    } else if (mPlaylist != null) {

                        mPlaylist.goToPreviousTrack();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:

                    if ( isSamePlaylist() ) {

                        intent = new Intent(mService.getSkipAction(), null,
                                this, mService.getClass());
                        startService(intent);

                    } else if (mPlaylist != null) {

                        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:

                    // Toggle the shuffle indicator
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    cycleRepeatMode();
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and -1 marks entries from outside this screen's menus.
     * Every known group returns true even when its flag or checks stop it from acting, while
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean bIsItOurs = false;

        int index = item.getItemId();

        if (index == -1) {

            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        boolean bCurrentTrack;
        boolean bContentChanged = false;
        switch (item.getGroupId()) {

            default:

                return super.onContextItemSelected(item);

            case ID_CONTEXT_MENU_RINGTONE:

                bIsItOurs = true;
                // Setting a sound needs both the system-settings right and storage permission; the
                // settings screen is requested first when the right is lacking, and its result
                // resumes the same request.
                if (bContextRingtoneEnabled) {

                    if (canModifySystemSettings()) {

                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);

                    } else {

                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:

                bIsItOurs = true;
                if (bContextNotificationSoundEnabled) {

                    if (canModifySystemSettings()) {

                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);

                    } else {

                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case ID_CONTEXT_MENU_ALARM_SOUND:

                bIsItOurs = true;
                if (bContextAlarmSoundEnabled) {

                    if (canModifySystemSettings()) {

                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);

                    } else {

                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                break;

            case ID_CONTEXT_MENU_SHARE:

                bIsItOurs = true;
                if (bContextShareEnabled) {

                    Intent sendIntent = createShareIntent(index);
                    if (sendIntent != null) {

                        startActivity(sendIntent);
                    }
                }
                break;

            case ID_CONTEXT_MENU_TRACK_INFO:

                bIsItOurs = true;
                if (mPlaylist != null) {

                    audioItem = mPlaylist.getItem(index);

                    if (audioItem != null) {

                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        // Only opens the progress dialog; onPrepareDialog then calls getTrackInfo
                        // with mGettingTrackInfo, so that field must be set first.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:

                bIsItOurs = true;

                if (mPlaylist != null) {

                    audioItem = mPlaylist.getItem(index);
                    // Only remote items that aren't live streams can be downloaded.
                    if ((audioItem != null)
                            &&
                            audioItem.isStreaming()
                            &&
                            ! audioItem.getTrackType().isShoutcast() ) {

                        // Send the download request to the AudioCacheService
                        int requestCode = RequestCode.getNext();
                        int flags = 0;
                        // The autoplay PendingIntent goes to the cache service directly when
                        // connected, or inside a DOWNLOAD intent with AUTOPLAY true otherwise;
                        // flags 0 sets no PendingIntent update flags.
                        PendingIntent pendingIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType,
                                index, audioItem.getTitle(), requestCode, flags);
                        if (pendingIntent != null) {

                            if (mAudioCacheService != null) {

                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                        false, true, pendingIntent);

                            } else {

                                intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            // pass the activity title
                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                    "activity_name", getActivityTitleForAnalytics(),
                                    "action", "Play");
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44597", null);

                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case ID_CONTEXT_MENU_DOWNLOAD:

                bIsItOurs = true;

                if (mPlaylist != null) {

                    audioItem = mPlaylist.getItem(index);
                    if ((audioItem != null)
                            &&
                            audioItem.isStreaming()
                            &&
                            ! audioItem.getTrackType().isShoutcast() ) {

                        // Start downloading the file
                        if (mAudioCacheService != null) {

                            // A plain download passes false for autoplay and no play intent.
                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                    false, false);

                        } else {

                            intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:

                bIsItOurs = true;

                // Cancel the download of this file
                if (    (mPlaylist != null)
                        &&
                        (mAudioCacheService != null) ) {

                    audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {

                        mAudioCacheService.cancelDownload(audioItem.getFile());
                    }
                }
                break;

            // Stream and Play share one path: playTrack for the row, then a Play event.
            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:

                bIsItOurs = true;

                playTrack(index);

                // pass the activity title
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44597", null);
                break;

            case ID_CONTEXT_MENU_PAUSE:

                bIsItOurs = true;

                // Pause the audio
                if ((mService != null)
                        && (mPlaylist != null)
                        && mPlaylist.hasSameIds(mService.getPlaylist())
                        && mPlaylist.isCurrentTrack(index) ) {

                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    intent = new Intent(mService.getPauseAction(), null, Audio44597.this,
                            mService.getClass());
                    startService(intent);
                }
                break;

            case ID_CONTEXT_MENU_STOP:

                bIsItOurs = true;

                // Stop the playback
                if ((mService != null)
                        && (mPlaylist != null)
                        && mPlaylist.hasSameIds(mService.getPlaylist())
                        && mPlaylist.isCurrentTrack(index) ) {

                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    intent = new Intent(mService.getStopAction(), null, Audio44597.this,
                            mService.getClass());
                    startService(intent);
                }
                break;

            case ID_CONTEXT_MENU_REWIND:

                bIsItOurs = true;

                // Go back to the beginning
                if ((mService != null)
                        && (mPlaylist != null)) {

                    // The current row seeks the service to 0; any row also gets its cached seek
                    // value reset to 0 when the cache service is connected, and the list redraws
                    // when something changed.
                    bCurrentTrack =
                            (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(index));

                    if (bCurrentTrack) {

                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        mService.seekTo(0);

                        // Update the seek value of the service item in the cache
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
                        }
                        bContentChanged = true;

                    } else if (mAudioCacheService != null) {

                        // Update the seek value of the service item in the cache
                        mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
                        bContentChanged = true;
                    }

                    if (bContentChanged) {

                        // Update the list
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case ID_CONTEXT_MENU_DELETE:

                bIsItOurs = true;

                // Delete the context file from the audio cache
                if (mPlaylist != null) {

                    audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {

                        // Deleted directly when the cache service is connected, otherwise by a
                        // DELETE intent that starts it.
                        if (mAudioCacheService != null) {

                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());

                        } else {

                            intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            startService(intent);
                        }
                    }
                }
                break;
        }

        return bIsItOurs;
    }

    /**
     * Sets up the toolbar, controls and list, restores the track-info and menu state, reads the
     * autoplay request, then builds the playlist. If the manager isn't already loading or
     * expanding, an expandable playlist is requested from the saved file and a static one is built
     * from the resource arrays at once. If the manager is busy, its broadcast will deliver the
     * playlist, and progress shows while it expands.
     */
    @Override
    public void onCreate(Bundle aSavedInstanceState) {

        // Create the Activity
        super.onCreate(aSavedInstanceState);

        // Obtain the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio44597_activity_title);

        // Initialize the UI
        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            // Looked up only once per instance.
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        // See if track info was being shown or fetched before the activity was recreated
        boolean bShowingFromPrefs = false;
        if (aSavedInstanceState != null) {

            mShowingTrackInfo = aSavedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = aSavedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = aSavedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was in progress; it also makes the playlist load
            // below use a maximum age of 0.
            bShowingFromPrefs = (mGettingTrackInfo != null);

            mTrackInfoTitle = aSavedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = aSavedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = aSavedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = aSavedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = aSavedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = aSavedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = aSavedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects.
            mStatusText = aSavedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = aSavedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = aSavedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = aSavedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {

            // Get the start track index if passed in the intent
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Get the 'fromNotification' option from the intent
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoplayFirstTrack = false;

        if ( ! Audio44597_PlaylistManager.isLoadingOrExpanding(this) ) {

            // Create the playlist
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44597_track_types, R.array.Audio44597_track_files);
            if (mPlaylistIsExpandable) {

                mNeedRefreshAction = true;
                long maxAgeMillisecs = ((mShowingTrackInfo
                        ||
                        bShowingFromPrefs) ?
                        0L : MAX_AGE_MILLISECS);
                loadPlaylist(maxAgeMillisecs);

            } else {

                // Create the playlist from a set of static arrays
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44597/playlist_360840_57219_44597")
                        .setItems(this, R.array.Audio44597_track_files,
                                R.array.Audio44597_track_titles, R.array.Audio44597_track_descriptions,
                                R.array.Audio44597_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

                initializeList();
            }

        } else {

            if (aSavedInstanceState == null) {

                // Only on a fresh start; a recreated activity already restored both flags from the
                // bundle.
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                        R.array.Audio44597_track_types, R.array.Audio44597_track_files);
            }

            // Show progress indicator if PlaylistManagerService is busy (expanding)
            if (Audio44597_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // For hardware volume buttons, send volume events to background audio service
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert a banner ad on the bottom of the activity
        AdManager.insertBannerAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), false);

        // Get the display to detect screen rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display is read only to capture the starting rotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 selects the theme's text color until the toolbar swatch supplies one.
        setMediaControlColors(-1);
    }

    /**
     * Builds each dialog once; showDialog reuses it until removeDialog discards it. The progress
     * dialog's cancel also cancels the metadata task, and the info dialog inflates a new view into
     * mTrackInfoView, which onPrepareDialog fills before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            default:
                return super.onCreateDialog(id);

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){

                            public void onCancel(DialogInterface dialog) {

                                // Only a running task triggers the cleanup; with none running,
                                // cancelling just closes the dialog.
                                if (mTrackInfoMetadataTask != null) {

                                    mTrackInfoMetadataTask.cancel(true);
                                    mTrackInfoMetadataTask = null;
                                    mGettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                return trackInfoProgressDialog;

            case DIALOG_TRACK_INFO:

                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.track_info_dialog_title);
                builder1.setView(mTrackInfoView);
                builder1.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                
                                // Clearing the flag makes onPrepareDialog skip refilling and tells
                                // a recreated activity the dialog is closed.
                                mShowingTrackInfo = false;
                            }
                        });
                builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        mShowingTrackInfo = false;
                    }
                });

                return builder1.create();
        }
    }

    /**
     * Inflates the menu for the current mode, pins Share to the action bar with its icon or
     * removes it, and keeps the refresh item only when the playlist needs refreshing. A progress
     * request made before the menu existed is honoured once mRefresh is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {

        // In Android 3.0 and later, the options menu is presented as an
        // Action Bar. For older versions, the options menu is presented
        // when the user taps the MENU button (hardware) on devices that
        // still have one.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(isInMusicMode() ?
                        R.menu.audio_list_options_menu :
                (isInRadioMode() ?
                        R.menu.radio_list_options_menu :
                        (isInPodcastMode() ?
                                R.menu.podcast_list_options_menu :
                                R.menu.soundboard_list_options_menu)),
                aMenu);

        // Get the Share menu item
        if (bOptionsMenuShareEnabled) {

            MenuItem shareItem = aMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Removing Share when disabled leaves the menu without it.
            aMenu.removeItem(R.id.share);
        }

        // Get handles to the options menu and its items
        if (mNeedRefreshAction) {
            // mRefresh is the handle startProgress and stopProgress expand and collapse.
            mRefresh = aMenu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            aMenu.removeItem(R.id.refresh);
        }

        // Calling super after populating the menu is necessary here to ensure that the
        // action bar helpers have a chance to handle this event.
        return super.onCreateOptionsMenu(inflater, aMenu, (isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled()));
    }

    @Override
    public void onDelayedAdLoad() {

        // Redraw the ad bar when an ad becomes available
        super.onDelayedAdLoad();

        // Insert a banner ad at the bottom of the activity
        AdManager.insertBannerAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    /**
     * Cancels any metadata request still running, forgets the item being fetched and drops the
     * service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (mTrackInfoMetadataTask != null) {

            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;

        // Get rid of the service reference
        mService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the playlist;
     * Share uses createShareIntent, which always returns an intent. The shuffle items set the mode
     * but report false, so the superclass also handles them; repeat items need a playlist. Go to
     * Current Track opens the play screen only in podcast mode with this playlist playing a known
     * track, otherwise it shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean bIsItOurs = true;
        Intent intent;
        switch (item.getItemId()) {

            case R.id.stop:
                if (mService != null) {
                    intent = new Intent(mService.getStopAction(), null, Audio44597.this,
                            mService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                // pass the activity title
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44597", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;

            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                break;

            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                } else {
                    bIsItOurs = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                bIsItOurs = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                bIsItOurs = false;
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    bIsItOurs = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    bIsItOurs = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    bIsItOurs = false;
                }
                break;

            case R.id.goto_current_track:
                if ((mPlaylist != null)
                    &&
                    (mService != null)
                    &&
                    isInPodcastMode() ) {

                    boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if ( bSamePlaylist
                            &&
                            (currentTrack != -1) ) {

                        intent = new Intent(this, getPlayActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44597_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                        // The break inside the inner block skips the toast below; every other path
                        // falls through to it.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:

                bIsItOurs = false;
        }

        // Items not handled here, or handled but reported false, are offered to the superclass.
        if ( ! bIsItOurs ) {

            if (    super.onOptionsItemSelected(item) ) {
                return true;
            } else {
                return false;
            }

        } else {

            return true;
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground and resets the
     * orientation flag.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListPositionToPrefs();
        mOrientationChanging = false;

    }

    /**
     * Runs before every showing of a dialog. For the progress dialog it starts the metadata fetch,
     * so each showing fetches again. For the info dialog it fills each section, hiding heading,
     * divider and text together when the value is empty, and restores the saved scroll after the
     * description is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            default:
                return;

            case DIALOG_GETTING_TRACK_INFO:
                getTrackInfo(mGettingTrackInfo);
                break;

            case DIALOG_TRACK_INFO:
                if (! mShowingTrackInfo || (mTrackInfoView == null)) {
                    return;
                }

                TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title placeholder.
                    textView.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0
                            ? mTrackInfoTitle
                            : getString(R.string.track_has_no_title)));
                }

                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);

                if ((mTrackInfoArtist != null)
                        &&
                        (mTrackInfoArtist.length() > 0) ) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);

                if ((mTrackInfoAlbum != null)
                        &&
                        (mTrackInfoAlbum.length() > 0) ) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);

                if ((mTrackInfoYear != null)
                        &&
                        (mTrackInfoYear.length() > 0) ) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);

                if ((mTrackInfoShoutcast != null)
                        &&
                        (mTrackInfoShoutcast.length() > 0) ) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);

                if ((mTrackInfoDescription != null)
                        &&
                        (mTrackInfoDescription.length() > 0) ) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = ((ScrollView)mTrackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, mTrackInfoScrollY);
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
        }
    }

    /**
     * Checks the submenu items matching the current modes. Music mode marks shuffle and repeat;
     * soundboard mode marks repeat only and treats ALL_TRACKS as Off through the default label;
     * podcast mode shows Go to Current Track only while this playlist is playing a known track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {

        if (isInMusicMode()) {

            // Set the appropriate option item checked
            MenuItem optionItem, subMenuItem;
            SubMenu subMenu;

            optionItem = aMenu.findItem(R.id.shuffle_mode);
            subMenu = optionItem != null ? optionItem.getSubMenu() : null;
            if (subMenu != null) {

                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                subMenuItem = subMenu.findItem(
                        (playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }

            optionItem = aMenu.findItem(R.id.repeat_mode);
            subMenu = optionItem != null ? optionItem.getSubMenu() : null;
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                // The default label shares OFF's branch, so id is definitely assigned on every
                // path Java's compiler checks.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }

        } else if (isInSoundBoardMode()) {

            // Set the appropriate option item checked
            MenuItem optionItem, subMenuItem;
            SubMenu subMenu;

            optionItem = aMenu.findItem(R.id.repeat_mode);
            subMenu = optionItem != null ? optionItem.getSubMenu() : null;
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }

        } else if (isInPodcastMode()) {

            // Enable Go to Current Track option item
            MenuItem optionItem = aMenu.findItem(R.id.goto_current_track);
            if (optionItem != null ) {

                boolean bEnable = false;

                if ((mPlaylist != null)
                        &&
                        (mService != null) ) {

                    boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if ( bSamePlaylist
                            &&
                            (currentTrack != -1) ) {

                        bEnable = true;
                    }
                }

                optionItem.setVisible(bEnable);
            }
        }

        return super.onPrepareOptionsMenu(aMenu);
    }

    /**
     * Continues the ringtone action once storage permission is granted; an empty result array
     * means the request was cancelled. The pending pair is cleared afterwards in every case,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

                    // permission was granted, yay!
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

                    // permission was granted, yay!
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:

                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

                    // permission was granted, yay!
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset the request type and position
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Reloads changed playlist data on return, but only for expandable playlists. An EXPANDED
     * status re-runs the expansion; a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Check if list is updated
        if (mPlaylistIsExpandable) {

            PlaylistManagerStatus status = Audio44597_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Marks that a configuration change is keeping a non-configuration instance; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // System is preparing to change screen orientation
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to restore the track info state: the item being fetched, the last
     * bad address, the dialog text and, while the dialog is open, its current scroll offset, plus
     * the progress and refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo
                &&
                (mTrackInfoView != null) ) {

            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Reads the default play mode, binds to the audio service, registers the audio, ringtone and
     * playlist manager receivers and sets up the seek bar; before the service connects,
     * attachSeekBar shows the reset state and onServiceConnected attaches it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the Podcast Preferences
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start player service and bind
        bindToAudioService();

        // Get local broadcasts
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        attachSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache pass, unbinds, stops blinking, unregisters the receivers, forgets the cached title and
     * seek bar views and collapses the progress view.
     */
    @Override
    protected void onStop() {

        // Release resources
        super.onStop();

        if (mPlaylistIsExpandable
                &&
                ! Audio44597_PlaylistManager.isSavingOrExpanding(this) ) {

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

        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    /**
     * The toolbar swatch supplies the background and text colors for the media controls.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextRgb) {

        setMediaControlsBackgroundColor(rgb);
        setMediaControlColors(titleTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only in podcast mode. A status change redraws the list, a deletion of a file in the
     * playlist shows a toast, a load of either cache map file starts a refresh pass and redraws,
     * and an error shows its message when one is present.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final android.content.Intent aIntent) {

            if (isInPodcastMode()) {

                String fromUri;
                String action = aIntent.getAction();

                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
                        ||
                        "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                    fromUri = aIntent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if ( (fromUri != null)
                            &&
                            (fromUri.length() > 0)
                            &&
                            (mPlaylist != null) ) {

                        mPlaylist.findByFile(fromUri);

                    }

                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {

                    fromUri = aIntent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if ( (fromUri != null)
                            &&
                            (fromUri.length() > 0)
                            &&
                            (mPlaylist != null) ) {

                        int position = mPlaylist.findByFile(fromUri);
                        if (position != -1) {

                            Toast.makeText(Audio44597.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }

                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {

                    //  Refresh cache information after merge or load
                    String fileName = aIntent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    if ( (fileName != null)
                            &&
                            (fileName.equals(CACHE_FILENAME)
                                    ||
                                    fileName.equals(OLD_CACHE_FILENAME)) ) {

                        // Refresh the audio cache state of the items in the playlist
                        refreshAudioCache();

                        // Update the playlist by telling the adapter to notify all
                        // observers of the updated data set
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }

                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {

                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {

                    String errorMessage = aIntent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if ( (errorMessage != null)
                            &&
                            (errorMessage.length() > 0) ) {

                        Toast.makeText(Audio44597.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. State changes
     * update buttons, blinking, seek bar and title and then redraw the list; position changes move
     * the bar and label; now-playing text updates the title; an error message replaces it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final android.content.Intent aIntent) {

            String nowPlaying;
            String action = aIntent.getAction();
            String status;

            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {

                status = aIntent.getStringExtra("org.velreria.app08.extra.STATE");
                aIntent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unrecognised state extra.
                switch (AudioService.State.valueOf(status)) {
                    // Paused keeps the position shown and makes it blink.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;

                    // Playing reattaches the seek bar, which reads the duration again and restarts
                    // the one-second ticker.
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;

                    // Preparing shows the service's now-playing text and resets the position
                    // display to zero while already showing pause.
                    case Preparing:

                        // Show the Now Playing text from the service
                        if (mService != null) {
                            nowPlaying = mService.getNowPlayingText();
                            setStatusText(nowPlaying);
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        String time_string = INITIAL_COUNTER_STRING;
                        setTimeCurrent(time_string);
                        break;

                    // Stopped resets the bar and label and clears the title unless it shows the
                    // no-track placeholder.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();

                        if ( (mStatusText != null)
                                &&
                                ! mStatusText.equals(getString(R.string.no_track)) ) {

                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {

                if (mSeekBar != null) {

                    int position = aIntent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    String time_string = formatCounterString(position);
                    setTimeCurrent(time_string);

                } else if (isInRadioMode()) {

                    int position = aIntent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    String time_string = formatCounterString(position);
                    setTimeCurrent(time_string);
                }

            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text becomes the no-track placeholder. While the service is stopped, a
                // real text is replaced by an empty one unless the title currently shows the
                // placeholder.
                if (isInAudioMode()) {

                    nowPlaying = aIntent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    if ( (nowPlaying == null)
                            ||
                            (nowPlaying.length() == 0) ) {

                        nowPlaying = getString(R.string.no_track);

                    } else {

                        if ((mService != null)
                                && mService.getState() == AudioService.State.Stopped) {

                            if ((mStatusText != null)
                                    &&
                                    !mStatusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setStatusText(nowPlaying);
                }

            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {

                String errorMessage = aIntent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded. Both paths reapply the current repeat
     * and shuffle modes, synchronise with the service, refresh the list and indicators, and give
     * the playlist to the service when it had none or the same tracks before. A loaded playlist is
     * also saved again and the playback displays reattached; an expansion stops the progress view.
     * A failed load starts a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @SuppressLint("ShowToast")
        @Override
        public void onReceive(Context context, final android.content.Intent aIntent) {

            String errorMessage;
            String action = aIntent.getAction();

            if ("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Measured against the old mPlaylist, before it is replaced below.
                boolean bSamePlaylist = ( (mService != null)
                        &&
                        (    (mService.getPlaylist() == null)
                                ||
                                mService.getPlaylist().hasSameIds(mPlaylist)) );
                // Read before mPlaylist changes, so the modes come from the preferences or the old
                // playlist rather than the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio44597_PlaylistManager.getPlaylist();
                if (playlist != null) {

                    mPlaylist = playlist;

                    // If a music or soundboard playlist, retain the user's selection
                    // of repeat and shuffle modes
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    savePlaylist();
                    if (bSamePlaylist) {

                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    // Set up seek bar and time display
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    if ((mService != null)
                            && isSamePlaylist()
                            && (mService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

            } else if ("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandRemotePlaylistItems();

            } else if ("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean bSamePlaylist = ( (mService != null)
                        &&
                        ((mService.getPlaylist() == null) ||
                                mService.getPlaylist().hasSameIds(mPlaylist)) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio44597_PlaylistManager.getPlaylist();
                if (playlist != null) {

                    mPlaylist = playlist;

                    // If a music or soundboard playlist, retain the user's selection
                    // of repeat and shuffle modes
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if (bSamePlaylist) {

                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                stopProgress();

            } else if ("org.velreria.app08.Audio44597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("org.velreria.app08.Audio44597.PlaylistManager.broadcast.ERROR".equals(action)) {

                errorMessage = aIntent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {

                    // valueOf throws if the status text names no PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(errorMessage);
                    // Only an expansion error stops the progress view; loading and saving errors
                    // change nothing here.
                    switch (status) {

                        case ERROR_LOADING:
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
     * Background pass that reconciles cache entries with the playlist and the player. With a
     * service connected, each item with a cache entry has its cached flag checked against the file
     * on disk, a QUEUED download starts when storage is writeable, and a PLAYING or STREAMING
     * entry that isn't the service's current track becomes STOPPED; the current track's entry is
     * then set from the service's state. Without a service only the disk check runs. The result
     * says whether anything changed.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if ((mPlaylist == null)
                    ||
                    (mAudioCacheService == null)) {

                // Service must be bound first to retrieve info from the audio cache
                return false;
            }

            CacheItem cacheInfo;
            boolean bExistsLocal;

            // Check primary storage for downloaded file
            boolean bPrimaryStorageIsMounted = FileUtils.isExternalStorageReadable();
            boolean bPrimaryStorageIsWriteable = FileUtils.isExternalStorageWriteable();
            boolean bChanged = false;

            boolean bSamePlaylist;
            AudioItem playItem = null;

            if (mService != null) {

                bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (bSamePlaylist) {
                    playItem = mService.getCurrentItem();
                } else {
                    playItem = AudioItem.emptyItem();
                }

                // Get the status from the media service and compare with the status in the audio cache,
                // then update the audio cache
                int size = mPlaylist.size();
                boolean bIsCurrentTrack;
                // isCancelled is checked per item, so onStop's cancel ends the loop early.
                for (int i = 0; (i < size) && !isCancelled(); i++) {

                    AudioItem audioItem = mPlaylist.getItem(i);
                    if (audioItem != null) {

                        String path = audioItem.getFile();
                        bIsCurrentTrack = audioItem.hasSameFileAs(playItem);

                        if (mAudioCacheService.containsKey(path)) {

                            // Check the Missing/Downloaded status of the file
                            cacheInfo = mAudioCacheService.get(path);
                            // A cached entry whose file is gone, or whose storage isn't mounted,
                            // is marked not cached.
                            if (cacheInfo.isCached()) {

                                bExistsLocal = bPrimaryStorageIsMounted && cacheFileExists(cacheInfo.getCacheFile());
                                if (!bExistsLocal) {

                                    // File is missing, so mark it as not cached
                                    mAudioCacheService.setIsCached(path, false);
                                    bChanged = true;
                                }

                            } else if (cacheInfo.getStatus() == CacheItem.Status.DOWNLOADED) {

                                // A DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists, or falls back to NONE otherwise; both count as a
                                // change.
                                bExistsLocal = bPrimaryStorageIsMounted && cacheFileExists(cacheInfo.getCacheFile());
                                if (bExistsLocal) {

                                    // File exists, so mark it as cached
                                    mAudioCacheService.setIsCached(path, true);
                                } else {

                                    // File is missing
                                    mAudioCacheService.setStatus(path, CacheItem.Status.NONE);
                                }

                                bChanged = true;
                            }

                            // If status in cache was QUEUED and external storage is writeable, start downloading
                            // If status in cache was PLAYING but it isn't, set status to STOPPED
                            CacheItem.Status status = cacheInfo.getStatus();
                            if (bPrimaryStorageIsWriteable
                                    &&
                                    (status == CacheItem.Status.QUEUED)) {

                                if (audioItem.isStreaming()
                                        &&
                                        ! audioItem.getTrackType().isShoutcast() ) {

                                    mAudioCacheService.downloadAndAddToCache(
                                            audioItem.getFile(), false, false);
                                }

                            } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                    &&
                                    (    ! bSamePlaylist
                                            ||
                                            ! bIsCurrentTrack) ) {

                                mAudioCacheService.setStatus(path, CacheItem.Status.STOPPED);
                                bChanged = true;
                            }
                        }

                        // bSamePlaylist is assigned only when the service exists, which this
                        // branch guarantees.
                        if ( bSamePlaylist
                                &&
                                bIsCurrentTrack ) {

                            // Update the current track status to match the media service
                            if (mService.isPlaying()) {

                                // Remote sources are recorded as STREAMING and local ones as
                                // PLAYING; a paused track becomes PAUSED, and a stopped one keeps
                                // its entry.
                                if (mService.isRemoteDataSource()) {
                                    mAudioCacheService.setStatus(path, CacheItem.Status.STREAMING);

                                } else {
                                    mAudioCacheService.setStatus(path, CacheItem.Status.PLAYING);

                                }
                                bChanged = true;

                            } else if (mService.isPaused()) {

                                mAudioCacheService.setStatus(path, CacheItem.Status.PAUSED);
                                bChanged = true;
                            }
                        }
                    }
                }   // repeat for each audio item in the playlist

            } else {

                // Get the status from the media map, and compare with the cache file.
                // If mismatched, update the audio cache status.
                int size = mPlaylist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {

                    AudioItem audioItem = mPlaylist.getItem(i);
                    if (audioItem != null) {

                        String path = audioItem.getFile();
                        if (mAudioCacheService.containsKey(path)) {

                            // Check the Missing/Downloaded status of the file
                            cacheInfo = mAudioCacheService.get(path);
                            if (cacheInfo.isCached()) {

                                bExistsLocal = bPrimaryStorageIsMounted && cacheFileExists(cacheInfo.getCacheFile());
                                if (!bExistsLocal) {

                                    // File is missing, so mark it as not cached
                                    mAudioCacheService.setIsCached(path, false);
                                    bChanged = true;
                                }

                            } else if (cacheInfo.getStatus() == CacheItem.Status.DOWNLOADED) {

                                bExistsLocal = bPrimaryStorageIsMounted && cacheFileExists(cacheInfo.getCacheFile());
                                if (bExistsLocal) {

                                    // File exists, so mark it as cached
                                    mAudioCacheService.setIsCached(path, true);
                                } else {

                                    // File is missing
                                    mAudioCacheService.setStatus(path, CacheItem.Status.NONE);
                                }

                                bChanged = true;
                            }
                        }
                    }
                }   // repeat for each audio item in the playlist
            }

            return new Boolean(bChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * wasn't cancelled.
         */
        @Override
        protected void onPostExecute(Boolean bChanged) {

            // Update the list if the audio cache state changed
            if (!isCancelled()) {
                if (bChanged) {
                    if (mRecyclerView != null) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, final android.content.Intent aIntent) {

            String action = aIntent.getAction();

            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
