/*
 * Shows a list of audio tracks with a control strip (play/pause, previous/next, seek bar, elapsed
 * and total time, shuffle and repeat indicators), but playback itself is done by a bound
 * AudioService that this screen commands through intents and direct calls. The playlist is either
 * built straight from resource arrays or, when those arrays contain expandable items, loaded or
 * expanded by Audio44595_PlaylistManager, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. onStart binds to the service and registers receivers, and onStop undoes
 * both. mConnection's onServiceConnected reconciles the activity playlist with the service's and
 * applies autoplay requests. AudioServiceReceiver and the once-a-second poller keep the controls
 * in step with the service, and both ignore a service that is playing another playlist. Each row
 * also has a context menu for track info, sharing and setting a ringtone through a permission
 * flow, plus download and cache entries when podcast mode is on.
 */
package org.velreria.app08;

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
 * Serves both as the click listener for the on-screen media buttons and as the row callback target
 * for either adapter. initializeList installs a PodcastAdapter or an AudioAdapter depending on
 * isInPodcastMode. Each adapter reports row taps to itemClicked and context-menu requests to
 * createContextMenu, passing the row's track number.
 */
public class Audio44595
        extends AndromoActivity
        implements
        android.view.View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {

    /**
     * Context-menu constants are passed to menu.add as the group ID, while the item ID carries the
     * track number. onContextItemSelected switches on getGroupId and reads the track back from
     * getItemId, so each action constant must stay distinct from the others.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * IDs from 11 upward are added only inside the podcast branch of createContextMenu, which
     * offers download, cache and transport actions per row.
     */
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;
    private static final String TAG = "AudioActivity";
    /**
     * Managed-dialog IDs for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, because onPrepareDialog calls
     * getTrackInfo for that ID.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    /**
     * Shown in the current and total time views when the service reports no position (-1), when
     * nothing is bound on this playlist, and after playback stops.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Gates the Download and Download-and-play entries of the podcast row menu, together with
     * canDownload.
     */
    private static boolean mDownloadEnabled = true;
    /**
     * Player type handed to AudioService whenever this activity gives it a playlist or starts
     * playback, so the service is told the same value on every path.
     */
    private static final int mPlayerType = 0;
    private static final String PLAYLIST = "PLAYLIST";
    /**
     * Cache map file made current when the cache service connects. The older-named file below is
     * merged into it and deleted, and a LOADED cache broadcast for either name triggers a refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44595_cache.dat";
    private static final String ACTIVITY_TYPE = "Audio";
    static final long MAX_AGE_MILLISECS = 86400000L; // 24 hours
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();
    /**
     * Index of this screen in the activity_000 arrays. onCreate looks it up once while it is still
     * -1, and it is used to fetch the screen title when no other share text can be built.
     */
    int mActivityIndex = -1;
    /**
     * True when the playlist contains expandable items. It keeps the refresh item in the options
     * menu, which onCreateOptionsMenu removes otherwise, and it is saved across recreation.
     */
    private boolean mNeedRefreshAction;
    /**
     * Remembers a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it through startProgress once mRefresh has been found.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the track arrays contain expandable entries. It decides between loading through the
     * playlist manager and building the playlist directly, and whether onStop saves and onRestart
     * reloads the playlist.
     */
    private boolean mPlaylistIsExpandable;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private TextView mTitle;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * The activity's playlist. When the bound service already holds a playlist with the same ID,
     * onServiceConnected replaces this field with the service's own instance, so later changes to
     * the current track or mode made here apply to the service's object as well.
     */
    private Playlist mPlaylist;
    /**
     * Request to start track 0 once both playlist and service are available. onCreate sets it to
     * false, and every path that consumes it clears it.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Track whose info is being fetched. onSaveInstanceState parcels it, and a non-null value
     * after recreation makes onCreate treat track info as showing, so the progress dialog and the
     * fetch resume.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Running metadata task for the track info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and each completion path clears it.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState, and it stays null until the dialog is first
     * created.
     */
    private View mTrackInfoView;
    /**
     * The track info fields are the dialog's content. Each completion path fills them before
     * calling showDialog(DIALOG_TRACK_INFO), onPrepareDialog hides any row whose text is null or
     * empty, and all of them are saved in the instance state so a recreated dialog shows the same
     * text.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and its
     * cancel listener reset it.
     */
    private boolean mShowingTrackInfo;
    /**
     * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 for each new fetch.
     */
    private int mTrackInfoScrollY;
    /**
     * Last text written to the track title view. Several checks compare it with the no_track
     * string to decide whether the title still needs the service's now-playing text.
     */
    private String mStatusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean mOrientationChanging;
    /**
     * Stream URL for which the last SevenTask reported ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC.
     * canTry7Html refuses that one URL, so its info dialog opens without another request. Only a
     * single URL is held, and it survives recreation through the instance state.
     */
    private volatile String mLastBad7Html;
    /**
     * Latest task started by refreshAudioCache; onStop cancels and clears it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    private AudioCache mAudioCache;
    /**
     * Refresh item of the options menu, set only when mNeedRefreshAction is true. startProgress
     * and stopProgress expand and collapse its action view as the loading indicator. While it is
     * null, a progress request has to wait in mStartProgressWhenActionReady.
     */
    private MenuItem mRefresh;
    /**
     * Type (one of the REQUEST_WRITE_EXTERNAL_STORAGE codes) and track position of a pending
     * ringtone request. They are kept across the system settings screen and the permission dialog,
     * and -1 in either field means nothing is pending.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * One toast reused by statusToast, so a new status message replaces the text of the toast
     * already on screen instead of queuing behind it.
     */
    private Toast mToast = null;

    /**
     * Obtained at the start of onCreate. Every register and unregister call goes through it, and
     * those calls start in onStart, which runs after onCreate, so the manager is set before first
     * use.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Colours for the control strip. setMediaControlColors derives the disabled tint from the
     * normal one, and the indicator setters choose between the two.
     */
    private int mediaControlsBackgroundColor;
    private int mediaControlsColor = -536870913;
    private int mediaControlsColorDisabled = -536870913;
    /**
     * Bound AudioService, null until onServiceConnected. onDestroy clears it, while
     * onServiceDisconnected and unbinding only reset the flags.
     */
    private AudioService mService;
    /**
     * mBinding is set before bindService and mBound once the connection arrives, so
     * bindToAudioService never issues a second bind while one is pending. unbindFromAudioService
     * unbinds when either flag is set.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * Feature switches for menu entries. With these initial values the non-podcast row menu adds
     * Share but no ringtone, notification or alarm entries, and the options menu keeps its share
     * action.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    /**
     * Each receiver field is non-null only while that receiver is registered. Each register method
     * does nothing when its receiver already exists, and each unregister method nulls the field,
     * so repeated onStart/onStop cycles do not register a receiver twice.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Permission request codes double as the stored request type. requestPermissions is called
     * with the type as its request code, and onRequestPermissionsResult maps the code back to the
     * kind of sound to set.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Bound cache service and its binding flags. mBindingToCache stops bindToAudioCache from
     * binding a second time before the first connection arrives.
     */
    private AudioCacheService mAudioCacheService;
    private boolean mBindingToCache;
    private boolean mBoundToCache;
    private static final int EPISODE_ACTIVITY_RESULT = 1;
    /**
     * Preference file names. getPreferences() picks AUDIO_PREFS_NAME because isInAudioMode returns
     * true. PLAYLIST_MODE and REPEAT_MODE are the keys for the stored enum names.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Position poller. It updates the seek bar and elapsed time from the service and posts itself
     * again one second later only while the service is playing, so the loop ends by itself after a
     * pause or stop. attachSeekBar, attachCurrentTime and the Playing broadcast restart it.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int ms = mService.getCurrentPosition();

                    // A position of -1 from getCurrentPosition means none is available, so the
                    // counter shows 0:00.
                    if (ms != -1) {
                        mSeekBar.setProgress(ms);
                        setTimeCurrent(formatCounterString(ms));
                    }
                    else {
                        mSeekBar.setProgress(ms);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                }
                else if (isInRadioMode()) {
                    // Radio screens have no seek bar, so only the elapsed time is refreshed, and
                    // the view that shows it carries the repost.
                    int ms = mService.getCurrentPosition();

                    if (ms != -1) {
                        setTimeCurrent(formatCounterString(ms));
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
    /**
     * True while the blinking time view is hidden; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread. Task listeners use it to remove and show dialogs.
     */
    private final Handler mHandler = new Handler();
    /**
     * Flashes the elapsed time while playback is paused by toggling the view's visibility on each
     * tick. startTimeBlink and stopTimeBlink drive it.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                    blinkOn = false;
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                    blinkOn = true;
                }
            }
        }
    });
    /**
     * Display rotation captured in onCreate.
     */
    private int mOriginalRotation = -1;
    /**
     * Track requested through the AutoPlayTrack extra, or -1 for none. It is consumed once, by
     * onServiceConnected or by initializeList, whichever finds both the playlist and the service
     * present.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Links the activity to AudioService. On connection it refreshes the controls, reconciles the
     * activity playlist with the service's, applies any autoplay request and then refreshes the
     * shuffle and repeat indicators.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder from the service is expected to be a LocalBinder that exposes the service
            // instance.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            // Runs before the playlists are reconciled, so the seek bar reflects whether the
            // service was already on this playlist when binding completed.
            attachSeekBar();

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (mPlaylist != null && mService != null) {
                Playlist p = mService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist.
                if (p == null || p.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                }
                else if (mPlaylist.hasSamePlaylistId(p)) {
                    // Same playlist ID: adopt the service's instance so the current track and
                    // state shown match what is playing, and point the adapter at that instance.
                    mPlaylist = p;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());

                    if (isInPodcastMode()) {
                        PodcastAdapter pa = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    } else {
                        AudioAdapter aa = (AudioAdapter) mRecyclerView.getAdapter();
                        if (aa != null) {
                            aa.setPlaylist(p);
                        }
                    }
                }

                if (isInPodcastMode())        {
                    refreshAudioCache();
                }

                // Autoplay happens only when it would not interrupt anything: the service is
                // stopped, or it is paused on another playlist. Either way the request is cleared
                // so a later reconnection does not repeat it. Example: AutoPlayTrack 3 while the
                // service is playing this playlist leaves playback alone and sets mAutoPlayTrack
                // to -1.
                if (mAutoPlayTrack >= 0) {
                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                        playTrack(mAutoPlayTrack);
                    }

                    mAutoPlayTrack = -1;
                    mAutoplayFirstTrack = false;
                }
                else if (mAutoplayFirstTrack) {
                    // First-track autoplay ignores the service's state and is cleared right after.
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            // Indicators are refreshed last because their modes can fall back to the service's
            // playlist settings.
            initializeIndicators();
        }

        // Only the flag is reset; mService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    /**
     * Links the activity to AudioCacheService. On connection it selects the cache map file. In
     * podcast mode it also lets the service use the cache and gives the adapter the cache for its
     * row status.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;

            // The current map file is set first, then the old-named map is merged and deleted.
            // bindToAudioCache repeats the same pair when the cache service is already bound.
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null) {
                    Playlist playlist = mService.getPlaylist();

                    // Cache use is switched on only when the service is playing this same
                    // playlist.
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

        // Drops the adapter's cache reference so rows stop reading from a disconnected service.
        // mAudioCacheService itself is cleared only by unbindFromAudioCache.
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode())  {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service builds for it exists on disk. The background refresh task calls this.
     */
    private boolean cacheFileExists(String filename) {
        if (mAudioCacheService != null && filename != null && filename.length() > 0) {
            if (new File(mAudioCacheService.getCacheFilePath(filename)).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Download is offered unless the item is already queued, downloading, downloaded or playing;
     * any other status, streaming included, allows it. Without a bound cache service nothing can
     * be downloaded.
     */
    private boolean canDownload(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);

        return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }

    /**
     * Writing system settings needs the user's approval only from API 23 (M) onward; earlier
     * releases report true.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing. Returns false without a bound cache service.
     */
    private boolean canStream(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);

        return status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }

    /**
     * False for a null URL, or for the single URL last recorded as lacking a usable page, so
     * getTrackInfo skips the request for that stream.
     */
    private boolean canTry7Html(String streamUrl) {
        if (streamUrl == null || streamUrl.equals(mLastBad7Html)) {
            return false;
        }

        return true;
    }

    /**
     * Share text for the options menu is chosen in this order: the service's now-playing text
     * (ignoring empty text and the no_track text), plus the file for podcast or stream items; then
     * the current track of the activity playlist; then "listening to" the screen title. Example: a
     * live service showing 'Song A' on a plain music track yields listening_to formatted with
     * 'Song A'.
     */
    private Intent createShareIntent() {
        Intent intent;
        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String title = mService.getNowPlayingText();

            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = mService.getCurrentItem();

            if (audioItem != null && (isInPodcastMode() || audioItem.isShoutcast())) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += audioItem.getFile();
            }
        }
        else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            // Used only when the service is missing or not alive. A current track of -1 means
            // nothing is selected, and then the screen-title fallback applies.
            AudioItem audioItem = mPlaylist.getCurrentItem();
            shareText = getShareTextForItem(audioItem);
        }

        if (shareText.length() == 0) {
            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            shareText = getString(R.string.listening_to, title);
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * Share intent for one row. It returns null after a toast when there is no playlist or no item
     * at that index, and the caller skips startActivity for null.
     */
    private Intent createShareIntent(int trackNum) {
        Intent intent;
        String shareText = "";

        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(trackNum);

            if (audioItem != null) {
                shareText = getShareTextForItem(audioItem);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return null;
        }

        if (shareText.length() == 0) {
            String title = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            shareText = getString(R.string.listening_to, title);
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * Steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a status toast
     * for each step. An unexpected mode returns without changing anything.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        String statusMessage;

        switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                statusMessage = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                statusMessage = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                statusMessage = getString(R.string.repeat_is_off);
                setRepeatMode(repeatMode, statusMessage);
                return;
            default:
                return;
        }

        setRepeatMode(repeatMode, statusMessage);
    }

    /**
     * Builds a playlist that carries only folder, modes and class name, without setItems, and
     * hands it to the playlist manager through the manager's static setter. It then starts EXPAND
     * with the resource array IDs for files, titles, descriptions and types, the JSON file name
     * and a request to save after expanding. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app08.Audio44595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44595_PlaylistManager.class);
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44595/playlist_360840_57219_44595")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();

        // If the builder yields nothing, the user is told and the list is drawn from whatever
        // mPlaylist already holds.
        if (playlist != null) {
            Audio44595_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44595_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44595_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44595_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44595_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44595_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Formats milliseconds for the counters through MathUtils.
     */
    private static String formatCounterString(int ms) {
        return MathUtils.formatCounterStringFromMillisecs(ms);
    }

    /**
     * Class name recorded in the playlist; both branches name this activity here.
     */
    private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
            return "org.velreria.app08.Audio44595";
        }

        return getClass().getName();
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving audio_event.
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the PLAY service intent for one track: track index, player type, playlist ID when a
     * playlist is given, the manager prefix and an optional non-empty title. When the manager
     * returns a load intent for the playlist JSON (0L as last argument), that intent is wrapped in
     * a service PendingIntent, with a request code from RequestCode.getNext, and attached. Static,
     * so it needs no activity instance.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackNum, String showTitle) {
        Intent intent;

        intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackNum);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44595_PlaylistManager.getPlaylistManagerPrefix());
        if (showTitle != null && !showTitle.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", showTitle);
        }

        Intent loadIntent = org.velreria.app08.Audio44595_PlaylistManager.getLoadIntent(context, "Audio44595_playlist.json", 0L);

        if (loadIntent != null) {
            PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        }

        return intent;
    }

    /**
     * Wraps the load-and-play intent in a service PendingIntent with the caller's request code and
     * flags. The download-and-play menu action passes it to the cache service as the autoplay
     * intent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackNum, String showTitle, int requestCode, int flags) {
        PendingIntent pendingIntent = null;
        Intent loadAndPlayIntent = Audio44595.getLoadAndPlayServiceIntent(context, playlist, playerType, trackNum, showTitle);

        if (loadAndPlayIntent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, loadAndPlayIntent, flags);
        }

        return pendingIntent;
    }

    /**
     * Returns this activity's class in both branches. In podcast mode a failed forName lookup
     * falls back to the class literal.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44595");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

                return Audio44595.class;
            }
        }
        else {
            return Audio44595.class;
        }
    }

    /**
     * AUTOMATIC in audio mode, which always applies here; MANUAL otherwise.
     */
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
     * Music mode reads the stored mode, and other modes always use SEQUENTIAL. Because the stored
     * default is SEQUENTIAL, a null result arises only when no preferences object exists. The mode
     * then comes from the activity playlist, then from the service, then falls back to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        }
        else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            }
            else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistMode constant.
            String playlistModeStr = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeStr);
        }

        return playlistMode;
    }

    /**
     * Named preference file, chosen by mode. It is distinct from Activity.getPreferences(int), the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences prefs = getSharedPreferences((isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME), Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Radio and podcast modes never repeat. Otherwise the stored mode is used, with the same
     * fallback chain as getPlaylistMode: the activity playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        if (isInRadioMode() || isInPodcastMode())   {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        else {
            repeatMode = getRepeatModeFromPrefs();

            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                }
                else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // RepeatMode constant.
            String repeatModeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    /**
     * Maps a RingtoneManager type to its label, and throws IllegalArgumentException for any other
     * value. Callers pass only the three types.
     */
    private String getRingtoneTypeAsString(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds 'Title (Artist, Album, Date)', keeping only non-empty parts; in podcast mode the date
     * is parsed and reformatted as an abbreviated date. Podcast or stream items then get their
     * file appended. Without a title the file alone is used. The result always goes through the
     * listening_to string. Example: title 'Intro', no artist, album 'Live' and date '1999' in
     * music mode give 'Intro (Live, 1999)'.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.getTitle();

            if (title != null && title.length() > 0) {
                shareText = title;

                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Parentheses are added only when at least one of artist, album or date is
                // present.
                if (hasArtist || hasAlbum || hasDate) {
                    shareText += " (";

                    if (hasArtist) {
                        shareText += artist;

                        if (hasAlbum) {
                            shareText += ", " + album;
                        }

                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                shareText += ", " + date;
                            }
                            else {
                                Date d = DateHelper.parseDate(date);
                                shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;

                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                shareText += ", " + date;
                            }
                            else {
                                Date d = DateHelper.parseDate(date);
                                shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    else {
                        // Only a date remains here, because this branch is reached only when one
                        // of the three flags was true and the other two are false.
                        if (isInPodcastMode()) {
                            Date d = DateHelper.parseDate(date);
                            shareText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        else {
                            shareText += date;
                        }
                    }

                    shareText += ")";
                }

                // For podcast or stream items the file is appended after a space.
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.getFile();
                }
            }
            else {
                // With no title the file itself becomes the shared text, if there is one.
                String file = audioItem.getFile();

                if (file != null && file.length() > 0) {
                    shareText = audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Fetches details for the track info dialog by one of three routes: a SevenTask for stream
     * tracks (skipped when the URL is known bad), an AssetMediaMetadataTask on an asset
     * descriptor, or a MediaMetadataTask on the file. Each successful route ends by removing the
     * progress dialog and showing DIALOG_TRACK_INFO. onPrepareDialog of the progress dialog starts
     * this method.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // For a known bad URL the dialog opens at once with SevenData.emptyItem, which
                // setTrackInfoFromSevenData treats as no data.
                if (!canTry7Html(audioItem.getFile())) {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                } else {
                    mGettingTrackInfo = audioItem;

                    // onCompleted goes through showShoutcastTrackInfo, which posts the dialog
                    // change onto mHandler.
                    SevenTask.Listener sevenTaskCompletedListener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData data) {
                            showShoutcastTrackInfo(audioItem, data);
                        }

                        @Override
                        public void onError(String url, int err) {
                            // Remember streams that do not serve a usable 7.html page
                            if (err == SevenTask.ERROR_NO_SEVEN_HTML || err == SevenTask.ERROR_BAD_SPEC) {
                                mLastBad7Html = url;
                            }
                        }
                    };

                    SevenTask sevenTask = new SevenTask(sevenTaskCompletedListener);
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                }
            }
            else {
                mGettingTrackInfo = audioItem;

                // A null result still opens the dialog, with empty artist, album and year so those
                // rows are hidden. The title and description come from the playlist item either
                // way.
                MediaMetadataTaskCompletedListener mediaMetadataTaskCompletedListener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata metadata) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;
                        mTrackInfoTitle = audioItem.getTitle();

                        if (metadata != null) {
                            mTrackInfoArtist = metadata.getArtist();
                            mTrackInfoAlbum = metadata.getAlbum();
                            mTrackInfoYear = metadata.getYear();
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

                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
                    }
                };

                // Assets are opened relative to the playlist folder when it is non-empty. For
                // example, folder 'Audio44595/playlist_360840_57219_44595' and file 'track.mp3'
                // give 'Audio44595/playlist_360840_57219_44595/track.mp3'.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetMediaMetadataTask = new AssetMediaMetadataTask(mediaMetadataTaskCompletedListener);
                    mTrackInfoMetadataTask = assetMediaMetadataTask;

                    try {
                        AssetFileDescriptor fd;
                        String filename = audioItem.getFile();
                        String folder = mPlaylist.getFolder();

                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        fd = getAssets().openFd(filename);
                        assetMediaMetadataTask.execute(fd);

                        return;
                    } catch (IOException e) {
                        // openFd failed, so no metadata can be read, but the dialog still opens
                        // with title and description only. The UI work is posted to mHandler, so
                        // it runs after onPrepareDialog, the caller, has returned.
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

                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(mediaMetadataTaskCompletedListener);
                    mTrackInfoMetadataTask = mediaMetadataTask;
                    mediaMetadataTask.execute(audioItem.getFile());
                }
            }
        } else {
            // For a null item the progress dialog is removed and a toast shown. This is also
            // posted, so it runs after the prepare step.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44595.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Sets up the control strip. In audio mode the stub is inflated with the music_controls
     * layout, then each button found in the layout gets this activity as its click listener.
     * Buttons missing from the layout are skipped. Play and pause are kept in fields for
     * updatePlayPauseMediaButtons.
     */
    private void initializeActivity()     {
        if (isInAudioMode()) {
            ViewStub v = (ViewStub) findViewById(R.id.music_controls);
            if (v != null) {
                v.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated root keeps the id from its own layout instead of taking
                // the stub's.
                v.setInflatedId(View.NO_ID);
                // If inflation yields no view, the stub is hidden.
                if (v.inflate() == null) {
                    v.setVisibility(View.GONE);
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

    /**
     * Redraws the shuffle and repeat indicators from the current modes.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Gives the list its playlist. The adapter is created on the first call and only updated
     * afterwards, and then the saved scroll position is restored. If the service is already bound,
     * a pending autoplay request is applied under the same rule as onServiceConnected, so
     * whichever of playlist or service arrives last triggers it.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44595));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44595));
            }
        }
        else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);

                    if (mAudioCacheService != null) {
                        adapter.setAudioCache(mAudioCacheService);
                    }

                }
            }
            else {
                AudioAdapter adapter = (AudioAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }
        }

        // Runs on every call, so each reload scrolls back to the row saved in onPause or before a
        // refresh.
        setListPositionFromPrefs();

        // Autoplay
        if (mPlaylist != null && mService != null) {
            boolean playThis = false;

            if (mAutoPlayTrack >= 0) {
                Playlist sp = mService.getPlaylist();
                boolean samePlaylist = mPlaylist.hasSameIds(sp);

                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playThis = true;
                }

                if (playThis) {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                Playlist sp = mService.getPlaylist();
                boolean samePlaylist = mPlaylist.hasSameIds(sp);

                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playThis = true;
                }

                if (playThis) {
                    playTrack(0);
                }
            } else {
                // No autoplay request: return without touching mAutoplayFirstTrack.
                return;
            }

            // Reached after either autoplay branch, so the first-track request is consumed once.
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * True only for DOWNLOADING; used to offer Cancel download.
     */
    private boolean isDownloading(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);

        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * True for queued or downloading; false without a bound cache service.
     */
    private boolean isDownloadingOrQueued(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(filename);

        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Storage counts as readable when mounted read-write or read-only, and as writeable only when
     * mounted read-write. setAsRingtone requires the writeable state.
     */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The mode predicates return constants that fix this screen in audio music mode.
     * isInPodcastMode, isInRadioMode and isInSoundBoardMode are false, so blocks that require any
     * of them do not run.
     */
    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInMusicMode() {
        return true;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    /**
     * Treated as a phone unless a TelephonyManager is available and reports PHONE_TYPE_NONE.
     * Setting a ringtone requires a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * True when the service is bound and its playlist has the same IDs as the activity's, and
     * false if either side is missing. Control updates and service broadcasts are ignored unless
     * this holds.
     */
    private boolean isSamePlaylist() {
        if (mService != null && mPlaylist != null) {
            Playlist sp = mService.getPlaylist();

            return mPlaylist.hasSameIds(sp);
        }

        return false;
    }

    /**
     * Scans the running services for an exact class-name match. Null or empty names return false
     * without asking ActivityManager.
     */
    private boolean isServiceRunning(String className) {
        if (className == null || "".equals(className)) {
            return false;
        }

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE is passed as the limit so the list is not cut short.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends LOAD for the playlist JSON with maxAgeMillisecs as the maximum-age extra. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
     * turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("org.velreria.app08.Audio44595.PlaylistManager.action.LOAD", null, this, org.velreria.app08.Audio44595_PlaylistManager.class);

        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44595_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a track through the service. The current track is set on the activity playlist first,
     * and the item is taken from the installed adapter. Only when both item and service exist is
     * the playlist handed to the service and PLAY sent with the index. The method binds with the
     * same intent if not yet bound; otherwise it reattaches the seek bar.
     */
    private void playTrack(int trackNum) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(trackNum);
        }

        AudioItem audioItem;

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

            if (adapter == null) {
                audioItem = null;
            }
            else {
                audioItem = (AudioItem)adapter.getItem(trackNum);
            }
        }
        else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

            if (adapter == null) {
                audioItem = null;
            }
            else {
                audioItem = (AudioItem)adapter.getItem(trackNum);
            }
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackNum);

            // Podcast mode resumes from the position the cache stored for that file, when one is
            // stored (>= 0).
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seekTo = mAudioCacheService.getSeek(audioItem.getFile());

                if (seekTo >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Clearing the cached title view makes attachSeekBar and attachCurrentTime fetch the
            // service's now-playing text again.
            mTitle = null;

            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                attachSeekBar();
            }
        }
    }

    /**
     * Starts a new background reconciliation of cache state. The reference kept is the one onStop
     * cancels.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Registers for cache broadcasts in the default category. The receiver acts on them only in
     * podcast mode.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter audioServiceReceiverIntentFilter;

            audioServiceReceiverIntentFilter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            audioServiceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, audioServiceReceiverIntentFilter);
            }
        }
    }

    /**
     * Registers for service state, now-playing text, position, track change and error broadcasts.
     * AudioServiceReceiver drops any that arrive while the service is on another playlist.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter audioServiceReceiverIntentFilter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            audioServiceReceiverIntentFilter.addAction("org.velreria.app08.broadcast.ERROR");
            audioServiceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, audioServiceReceiverIntentFilter);
            }
        }
    }

    /**
     * Registers for playlist manager results: loaded, not loaded, saved, expanded and error.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.velreria.app08.Audio44595.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();

            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Registers for the two outcome broadcasts of SetRingtoneService.
     */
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

    /**
     * Ringtone flow, step two. The type and track are stored so callbacks can resume the request.
     * Without WRITE_EXTERNAL_STORAGE an explanation dialog may come first; its OK asks for the
     * permission with the type as request code, and its other paths clear the pending request. If
     * the permission is already granted, the sound is set at once and the request cleared.
     */
    private void requestWriteExternalStoragePermission(final int type, final int position) {
        mPermissionRequestType = type;
        mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio44595.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPermissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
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

                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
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

    /**
     * Saves the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state and current track, into the activity's private preferences. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();

                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);

                    if (mPlaylist != null) {
                        prefEditor.putString("playerState", mPlaylist.getPlayerState().name());
                        prefEditor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter, not through the intent, and SAVE
     * then names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44595.PlaylistManager.action.SAVE", null, this, org.velreria.app08.Audio44595_PlaylistManager.class);

        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44595_playlist.json");
        org.velreria.app08.Audio44595_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the enum name, which getPlaylistModeFromPrefs reads back with valueOf.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(PLAYLIST_MODE, playlistMode.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Stores the enum name, which getRepeatModeFromPrefs reads back with valueOf.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE, repeatMode.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Ringtone flow, final step. It needs writable external storage and a valid track. Stream
     * tracks cannot be used, and TYPE_RINGTONE is refused on devices that are not phones.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int pos, final int type) {
        if (isExternalStorageWriteable()) {
            AudioItem audioItem = null;

            if (mPlaylist != null) {
                // An out-of-range position leaves audioItem null, which ends in the
                // could-not-get-item toast.
                if (mPlaylist.isValidTrack(pos))
                    audioItem = mPlaylist.getItem(pos);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.getTrackType().isShoutcast()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                    intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs, or to the top when none is stored.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A value of -1 means take the toolbar theme's primary text colour; if there is no toolbar
     * theme, the previous colour stays. The disabled tint is derived from the chosen colour
     * through the toolbar theme, or equals it when there is none. Playback buttons and texts get
     * the normal colour, while shuffle and repeat start with the disabled one until their
     * indicators are set.
     */
    private void setMediaControlColors(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                Context ctx = ThemeUtils.getThemedContext(this, toolbarThemeRes);

                color = mediaControlsColor = ThemeUtils.getTextColorPrimary(ctx);
            }
        }
        else {
            mediaControlsColor = color;
        }

        mediaControlsColorDisabled = mediaControlsColor;

        int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            Context ctx = ThemeUtils.getThemedContext(this, toolbarThemeRes);

            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(ctx, mediaControlsColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(mediaControlsColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(mediaControlsColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(mediaControlsColor);
        }
    }

    /**
     * A value of -1 leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != -1) {
            mediaControlsBackgroundColor = color;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists. When shuffling, the activity playlist is
     * reshuffled and the service's playlist copies that order when copySequence succeeds, or
     * shuffles on its own otherwise. Then the indicator, the stored preference and the optional
     * toast follow. The radio branch changes the mode without reshuffling.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusMessage) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist sp;

            if (mService != null) {
                sp = mService.getPlaylist();
            } else {
                sp = null;
            }

            if (sp != null) {
                sp.setPlaylistMode(playlistMode);

                // With no activity playlist, or when copySequence returns false, the service's
                // playlist shuffles its own order.
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (mPlaylist == null || !sp.copySequence(mPlaylist))) {
                    sp.shuffleSequence();
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);

            if (statusMessage != null && statusMessage.length() > 0) {
                statusToast(statusMessage);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist sp;

            if (mService != null) {
                sp = mService.getPlaylist();
            } else {
                sp = null;
            }

            if (sp != null) {
                sp.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if (statusMessage != null && statusMessage.length() > 0) {
                statusToast(statusMessage);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the disabled tint, ONE_TRACK the repeat-one icon with
     * the normal tint, and ALL_TRACKS the plain icon ending in the normal tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, then updates the indicator,
     * stores the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);

        if (statusMessage != null && statusMessage.length() > 0) {
            statusToast(statusMessage);
        }
    }

    /**
     * SHUFFLE only switches to the normal tint and keeps whatever icon is set. Other modes restore
     * the shuffle icon with the disabled tint.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text even when the view cannot be found, so later comparisons and the saved
     * state still see it.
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
     * The time views are looked up on first use and then kept; onStop clears mTitle and mSeekBar
     * but not these two.
     */
    private void setTimeCurrent(String time) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(time);
        }
    }

    /**
     * Fills the dialog fields for a stream. Without data only the title is set. With data, the
     * song title follows a blank line; for example, 'Station' and 'Tune' give 'Station', an empty
     * line, then 'Tune'. The stream section lists online status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always cleared.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData data) {
        if (data == null || data == SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");

            if (data.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + data.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }

            mTrackInfoShoutcast =
                    getString(data.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, data.getCurrentListeners(), data.getUniqueListeners()) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, data.getPeakListeners()) + lineSeparator +
                            getString(R.string.metadata_max_listeners, data.getMaxListeners()) + lineSeparator +
                            getString(R.string.metadata_bitrate, data.getBitrate());
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers the back key and touches outside the dialog.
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
     * Clears the fetch state at once and posts the dialog change to the UI thread. The analytics
     * label reads canTry7Html when the runnable runs, so it reports invalid once the URL matches
     * the one onError recorded.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Shows the refresh progress by expanding the menu item's action view. If the menu item does
     * not exist yet, the request is stored for onCreateOptionsMenu.
     */
    private void startProgress() {
        boolean start = true;

        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            start = false;
        }

        mStartProgressWhenActionReady = start;
    }

    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Shows non-empty text in the shared toast, creating it on first use.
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
     * Collapses the progress view and drops any stored progress request.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the seek bar and elapsed time after a stop, looking the bar up again if onStop
     * cleared it.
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
     * Stopping also forces the time view visible, since a blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping what it is playing. If the
     * service's playlist differs from the activity's (ignoring player state), the two must share
     * IDs or nothing changes. The current track is then carried over, or searched by item and then
     * by file when the service's index no longer matches its current item. Finally the service's
     * state is copied and the playlist installed. Example: service index 2 holds file X but Y is
     * playing; finding Y at 5 makes 5 current.
     */
    private void synchronizeWithService(Playlist playlistToSave) {
        if (mService != null && playlistToSave != null) {
            Playlist sp = mService.getPlaylist();

            if (sp != null) {
                Playlist.logOutGuts(playlistToSave, sp);

                if (!sp.equalsIgnorePlayerState(mPlaylist)) {
                    if (!sp.hasSameIds(playlistToSave)) {
                        // Different IDs mean the service is on another playlist, and it is left
                        // alone.
                        return;
                    }

                    int currentTrack = sp.getCurrentTrack();
                    boolean currentTrackChanged;

                    if (currentTrack == -1) {
                        currentTrackChanged = true;
                    } else {
                        currentTrackChanged = !AudioItem.haveSameFile(sp.getItem(currentTrack), mService.getCurrentItem());
                    }

                    if (currentTrackChanged) {
                        AudioItem audioItem = mService.getCurrentItem();

                        if (audioItem != null) {
                            currentTrack = playlistToSave.find(audioItem);

                            if (currentTrack == -1) {
                                currentTrack = playlistToSave.findByFile(audioItem.getFile());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the current track unchanged.
                    if (playlistToSave.isValidTrack(currentTrack)) {
                        playlistToSave.setCurrentTrack(currentTrack);
                    }
                }

                playlistToSave.setPlayerState(mService.getState());
            }

            mService.setPlaylist(playlistToSave);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds only when bound, then resets both cache flags and the reference.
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
     * Also unbinds while a bind is still pending, so a connection started in onStart is released
     * in onStop. mService itself is left until onDestroy.
     */
    private void unbindFromAudioService() {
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
     * Pause shows only while playing on this same playlist, and Play shows in every other case.
     * Example: the service plays another playlist, isPlaying is true and isSamePlaylist is false,
     * so Play stays visible.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean isVisible = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isVisible) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isVisible) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a row's context menu. Track info is offered in audio mode. Podcast rows get cache and
     * transport entries based on cache status and service state. Other rows get ringtone (phones
     * only), notification, alarm and share entries as the switches allow. Each entry uses its
     * action as group ID and the row as item ID.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int trackNum) {
        if (mPlaylist != null) {
            if (mPlaylist.isValidTrack(trackNum)) {
                AudioItem audioItem = mPlaylist.getItem(trackNum);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());

                    if (isInAudioMode()) {
                        menu.add(ID_CONTEXT_MENU_TRACK_INFO, trackNum, 0, R.string.audio_context_menu_track_info);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Podcast rows split three ways: streamed and not cached, streamed and cached, and
                // local or live-stream items. The last two offer play, pause, stop, rewind and
                // delete based on the playlist's player state.
                if (isInPodcastMode()) {
                    if (mAudioCacheService != null) {
                        boolean isTrackInSequence = false;

                        if (audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast()) {
                            if (!mAudioCacheService.isCached(audioItem.getFile())) {
                                // Download-and-play is left out while the item is already
                                // streaming.
                                if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                                    // If not already streaming/downloading
                                    if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
                                        menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, trackNum, 0, R.string.audio_context_menu_download_and_play);
                                    }

                                    menu.add(ID_CONTEXT_MENU_DOWNLOAD, trackNum, 0, R.string.audio_context_menu_download);
                                }

                                if (isDownloading(audioItem.getFile())) {
                                    menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, trackNum, 0, R.string.audio_context_menu_cancel_download);
                                }

                                if (canStream(audioItem.getFile())) {
                                    menu.add(ID_CONTEXT_MENU_STREAM, trackNum, 0, R.string.audio_context_menu_stream);
                                }

                                // Pause and stop apply only to the row that is current in the
                                // service's playlist. Rewind appears for that row when the service
                                // position is past 0, and for other rows when the cache holds a
                                // saved position above 0.
                                isTrackInSequence = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                                if (isTrackInSequence && mPlaylist.isCurrentTrack(trackNum) && mService.isPlaying()) {
                                    menu.add(ID_CONTEXT_MENU_PAUSE, trackNum, 0, R.string.audio_context_menu_pause);
                                }

                                if (isTrackInSequence && mPlaylist.isCurrentTrack(trackNum) && (mService.isPlaying() || mService.isPaused())) {
                                    menu.add(ID_CONTEXT_MENU_STOP, trackNum, 0, R.string.audio_context_menu_stop);

                                    if (mService != null && mService.getCurrentPosition() > 0) {
                                        menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                    }
                                } else {
                                    if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                        menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                    }
                                }
                            } else {
                                isTrackInSequence = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                                AudioService.State playerState = mPlaylist.getPlayerState();

                                // Play is offered unless this row is the current track of the
                                // service's playlist and is already playing.
                                if (!isTrackInSequence || !mPlaylist.isCurrentTrack(trackNum) || playerState != AudioService.State.Playing) {
                                    menu.add(ID_CONTEXT_MENU_PLAY, trackNum, 0, R.string.audio_context_menu_play);
                                }

                                if (isTrackInSequence && mPlaylist.isCurrentTrack(trackNum)) {
                                    if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                                        menu.add(ID_CONTEXT_MENU_PAUSE, trackNum, 0, R.string.audio_context_menu_pause);
                                    }
                                    if (playerState != AudioService.State.Stopped) {
                                        menu.add(ID_CONTEXT_MENU_STOP, trackNum, 0, R.string.audio_context_menu_stop);
                                    }

                                    if (mService != null && mService.getCurrentPosition() > 0) {
                                        menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                    }
                                } else {
                                    if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                        menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                    }
                                }

                                if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                                    menu.add(ID_CONTEXT_MENU_DELETE, trackNum, 0, R.string.audio_context_menu_delete);
                                }
                            }
                        } else {
                            isTrackInSequence = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                            AudioService.State playerState = mPlaylist.getPlayerState();

                            if (!isTrackInSequence || !mPlaylist.isCurrentTrack(trackNum) || playerState != AudioService.State.Playing) {
                                menu.add(ID_CONTEXT_MENU_PLAY, trackNum, 0, R.string.audio_context_menu_play);
                            }

                            if (isTrackInSequence && mPlaylist.isCurrentTrack(trackNum)) {
                                if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                                    menu.add(ID_CONTEXT_MENU_PAUSE, trackNum, 0, R.string.audio_context_menu_pause);
                                }
                                if (playerState != AudioService.State.Stopped) {
                                    menu.add(ID_CONTEXT_MENU_STOP, trackNum, 0, R.string.audio_context_menu_stop);
                                }
                                if (mService != null && mService.getCurrentPosition() > 0) {
                                    menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                }
                            } else {
                                if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                    menu.add(ID_CONTEXT_MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                                }
                            }

                            if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                                menu.add(ID_CONTEXT_MENU_DELETE, trackNum, 0, R.string.audio_context_menu_delete);
                            }
                        }

                        if (bContextShareEnabled) {
                            menu.add(ID_CONTEXT_MENU_SHARE, trackNum, 0, R.string.audio_context_menu_share);
                        }
                    } else if (bContextShareEnabled) {
                        menu.add(ID_CONTEXT_MENU_SHARE, trackNum, 0, R.string.audio_context_menu_share);
                    }
                } else {
                    // With the switches' initial values only Share is added here, so the row menu
                    // shows track info and Share.
                    if (bContextRingtoneEnabled && isPhone()) {
                        menu.add(ID_CONTEXT_MENU_RINGTONE, trackNum, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (bContextNotificationSoundEnabled) {
                        menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, trackNum, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (bContextAlarmSoundEnabled) {
                        menu.add(ID_CONTEXT_MENU_ALARM_SOUND, trackNum, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (bContextShareEnabled) {
                        menu.add(ID_CONTEXT_MENU_SHARE, trackNum, 0, R.string.audio_context_menu_share);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44595_activity_title);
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
     * Row tap. Negative indices are ignored. Podcast mode opens this activity with TRACK_INDEX
     * behind an interstitial. Here playTrack starts the row, and the play is recorded in both
     * analytics systems.
     */
    @Override
    public void itemClicked(int trackNum) {
        if (trackNum >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(Audio44595.this, Audio44595.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackNum);

                org.velreria.app08.Audio44595_PlaylistManager.setPlaylist(mPlaylist);

                ActivityLauncher launcher = new ActivityLauncher(Audio44595.this, intent);

                AdManager.showInterstitialAndRun(Audio44595.this, launcher);
            } else {
                playTrack(trackNum);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", this.getActivityTitleForAnalytics(),
                        "action", "Play");

                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44595", null);
            }
        }
    }

    /**
     * Return from the write-settings screen. If the permission is now granted and a request is
     * pending, continue to the storage-permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                if (canModifySystemSettings()) {
                    if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                        requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                    }
                } else {
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control strip clicks. Play restarts the activity playlist's current track, or track 0
     * without a playlist. Previous and next send rewind or skip to the service when it plays this
     * playlist; otherwise they only move the activity playlist's cursor and redraw the rows.
     * Shuffle toggles between sequential and shuffle, and repeat cycles through its modes.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Nothing happens before the service connects.
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);

                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                    intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);

                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", this.getActivityTitleForAnalytics(),
                            "action", "Play");

                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44595", null);
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous is sent as the service's rewind
                // action.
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
            } else if (id == R.id.next) {
                if (isSamePlaylist()) {
                    Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * The group ID selects the action and the item ID is the row. Ringtone entries go through the
     * write-settings check first, then the storage permission. An item ID of -1 is left to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int itemType = item.getGroupId();

        switch (itemType) {
            case ID_CONTEXT_MENU_RINGTONE:
                if (bContextRingtoneEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (bContextAlarmSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    }
                }
                return true;
            case ID_CONTEXT_MENU_SHARE:
                if (bContextShareEnabled) {
                    // Row share intent; null after a toast when the row is missing.
                    Intent intent = createShareIntent(id);

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Shows the progress dialog; its onPrepareDialog starts the fetch for
            // mGettingTrackInfo.
            case ID_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null) {
                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Streamed, non-live items only. A load-and-play PendingIntent goes to the cache
            // service so playback can start when the download finishes. Without a bound cache
            // service the same request is sent as a DOWNLOAD intent.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                        int requestCode = RequestCode.getNext();
                        PendingIntent loadAndPlayPendingIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, id, audioItem.getTitle(), requestCode, 0);

                        if (loadAndPlayPendingIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, loadAndPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", loadAndPlayPendingIntent);
                                startService(intent);
                            }

                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                    "activity_name", this.getActivityTitleForAnalytics(),
                                    "action", "Play");

                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44595", null);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download without autoplay, sent directly or by intent as above.
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                        } else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service.
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getFile());
                        return true;
                    }
                }
                return true;
            // Stream and Play both start the row through playTrack.
            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(id);

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", this.getActivityTitleForAnalytics(),
                        "action", "Play");

                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44595", null);
                return true;
            // Pause acts only when the row is the service's current track on this playlist.
            case ID_CONTEXT_MENU_PAUSE:
                if (mService != null && mPlaylist != null) {
                    Playlist sp = mService.getPlaylist();
                    boolean ok = mPlaylist.hasSameIds(sp) && mPlaylist.isCurrentTrack(id);
                    if (ok) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Stop uses the same current-track check as pause.
            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null) {
                    Playlist sp = mService.getPlaylist();
                    boolean ok = mPlaylist.hasSameIds(sp) && mPlaylist.isCurrentTrack(id);
                    if (ok) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Rewind on the service's current track seeks to 0 and clears the stored position; on
            // any other row it only clears the stored position. The rows redraw when either
            // happened, that is, when ok is true or a cache service exists.
            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean ok;
                    Playlist sp;

                    sp = mService.getPlaylist();
                    ok = mPlaylist.hasSameIds(sp) && mPlaylist.isCurrentTrack(id);
                    if (ok) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                    }
                    if (mAudioCacheService != null && ok) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(id), 0);
                    }
                    if (!ok && mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(id), 0);
                    }
                    if (ok || !ok && mAudioCacheService != null) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;
            // Removes the downloaded file from the cache, directly or by DELETE intent.
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(id);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        } else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Startup order: broadcast manager, controls, list, restored state, autoplay extra, then the
     * playlist. If the manager is idle, an expandable playlist is loaded, with age 0 when track
     * info was showing and 24 hours otherwise; a plain one is built from the resource arrays and
     * shown at once. If the manager is busy, the flags are recomputed on a fresh start and
     * progress shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean showingTrackInfo;

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44595_activity_title);
        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        showingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restored dialog and status state; a pending fetch counts as showing track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                showingTrackInfo = true;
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

        intent = getIntent();

        if (intent != null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // First-track autoplay is off, so only an AutoPlayTrack extra starts playback on its own.
        mAutoplayFirstTrack = false;

        if (!org.velreria.app08.Audio44595_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is needed only when the track arrays contain expandable items; otherwise
            // the playlist is built directly.
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44595_track_types, R.array.Audio44595_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;

                long maxAge = MAX_AGE_MILLISECS;

                if (mShowingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44595/playlist_360840_57219_44595")
                        .setItems(this, R.array.Audio44595_track_files, R.array.Audio44595_track_titles, R.array.Audio44595_track_descriptions, R.array.Audio44595_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        } else {
            // Restored state already carries these flags, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44595_track_types, R.array.Audio44595_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            // A running expansion keeps the progress indicator up until its broadcast arrives.
            if (org.velreria.app08.Audio44595_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, ll, false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies swatch colours.
        setMediaControlColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in mTrackInfoView so
     * onPrepareDialog can fill it, and OK or cancel mark the dialog no longer showing. Cancelling
     * the progress dialog cancels a running fetch and removes the dialog, so the next showDialog
     * creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu for the mode (the audio list menu here), shows share as an action or
     * removes it, and keeps refresh only when needed, replaying any stored progress request. The
     * superclass receives the global-prefs flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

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
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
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

        return super.onCreateOptionsMenu(inflater, menu, (isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled()));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    /**
     * Cancels any pending metadata fetch and drops the service reference before the superclass
     * teardown.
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
     * Options menu. Items that produce an intent reach startActivity below. Items that leave
     * result false without an intent are passed on to the superclass as well. Shuffle items set
     * result false, so the superclass still sees them after the mode change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.share:
                intent = createShareIntent();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same row.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", this.getActivityTitleForAnalytics(),
                        "action", "Refresh");

                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44595", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;

                setPlaylistMode(playlistMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;

                setPlaylistMode(playlistMode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                } else {
                    result = false;
                }
                break;
            // Returns at once. The stop intent targets a service and has already been sent, so it
            // never reaches startActivity below.
            case R.id.stop:
                if (mService != null) {
                    intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }

                return true;
            // Jumping to the current episode needs podcast mode, the service on this playlist and
            // a current track; otherwise a toast is shown.
            case R.id.goto_current_track:
                boolean ok = false;

                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    Playlist sp = mService.getPlaylist();
                    ok = mPlaylist.hasSameIds(sp);
                    int currentTrack = mPlaylist.getCurrentTrack();
                    ok = ok && currentTrack != -1;

                    if (ok) {
                        intent = new Intent(this, Audio44595.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        org.velreria.app08.Audio44595_PlaylistManager.setPlaylist(mPlaylist);
                    }
                }

                if (!ok) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            default:
                result = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        } else if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Fills the track info dialog before each show. The title falls back to track_has_no_title.
     * The artist, album, year, stream and description rows show heading, divider and text when
     * their value is non-empty, and hide all three otherwise. For the progress dialog it starts
     * the fetch, which also covers recreation with a restored mGettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            View divider;
            TextView tvTitle;
            TextView tvAlbum;
            TextView tvArtist;
            TextView tvYear;
            TextView tvShoutcast;
            TextView tvDescription;

            if (mShowingTrackInfo && mTrackInfoView != null) {
                tvTitle = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    tvTitle.setText(
                            mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                    mTrackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                tvArtist = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    divider = mTrackInfoView.findViewById(R.id.artist_heading);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.artist_line);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tvArtist != null) {
                        tvArtist.setText(mTrackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    divider = mTrackInfoView.findViewById(R.id.artist_heading);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.artist_line);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }

                tvAlbum = (TextView) mTrackInfoView.findViewById(R.id.album_text);

                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    divider = mTrackInfoView.findViewById(R.id.album_heading);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.album_line);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tvAlbum != null) {
                        tvAlbum.setText(mTrackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    divider = mTrackInfoView.findViewById(R.id.album_heading);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.album_line);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                }

                tvYear = (TextView) mTrackInfoView.findViewById(R.id.year_text);

                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    divider = mTrackInfoView.findViewById(R.id.year_heading);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.year_line);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tvYear != null) {
                        tvYear.setText(mTrackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    divider = mTrackInfoView.findViewById(R.id.year_heading);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.year_line);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                }

                tvShoutcast = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    divider = mTrackInfoView.findViewById(R.id.shoutcast_heading);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.shoutcast_line);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tvShoutcast != null) {
                        tvShoutcast.setText(mTrackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    divider = mTrackInfoView.findViewById(R.id.shoutcast_heading);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.shoutcast_line);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tvShoutcast != null) {
                        tvShoutcast.setVisibility(View.GONE);
                    }
                }

                tvDescription = (TextView) mTrackInfoView.findViewById(R.id.description_text);

                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    divider = mTrackInfoView.findViewById(R.id.description_heading);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.description_line);

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (tvDescription != null) {
                        tvDescription.setText(mTrackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, after the dialog content
                        // has been laid out, so the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    divider = mTrackInfoView.findViewById(R.id.description_heading);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    divider = mTrackInfoView.findViewById(R.id.description_line);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (tvDescription != null) {
                        tvDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the current modes. In podcast mode, Go
     * to current track is visible only when the service is on this playlist with a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

            if (shuffleParent != null) {
                SubMenu shuffleSubMenu = shuffleParent.getSubMenu();

                if (shuffleSubMenu != null) {
                    // The shuffle submenu shows off when sequential and on for any other mode.
                    int id = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem item = shuffleSubMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

            if (repeatParent != null) {
                SubMenu repeatSubMenu = repeatParent.getSubMenu();

                if (repeatSubMenu != null) {
                    int id;
                    Playlist.RepeatMode repeatMode = getRepeatMode();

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

                    MenuItem item = repeatSubMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (!isInSoundBoardMode()) {
            if (isInPodcastMode()) {
                MenuItem item = menu.findItem(R.id.goto_current_track);

                if (item != null) {
                    boolean ok = false;

                    if (mPlaylist != null && mService != null) {
                        Playlist sp = mService.getPlaylist();
                        ok = mPlaylist.hasSameIds(sp);
                        int currentTrack = mPlaylist.getCurrentTrack();
                        ok = ok && currentTrack != -1;
                    }

                    item.setVisible(ok);
                }
            }
        } else /* Sound Board */ {
            // Sound-board screens tick off for ALL_TRACKS, since they map that mode to off.
            MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

            if (repeatParent != null) {
                SubMenu repeatSubMenu = repeatParent.getSubMenu();

                if (repeatSubMenu != null) {
                    int id;
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }

                    MenuItem item = repeatSubMenu.findItem(id);

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission answer. The request code is the pending type, so a grant sets the matching kind
     * of sound for the stored track. Empty results mean the request was cancelled. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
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
     * Coming back to a stopped screen with an expandable playlist: re-expand if the manager
     * finished an expansion, or reload with the 24-hour age if it saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = org.velreria.app08.Audio44595_PlaylistManager.getStatus(this);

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
     * Marks a configuration change in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and status state that onCreate reads back. The dialog's scroll offset
     * is captured only while the dialog is showing.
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

    /**
     * Each start rereads the default play mode, binds to the service, registers the receivers and
     * sets the seek bar to the current service state.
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
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache refresh, unbinds and unregisters, stops the blink, drops the view
     * references and hides the progress indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable) {
            if (!org.velreria.app08.Audio44595_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        stopTimeBlink();

        // The title and seek bar views are looked up again on the next attach.
        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    /**
     * Recolours the control strip from the toolbar's swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        setMediaControlsBackgroundColor(primaryColor);
        setMediaControlColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ringtone flow, step one on API 23+: stores the request and offers to open the system
     * write-settings screen for this package. The result comes back through onActivityResult, and
     * the other dialog paths clear the request.
     */
    private void askToModifySystemSettings(final int type, final int position) {
        mPermissionRequestType = type;
        mPermissionRequestPosition = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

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
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        };

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Radio counterpart of attachSeekBar, active only when the service is on this playlist. It
     * shows the now-playing text if the title view is unset, shows the elapsed time, starts the
     * poller while playing and updates play/pause.
     */
    private void attachCurrentTime() {
        if (isInRadioMode() && mService != null && isSamePlaylist()) {
            boolean isAlive = mService.isAlive();

            if (isAlive) {
                if (mTitle == null) {
                    String currentTrackName = mService.getNowPlayingText();
                    setStatusText(currentTrackName);
                }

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
            } else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }

            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * Syncs the seek bar with the service. When unbound or on another playlist, the bar is
     * disabled and zeroed, the controls show no track and the rows redraw. Otherwise the bar's
     * maximum is the duration in milliseconds, so progress and position share units; the texts
     * come from the service, the poller restarts while playing, and user drags seek the service.
     */
    private void attachSeekBar() {
        // Always looked up again, since onStop drops the reference.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mService == null || !isSamePlaylist()) {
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
            } else {
                mSeekBar.setEnabled(true);

                boolean isAlive = mService.isAlive();

                if (isAlive) {
                    mSeekBar.setMax(mService.getDuration());

                    // The title is refreshed only when it is unset or still shows no_track, so a
                    // status or error text already shown is kept.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        String currentTrackName = mService.getNowPlayingText();
                        setStatusText(currentTrackName);
                    }

                    int ms = mService.getCurrentPosition();

                    if (ms != -1) {
                        mSeekBar.setProgress(ms);
                        setTimeCurrent(formatCounterString(ms));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    ms = mService.getDuration();
                    if (ms != -1) {
                        setTimeTotal(formatCounterString(ms));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the counter follows the
                        // thumb either way.
                        if (fromUser && mService != null) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }

                            setTimeCurrent(formatCounterString(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Starts the cache service before binding, so it keeps running after unbinding; BIND_IMPORTANT
     * raises its priority while bound. When already bound, only the map file selection is
     * repeated.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service, so it exists for the binding; playTrack and the play
     * button start it with startService.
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
     * Background reconciliation between the cache map, the files on disk and what the service is
     * playing. It returns whether any entry changed, and onPostExecute redraws the rows only then,
     * and only if the task was not cancelled.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                boolean canRead;
                boolean canWrite;
                boolean samePlaylist;
                AudioItem serviceItem;

                canRead = FileUtils.isExternalStorageReadable();
                canWrite = FileUtils.isExternalStorageWriteable();

                // With a service present, each row also gets its live status. Entries left as
                // playing or streaming that are not the service's current file become STOPPED, and
                // the current file becomes STREAMING, PLAYING or PAUSED according to the service.
                if (mService != null) {
                    samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                    if (samePlaylist) {
                        serviceItem = mService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.emptyItem();
                    }

                    int size = mPlaylist.size();

                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked per row, so onStop's cancel ends the scan with
                        // whatever has changed so far.
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }

                        AudioItem playerItem = mPlaylist.getItem(i);

                        if (playerItem != null) {
                            String file = playerItem.getFile();
                            boolean sameFile = playerItem.hasSameFileAs(serviceItem);

                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem item = mAudioCacheService.get(file);

                                // A cached entry whose file is gone or unreadable is marked
                                // uncached.
                                if (item.isCached()) {
                                    boolean exists = canRead && cacheFileExists(item.getCacheFile());

                                    if (!exists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changed = true;
                                    }
                                } else if (item.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    // DOWNLOADED but not flagged as cached: flag it if the file
                                    // exists, else reset it to NONE.
                                    boolean exists = canRead && cacheFileExists(item.getCacheFile());

                                    if (exists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = item.getStatus();

                                // Queued downloads are restarted when storage is writable, for
                                // streamed non-live items only.
                                if (canWrite && status == CacheItem.Status.QUEUED) {
                                    if (playerItem.isStreaming() && !playerItem.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(playerItem.getFile(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !sameFile) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist && sameFile) {
                                if (mService.isPlaying()) {
                                    if (mService.isRemoteDataSource()) {
                                        // A remote data source counts as streaming; a local one as
                                        // playing.
                                        mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int size = mPlaylist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }

                        AudioItem playerItem = mPlaylist.getItem(i);

                        if (playerItem != null) {
                            String file = playerItem.getFile();

                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem item = mAudioCacheService.get(file);

                                if (item.isCached()) {
                                    boolean exists = canRead && cacheFileExists(item.getCacheFile());

                                    if (!exists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changed = true;
                                    }
                                } else if (item.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = canRead && cacheFileExists(item.getCacheFile());

                                    if (exists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    } else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, because it compares against the old
                // playlist; it is also true when the service has no playlist. The modes are
                // likewise taken from the old state and applied to the new playlist.
                boolean samePlaylist = mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode currentMode = getPlaylistMode();
                Playlist newPlaylist = org.velreria.app08.Audio44595_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(currentMode);

                    // The service sync comes before the list redraw, so the rows show the track
                    // the service is on.
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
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

                    if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is expanded from the resources
                // instead.
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without an explicit save (the expand request asked for one)
                // and ending with the progress display stopped.
                boolean samePlaylist = mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode currentMode = getPlaylistMode();
                Playlist newPlaylist = org.velreria.app08.Audio44595_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(currentMode);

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

                stopProgress();
            } else if ("org.velreria.app08.Audio44595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.velreria.app08.Audio44595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs action, which is ending the progress display.
                // Enum.valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches both ringtone outcomes but takes no action for either.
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

    /**
     * Acts only in podcast mode, so here every broadcast is ignored. In podcast mode, status
     * changes and cache reloads redraw the rows, deleting a listed file shows a toast, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();

                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) || "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String uri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                    if (uri != null && uri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(uri);
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                    if (uri != null && uri.length() > 0) {
                        if (mPlaylist != null) {
                            int index = mPlaylist.findByFile(uri);

                            if (index != -1) {
                                Toast.makeText(Audio44595.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");

                    if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();

                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Audio44595.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * playlist.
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

                // Enum.valueOf throws if the state extra is missing or unknown.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position.
                    case Preparing:
                        if (mService != null) {
                            String currentTrackName = mService.getNowPlayingText();
                            setStatusText(currentTrackName);
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;
                    // Playing reattaches the seek bar, which restarts the poller.
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    // Stopped resets the position, shows play and stops the blink; a real title is
                    // blanked, but the no_track text is kept.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing marks follow.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and counter without waiting for the
                // poller.
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else if (isInRadioMode()) {
                    int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPosition));
                }
            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, new text is blanked unless no_track
                // is already shown.
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (mService != null && mService.getState() == AudioService.State.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setStatusText(nowPlayingText);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorText = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }
}
