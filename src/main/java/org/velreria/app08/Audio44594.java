/*
 * Shows a playlist in a RecyclerView and controls playback through a bound AudioService; podcast
 * paths also use AudioCacheService for downloads and resume positions. onCreate either builds the
 * Playlist straight from resource arrays or asks Audio44594_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver installs the result, syncs it with the service and fills the list.
 * onStart binds the service and registers local broadcast receivers whose state, position and text
 * broadcasts drive the seek bar, time labels and play/pause buttons; onStop saves, unbinds and
 * unregisters. The mode predicates return fixed values, which decide the branch every mode check
 * takes.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.List;

/**
 * Implements the click and context-menu callbacks of both adapter types, so whichever adapter
 * initializeList installs reports taps to itemClicked and long-presses to createContextMenu.
 */
public class Audio44594 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {
    private static final String TAG = "AudioActivity";
    private static final String ACTIVITY_TYPE = "Audio";

    @SuppressWarnings("unused")
    private static final String PLAYLIST = "PLAYLIST";

    /**
     * Ids of the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start
     * the metadata fetch, and the fetch's completion replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes that double as the pending request type, so
     * requestWriteExternalStoragePermission and onRequestPermissionsResult can map each back to a
     * RingtoneManager type. SYSTEM_SETTINGS_WRITE_REQUEST is kept distinct so onActivityResult can
     * recognise the return from the write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Context menu actions travel as the menu item's group id while the item id carries the list
     * position; onContextItemSelected switches on the group and reads the row back from the item
     * id.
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

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Player type sent to the service with every bind and play intent and set on it before
     * playback; fixed at 0 here.
     */
    private static final int mPlayerType = 0;

    /**
     * Static, so it is shared by every instance of the activity; createContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Name of the cache map file in use. On each cache bind the service is pointed at it and the
     * entries of OLD_CACHE_FILENAME are merged in; a LOADED broadcast naming either file triggers
     * a cache refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44594_cache.dat";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is the maximum age handed to
     * the playlist manager on normal loads; onCreate passes 0 instead while track info is being
     * shown or restored.
     */
    static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Text put in both time labels whenever there is no position or duration to show, including
     * after a stop.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Static checker shared by all instances; isParentReachable asks it about the parent activity.
     */
    @SuppressWarnings("deprecation")
    private static ParentCheck mParentCheck = new ParentCheck();

    /**
     * Position of this activity in the activity_000_classes array, looked up once in onCreate; the
     * share methods use it to fetch the activity title for fallback text.
     */
    int mActivityIndex = -1;

    /**
     * Ringtone request type (one of the REQUEST_WRITE_EXTERNAL_STORAGE codes) and list position
     * kept across the write-settings screen and the permission dialogs. -1 in both means nothing
     * is pending; the paths that finish or abandon a request reset both.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * True when the track arrays hold expandable items, so the playlist comes from the playlist
     * manager rather than from resources. It gates saving in onStop and reloading in onRestart,
     * and is kept in the saved state.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; mRefresh holds that item, or
     * null when it was removed or the menu is not built yet.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefresh;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * When set, track 0 is played once the service and playlist are both present; it is cleared
     * after that attempt.
     */
    private boolean mAutoplayFirstTrack;
    private boolean mOrientationChanging;

    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    /**
     * Each receiver field is null while unregistered. The register methods create and register
     * only when the field is null and the unregister methods null it again, so repeated
     * onStart/onStop pairs never register a receiver twice.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    private AudioCache mAudioCache;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * Background reconciliation of cache entries with the playlist; refreshAudioCache replaces it
     * with a new task each call and onStop cancels and drops it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    private AudioServiceReceiver mAudioServiceReceiver;
    private SeekBar mSeekBar;

    /**
     * Reused by statusToast so a new status replaces the text of the existing toast instead of
     * queuing another one.
     */
    private Toast mToast = null;

    /**
     * The activity's copy of the playlist. It is replaced by the service's instance when both
     * share a playlist id, or by the manager's playlist after a load or expansion; controls act on
     * the service directly only when isSamePlaylist says both hold the same ids.
     */
    private Playlist mPlaylist;
    /**
     * ARGB colour of enabled media controls, translucent white until setMediaControlColors takes
     * it from the toolbar theme or swatch; the disabled colour starts equal and is then derived
     * from it.
     */
    private int mediaControlsColor = 0xdfffffff;

    private int mediaControlsColorDisabled = 0xdfffffff;

    private int mediaControlsBackgroundColor;

    /**
     * Set at the start of onCreate, before any receiver is registered; every receiver here is
     * registered with this process-local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * mBound is true from onServiceConnected until unbinding or disconnection; mBinding is set
     * when a bind is issued so bindToAudioService does not bind again while the first is pending.
     * unbindFromAudioService clears both together.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    /**
     * Feature switches for the context menu, rechecked in onContextItemSelected; with these values
     * the non-podcast branch offers only Share for a row.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean bContextRingtoneEnabled = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean bContextNotificationSoundEnabled = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean bContextAlarmSoundEnabled = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean bContextShareEnabled = true;

    /**
     * Keeps the toolbar share item and forces it to show as an action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Flipped on each blinker run to alternate the current-time label between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from metadata callbacks can touch dialogs and views.
     */
    private final Handler mHandler = new Handler();

    private int mOriginalRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
     * initializeList first sees both a playlist and a service consumes it and resets it to -1.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Preference file names and keys. getPreferences picks AUDIO_PREFS_NAME because isInAudioMode
     * returns true, and PLAYLIST_MODE and REPEAT_MODE store enum names there.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    /**
     * Connections to the AudioService
     */
    private AudioService mService;

    /**
     * Receives the AudioService binder. On connect it records the service, refreshes the seek bar,
     * adopts or hands over the playlist, consumes any pending autoplay request and redraws the
     * shuffle and repeat indicators.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the service's onBind to return a LocalBinder; any other binder
            // type throws ClassCastException here.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            // Runs before the playlist checks, so when the service holds an empty or different
            // playlist the controls first show the disabled no-track state.
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A paused service on this playlist restarts the blinking time label, which onStop
            // stopped.
            if (mService != null && isSamePlaylist()) {
                if (mService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                // An empty service takes this activity's playlist. When both share a playlist id
                // the service's instance is adopted instead, so list rows reflect its current
                // track and player state; with differing ids neither side changes here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                }
                else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    if (isInPodcastMode()) {
                        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (isInPodcastMode()) {
                    refreshAudioCache();
                }
                // A pending autoplay index starts only when the service is stopped, or paused on
                // another playlist, so a track already running on this list is not restarted;
                // either way the request is consumed. Example: AutoPlayTrack 3 while the service
                // is paused on this playlist leaves playback alone and resets the index to -1.
                if (mAutoPlayTrack >= 0) {
                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                }
                else if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            // Drawn last so the indicators read modes from the playlist that has just been
            // settled.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private boolean mBoundToCache;
    private boolean mBindingToCache;
    private AudioCacheService mAudioCacheService;
    /**
     * Receives the AudioCacheService binder, points it at the current map file and merges the old
     * one. In podcast mode it also enables cache use for a service holding the same ids, hands the
     * cache to the adapter and starts a refresh.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null) {
                    Playlist servicePlaylist =  mService.getPlaylist();
                    if (mPlaylist.hasSameIds(servicePlaylist)) {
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

        // On an unexpected disconnect the podcast adapter is given null, so rows stop reading
        // cache state from the lost service.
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

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private boolean mShowingTrackInfo;
    /**
     * Contents of the track-info dialog, filled by the metadata callbacks and read by
     * onPrepareDialog; they go into the saved state so a recreated activity can show the same
     * dialog.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private int mTrackInfoScrollY;
    /**
     * Root view inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Item whose info is being fetched, or null when no fetch runs. It is parcelled into the saved
     * state, so a recreated activity shows the progress dialog again and refetches.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Last text passed to setStatusText, kept apart from the label so the no-track comparisons
     * still work after onStop drops the label reference.
     */
    private String mStatusText;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * URL whose SevenTask failed with ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC; canTry7Html skips the
     * fetch for that one URL only. Declared volatile so a write from the task listener is visible
     * to later reads on any thread.
     */
    private volatile String mLastBad7Html;
    /**
     * Set when startProgress runs before the refresh item exists; onCreateOptionsMenu then starts
     * the progress once it has found the item.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Each run flips the current-time label between visible and invisible; the blinker is started
     * when the service pauses and stopped on play, stop and onStop.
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

    /**
     * Polls the service position and reposts itself one second later only while the service is
     * playing, so the loop ends on its own after a pause or stop and attachSeekBar or
     * attachCurrentTime restarts it. A position of -1 sets the label to 0:00.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService == null) {
                return;
            }
            if (mSeekBar != null) {
                int seekPos = mService.getCurrentPosition();
                if (seekPos != -1) {
                    mSeekBar.setProgress(seekPos);
                    setTimeCurrent(formatCounterString(seekPos));
                }
                else {
                    mSeekBar.setProgress(seekPos);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(onEverySecond, 1000);
                }
            }
            else if (isInRadioMode()) {
                int seekPos = mService.getCurrentPosition();
                if (seekPos != -1) {
                    setTimeCurrent(formatCounterString(seekPos));
                }
                else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                if (mService.isPlaying()) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            }
        }

    };

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private ImageButton mStopButton;

    /**
     * Mode predicates that return constants: music and audio are true, radio, podcast and sound
     * board false, which fixes the branch every mode check in this class takes.
     */
    private boolean isInSoundBoardMode() {
        return false;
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

    private boolean isInAudioMode() {
        return true;
    }

    /**
     * Stores the pending ringtone request and asks the user to open the write-settings screen. OK
     * opens it for SYSTEM_SETTINGS_WRITE_REQUEST and leaves the request pending for
     * onActivityResult; Cancel, back or any other button clears it.
     */
    private void askToModifySystemSettings(final int ringtoneType, final int position) {
        // Setting a ringtone needs the user's permission to modify system settings.
        mPermissionRequestType = ringtoneType;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display the app settings page so the user can
                                // set permissions.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the settings screen at this app's own package entry.
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                return;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                return;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio counterpart of attachSeekBar: with a live service on this playlist it refreshes the
     * title, shows the elapsed time and starts the one-second loop when playing. It returns at
     * once outside radio mode or when the service holds another playlist.
     */
    private void attachCurrentTime() {
        if (!isInRadioMode() || mService == null || !isSamePlaylist()) {
            return;
        }

        if (mService.isAlive()) {
            // mTitle is null after onStop or playTrack, which is taken as the sign that the title
            // needs the now-playing text again.
            if (mTitle == null) {
                setStatusText(mService.getNowPlayingText());
            }

            int seekPos = mService.getCurrentPosition();
            if (seekPos != -1) {
                setTimeCurrent(formatCounterString(seekPos));
            }
            else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }

            if (mService.isPlaying()) {
                if (mTimeCurrent != null) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            }
        }
        else {
            setTimeCurrent(INITIAL_COUNTER_STRING);
        }

        updatePlayPauseMediaButtons(mService.isPlaying());
    }

    /**
     * Looks the seek bar up afresh, because onStop clears mSeekBar, and syncs it, the time labels
     * and the buttons with the service. Without a service on the same playlist it shows a
     * disabled, zeroed no-track state; otherwise it sets the maximum to the duration, copies the
     * position and starts the one-second loop while playing.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        if (mService == null || !isSamePlaylist())  {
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
            return;
        }

        mSeekBar.setEnabled(true);
        if (mService.isAlive()) {
            mSeekBar.setMax(mService.getDuration());
            // The title is rewritten when the label reference was dropped or the status is missing
            // or still the no-track text, so other status text set meanwhile is kept.
            if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                setStatusText(mService.getNowPlayingText());
            }

            int seekPos = mService.getCurrentPosition();
            if (seekPos != -1) {
                mSeekBar.setProgress(seekPos);
                setTimeCurrent(formatCounterString(seekPos));
            }
            else {
                mSeekBar.setProgress(0);
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }

            int totalMillisecs = mService.getDuration();
            // -1 means the duration is unknown, shown as 0:00.
            if (totalMillisecs != -1) {
                setTimeTotal(formatCounterString(totalMillisecs));
            }
            else {
                setTimeTotal(INITIAL_COUNTER_STRING);
            }

            if (mService.isPlaying()) {
                mSeekBar.postDelayed(onEverySecond, 1000);
            }
        }
        else {
            mSeekBar.setProgress(0);
        }

        // Reacts only to user drags. The service seeks only when it holds this playlist, while the
        // time label follows the thumb either way.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                if (mService != null) {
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
    }

    /**
     * Starts and binds the cache service once; starting it first keeps it running after this
     * activity unbinds. When already bound it only repoints the service at the current map file
     * and merges the old one again.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE without starting the service, so the binding alone keeps it
     * alive until a play intent starts it. mBinding blocks a second bind until
     * unbindFromAudioService clears it.
     */
    private void bindToAudioService() {
        if (mBound || mBinding) {
            return;
        }

        mBinding = true;
        Intent intent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

        bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * False for a null or empty name or with no cache bound; otherwise checks for the file at the
     * path the cache service maps the name to.
     */
    private boolean cacheFileExists(String filename) {
        return (mAudioCacheService != null && filename != null && filename.length() > 0 &&
                new File(mAudioCacheService.getCacheFilePath(filename)).exists());
    }

    /**
     * Download is offered only when the bound cache reports none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING for the file; with no cache bound it is false.
     */
    private boolean canDownload(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canModifySystemSettings() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Streaming is offered unless the file is already streaming, downloading, downloaded or
     * playing; unlike canDownload, a QUEUED item can still be streamed.
     */
    private boolean canStream(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        if (status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * False for null and for the one URL last recorded as bad; every other URL is tried.
     */
    private boolean canTry7Html(String item) {
        return (item != null && !item.equals(mLastBad7Html));
    }

    /**
     * Share text for the toolbar action. A live service supplies its now-playing text plus the
     * file address for podcast or shoutcast items; otherwise the playlist's current item is
     * described by getShareTextForItem. If neither gives text, the activity title fills the
     * listening_to template.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;

        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem currentItem = mService.getCurrentItem();
            if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentItem.getFile();
            }
        }
        else {
            if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
                AudioItem currentItem = mPlaylist.getCurrentItem();
                shareText = getShareTextForItem(currentItem);
            }
        }

        if (shareText.length() == 0) {
            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            shareText = getString(R.string.listening_to, title);
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Share text for one list row; after a toast it returns null when there is no playlist or no
     * item at the position, and onContextItemSelected checks for null before starting it.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return shareIntent;
        }

        AudioItem item = mPlaylist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return shareIntent;
        }

        String nowPlayingText = "";
        nowPlayingText = getShareTextForItem(item);

        if (nowPlayingText.length() == 0) {
            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            nowPlayingText = getString(R.string.listening_to, title);
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return shareIntent;
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying, saving and announcing each
     * step through setRepeatMode; any other value leaves the mode unchanged.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        String message;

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
                setRepeatMode(repeatMode, message);
                return;
            default:
                return;
        }

        setRepeatMode(repeatMode, message);
    }

    /**
     * Asks the playlist manager to expand the playlist items from the resource arrays and save the
     * result. The empty playlist goes through the manager's static setter, as the intent carries
     * only resource ids and the file name; the refresh spinner runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app08.Audio44594.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44594_PlaylistManager.class);
        
        Playlist remotePlaylist = new Playlist.Builder(this).setFolder("Audio44594/playlist_360840_57219_44594").setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getActivityClassNameForPlaylist()).build();

        // A null build is treated as failure: the user is told and the list is shown with whatever
        // mPlaylist holds.
        if (remotePlaylist != null) {
            Audio44594_PlaylistManager.setPlaylist(remotePlaylist);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44594_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44594_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44594_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44594_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44594_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            startProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * In podcast mode the name is fixed; otherwise it is the runtime class name, which differs
     * only for a subclass.
     */
    private String getActivityClassNameForPlaylist() {
        String className;
        if (isInPodcastMode()) {
            className = "org.velreria.app08.Audio44594";
        }
        else {
            className = getClass().getName();
        }

        return className;
    }

    /**
     * Lower-cases the activity type, giving the event name audio_event.
     */
    private String getFirebaseActivityTypeEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type, playlist id,
     * manager prefix and an optional non-empty title. It also attaches a service PendingIntent
     * that loads the saved playlist file, keyed by a request code from RequestCode.getNext.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44594_PlaylistManager.getPlaylistManagerPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }

        Intent loadIntent = Audio44594_PlaylistManager.getLoadIntent(context,
                "Audio44594_playlist.json", 0L);
        // When the manager gives no load intent, the play intent is sent without one.
        if (loadIntent != null) {
            int requestCode = RequestCode.getNext();
            PendingIntent pendingLoadIntent = PendingIntent.getService(context, requestCode,
                    loadIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        }

        return intent;
    }

    /**
     * Wraps the play intent as a service PendingIntent; download-and-play hands it to the cache so
     * playback can start after the download.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist,
                                                     int playerType, int trackIndex,
                                                     String title, int requestCode, int flags) {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
        else {
            return null;
        }
    }

    /**
     * Activity opened by go-to-current-track; podcast mode resolves it by name and keeps this
     * class if the lookup fails.
     */
    private Class<?> getPlayActivityClass() {
        Class<?> c = Audio44594.class;
        if (isInPodcastMode()) {
            try {
                c = Class.forName("org.velreria.app08.Audio44594");
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            c = Audio44594.class;
        }

        return c;
    }

    private Playlist.PlaybackMode getPlaybackMode() {
        Playlist.PlaybackMode playbackMode;
        if (isInAudioMode()) {
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        }
        else {
            playbackMode = Playlist.PlaybackMode.MANUAL;
        }
        return playbackMode;
    }

    /**
     * Music mode takes the stored preference; only when no preferences object exists does it fall
     * back to the playlist's mode, then the service's, then SEQUENTIAL. Other modes start from
     * SEQUENTIAL and keep it.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        }

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            }
            else {
                if (mService != null) {
                    playlistMode = mService.getPlaylistMode();
                }
                else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * A missing key defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a name
     * that is not a constant, so the key must hold only names written by savePlaylistModeToPrefs.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String playlistModeString = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            return Playlist.PlaylistMode.valueOf(playlistModeString);
        }
        else {
            return null;
        }
    }

    /**
     * Named file shared by all instances, separate from the per-activity file that
     * getPreferences(int) returns for the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes never repeat. Otherwise the stored preference is used; since it
     * defaults to OFF, the playlist and service fallbacks apply only when no preferences object
     * exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode =  Playlist.RepeatMode.OFF;
        }
        else {
            repeatMode = getRepeatModeFromPrefs();
            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                }
                else {
                    if (mService != null) {
                        repeatMode = mService.getRepeatMode();
                    }
                    else {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        }
        else {
            return null;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeAsString(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    /**
     * Without a title the file name is shared. With a title, whichever of artist, album and date
     * exist follow in parentheses, joined by commas, then the file address for podcast or
     * shoutcast items. Example: title T, no artist, album A and date D give "T (A, D)", which the
     * listening_to template then wraps.
     */
    private String getShareTextForItem(AudioItem item) {
        String shareText = "";

        String episodeText = "";

        if (item != null) {
            String itemTitle = item.getTitle();
            if (itemTitle == null || itemTitle.length() == 0) {
                itemTitle = item.getFile();
                if (itemTitle != null && itemTitle.length() > 0) {
                    shareText = item.getFile();
                }
            } else {
                episodeText = itemTitle;

                String itemArtist = item.getArtist();
                String itemAlbum = item.getAlbum();
                String itemDate = item.getDate();

                boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean haveDate = (itemDate != null && itemDate.length() > 0);

                if (haveArtist || haveAlbum || haveDate) {
                    episodeText += " (";
                    if (haveArtist) {
                        episodeText += itemArtist;
                        if (haveAlbum) {
                            episodeText += ", " + itemAlbum;
                        }

                        if (haveDate) {
                            // Podcast dates are parsed and reformatted as an abbreviated localised
                            // date; other modes keep the stored date string unchanged.
                            if (isInPodcastMode()) {
                                Date date = DateHelper.parseDate(itemDate);
                                episodeText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                episodeText += ", " + itemDate;
                            }
                        }
                    } else if (haveAlbum) {
                        episodeText += itemAlbum;
                        if (haveDate) {
                            if (isInPodcastMode()) {
                                episodeText += ", " + DateUtils.formatDateTime(this, DateHelper.parseDate(itemDate).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                episodeText += ", " + itemDate;
                            }
                        }
                    } else if (haveDate) {
                        if (isInPodcastMode()) {
                            episodeText += DateUtils.formatDateTime(this, DateHelper.parseDate(itemDate).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            episodeText += itemDate;
                        }
                    }

                    episodeText += ")";
                }

                if (isInPodcastMode() || item.isShoutcast()) {
                    if (episodeText.length() > 0) {
                        episodeText += " ";
                    }
                    episodeText += item.getFile();
                }
            }
        }

        if (shareText.length() == 0) {
            shareText = episodeText;
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Started from onPrepareDialog for the progress dialog. Shoutcast items fetch stream
     * statistics with SevenTask unless their URL is known bad; other items read tag metadata from
     * an asset descriptor or from the file path. On completion the progress dialog is removed and
     * DIALOG_TRACK_INFO shown, while the SevenTask error path records the bad URL.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        // A null item closes the progress dialog through the handler, shows an error toast and
        // records the error event.
        if (audioItem == null) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44594.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AudioItem null)", null);
            return;
        }

        if (audioItem.getTrackType().isShoutcast()) {
            if (canTry7Html(audioItem.getFile())) {
                mGettingTrackInfo = audioItem;
                SevenTask.Listener listener = new SevenTask.Listener() {
                    @Override
                    public void onCompleted(SevenData data) {
                        showShoutcastTrackInfo(audioItem, data);
                    }

                    @Override
                    public void onError(String url, int errorStatus) {
                        // Remember URLs whose 7.html is unusable so they aren't queried again.
                        switch (errorStatus) {
                            case SevenTask.ERROR_NO_SEVEN_HTML:
                            case SevenTask.ERROR_BAD_SPEC:
                                mLastBad7Html = url;
                                break;
                        }
                    }
                };

                SevenTask task = new SevenTask(listener);
                mTrackInfoMetadataTask = task;
                task.execute(audioItem.getFile());
            }
            else {
                // A known-bad URL shows the dialog at once with the item's own title and
                // description and no stream statistics.
                showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
            }
        }
        else {
            mGettingTrackInfo = audioItem;
            MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                @Override
                public void onCompleted(MediaMetadata mediaMetadata) {
                    // Runs when the fetch finishes; missing metadata leaves artist, album and year
                    // empty so onPrepareDialog hides those rows.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    mGettingTrackInfo = null;
                    mTrackInfoTitle = audioItem.getTitle();
                    if (mediaMetadata != null) {
                        mTrackInfoArtist = mediaMetadata.getArtist();
                        mTrackInfoAlbum = mediaMetadata.getAlbum();
                        mTrackInfoYear = mediaMetadata.getYear();
                    }
                    else {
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
                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "MediaMetadata", null);
                }
            };

            // Assets are opened relative to the playlist folder when one is set: folder F and file
            // x give F/x.
            if (audioItem.isAsset()) {
                mTrackInfoMetadataTask = new AssetMediaMetadataTask(listener);
                try {
                    String filename = audioItem.getFile();
                    String folder = mPlaylist.getFolder();
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filename);
                    ((AssetMediaMetadataTask) mTrackInfoMetadataTask).execute(afd);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mTrackInfoMetadataTask = null;
                    mGettingTrackInfo = null;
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
                                mTrackInfoShoutcast = "";
                                mTrackInfoDescription = audioItem.getDescription();
                                mTrackInfoScrollY = 0;
                                mShowingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)", null);
                            }
                        });
                    }
                }
            }
            else {
                mTrackInfoMetadataTask = new MediaMetadataTask(listener);
                ((MediaMetadataTask) mTrackInfoMetadataTask).execute(audioItem.getFile());
            }
        }
    }

    /**
     * Inflates the music controls stub in audio mode and wires each media button found in the
     * layout to onClick; buttons missing from the layout are skipped.
     */
    private void initializeActivity() {
        View view;

        if (isInAudioMode()) {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 equals View.NO_ID, which leaves the inflated root with the id from its own
                // layout instead of one set by the stub.
                stub.setInflatedId(-1);
                view = stub.inflate();
                if (view == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    private void initializeIndicators() {
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one, then restores the saved scroll position. With both playlist and service present it
     * consumes a pending autoplay request under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService,
                        R.layout.audio_list_row_audio44594));
            }
            else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio44594));
            }
        }
        else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }
                }
            }
            else {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
        }

        setListPositionFromPrefs();

        if (mPlaylist == null || mService == null) {
            return;
        }

        if (mAutoPlayTrack >= 0) {
            boolean sameId = mPlaylist.hasSameIds(mService.getPlaylist());
            if (mService.isStopped() || (mService.isPaused() && !sameId)) {
                playTrack(mAutoPlayTrack);
            }
            mAutoPlayTrack = -1;
        }
        else if (mAutoplayFirstTrack) {
            boolean sameId = mPlaylist.hasSameIds(mService.getPlaylist());
            if (mService.isStopped() || (mService.isPaused() && !sameId)) {
                playTrack(0);
            }
        }  else {
            return;
        }

        mAutoplayFirstTrack = false;
    }

    /**
     * Only DOWNLOADING counts, so createContextMenu offers no cancel entry for an item still
     * QUEUED.
     */
    private boolean isDownloading(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        if (status == CacheItem.Status.DOWNLOADING) {
            return true;
        }

        return false;
    }

    private boolean isDownloadingOrQueued(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Treated as a phone unless telephony reports PHONE_TYPE_NONE; with no TelephonyManager it
     * assumes a phone.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Compares playlist ids rather than references, so the activity's and the service's separate
     * instances of one list count as the same; false while unbound or before any playlist exists.
     */
    private boolean isSamePlaylist() {
        return (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Scans the running services for an exact class-name match; a null or empty name is never
     * running.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if (serviceClassName == null || "".equals(serviceClassName)) {
            return false;
        }
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app08.Audio44594.PlaylistManager.action.LOAD", null, this,
                Audio44594_PlaylistManager.class);
        intent.putExtra(
                "org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44594_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Marks the position current, reads the item through the adapter and, when one exists, hands
     * the playlist to the service and starts it with a play intent, adding a stored resume
     * position in podcast mode. When not bound, the same intent also binds, so onServiceConnected
     * completes the controls; when bound, the seek bar is reattached at once.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem item;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            item = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
        }
        else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            item = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
        }

        // A position the adapter cannot resolve sends nothing to the service.
        if (item == null) {
            return;
        }

        if (mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

            // In podcast mode, resume from the position saved in the audio cache.
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seek = mAudioCacheService.getSeek(item.getFile());
                if (seek >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
                }
            }

            startService(intent);
            // Clearing the label reference makes attachSeekBar rewrite the title with the new
            // track's now-playing text.
            mTitle = null;
            // Setting mBinding here stops bindToAudioService from issuing a second bind while this
            // one is pending.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                attachSeekBar();
            }
        }
    }

    /**
     * Each call starts a new task and keeps only the newest in the field, which onStop cancels.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Collects the seven cache broadcast actions that AudioCacheServiceReceiver distinguishes into
     * one filter.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }

    }

    /**
     * Collects the five service broadcasts; AudioServiceReceiver ignores all of them while the
     * service holds another playlist.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
    }

    /**
     * Collects the manager's load, not-loaded, save, expand and error broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Subscribes to SetRingtoneService's success and error broadcasts.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    /**
     * Records the request first. Without the storage permission it either shows a rationale dialog
     * whose OK asks the system, or asks directly, using the request type as the request code so
     * onRequestPermissionsResult can finish it. With the permission already granted it sets the
     * sound at once and clears the pending request.
     */
    private void requestWriteExternalStoragePermission(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio44594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
                                        return;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        return;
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
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mPermissionRequestType);
            return;
        }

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
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track in this activity's own preferences file; commit writes
     * synchronously before onPause returns.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager == null) {
            return;
        }

        int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (mPlaylist != null) {
                    editor.putString("playerState", mPlaylist.getPlayerState().name());
                    editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                }
                editor.commit();

            }
        }
    }

    /**
     * Hands mPlaylist to the manager through its static setter, then asks it to write the playlist
     * file; the reply arrives as PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44594.PlaylistManager.action.SAVE", null, this,
                Audio44594_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44594_playlist.json");
        Audio44594_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stored by enum name so getPlaylistModeFromPrefs can restore it with valueOf;
     * saveRepeatModeToPrefs does the same for the repeat mode.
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

    /**
     * Checks in order for writable external storage, a playlist, a valid item, an item that is not
     * a shoutcast stream and, for ringtones, a phone; each failure ends in a toast naming the
     * sound type. Success hands the item, folder and type to SetRingtoneService, whose reply
     * reaches SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, int ringtoneType) {
        if (!isExternalStorageWriteable()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = mPlaylist.isValidTrack(position) ? mPlaylist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getTrackType().isShoutcast()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER",
                mPlaylist.getFolder());
        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs in the same per-activity file,
     * defaulting to 0.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means take the toolbar theme's primary text colour, keeping the previous colour when
     * there is no toolbar theme; any other value is used as given. The disabled colour is derived
     * from it through the toolbar theme, or equals it without one. Shuffle and repeat get the
     * disabled colour until their indicators are redrawn.
     */
    @SuppressWarnings("deprecation")
    private void setMediaControlColors(int mediaControlsColor) {
        if (mediaControlsColor == -1) {
            int themeIndex = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeIndex);
                this.mediaControlsColor = ThemeUtils.getTextColorPrimary(context);
            }
        }
        else {
            this.mediaControlsColor = mediaControlsColor;
        }

        mediaControlsColorDisabled = this.mediaControlsColor;

        int themeIndex = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeIndex);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(context, this.mediaControlsColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.mediaControlsColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.mediaControlsColor);
        }

        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.mediaControlsColor);
        }
    }

    /**
     * -1 leaves the controls' background unchanged; any other value is stored and applied to the
     * music_controls layout when it exists.
     */
    @SuppressWarnings("deprecation")
    private void setMediaControlsBackgroundColor(int mediaControlsBackgroundColor) {
        if (mediaControlsBackgroundColor != -1) {
            this.mediaControlsBackgroundColor = mediaControlsBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
               layout.setBackgroundColor(this.mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Music mode applies the mode to both the activity's and the service's playlist, reshuffling
     * for SHUFFLE; the service's playlist first tries to copy the activity's shuffled order so
     * both follow one sequence, and shuffles itself only when that fails. Radio mode sets the mode
     * without shuffling or redrawing. Both save the choice and toast a non-empty status.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String status) {
        Playlist servicePlaylist;
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService == null) {
                servicePlaylist = null;
            } else {
                servicePlaylist = mService.getPlaylist();
            }
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    if ((mPlaylist == null) || !servicePlaylist.copySequence(mPlaylist)) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (status != null && status.length() > 0) {
                statusToast(status);
            }
        }
        else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }
            if (mService == null) {
                servicePlaylist = null;
            }
            else {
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
     * OFF shows the plain repeat icon in the disabled colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted in the enabled colour.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and saves the
     * preference, which getRepeatMode reads next time.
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
     * SEQUENTIAL shows the shuffle icon in the disabled colour, while SHUFFLE tints the current
     * icon in the enabled colour.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (playlistMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Records the text even when the label is missing, so later checks against the no-track text
     * still see it.
     */
    private void setStatusText(String status) {
        mStatusText = status;

        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(status);
        }
    }

    /**
     * Looks the label up lazily and caches it; a layout without it makes the call do nothing.
     * setTimeTotal works the same way.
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
     * With null data or the SevenData empty item only the station title is kept. Otherwise the
     * title is followed by a blank line and the current song, and the stream section lists online
     * status (stream status 0 shows offline), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are cleared in every case.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData data) {
        String separator;
        if (data == null || data == SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }
        else {
            separator = System.getProperty("line.separator");
            mTrackInfoTitle = data.getSongTitle().length() > 0 ?
                    audioItem.getTitle() + separator +
                    separator + data.getSongTitle() :
                    audioItem.getTitle();

            mTrackInfoShoutcast = ((data.getStreamStatus() == 0) ?
                    getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online)) + separator;
            mTrackInfoShoutcast = mTrackInfoShoutcast +
                    getString(R.string.metadata_current_listeners,
                            data.getCurrentListeners(), data.getUniqueListeners()) +
                            separator;
            mTrackInfoShoutcast = mTrackInfoShoutcast +
                    getString(R.string.metadata_peak_listeners, data.getPeakListeners()) +
                    separator;
            mTrackInfoShoutcast = mTrackInfoShoutcast +
                    getString(R.string.metadata_max_listeners, data.getMaxListeners()) +
                    separator;
            mTrackInfoShoutcast = mTrackInfoShoutcast +
                    getString(R.string.metadata_bitrate, data.getBitrate());
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * One click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener handles dismissal with back.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the in-flight state at once, then posts the dialog change to the handler so it runs
     * on the main thread even when called from a task callback. The analytics label reflects
     * whether the URL is still considered good when the runnable runs.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData data) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, data);

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Expands the refresh action to show progress; if the menu is not built yet it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        }
        else {
            mStartProgressWhenActionReady = true;
        }
    }

    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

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

    /**
     * Collapses the refresh action if present and drops any pending start, so a later menu build
     * does not show the spinner again.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the bar and time label without disabling the bar; used when the service reports
     * Stopped.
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
     * Leaves the label visible, since the blinker may have stopped on an invisible phase.
     */
    private void stopTimeBlink() {
        if (mBlinker == null || mTimeCurrent == null) {
            return;
        }

        mBlinker.stop();
        mTimeCurrent.setVisibility(View.VISIBLE);
    }

    // Aligns the given playlist's current track and player state with the service, then hands it to the service.
    private void synchronizeWithService(Playlist activityPlaylist) {
        if (mService == null || activityPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = mService.getPlaylist();
        if (servicePlaylist != null) {

            Playlist.logOutGuts(activityPlaylist, servicePlaylist);

            // When the two playlists differ and have other ids, nothing is aligned. With the same
            // ids, the current track is taken from the service's playlist if that index still
            // holds the service's current file, else the file is searched in the activity's
            // playlist by item and then by file name. Example: the service plays file f while its
            // playlist points at index 2 holding another file, so f's index in the activity's
            // playlist becomes current.
            if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                if (!servicePlaylist.hasSameIds(activityPlaylist)) {
                    return;
                } else {
                    int activityTrack = servicePlaylist.getCurrentTrack();
                    if ((activityTrack == -1) || !AudioItem.haveSameFile(servicePlaylist.getItem(activityTrack), mService.getCurrentItem())) {
                        AudioItem item = mService.getCurrentItem();
                        if (item != null) {
                            activityTrack = activityPlaylist.find(item);
                            if (activityTrack == -1) {
                                activityTrack = activityPlaylist.findByFile(item.getFile());
                            }
                        }
                        else {
                            activityTrack = -1;
                        }
                    }

                    if (activityPlaylist.isValidTrack(activityTrack)) {
                        activityPlaylist.setCurrentTrack(activityTrack);
                    }
                }
            }

            // The player state is copied whenever the service has a playlist and the early return
            // above was not taken.
            activityPlaylist.setPlayerState(mService.getState());
        }

        // The service ends up with the activity's instance, also when it had no playlist before.
        mService.setPlaylist(activityPlaylist);
        mService.setPlayerType(mPlayerType);
    }

    /**
     * Unbind from AudioCacheService.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            // The service reference is dropped here as well, since onServiceDisconnected is not
            // called for an explicit unbind.
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    private void unbindFromAudioService() {
        // unbindService is called after a completed connection or while a bind is pending. Both
        // flags are then cleared so onStart can bind again.
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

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
     * Shows play or pause, not both: pause appears only when the caller reports playing and the
     * service holds this playlist, so playback of another list leaves play visible here.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isSamePlaylist());

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the long-press menu for one row, with the action in the group id and the row in the
     * item id. Audio mode adds track info; podcast mode offers playback and delete entries for
     * cached, local or shoutcast items and download, cancel, stream, pause, stop and rewind for
     * uncached streams; other modes add the sound and share entries whose flags are set. An
     * invalid index adds nothing.
     */
    @Override
    public void createContextMenu(ContextMenu menu,
                                  View view, ContextMenu.ContextMenuInfo contextMenuInfo,
                                  int index) {
        if (mPlaylist == null || !mPlaylist.isValidTrack(index)) {
            return;
        }

        AudioItem item = mPlaylist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            if (isInAudioMode()) {
                menu.add(ID_CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean isServicePlayListAndCurrent = false;

        if (isInPodcastMode()) {
            if (mAudioCacheService != null) {
                // Items that can play directly (non-streaming, shoutcast or already cached) get
                // playback controls; the rest are uncached streams that may be downloaded or
                // streamed.
                if (item == null || !item.isStreaming() || item.isShoutcast() || mAudioCacheService.isCached(item.getFile())) {
                    isServicePlayListAndCurrent = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()) &&
                            mPlaylist.isCurrentTrack(index));
                    AudioService.State state = mPlaylist.getPlayerState();
                    // Play is hidden only while this very row is playing on the service's copy of
                    // this playlist.
                    if (!isServicePlayListAndCurrent || state != AudioService.State.Playing) {
                        menu.add(ID_CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isServicePlayListAndCurrent) {
                        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.State.Stopped) {
                            menu.add(ID_CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind appears when the service position is past 0, or, for a row not
                        // current on the service, when the cache holds a resume position above 0.
                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                        menu.add(ID_CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && mAudioCacheService.isCached(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (mDownloadEnabled && canDownload(item.getFile())) {
                        // Download-and-play is withheld while the item is already streaming; a
                        // plain download is still offered.
                        if (mAudioCacheService.getStatus(item.getFile()) != CacheItem.Status.STREAMING) {
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ID_CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (canStream(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    isServicePlayListAndCurrent = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()) &&
                            mPlaylist.isCurrentTrack(index));
                    if (isServicePlayListAndCurrent && mService.isPlaying()) {
                        menu.add(ID_CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (isServicePlayListAndCurrent && (mService.isPlaying() || mService.isPaused())) {
                        menu.add(ID_CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                        menu.add(ID_CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        } else {
            if (bContextRingtoneEnabled && isPhone()) {
                menu.add(ID_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (bContextNotificationSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string
                        .audio_context_menu_notification_sound);
            }

            if (bContextAlarmSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions are ignored. Podcast mode reopens this activity at the track behind a
     * possible interstitial, passing the playlist through the manager's static setter; other modes
     * play the track directly and record a Play event.
     */
    @Override
    public void itemClicked(int position) {
        if (position < 0) {
            return;
        }
        if (isInPodcastMode()) {
            Intent intent = new Intent(this, Audio44594.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Audio44594_PlaylistManager.setPlaylist(mPlaylist);
            ActivityLauncher launcher = new ActivityLauncher(this, intent);
            AdManager.showInterstitialAndRun(this, launcher);
        }
        else {
            playTrack(position);
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                    getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44594", null);
        }
    }

    /**
     * Back from the write-settings screen: with the permission now granted and a request pending,
     * it continues with the storage permission step; otherwise the request is dropped. Every
     * request code also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            }
            else {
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

    /**
     * Handles the media buttons. Play hands the playlist to the service and plays its current
     * track; pause and stop send service actions; prev and next act on the service when it holds
     * this playlist and otherwise only move this playlist's current track and redraw the list; the
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                Intent intent = new Intent(mService.getPlayAction(),
                        null, this, mService.getClass());
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                startService(intent);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                        getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44594", null);
            }
        }
        else if (id == R.id.pause) {
            if (mService != null) {
                Intent intent = new Intent(mService.getPauseAction(),
                        null, this, mService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(),
                        null, this, mService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Another playlist on the service is left playing; only this list's current track
            // moves.
            if (isSamePlaylist()) {
                Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                startService(intent);
            }
            else {
                if (mPlaylist != null) {
                    mPlaylist.goToPreviousTrack();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isSamePlaylist()) {
                Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                startService(intent);
            }
            else {
                if (mPlaylist != null) {
                    mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.PlaylistMode playlistMode = getPlaylistMode();

            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(playlistMode, message);
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(playlistMode, message);
            }
        }
        else if (id == R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * The item id is the row position, and -1 defers to the superclass; the group id picks the
     * action. Pause and stop apply only when the row is the current track of the service's copy of
     * this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case ID_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case ID_CONTEXT_MENU_RINGTONE:
                // Each sound-type action rechecks its flag, then goes to the storage permission
                // step, or first to the write-settings prompt when system settings cannot be
                // written.
                if (!bContextRingtoneEnabled) {
                    break;
                }
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                else {
                    askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }
                break;

            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (!bContextNotificationSoundEnabled) {
                    break;
                }
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                else {
                    askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }
                break;

            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (!bContextAlarmSoundEnabled) {
                    break;
                }
                if (canModifySystemSettings()) {
                    requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                else {
                    askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
                }
                break;

            case ID_CONTEXT_MENU_SHARE:
                if (!bContextShareEnabled) {
                    break;
                }

                Intent shareIntent = createShareIntent(index);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            // Only for non-shoutcast streams. The pending play intent lets the cache start
            // playback when the download completes; with no cache bound the same request goes out
            // as a DOWNLOAD intent carrying the autoplay extras.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(index);
                    if (item1 != null && item1.isStreaming() && !item1.getTrackType().isShoutcast()) {
                        int requestCode = RequestCode.getNext();
                        PendingIntent pendingIntent = Audio44594.getPendingLoadAndPlayIntent(this,
                                mPlaylist, mPlayerType, index, item1.getTitle(), requestCode, 0);
                        if (pendingIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(item1.getFile(), false, true,
                                        pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // Leaving here skips the Play analytics, since nothing was started.
                            break;
                        }

                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                                getActivityTitleForAnalytics(), "action", "Play");
                        AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44594", null);
                    }
                }
                break;

            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(index);
                    if (item1 != null && item1.isStreaming() && !item1.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(item1.getFile(), false, false);
                        } else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem item1 = mPlaylist.getItem(index);
                    if (item1 != null) {
                        mAudioCacheService.cancelDownload(item1.getFile());
                    }
                }
                break;

            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(index);

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                        getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44594", null);
                break;

            // For the current row the service seeks to 0 and the cached resume point is reset; for
            // other rows only the cached resume point is reset. The list is redrawn when either
            // happened.
            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean advisedTrackChanged = false;
                    if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(index)) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
                        }
                        advisedTrackChanged = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
                        advisedTrackChanged = true;
                    }
                    if (advisedTrackChanged) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case ID_CONTEXT_MENU_PAUSE:
                if (mService != null && mPlaylist != null &&
                        mPlaylist.hasSameIds(mService.getPlaylist()) &&
                        mPlaylist.isCurrentTrack(index)) {
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null &&
                        mPlaylist.hasSameIds(mService.getPlaylist()) &&
                        mPlaylist.isCurrentTrack(index)) {
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            // Deletes the downloaded copy through the bound cache, or with a DELETE intent when
            // none is bound; the DELETED broadcast later informs the user.
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(index);
                    if (item1 != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(item1.getFile());
                        }
                        else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list and controls, restores dialog and menu state, then chooses the playlist
     * source. When the manager is idle, an expandable playlist is loaded through it while a plain
     * one is built from the resource arrays and shown at once. When the manager is busy no request
     * is sent; only the expandability flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44594_activity_title);
        initializeActivity();

        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        boolean showTrackInfo = false;
        // A restored mGettingTrackInfo also counts as showing track info, so the playlist load
        // below passes age 0.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                showTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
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
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // Example: a fresh start with no track info passes MAX_AGE_MILLISECS (86,400,000), while a
        // restore with the info dialog open passes 0.
        if (!Audio44594_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44594_track_types, R.array.Audio44594_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                loadPlaylist(!mShowingTrackInfo && !showTrackInfo ?
                                MAX_AGE_MILLISECS : 0L);
            }
            else {
                mPlaylist = new Playlist.Builder(this).setFolder("Audio44594/playlist_360840_57219_44594")
                        .setItems(this,
                                R.array.Audio44594_track_files,
                                R.array.Audio44594_track_titles,
                                R.array.Audio44594_track_descriptions,
                                R.array.Audio44594_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist()).build();
                initializeList();
            }
        }
        else {
            // Only a fresh start recomputes the flags here; after recreation the saved values
            // stay.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                        R.array.Audio44594_track_types, R.array.Audio44594_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            if (Audio44594_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, layout, false);

        Display display =((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 takes the toolbar theme colour until onToolbarSwatchReady supplies the swatch
        // colours.
        setMediaControlColors(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog refills it before every showing. Both
     * dismissal paths of the info dialog clear mShowingTrackInfo, and cancelling the progress
     * dialog cancels a running fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        });

                android.support.v7.app.AlertDialog trackInfoDialog = dialogBuilder.create();
                return trackInfoDialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu for the current mode, keeps or removes share and refresh, and captures the
     * refresh item so progress requested before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();

        if (isInMusicMode()) {
            inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        }
        else if (isInRadioMode()) {
            inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        }
        else if (isInPodcastMode()) {
            inflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
        }
        else {
            inflater.inflate(R.menu.soundboard_list_options_menu, optionsMenu);
        }

        if (bOptionsMenuShareEnabled) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefresh = optionsMenu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        }
        else {
            mRefresh = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, adLayout, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;

        mService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items apply the mode and still pass on to the
     * superclass, as do unmatched ids and repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean isServicePlayListAndCurrent = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (isServicePlayListAndCurrent && currentTrack != -1) {
                        Intent intent = new Intent(this, getPlayActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44594_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;

            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                else {
                    handled = false;
                }
                break;

            // Saves the scroll position first so initializeList can return to it after the
            // expansion.
            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name",
                        getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent("Audio", "Refresh", "Audio44594", null);
                AnalyticsUtils.trackAndromoEvent("Audio", "Refresh", null, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;

            default:
                handled = false;

                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Fills the info dialog before each showing: the title falls back to the no-title text, and
     * each of artist, album, year, stream statistics and description shows its heading, divider
     * and text only when non-empty. For the progress dialog it starts the fetch, so a recreated
     * activity refetches when the system shows the managed dialog again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled once the dialog has been dismissed.
                if (!mShowingTrackInfo || mTrackInfoView == null) {
                    return;
                }

                android.widget.TextView tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                            mTrackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                tv = (android.widget.TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known, restoring the offset saved by onSaveInstanceState.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                getTrackInfo(mGettingTrackInfo);
                break;
        }
    }

    /**
     * Music mode checks the submenu entries matching the current shuffle and repeat modes; sound
     * board mode checks only repeat; podcast mode shows go-to-current-track only when the service
     * holds this playlist and it has a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    menuItem = subMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
                    int id;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    menuItem = subMenu.findItem(id);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInRadioMode()) {
        }
        else if (isInSoundBoardMode()) {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int id;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    menuItem = subMenu.findItem(id);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInPodcastMode()) {
            MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
            if (gotoCurrentTrackMenuItem != null) {
                boolean enable = false;
                if (mPlaylist != null && mService != null) {
                    boolean isServicePlayListAndCurrent = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (isServicePlayListAndCurrent && currentTrack != -1) {
                        enable = true;
                    }
                }

                gotoCurrentTrackMenuItem.setVisible(enable);
            }
         }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone request types: a grant sets the pending position as that
     * sound, a denial does nothing, and the pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * On return, and only with an expandable playlist, the list is either expanded again or
     * reloaded, depending on what the manager last finished.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus loadOrExpanding = Audio44594_PlaylistManager.getStatus(this);
            if (loadOrExpanding == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            }
            else if (loadOrExpanding == PlaylistManagerStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the bad URL, the dialog contents with the live scroll offset,
     * the menu flags and the status text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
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
     * Binding and receiver registration happen here and are undone in onStop, so the activity
     * listens only while started. attachSeekBar runs now with the current service reference and
     * again from onServiceConnected.
     */
    @Override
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
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds, stops blinking, unregisters the receivers and drops the view
     * references so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable && !Audio44594_PlaylistManager.isSavingOrExpanding(this)) {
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
     * Applies the toolbar swatch to the media controls, background first, then text and icon
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        setMediaControlsBackgroundColor(toolbarBackgroundColor);

        setMediaControlColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only in podcast mode: status changes and a reloaded map file redraw the list, the
     * latter after starting a new refresh; a deleted file belonging to this playlist is announced;
     * and error broadcasts carrying text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInPodcastMode()) {
                return;
            }

            String action = intent.getAction();
            if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                    mPlaylist.findByFile(fromUri);
                }

                return;
            }

            if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null &&
                        mPlaylist.findByFile(fromUri) != -1) {
                    Toast.makeText(Audio44594.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                    refreshAudioCache();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                return;
            }

            if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }

            if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Audio44594.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast while the service holds another playlist. State changes update
     * buttons, blinking, seek bar and status; position broadcasts move the bar and time;
     * now-playing text updates the title and errors replace it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the service must always send a
                // valid State name.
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

                    // The title is blanked unless it already shows the no-track text.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        }
                        else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                }

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPos = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPos);
                    setTimeCurrent(formatCounterString(seekPos));
                }
                else if (isInRadioMode()) {
                    int seekPos = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPos));
                }

                return;
            }

            if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (mService != null && mService.getState() == AudioService.State.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setStatusText(nowPlayingText);
               }

                return;
            }

            if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
                return;
            }

            if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Installs a loaded or expanded playlist from the manager's static holder, reapplying the
     * stored repeat and shuffle modes, syncing it with the service and redrawing the list and
     * indicators. A failed load triggers an expansion, and the spinner stops when an expansion
     * finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44594_PlaylistManager.getPlaylist();
                // Computed against the old mPlaylist before it is replaced, so a service holding
                // that list, or none, is handed the new instance.
                boolean serviceOnSamePlaylist = (mService != null) &&
                        ((mService.getPlaylist() == null) ||
                        mService.getPlaylist().hasSameIds(mPlaylist));
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    savePlaylist();

                    if (serviceOnSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    else if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    if (mService != null && isSamePlaylist()) {
                        if (mService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            }
            else if ("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandRemotePlaylistItems();
            }
            else if ("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44594_PlaylistManager.getPlaylist();
                boolean serviceOnSamePlaylist = (mService != null) &&
                        ((mService.getPlaylist() == null) ||
                        mService.getPlaylist().hasSameIds(mPlaylist));

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (serviceOnSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                stopProgress();
            }
            else if ("org.velreria.app08.Audio44594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("org.velreria.app08.Audio44594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws for a status name that is not a PlaylistManagerStatus
                    // constant.
                    switch (PlaylistManagerStatus.valueOf(error)) {
                        case ERROR_SAVING:
                            break;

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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the playlist on a background thread and repairs cache entries: a cached entry whose
     * file is missing loses its cached mark, a DOWNLOADED one becomes cached or falls back to
     * NONE, queued streams are resubmitted when storage is writable, and stale PLAYING or
     * STREAMING marks become STOPPED. The service's current item takes STREAMING, PLAYING or
     * PAUSED from the live service.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
                boolean changed = false;

                String filename;

                // With no playlist or no cache there is nothing to reconcile, and false is
                // returned.
                if (mPlaylist == null || mAudioCacheService == null) {
                    return new Boolean(changed);
                }

                boolean canRead = FileUtils.isExternalStorageReadable();
                boolean canWrite = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean isServicePlayListAndCurrent = mPlaylist.hasSameIds(mService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.emptyItem(), and the
                    // status updates for the current item are skipped.
                    AudioItem serviceCurrentItem = (isServicePlayListAndCurrent) ?
                            mService.getCurrentItem() : AudioItem.emptyItem();

                    int playlistSize = mPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked before each item, so onStop's cancel ends the walk early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        filename = item.getFile();
                        boolean isServiceCurrentItem = item.hasSameFileAs(serviceCurrentItem);

                        if (mAudioCacheService.containsKey(filename)) {
                            CacheItem cacheItem = mAudioCacheService.get(filename);
                            if (cacheItem.isCached()) {
                                // Without read access the file counts as missing, so an unreadable
                                // storage clears the cached mark.
                                boolean cacheFileExists = canRead &&
                                        cacheFileExists(cacheItem.getCacheFile());
                                if (!cacheFileExists) {
                                    mAudioCacheService.setIsCached(filename, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = canRead &&
                                        cacheFileExists(cacheItem.getCacheFile());
                                if (cacheFileExists) {
                                    mAudioCacheService.setIsCached(filename, true);
                                }
                                else {
                                    mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.getStatus();

                            if (canWrite && status == CacheItem.Status.QUEUED) {
                                if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                }
                            }
                            // Playing or streaming, but not the service's current item: mark it stopped.
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)) {
                                if (!isServicePlayListAndCurrent || !isServiceCurrentItem) {
                                    mAudioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (isServicePlayListAndCurrent && isServiceCurrentItem) {
                            CacheItem.Status status = null;
                            if (mService.isPlaying()) {
                                // A remote data source marks the item STREAMING, a local one
                                // PLAYING.
                                if (mService.isRemoteDataSource()) {
                                    status = CacheItem.Status.STREAMING;
                                }
                                else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            }
                            else if (mService.isPaused()) {
                                status = CacheItem.Status.PAUSED;
                            }

                            if (status != null) {
                                mAudioCacheService.setStatus(filename, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-existence checks run.
                    int playlistSize = mPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        filename = item.getFile();

                        if (mAudioCacheService.containsKey(filename)) {
                            CacheItem cacheItem = mAudioCacheService.get(filename);
                            if (cacheItem.isCached()) {
                                boolean cacheFileExists = canRead &&
                                        cacheFileExists(cacheItem.getCacheFile());
                                if (!cacheFileExists) {
                                    mAudioCacheService.setIsCached(filename, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileExists = canRead &&
                                        cacheFileExists(cacheItem.getCacheFile());
                                if (cacheFileExists) {
                                    mAudioCacheService.setIsCached(filename, true);
                                }
                                else {
                                    mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for an uncancelled task that changed
         * something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            if (changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
