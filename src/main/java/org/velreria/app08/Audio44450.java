/*
 * Runs a music-player screen that lists a playlist, either built straight from resource arrays or
 * loaded and expanded by a playlist-manager service when the arrays hold remote items, and plays
 * it through a bound AudioService. Playback state comes back as local broadcasts to
 * AudioServiceReceiver, which drives the seek bar, time labels, play/pause buttons and status
 * text, while onEverySecond polls the position once a second during playback. The mode methods
 * return constants (audio and music true; podcast, radio and sound board false), and these choose
 * the adapter, menus, preference file and which branches run. Shuffle and repeat modes are stored
 * in shared preferences and applied to both the local playlist and the service's copy. Each row's
 * context menu leads to track-info dialogs, share intents and ringtone setting, the last gated by
 * a write-settings step and then a storage-permission step.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the music controls and its own row-click and
 * context-menu listener for both adapters; initializeList passes `this` three times to whichever
 * adapter it builds.
 */
public class Audio44450 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener
{
    private static final String TAG = "AudioActivity";

    /**
     * Player type sent to the service in every start intent and setPlayerType call, so the bound
     * service, the play intents and pending load-and-play intents all name the same player.
     */
    private static final int mPlayerType = 0;

    /**
     * Map file the cache service is told to use on every connect; the older file name is passed to
     * mergeAndDeleteAudioCacheMapFile right after, and a LOADED broadcast naming either file
     * triggers a cache refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44450_cache.dat";
    /**
     * Maximum age handed to the playlist manager when loading the saved playlist file: 1000 * 60 *
     * 60 * 24 = 86,400,000 ms. Loads made while track info is being shown or fetched pass 0
     * instead.
     */
    static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day

    /**
     * Counter text shown whenever the service reports position -1, no track of this playlist is
     * loaded, or playback stops.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    private static final String PLAYLIST = "PLAYLIST";
    /**
     * Preference keys holding enum names; getPlaylistModeFromPrefs and getRepeatModeFromPrefs read
     * them back with valueOf, and the save methods write name().
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    // Activity type for analytics
    private static final String ACTIVITY_TYPE = "Audio";

    // Set this to false to disable download menu
    private static boolean mDownloadEnabled = true;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * getPreferences() opens this file in audio mode and the sound-board file otherwise, so the
     * two modes keep separate shuffle and repeat settings.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * Set in onServiceConnected and cleared only in onDestroy. Clicks, menus and broadcasts can
     * arrive before binding completes, which is why nearly every use checks it for null first.
     */
    private AudioService mService;
    /**
     * Obtained in onCreate; all four receivers register on it, so they only see broadcasts sent
     * inside this process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * -1 until onCreate looks this class up in activity_000_classes; the index then selects the
     * activity title used as fallback share text.
     */
    int mActivityIndex = -1;

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    /**
     * The list the UI shows. It is replaced by the service's own instance when the playlist ids
     * match on connect, and by the manager's list when a load or expansion finishes.
     */
    private Playlist mPlaylist;
    /**
     * True when the track arrays contain expandable items. It decides between building and loading
     * in onCreate, whether onStop saves, and whether onRestart reloads; it survives recreation
     * through the instance state.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Cleared in onCreate and again whenever initializeList or onServiceConnected finds both
     * playlist and service, so it never triggers more than one play.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
     * onServiceConnected and initializeList first sees both a playlist and a service consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache mAudioCache;
    /**
     * Bound cache service; null before the connection callback and after unbinding, so the podcast
     * adapter, the status checks and the refresh task all test it first.
     */
    private AudioCacheService mAudioCacheService;
    /**
     * Bound and binding flags for the cache service; bindToAudioCache only calls bindService when
     * both are false, so repeated calls bind once.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Each receiver field is non-null exactly while it is registered: the register methods return
     * early when it is set and the unregister methods null it, so every register/unregister pair
     * can be called repeatedly.
     */
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Latest refresh task; refreshAudioCache overwrites it, so onStop cancels only the most recent
     * one.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    /**
     * Looked up again by attachSeekBar on each call and nulled in onStop; the once-a-second
     * runnable and POSITION_CHANGED handler only move it while it is non-null.
     */
    private SeekBar mSeekBar;
    /**
     * Cached track-title view. Setting it to null makes setStatusText look the view up again and
     * makes attachSeekBar rewrite the status from the service's now-playing text.
     */
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    /**
     * Last status text, kept even when the view is missing and saved in instance state; it is
     * compared with the no_track string to decide whether status must be refreshed or blanked.
     */
    private String mStatusText;

    private ImageButton mPlayButton;
    private ImageButton mStopButton;
    private ImageButton mPauseButton;

    /**
     * Refresh action item; null until onCreateOptionsMenu keeps it, which is why startProgress
     * defers through mStartProgressWhenActionReady.
     */
    private MenuItem mRefresh;

    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
     * set.
     */
    private boolean mNeedRefreshAction;
    /**
     * Records a progress request made before the menu exists; onCreateOptionsMenu starts the
     * progress once the refresh item has been found, and stopProgress clears it.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean mOrientationChanging;
    /**
     * mBound turns true in onServiceConnected; mBinding is set when bindService is called and
     * cleared by unbindFromAudioService. bindToAudioService needs both false, so the activity
     * binds once per start.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    // Showing track info
    private boolean mShowingTrackInfo;
    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Track-info dialog contents. getTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog hides the heading, divider and text of any field
     * that is null or empty.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Scroll offset of the description, captured from the live view on save and reapplied by a
     * posted scrollTo; new track info resets it to 0.
     */
    private int mTrackInfoScrollY;

    /**
     * Item whose info is being fetched while the progress dialog shows. It is parcelled into
     * instance state so that a recreated activity, when its progress dialog is prepared again,
     * starts the fetch anew.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Running metadata or 7.html fetch, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Last stream URL whose 7.html fetch failed with a bad spec or no page; canTry7Html refuses to
     * fetch it again, and it survives recreation through the instance state.
     */
    private volatile String mLastBad7Html;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * One toast reused by statusToast, so a new message replaces the text already on screen
     * instead of queueing another toast.
     */
    private Toast mToast = null;

    /**
     * Changed only when the toolbar swatch supplies a color other than -1.
     */
    private int mediaControlsBackgroundColor;
    /**
     * Tint for enabled controls and text, replaced by setMediaControlColors; the disabled tint is
     * derived from it there.
     */
    private int mediaControlsColor = -536870913;
    private int mediaControlsColorDisabled = -536870913;

    /**
     * Feature switches for menu items; createContextMenu checks them when building the menu and
     * onContextItemSelected checks them again before acting.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Visibility the blinker applies next; it flips on every blink so the current-time label
     * alternates.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread's
     * looper; track-info results are moved onto it before dialogs are touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int mOriginalRotation = -1;

    /**
     * Used as the group id of each context-menu item, while the item id carries the row position.
     * Example: choosing ringtone on row 3 adds an item with group 1 and id 3, and
     * onContextItemSelected switches on group 1 and reads 3 as the position.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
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

    /**
     * Ids for the managed dialogs: GETTING shows an indeterminate progress dialog whose
     * preparation starts the fetch, and TRACK_INFO shows the result.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stored in mPermissionRequestType and also passed as the runtime-permission request code, so
     * onRequestPermissionsResult switches on these same values to pick the ringtone type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by askToModifySystemSettings;
     * onActivityResult matches it to resume the ringtone flow.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * -1 means no request is pending; every grant, refusal or cancel along the flow resets both
     * fields to -1.
     */
    private int mPermissionRequestType = -1;                // one of the REQUEST_WRITE_EXTERNAL_STORAGE_* constants
    private int mPermissionRequestPosition = -1;            // playlist item index passed along with the request

    /**
     * Connection to AudioService; its callback joins the UI to the service's playlist, re-attaches
     * the controls and plays any pending autoplay track.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        private static final String TAG = "AudioServiceConnection";

        // Attaches the seek bar first so the controls show the service's state. Then a non-empty
        // service playlist with the same playlist id is adopted, so UI and service share one
        // instance; an empty service receives the UI list. A service holding a different non-empty
        // playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mService = (AudioService) ((LocalBinder) binder).getService();
            mBound = true;

            attachSeekBar();
            if (isInRadioMode())
                attachCurrentTime();

            // A paused service on this playlist starts the time label blinking, matching what the
            // Paused broadcast does.
            if ((mService != null) && (isSamePlaylist()) && (mService.getState() == AudioService.State.Paused))
                startTimeBlink();

            if ((mPlaylist != null) && (mService != null))
            {
                Playlist servicePlaylist = mService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Take over the service's playlist if it is the same one
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist))
                    {
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        if (isInPodcastMode())
                        {
                            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                        else
                        {
                            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                }

                // In podcast mode the cache statuses are recomputed against the now-known service
                // state.
                if (isInPodcastMode())
                    refreshAudioCache();

                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so reconnecting never restarts a track already under way;
                // the request is cleared either way.
                if (mAutoPlayTrack >= 0)
                {
                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist()))
                    {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                }
                else if (mAutoplayFirstTrack)
                {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            // Runs last so the shuffle and repeat icons reflect the playlist and service chosen
            // above.
            initializeIndicators();
        }

        // Only the flag is cleared; mService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBound = false;
        }
    };

    private ServiceConnection mAudioCacheConnection = new ServiceConnection()
    {
        private static final String TAG = "AudioCacheConnection";

        // Points the cache service at the current map file and merges in the old one on every
        // connect. In podcast mode it also switches the player to the cache when the lists share
        // ids, hands the cache to the adapter and refreshes statuses.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
            mBoundToCache = true;

            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode())
            {
                if ((mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist())))
                    mService.setUseAudioCache(true);

                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioCache(mAudioCacheService);

                refreshAudioCache();
            }
        }

        // Drops the cache references and takes the cache away from the podcast adapter so rows
        // stop reading it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode())
            {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioCache(null);
            }
        }
    };

    // Blinks the current time while playback is paused
    private Blink mBlinker = new Blink(500, new Runnable()
    {
        // Each run shows or hides the current-time label according to blinkOn and then flips it;
        // stopTimeBlink makes the label visible again when blinking ends.
        @Override
        public void run()
        {
            if (mTimeCurrent != null)
            {
                if (blinkOn)
                    mTimeCurrent.setVisibility(View.VISIBLE);
                else
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable onEverySecond = new Runnable()
    {
        // Reads the service position; -1 puts -1 into the bar and "0:00" into the label. It
        // reposts itself 1000 ms later only while the service is playing, so a pause or stop ends
        // the loop, and attachSeekBar or attachCurrentTime start it again.
        @Override
        public void run()
        {
            if (mService != null)
            {
                if (mSeekBar != null)
                {
                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(formatCounterString(currentPosition));
                    }
                    else
                    {
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying())
                        mSeekBar.postDelayed(onEverySecond, 1000L);
                }
                else if (isInRadioMode())
                {
                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1)
                        setTimeCurrent(formatCounterString(currentPosition));
                    else
                        setTimeCurrent(INITIAL_COUNTER_STRING);

                    if (mService.isPlaying())
                        mTimeCurrent.postDelayed(onEverySecond, 1000L);
                }
            }
        }
    };

    /**
     * Saves the pending type and position, then asks to open the write-settings screen. OK starts
     * that screen for this package, with the answer arriving in onActivityResult; the other button
     * or a cancel drops the pending request.
     */
    private void askToModifySystemSettings(final int requestedType, final int position)
    {
        mPermissionRequestType = requestedType; // save these so we can use them when we get called back
        mPermissionRequestPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showMessageOKCancel(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // own entry.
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
                    public void onCancel(DialogInterface dialog)
                    {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * After the user returns from the settings screen, canWrite is checked again: if it is now
     * granted and a request is still pending, the flow moves on to the storage-permission step,
     * otherwise the request is dropped. Every result code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
            {
                if (canModifySystemSettings())
                {
                    if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1))
                        requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
                else
                {
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Radio-mode counterpart of attachSeekBar that only drives the time label; it acts only while
     * the service plays this playlist, and the play/pause buttons are updated whether or not the
     * service is alive.
     */
    private void attachCurrentTime()
    {
        if ((isInRadioMode()) && (mService != null) && (isSamePlaylist()))
        {
            if (mService.isAlive())
            {
                if (mTitle == null)
                    setStatusText(mService.getNowPlayingText());

                int currentPosition = mService.getCurrentPosition();
                // Example: position -1 shows "0:00"; any other value is formatted from
                // milliseconds by formatCounterString.
                setTimeCurrent((currentPosition != -1) ? formatCounterString(currentPosition) : INITIAL_COUNTER_STRING);

                if ((mService.isPlaying()) && (mTimeCurrent != null))
                    mTimeCurrent.postDelayed(onEverySecond, 1000L);
            }
            else
                setTimeCurrent(INITIAL_COUNTER_STRING);

            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Looks the seek bar up again and, when the service plays this playlist, enables it, sets its
     * range to the service duration, shows position and total, starts the once-a-second loop if
     * playing and installs the drag listener. Otherwise it disables and zeroes the controls, shows
     * no_track and redraws the rows.
     */
    private void attachSeekBar()
    {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            if ((mService != null) && (isSamePlaylist()))
            {
                mSeekBar.setEnabled(true);

                if (mService.isAlive())
                {
                    mSeekBar.setMax(mService.getDuration());

                    // Status is refreshed when the title view is not cached, no status is known,
                    // or it still reads no_track, so a track that started elsewhere shows its
                    // name.
                    if ((mTitle == null) || (mStatusText == null) || (mStatusText.equals(getString(R.string.no_track))))
                        setStatusText(mService.getNowPlayingText());

                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(formatCounterString(currentPosition));
                    }
                    else
                    {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    int duration = mService.getDuration();
                    setTimeTotal((duration != -1) ? formatCounterString(duration) : INITIAL_COUNTER_STRING);

                    if (mService.isPlaying())
                        mSeekBar.postDelayed(onEverySecond, 1000L);
                }
                else
                    mSeekBar.setProgress(0);

                // Only user drags seek, and only when this playlist is the service's; the label
                // follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (mService != null))
                        {
                            if (isSamePlaylist())
                                mService.seekTo(progress);
                            setTimeCurrent(formatCounterString(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // mService is non-null here because isSamePlaylist requires it.
                updatePlayPauseMediaButtons(mService.isPlaying());
            }
            else
            {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                // mRecyclerView is set in onCreate, which runs before onStart calls this method.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the cache service before binding so it keeps running after this activity unbinds.
     * When already bound, it only reapplies the map-file choice and merge.
     */
    private void bindToAudioCache()
    {
        if ((!mBoundToCache) && (!mBindingToCache))
        {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if ((mBoundToCache) && (mAudioCacheService != null))
        {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service; the extra carries the player type. mBinding blocks a
     * second bind until onStop unbinds.
     */
    private void bindToAudioService()
    {
        if ((!mBound) && (!mBinding))
        {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Return true if the file exists in the cache.
     */
    private boolean cacheFileExists(String file)
    {
        // False without a cache service or with a null or empty name; otherwise checks whether the
        // file exists at the path the cache service maps the name to.
        return ((mAudioCacheService != null) && (file != null) && (file.length() > 0) &&
                new File(mAudioCacheService.getCacheFilePath(file)).exists());
    }

    /**
     * Return true if it's okay to download the file.
     */
    private boolean canDownload(String file)
    {
        // Downloading is refused while the item is queued, downloading, downloaded or playing, and
        // whenever no cache service is bound. Example: a STREAMING item returns true, so a stream
        // can still be downloaded.
        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);
        return ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING));
    }

    /**
     * API 23 and later need Settings.System.canWrite; older releases grant the write implicitly,
     * so this returns true there.
     */
    private boolean canModifySystemSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return android.provider.Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Return true if it's okay to start streaming the file.
     */
    private boolean canStream(String file)
    {
        // Streaming is refused while streaming, downloading, downloaded or playing; unlike
        // canDownload, a QUEUED item may still be streamed.
        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);
        return ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING));
    }

    /**
     * Return true if it's okay to try to get the track info using 7.html
     */
    private boolean canTry7Html(String html)
    {
        // A null URL is refused; otherwise only the URL that last failed is refused. With
        // mLastBad7Html null, equals is false, so the first attempt always proceeds.
        return ((html != null) && (!html.equals(mLastBad7Html)));
    }

    /**
     * Create the intent to share a track
     *
     * @return Returns an intent to use with startActivity().
     */
    private Intent createShareIntent()
    {
        // With a live service, the share text is its now-playing text (unless that is no_track),
        // followed by the item's file for podcasts and stream items. Without one, the local
        // current item is formatted by getShareTextForItem. An empty result falls back to the
        // activity title.
        String listeningTo = "";
        if ((mService != null) && (mService.isAlive()))
        {
            String nowPlaying = mService.getNowPlayingText();
            if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            {
                listeningTo = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = mService.getCurrentItem();
            if ((item != null) && ((isInPodcastMode()) || (item.isShoutcast())))
            {
                if (listeningTo.length() > 0)
                    listeningTo += " ";
                listeningTo += item.getFile();
            }
        }
        else if ((mPlaylist != null) && (mPlaylist.getCurrentTrack() != -1))
        {
            listeningTo = getShareTextForItem(mPlaylist.getCurrentItem());
        }

        if (listeningTo.length() == 0)
        {
            // Fallback when nothing is playing and no current track is set: the listening_to text
            // built around this activity's title.
            listeningTo = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        return sendIntent;
    }

    /**
     * Create the intent to share a track
     * @param id The index of the item
     * @return Returns an intent to use with startActivity().
     */
    private Intent createShareIntent(int id)
    {
        // The do-while(false) is a breakable block: a missing item toasts one error, a missing
        // playlist another, and both paths return null, which callers must check before
        // startActivity.
        Intent sendIntent;

        do
        {
            if (mPlaylist != null)
            {
                AudioItem item = mPlaylist.getItem(id);
                if (item != null)
                {
                    String listeningTo = getShareTextForItem(item);
                    if (listeningTo.length() == 0)
                        listeningTo = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                    return sendIntent;
                }

                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                break;
            }

            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        while (false);

        return null;
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Example: ALL_TRACKS gives newMode OFF while
     * repeatMessageId stays -1, so the repeat_is_off message is shown.
     */
    private void cycleRepeatMode()
    {
        int repeatMessageId = -1;

        Playlist.RepeatMode newMode = null;

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                repeatMessageId = R.string.repeating_all_songs;
                break;

            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                break;

            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                repeatMessageId = R.string.repeating_current_song;
                break;

            default:
                break;
        }

        if (newMode != null)
        {
            String msg;
            if (repeatMessageId != -1)
                msg = getString(repeatMessageId);
            else
                msg = getString(R.string.repeat_is_off);
            setRepeatMode(newMode, msg);
        }
    }

    /**
     * The playlist contains items that need their details expanded (e.g, items
     * that are url's instead of local files). Call this to expand those items.
     */
    private void expandRemotePlaylistItems()
    {
        // Builds a playlist shell with the folder and current modes, hands it to the manager
        // class, then starts EXPAND with only the track array resource ids. The manager answers
        // with PLAYLIST_EXPANDED or ERROR, and both handlers stop the progress started here.
        Intent intent = new Intent("org.velreria.app08.Audio44450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44450_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44450/playlist_360840_57219_44450")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null)
        {
            // The playlist is stored on the manager class before the service starts, because the
            // intent itself carries only resource ids and options.
            Audio44450_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44450_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44450_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44450_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44450_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44450_playlist.json");
            // Asks the manager to save the expanded result, which is why the EXPANDED handler does
            // not save again.
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            startProgress();
        }
        else
        {
            // If no shell could be built, the current list is shown as it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Input is in milliseconds, the unit used by the service positions and durations shown here.
     */
    private static String formatCounterString(int millisecs)
    {
        return(MathUtils.formatCounterStringFromMillisecs(millisecs));
    }

    /**
     * Podcast mode names a fixed class; every other mode stores this object's runtime class name
     * in the playlist.
     */
    private String getActivityClassNameForPlaylist()
    {
        if (isInPodcastMode())
        {
            return("org.velreria.app08.Audio44450");
        }
        else
        {
            return(getClass().getName());
        }
    }

    /**
     * Return the string used for Firebase event for this activity.
     *
     * @return Returns the string used for Firebase event for this activity.
     */
    private String getFirebaseActivityTypeEventName()
    {
        // Example: "Audio" lower-cased plus "_event" gives "audio_event".
        String activityTypeForEvent = ACTIVITY_TYPE.toLowerCase();
        return activityTypeForEvent + "_event";
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
     * when one is given, manager prefix and a non-empty title, plus a PendingIntent wrapping the
     * manager's load intent for the saved playlist file with max age 0L. Static, so it can be
     * built without an activity instance.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title)
    {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null)
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44450_PlaylistManager.getPlaylistManagerPrefix());
        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("org.velreria.app08.extra.TITLE", title);

        Intent loadIntent = Audio44450_PlaylistManager.getLoadIntent(context, "Audio44450_playlist.json", 0L);
        // Each wrapped load intent gets a fresh request code from RequestCode.getNext, so separate
        // PendingIntents are not matched to one another.
        if (loadIntent != null)
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));

        return(intent);
    }

    /**
     * Wraps the play intent in a service PendingIntent using the caller's request code and flags;
     * null only if no intent was built.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title, int requestCode, int flags)
    {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null)
        {
            return(PendingIntent.getService(context, requestCode, intent, flags));
        }

        return(null);
    }

    /**
     * Defaults to this class; in podcast mode it looks the class up by name and keeps the default
     * if the lookup throws.
     */
    private Class<?> getPlayActivityClass()
    {
        Class<?> activityClass = Audio44450.class;

        if (isInPodcastMode())
        {
            try
            {
                activityClass = Class.forName("org.velreria.app08.Audio44450");
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return(activityClass);
    }

    /**
     * Audio mode advances automatically from track to track; other modes wait for the user.
     */
    private Playlist.PlaybackMode getPlaybackMode()
    {
        if (isInAudioMode())
            return(Playlist.PlaybackMode.AUTOMATIC);
        else
            return(Playlist.PlaybackMode.MANUAL);
    }

    /**
     * Music mode reads the stored shuffle setting; other modes use SEQUENTIAL. If that yields
     * null, the local list's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode result;

        if (isInMusicMode())
        {
            result = getPlaylistModeFromPrefs();
        }
        else
            result = Playlist.PlaylistMode.SEQUENTIAL;

        if (result == null)
        {
            if (mPlaylist != null)
            {
                result = mPlaylist.getPlaylistMode();
            }
            else if (mService != null)
            {
                result = mService.getPlaylistMode();
            }
            else
                result = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return(result);
    }

    /**
     * Stored names go through valueOf, so an absent key yields SEQUENTIAL and a name that is not a
     * constant throws IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs()
    {
        Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            result = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return(result);
    }

    /**
     * Gets a handle to the shared preferences for this activity's mode.
     */
    private SharedPreferences getPreferences()
    {
        // Chooses the named file by mode. This differs from Activity.getPreferences(int), used for
        // list position, which opens a file private to this activity class.
        final String prefsFileName = isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME;
        return getSharedPreferences(prefsFileName, MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes always repeat OFF; other modes use the stored value, falling back to
     * the local list, the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result;

        if ((isInRadioMode()) || (isInPodcastMode()))
                result = Playlist.RepeatMode.OFF;
        else
        {
            result = getRepeatModeFromPrefs();
            if (result == null)
            {
                if (mPlaylist != null)
                {
                    result = mPlaylist.getRepeatMode();
                }
                else if (mService != null)
                {
                    result = mService.getRepeatMode();
                }
                else
                    result = Playlist.RepeatMode.OFF;
            }
        }

        return(result);
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            // Same rule as the playlist mode: a missing key yields OFF and an unknown name throws
            // from valueOf.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return(result);
    }

    /**
     * Return the human-readable type of the given ringtone.
     *
     * @param ringtoneType The ringtone type. Should be one of the RingtoneManager.TYPE_* constants.
     *
     * @return Returns the string for the type.
     */
    private String getRingtoneTypeAsString(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display string for error toasts; any other type
        // throws IllegalArgumentException.
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return(getString(id));
    }

    /**
     * Return the string to use with the share intent.
     *
     * @param item The audio item.
     *
     * @return Returns a string for the item.
     */
    private String getShareTextForItem(AudioItem item)
    {
        // Formats an item as title plus a parenthesised artist, album and date, then appends the
        // file for podcasts and stream items; without a title, just the file is used. Example:
        // title "Song", artist "Band", album "Live", no date, not podcast gives "Song (Band,
        // Live)".
        String listeningTo = "";

        do
        {
            // A null item leaves the inner text empty, which is still wrapped in listening_to at
            // the end.
            if (item == null)
                break;

            String title = item.getTitle();
            if ((title == null) || (title.length() == 0))
            {
                String file = item.getFile();
                if ((file != null) && (file.length() > 0))
                {
                    listeningTo = item.getFile();
                }

                break;
            }

            String artist = item.getArtist();
            String album = item.getAlbum();
            String releaseDate = item.getDate();
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveReleaseDate = ((releaseDate != null) && (releaseDate.length() > 0));

            listeningTo = title;

            // Parentheses are added only when at least one of artist, album and date is present,
            // so a bare title stays bare.
            if ((haveArtist) || (haveAlbum) || (haveReleaseDate))
            {
                listeningTo += " (";
                if (haveArtist)
                {
                    listeningTo += artist;
                    if (haveAlbum)
                        listeningTo += ", " + album;
                    if (haveReleaseDate)
                    {
                        // Podcast dates are parsed and reformatted as an abbreviated locale date;
                        // other modes show the stored string unchanged.
                        if (!isInPodcastMode())
                            listeningTo += ", " + releaseDate;
                        else
                        {
                            Date date = DateHelper.parseDate(releaseDate);
                            listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                else if (haveAlbum)
                {
                    listeningTo += album;
                    if (haveReleaseDate)
                    {
                        if (!isInPodcastMode())
                            listeningTo += ", " + releaseDate;
                        else
                        {
                            Date date = DateHelper.parseDate(releaseDate);
                            listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                else if (haveReleaseDate)
                {
                    if (isInPodcastMode())
                    {
                        Date date = DateHelper.parseDate(releaseDate);
                        listeningTo += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else
                        listeningTo += releaseDate;
                }

                listeningTo += ")";
            }

            // Podcast and stream items get their file appended after a space so the shared text
            // includes the URL.
            if ((isInPodcastMode()) || (item.isShoutcast()))
            {
                if (listeningTo.length() > 0)
                    listeningTo += " ";
                listeningTo += item.getFile();
            }
        }
        while (false);

        // The result always passes through listening_to, even when the inner text is empty.
        return(getString(R.string.listening_to, listeningTo));
    }

    /**
     * Called while the progress dialog is prepared. Stream items fetch 7.html data through
     * SevenTask, or go straight to empty data when that URL failed before; other items read media
     * metadata from an asset descriptor or a file path. Each success path dismisses the progress
     * dialog and shows TRACK_INFO.
     */
    private void getTrackInfo(final AudioItem audioItem)
    {
        if (audioItem != null)
        {
            if (audioItem.getTrackType().isShoutcast())
            {
                // A URL recorded as bad skips the network and shows the title and description with
                // no stream status.
                if (canTry7Html(audioItem.getFile()))
                {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener listener = new SevenTask.Listener()
                    {
                        @Override
                        public void onCompleted(SevenData result)
                        {
                            showShoutcastTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(String sevenUrl, int error)
                        {
                            // Only these two errors record the URL, so any other error leaves a
                            // later request free to try again.
                            switch (error)
                            {
                                case SevenTask.ERROR_BAD_SPEC:
                                case SevenTask.ERROR_NO_SEVEN_HTML:
                                    // Make sure we don't try this over and over again
                                    mLastBad7Html = sevenUrl;
                                    break;
                            }
                        }
                    };

                    SevenTask task = new SevenTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
                else
                {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            }
            else
            {
                mGettingTrackInfo = audioItem;

                // Fills the dialog fields from the metadata; null metadata leaves artist, album
                // and year empty, and the stream-status field is always empty for non-stream
                // items.
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener()
                {
                    @Override
                    public void onCompleted(MediaMetadata metadata)
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        mGettingTrackInfo = null;

                        mTrackInfoTitle = audioItem.getTitle();

                        if (metadata != null)
                        {
                            mTrackInfoArtist = metadata.getArtist();
                            mTrackInfoAlbum = metadata.getAlbum();
                            mTrackInfoYear = metadata.getYear();
                        }
                        else
                        {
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

                // Asset items need a file descriptor opened from assets instead of a path.
                if (audioItem.isAsset())
                {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    try
                    {
                        String assetFile = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        // Example: folder "Audio44450/playlist_360840_57219_44450" and file
                        // "a.mp3" open "Audio44450/playlist_360840_57219_44450/a.mp3"; an empty
                        // folder leaves the name alone.
                        if ((folder != null) && (!"".equals(folder)))
                            assetFile = folder + "/" + assetFile;

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);
                        task.execute(assetFileDescriptor);
                    }
                    catch (IOException e)
                    {
                        // When the asset can't be opened, a fallback that shows just title and
                        // description is posted to the handler, so it runs after the current
                        // onPrepareDialog call returns.
                        e.printStackTrace();

                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        if (mHandler != null)
                        {
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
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
                }
                else
                {
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        }
        else
        {
            // A null item has nothing to fetch: the posted runnable removes the progress dialog
            // and toasts the failure.
            if (mHandler != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String msg = getString(R.string.unable_to_get_track_info);
                        Toast.makeText(Audio44450.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Runs from onCreate after super.onCreate, when the layout's views can be found. In audio mode
     * it inflates the music controls into their stub, then wires every control that exists in the
     * layout to onClick.
     */
    private void initializeActivity()
    {
        if (isInAudioMode())
        {
            ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
            if (vs != null)
            {
                vs.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated controls keep the id given in their own
                // layout.
                vs.setInflatedId(-1);
                View controlsInflated = vs.inflate();
                if (controlsInflated == null)
                {
                    vs.setVisibility(View.GONE);
                }
            }
        }

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
    }

    /**
     * Reapplies both indicator icons from the current modes; called after the service connects and
     * after a new playlist arrives.
     */
    private void initializeIndicators()
    {
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Creates the adapter once and on later calls hands it the current playlist (and cache
     * service), then restores the scroll position and plays any pending autoplay track. The
     * do-while(false) lets a missing RecyclerView skip everything.
     */
    private void initializeList()
    {
        do
        {
            if (mRecyclerView == null)
                break;

            if (mRecyclerView.getAdapter() == null)
            {
                // The adapter will take care of setting the click listener, context menu
                // listeners, and getting and setting the background color for each item
                if (isInPodcastMode())
                    mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44450));
                else
                    mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44450));
            }
            else if (isInPodcastMode())
            {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null)
                        adapter.setAudioCache(mAudioCacheService);
                }
            }
            else
            {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            setListPositionFromPrefs();

            if ((mPlaylist != null) && (mService != null))
            {
                if (mAutoPlayTrack >= 0)
                {
                    // Same rule as onServiceConnected: play only when the service is stopped, or
                    // paused on another playlist.
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    if ((mService.isStopped()) || ((mService.isPaused()) && (!isSamePlaylist)))
                    {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                }
                else if (mAutoplayFirstTrack)
                {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    if ((mService.isStopped()) || ((mService.isPaused()) && (!isSamePlaylist)))
                    {
                        playTrack(0);
                    }
                }

                // The first-track request is dropped whenever both playlist and service exist,
                // even when nothing was played.
                mAutoplayFirstTrack = false;
            }

            break;
        }
        while (false);
    }

    /**
     * Return true if the file is downloading.
     */
    private boolean isDownloading(String file)
    {
        // False without a cache service; otherwise true only for DOWNLOADING, not QUEUED.
        if (mAudioCacheService == null)
            return(false);

        return(mAudioCacheService.getStatus(file) == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Return true if the file is downloading or queued for download.
     */
    private boolean isDownloadingOrQueued(String file)
    {
        // Counts both QUEUED and DOWNLOADING as in progress.
        if (mAudioCacheService == null)
            return(false);

        CacheItem.Status status = mAudioCacheService.getStatus(file);
        return((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable()
    {
        // Mounted read-write or read-only both count as readable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable()
    {
        // Only a read-write mount counts as writeable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Indicates whether we're in audio (music player) mode rather than running as a sound board.
     */
    private boolean isInAudioMode()
    {
        // Constant mode switches for this screen; every mode-dependent branch in the class reads
        // one of these.
        return(true);
    }

    private boolean isInMusicMode()
    {
        return(true);
    }

    private boolean isInPodcastMode()
    {
        return(false);
    }

    private boolean isInRadioMode()
    {
        return(false);
    }

    private boolean isInSoundBoardMode()
    {
        return(false);
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE marks the device
     * as not a phone, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean isPhone()
    {
        boolean isPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                isPhone = false;
        }

        return(isPhone);
    }

    /**
     * Indicates whether the playlist in the activity is the same
     * one as what mService is playing.
     *
     * @return Returns true if the playlists are the same.
     */
    private boolean isSamePlaylist()
    {
        // True only when a service is bound, a local playlist exists and both lists have the same
        // ids; it gates service broadcasts, seeking and the media buttons.
        return((mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist())));
    }

    /**
     * Return true if the service is running
     */
    private boolean isServiceRunning(String serviceClassName)
    {
        // Scans every running service for the exact class name; a null or empty name returns false
        // without asking.
        boolean result = false;

        do
        {
            if ((serviceClassName == null) || ("".equals(serviceClassName)))
                break;

            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceClassName.equals(service.service.getClassName()))
                    return(true);
            }
        }
        while (false);

        return(result);
    }

    /**
     * Asks the manager to load the saved playlist JSON no older than maxAge;
     * PlaylistManagerReceiver handles the LOADED answer, or expands on NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("org.velreria.app08.Audio44450.PlaylistManager.action.LOAD", null, this, Audio44450_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44450_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets the current index, takes the item from the adapter, and if both the item and a service
     * exist pushes the playlist and player type into the service and sends a play intent with the
     * index. Afterwards it binds when not yet bound, otherwise re-attaches the seek bar at once.
     */
    private void playTrack(int track)
    {
        AudioItem audioItem = null;

        if (mPlaylist != null)
            mPlaylist.setCurrentTrack(track);

        if (isInPodcastMode())
        {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            if (adapter == null)
                audioItem = null;
            else
                audioItem = (AudioItem) adapter.getItem(track);
        }
        else
        {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            if (adapter == null)
                audioItem = null;
            else
                audioItem = (AudioItem) adapter.getItem(track);
        }

        if ((audioItem != null) && (mService != null))
        {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", track);

            // Podcast playback resumes from the seek position the cache recorded for that file; a
            // negative value means none is stored.
            if ((isInPodcastMode()) && (mAudioCacheService != null))
            {
                int pos = mAudioCacheService.getSeek(audioItem.getFile());
                if (pos >= 0)
                {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", pos);
                }
            }

            startService(intent);

            // Do this to force the status refresh
            mTitle = null;

            // Binding reuses the play intent, and mBinding is set so onStop's unbind covers this
            // connection too.
            if (!mBound)
            {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else
                attachSeekBar();
        }
    }

    /**
     * Starts a new task on every call; the field keeps only the newest, which onStop cancels.
     */
    private void refreshAudioCache()
    {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null)
            mRefreshAudioCacheTask.execute();
    }

    private void registerAudioCacheServiceReceiver()
    {
        if (mAudioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            // Broadcasts are only delivered when they carry a category this filter lists, so
            // DEFAULT is added explicitly here and in the other filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
        }
    }

    /**
     * Filter for playback state, position, now-playing text, track change and error broadcasts
     * from AudioService.
     */
    private void registerAudioServiceReceiver()
    {
        if (mAudioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            filter.addAction("org.velreria.app08.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
        }
    }

    /**
     * Filter for the playlist manager's loaded, not loaded, saved, expanded and error broadcasts.
     */
    private void registerPlaylistManagerReceiver()
    {
        if (mPlaylistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
        }
    }

    private void registerSetRingtoneReceiver()
    {
        if (mSetRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
        }
    }

    /**
     * Records the request, then asks for storage permission, showing a rationale first when the
     * system advises it and using the type as request code. With permission already granted it
     * sets the ringtone at once. Example: type 2, position 5 already granted calls
     * setAsRingtone(5, TYPE_NOTIFICATION) and clears the request.
     */
    private void requestWriteExternalStoragePermission(final int requestedType, final int position)
    {
        mPermissionRequestType = requestedType; // save these so we can use them when we get called back
        mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type becomes the request code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio44450.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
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
                            public void onCancel(DialogInterface dialog)
                            {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedType);
        }
        else
        {
            switch (mPermissionRequestType)
            {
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
    }

    private void saveListPositionToPrefs()
    {
        if (mLayoutManager != null)
        {
            // -1 means no row is fully visible, so it falls back to row 0.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // Per-activity file from Activity.getPreferences(int), separate from the mode-specific
            // file that holds shuffle and repeat.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null)
                    {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager class and asks it to write the JSON file; completion comes
     * back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("org.velreria.app08.Audio44450.PlaylistManager.action.SAVE", null, this, Audio44450_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44450_playlist.json");
        Audio44450_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the enum name synchronously under PLAYLIST_MODE in the mode-specific file.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, playlistMode.name());

                editor.commit();
            }
        }
    }

    /**
     * Stores the enum name synchronously under REPEAT_MODE in the mode-specific file.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }
    }

    /**
     * Set the given track as ringtone, notification sound, or alarm sound.
     *
     * @param ringtoneType One of the RingtoneManager.TYPE_* constants, e.g., TYPE_RINGTONE, TYPE_NOTIFICATION,
     *                     TYPE_ALARM, etc.
     * @param position The index of the item in the playlist.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // Checks in order: writable external storage, a playlist, a valid index, not a live
        // stream, and a phone for ringtones. Each failure toasts its own message and breaks out of
        // the do-while(false); success hands the item, folder and type to SetRingtoneService.
        do
        {
            if (!isExternalStorageWriteable())
            {
                String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }

            if (mPlaylist != null)
            {
                AudioItem item = null;

                // An out-of-range position leaves item null and reaches the could-not-get-item
                // toast.
                if (mPlaylist.isValidTrack(position))
                    item = mPlaylist.getItem(position);

                if (item != null)
                {
                    if (item.getTrackType().isShoutcast())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if ((!isPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Run the service to perform the work

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item goes in as an extra along with the folder, because asset files are
                    // stored under the playlist folder.
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                    intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                    break;
                }

                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                break;
            }

            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        while (false);
    }

    /**
     * Reads listIndex with default 0 from the per-activity file written by saveListPositionToPrefs
     * and scrolls straight to it.
     */
    private void setListPositionFromPrefs()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            // Scroll to the last position of the list.
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Set the font color for the music controls.
     *
     * @param color The color, or -1 to use the primary text color of the toolbar theme.
     */
    private void setMediaControlColors(int color)
    {
        // -1 picks the toolbar theme's primary text color; if the theme attribute is missing,
        // mediaControlsColor keeps its previous value. The disabled tint is then derived from the
        // result and every control is tinted.
        if (color == -1)
        {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColorPrimary(context);
                mediaControlsColor = color;
            }
        }
        else
        {
            mediaControlsColor = color;
        }

        // The disabled tint starts equal to the enabled one and only differs when a toolbar theme
        // exists to derive it from.
        mediaControlsColorDisabled = mediaControlsColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(context, mediaControlsColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(mediaControlsColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(mediaControlsColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the disabled tint; setShuffleIndicator and setRepeatIndicator
        // later switch them to full color when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * Set the background color for the layout that holds the music controls.
     *
     * @param backgroundColor The background color. -1 leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(int backgroundColor)
    {
        // Stores the color so it is remembered, and paints the controls' container when it exists.
        LinearLayout linearLayout;

        if (backgroundColor != -1)
        {
            mediaControlsBackgroundColor = backgroundColor;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(mediaControlsBackgroundColor);
        }
    }

    /**
     * Music mode applies the mode to both lists, reshuffles on SHUFFLE, updates the icon, saves it
     * and toasts any message. Radio mode sets and saves the mode without shuffling or touching the
     * icon; other modes do nothing.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String msg)
    {
        if (isInMusicMode())
        {
            if (mPlaylist != null)
            {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                    mPlaylist.shuffleSequence();
            }

            if (mService != null)
            {
                Playlist list = mService.getPlaylist();
                if (list != null)
                {
                    list.setPlaylistMode(playlistMode);
                    if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                    {
                        // The service copy takes the local shuffled order when copySequence
                        // succeeds, so both lists agree; it shuffles on its own when there is no
                        // local list or the copy fails.
                        boolean shuffleSequence = (mPlaylist == null);
                        if (!shuffleSequence)
                        {
                            shuffleSequence = !list.copySequence(mPlaylist);
                        }

                        if (shuffleSequence)
                            list.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);

            savePlaylistModeToPrefs(playlistMode);

            if ((msg != null) && (msg.length() > 0))
                statusToast(msg);
        }
        else if (isInRadioMode())
        {
            if (mPlaylist != null)
            {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            if (mService != null)
            {
                Playlist list = mService.getPlaylist();
                if (list != null)
                {
                    list.setPlaylistMode(playlistMode);
                }
            }

            savePlaylistModeToPrefs(playlistMode);

            if ((msg != null) && (msg.length() > 0))
                statusToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in full color; OFF
     * shows the repeat icon in the disabled tint. The final SRC_IN filter applies the chosen
     * color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        Drawable icon;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = mediaControlsColor;
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = mediaControlsColor;
                    break;

                case OFF:
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = mediaControlsColorDisabled;
                    break;
            }

            imageView.setImageDrawable(icon);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, saves it and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (mService != null)
            mService.setRepeatMode(repeatMode);
        if (mPlaylist != null)
            mPlaylist.setRepeatMode(repeatMode);

        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);

        if ((msg != null) && (msg.length() > 0))
            statusToast(msg);
    }

    /**
     * SHUFFLE keeps whatever icon is shown and uses full color; SEQUENTIAL and anything else set
     * the shuffle icon in the disabled tint.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            Drawable icon;
            int color;
            switch (playlistMode)
            {
                case SHUFFLE:
                    // Keep the current icon
                    icon = null;
                    color = mediaControlsColor;
                    break;

                case SEQUENTIAL:
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = mediaControlsColorDisabled;
                    break;
            }

            if (icon != null)
                imageButton.setImageDrawable(icon);
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is stored before the view lookup so it survives a missing view and can be saved in
     * the instance state.
     */
    private void setStatusText(String statusText)
    {
        mStatusText = statusText;
        if (mTitle == null)
            mTitle = (TextView) findViewById(R.id.track_title);
        if (mTitle != null)
            mTitle.setText(mStatusText);
    }

    /**
     * Looks the label up lazily and does nothing while the layout lacks it.
     */
    private void setTimeCurrent(String timeCurrent)
    {
        if (mTimeCurrent == null)
        {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null)
        {
            mTimeCurrent.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal)
    {
        if (mTimeTotal == null)
        {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null)
        {
            mTimeTotal.setText(timeTotal);
        }
    }

    /**
     * Real data gives a title of the item title, two line separators and the song title, plus a
     * status block of online or offline, listener counts and bitrate. The shared empty instance,
     * compared by identity, and null both give only the item title; artist, album and year are
     * always cleared.
     */
    private void setTrackInfoFromSevenData(AudioItem item, SevenData data)
    {
        if ((data != null) && (data != SevenData.emptyItem()))
        {
            String newLine = System.getProperty("line.separator");
            String status = "";

            if (data.getSongTitle().length() > 0)
                mTrackInfoTitle = item.getTitle() + newLine + newLine + data.getSongTitle();
            else
                mTrackInfoTitle = item.getTitle();

            // A stream status of 0 reads as offline; any other value reads as online.
            status = getString(data.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newLine + getString(R.string.metadata_current_listeners, data.getCurrentListeners(), data.getUniqueListeners());
            status += newLine + getString(R.string.metadata_peak_listeners, data.getPeakListeners());
            status += newLine + getString(R.string.metadata_max_listeners, data.getMaxListeners());
            status += newLine + getString(R.string.metadata_bitrate, data.getBitrate());

            mTrackInfoShoutcast = status;
        }
        else
        {
            mTrackInfoTitle = item.getTitle();
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.getDescription();
    }

    /**
     * Shows a dialog with the given message and OK and Cancel buttons.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share okListener, which switches on the button code, and back or outside
        // taps go to cancelListener.
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show the track info from the given playlist item and 7.html data.
     *
     * @param item The playlist item for the track.
     * @param result The 7.html data for the track.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final SevenData result)
    {
        // Clears the task and pending item at once, then posts the dialog work to the handler
        // since the callback may arrive off the main thread. The analytics label reads "Valid
        // 7.html" unless this URL has been recorded as bad.
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFromSevenData(item, result);

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", (canTry7Html(item.getFile())) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Expands the refresh item into its progress view, or records the request for
     * onCreateOptionsMenu when the item doesn't exist yet.
     */
    private void startProgress()
    {
        if (mRefresh != null)
        {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        }
        else
            mStartProgressWhenActionReady = true;
    }

    /**
     * Starts the time-label blinker used while paused.
     */
    private void startTimeBlink()
    {
        if (mBlinker != null)
        {
            mBlinker.start();
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses one toast so rapid changes replace each
     * other.
     */
    private void statusToast(String msg)
    {
        do
        {
            if ((msg == null) || (msg.length() <= 0))
                break;

            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null)
            {
                mToast.setText(msg);
                mToast.show();
            }
        }
        while (false);
    }

    /**
     * The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu will
     * not start a stale progress.
     */
    private void stopProgress()
    {
        if (mRefresh != null)
            MenuItemCompat.collapseActionView(mRefresh);
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the bar and the label to the start after a stop, looking the bar up if onStop had
     * cleared it.
     */
    private void stopSeekBar()
    {
        if (mSeekBar == null)
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null)
        {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Needs the label to exist; it ends blinking and forces the label visible, since the blinker
     * may have left it hidden.
     */
    private void stopTimeBlink()
    {
        if ((mBlinker != null) && (mTimeCurrent != null))
        {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the playlist that is running in the service with the one we created,
     * taking over the current track and player state from the service.
     */
    private void synchronizeWithService(Playlist local)
    {
        // When the service's list differs from the UI list but has the same ids, picks the local
        // current track, then copies the service's player state and pushes the local list into the
        // service. A service list with different ids returns early, leaving the service untouched.
        if ((mService != null) && (local != null))
        {
            Playlist remote = mService.getPlaylist();
            if (remote != null)
            {
                Playlist.logOutGuts(local, remote);

                //   If the local (ui) list is different...
                if ((!remote.equalsIgnorePlayerState(mPlaylist)))
                {
                    //   Only a list with the same items can be synchronized.
                    if (!remote.hasSameIds(local))
                        return;

                    // The remote index is trusted only when the item at that index has the same
                    // file as the item the service is actually playing.
                    boolean copyCurrentTrack = false;

                    //   If the remote list's current track is the one the service is playing, use it as the
                    //   local list's current track. Otherwise, look up the service's current item in the local list.

                    int currentTrack = remote.getCurrentTrack();
                    if (currentTrack != -1)
                    {
                        AudioItem remoteCurrentItem = remote.getItem(currentTrack);
                        AudioItem serviceCurrentItem = mService.getCurrentItem();
                        copyCurrentTrack = AudioItem.haveSameFile(remoteCurrentItem, serviceCurrentItem);
                    }

                    // Otherwise the playing item is looked up in the local list by identity, then
                    // by file; -1 fails isValidTrack and leaves the local current track unchanged.
                    if (!copyCurrentTrack)
                    {
                        currentTrack = -1;
                        AudioItem item = mService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = local.find(item);
                            if (currentTrack == -1)
                                currentTrack = local.findByFile(item.getFile());
                        }
                    }

                    if (local.isValidTrack(currentTrack))
                        local.setCurrentTrack(currentTrack);
                }

                // Copied even when the lists already match, so the local list's player state
                // mirrors the service.
                local.setPlayerState(mService.getState());
            }

            // Also reached when the service has no list, which gives it the local one.
            mService.setPlaylist(local);
            mService.setPlayerType(mPlayerType);
        }

    }

    /**
     * Unbinds only when actually bound and clears every cache flag and the reference.
     */
    private void unbindFromAudioCache()
    {
        if (mBoundToCache)
        {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Also unbinds while a bind is still pending, since bindService has already registered the
     * connection, then clears both flags.
     */
    private void unbindFromAudioService()
    {
        if (mBound || mBinding)
        {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * Unregisters the cache receiver and nulls it so it can be registered again.
     */
    private void unregisterAudioCacheServiceReceiver()
    {
        if (mAudioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver()
    {
        if (mAudioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver()
    {
        if (mPlaylistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver()
    {
        if (mSetRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * playlist. Example: the service playing another playlist reports isPlaying true but
     * isSamePlaylist false, so play stays visible.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying)
    {
        boolean visible = (isPlaying) && (isSamePlaylist());

        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null)
        {
            if (visible)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null)
        {
            if (visible)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /* AudioAdapter.CreateContextMenuListener method */

    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position)
    {
        // Builds the row's menu with the row position as each item id. Podcast mode offers
        // download, stream, playback, rewind, delete and share actions from the cache status;
        // other modes offer ringtone, notification, alarm and share items behind their flags. A
        // missing playlist or bad position leaves the menu empty.
        do
        {
            if ((mPlaylist == null) || (!mPlaylist.isValidTrack(position)))
                break;

            AudioItem item = mPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());

                // Track info is offered only in audio mode and only when the item exists.
                if (isInAudioMode())
                {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            boolean isSamePlaylist;
            boolean isCurrentTrack;
            AudioService.State serviceState;

            if (isInPodcastMode())
            {
                if (mAudioCacheService != null)
                {
                    // Downloadable means a streaming item that is not a live stream and not
                    // already cached.
                    boolean canDownload = ((item != null) && (item.isStreaming()) && (!item.isShoutcast()) && (!mAudioCacheService.isCached(item.getFile())));

                    if (canDownload)
                    {
                        if ((mDownloadEnabled) && (this.canDownload(item.getFile())))
                        {
                            CacheItem.Status status = mAudioCacheService.getStatus(item.getFile());
                            // Download-and-play is hidden while the item streams, though a plain
                            // download is still offered.
                            if (status != CacheItem.Status.STREAMING)
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }

                        if (isDownloading(item.getFile()))
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

                        if (canStream(item.getFile()))
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

                        isSamePlaylist = ((mService != null) && (mPlaylist.hasSameIds(mService.getPlaylist())));
                        isCurrentTrack = ((isSamePlaylist) && (mPlaylist.isCurrentTrack(position)));

                        if ((isCurrentTrack) && (mService.isPlaying()))
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

                        // Stop applies to the current track while playing or paused, and rewind
                        // only once playback has moved past 0; other rows offer rewind when the
                        // cache holds a saved seek position.
                        if ((isCurrentTrack) && ((mService.isPlaying()) || (mService.isPaused())))
                        {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                            if ((mService != null) && (mService.getCurrentPosition() > 0))
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                        else if (mAudioCacheService.getSeek(item.getFile()) > 0)
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else // the item is not downloadable
                    {
                        isSamePlaylist = ((mService != null) && (mPlaylist.hasSameIds(mService.getPlaylist())));
                        isCurrentTrack = ((isSamePlaylist) && (mPlaylist.isCurrentTrack(position)));
                        // Uses the local list's player state, which synchronizeWithService copies
                        // from the service, instead of asking the service.
                        serviceState = mPlaylist.getPlayerState();

                        if ((!isCurrentTrack) || (serviceState != AudioService.State.Playing))
                        {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrack)
                        {
                            if ((serviceState == AudioService.State.Playing) || (serviceState == AudioService.State.Preparing))
                                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

                            if (serviceState != AudioService.State.Stopped)
                            {
                                menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            }

                            if ((mService != null) && (mService.getCurrentPosition() > 0))
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                        else
                        {
                            if (mAudioCacheService.getSeek(item.getFile()) > 0)
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete is offered only for items the cache reports as cached.
                        if ((item != null) && (mAudioCacheService.isCached(item.getFile())))
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }

                if (bContextShareEnabled)
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            else
            {
                // Ringtone is offered only on phones, matching the check in setAsRingtone.
                if ((bContextRingtoneEnabled) && (isPhone()))
                    menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

                if (bContextNotificationSoundEnabled)
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

                if (bContextAlarmSoundEnabled)
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

                if (bContextShareEnabled)
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
        while (false);
    }

    /* AndromoActivity overrides */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio44450_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return((isInSoundBoardMode()));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(mParentCheck.isParentReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /* ItemClickListener method */

    @Override
    public void itemClicked(int position)
    {
        // Negative positions are ignored. Podcast mode opens this activity for the row with
        // TRACK_INDEX after an interstitial ad; other modes play the row directly and log a Play
        // event.
        do
        {
            if (position < 0)
                break;

            if (isInPodcastMode())
            {
                Intent intent = new Intent(this, Audio44450.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);

                Audio44450_PlaylistManager.setPlaylist(mPlaylist);
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            }
            else
            {
                playTrack(position);

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(Audio44450.ACTIVITY_TYPE, "Play", "Audio44450", null);
            }
        }
        while (false);
    }

    /**
     * Called when the user clicks on one of the music controls.
     *
     * @param v The view the user clicked on.
     */
    @Override
    public void onClick(View v)
    {
        // Dispatches the music controls by view id: play, pause and stop become service intents,
        // prev and next either drive the service or move the local current track, and the
        // indicators toggle shuffle or cycle repeat.
        do
        {
            if (v == null)
                break;

            int id = v.getId();
            if (id == R.id.play)
            {
                if (mService != null)
                {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);

                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // Plays the playlist's current track, or index 0 with no playlist.
                    intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentTrack() : 0);
                    intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(Audio44450.ACTIVITY_TYPE, "Play", "Audio44450", null);
                }
            }
            else if (id == R.id.pause)
            {
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, prev goes to the service; otherwise only
                // the local current track moves and the rows redraw.
                if (isSamePlaylist())
                {
                    Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null)
                {
                    mPlaylist.goToPreviousTrack();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isSamePlaylist())
                {
                    Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null)
                {
                    mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.PlaylistMode newPlaylistMode;
                String msg;
                int msgId;

                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // Toggles: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    newPlaylistMode = Playlist.PlaylistMode.SHUFFLE;
                    msgId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    newPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
                    msgId = R.string.audio_shuffle_is_off;
                }

                msg = getString(msgId);
                setPlaylistMode(newPlaylistMode, msg);
            }
            else if (id == R.id.indicator_repeat)
            {
                cycleRepeatMode();
            }
        }
        while (false);
    }

    /* ActionBarActivity overrides */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reads the action from the group id and the row from the item id; unknown groups and
        // items with id -1 go to the superclass.
        boolean result = true;

        do
        {
            int position = item.getItemId();
            if (position == -1)
            {
                result = super.onContextItemSelected(item);
                break;
            }

            switch (item.getGroupId())
            {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled)
                    {
                        // Writing system settings comes first: with it granted the
                        // storage-permission step runs, otherwise the user is sent to the settings
                        // screen and onActivityResult resumes the flow.
                        if (canModifySystemSettings())
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        else
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }

                    break;

                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled)
                    {
                        if (canModifySystemSettings())
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        else
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }

                    break;

                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled)
                    {
                        if (canModifySystemSettings())
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        else
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }

                    break;

                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled)
                    {
                        // createShareIntent(int) returns null after toasting when the item can't
                        // be found.
                        Intent intent = createShareIntent(position);
                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

                case ID_CONTEXT_MENU_TRACK_INFO:
                    do
                    {
                        if (mPlaylist != null)
                        {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null)
                            {
                                audioItem.getTrackType().isShoutcast();

                                // Only marks the item and shows the progress dialog; the fetch
                                // itself starts in onPrepareDialog.
                                mGettingTrackInfo = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    do
                    {
                        playTrack(position);
                    }
                    while (false);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(Audio44450.ACTIVITY_TYPE, "Play", "Audio44450", null);

                    break;

                case ID_CONTEXT_MENU_PAUSE:
                    do
                    {
                        // Pause and stop act only when the row is the service's current track on
                        // this playlist.
                        if ((mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist())) && (mPlaylist.isCurrentTrack(position)))
                        {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_STOP:
                    do
                    {
                        if ((mService != null) && (mPlaylist != null) && (mPlaylist.hasSameIds(mService.getPlaylist())) && (mPlaylist.isCurrentTrack(position)))
                        {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                            startService(intent);
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_REWIND:
                    do
                    {
                        boolean refresh = false;

                        if ((mService != null) && (mPlaylist != null))
                        {
                            // The service's current track is rewound in the player and in the
                            // cache; any other row only gets its saved cache seek reset to 0. The
                            // rows redraw when something changed.
                            if ((mPlaylist.hasSameIds(mService.getPlaylist())) && (mPlaylist.isCurrentTrack(position)))
                            {
                                mService.setPlayerType(mPlayerType);
                                mService.setUseAudioCache(isInPodcastMode());

                                mService.seekTo(0);
                                if (mAudioCacheService != null)
                                    mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);

                                refresh = true;
                            } else if (mAudioCacheService != null)
                            {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                                refresh = true;
                            }

                            if (refresh)
                            {
                                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_DELETE:
                    do
                    {
                        if (mPlaylist != null)
                        {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deletes through the bound cache service, or sends it a DELETE
                                // intent when not bound.
                                if (mAudioCacheService != null)
                                {
                                    mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                                }
                                else
                                {
                                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    do
                    {
                        if (mPlaylist != null)
                        {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if ((audioItem != null) && (audioItem.isStreaming()) && (!audioItem.getTrackType().isShoutcast()))
                            {
                                // Each download-and-play gets a fresh request code so its pending
                                // play intent is distinct from earlier ones.
                                int requestCode = RequestCode.getNext();
                                PendingIntent pendingIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position, audioItem.getTitle(), requestCode, 0);
                                if (pendingIntent != null)
                                {
                                    if (mAudioCacheService != null)
                                    {
                                        // The cache service gets the pending play intent to use
                                        // once the download finishes.
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                        intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                        intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                                    AnalyticsUtils.trackUserEvent(Audio44450.ACTIVITY_TYPE, "Play", "Audio44450", null);
                                }
                                else
                                {
                                    String msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_DOWNLOAD:
                    do
                    {
                        if (mPlaylist != null)
                        {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if ((audioItem != null) && (audioItem.isStreaming()) && (!audioItem.getTrackType().isShoutcast()))
                            {
                                if (mAudioCacheService != null)
                                {
                                    // Plain download passes no play intent, or AUTOPLAY false when
                                    // the cache service is unbound.
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    while (false);

                    break;

                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    do
                    {
                        if ((mPlaylist != null) && (mAudioCacheService != null))
                        {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null)
                            {
                                mAudioCacheService.cancelDownload(audioItem.getFile());
                            }
                        }
                    }
                    while (false);

                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        while (false);

        return(result);
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay extra, then either builds the
     * playlist from resources, asks the manager to load it, or waits on a load or expansion
     * already running. Finally it sets the volume stream, inserts the banner ad, records the
     * rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44450_activity_title);

        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1)
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);

        Intent intent = null;
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores track-info state, status, progress flags and expandability saved by
        // onSaveInstanceState.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBad7Html = bundle.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null)
                gettingTrackInfo = true;
            mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
            mTrackInfoArtist = bundle.getString("TrackInfoArtist");
            mTrackInfoYear = bundle.getString("TrackInfoYear");
            mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            mTrackInfoDescription = bundle.getString("TrackInfoDescription");
            mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            mStatusText = bundle.getString("StatusText");
            if (mStatusText != null)
                setStatusText(mStatusText);
            mStartProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        if (getIntent() != null)
        {
            intent = getIntent();
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoplayFirstTrack = false;

        // When the manager is idle: a list with no expandable items is built at once from the
        // arrays, otherwise the saved file is loaded and the refresh item is enabled.
        if (!Audio44450_PlaylistManager.isLoadingOrExpanding(this))
        {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44450_track_types, R.array.Audio44450_track_files);
            if (!mPlaylistIsExpandable)
            {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44450/playlist_360840_57219_44450")
                        .setItems(this, R.array.Audio44450_track_files, R.array.Audio44450_track_titles, R.array.Audio44450_track_descriptions, R.array.Audio44450_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
            else
            {
                mNeedRefreshAction = true;
                // Track-info recreation passes 0 as the max age; other loads accept a file up to
                // one day old.
                loadPlaylist((mShowingTrackInfo || gettingTrackInfo) ? 0 : MAX_AGE_MILLISECS);
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start, since a restored bundle already carries
            // them; an expansion already running shows the progress spinner.
            if (bundle == null)
                mPlaylistIsExpandable = mNeedRefreshAction = Playlist.arrayContainsExpandableItems(this, R.array.Audio44450_track_types, R.array.Audio44450_track_files);
            if (Audio44450_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Use the media volume, so the volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, adLayout, false);

        // The rotation is read only when a default display is returned.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dpy = wm.getDefaultDisplay();
        if (dpy != null)
            mOriginalRotation = dpy.getRotation();

        // -1 means use the toolbar theme's text color until the swatch supplies one.
        setMediaControlColors(-1);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog while info is fetched, and
     * an alert holding the track-info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result, dialog = null;

        LayoutInflater inflater;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog also cancels the fetch and drops the
                        // pending item, so no result dialog appears afterwards.
                        if (mTrackInfoMetadataTask != null)
                        {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;

                break;

            case DIALOG_TRACK_INFO:

                inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder	.setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not restore the dialog contents.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(android.content.DialogInterface dialogInterface)
                            {
                                mShowingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                break;
        }

        if (dialog != null)
            result = dialog;
        else
            result = super.onCreateDialog(id);

        return(result);
    }

    /**
     * Inflates the music menu in this mode, sets up or removes share, keeps refresh only for
     * expandable playlists, and starts any deferred progress once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuResourceId;

        MenuInflater menuInflater = getMenuInflater();
        if (isInMusicMode())
            menuResourceId = R.menu.audio_list_options_menu;
        else if (isInRadioMode())
            menuResourceId = R.menu.radio_list_options_menu;
        else if (isInPodcastMode())
            menuResourceId = R.menu.podcast_list_options_menu;
        else
            menuResourceId = R.menu.soundboard_list_options_menu;

        menuInflater.inflate(menuResourceId, menu);

        if (bOptionsMenuShareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only when mNeedRefreshAction is set; otherwise mRefresh is nulled and
        // the item removed, so progress calls do nothing.
        if (mNeedRefreshAction)
        {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady)
                startProgress();
        }
        else
        {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        boolean showAsActions = false;
        if ((isInPodcastMode()) || (PreferenceUtils.areGlobalPrefsEnabled()))
            showAsActions = true;

        return(super.onCreateOptionsMenu(menuInflater, menu, showAsActions));
    }

    /**
     * Inserts the banner ad again once the delayed ad load is ready.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, adLayout, false);
    }

    /**
     * Cancels a running track-info fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (mTrackInfoMetadataTask != null)
        {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }

        mGettingTrackInfo = null;

        mService = null;

        super.onDestroy();
    }

    /**
     * Handle an options menu selection.
     *
     * @param item The selected menu item.
     *
     * @return boolean value indicating whether we handled the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true and branches set it false to pass the item to the superclass as
        // well.
        boolean handled = false;

        int itemId;
        itemId = item.getItemId();

        handled = true;

        do
        {
            if (itemId == R.id.goto_current_track)
            {
                if ((mPlaylist != null) && (mService != null) && (isInPodcastMode()))
                {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();

                    if ((isSamePlaylist) && (currentTrack != -1))
                    {
                        Intent intent = new Intent(this, Audio44450.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        Audio44450_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else if (itemId == R.id.preferences)
            {
                Intent intent = null;
                boolean isPodcastMode = isInPodcastMode();
                if (isPodcastMode)
                {
                    intent = new Intent(this, PodcastPreferences.class);
                }
                if (intent != null)
                    startActivity(intent);
                else
                    handled = false;
            }
            else if (itemId == R.id.refresh)
            {
                // Saves the list position before expanding, so the list can return to the same row
                // once the new playlist arrives.
                saveListPositionToPrefs();

                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(Audio44450.ACTIVITY_TYPE, "Refresh", "Audio44450", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
            }
            else if (itemId == R.id.repeat_mode_all)
            {
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
            }
            else if (itemId == R.id.repeat_mode_off)
            {
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
            }
            else if (itemId == R.id.repeat_mode_single)
            {
                if (mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
            }
            else if (itemId == R.id.share)
            {
                Intent intent = createShareIntent();
                if (intent != null)
                    startActivity(intent);
            }
            else if (itemId == R.id.shuffle_mode_off)
            {
                // The shuffle items apply the mode here and still pass the item to the superclass.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
            }
            else if (itemId == R.id.shuffle_mode_on)
            {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
            }
            else if (itemId == R.id.stop)
            {
                if (mService != null)
                {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else
            {
                handled = false;
            }
        }
        while (false);

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return(handled);
    }

    /**
     * Saves the list position and current track on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    /**
     * For TRACK_INFO it copies the stored fields into the view, hiding empty sections; for
     * GETTING_TRACK_INFO it starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if ((mShowingTrackInfo) && (mTrackInfoView != null))
            {
                TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the track_has_no_title string.
                    String titleText = ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0)) ? mTrackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);

                textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);

                textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text.
                        final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Fetching starts whenever this dialog is prepared, including when it is re-shown
            // after recreation.
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes; in podcast mode
     * shows "go to current track" only when the service plays this playlist with a current track
     * set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        int resourceId;

        if (isInMusicMode())
        {
            menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null)
            {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null)
                {
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        resourceId = R.id.shuffle_mode_off;
                    else
                        resourceId = R.id.shuffle_mode_on;
                    menuItem = subMenu.findItem(resourceId);
                    if (menuItem != null)
                        menuItem.setChecked(true);
                }
            }

            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null)
            {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null)
                {
                    switch (getRepeatMode())
                    {
                        case ALL_TRACKS:
                            resourceId = R.id.repeat_mode_all;
                            break;

                        case ONE_TRACK:
                            resourceId = R.id.repeat_mode_single;
                            break;

                        default:
                        case OFF:
                            resourceId = R.id.repeat_mode_off;
                            break;
                    }

                    menuItem = subMenu.findItem(resourceId);
                    if (menuItem != null)
                        menuItem.setChecked(true);
                }
            }
        }
        else if (isInSoundBoardMode())
        {
            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null)
            {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null)
                {
                    switch (getRepeatMode())
                    {
                        case ONE_TRACK:
                            resourceId = R.id.repeat_mode_single;
                            break;

                        default:
                            resourceId = R.id.repeat_mode_off;
                            break;
                    }

                    menuItem = subMenu.findItem(resourceId);
                    if (menuItem != null)
                        menuItem.setChecked(true);
                }
            }
        }
        else if (isInPodcastMode())
        {
            menuItem = menu.findItem(R.id.goto_current_track);
            if (menuItem != null)
            {
                boolean isSamePlaylist = false;
                int currentTrack = -1;

                if ((mPlaylist != null) && (mService != null))
                {
                    isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    currentTrack = mPlaylist.getCurrentTrack();
                }

                boolean enableGotoCurrentTrack = (isSamePlaylist) &&
                        (currentTrack != -1);
                menuItem.setVisible(enableGotoCurrentTrack);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes equal the REQUEST_WRITE_EXTERNAL_STORAGE constants. An empty grantResults
     * array, as delivered for an interrupted request, is treated as refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // This applies only to expandable lists. EXPANDED expands again, SAVED reloads with the
        // one-day max age, and other statuses do nothing.
        if (mPlaylistIsExpandable)
        {
            // Status is read from the manager every restart.
            PlaylistManagerStatus status = Audio44450_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandRemotePlaylistItems();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mOrientationChanging = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog is showing; otherwise the previously stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (mGettingTrackInfo != null)
            bundle.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        bundle.putString("LastBad7Html", mLastBad7Html);

        bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if ((mShowingTrackInfo) && (mTrackInfoView != null))
        {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                mTrackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", mTrackInfoArtist);
        bundle.putString("TrackInfoYear", mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        bundle.putString("StatusText", mStatusText);
    }

    /**
     * Reloads the default play mode, binds to the service, registers three receivers and attaches
     * the seek bar. Before the bind completes mService may be null, giving the disabled state, and
     * onServiceConnected attaches it again.
     */
    @Override
    protected void onStart()
    {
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
     * refresh task, unbinds, stops blinking, unregisters the receivers and stops the progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((mPlaylistIsExpandable) && (!Audio44450_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (mRefreshAudioCacheTask != null)
        {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();
        stopTimeBlink();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        // Nulled so the next start looks both views up again.
        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    /**
     * Paints the controls' background with the toolbar swatch and tints them with its title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        setMediaControlsBackgroundColor(swatchColor);
        setMediaControlColors(titleColor);
    }

    /**
     * Leaving the activity through the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    /**
     * Layout that supplies the recycler, seek bar, time labels and music_controls stub used
     * throughout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results of SetRingtoneService; both outcomes are accepted without action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // We have nothing to do here.
            }
            else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here either.
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces mPlaylist, takes the
     * current modes, syncs with the service, refreshes list and indicators and reattaches
     * controls; NOT_LOADED starts an expansion; an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before it is replaced; a service without a list
                // counts as the same, so it receives the new one.
                boolean isSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || (mService.getPlaylist().hasSameIds(mPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio44450_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // Loaded lists are saved again here; expanded lists are not, since the expand
                    // intent already asked the manager to save.
                    savePlaylist();

                    if (isSamePlaylist)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode())
                        attachSeekBar();
                    if (isInRadioMode())
                        attachCurrentTime();

                    if ((mService != null) && (isSamePlaylist()) && (mService.getState() == AudioService.State.Paused))
                        startTimeBlink();

                    if (isInPodcastMode())
                        supportInvalidateOptionsMenu();
                }
            }
            else if ("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandRemotePlaylistItems();
            }
            else if ("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("org.velreria.app08.Audio44450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as LOADED without the save and seek-bar steps; the progress is
                // stopped even when no list came back.
                boolean isSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || (mService.getPlaylist().hasSameIds(mPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio44450_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    mPlaylist = newPlaylist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (isSamePlaylist)
                    {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode())
                        supportInvalidateOptionsMenu();
                }

                // Do this after setting the playlist.
                stopProgress();
            }
            else if ("org.velreria.app08.Audio44450.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra is turned back into the enum with valueOf; only an
                    // expansion error changes the UI.
                    PlaylistManagerStatus errorStatus = PlaylistManagerStatus.valueOf(status);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Acts only in podcast mode, redrawing rows on status changes and loads and toasting deletions
     * of playlist files and cache errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isInPodcastMode())
            {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action))
                {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action))
                {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    do
                    {
                        if ((fromUri == null) || (fromUri.length() <= 0) || (mPlaylist == null))
                            break;

                        int index = mPlaylist.findByFile(fromUri);
                        if (index == -1)
                            break;
                    }
                    while (false);
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action))
                {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    do
                    {
                        if ((fromUri == null) || (fromUri.length() <= 0))
                            break;

                        if ((mPlaylist != null) && (mPlaylist.findByFile(fromUri) != -1))
                        {
                            String msg = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Audio44450.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    while (false);
                }
                else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action))
                {
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    // Either the current or the old map file counts, because both feed the same
                    // cache.
                    if ((filename != null) && ((filename.equals(CACHE_FILENAME)) || (filename.equals(OLD_CACHE_FILENAME))))
                    {
                        refreshAudioCache();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action))
                {
                    // Nothing to do
                }
                else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action))
                {
                    do
                    {
                        String msg = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                        if ((msg != null) && (msg.length() > 0))
                            Toast.makeText(Audio44450.this, msg, Toast.LENGTH_LONG).show();
                    }
                    while (false);
                }
                else if ("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                {
                    do
                    {
                        String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                        if ((fromUri == null) || (fromUri.length() <= 0) || (mPlaylist == null))
                            break;

                        int index = mPlaylist.findByFile(fromUri);
                        if (index == -1)
                            break;
                    }
                    while (false);
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist leave the controls alone.
            if (!isSamePlaylist())
                return;

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                AudioService.State state = AudioService.State.valueOf(strState);

                switch (state)
                {
                    // Preparing shows the now-playing text and the pause button and resets bar and
                    // label to the start.
                    case Preparing:
                        if (mService != null)
                        {
                            String msg = mService.getNowPlayingText();
                            setStatusText(msg);
                        }

                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();

                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;

                    case Playing:
                        if (isInMusicMode())
                            attachSeekBar();
                        else if (isInRadioMode())
                            attachCurrentTime();
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;

                    // Stopped resets bar and label and blanks the status unless it already reads
                    // no_track.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if ((mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track))))
                            setStatusText("");
                        break;
                }

                {
                    // Rows redraw after every state change so the playing row updates.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                // Moves the bar and label to the broadcast position, defaulting to 0; radio mode
                // moves only the label.
                if (mSeekBar != null)
                {
                    position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                }
                else if (isInRadioMode())
                {
                    position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(position));
                }
            }
            else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                if (isInAudioMode())
                {
                    String msg = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text is blanked while the service is
                    // stopped and the status doesn't already read no_track.
                    if ((msg == null) || (msg.length() == 0))
                        msg = getString(R.string.no_track);
                    else
                    {
                        if ((mService != null) && (mService.getState() == AudioService.State.Stopped) && (mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track))))
                            msg = "";
                    }
                    setStatusText(msg);
                }
            }
            else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("org.velreria.app08.broadcast.ERROR".equals(action))
            {
                // Errors replace the status text when a message is present.
                String msg = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setStatusText(msg);
                }
            }
        }
    }

    // Updates the cache status of the playlist items in the background.

    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask()
        {
        }

        /**
         * Walks the playlist off the main thread, reconciling each cached entry with the file on
         * disk. With a service it also requeues queued downloads, marks stale playing or streaming
         * items as stopped and sets the playing item's status; it returns true when any status
         * changed.
         */
        @Override
        protected Boolean doInBackground(Void... mediaFolder)
        {
            boolean refreshList = false;

            do
            {
                // Nothing to reconcile without a playlist or a cache service, so it returns false.
                if ((mPlaylist == null) || (mAudioCacheService == null))
                    break;

                boolean externalStorageReadable = FileUtils.isExternalStorageReadable();
                boolean externalStorageWriteable = FileUtils.isExternalStorageWriteable();

                if (mService != null)
                {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // For another playlist an empty item stands in, so no row matches as playing.
                    AudioItem serviceCurrentItem = (isSamePlaylist) ? mService.getCurrentItem() : AudioItem.emptyItem();

                    int count = mPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String key = audioItem.getFile();
                            boolean audioItemIsPlaying = audioItem.hasSameFileAs(serviceCurrentItem);

                            if (mAudioCacheService.containsKey(key))
                            {
                                CacheItem cacheItem = mAudioCacheService.get(key);
                                // An entry marked cached whose file is gone, or whose storage is
                                // unreadable, is unmarked.
                                if (cacheItem.isCached())
                                {
                                    boolean fileExistsInCache = ((externalStorageReadable) && (cacheFileExists(cacheItem.getCacheFile())));

                                    if (!fileExistsInCache)
                                    {
                                        mAudioCacheService.setIsCached(key, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked cached is marked when its
                                    // file exists, otherwise reset to NONE.
                                    boolean fileExistsInCache = ((externalStorageReadable) && (cacheFileExists(cacheItem.getCacheFile())));

                                    if (fileExistsInCache)
                                        mAudioCacheService.setIsCached(key, true);
                                    else
                                        mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    refreshList = true;
                                }

                                CacheItem.Status status = cacheItem.getStatus();
                                // Queued downloads restart only on writable storage, and only for
                                // streaming items that are not live streams.
                                if ((externalStorageWriteable) && (status == CacheItem.Status.QUEUED))
                                {
                                    if ((audioItem.isStreaming()) && (!audioItem.getTrackType().isShoutcast()))
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                {
                                    // A PLAYING or STREAMING status on a row the service isn't
                                    // playing is turned into STOPPED.
                                    if ((!isSamePlaylist) || (!audioItemIsPlaying))
                                    {
                                        mAudioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The playing row becomes STREAMING for a remote source or PLAYING for
                            // a local one, or PAUSED while paused.
                            if ((isSamePlaylist) && (audioItemIsPlaying))
                            {
                                if (mService.isPlaying())
                                {
                                    mAudioCacheService.setStatus(key, (mService.isRemoteDataSource())
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    refreshList = true;
                                }
                                else if (mService.isPaused())
                                {
                                    mAudioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk reconciliation runs, so playback statuses
                    // stay as they are.
                    int count = mPlaylist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String key = audioItem.getFile();

                            if (mAudioCacheService.containsKey(key))
                            {
                                CacheItem cacheItem = mAudioCacheService.get(key);
                                if (cacheItem.isCached())
                                {
                                    boolean fileExistsInCache = ((externalStorageReadable) && (cacheFileExists(cacheItem.getCacheFile())));
                                    if (!fileExistsInCache)
                                    {
                                        mAudioCacheService.setIsCached(key, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean fileExistsInCache = ((externalStorageReadable) && (cacheFileExists(cacheItem.getCacheFile())));
                                    if (fileExistsInCache)
                                        mAudioCacheService.setIsCached(key, true);
                                    else
                                        mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            while (false);

            // Reports whether the rows need redrawing.
            return(new Boolean(refreshList));
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task finished uncancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean needToRefresh)
        {
            if ((!isCancelled()) && (needToRefresh))
            {
                if (mRecyclerView != null)
                {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
