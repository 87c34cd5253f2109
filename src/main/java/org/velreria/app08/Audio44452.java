/*
 * Drives one audio playlist screen: it builds a Playlist from resource arrays or has
 * Audio44452_PlaylistManager load or expand one, lists it through an adapter, and plays tracks by
 * sending action intents with a track index to a bound AudioService. The service answers with
 * local broadcasts that AudioServiceReceiver and the onEverySecond runnable turn into seek bar,
 * time, title and play/pause updates. mPlaylist and mService are the shared state, and
 * isSamePlaylist decides whether the service's playback belongs to this screen. Binding and
 * receivers are set up in onStart and torn down in onStop. Mode predicates answer fixed values,
 * audio and music true, the rest false, so music paths run.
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
 * The activity is its own click listener for the media buttons and the item-click and context-menu
 * listener for both adapter types, so rows report taps and long presses back as a list position
 * that itemClicked and createContextMenu resolve against mPlaylist.
 */
public class Audio44452 extends AndromoActivity
        implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {

    /**
     * Created in onCreate; saveListPositionToPrefs reads its first completely visible row and
     * setListPositionFromPrefs scrolls back to it, so the list reopens where the user left it.
     */
    protected LinearLayoutManager mLayoutManager;
    /**
     * Looked up in onCreate; many methods call getAdapter on it without a null check, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView mRecyclerView;
    /**
     * Set only when onToolbarSwatchReady supplies a background colour other than -1, which
     * setMediaControlsBackgroundColor treats as keeping the layout's own colour.
     */
    private int mediaControlsBackgroundColor;
    // Preference keys
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference keys hold an enum constant's name() and are read back with valueOf, so
     * renaming a PlaylistMode or RepeatMode constant makes a stored value unreadable.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";

    // Preference strings
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    /**
     * getPreferences() chooses between these two files with isInAudioMode, which answers true
     * here, so shuffle and repeat modes land in the AUDIO_PREFS_NAME file.
     */
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    /**
     * Analytics category; lower-cased with "_event" appended it becomes the event name
     * "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Shown in both time labels whenever the service reports position -1, has no live player, or
     * playback is reset.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * On each connection to the cache service the entries in the old map file are merged into this
     * one and the old file removed; a LOADED broadcast naming either file triggers a cache
     * refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44452_cache.dat";
    /**
     * These three codes do double duty: they are stored in mPermissionRequestType and passed to
     * requestPermissions, and both requestWriteExternalStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen opened by askToModifySystemSettings;
     * onActivityResult acts only on this code and passes every result to super afterwards.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    private static final String TAG = "AudioActivity";

    /**
     * One day, 86,400,000 ms, handed to loadPlaylist on a fresh start and on a restart after a
     * save; other starts pass 0.
     */
    static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Player type sent with every bind, play intent and setPlayerType call; it is a constant 0 for
     * this activity.
     */
    private static final int mPlayerType = 0;

    private static final String PLAYLIST = "PLAYLIST";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Static switch consulted in the podcast branch of createContextMenu before any download entry
     * is offered.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * Shared by all instances; isParentReachable delegates to it with the "material" key.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    // Misc
    int mActivityIndex = -1;
    /**
     * Last text pushed to the title view; saved across recreation and compared with the no_track
     * string to decide whether a stop or new text should overwrite it.
     */
    private String mStatusText;
    /**
     * Request to start track 0 once both the playlist and the service exist; onServiceConnected or
     * initializeList consumes it and clears it.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Pending ringtone request carried through the write-settings screen and the permission
     * dialog; -1 means none, and each completion, refusal or cancel path resets this and
     * mPermissionRequestPosition together.
     */
    private int mPermissionRequestType = -1;
    /**
     * Row position of the pending request, used by onRequestPermissionsResult once the permission
     * answer comes back.
     */
    private int mPermissionRequestPosition = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * URL for which SevenTask last reported ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC; canTry7Html
     * refuses exactly that URL, so a stream that failed is not looked up again, and the value
     * survives recreation through the saved state.
     */
    private volatile String mLastBad7Html;
    /**
     * Reused by statusToast, so quick successive mode changes replace the text of one toast
     * instead of queueing several.
     */
    private Toast mToast = null;

    // Media controls variables
    private int mediaControlsColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; setMediaControlColors derives
     * it from mediaControlsColor through the toolbar theme.
     */
    private int mediaControlsColorDisabled = 0xdfffffff;
    /**
     * The view references below are looked up lazily by their setters; onStop clears mTitle and
     * mSeekBar so they are found again after a restart.
     */
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    /**
     * Play and pause sit side by side; updatePlayPauseMediaButtons shows one and hides the other.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * Null means the view must be looked up and fresh text taken; playTrack clears it so the first
     * update of a new track does not reuse the old title.
     */
    private TextView mTitle;

    // Menu/context menu constants
    private static final int ID_CONTEXT_MENU_RINGTONE = Menu.FIRST;
    /**
     * Context menu group ids. Menu.FIRST is 1, so these run 1 to 6 and the block starting at 11
     * runs 11 to 19; createContextMenu adds each entry with the row position as its item id, and
     * onContextItemSelected switches on the group id.
     */
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = ID_CONTEXT_MENU_RINGTONE + 1;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = ID_CONTEXT_MENU_NOTIFICATION_SOUND + 1;
    private static final int ID_CONTEXT_MENU_SHARE = ID_CONTEXT_MENU_ALARM_SOUND + 1;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = ID_CONTEXT_MENU_SHARE + 1;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = ID_CONTEXT_MENU_STOP_PLAYBACK + 1;
    /**
     * Starts a second block at 11, above 1 to 6, for download and transport actions, so the two
     * ranges do not overlap.
     */
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY + 1;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = ID_CONTEXT_MENU_DOWNLOAD + 1;
    private static final int ID_CONTEXT_MENU_STREAM = ID_CONTEXT_MENU_CANCEL_DOWNLOAD + 1;
    private static final int ID_CONTEXT_MENU_PLAY = ID_CONTEXT_MENU_STREAM + 1;
    private static final int ID_CONTEXT_MENU_PAUSE = ID_CONTEXT_MENU_PLAY + 1;
    private static final int ID_CONTEXT_MENU_STOP = ID_CONTEXT_MENU_PAUSE + 1;
    private static final int ID_CONTEXT_MENU_REWIND = ID_CONTEXT_MENU_STOP + 1;
    private static final int ID_CONTEXT_MENU_DELETE = ID_CONTEXT_MENU_REWIND + 1;

    /**
     * Context-menu feature switches. With these starting values only the share entry is added, and
     * the ringtone, notification and alarm handlers check their switch again before doing
     * anything.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Playlist shown in the list. It is replaced when PlaylistManagerReceiver receives a loaded or
     * expanded playlist, or when onServiceConnected finds the service holding one with the same
     * playlist id.
     */
    private Playlist mPlaylist;
    /**
     * True when the track type array contains expandable items; the playlist then comes through
     * the manager rather than the arrays, a refresh action is offered, and onStop saves it.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mOrientationChanging;
    /**
     * Receivers are created by their register methods and nulled on unregister; a non-null field
     * is what marks one as registered.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Fetched in onCreate; every register and unregister method uses it, so they must run after
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver mSetRingtoneReceiver;

    // Dialog constants
    private static final int DIALOG_LOADING = 1;
    /**
     * Managed dialog ids: preparing the progress dialog runs getTrackInfo, and preparing the info
     * dialog fills it from the mTrackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Autoplay
    private int mAutoPlayTrack = -1;

    // Activity request, result constants
    private static final int EPISODE_ACTIVITY_RESULT = 1;

    // Refresh Action
    private boolean mStartProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored across
     * recreation.
     */
    private boolean mNeedRefreshAction;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs; expanding its action view is the
     * progress indicator.
     */
    private MenuItem mRefresh;

    // Blink state
    private boolean blinkOn = false;

    // Broadcast Receivers
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Registered only by registerAudioCacheServiceReceiver; its handler returns at once unless
     * isInPodcastMode is true.
     */
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    // Services
    private AudioCacheService mAudioCacheService;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected changes only
     * mBound, so callers null-check this field rather than reading mBound.
     */
    private AudioService mService;

    // Reference to cache
    private AudioCache mAudioCache;

    /**
     * Latest cache refresh task; each refreshAudioCache replaces it, and onStop cancels whichever
     * one is current.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    /**
     * Running track info lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result is shown.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * re-prepared progress dialog calls getTrackInfo for it again.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    private boolean mShowingTrackInfo;
    /**
     * Texts for the info dialog; each null or empty field hides its heading, rule and text in
     * onPrepareDialog.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    /**
     * Scroll offset of the dialog's scroll view, saved in onSaveInstanceState and reapplied after
     * the dialog lays out.
     */
    private int mTrackInfoScrollY;
    /**
     * Inflated in onCreateDialog and queried in onPrepareDialog and onSaveInstanceState.
     */
    private View mTrackInfoView;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int mOriginalRotation = -1;

    // Handler for synchronizing
    private final Handler mHandler = new Handler();

    /**
     * Remembers the pending request, then asks the user to allow system setting changes. OK opens
     * the write-settings screen for a result, which onActivityResult turns into the storage
     * permission step; Cancel, any other button or dismissing the dialog drops the pending
     * request.
     */
    private void askToModifySystemSettings(int requestCode, int requestPosition) {

        mPermissionRequestType = requestCode;
        mPermissionRequestPosition = requestPosition;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                i.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(i, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode version of attachSeekBar: with no seek bar it refreshes only the elapsed-time
     * label and, while the service plays, starts onEverySecond on that label. It returns early
     * when the service holds another playlist, so foreign playback is not shown here.
     */
    private void attachCurrentTime() {

        if (isInRadioMode()) {

            if (mService != null) {

                if (!isSamePlaylist()) {
                    return;
                }
                if (mService.isAlive()) {
                    // A null title view means it was cleared or never found, so the service's
                    // current text is fetched now.
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    // The service reports -1 when it has no position, which shows as 0:00.
                    int counter = mService.getCurrentPosition();
                    if (counter != -1) {
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) {
                            mTimeCurrent.postDelayed(onEverySecond, 1000L);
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
     * Ties the seek bar to the service when the service holds this playlist: the maximum is the
     * duration, progress the position, and user drags seek. Otherwise it disables the bar, resets
     * both labels to 0:00, shows no_track, stops the blink and redraws the list.
     */
    private void attachSeekBar() {

        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {

            if (mService != null && isSamePlaylist()) {

                mSeekBar.setEnabled(true);

                if (mService.isAlive()) {

                    // Maximum and progress both come from the service, so the bar spans the whole
                    // track in the service's own units.
                    mSeekBar.setMax(mService.getDuration());

                    // The title is refreshed when no view is cached, nothing has been shown yet,
                    // or it still reads no_track; other text, such as an error, is kept.
                    if (mTitle == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {

                        setStatusText(mService.getNowPlayingText());
                    }

                    int counter = mService.getCurrentPosition();
                    if (counter != -1) {
                        mSeekBar.setProgress(counter);
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    int totalTime = mService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(formatCounterString(totalTime));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        // Starts the refresh chain; onEverySecond reposts itself for as long as
                        // the service plays.
                        mSeekBar.postDelayed(onEverySecond, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // fromTouch separates user drags from setProgress calls made by this
                        // class, so programmatic updates do not seek. The label follows the thumb
                        // even when the service holds another playlist, but seeking happens only
                        // for this one.
                        if (fromTouch && mService != null) {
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
                // Play/pause follows the service's state only in this branch, where its playlist
                // is this one.
                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {

                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn so none keeps showing this playlist as playing.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cache service bind flags: mBindingToCache marks a bind in flight and mBoundToCache a live
     * connection; bindToAudioCache checks both so it binds once.
     */
    private boolean mBindingToCache;
    private boolean mBoundToCache;
    /**
     * On connect it points the cache service at the current map file and merges the old one; in
     * podcast mode it also turns on cached playback for a matching service playlist, gives the
     * adapter the cache and refreshes statuses. On disconnect the adapter loses its cache
     * reference.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Casts through LocalBinder to reach the service object itself.
            mAudioCacheService = (AudioCacheService)((LocalBinder)service).getService();

            mBoundToCache = true;

            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {

                if (mService != null && mPlaylist != null) {
                    Playlist serviceList = mService.getPlaylist();
                    // Cached playback is switched on only when the service already holds a
                    // playlist with the same ids.
                    if (mPlaylist.hasSameIds(serviceList)) {
                        mService.setUseAudioCache(true);
                    }
                }
                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode()) {

                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * mBinding is set when bindService is called and mBound only on connection;
     * unbindFromAudioService checks either, so a bind still in flight is also undone.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * On connect, the seek bar and blink are synced to the service, the playlist is reconciled
     * between the two sides, and any autoplay request is carried out; on disconnect only mBound is
     * cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            mService = (AudioService)((LocalBinder)service).getService();

            mBound = true;

            // Attached here because until now mService was null, so earlier calls had disabled the
            // bar.
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A paused track on this playlist starts the blinking time label straight away.
            if (mService != null && isSamePlaylist() &&
                    (mService.getState() == AudioService.State.Paused)) {

                startTimeBlink();
            }

            if (mPlaylist != null && mService != null) {

                Playlist temp = mService.getPlaylist();
                // An empty service takes this playlist. A service holding a playlist with the same
                // playlist id keeps its own copy, which becomes mPlaylist and the adapter's data
                // so current track and state match; a service with another playlist is left alone.
                if (temp == null || temp.size() == 0) {

                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                } else if (mPlaylist.hasSamePlaylistId(temp)) {

                    mPlaylist = temp;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    if (isInPodcastMode()) {

                        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    } else {
                        AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }
                if (isInPodcastMode()) {
                    refreshAudioCache();
                }
                // A requested track plays only if the service is stopped or paused on another
                // playlist, so reopening the screen during playback does not restart it; either
                // way the request is consumed.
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

            // Call initializeIndicators in case the playlist is null and we can't update them above
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible to mark a paused track;
     * stopTimeBlink stops it and forces the label visible so it is not left hidden.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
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
     * Polls the service once a second and reposts itself only while the service plays, so a pause
     * or stop ends the chain. With a seek bar it updates bar and label; without one, in radio
     * mode, just the label. Example: a position of -1 shows 0:00.
     */
    private Runnable onEverySecond = new Runnable() {

        public void run() {
            if (mService != null) {

                if (mSeekBar != null) {

                    int counter = mService.getCurrentPosition();
                    if (counter != -1) {
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    mSeekBar.setProgress(counter);

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000L);
                    }
                } else if (isInRadioMode()) {
                    int counter = mService.getCurrentPosition();
                    if (counter != -1) {
                        setTimeCurrent(formatCounterString(counter));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts and binds the cache service once. Starting it as well as binding keeps it running
     * after unbind, as a started service runs until stopped; when already bound, only the map file
     * is re-pointed and the old one merged.
     */
    private void bindToAudioCache() {

        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without calling startService, so the service lives through this binding until
     * playTrack or a button sends it a start intent. The player type rides in the bind intent.
     */
    private void bindToAudioService() {

        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app08.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * False without a cache service; otherwise true unless the file is queued, downloading,
     * downloaded or playing. Example: a STREAMING item returns true, so it still offers Download.
     */
    private boolean canDownload(String file) {

        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return !(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING);
    }

    /**
     * From API 23 writing system settings needs a user grant, checked with
     * Settings.System.canWrite; older versions answer true.
     */
    private boolean canModifySystemSettings() {

        if (android.os.Build.VERSION.SDK_INT >= 23) { // M = 23
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Unlike canDownload, a QUEUED item returns true here and a STREAMING one false.
     */
    private boolean canStream(String file) {

        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return !(status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING);
    }

    /**
     * True for any non-null URL other than the one last marked bad.
     */
    private boolean canTry7Html(String html) {
        return (html != null && !html.equals(mLastBad7Html));
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it asks the service
     * for the full path and checks that the file exists.
     */
    private boolean cacheFileExists(String cacheFile) {

        boolean bExists = false;

        if (mAudioCacheService != null) {

            if (cacheFile != null && cacheFile.length() > 0) {
                File file = new File(mAudioCacheService.getCacheFilePath(cacheFile));
                if (file.exists()) {
                    bExists = true;
                }
            }
        }
        return bExists;
    }

    /**
     * Picks share text from three sources in order: the service's now-playing text plus, for
     * podcast or isShoutcast items, the file URL; then the playlist's current item; then the
     * activity title from activity_000_titles. The result goes into a plain-text ACTION_SEND
     * intent.
     */
    private Intent createShareIntent() {

        String statusText = "";
        if (mService != null && mService.isAlive()) {

            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                statusText = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem currentItem = mService.getCurrentItem();
            if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
                if (statusText.length() > 0) {
                    statusText += " ";
                }
                statusText += currentItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            // Reached only when the service has no live player but the playlist still marks a
            // current track.
            statusText = getShareTextForItem(mPlaylist.getCurrentItem());
        }

        if (statusText.length() == 0) {
            statusText = getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                            R.array.activity_000_titles));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);

        return intent;
    }

    /**
     * Share intent for one row. It returns null after a toast when there is no playlist or no item
     * at that position, so callers must check the result.
     */
    private Intent createShareIntent(int track) {

        String statusText = "";
        if (mPlaylist != null) {

            AudioItem currentItem = mPlaylist.getItem(track);
            if (currentItem != null) {

                statusText = getShareTextForItem(currentItem);

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                                    R.array.activity_000_titles));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);

                return intent;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each time.
     */
    private void cycleRepeatMode() {

        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }

    /**
     * Builds an empty playlist shell carrying the current modes, parks it in the manager's static
     * slot and starts the manager with the resource ids of the four track arrays to expand and
     * save. The result arrives as PLAYLIST_EXPANDED; the refresh spinner started here stops then
     * or on ERROR_EXPANDING.
     */
    private void expandRemotePlaylistItems() {

        Intent intent = new Intent("org.velreria.app08.Audio44452.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio44452_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44452/playlist_360840_57219_44452")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();

        // If the builder yields nothing, a toast is shown and the list is rebuilt from the current
        // mPlaylist.
        if (playlist != null) {

            Audio44452_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44452_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44452_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44452_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44452_track_types);

            // Same file name as loadPlaylist and savePlaylist use, so an expanded list is what
            // later loads read.
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME",
                    "Audio44452_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Turns a millisecond count into display text through MathUtils.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * Class name recorded in playlists. The podcast branch names this class directly; the other
     * branch uses the runtime class, which is the same unless a subclass runs.
     */
    private String getActivityClassNameForPlaylist() {

        String name;
        if (isInPodcastMode()) {
            name = "org.velreria.app08.Audio44452";
        } else {
            name = getClass().getName();
        }
        return name;
    }

    private String getFirebaseActivityTypeEventName() {

        // Builds "audio_event".
        return new String(ACTIVITY_TYPE.toLowerCase() + "_event");
    }

    /**
     * Static, so it needs no activity instance; here it feeds getPendingLoadAndPlayIntent for
     * download-and-play. The PLAY intent carries the track index, player type, playlist id,
     * manager prefix, an optional title and, when the manager supplies one, a PendingIntent that
     * reloads the playlist file with a max age of 0.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType,
                                              int index, String title) {

        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context,
                AudioService.class);

        // Put the index and type into the intent
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", index);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);

        // Put the playlist ID into the intent
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44452_PlaylistManager.getPlaylistManagerPrefix());

        // Put the title in the intent
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }

        // Get the playlist load intent from Audio44452_PlaylistManager
        Intent loadIntent = Audio44452_PlaylistManager.getLoadIntent(context, "Audio44452_playlist.json", 0L);
        if (loadIntent != null) {
            // If we got the load intent OK, wrap it in a PendingIntent...
            PendingIntent playlistLoadIntent =
                    PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0);

            // ... and attach it to the play intent.
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        }

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and flags;
     * returns null only if no intent was built.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist,
                                                     int playerType, int index, String title,
                                                     int requestCode, int flags) {

        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, index, title);
        if (intent != null) {

            pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * In podcast mode the class is resolved by name, falling back to this class if lookup fails;
     * in other modes it is this class.
     */
    private Class<?> getPlayActivityClass() {

        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44452");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44452.class;
            }
        } else {
            return Audio44452.class;
        }
    }

    /**
     * Audio mode, true here, gives AUTOMATIC playback; any other mode gives MANUAL.
     */
    private Playlist.PlaybackMode getPlaybackMode() {

        Playlist.PlaybackMode playbackMode;
        if (isInAudioMode()) {
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        } else {
            playbackMode = Playlist.PlaybackMode.MANUAL;
        }
        return playbackMode;
    }

    /**
     * Music mode reads the stored mode; other modes use SEQUENTIAL. Only a null from preferences
     * falls back to the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {

        // Get the playlist mode from SharedPreferences, if this is a music activity
        Playlist.PlaylistMode mode;
        if (isInMusicMode()) {
            mode = getPlaylistModeFromPrefs();
        } else {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        // If there is no mode, try getting it from the playlist, then from the service.
        if (mode == null) {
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
     * A missing key yields SEQUENTIAL; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(
                    PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Distinct from Activity.getPreferences(int): this picks a named file for modes, while
     * saveListPositionToPrefs and setListPositionFromPrefs use the activity's own file through
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME,
                MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes do not repeat; other modes use the stored mode, and only a null
     * falls back to the playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Check the activity type and see if we should be repeating
        Playlist.RepeatMode mode;
        if (isInRadioMode() || isInPodcastMode()) {
            mode = Playlist.RepeatMode.OFF;
        } else {

            // Get repeat mode from SharedPreferences, if it is not a Radio or Podcast activity
            mode = getRepeatModeFromPrefs();

            // If there is no mode, try getting it from the playlist, then from the service.
            if (mode == null) {
                if (mPlaylist != null) {
                    mode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    mode = mService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same rules as getPlaylistModeFromPrefs, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Localised name of a RingtoneManager type for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int ringtone) {

        String type;
        switch (ringtone) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }
        return type;
    }

    /**
     * Composes "title (artist, album, date)" from whichever parts are non-empty, falls back to the
     * file name when there is no title, and wraps the result in the listening_to string. Example
     * outside podcast mode: title "Song", artist empty, album "B", date "2001" gives "Song (B,
     * 2001)". Podcast and isShoutcast items also get their file URL appended.
     */
    private String getShareTextForItem(AudioItem item) {

        String statusText = "";
        if (item != null) {

            // Look for the title
            String title = item.getTitle();
            if (title != null && title.length() > 0) {

                // Look for the artist, album, and date
                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotDate = false;
                String artist = item.getArtist();
                if (artist != null && artist.length() > 0) {
                    gotArtist = true;
                }
                String album = item.getAlbum();
                if (album != null && album.length() > 0) {
                    gotAlbum = true;
                }
                String date = item.getDate();
                if (date != null && date.length() > 0) {
                    gotDate = true;
                }
                statusText = title;
                // Parentheses appear only when at least one of the three parts is present; the
                // branches below place commas for each combination.
                if (gotArtist || gotAlbum || gotDate) {
                    statusText = title + " (";
                    if (gotArtist) {
                        statusText += artist;
                        if (gotAlbum) {
                            statusText += ", " + album;
                        }
                        if (gotDate) {
                            // Podcast dates are parsed with DateHelper and shown as an abbreviated
                            // date; other dates are shown exactly as stored.
                            if (isInPodcastMode()) {
                                Date itemDate = DateHelper.parseDate(date);
                                statusText += ", " +
                                        DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                statusText += ", " + date;
                            }
                        }
                    } else if (gotAlbum) {
                        statusText += album;
                        if (gotDate) {
                            if (isInPodcastMode()) {
                                Date itemDate = DateHelper.parseDate(date);
                                statusText += ", " +
                                        DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                statusText += ", " + date;
                            }
                        }
                    } else {
                        // Only the date is present in this branch.
                        if (isInPodcastMode()) {
                            Date itemDate = DateHelper.parseDate(date);
                            statusText +=
                                    DateUtils.formatDateTime(this,
                                            itemDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            statusText += date;
                        }
                    }
                    statusText += ")";
                }
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.getFile();
                }
            } else {
                // Untitled items show their file path instead, or nothing if that is empty too.
                String file = item.getFile();
                if (file != null && file.length() > 0) {
                    statusText = item.getFile();
                }
            }
        }

        // The wrapping happens even for empty text, so a null item still yields the listening_to
        // string with nothing filled in.
        statusText = getString(R.string.listening_to, statusText);

        return statusText;
    }

    /**
     * Called from onPrepareDialog of the progress dialog. Non-stream items get a metadata task,
     * assets through a file descriptor and others by path; stream items get a SevenTask unless
     * their URL is marked bad, in which case an empty result is shown at once. The success and
     * failure paths shown end by removing the progress dialog and showing the info dialog.
     */
    private void getTrackInfo(AudioItem item) {

        if (item == null) {
            // Posting defers the removal until onPrepareDialog, the caller, has returned.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44452.this,
                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                    "Error (AudioItem null)", null);
            return;
        }

        final AudioItem audioItem = item;

        if (!audioItem.getTrackType().isShoutcast()) {

            // Recorded so a recreated activity can redo the lookup.
            mGettingTrackInfo = item;
            MediaMetadataTaskCompletedListener mediaMetaDataListener =
                    new MediaMetadataTaskCompletedListener() {

                // Fills the dialog fields from the result, using blanks for artist, album and year
                // when the result is null, and replaces the progress dialog with the info dialog.
                public void onCompleted(MediaMetadata mediaMetadata) {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    mGettingTrackInfo = null;

                    mTrackInfoTitle = audioItem.getTitle();
                    if (mediaMetadata != null) {
                        mTrackInfoArtist = mediaMetadata.getArtist();
                        mTrackInfoAlbum = mediaMetadata.getAlbum();
                        mTrackInfoYear = mediaMetadata.getYear();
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
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            "MediaMetadata", null);
                }
            };
            if (audioItem.isAsset()) {

                AssetMediaMetadataTask task = new AssetMediaMetadataTask(mediaMetaDataListener);
                mTrackInfoMetadataTask = task;
                try {
                    // Build an asset path from the audioItem's file
                    String assetPath = audioItem.getFile();
                    // Assets live under the playlist folder. Example: folder
                    // "Audio44452/playlist_360840_57219_44452" and file "x.mp3" give that folder
                    // followed by "/x.mp3"; an empty folder leaves the file name unchanged.
                    String playlistFolder = mPlaylist.getFolder();
                    if (playlistFolder != null && !"".equals(playlistFolder)) {
                        assetPath = playlistFolder + "/" + assetPath;
                    }
                    // Load the asset descriptor
                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                    // Fire off the task
                    task.execute(assetFileDescriptor);
                } catch (IOException ioe) {
                    // A missing asset still shows the dialog, with title and description but no
                    // tag fields.
                    ioe.printStackTrace();
                    mTrackInfoMetadataTask = null;
                    mGettingTrackInfo = null;
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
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
                                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                        "Error (AssetFileDescriptor)", null);
                            }
                        });
                    }
                }
            } else {

                MediaMetadataTask task = new MediaMetadataTask(mediaMetaDataListener);
                mTrackInfoMetadataTask = task;
                // Non-asset items are read by their file string.
                task.execute(audioItem.getFile());
            }
        } else if (canTry7Html(audioItem.getFile())) {

            // Stream items reach here only when canTry7Html accepts their URL.
            mGettingTrackInfo = item;
            SevenTask.Listener sevenTaskListener = new SevenTask.Listener() {
                @Override
                public void onCompleted(SevenData result) {
                    showShoutcastTrackInfo(audioItem, result);
                }
                @Override
                public void onError(String url, int errorCode) {
                    // Both listed error codes mark the URL bad so later requests go straight to
                    // the empty result; other codes leave it unmarked.
                    switch (errorCode) {
                        case SevenTask.ERROR_NO_SEVEN_HTML:
                        case SevenTask.ERROR_BAD_SPEC:
                            mLastBad7Html = url;
                        default:
                            break;
                    }
                }
            };
            SevenTask task = new SevenTask(sevenTaskListener);
            mTrackInfoMetadataTask = task;
            task.execute(audioItem.getFile());
        } else {
            // A URL already marked bad: the dialog opens immediately with title and description
            // only.
            showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
        }
    }

    /**
     * Inflates the music control bar in audio mode and wires each control that exists in the
     * layout to onClick; missing buttons are skipped, so the same code serves layouts without
     * them.
     */
    private void initializeActivity() {

        // Inflate the view stub for the music or soundboard button bar
        if (isInAudioMode()) {
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, which keeps the id from the inflated layout;
                // setMediaControlsBackgroundColor later looks the bar up by R.id.music_controls.
                stub.setInflatedId(-1);
                View inf = stub.inflate();
                if (inf == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Locate and initialize various control buttons
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Syncs the shuffle and repeat icons with the effective modes, which fall back to stored
     * preferences when no playlist exists yet.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current playlist, then
     * restores the scroll position. With both playlist and service ready it honours an autoplay
     * request under the same stopped-or-other-playlist rule as onServiceConnected.
     */
    private void initializeList() {

        if (mRecyclerView != null) {

            if (mRecyclerView.getAdapter() == null) {
                if (isInPodcastMode()) {
                    mRecyclerView.setAdapter(new PodcastAdapter(this,
                            this,
                            this,
                            mPlaylist,
                            mAudioCacheService,
                            R.layout.audio_list_row_audio44452));
                } else {
                    mRecyclerView.setAdapter(new AudioAdapter(this,
                            this,
                            this,
                            mPlaylist,
                            R.layout.audio_list_row_audio44452));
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
            setListPositionFromPrefs();

            if (mPlaylist != null && mService != null) {
                if (mAutoPlayTrack >= 0) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                } else if (mAutoplayFirstTrack) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the clearing below is skipped.
                    return;
                }
                // Clears the first-track flag after an mAutoPlayTrack request too.
                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * True only for DOWNLOADING; false without a cache service.
     */
    private boolean isDownloading(String file) {

        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Counts both queued and active downloads; false without a cache service.
     */
    private boolean isDownloadingOrQueued(String file) {

        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
    }

    /* Checks if external storage is available for read */
    private static boolean isExternalStorageReadable() {

        String state = Environment.getExternalStorageState();

        // A read-only mount counts as readable.
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable() {

        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts as writeable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Fixed mode switches: audio and music answer true, podcast, radio and soundboard false, and
     * branches across the class key off these answers.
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
     * Counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * also counts as a phone.
     */
    private boolean isPhone() {

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /* This method returns true if mService.getPlaylist() yields a playlist that is the same as the
       current playlist. */
    private boolean isSamePlaylist() {

        // False when either side is null, so a true result also guarantees mService is set.
        return (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Scans every running service, with a limit of Integer.MAX_VALUE, for an exact class-name
     * match; null or empty names return false.
     */
    private boolean isServiceRunning(String serviceClassName){

        if (serviceClassName != null && !"".equals(serviceClassName)) {

            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(runningService.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("org.velreria.app08.Audio44452.PlaylistManager.action.LOAD", null,
                this, Audio44452_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44452_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Marks the track current, then, if the adapter has the item and the service is known, hands
     * the service this playlist and starts it with the play action and index. An unbound service
     * is bound with the same intent; a bound one gets its seek bar reattached. Without a service,
     * nothing beyond the current-track change happens.
     */
    private void playTrack(int position) {

        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem item;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                item = (AudioItem)adapter.getItem(position);
            } else {
                item = null;
            }
        } else {
            AudioAdapter adapter = (AudioAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                item = (AudioItem)adapter.getItem(position);
            } else {
                item = null;
            }
        }

        if (item != null && mService != null) {

            // Set the player type
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            // Create the intent to start the play action
            Intent intent = new Intent(mService.getPlayAction(),
                    null, this, mService.getClass());

            // Put the index into the intent
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

            // Podcast items resume from the cache's remembered offset; a negative value means
            // none.
            if (isInPodcastMode() && mAudioCacheService != null) {

                int seek = mAudioCacheService.getSeek(item.getFile());
                if (seek >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
                }
            }

            startService(intent);

            // Make sure the first playback doesn't pull up an old title
            mTitle = null;

            // Binding with the play intent also sets mBinding so onStop can undo it.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {

                attachSeekBar();
            }
        }
    }

    /**
     * Each call replaces mRefreshAudioCacheTask, and only the latest one is cancelled in onStop.
     */
    private void refreshAudioCache() {

        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * The null check makes registration idempotent; the filter covers each cache broadcast the
     * receiver handles.
     */
    private void registerAudioCacheServiceReceiver() {

        if (mAudioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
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
     * Same pattern for playback broadcasts; called from onStart.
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
     * Same pattern for manager results; called from onStart.
     */
    private void registerPlaylistManagerReceiver() {

        if (mPlaylistManagerReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44452.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Listens for the ringtone service's result and error broadcasts.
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
     * Records the pending request, then branches: without the storage permission it asks for it,
     * first explaining through a dialog when the system advises a rationale; with the permission
     * already granted it sets the sound at once and clears the pending request. A request that is
     * granted later resumes in onRequestPermissionsResult.
     */
    private void requestWriteExternalStoragePermission(int requestCode, int requestPosition) {

        mPermissionRequestType = requestCode;
        mPermissionRequestPosition = requestPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell which sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio44452.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current track, in the activity's own preferences; commit writes synchronously.
     */
    private void saveListPositionToPrefs() {

        if (mLayoutManager != null) {

            int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * The playlist travels through the manager's static setter, not the intent; the SAVE action
     * then writes it to the shared file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("org.velreria.app08.Audio44452.PlaylistManager.action.SAVE", null,
                this, Audio44452_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44452_playlist.json");
        Audio44452_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Written to the named file chosen by getPreferences(); getPlaylistModeFromPrefs reads it
     * back.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode mode) {

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Written beside the playlist mode; getRepeatModeFromPrefs reads it back.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode mode) {

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Validates before handing the item to SetRingtoneService: storage must be writable, a
     * playlist must exist, the position must be valid and the item must not be an isShoutcast
     * stream. Each failure shows a toast, naming the sound type where relevant.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidTrack(position)) {
                    item = mPlaylist.getItem(position);
                }
                if (item != null) {

                    // Don't try to set live stream as ringtone
                    if (item.getTrackType().isShoutcast()) {

                        Toast.makeText(Audio44452.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {

                        // Don't try to set ringtone on WiFi
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Reached on phones for every type, and on other devices for
                            // notification and alarm sounds.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.getFolder());
                            intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio44452.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio44452.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio44452.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio44452.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs, or the top when nothing is saved.
     */
    private void setListPositionFromPrefs() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * -1 means use the toolbar theme's primary text colour; if the theme lookup yields 0 the
     * previous colour stays. The disabled tint is derived from the result through the theme.
     * Active controls and labels get the main colour; shuffle and repeat start with the disabled
     * tint until their indicators are set.
     */
    private void setMediaControlColors(int color) {

        if (color == -1) {

            // Use the default theme's primary text color instead
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getTextColorPrimary(themedContext);
                mediaControlsColor = color;
            }
        } else {
            mediaControlsColor = color;
        }
        mediaControlsColorDisabled = mediaControlsColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            mediaControlsColorDisabled =
                    ThemeUtils.getDisabledColor(themedContext, mediaControlsColor);
        }

        // Locate and tint various control buttons

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {

            play.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {

            pause.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {

            title.setTextColor(mediaControlsColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {

            timeCurrent.setTextColor(mediaControlsColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {

            prev.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {

            next.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {

            shuffle.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {

            repeat.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);

        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {

            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    /**
     * -1 leaves the layout's own background.
     */
    private void setMediaControlsBackgroundColor(int color) {

        if (color != -1) {

            mediaControlsBackgroundColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * In music mode the mode is applied to this playlist and to the service's copy. Shuffle
     * reorders this playlist, and the service copy takes the same order through copySequence,
     * shuffling on its own only if the copy fails. The icon and preference follow, and non-empty
     * status text is toasted. Radio mode skips the icon and the shuffling.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String statusText) {

        if (isInMusicMode()) {

            Playlist playlist = null;
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(mode);
                if (mode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                playlist = mService.getPlaylist();
            }
            if (playlist != null) {
                playlist.setPlaylistMode(mode);
                if (mode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean newSequence = true;
                    if (mPlaylist != null) {
                        // copySequence reports success, so newSequence is true only when the
                        // sequence could not be copied.
                        newSequence = !playlist.copySequence(mPlaylist);
                    }
                    if (newSequence) {
                        playlist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(mode);
            savePlaylistModeToPrefs(mode);

            if (statusText != null && statusText.length() > 0) {
                statusToast(statusText);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(mode);
            }
            Playlist playlist = null;
            if (mService != null) {
                playlist = mService.getPlaylist();
            }
            if (playlist != null) {
                playlist.setPlaylistMode(mode);
            }
            savePlaylistModeToPrefs(mode);
            if (statusText != null && statusText.length() > 0) {
                statusToast(statusText);
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon at
     * full colour, and ALL_TRACKS the plain icon at full colour.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {

            switch (mode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so the change applies to current playback, then this playlist,
     * the icon and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

        if (mService != null) {
            mService.setRepeatMode(mode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }

        setRepeatIndicator(mode);
        saveRepeatModeToPrefs(mode);

        if (statusText != null && statusText.length() > 0) {
            statusToast(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only brightens its tint; SEQUENTIAL and unknown
     * values reset the icon and dim it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode mode) {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Remembers the text even when no title view exists yet, so it can be saved and shown later.
     */
    private void setStatusText(String text) {

        mStatusText = text;

        if (mTitle == null) {
            mTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    /**
     * Caches the label on first use; a missing view is ignored.
     */
    private void setTimeCurrent(String time) {

        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(time);
        }
    }

    private void setTimeTotal(String time) {

        if (mTimeTotal == null) {
            mTimeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(time);
        }
    }

    /**
     * The shared empty instance is matched by identity and treated like no data. Otherwise the
     * title gains the current song after a blank line, and the extra block lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * blank on both paths.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenItem) {

        if (sevenItem != null && sevenItem != SevenData.emptyItem()) {
            // Build a description
            String lineSeparator = System.getProperty("line.separator");
            String title;
            if (sevenItem.getSongTitle().length() > 0) {
                title = audioItem.getTitle() + lineSeparator + lineSeparator +
                        sevenItem.getSongTitle();
            } else {
                title = audioItem.getTitle();
            }
            mTrackInfoTitle = title;
            String streamStatus;
            // Any non-zero stream status reads as online.
            if (sevenItem.getStreamStatus() != 0) {
                streamStatus = getString(R.string.metadata_status_online);
            } else {
                streamStatus = getString(R.string.metadata_status_offline);
            }
            String currentListeners = getString(R.string.metadata_current_listeners,
                    sevenItem.getCurrentListeners(), sevenItem.getUniqueListeners());
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    sevenItem.getPeakListeners());
            String maxListeners = getString(R.string.metadata_max_listeners,
                    sevenItem.getMaxListeners());
            String bitRate = getString(R.string.metadata_bitrate,
                    sevenItem.getBitrate());
            mTrackInfoShoutcast = streamStatus + lineSeparator +
                    currentListeners + lineSeparator +
                    peakListeners + lineSeparator +
                    maxListeners + lineSeparator +
                    bitRate;
        } else {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers back presses and outside taps.
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Clears the lookup state and posts the dialog swap to mHandler, which was created with the
     * activity on the main thread, so the swap runs there whichever thread delivers the result.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenItem) {

        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFromSevenData(audioItem, sevenItem);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html",
                            null);
                }
            });
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is stored and
     * onCreateOptionsMenu starts it.
     */
    private void startProgress() {

        if (mRefresh != null) {
            // Let's spin the refresh icon
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {

            mStartProgressWhenActionReady = true;
        }
    }

    private void startTimeBlink() {

        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void statusToast(String text) {

        if (text != null && text.length() > 0) {

            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Also clears any deferred start, so a spinner requested before the menu existed does not
     * appear later.
     */
    private void stopProgress() {

        if (mRefresh != null) {
            // Let's stop the progress indicator
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the bar to 0 and the label to 0:00 without touching the service.
     */
    private void stopSeekBar() {

        if (mSeekBar == null) {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Forces the label visible after stopping, in case the blink left it hidden; nothing happens
     * until the label has been found.
     */
    private void stopTimeBlink() {

        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles a freshly loaded playlist with the service. If the service's copy differs from
     * mPlaylist and has the same ids as the new one, the new playlist's current track is set to
     * the service's current item; the service's state is copied and the service adopts the new
     * playlist. A service holding a different playlist is left untouched.
     */
    private void synchronizeWithService(Playlist temp) {

        if (mService != null && temp != null) {
            Playlist src = mService.getPlaylist();
            if (src != null) {
                Playlist.logOutGuts(temp, src);
                if (!src.equalsIgnorePlayerState(mPlaylist)) {
                    if (src.hasSameIds(temp)) {
                        // Example: if the service's index 3 still holds its playing file, 3 is
                        // used; otherwise find searches the new playlist for the item, and
                        // findByFile searches by its file when find returns -1.
                        int srcTrack = src.getCurrentTrack();
                        int destTrack;
                        if (srcTrack != -1 &&
                                AudioItem.haveSameFile(src.getItem(srcTrack),
                                        mService.getCurrentItem())) {
                            destTrack = srcTrack;
                        } else {
                            destTrack = -1;
                            AudioItem audioItem = mService.getCurrentItem();
                            if (audioItem != null) {
                                destTrack = temp.find(audioItem);
                                if (destTrack == -1) {
                                    destTrack = temp.findByFile(audioItem.getFile());
                                }
                            }
                        }
                        if (temp.isValidTrack(destTrack)) {
                            temp.setCurrentTrack(destTrack);
                        }
                    } else {
                        // Another playlist is loaded in the service, so it keeps it.
                        return;
                    }
                }
                temp.setPlayerState(mService.getState());
            }
            mService.setPlaylist(temp);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds only after a connection, and clears the service reference.
     */
    private void unbindFromAudioCache() {
        // Unbind from the audio cache service
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Also undoes a bind still in flight.
     */
    private void unbindFromAudioService() {
        // Unbind from the audio service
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
     * Pause shows only when the service plays this playlist; in any other case play shows, so
     * foreign playback does not offer pause here.
     */
    private void updatePlayPauseMediaButtons(boolean playing) {

        boolean samePlaylist;
        samePlaylist = playing && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (samePlaylist) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (samePlaylist) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Abstract class overrides */

    @Override
    public void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int position) {

        // Builds the long-press menu for a valid row. Each entry uses its action as group id and
        // the row position as item id. The podcast branch offers download, stream, transport and
        // delete entries according to cache status and playback state; the other branch offers
        // ringtone, notification, alarm and share entries, each behind its switch.
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {

            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {

                if (mAudioCacheService != null) {

                    // Remote, non-isShoutcast items not yet in the cache.
                    if (item != null && item.isStreaming() && !item.isShoutcast() &&
                            mAudioCacheService != null && !mAudioCacheService.isCached(item.getFile())) {

                        if (mDownloadEnabled && canDownload(item.getFile())) {

                            CacheItem.Status status = mAudioCacheService.getStatus(item.getFile());
                            // A streaming item offers Download but not Download and play.
                            if (status != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                        if (isDownloading(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(item.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        boolean samePlaylist =
                                (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
                        boolean currentTrack =
                                (samePlaylist && mPlaylist.isCurrentTrack(position));
                        // currentTrack already implies the same playlist, so mService is non-null
                        // here.
                        if (currentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (currentTrack && (mService.isPlaying() || mService.isPaused())) {

                            menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
                            // For other rows, a remembered cache offset above 0 offers Rewind.
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {

                        // Cached or local items: play, pause, stop and rewind follow the
                        // playlist's stored player state, and cached files can be deleted.
                        boolean samePlaylist =
                                (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
                        boolean currentTrack =
                                (samePlaylist && mPlaylist.isCurrentTrack(position));
                        AudioService.State state = mPlaylist.getPlayerState();

                        if (!currentTrack || state != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (currentTrack) {
                            if (state == AudioService.State.Playing ||
                                    state == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(item.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        if (item != null && mAudioCacheService.isCached(item.getFile())) {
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

                // Ringtone is offered only on phones, matching the check in setAsRingtone.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics.
        return getString(R.string.Audio44452_activity_title);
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
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared check.
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /* Callback class overrides */
    @Override
    public void itemClicked(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Podcast mode opens
        // this activity for the episode after an interstitial; other modes play the row at once
        // and log it.
        if (position < 0) {
            return;
        }

        if (isInPodcastMode()) {
            Intent intent = new Intent(this, Audio44452.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Audio44452_PlaylistManager.setPlaylist(mPlaylist);
            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
        } else {

            playTrack(position);
            AndromoFirebaseAnalytics.recordEvent(
                    getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(),
                    "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44452", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings result matters: if the grant is now in place, a pending request
        // moves on to the storage permission step; otherwise it is dropped. The result code is not
        // read, because the grant is checked directly.
        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                if (canModifySystemSettings()) {

                    if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {

                        requestWriteExternalStoragePermission(mPermissionRequestType,
                                mPermissionRequestPosition);
                    }
                } else {

                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id. Play targets this playlist; prev and next control the service
        // only when it holds this playlist and otherwise just move this playlist's cursor.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (mService != null) {

                        // Hands the service this playlist first, so play starts from mPlaylist's
                        // current track, or index 0 when there is no playlist.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        Intent intent =
                                new Intent(mService.getPlayAction(), null, this, mService.getClass());
                        // Put the index into the intent
                        int index = mPlaylist != null ? mPlaylist.getCurrentTrack() : 0;
                        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", index);
                        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                        startService(intent);

                        AndromoFirebaseAnalytics.recordEvent(
                                getFirebaseActivityTypeEventName(),
                                "activity_name",
                                getActivityTitleForAnalytics(),
                                "action",
                                "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44452", null);
                    }
                    break;
                case R.id.pause:
                    if (mService != null) {
                        Intent intent =
                                new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (mService != null) {
                        Intent intent =
                                new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, prev sends the rewind action;
                    // otherwise only the highlighted track moves.
                    if (isSamePlaylist()) {
                        Intent intent =
                                new Intent(mService.getRewindAction(), null, this, mService.getClass());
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
                    if (isSamePlaylist()) {
                        Intent intent =
                                new Intent(mService.getSkipAction(), null, this, mService.getClass());
                        startService(intent);
                    } else if (mPlaylist != null) {
                        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = mRecyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.PlaylistMode mode;
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        mode = Playlist.PlaylistMode.SHUFFLE;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.PlaylistMode.SEQUENTIAL;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    cycleRepeatMode();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position and the group id the action. Example: long-pressing
        // row 4 and choosing Share arrives with group 4 and item id 4; choosing Stop arrives with
        // group 17 and item id 4.
        int position = item.getItemId();
        // Entries with item id -1 carry no row and go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: with system-settings write access
            // the storage permission step runs, otherwise the settings screen is requested first.
            case ID_CONTEXT_MENU_RINGTONE:
                if (bContextRingtoneEnabled) {

                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                position);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (bContextNotificationSoundEnabled) {

                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                position);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (bContextAlarmSoundEnabled) {

                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_SHARE:
                if (bContextShareEnabled) {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_TRACK_INFO:
                // Showing the progress dialog triggers onPrepareDialog, which starts the lookup.
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    // Remote non-isShoutcast items only. A pending play intent goes to the cache
                    // service so playback starts after the download; without a bound cache the
                    // same request is sent as a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {

                        // Get a request code
                        int request = RequestCode.getNext();
                        // Get the pending play intent
                        PendingIntent intent =
                                getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position,
                                        audioItem.getTitle(), request, 0);
                        // If we got it, pass it to AudioCacheService
                        if (intent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(
                                        audioItem.getFile(), false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI",
                                        audioItem.getFile());
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(downloadIntent);
                            }
                        } else {
                            // Without a play intent nothing is downloaded and no analytics are
                            // recorded.
                            Toast.makeText(Audio44452.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        AndromoFirebaseAnalytics.recordEvent(
                                getFirebaseActivityTypeEventName(),
                                "activity_name",
                                getActivityTitleForAnalytics(),
                                "action",
                                "Play");
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                                "Audio44452", null);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    // Plain download: same routing without autoplay.
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI",
                                    audioItem.getFile());
                            serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getFile());
                        return true;
                    }
                }
                return true;
            // Play and Stream both go through playTrack.
            case ID_CONTEXT_MENU_PLAY:
            case ID_CONTEXT_MENU_STREAM:
                playTrack(position);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44452", null);
                return true;
            case ID_CONTEXT_MENU_PAUSE:
                // Pause, Stop and Rewind act on the service only when it holds this playlist and
                // the row is its current track.
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist =
                            mPlaylist.hasSameIds(mService.getPlaylist())
                                    && mPlaylist.isCurrentTrack(position);
                    if (samePlaylist) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent serviceIntent =
                                new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist =
                            mPlaylist.hasSameIds(mService.getPlaylist())
                                    && mPlaylist.isCurrentTrack(position);
                    if (samePlaylist) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent serviceIntent =
                                new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean needToUpdate = false;
                    boolean samePlaylist =
                            mPlaylist.hasSameIds(mService.getPlaylist())
                                    && mPlaylist.isCurrentTrack(position);
                    if (samePlaylist) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        needToUpdate = true;
                        // The remembered cache offset is reset too, so a later play starts from 0.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        }
                    } else if (mAudioCacheService != null) {
                        // For other rows only the remembered offset is reset.
                        mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        needToUpdate = true;
                    }
                    if (needToUpdate) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {

                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        // Direct call when bound, otherwise a DELETE intent to the cache service.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        } else {
                            Intent deleteIntent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("org.velreria.app08.extra.FROM_URI",
                                    audioItem.getFile());
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores saved track info and flags, reads an autoplay track from the launch
     * intent, then obtains the playlist: an expandable one is requested from the manager
     * asynchronously, a plain one is built from the resource arrays and shown at once. If the
     * manager is already busy, only the flags are recomputed and the spinner resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before any register call, all of which use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44452_activity_title);

        initializeActivity();

        // Set up our recycler view
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Position in activity_000_classes, used for the fallback share title.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    R.array.activity_000_classes);
        }

        // Stays true unless a pending track-info lookup is restored.
        boolean playlistInstanceNull = true;
        if (savedInstanceState != null) {

            // Recover whether TrackInfo is showing
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Recover if we're getting track info
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                playlistInstanceNull = false;
            }

            // Recover track info strings
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                // Put back on screen right away, before the service connects.
                setStatusText(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {

            // Track to play once the service connects; -1 means none.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoplayFirstTrack = false;

        if (!Audio44452_PlaylistManager.isLoadingOrExpanding(this)) {

            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44452_track_types, R.array.Audio44452_track_files);
            if (mPlaylistIsExpandable) {

                mNeedRefreshAction = true;

                // A fresh start loads with the one-day maximum age; a restart that must show or
                // redo track info passes 0.
                loadPlaylist(!mShowingTrackInfo && playlistInstanceNull ? MAX_AGE_MILLISECS : 0L);
            } else {

                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44452/playlist_360840_57219_44452")
                        .setItems(this, R.array.Audio44452_track_files, R.array.Audio44452_track_titles,
                                R.array.Audio44452_track_descriptions, R.array.Audio44452_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        } else {

            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed, since nothing restored them.
                mNeedRefreshAction = mPlaylistIsExpandable =
                        Playlist.arrayContainsExpandableItems(this, R.array.Audio44452_track_types,
                                R.array.Audio44452_track_files);
            }
            // An expansion already running resumes the refresh spinner.
            if (Audio44452_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a banner ad to the bottom of the screen if ads are enabled
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, layout, false);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // Rotation at creation, kept in mOriginalRotation.
                mOriginalRotation = display.getRotation();
            }
        }

        // Set the default colors for the media controls.
        setMediaControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds the two managed dialogs; other ids go to super. The info dialog's view is kept in
        // mTrackInfoView for onPrepareDialog, and both its OK and cancel clear mShowingTrackInfo,
        // which onPrepareDialog and onSaveInstanceState check.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:

                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog trackProgressDialog = new ProgressDialog(this);
                trackProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog from
                // the managed set.
                trackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // With no task running, only the dialog's own cancel takes effect.
                        if (mTrackInfoMetadataTask != null) {

                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = trackProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Music mode is true here, so the audio menu is the one inflated.
        MenuInflater inflater = getMenuInflater();

        if (isInMusicMode()) {
            inflater.inflate(R.menu.audio_list_options_menu, menu);
        } else if (isInRadioMode()) {
            inflater.inflate(R.menu.radio_list_options_menu, menu);
        } else if (isInPodcastMode()) {
            inflater.inflate(R.menu.podcast_list_options_menu, menu);
        } else {
            inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        }

        if (bOptionsMenuShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The global preferences entry shows in podcast mode or when enabled app-wide.
        boolean showGlobalPrefsOption = isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled();

        // With a refresh action the item is kept and any deferred spinner starts now; otherwise
        // the item is removed and mRefresh nulled, so startProgress only defers.
        if (mNeedRefreshAction) {
            mRefresh = (MenuItem)menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, showGlobalPrefsOption);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, layout, false);
    }

    @Override
    protected void onDestroy() {

        // Cancels a running lookup so its callback does not touch this activity's dialogs after
        // destruction.
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;

        // Cleared here rather than on disconnect.
        mService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items marked handled return true; the rest are offered to super, and false is returned
        // only if super also declines.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Podcast only: reopens this activity on the current track when the service holds
                // this playlist; otherwise a toast.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int tempTrack = mPlaylist.getCurrentTrack();
                    if (samePlaylist && tempTrack != -1) {
                        Intent intent = new Intent(this, Audio44452.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", tempTrack);
                        Audio44452_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so initializeList can restore it
                // once the expansion arrives.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44452", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                handled = true;
                break;
            case R.id.share:

                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (mService != null) {
                    Intent serviceIntent =
                            new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Shuffle items change the mode but leave handled false, so super also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves scroll position and playback position each time the screen is left.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Fills the info dialog from the mTrackInfo fields, hiding each section whose text is null
        // or empty; preparing the progress dialog starts the lookup for mGettingTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                if (mShowingTrackInfo && mTrackInfoView != null) {

                    TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            titleView.setText(mTrackInfoTitle);
                        } else {
                            // An empty title still shows the track_has_no_title text rather than
                            // hiding the row.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {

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
                    TextView albumTextView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {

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
                    TextView yearTextView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {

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
                    TextView shoutcastTextView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {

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
                    TextView descriptionTextView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(mTrackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out, when the
                            // saved offset has content to scroll to.
                            final ScrollView scrollview =
                                    (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Also runs after recreation, when the managed dialog is restored, which restarts
                // the saved lookup.
                getTrackInfo(mGettingTrackInfo);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.RepeatMode mode;

        // Checks the submenu entries matching the effective modes each time the menu opens: music
        // mode handles shuffle and repeat, soundboard only repeat off or single, podcast the
        // visibility of goto_current_track.
        if (isInMusicMode()) {

            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    item = submenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    mode = getRepeatMode();
                    int id;
                    switch (mode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        case OFF:
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    item = submenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {

            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    mode = getRepeatMode();
                    int id;
                    switch (mode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    item = submenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {

            MenuItem item = menu.findItem(R.id.goto_current_track);
            if (item != null) {
                boolean enabled = false;
                if (mPlaylist != null && mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int tempTrack = mPlaylist.getCurrentTrack();
                    if (samePlaylist && tempTrack != -1) {
                        enabled = true;
                    }
                }
                item.setVisible(enabled);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted permission sets the sound for the remembered row; a denial does nothing.
        // Either way the pending request is cleared afterwards, and unknown codes go to super.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A finished expansion is run again and a saved playlist is reloaded with the one-day
        // maximum age.
        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44452_PlaylistManager.getStatus(this);
            // Only EXPANDED and SAVED trigger work; any other status leaves the list alone.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change in progress; onPause clears it.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Writes track-info state, the bad URL, the refresh flags and the status text under the
        // keys onCreate reads back; the scroll offset is saved only while the info dialog is
        // showing.
        super.onSaveInstanceState(savedInstanceState);

        if (mGettingTrackInfo != null) {
            // Saved only while a lookup is pending, which is how onCreate detects one.
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", mLastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        savedInstanceState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on each start.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds and registers on each start; onStop undoes each step, so the two methods must stay
        // in step.
        bindToAudioService();

        registerAudioServiceReceiver();

        registerSetRingtoneReceiver();

        registerPlaylistManagerReceiver();

        // Runs with whatever service reference remains; onServiceConnected calls it again once the
        // new binding is live.
        attachSeekBar();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding it.
        if (mPlaylistIsExpandable && !Audio44452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();
        // Leaves the time label visible for the next start.
        stopTimeBlink();

        unregisterAudioServiceReceiver();

        unregisterSetRingtoneReceiver();

        unregisterPlaylistManagerReceiver();

        // Make sure the first playback doesn't pull up an old title
        mTitle = null;
        // attachSeekBar looks the bar up again on the next start.
        mSeekBar = null;

        // Stops the spinner and drops any deferred start.
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int controlsColor) {

        // The swatch supplies background and control colours; -1 for either keeps the defaults.
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(controlsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // audio_main holds the recycler, the music control stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles cache service broadcasts in podcast mode only: status changes redraw the list,
     * deletion of a listed file shows a toast, a LOADED broadcast for either cache map refreshes
     * statuses, and errors with a message are toasted.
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
            } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mPlaylist != null) {
                        mPlaylist.findByFile(fromUri);
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mPlaylist != null) {
                        int track = mPlaylist.findByFile(fromUri);
                        if (track != -1) {

                            Toast.makeText(Audio44452.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                // Reacts only to the two map files this screen uses.
                if (filename != null && (filename.equals(CACHE_FILENAME) ||
                        filename.equals(OLD_CACHE_FILENAME))) {

                    refreshAudioCache();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio44452.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts for this playlist: state changes drive the seek bar, buttons,
     * blink and title; position changes move the bar and label; now-playing text updates the
     * title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isSamePlaylist()) {
                // We will see callbacks from other activities, if they have their service running
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {

                String stateAsString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold an exact State constant name.
                AudioService.State state = AudioService.State.valueOf(stateAsString);

                switch (state) {
                    // Stopped: bar and label reset, and a title other than no_track is blanked.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Preparing shows the new title and pause at once and resets the counters
                    // before playback begins.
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
                    // Playing reattaches the seek bar in music mode, which restarts the
                    // once-a-second updates.
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: play reappears and the label blinks.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {

                if (mSeekBar != null) {
                    int position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                } else if (isInRadioMode()) {
                    int position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(position));
                }
            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                if (isInAudioMode()) {
                    String statusText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; text arriving while stopped blanks the title
                    // unless the title currently reads no_track.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        if (mService != null &&
                                mService.getState() == AudioService.State.Stopped &&
                                mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setStatusText(statusText);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to manager results: a loaded or expanded playlist becomes mPlaylist with the current
     * modes, is reconciled with the service and shown; a failed load triggers an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before mPlaylist is replaced, so it compares the service with the old
                // playlist; a service with no playlist counts as matching.
                boolean samePlaylist = (mService != null &&
                        (mService.getPlaylist() == null ||    // Startup state
                                mService.getPlaylist().hasSameIds(mPlaylist)));
                // Modes are read before the swap, so the new playlist takes them from preferences
                // or the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist tempPlaylist = Audio44452_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {

                    mPlaylist = tempPlaylist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    if (mService != null &&
                            isSamePlaylist() &&
                            (mService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing usable was loaded, so the remote items are expanded instead.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = (mService != null &&
                        (mService.getPlaylist() == null ||    // Startup state
                                mService.getPlaylist().hasSameIds(mPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist tempPlaylist = Audio44452_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {

                    mPlaylist = tempPlaylist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();

                    if (samePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopProgress();
            } else if ("org.velreria.app08.Audio44452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.velreria.app08.Audio44452.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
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

    /**
     * Background pass over the playlist that repairs cache statuses: cached entries whose file
     * vanished are uncached, DOWNLOADED entries become cached or reset to NONE, queued downloads
     * are restarted when storage is writable, and playing or streaming marks move to the item the
     * service is on. It reads mPlaylist and both services from the worker thread.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... arguments) {

            boolean changes = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                boolean ok = FileUtils.isExternalStorageReadable();
                boolean okW = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // With another playlist in the service, the empty item is used, so no row
                    // counts as current.
                    AudioItem audioItem =
                            samePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int len = mPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String file = item.getFile();
                            boolean sameFile = item.hasSameFileAs(audioItem);
                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);
                                if (cacheItem.isCached()) {
                                    // ok is false when storage is unreadable, so entries are then
                                    // treated as missing.
                                    boolean exists = ok && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.getStatus();
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = ok && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(file, true);
                                        } else {
                                            mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // Queued remote items are requeued only when storage is writable.
                                if (okW && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one becomes STOPPED.
                                    if (!samePlaylist || !sameFile) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING according
                            // to its data source, or PAUSED; a stopped service adds no mark.
                            if (samePlaylist && sameFile) {
                                if (mService.isPlaying()) {
                                    if (mService.isRemoteDataSource()) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                                        changes = true;
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                                        changes = true;
                                    }
                                } else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked.
                    int len = mPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String file = item.getFile();
                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);
                                if (cacheItem.isCached()) {
                                    boolean exists = ok && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.getStatus();
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = ok && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(file, true);
                                        } else {
                                            mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (mPlaylist != null) {

            }

            return new Boolean(changes);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changes) {

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changes && mRecyclerView != null) {

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
