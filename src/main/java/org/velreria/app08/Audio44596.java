/*
 * Lists audio tracks from a Playlist, plays them through a bound AudioService, and mirrors
 * playback in a title line, a seek bar, time counters and the play, pause, shuffle and repeat
 * controls. onStart binds the service and registers local broadcast receivers. onStop saves an
 * expandable playlist, unbinds and unregisters, so UI updates arrive only while the activity is
 * started. mPlaylist and mService are the shared state, and most commands first check that both
 * carry the same playlist ids. Remote playlists are loaded, expanded and saved by
 * Audio44596_PlaylistManager, whose broadcasts replace mPlaylist and rebuild the list. Context
 * menus add track info, sharing, ringtone setting and cache actions.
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
 * Implements the adapters' click and context-menu callbacks itself, so initializeList can pass
 * this activity as every listener argument when it builds AudioAdapter or PodcastAdapter.
 */
public class Audio44596 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {
    /**
     * Preference file names chosen by getPreferences(). The audio name is the one used, because
     * isInAudioMode returns true; the soundboard name is the alternative.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME =
            "org.velreria.app08.SoundBoardActivity";
    /**
     * Keys under which the chosen playlist and repeat modes are stored as enum names.
     * getPlaylistModeFromPrefs and getRepeatModeFromPrefs read them back with valueOf, so stored
     * values must stay valid constant names.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String TAG = "AudioActivity";
    private static final String ACTIVITY_TYPE = "Audio";

    private static final String PLAYLIST = "PLAYLIST";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Player type handed to the service on every bind, play and synchronisation, both as an intent
     * extra and through setPlayerType.
     */
    private static final int mPlayerType = 0;

    /**
     * Ids for the showDialog mechanism. onCreateDialog builds the info dialog and the progress
     * dialog. For the progress dialog, onPrepareDialog starts the lookup that later opens the info
     * dialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request types.
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Each request code also stands for the pending action. onRequestPermissionsResult and the
     * already-granted branch map each code back to one RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the ringtone request kept in mPermissionRequestType and mPermissionRequestPosition.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Shown in both counters when nothing of this playlist is playing, or when the service reports
     * -1 for position or duration.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Both map file names are passed to the cache service on connect: the current one is set and
     * the old one merged and deleted. The cache LOADED handler accepts either name.
     */
    private static final String OLD_CACHE_FILENAME = "Audio44596_cache.dat";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Constant for an episode result code; nothing here reads it.
     */
    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Static switch checked together with canDownload before download entries are added to a row's
     * context menu.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Context menu group ids. createContextMenu adds every entry with the track position as item
     * id, and onContextItemSelected switches on the group id and reads the position back from the
     * item id.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO =  6;

    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    // 24 hours.
    static final long MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so it is shared by every instance; isParentReachable delegates to it with the
     * "material" key.
     */
    private static AndromoActivity.ParentCheck mParentCheck
        = new AndromoActivity.ParentCheck();

    /**
     * Every receiver here registers with this in-process manager, so they only hear broadcasts
     * sent inside the app.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered. The register methods create
     * and register it only when the field is null, and the unregister methods clear it, so
     * repeated onStart and onStop calls cannot register twice.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    /**
     * View references looked up lazily. onStop clears mTitle and mSeekBar so the next use finds
     * the views again.
     */
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    private ImageButton mStopButton;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private TextView mTitle;
    private MenuItem mRefresh;

    /**
     * The recycler and its layout manager are created in onCreate. The layout manager is also read
     * for saving and restoring the scroll position.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * -1 until onCreate finds this class in activity_000_classes. The index picks the fallback
     * activity title used in share text.
     */
    int mActivityIndex = -1;
    /**
     * Pending ringtone request, kept across the permission dialog and the write-settings screen.
     * -1 in both means nothing is pending, and each completion or cancel path resets both.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * Set only while connected to the cache service. Readers copy it into a local first, so one
     * call works on a single reference.
     */
    private AudioCacheService mAudioCacheService;
    /**
     * The latest cache refresh task; onStop cancels it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Set on connection and cleared only in onDestroy, so after a disconnect it still holds the
     * last reference while mBound is false.
     */
    private AudioService mService;
    private Playlist mPlaylist;

    private AudioCache mAudioCache;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * Last text put in the title line. It is kept for saving across recreation, and attachSeekBar
     * and the receiver compare it with the no_track placeholder before overwriting.
     */
    private String mStatusText;

    /**
     * Stream URL whose SevenTask lookup failed with ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC.
     * canTry7Html refuses that URL afterwards, so later info requests for it show the item's own
     * data without another network task. It is saved in the instance state.
     */
    private volatile String mLastBad7Html;
    /**
     * Item whose metadata lookup is in progress. It is saved in the instance state so a recreated
     * activity knows a lookup was pending, and it is cleared on success, on asset failure and on
     * cancel.
     */
    private AudioItem mGettingTrackInfo;

    private Toast mToast = null;

    /**
     * Enabled and disabled tints, both starting at the same value. setMediaControlColors replaces
     * them from the toolbar theme and derives the disabled shade from the enabled colour.
     */
    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    private int mediaControlsBackgroundColor;

    /**
     * mBinding marks a bindService call in flight and mBound a live connection. bindToAudioService
     * skips while either is set, and unbindFromAudioService clears both.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    /**
     * Same pair for the cache service. unbindFromAudioCache releases only a completed binding.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Feature switches for menu entries. As initialised, the ringtone, notification and alarm
     * entries are off and both share entries are on.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    /**
     * Set when the track types contain expandable items. onCreateOptionsMenu keeps the refresh
     * item only then. It is saved in the instance state because a recreated activity may skip the
     * array check while the manager is busy.
     */
    private boolean mNeedRefreshAction;
    /**
     * True when the playlist comes through the manager. It gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Reset to false in onCreate. When true, the service connection or initializeList plays track
     * 0 under the same stopped-or-other-playlist rule as AutoPlayTrack.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Remembers a progress request made before the refresh menu item exists. onCreateOptionsMenu
     * replays it once mRefresh is found, and it is saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    private boolean mShowingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mOrientationChanging;
    /**
     * Next visibility for the blinking counter. The blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time every half second.
    private Blink mBlinker = new Blink(500, new Runnable() {
        public void run() {
            // With no counter view yet, a tick changes nothing, not even the flag. stopTimeBlink
            // makes the view visible again after stopping, so the counter cannot end up hidden.
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Text for the track-info dialog. It is filled by the metadata listeners or
     * setTrackInfoFromSevenData just before showDialog, and saved in the instance state so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;

    /**
     * Created with the activity, so it posts to the main thread's looper. Task callbacks post
     * their dialog work through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Scroll offset of the info dialog's scroll view. It is read in onSaveInstanceState, restored
     * by onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    private int mTrackInfoScrollY;

    /**
     * Running metadata lookup. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared when a lookup completes.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int mOriginalRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The service
     * connection or initializeList consumes it once and resets it to -1.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Content of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * child views, and onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;

    /**
     * A device counts as a phone when it reports any telephony type, or when no TelephonyManager
     * is returned at all. Example: a tablet reporting PHONE_TYPE_NONE gives false, which hides the
     * ringtone entry and makes setAsRingtone refuse a true ringtone.
     */
    private boolean isPhone() {
        TelephonyManager tm
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // 0 = none, 1 = GSM, 2 = CDMA, 3 = SIP
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Scans every running service for an exact class-name match. A null or empty name returns
     * false without querying ActivityManager.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if (serviceClassName != null && !"".equals(serviceClassName)) {
            ActivityManager activityManager
                = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info
                    : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Class names that parent navigation is checked against. onCreate also searches the same array
     * for this class's index.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }    

    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }    

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates audio_main. The recycler lookup in onCreate is not null-checked, so this layout
     * must contain the recycler view.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Once the toolbar colours are known, recolours the control strip's background and every
     * control to match. A background of -1 leaves the strip unchanged.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarControlsColor) {
        setMediaControlsBackgroundColor(toolbarBackgroundColor);
        setMediaControlColors(toolbarControlsColor);
    }

    protected void onUserLeaveHint() {
        // Don't stop playback on user leaving activity.
    }

    public void onBackPressed() {
        // Don't stop audio on back pressed.
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44596_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Gives "audio_event": ACTIVITY_TYPE lower-cased with "_event" appended, used as the analytics
     * event name for play and refresh actions.
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the list, restores saved UI state, then chooses how the playlist is obtained. It
     * starts a manager load for remote items, builds a fixed playlist from the resource arrays, or
     * waits for a manager job that is already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44596_activity_title);

        // Must run before later view lookups, because it inflates the music_controls stub whose
        // buttons, counters and seek bar those lookups find.
        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A fresh instance always starts at -1, so the index is looked up on each creation.
        if (mActivityIndex == -1) {
            mActivityIndex
                = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        // True when a track-info lookup was pending before recreation. It then makes the load
        // below pass a max age of 0 instead of the 24-hour limit.
        boolean needsDownload = false;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo
                = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needsDownload = (mGettingTrackInfo != null);
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Repaints the saved title before the service connects, so an error or placeholder
            // text does not flash away.
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 means no autoplay. The connection callback or initializeList consumes this value.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is turned off here, so only an AutoPlayTrack extra can start
        // playback when the service connects.
        mAutoplayFirstTrack = false;
        // When the manager is idle, the track type array decides. Any expandable item means the
        // list comes from a saved or expanded file through the manager. Otherwise the resource
        // arrays give a fixed playlist at once.
        if (!Audio44596_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable
                = Playlist.arrayContainsExpandableItems(
                        this,
                        R.array.Audio44596_track_types,
                        R.array.Audio44596_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Example: a normal start passes 86400000 ms, 24 hours, as the max age. If the
                // info dialog was showing or a lookup was pending, 0 is passed instead.
                long maxAgeMillisecs = 0L;
                if (!mShowingTrackInfo && !needsDownload) {
                    maxAgeMillisecs = MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // mService is still null on a new instance, so the repeat and shuffle modes come
                // from preferences or their defaults. The folder is the asset path prefix later
                // used to open asset tracks.
                mPlaylist
                    = new Playlist.Builder(this)
                        .setFolder("Audio44596/playlist_360840_57219_44596")
                        .setItems(this,
                                R.array.Audio44596_track_files,
                                R.array.Audio44596_track_titles,
                                R.array.Audio44596_track_descriptions,
                                R.array.Audio44596_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                // A fixed playlist needs no manager round trip, so the adapter is built straight
                // away.
                initializeList();
            }
        } else {
            // While a manager job runs, the expandable flag is recomputed only on a fresh start,
            // because a restored bundle already carries it. The job's result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable
                    = Playlist.arrayContainsExpandableItems(
                            this,
                            R.array.Audio44596_track_types,
                            R.array.Audio44596_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // Shows the refresh spinner for an expand already in progress. PLAYLIST_EXPANDED or an
            // expand error stops it.
            if (Audio44596_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Use music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad.
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

        // getDefaultDisplay may return null, so the rotation is read only when a display exists.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 tells setMediaControlColors to take the colour from the toolbar theme.
        setMediaControlColors(-1);
    }

    /**
     * The service is bound before the receivers are registered. attachSeekBar runs now with
     * whatever service reference is already held, and runs again when the connection arrives.
     */
    protected void onStart() {
        super.onStart();
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindToAudioService();

        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        attachSeekBar();
    }

    /**
     * Saves first, while mPlaylist is current. It then cancels the cache refresh, releases the
     * service and receivers, and drops the title and seek bar references. With mSeekBar null, the
     * once-a-second updater stops reposting at its next tick.
     */
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap those
        // jobs.
        if (mPlaylistIsExpandable
                && !Audio44596_PlaylistManager.isSavingOrExpanding(this)) {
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

    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll position and current track, so setListPositionFromPrefs can restore them
     * after a reload.
     */
    protected void onPause() {
        super.onPause();
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Cancels a running lookup so its listener cannot show dialogs on a destroyed activity.
     * Clearing mService drops the last service reference.
     */
    protected void onDestroy() {
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad.
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist follows the manager's status,
        // which may have changed while the receivers were unregistered. EXPANDED starts a fresh
        // expand, and SAVED starts a load with the 24-hour limit.
        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44596_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read back in onCreate. The pending lookup item is written only
     * when present, so a missing key means no lookup was running.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears it again.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each request code maps to one RingtoneManager type, and the stored position tells
     * setAsRingtone which track to use. Both pending fields are reset whatever the result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // An empty results array, as on an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Writable only when fully mounted. A read-only mount counts as readable but not writable.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * These predicates return constants that fix the screen's behaviour: audio and music mode are
     * on, while soundboard, radio and podcast mode are off. Every mode-dependent branch in the
     * class tests these methods.
     */
    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInMusicMode() {
        return true;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    /**
     * Class name the playlist records as its owner. Outside podcast mode it is this class's
     * runtime name.
     */
    private String getActivityClassNameForPlaylist() {
        return (isInPodcastMode() ? "org.velreria.app08.Audio44596" : getClass().getName());
    }

    /**
     * In podcast mode it resolves the class by name and falls back to Audio44596.class on failure.
     * Either way the result is this same class.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44596");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44596.class;
            }
        }
        return Audio44596.class;
    }

    /**
     * Picks the mode's preference file. This differs from the activity's getPreferences(int),
     * which holds the list position.
     */
    private SharedPreferences getPreferences() {
        return
            getSharedPreferences(
                    (isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME),
                    0);
    }

    private Playlist.PlaybackMode getPlaybackMode() {
        return (isInAudioMode() ?
                Playlist.PlaybackMode.AUTOMATIC :
                Playlist.PlaybackMode.MANUAL
                );
    }

    /**
     * Parses the stored enum name and defaults to OFF when nothing is stored. It returns null only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as the repeat reader, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            return Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE,
                        Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Preferences win over live state. The playlist's or the service's repeat mode is consulted
     * only when no preferences object exists. Radio and podcast modes always use OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (isInRadioMode() || isInPodcastMode()) {
            return Playlist.RepeatMode.OFF;
        }

        // Default.
        Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();

        if (repeatMode == null) {
            // Fall back to the playlist, then the service.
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

    /**
     * In music mode preferences decide; other modes start from SEQUENTIAL. The fallback order on
     * null matches getRepeatMode.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        // Default.
        Playlist.PlaylistMode mode = (isInMusicMode() ?
                getPlaylistModeFromPrefs() :
                Playlist.PlaylistMode.SEQUENTIAL);

        if (mode == null) {
            // Fall back to the playlist, then the service.
            if (mPlaylist != null) {
                mode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                mode = mService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * commit writes synchronously, so the new mode is stored before the method returns.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, playlistMode.name());
                prefsEditor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast. Example:
     * with ONE_TRACK stored, a tap sets ALL_TRACKS and shows repeating_all_songs. A value outside
     * the three leaves everything unchanged.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode newRepeatMode = null;
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int messageResId = R.string.repeat_is_off;
        switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                messageResId = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                messageResId = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                messageResId = R.string.repeat_is_off;
                break;
            default:
                return;
        }

        setRepeatMode(newRepeatMode, getString(messageResId));
    }

    /**
     * Applies the mode to the local and the service playlist, updates the indicator, saves the
     * mode and toasts a non-empty message. In shuffle, the service playlist copies the local
     * shuffled order so both agree. It shuffles on its own only when no local list exists or the
     * copy fails.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist playlist = null;
            if (mService != null) {
                playlist = mService.getPlaylist();
                if (playlist != null) {
                    playlist.setPlaylistMode(playlistMode);

                    if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                        if (mPlaylist == null || !playlist.copySequence(mPlaylist)) {
                            playlist.shuffleSequence();
                        }
                    }
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist playlist = null;
            if (mService != null) {
                playlist = mService.getPlaylist();
                if (playlist != null) {
                    playlist.setPlaylistMode(playlistMode);
                }
            }
            savePlaylistModeToPrefs(playlistMode);
            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist before saving it, so playback follows at
     * once. A null or empty message, as passed by the options menu, suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);

        if (message != null && message.length() > 0) {
            statusToast(message);
        }
    }

    /**
     * Final tints: ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the
     * enabled colour. OFF shows the plain icon in the disabled colour.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mediaControlsColorDisabled;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mediaControlsColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = mediaControlsColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the enabled colour. SEQUENTIAL
     * resets the icon and dims it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mediaControlsColorDisabled;
                    break;
                case SHUFFLE:
                    color = mediaControlsColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means reading the text colour from the toolbar theme; if that theme attribute is missing,
     * the previous colour stays. The disabled shade is derived from the chosen colour. Shuffle and
     * repeat get the disabled shade, and the other controls and counters get the enabled one.
     */
    private void setMediaControlColors(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, resourceId));
                mediaControlsColor = color;
            }
        } else {
            mediaControlsColor = color;
        }

        mediaControlsColorDisabled = mediaControlsColor;
        int resourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(
                    ThemeUtils.getThemedContext(this, resourceId), mediaControlsColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mediaControlsColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(mediaControlsColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * -1 is ignored, leaving the strip's current background. The colour is also kept in
     * mediaControlsBackgroundColor.
     */
    private void setMediaControlsBackgroundColor(int backgroundColor) {
        if (backgroundColor != -1) {
            mediaControlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Stores the type and position first, because the answer may arrive later in
     * onRequestPermissionsResult. If the permission is already granted, setAsRingtone runs at
     * once. Otherwise the method shows a rationale dialog when the platform asks for one, or
     * requests the permission directly.
     */
    private void requestWriteExternalStoragePermission(int permissionRequestType, int position) {
        mPermissionRequestType = permissionRequestType;
        mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Only OK proceeds to the system request. Cancel, any other button and
                            // back-cancelling all clear the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio44596.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                mPermissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through.
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled.
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        mPermissionRequestType);
            }
        } else {
            // Already have the permission.
            switch (mPermissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canModifySystemSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK opens the system write-settings screen for this package. onActivityResult then rechecks
     * the grant and, if it was given, continues into the storage permission step with the saved
     * type and position.
     */
    private void askToModifySystemSettings(int permissionRequestType, int position) {
        mPermissionRequestType = permissionRequestType;
        mPermissionRequestPosition = position;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled.
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id to tell OK from
     * Cancel.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            // The grant is checked directly rather than read from resultCode. The pending request
            // continues only when both saved values are set.
            if (canModifySystemSettings()) {
                // Write-settings access granted; continue with the pending request.
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType,
                            mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Records the text even if the title view cannot be found yet, so it can still be saved and
     * replayed. The view is found again on demand because onStop and playTrack clear mTitle.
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

    private void setTimeCurrent(String timeCurrentText) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeCurrentText);
        }
    }

    private void setTimeTotal(String timeTotalText) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(timeTotalText);
        }
    }

    /**
     * Aligns a newly loaded playlist with the service. If the service holds a playlist with the
     * same ids but different content, the local current track is moved to what the service plays.
     * A service playlist with other ids ends the method without handing anything over.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (!servicePlaylist.hasSameIds(playlist)) {
                        return;
                    }
                    // Get current track.
                    int trackIndex = servicePlaylist.getCurrentTrack();
                    // The service's own index is trusted only when its item has the same file as
                    // what is playing. Otherwise the playing item is searched for in the new list,
                    // by item and then by file. Example: service index 3 while the playing file
                    // sits at 5 locally gives 5.
                    if (trackIndex == -1 ||
                            !AudioItem.haveSameFile(
                                servicePlaylist.getItem(trackIndex),
                                mService.getCurrentItem())) {
                        AudioItem audioItem = mService.getCurrentItem();
                        trackIndex = (audioItem != null) ? playlist.find(audioItem) : -1;
                        if (trackIndex == -1 && audioItem != null) {
                            // Try by file.
                            trackIndex = playlist.findByFile(audioItem.getFile());
                        }
                    }

                    // -1 from both searches leaves the local current track unchanged.
                    if (playlist.isValidTrack(trackIndex)) {
                        playlist.setCurrentTrack(trackIndex);
                    }
                }
                // Copying the player state lets the rows and the context menu show play, pause or
                // stop correctly.
                playlist.setPlayerState(mService.getState());
            }
            // Also reached when the service has no playlist yet, so the new list is installed
            // there as well.
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The START action and the player type extra
     * travel with the bind intent.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app08.audio.action.START", null,
                                this, AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds even when only a bind is pending, so a connection still in flight is released.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * If already bound, it only re-points the cache at the current map file and merges the old
     * one; a bind in progress is left alone. Otherwise it starts the service so it outlives the
     * binding, then binds.
     */
    private void bindToAudioCache() {
        if (mBoundToCache || mBindingToCache) {
            if (mBoundToCache && mAudioCacheService != null) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
            return;
        }

        mBindingToCache = true;
        Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
        startService(intent);
        bindService(intent, mAudioCacheConnection,
                Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    /**
     * Only a completed binding is released; while a bind is still pending, mBindingToCache stays
     * set.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        // Runs on each connection. It updates the seek bar, restarts the blink for a paused track,
        // then reconciles the playlists. An empty service takes this activity's playlist. A
        // service already holding the same playlist id wins: its instance becomes mPlaylist and
        // the adapter's data, so both share one object.
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;

            attachSeekBar();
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

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Synchronize service with activity.
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else {
                    // Use playlist that is already in service.
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        if (isInPodcastMode()) {
                            PodcastAdapter adapter
                                = (PodcastAdapter) mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);

                            }
                        } else {
                            AudioAdapter adapter
                                = (AudioAdapter) mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // Cache statuses are rechecked only in podcast mode, now that the service state is
                // known.
                if (isInPodcastMode()) {
                   refreshAudioCache();
                }

                // A pending AutoPlayTrack starts only when the service is stopped, or paused on
                // another playlist, so returning to a screen that is already playing does not
                // restart the track. The request is used up either way.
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

            // Indicators are set here because getRepeatMode and getPlaylistMode can fall back to
            // the service.
            initializeIndicators();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only mBound is cleared. mService keeps its last reference until onDestroy.
            mBound = false;
        }
    };

    /**
     * When the service plays this playlist, fills the bar, counters and title from it and starts
     * the once-a-second updater while playing. Otherwise it resets everything to the idle state
     * with the no_track title and stops the blink.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);

                if (mService.isAlive()) {
                    mSeekBar.setMax(mService.getDuration());

                    // The service's text replaces the title only when no view or text is held yet,
                    // or when the no_track placeholder is shown, so an error message stays
                    // visible.
                    if (mTitle == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    String ts;
                    int ms = mService.getCurrentPosition();
                    // Example: -1 from the service sets progress 0 and shows
                    // INITIAL_COUNTER_STRING. Any other value moves the thumb to that millisecond
                    // position.
                    if (ms != -1) {
                        mSeekBar.setProgress(ms);
                        ts = formatCounterString(ms);
                    } else {
                        mSeekBar.setProgress(0);
                        ts = INITIAL_COUNTER_STRING;
                    }
                    setTimeCurrent(ts);

                    ms = mService.getDuration();
                    ts = (ms != -1) ? formatCounterString(ms) : INITIAL_COUNTER_STRING;
                    setTimeTotal(ts);

                    if (mService.isPlaying()) {
                        // The updater is posted on the seek bar, so it only runs while that view
                        // is attached.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    // Only user drags seek the service, and only while it plays this playlist. The
                    // counter still follows the drag otherwise. The updater's own setProgress
                    // calls arrive with fromUser false and are ignored.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }
                            setTimeCurrent(formatCounterString(progress));
                        }
                    }
                });

                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                // No track playing.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                // Set any context menu playing icon correctly.
                RecyclerView.Adapter adapter
                    = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Radio-mode counterpart of attachSeekBar. It updates only the elapsed counter, title and play
     * or pause buttons, posting the updater on the counter view.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null && isSamePlaylist()) {
                if (mService.isAlive()) {
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int ms = mService.getCurrentPosition();
                    String ts = (ms != -1) ? formatCounterString(ms) : INITIAL_COUNTER_STRING;
                    setTimeCurrent(ts);

                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    }
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Guard used before service commands and UI updates. It is true only when both the service and
     * the local playlist exist and their ids match.
     */
    private boolean isSamePlaylist() {
        if (mService != null) {
            if (mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reschedules itself every second only while the service reports playing, so a pause or stop
     * ends the loop at the next tick. Without a seek bar only radio mode keeps ticking, through
     * the counter view.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int ms = mService.getCurrentPosition();
                    if (ms != -1) {
                        mSeekBar.setProgress(ms);
                        setTimeCurrent(formatCounterString(ms));
                    } else {
                        mSeekBar.setProgress(ms);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int ms = mService.getCurrentPosition();
                    if (ms != -1) {
                        setTimeCurrent(formatCounterString(ms));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * All counters go through MathUtils, so every time string shares one format.
     */
    private static String formatCounterString(int milliseconds) {
        return MathUtils.formatCounterStringFromMillisecs(milliseconds);
    }

    /**
     * Builds a PLAY intent that carries enough for the service to rebuild the playlist itself: its
     * id, the manager prefix and a PendingIntent for the manager's load action, along with the
     * track index and an optional title. Each call draws a fresh request code, so earlier pending
     * load intents are not reused.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType,
            int trackIndex, String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44596_PlaylistManager.getPlaylistManagerPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }
        Intent loadIntent
            = Audio44596_PlaylistManager.getLoadIntent(context, "Audio44596_playlist.json", 0L);
        if (loadIntent != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
        }
        return intent;
    }

    /**
     * Wraps that intent so it can be delivered later, as the cache service does after a
     * download-and-play request.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
            int trackIndex, String title, int requestCode, int flags) {
        Intent serviceIntent
            = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (serviceIntent != null) {
            return PendingIntent.getService(context, requestCode, serviceIntent, flags);
        }
        return null;
    }

    /**
     * Moves the playlist cursor, hands the playlist and settings to the service, and starts a PLAY
     * intent with the index. If the adapter has no item at that index, or the service is not
     * connected, only the cursor moves.
     */
    private void playTrack(int playIndex) {
        // Start playing this track.
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(playIndex);
        }

        AudioItem audioItem = null;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(playIndex);
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(playIndex);
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null,
                        this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", playIndex);
            if (isInPodcastMode()) {
                // Resumes from the cache's stored seek position when one is recorded; negative
                // values mean none.
                AudioCacheService audioCacheService = mAudioCacheService;
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getSeek(audioItem.getFile());
                    if (seekTo >= 0) {
                        intent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                    }
                }
            }
            startService(intent);

            // Force setStatusText.
            mTitle = null;

            // Before the first connection, it binds with the same intent so the connection
            // callback calls attachSeekBar. Otherwise it refreshes the controls now.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        // Points the cache at its current map file and merges the old one. In podcast mode it then
        // enables cache use on a service that plays this playlist, gives the adapter the cache and
        // rechecks statuses.
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null &&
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

        // Clears the bound flag and detaches the cache from the podcast adapter so rows stop
        // reading it.
        public void onServiceDisconnected(ComponentName arg0) {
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

    /**
     * Reuses one Toast, so quick mode changes replace the previous text instead of queueing more
     * toasts.
     */
    private void statusToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Resets the bar to 0 and the counter to its initial text. The bar is found again if onStop
     * dropped it.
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
     * Asks the manager to load the saved playlist file, passing the age limit as an extra. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app08.Audio44596.PlaylistManager.action.LOAD", null,
                            this, Audio44596_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44596_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with the current modes and starts an EXPAND job over the
     * resource arrays, asking it to save afterwards. PLAYLIST_EXPANDED then delivers the filled
     * list, and the refresh spinner runs until that broadcast or an expand error.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app08.Audio44596.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Audio44596_PlaylistManager.class);

        Playlist expandablePlaylist
            = new Playlist.Builder(this)
                    .setFolder("Audio44596/playlist_360840_57219_44596")
                    .setPlaybackMode(getPlaybackMode())
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getActivityClassNameForPlaylist())
                    .build();
        // If no playlist is built, the list is rebuilt as it stands and a toast reports that
        // expanding failed.
        if (expandablePlaylist != null) {
            Audio44596_PlaylistManager.setPlaylist(expandablePlaylist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44596_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44596_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44596_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44596_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44596_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                .show();
            initializeList();
        }
    }

    /**
     * The playlist travels through a static slot on the manager. It is set before the intent is
     * sent, so the service finds it when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44596.PlaylistManager.action.SAVE", null,
                            this, Audio44596_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44596_playlist.json");
        Audio44596_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Listens for the ringtone service's set and error actions; the receiver takes no action on
     * either.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter(
                        "org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            intentFilter
                .addAction("org.velreria.app08.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();

            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mSetRingtoneReceiver, intentFilter);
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
     * Covers all five manager outcomes, and PlaylistManagerReceiver handles each one.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter(
                        "org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                .addAction("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                .addAction("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                .addAction("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                .addAction("org.velreria.app08.Audio44596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mPlaylistManagerReceiver, intentFilter);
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
     * The service's state, now-playing text, position, track and error broadcasts drive the
     * playback UI between polls.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                .addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            intentFilter
                .addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioServiceReceiver, intentFilter);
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
     * Filter for the cache service's download, status, delete, load, cancel and error broadcasts,
     * handled by AudioCacheServiceReceiver.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        mAudioCacheServiceReceiver, intentFilter);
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
     * Ignores every broadcast unless the service plays this playlist, so another screen's playback
     * does not change these controls. STATE_CHANGED sets buttons, blink and counters, then rebinds
     * every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                    = intent.getStringExtra("org.velreria.app08.extra.STATE");
                int playerType
                    = intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state name is missing or unknown, so the service
                // must always send a State constant name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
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
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // A stop clears a real title but keeps the no_track placeholder.
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        // Paused starts the blink; Preparing, Playing and Stopped all stop it.
                        startTimeBlink();
                        break;
                    case Playing:
                        // Playing reattaches the seek bar, which also restarts the one-second
                        // updater.
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }

                // Set any context menu playing icon correctly.
                RecyclerView.Adapter adapter
                    = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int position
                        = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                } else if (isInRadioMode()) {
                    int position
                        = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(position));
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String text
                        = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. Text that arrives while the service is
                    // stopped blanks the title, unless the placeholder is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (mService != null &&
                            mService.getState() == AudioService.State.Stopped &&
                            mStatusText != null &&
                            !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setStatusText(text);
                }
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message
                    = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Acts only in podcast mode. Status changes rebind rows, deleting a listed file shows a toast,
     * and loading either map file rechecks statuses and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE"
                                .equals(action)) {
                    String fromUri
                        = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                        mPlaylist.findByFile(fromUri);
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri
                        = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                        int index = mPlaylist.findByFile(fromUri);
                        if (index != -1) {
                            Toast.makeText(Audio44596.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename
                        = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    if (filename != null &&
                            (filename.equals(CACHE_FILENAME) ||
                                filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // Nothing to do.
                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    String message
                        = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Audio44596.this, message, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the current repeat and shuffle
     * modes, sync it with the service and rebuild the list. hasSameIds is computed before
     * mPlaylist is replaced, so it tells whether the service held the old list or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Example: no service gives false; a service without a playlist gives true;
                // otherwise comparing the service playlist's ids with the old list decides.
                boolean hasSameIds = (mService == null) ? false :
                    (mService.getPlaylist() == null) ? true :
                    mService.getPlaylist().hasSameIds(mPlaylist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44596_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // A loaded playlist is immediately handed back to the manager for saving.
                    savePlaylist();

                    if (hasSameIds) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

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

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist is delivered, a fresh expand starts and shows the
                // spinner.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean hasSameIds =
                    (mService == null) ? false :
                    (mService.getPlaylist() == null) ? true :
                    mService.getPlaylist().hasSameIds(mPlaylist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio44596_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    mPlaylist = expandedPlaylist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (hasSameIds) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                // The spinner stops even when the manager delivers no playlist.
                stopProgress();
            } else if ("org.velreria.app08.Audio44596.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("org.velreria.app08.Audio44596.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr
                    = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);
                    // Of the error kinds, only an expand error stops the spinner; load and save
                    // errors change nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Expands the refresh item into its progress view when the item exists. Before the menu is
     * built, the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void startProgress() {
        mStartProgressWhenActionReady = true;
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        }
    }

    /**
     * Collapses the refresh item if it exists and drops any request still waiting for the menu.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Inflates the menu for the active mode, the audio list menu here since music mode is on. The
     * refresh item is kept only when mNeedRefreshAction is set, and mRefresh is cached for the
     * progress calls.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int resId
            = (isInMusicMode() ? R.menu.audio_list_options_menu :
                    (isInRadioMode() ? R.menu.radio_list_options_menu :
                        (isInPodcastMode() ? R.menu.podcast_list_options_menu :
                         R.menu.soundboard_list_options_menu)));
        inflater.inflate(resId, menu);

        if (bOptionsMenuShareEnabled) {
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

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens, so changes made through the indicators show up. In podcast mode it shows the
     * current-track entry only while the service plays this playlist.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                    int itemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                    menuItem = subMenu.findItem(itemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int itemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case OFF:
                            itemId = R.id.repeat_mode_off;
                            break;
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                    }
                    menuItem = subMenu.findItem(itemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int itemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case OFF:
                            itemId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                    }
                    menuItem = subMenu.findItem(itemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem menuItem = menu.findItem(R.id.goto_current_track);
            if (menuItem != null) {
                boolean enableItem = false;
                if (mPlaylist != null && mService != null) {
                    boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int playIndex = mPlaylist.getCurrentTrack();
                    if (hasSamePlaylist && playIndex != -1) {
                        enableItem = true;
                    }
                }
                menuItem.setVisible(enableItem);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only once a playlist exists. Shuffle entries call setPlaylistMode but
     * leave handled false, so they are also passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                Intent intent = createShareIntent();
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                if (mPlaylist == null || mService == null || !isInPodcastMode()) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The current track is offered only when the service plays this playlist and a
                    // track is set; the playlist is passed to the new screen through the manager's
                    // static slot.
                    boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int playIndex = mPlaylist.getCurrentTrack();
                    if ((!hasSamePlaylist || playIndex == -1)) {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent trackIntent = new Intent(this, Audio44596.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", playIndex);
                        Audio44596_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(trackIntent);
                    }
                }
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    handled = true;
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll position before the expand result replaces the list.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils
                    .trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44596", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;
            case R.id.stop:
                handled = true;
                // Stop goes to the service as an intent, whatever playlist it is playing.
                if (mService != null) {
                    intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
        }

        if (!handled) {
            // Let superclass handle it.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Formats "title (artist, album, date)", leaving out absent parts, adds the file for podcast
     * or isShoutcast items, and falls back to the bare file when there is no title. Example: title
     * "A" and album "B" with no artist or date give "A (B)", wrapped by listening_to.
     */
    private String getShareTextForItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                itemText = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasDate) {
                            if (isInPodcastMode()) {
                                Date date2 = DateHelper.parseDate(date);
                                itemText += ", " + DateUtils.formatDateTime(this, date2.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                itemText += ", " + date;
                            }
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasDate) {
                            if (isInPodcastMode()) {
                                Date date2 = DateHelper.parseDate(date);
                                itemText += ", " + DateUtils.formatDateTime(this, date2.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                itemText += ", " + date;
                            }
                        }
                    } else if (hasDate) {
                        if (isInPodcastMode()) {
                            Date date2 = DateHelper.parseDate(date);
                            itemText += DateUtils.formatDateTime(this, date2.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            itemText += date;
                        }
                    }
                    itemText += ")";
                }

                // The file is appended with a space only when text already precedes it.
                if (isInPodcastMode() || item.isShoutcast()) {
                    itemText += (itemText.length() > 0) ? " " : "";
                    itemText += item.getFile();
                }
            } else {
                String file = item.getFile();
                if (file != null && file.length() > 0) {
                    itemText = item.getFile();
                }
            }
        }

        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Prefers the service's now-playing text, with the file added for podcast or isShoutcast
     * items. It then tries the playlist's current item, and finally the activity title, so the
     * share text is never empty.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlaying = mService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem audioItem = mService.getCurrentItem();
            if (audioItem != null) {
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    shareText += (shareText.length() > 0) ? " " : "";
                    shareText += audioItem.getFile();
                }
            }
        } else {
            if (mPlaylist != null) {
                if (mPlaylist.getCurrentTrack() != -1) {
                    shareText = getShareTextForItem(mPlaylist.getCurrentItem());
                }
            }
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this,
                        mActivityIndex,
                        R.array.activity_000_titles));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Shares one row's item. It shows a toast and returns null when there is no playlist or no
     * item at the position.
     */
    private Intent createShareIntent(int position) {
        String shareText = "";
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                shareText = getShareTextForItem(audioItem);

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ActionBarUtils.getActivityTitleFromIndex(this,
                                mActivityIndex,
                                R.array.activity_000_titles));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                return shareIntent;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Each dialog is built once per id and reused by showDialog until removeDialog. The info
     * dialog keeps its view in mTrackInfoView so onPrepareDialog can refill it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater
                    = LayoutInflater.from(this);

                mTrackInfoView = inflater.inflate(R.layout.audio_track_info,  null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the info dialog clear mShowingTrackInfo, so
                                // it is not shown again after recreation.
                                mShowingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    mShowingTrackInfo = false;
                                }
                            })
                    .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the lookup and removes the dialog,
                                // so the next request builds it fresh.
                                if (mTrackInfoMetadataTask != null) {
                                    mTrackInfoMetadataTask.cancel(true);
                                    mTrackInfoMetadataTask = null;
                                    mGettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display. The info dialog shows each field, with its heading and divider,
     * only when it is non-empty. Preparing the progress dialog is what starts the lookup for
     * mGettingTrackInfo, so restoring that dialog after recreation starts a new lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title, so the title row is
                        // always filled.
                        titleText.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ?
                            mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);

                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);

                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // before layout, the restored offset could exceed the content
                                // height.
                                scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, mTrackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Starts or restarts the metadata lookup for the item recorded when the dialog was
            // requested.
            getTrackInfo(mGettingTrackInfo);
            break;
        }
    }

    /**
     * Null URLs and the one URL recorded as failing are refused; every other URL may be tried.
     */
    private boolean canTry7Html(String url) {
        return url != null && !url.equals(mLastBad7Html);
    }

    /**
     * With real stream data, the title gets the current song after a blank line, and the stream
     * section lists status, listeners, peak, maximum and bitrate on separate lines. With null or
     * the empty item, only the item's title is used and the stream section is empty. Artist, album
     * and year are always cleared.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String shoutcastText;
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            String lineSeparator = System.getProperty("line.separator");
            mTrackInfoTitle = sevenData.getSongTitle().length() > 0
                ? audioItem.getTitle() + lineSeparator + lineSeparator + sevenData.getSongTitle()
                : audioItem.getTitle();
            shoutcastText = new StringBuilder()
                .append(getString(sevenData.getStreamStatus() != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(sevenData.getCurrentListeners()),
                        Integer.valueOf(sevenData.getUniqueListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(sevenData.getPeakListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(sevenData.getMaxListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(sevenData.getBitrate())))
                .toString();
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * Chooses a lookup by item kind. isShoutcast items use SevenTask unless their URL already
     * failed, assets are opened from the playlist folder, and other files use MediaMetadataTask.
     * Success paths remove the progress dialog and show the info dialog.
     */
    private void getTrackInfo(AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile()))
                {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        public void onCompleted(SevenData sd) {
                            showShoutcastTrackInfo(audioItem, sd);
                        }

                        // Only the two spec errors mark the URL; any other status code leaves it
                        // open to another try.
                        public void onError(String url, int statusCode) {
                            // Was something wrong with the 7.html?
                            switch (statusCode) {
                                case SevenTask.ERROR_NO_SEVEN_HTML:
                                    // Fall through.
                                case SevenTask.ERROR_BAD_SPEC:
                                    mLastBad7Html = url;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    SevenTask task = new SevenTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(new String[] {audioItem.getFile()});
                }
                else
                {
                    // A URL marked as failed skips the network and shows the item's own data
                    // straight away.
                    SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            }
            else
            {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener
                        = new MediaMetadataTaskCompletedListener() {
                            // Missing metadata still opens the dialog, with artist, album and year
                            // empty and therefore hidden.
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
                                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE,
                                        "Show Track Info", "MediaMetadata", null);
                            }
                        };

                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;

                    try {
                        String fileName = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        // Example: folder "Audio44596/playlist_360840_57219_44596" and file
                        // "song.mp3" give "Audio44596/playlist_360840_57219_44596/song.mp3". A
                        // null or empty folder leaves the bare file name.
                        String assetPath = (folder == null  || "".equals(folder))
                            ? fileName : folder + "/" + fileName;
                        AssetFileDescriptor assetFileDescriptor
                            = getAssets().openFd(assetPath);
                        task
                          .execute(new AssetFileDescriptor[] {assetFileDescriptor});
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            mHandler.post(
                                    new Runnable() {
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
                                            AnalyticsUtils.trackAndromoEvent(
                                                    ACTIVITY_TYPE,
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
                    task
                        .execute(new String[] {audioItem.getFile()});
                }
            }
        }
        else
        {
            // A null item removes the spinner and shows a toast on the main thread, then records
            // the error for analytics.
            if (mHandler != null)
            {
                mHandler.post(
                        new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Audio44596.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    );
            }
            AnalyticsUtils.trackAndromoEvent(
                    ACTIVITY_TYPE,
                    "Show Track Info",
                    "Error (AudioItem null)",
                    null);
        }
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the main-thread
     * handler, so it can be called from any thread.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            setTrackInfoFromSevenData(audioItem, sevenData);
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            // The analytics label is worked out after the lookup, so a URL that
                            // just failed reports as invalid.
                            AnalyticsUtils.trackAndromoEvent(
                                    ACTIVITY_TYPE,
                                    "Show Track Info",
                                    (canTry7Html(audioItem.getFile())
                                        ? "Valid 7.html"
                                        : "Invalid 7.html"),
                                    null);
                        }
                    });
        }
    }

    /**
     * Entries carry the track position as item id and the action as group id; item id -1 goes to
     * the superclass. Cases that break instead of returning still report the item as handled,
     * through the final return true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = (int) item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case ID_CONTEXT_MENU_RINGTONE:
            if (bContextRingtoneEnabled) {
                // Write-settings access is obtained first when it is missing. The storage
                // permission follows, and setAsRingtone runs only once both are granted.
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                } else {
                    askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                }
                return true;
            }
            break;
        case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
            if (bContextNotificationSoundEnabled) {
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                } else {
                    askToModifySystemSettings(
                            REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                }
                return true;
            }
            break;
        case ID_CONTEXT_MENU_ALARM_SOUND:
            if (bContextAlarmSoundEnabled) {
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(
                            REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                } else {
                    askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                }
                return true;
            }
            break;
        case ID_CONTEXT_MENU_SHARE:
            if (bContextShareEnabled) {
                Intent shareIntent = createShareIntent(itemId);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case ID_CONTEXT_MENU_TRACK_INFO:
            // Opening the progress dialog is what starts the lookup, through onPrepareDialog.
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    boolean needsDownload = audioItem.getTrackType().isShoutcast();
                    mGettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Only streaming items that are not isShoutcast qualify. The cache gets a PendingIntent
        // that plays this track after the download: through the bound service directly, or
        // otherwise through a DOWNLOAD intent carrying the autoplay extras.
        case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null && audioItem.isStreaming()
                      && !audioItem.getTrackType().isShoutcast()) {
                    int requestCode = RequestCode.getNext();
                    PendingIntent playPendingIntent = getPendingLoadAndPlayIntent(this,
                        mPlaylist,
                        mPlayerType,
                        itemId,
                        audioItem
                            .getTitle(), requestCode,
                            0);
                    if (playPendingIntent != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(
                                    audioItem.getFile(),
                                    false,
                                    true,
                                    playPendingIntent);
                        } else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44596", null);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case ID_CONTEXT_MENU_DOWNLOAD:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null && audioItem.isStreaming()
                        && !audioItem.getTrackType().isShoutcast()) {
                    // The bound cache is called directly; otherwise a DOWNLOAD intent with
                    // autoplay off starts the service.
                    if (mAudioCacheService != null) {
                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                    } else {
                        Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                        intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (mPlaylist != null && mAudioCacheService != null) {
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    mAudioCacheService.cancelDownload(audioItem.getFile());
                    return true;
                }
            }
            break;
        case ID_CONTEXT_MENU_PLAY:
            // Fall through.
        case ID_CONTEXT_MENU_STREAM:
            playTrack(itemId);

            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44596", null);
            return true;
        case ID_CONTEXT_MENU_PAUSE:
            // Pause and stop reach the service only when this row is its current track on this
            // playlist.
            if (mService != null && mPlaylist != null &&
                    mPlaylist.hasSameIds(mService.getPlaylist()) &&
                    mPlaylist.isCurrentTrack(itemId)) {
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(isInPodcastMode());
                Intent intent = new Intent(mService.getPauseAction(), null,
                        this, mService.getClass());
                startService(intent);
                return true;
            }
            break;
        case ID_CONTEXT_MENU_STOP:
            if (mService != null && mPlaylist != null &&
                    mPlaylist.hasSameIds(mService.getPlaylist()) &&
                    mPlaylist.isCurrentTrack(itemId)) {
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(isInPodcastMode());
                Intent intent = new Intent(mService.getStopAction(), null,
                        this, mService.getClass());
                startService(intent);
                return true;
            }
            break;
        // For the track playing here, the service seeks to 0. For any row, the cache's stored
        // resume point is reset when the cache is bound, so the next play starts from the
        // beginning.
        case ID_CONTEXT_MENU_REWIND:
            if (mService != null && mPlaylist != null) {
                boolean rewound = false;

                if (mPlaylist.hasSameIds(mService.getPlaylist()) &&
                        mPlaylist.isCurrentTrack(itemId)) {
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    mService.seekTo(0);

                    if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(itemId), 0);
                    }

                    rewound = true;
                } else {
                    if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(itemId), 0);
                        rewound = true;
                    }
                }

                // true is returned only after the rows are redrawn; otherwise the case falls
                // through to the final return.
                if (rewound) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case ID_CONTEXT_MENU_DELETE:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    // The bound cache deletes directly; otherwise a DELETE intent reaches the
                    // cache service.
                    if (mAudioCacheService != null) {
                        mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        return true;
                    }
                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                    startService(intent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Uses the activity-private preferences. When no row is fully visible, the layout manager
     * returns -1, which is stored as 0. The player state and current track are stored along with
     * it.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls to the stored index, 0 when none has been saved yet.
     */
    private void setListPositionFromPrefs() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, so view holders
     * survive reloads. It then restores the scroll position and, once both playlist and service
     * exist, serves a pending autoplay under the same rule as the connection callback.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView
                    .setAdapter(
                            new PodcastAdapter(
                                    this,
                                    this,
                                    this,
                                    mPlaylist,
                                    mAudioCacheService,
                                    R.layout.audio_list_row_audio44596));
            } else {
                mRecyclerView
                    .setAdapter(new AudioAdapter(
                                this, this, this, mPlaylist,
                                R.layout.audio_list_row_audio44596));
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter
                    = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }
                }
            } else {
                AudioAdapter adapter
                    = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
        }

        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean hasSamePlaylist =
                    mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() ||
                        (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                boolean hasSamePlaylist =
                    mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() ||
                        (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method ends here, leaving mAutoplayFirstTrack as it
                // is.
                return;
            }
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * Draws both indicators from the current modes, which may fall back to the playlist or the
     * service.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Play sends the current track index, or 0 without a playlist. Prev and next go through the
     * service only when it plays this playlist; otherwise they just move the local cursor and
     * redraw the rows.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (mService != null) {
                        // Handing over the playlist first lets Play take over a service that was
                        // playing another list.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        Intent intent = new Intent(mService.getPlayAction(), null, this,
                                mService.getClass());
                        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX",
                                mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                        startService(intent);

                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils
                            .trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44596", null);
                    }
                    break;
                case R.id.pause:
                    if (mService != null) {
                        Intent intent = new Intent(mService.getPauseAction(), null, this,
                                mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (mService != null) {
                        Intent intent = new Intent(mService.getStopAction(), null, this,
                                mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getRewindAction(), null, this,
                                mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.goToPreviousTrack();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isSamePlaylist()) {
                        Intent intent = new Intent(mService.getSkipAction(), null, this,
                                mService.getClass());
                        startService(intent);
                    } else {
                        if (mPlaylist != null) {
                            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    cycleRepeatMode();
                    break;
            }
        }
    }

    /**
     * Builds one row's long-press menu. It adds track info in audio mode, then either cache and
     * playback entries in podcast mode or ringtone, notification, alarm and share entries. An
     * invalid position gives an empty menu.
     */
    public void createContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO , position, 0,
                        R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {
                AudioCacheService audioCacheService = mAudioCacheService;
                if (audioCacheService != null) {
                
                    // A streaming item that is not isShoutcast and not yet cached gets download,
                    // cancel and stream entries according to its cache status.
                    if (audioItem != null
                            && audioItem.isStreaming()
                            && !audioItem.isShoutcast()
                            && !audioCacheService.isCached(audioItem.getFile()))
                    {
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            CacheItem.Status status = audioCacheService.getStatus(audioItem.getFile());
                            if (status != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                        position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        boolean hasSamePlaylist
                            = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean mayBeCurrentTrack = mPlaylist.isCurrentTrack(position);
                        boolean isCurrentTrack
                            = hasSamePlaylist && mayBeCurrentTrack;

                        // Pause, stop and rewind appear only for the row the service plays on this
                        // playlist. Rewind on other rows depends on a stored resume point.
                        if (isCurrentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);

                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean hasSamePlaylist =
                            (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
                        boolean mayBeCurrentTrack = mPlaylist.isCurrentTrack(position);
                        boolean isCurrentTrack
                            = hasSamePlaylist && mayBeCurrentTrack;
                        AudioService.State playerState = mPlaylist.getPlayerState();
                        // Play is offered unless this row is the track currently playing here.
                        if (!isCurrentTrack || playerState != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (playerState == AudioService.State.Playing
                                    || playerState == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }

                        // Delete is offered only for files the cache holds.
                        if (audioItem != null && audioCacheService.isCached(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            } else {
                // The ringtone entry also requires a phone, matching the refusal in setAsRingtone.
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Refuses while the item is queued, downloading, downloaded or playing, and when the cache is
     * not bound. Any other status allows a download.
     */
    private boolean canDownload(String fromUri)
    {
        AudioCacheService audioCacheService = mAudioCacheService;
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED
            || status == CacheItem.Status.DOWNLOADING
            || status == CacheItem.Status.DOWNLOADED
            || status == CacheItem.Status.PLAYING)
        {
            return false;
        }
        return true;
    }

    /**
     * True only for an item being downloaded right now; a queued item gives false.
     */
    private boolean isDownloading(String fromUri)
    {
        AudioCacheService audioCacheService = mAudioCacheService;
        if (audioCacheService == null)
        {
            return false;
        }

        return audioCacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloadingOrQueued(String fromUri)
    {
        AudioCacheService audioCacheService = mAudioCacheService;
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED
            || status == CacheItem.Status.DOWNLOADING)
        {
            return true;
        }
        return false;
    }

    /**
     * Refuses while the item is streaming, downloading, downloaded or playing, and when the cache
     * is not bound.
     */
    private boolean canStream(String fromUri)
    {
        AudioCacheService audioCacheService = mAudioCacheService;
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.Status.STREAMING
            || status == CacheItem.Status.DOWNLOADING
            || status == CacheItem.Status.DOWNLOADED
            || status == CacheItem.Status.PLAYING)
        {
            return false;
        }
        return true;
    }

    /**
     * Checks storage, playlist, item and type in turn, each failure with its own toast.
     * isShoutcast items are refused, and a true ringtone needs a phone. SetRingtoneService
     * receives the item, its folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem
                    = (mPlaylist.isValidTrack(position)) ? mPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeAsString(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Shows exactly one of play and pause: pause only while playing this playlist. The buttons are
     * found again on demand if not yet held.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
      boolean showPause = (isPlaying && isSamePlaylist());
      if (mPlayButton == null) {
          mPlayButton = (ImageButton) findViewById(R.id.play);
      }
      if (mPlayButton != null) {
          if (showPause) {
              mPlayButton.setVisibility(View.GONE);
          } else {
              mPlayButton.setVisibility(View.VISIBLE);
          }
      }

      if (mPauseButton == null) {
          mPauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (mPauseButton != null) {
          if (showPause) {
              mPauseButton.setVisibility(View.VISIBLE);
          } else {
              mPauseButton.setVisibility(View.GONE);
          }
      }
    }

    /**
     * In audio mode it inflates the music controls into the stub, then sets this activity as click
     * listener on every control button, skipping any missing view.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated layout keeps its own root id.
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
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
        ImageButton pbutton = (ImageButton) findViewById(R.id.prev);
        if (pbutton != null) {
            pbutton.setOnClickListener(this);
        }
        pbutton = (ImageButton) findViewById(R.id.next);
        if (pbutton != null) {
            pbutton.setOnClickListener(this);
        }
        pbutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (pbutton != null) {
            pbutton.setOnClickListener(this);
        }
        pbutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (pbutton != null) {
            pbutton.setOnClickListener(this);
        }
    }

    /**
     * Starts the blink even before the counter view is known; ticks do nothing until then.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        } 
    }

    /**
     * Stops only when the counter view exists, and leaves the counter visible so the blink cannot
     * end on a hidden state.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache or with a null or empty name; otherwise it checks that the cache
     * service's path for the name exists on disk.
     */
    private boolean cacheFileExists(String filenameFromUri) {
        boolean exists = false;
        AudioCacheService audioCacheService = mAudioCacheService;
        if (audioCacheService != null &&
                filenameFromUri != null && filenameFromUri.length() > 0) {
            String cacheFilePath = audioCacheService.getCacheFilePath(filenameFromUri);
            File file = new File(cacheFilePath);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Starts a new background check on every call. onStop cancels only the latest one stored in
     * the field.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute(new Void[0]);
        }
    }

    /**
     * In podcast mode it opens this screen for the episode after a possible interstitial, passing
     * the playlist through the manager's static slot. Otherwise it plays the row directly.
     * Negative positions are ignored.
     */
    public void itemClicked(int position)
    {
        if (position >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, Audio44596.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);
                Audio44596_PlaylistManager.setPlaylist(mPlaylist);

                // Show ad, if needed.
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            } else {
                playTrack(position);

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils
                    .trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44596", null);
            }
        }
    }

    /**
     * Checks the cache records against the files on storage for every playlist item, off the main
     * thread, and redraws the rows afterwards if anything changed.
     */
    class RefreshAudioCacheTask
        extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        protected Boolean doInBackground(Void... voids) {
            boolean cacheChanged = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                boolean canRead = FileUtils.isExternalStorageReadable();
                boolean canWrite = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean playlistIsCurrent = mPlaylist.hasSameIds(mService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent
                        ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int trackCount = mPlaylist.size();

                    // Checks isCancelled before each item, so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.getFile();
                            boolean isCurrentItem = audioItem.hasSameFileAs(currentItem);
                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem
                                    = mAudioCacheService.get(fromUri);
                                // A cached record whose file has vanished is unmarked. A
                                // DOWNLOADED record is marked cached when its file exists, and
                                // reset to NONE when it does not.
                                if (cacheItem.isCached()) {
                                    boolean exists
                                        = canRead && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.getStatus();
                                    if (status
                                        == CacheItem.Status.DOWNLOADED) {
                                        boolean exists
                                            = canRead && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(fromUri, true);
                                        } else {
                                            mAudioCacheService.setStatus(fromUri,
                                                CacheItem.Status.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.getStatus();

                                // Start queued downloads if possible.
                                if (canWrite && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(
                                                audioItem.getFile(),
                                                false,
                                                false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                      || status == CacheItem.Status.STREAMING) {
                                    // PLAYING or STREAMING on any item other than the one the
                                    // service plays here is out of date and becomes STOPPED.
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        mAudioCacheService.setStatus(fromUri,
                                                CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            if (playlistIsCurrent && isCurrentItem) {
                                // Make sure current status is correct, in case it got
                                // updated before we finished doing all the above.
                                CacheItem.Status status
                                    = mService.isPlaying()
                                        ? mService.isRemoteDataSource()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING
                                        : mService.isPaused()
                                            ? CacheItem.Status.PAUSED
                                            : null;

                                // Example: playing from a remote source gives STREAMING, playing
                                // from a local file gives PLAYING, and paused gives PAUSED.
                                // Stopped gives null, which leaves the stored status alone.
                                if (status != null) {
                                    mAudioCacheService.setStatus(fromUri, status);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. continue skips the changed flag
                    // when a record already matched the disk.
                    int trackCount = mPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.getFile();
                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem
                                    = mAudioCacheService.get(fromUri);
                                if (cacheItem.isCached()) {
                                    boolean exists
                                        = canRead && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                        boolean exists
                                            = canRead && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(fromUri, true);
                                        } else {
                                            mAudioCacheService.setStatus(fromUri,
                                                CacheItem.Status.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (mPlaylist != null) {
                    AudioCacheService audioCacheService
                        = mAudioCacheService;
                }
            }
            return new Boolean(cacheChanged);
        }
 
        protected void onCancelled() {
        }

        /**
         * A cancelled task does not touch the adapter. Rows are redrawn only when the scan changed
         * a record.
         */
        protected void onPostExecute(Boolean changedObj) {
            if (!isCancelled() && changedObj.booleanValue()) {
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
