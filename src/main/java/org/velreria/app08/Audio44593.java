/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * on-screen media controls in step with the player. onCreate either builds mPlaylist straight from
 * resource arrays or asks Audio44593_PlaylistManager to load or expand it, in which case the
 * playlist arrives later through PlaylistManagerReceiver. onStart binds the service and registers
 * local broadcast receivers. On connection the activity adopts the service's playlist when the ids
 * match, or hands its own over, and the receivers then feed state, position and now-playing text
 * into the seek bar, counters, buttons and list rows. Buttons, list rows and menus reach the
 * service as startService intents built from its action strings, and onStop unbinds, unregisters
 * and saves.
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
 * Implements the click listener for the control buttons, plus the row click and context-menu
 * callbacks of both AudioAdapter and PodcastAdapter. The fixed mode methods near the end of the
 * class decide its behaviour. isInAudioMode and isInMusicMode return true, while podcast, radio
 * and sound-board modes return false. So the adapter is an AudioAdapter, and the music-mode
 * branches are the ones taken throughout.
 */
public class Audio44593 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener
{
    private static final String TAG = "AudioActivity";
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Shared-preference file names chosen by getPreferences(): the audio name whenever
     * isInAudioMode() is true, the sound-board name otherwise. Repeat and shuffle modes are stored
     * under the two keys below as enum names and read back with valueOf. Renaming an enum constant
     * would therefore make valueOf throw on a value stored earlier.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Cache map file names handed to AudioCacheService on connection. The current name becomes the
     * active map, and the old file is merged into it and deleted. AudioCacheServiceReceiver treats
     * a LOADED broadcast for either name as belonging to this screen.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44593_cache.dat";

    private static final String PLAYLIST = "PLAYLIST";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is the maximum age passed to
     * the playlist manager when loading the saved playlist. The exception is onCreate restoring
     * the track info dialog, which passes 0 instead.
     */
    static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Request codes for the storage permission flow. The three write-storage values double as
     * mPermissionRequestType and as the requestPermissions request code, so
     * onRequestPermissionsResult can switch on them directly. The value 50 identifies the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Context-menu group ids. Each menu entry uses one of these as its group and the track index
     * as its item id. onContextItemSelected therefore picks the action from getGroupId() and the
     * track from getItemId(), so these values must stay distinct from one another.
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
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Counter text shown whenever no valid position or duration is known, that is, when the
     * service reports -1 or no track is attached.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Player type put into the intents from bindToAudioService and the play button; other calls
     * pass the literal 0 to setPlayerType, which equals this value.
     */
    private static final int mPlayerType = 0;

    /**
     * Static, so every instance of this activity shares one ParentCheck; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * The activity's current playlist. It can be replaced by the service's own Playlist object
     * when both carry the same playlist id; after that, both references point to one object and
     * changes through either affect both. It is null until built in onCreate or delivered by
     * PlaylistManagerReceiver.
     */
    private Playlist mPlaylist;
    /**
     * Position of this activity in the activity_000_classes array, looked up once in onCreate and
     * used to fetch the activity title for share text; -1 means not looked up yet.
     */
    int mActivityIndex = -1;
    /**
     * Request to start track 0 once both playlist and service are ready. onCreate sets it false,
     * and onServiceConnected or initializeList clears it after use.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Pending ringtone-type request and its track index, kept across the rationale dialog, the
     * permission prompt and the system settings screen. A -1 in either means no request is
     * pending, and each exit path of those flows resets both.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    private boolean mOrientationChanging;
    /**
     * Single toast reused by statusToast, so rapid mode changes replace the text of the toast on
     * screen instead of queueing new toasts.
     */
    private Toast mToast = null;
    /**
     * Media control colours. The hex defaults stand until setMediaControlColors runs; onCreate
     * calls it with -1 and onToolbarSwatchReady with the toolbar text colour. The disabled colour
     * tints the shuffle and repeat indicators while those modes are off.
     */
    private int mediaControlsBackgroundColor;
    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    /**
     * mPlaylistIsExpandable is true when the track arrays contain expandable items, meaning the
     * playlist comes from the playlist manager rather than straight from resources. It drives
     * reloading in onRestart and saving in onStop. mNeedRefreshAction keeps the refresh item in
     * the options menu. Both survive recreation through the saved instance state.
     */
    private boolean mPlaylistIsExpandable;
    private boolean mNeedRefreshAction;
    /**
     * Each receiver field is non-null only while its receiver is registered with
     * localBroadcastManager. The register and unregister helpers test the field, so a receiver is
     * never registered twice or unregistered when it was never added.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * Carries the in-app broadcasts exchanged with the audio, cache, playlist-manager and ringtone
     * services. It is set in onCreate, before onStart registers any receiver with it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * mBinding is true from the bindService call until unbinding; mBound is true from
     * onServiceConnected until onServiceDisconnected or unbinding. bindToAudioService tests both,
     * so no second bind is issued while the first is still pending.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * The same pair of flags for the AudioCacheService connection, reset by unbindFromAudioCache.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;
    /**
     * Feature switches for the row context menu and the options menu. With these values the
     * ringtone, notification and alarm entries are left out, and share is offered in both menus.
     * The ringtone-type switches are checked again in onContextItemSelected.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    /**
     * State of the track info dialog: whether it is showing, the text for each section and the
     * description scroll offset. onSaveInstanceState stores these and onCreate restores them, so
     * onPrepareDialog can refill a recreated dialog without fetching again.
     */
    private boolean mShowingTrackInfo;
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private int mTrackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog passes
     * it to getTrackInfo, and it is saved as a Parcelable so a recreated activity fetches again.
     * mTrackInfoMetadataTask holds the running fetch, so cancelling the dialog or destroying the
     * activity can cancel it.
     */
    private AudioItem mGettingTrackInfo;
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Latest cache reconciliation task. onStop cancels it, and onPostExecute then skips the
     * adapter refresh because isCancelled() is true.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Bound service instance, set in onServiceConnected. It is null before the first connection
     * and after onDestroy, and most playback actions silently do nothing while it is null.
     */
    private AudioService mService;
    private AudioCacheService mAudioCacheService;
    private boolean blinkOn = false;
    /**
     * Main-thread handler; the metadata fetch callbacks post their dialog work through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Views looked up lazily by the setters below and cached here. onStop clears mTitle and
     * mSeekBar, so they are looked up again after the next start.
     */
    private TextView mTitle;
    private TextView mTimeTotal;
    private TextView mTimeCurrent;
    private ImageButton mStopButton;
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    /**
     * Last text put into the title view. It is compared against the no_track string to decide
     * whether a stopped state should blank it, and it is saved across recreation.
     */
    private String mStatusText;
    private View mTrackInfoView;
    private SeekBar mSeekBar;
    /**
     * Refresh options item, whose action view is expanded as a progress indicator. When
     * startProgress runs before the menu exists, mStartProgressWhenActionReady records the
     * request, and onCreateOptionsMenu starts the progress once mRefresh is found.
     */
    private MenuItem mRefresh;
    private boolean mStartProgressWhenActionReady;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private int mOriginalRotation = -1;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * File that the last SevenTask reported as ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC. canTry7Html
     * refuses a new task for that exact file, and the value is kept across recreation.
     */
    private volatile String mLastBad7Html;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCache mAudioCache;

    /**
     * Toggle run by Blink while playback is paused. blinkOn starts false, so the first run hides
     * the current-time counter and the next shows it again. stopTimeBlink stops the blinker and
     * forces the counter visible, so it does not stay hidden after playback resumes.
     */
    private Blink mBlinker = new Blink(500, new Runnable()
    {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by whichever of onServiceConnected or initializeList first sees both the playlist and
     * the service, and is then reset to -1.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it attaches the controls, reconciles the activity and
     * service playlists, handles any pending autoplay and refreshes the shuffle and repeat
     * indicators.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is the service's LocalBinder, so the service object is used directly
            // within this process.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            // The controls are attached before the playlist reconciliation below, using whatever
            // mPlaylist holds at that moment. The PLAYLIST_LOADED path attaches them again when
            // the playlist changes later.
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }
            if (mService != null) {
                // Connecting to a service that is paused on this same playlist restarts the
                // counter blink that onStop stopped.
                if (isSamePlaylist()) {
                    if (mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (mPlaylist != null) {
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    // A non-empty service playlist with the same playlist id replaces mPlaylist.
                    // The list then shows the service's current track and player state, and both
                    // sides share one object. A non-empty service playlist with a different id
                    // changes nothing, and the service keeps playing its own.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                            mPlaylist = servicePlaylist;
                            mService.setPlayerType(0);
                            mService.setUseAudioCache(isInPodcastMode());
                            if (isInPodcastMode()) {
                                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                            else {
                                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                                if (adapter != null) adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so this activity's playlist
                        // is handed over for it to play.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(0);
                        mService.setUseAudioCache(isInPodcastMode());
                    }
                    if (isInPodcastMode()) {
                        refreshAudioCache();
                    }
                    // Autoplay starts only when it would not interrupt this playlist: the service
                    // is stopped, or paused on another playlist. For example, if the activity is
                    // launched with AutoPlayTrack 3 while the service plays this playlist, nothing
                    // restarts. The request is still cleared, so a reconnect will not replay it.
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
            }
            // Refreshes the shuffle and repeat indicators, which in music mode read their modes
            // from preferences.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only mBound is cleared here; mService and mBinding are left as they are until
            // unbindFromAudioService or onDestroy.
            mBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the current cache map file and folds
     * the old one into it. In podcast mode it also wires the cache into the service and the
     * adapter and starts a reconciliation.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection()
    {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            if (isInPodcastMode())
            {
                if (mService != null && mPlaylist != null) {
                    if (mPlaylist.hasSameIds(mService.getPlaylist())) {
                        mService.setUseAudioCache(true);
                    }
                }

                PodcastAdapter adapter  = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(mAudioCacheService);
                }
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mBoundToCache = false;
            mAudioCache = null;
            if (isInPodcastMode()) {
                PodcastAdapter adapter  = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * Polls the service once a second while it is playing. In music mode it updates the seek bar
     * and counter; in radio mode it updates only the counter. It reschedules itself only while
     * isPlaying() is true, so a pause or stop ends the loop and attachSeekBar or attachCurrentTime
     * start it again. A position of -1 shows 0:00.
     */
    private Runnable onEverySecond = new Runnable()
    {
        @Override
        public void run()
        {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    }
                    else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    // Posting on the seek bar ties the delay to that view. After onStop sets
                    // mSeekBar to null, the next run takes the radio-mode check and, outside radio
                    // mode, does nothing and stops rescheduling.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                }
                else if (isInRadioMode()) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
                    }
                    else {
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
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    /**
     * Static switch checked together with canDownload before the download entries are added to a
     * podcast row's context menu.
     */
    private static boolean mDownloadEnabled = true;
    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces mPlaylist
     * and is pushed to the list, the indicators and the service. A not-loaded result triggers an
     * expansion from resource arrays, and an expansion error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // mustContinuePlaying must be computed before mPlaylist is replaced below, because
                // it compares the service's playlist against the old mPlaylist. A null service
                // playlist also counts as a match, so the service gets the new playlist.
                boolean mustContinuePlaying = mService != null &&
                        (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));
                // Modes are read before mPlaylist is replaced. In music mode they come from
                // preferences, so saved shuffle and repeat choices override whatever the loaded
                // playlist carried. For example, a REPEAT_MODE stored as ALL_TRACKS gives the new
                // playlist ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands the playlist over through a static accessor rather than in the
                // intent; a null result leaves the current playlist untouched.
                Playlist playlist = Audio44593_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    // Order matters here. synchronizeWithService copies the service's current
                    // track and state into the new playlist before initializeList binds it to the
                    // adapter. savePlaylist then stores the synchronized version.
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    savePlaylist();
                    // Re-hands the playlist to a service that was already on this playlist or had
                    // none, so it plays from the new object.
                    if (mustContinuePlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(0);
                    }
                    // Controls are reattached for the new playlist, so the seek bar and counters
                    // follow the service if it now matches.
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    if (mService != null) {
                        if (isSamePlaylist())
                        {
                            if (mService.getState() == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            }
            else if ("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is built from the resource
                // arrays by expansion; its result arrives as PLAYLIST_EXPANDED.
                expandRemotePlaylistItems();
            }
            else if ("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same ordering rule as the loaded case: take mustContinuePlaying and
                // the modes from the current mPlaylist before swapping in the expanded one.
                boolean mustContinuePlaying = mService != null
                        && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44593_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if (mustContinuePlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(0);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // The progress indicator started by expandRemotePlaylistItems is stopped whether
                // or not a playlist was delivered.
                stopProgress();
            }
            else if ("org.velreria.app08.Audio44593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistManagerStatus name, and valueOf throws if the
                // name is unknown. Only an expansion error needs action here, to end the progress
                // indicator; load and save errors are ignored.
                String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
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
     * Reacts to AudioCacheService broadcasts only when isInPodcastMode() is true. It refreshes the
     * rows on status changes and loaded maps, toasts when a listed file is deleted, and toasts
     * error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isInPodcastMode())
            {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(fromUri);
                        }
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            int result = mPlaylist.findByFile(fromUri);
                            if (result != -1) {
                                Toast.makeText(Audio44593.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    if (filename != null) {
                        // Both the current and the old map file count, because connecting merges
                        // the old one into the current one.
                        if (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME)) {
                            refreshAudioCache();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(fromUri);
                        }
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Audio44593.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service's playlist has the same ids as mPlaylist, so playback of another playlist never
     * drives this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isSamePlaylist()) {
                return;
            }
            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows the pause button at once and resets the position and counter
                    // to zero for the new track.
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
                    // Stopped clears the status text unless it already shows no_track, so the last
                    // track's title does not linger.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing re-attaches the seek bar (music) or the counter (radio), which
                    // restarts the once-a-second polling.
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
                    // Paused shows the play button and starts the counter blink.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates pushed by the service, in milliseconds as formatCounterString
                // expects; a missing extra counts as 0.
                if (mSeekBar != null) {
                    int position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setTimeCurrent(formatCounterString(position));
                }
                else if (isInRadioMode()) {
                    int position = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(position));
                }
            }
            else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Only in audio mode. An empty or missing text becomes no_track. A non-empty text
                // is blanked when the service is stopped and the status shows something other than
                // no_track. For example, a stopped service with status 'Song A' and text 'Song A'
                // leaves the title empty.
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (mService != null && mService.getState() == AudioService.State.Stopped
                                && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setStatusText(nowPlayingText);
                }
            }
            else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                // Service errors replace the status text; a null message is ignored.
                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the audio cache map with the files actually on storage, and with the service's
     * current track, on a background thread. It returns whether any entry changed, and
     * onPostExecute then redraws the list. It checks isCancelled() between items, so the cancel in
     * onStop ends the loop early.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                // If storage is not readable, every file counts as missing and all cached entries
                // are marked uncached. QUEUED items are restarted only when storage is writable.
                boolean readable = FileUtils.isExternalStorageReadable();
                boolean writeable = FileUtils.isExternalStorageWriteable();
                // Without a bound service only the file checks run, and no play status is updated.
                if (mService == null) {
                    int size = mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String file = item.getFile();
                            // Two corrections per entry. A cached entry whose file is gone is
                            // marked uncached. A DOWNLOADED entry not yet marked cached becomes
                            // cached if its file exists, or is reset to NONE if not; this second
                            // case counts as a change either way.
                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);
                                if (cacheItem.isCached()) {
                                    boolean fileExists = readable ? cacheFileExists(cacheItem.getCacheFile()) : false;
                                    if (!fileExists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = readable ? cacheFileExists(cacheItem.getCacheFile()) : false;
                                    if (fileExists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    }
                                    else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // When the service plays another playlist, AudioItem.emptyItem() is compared
                    // against. currentTrackMatch is only acted on together with samePlaylist.
                    AudioItem currentTrack = samePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int size = mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String file = item.getFile();
                            boolean currentTrackMatch = item.hasSameFileAs(currentTrack);
                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);
                                if (cacheItem.isCached()) {
                                    boolean fileExists = readable ? cacheFileExists(cacheItem.getCacheFile()) : false;
                                    if (!fileExists) {
                                        mAudioCacheService.setIsCached(file, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = readable ? cacheFileExists(cacheItem.getCacheFile()) : false;
                                    if (fileExists) {
                                        mAudioCacheService.setIsCached(file, true);
                                    }
                                    else {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // A QUEUED streaming item whose track type is not isShoutcast() is
                                // sent to download again, without autoplay.
                                if (writeable && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                    }

                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                            (!samePlaylist || !currentTrackMatch)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING when the service reads
                            // from a remote source and PLAYING otherwise, or PAUSED when paused. A
                            // stopped service leaves its status alone.
                            if (samePlaylist && currentTrackMatch) {
                                if (mService.isPlaying()) {
                                    mAudioCacheService.setStatus(file, mService.isRemoteDataSource() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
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
        protected void onPostExecute(Boolean result) {
            // Skips the redraw if onStop cancelled the task or nothing changed.
            if (!isCancelled() && result) {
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
     * Stores the pending request, then asks whether to open the system screen that lets this app
     * write system settings. OK opens that screen for result SYSTEM_SETTINGS_WRITE_REQUEST, and
     * onActivityResult continues with the storage permission step. Cancel, any other button, or
     * dismissing the dialog clears the pending request.
     */
    private void askToModifySystemSettings(final int requestType, final int trackIndex)
    {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = trackIndex;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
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
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode counterpart of attachSeekBar. With a live service on this playlist, it shows the
     * now-playing text if the title view is not cached yet, shows the current position and starts
     * polling while playing. A service that is not alive shows 0:00. Outside radio mode, with no
     * service, or with another playlist, nothing happens.
     */
    private void attachCurrentTime()
    {
        if (isInRadioMode())
        {
            if (mService != null)
            {
                if (isSamePlaylist())
                {
                    if (mService.isAlive())
                    {
                        if (mTitle == null) {
                            setStatusText(mService.getNowPlayingText());
                        }

                        int position = mService.getCurrentPosition();
                        String currentPosition = position != -1 ?
                                formatCounterString(position) : INITIAL_COUNTER_STRING;
                        setTimeCurrent(currentPosition);
                        if (mService.isPlaying())
                        {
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
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the field. With no service,
     * or a service on another playlist, the bar is disabled and all controls reset to no_track and
     * 0:00. Otherwise the bar is enabled, its maximum set to the duration and the position and
     * counters filled in. Polling starts if playing, and the seek listener is installed.
     */
    private void attachSeekBar()
    {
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
            }
            else {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    mSeekBar.setMax(mService.getDuration());
                    // The status is refreshed only when the title view is not cached yet or the
                    // status is empty or no_track. A status set by a broadcast, such as an error
                    // message, is therefore kept.
                    if (mTitle == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    String currentPosition;
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        currentPosition = formatCounterString(position);
                    }
                    else {
                        mSeekBar.setProgress(0);
                        currentPosition = INITIAL_COUNTER_STRING;
                    }
                    setTimeCurrent(currentPosition);
                    String totalDuration;
                    int duration = mService.getDuration();
                    // A duration of -1 shows 0:00 in the total counter.
                    if (duration != -1) {
                        totalDuration = formatCounterString(duration);
                    }
                    else {
                        totalDuration = INITIAL_COUNTER_STRING;
                    }
                    setTimeTotal(totalDuration);
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is still on this playlist. This
                // is checked again at drag time because the playlist can change after attaching.
                // The counter follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (mService != null) {
                                if (Audio44593.this.isSamePlaylist()) {
                                    mService.seekTo(progress);
                                }
                                setTimeCurrent(formatCounterString(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }
                });

                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Starts the cache service as well as binding to it, so it keeps running after unbinding; the
     * two flags prevent a second bind. When already bound, it only reselects the map files.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundToCache) {
            if (mAudioCacheService != null) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
        }
    }

    /**
     * Binds without starting the service. BIND_AUTO_CREATE creates the service if needed, and the
     * play intents later start it with startService. mBinding blocks a second bind while the first
     * is pending.
     */
    private void bindToAudioService()
    {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("org.velreria.app08.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty, and a file exists at the
     * path the service derives from that name.
     */
    private boolean cacheFileExists(String cacheFile) {
        boolean fileExists = false;
        if (mAudioCacheService != null && cacheFile != null && cacheFile.length() > 0) {
            String cacheFilePath = mAudioCacheService.getCacheFilePath(cacheFile);
            fileExists = new File(cacheFilePath).exists();
        }
        return fileExists;
    }

    /**
     * Download is offered unless the item is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * Any other status, including STREAMING, allows it, and without a cache service nothing can be
     * downloaded.
     */
    private boolean canDownload(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean canModifySystemSettings() {
        boolean canModifySystemSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifySystemSettings = Settings.System.canWrite(this);
        }
        return canModifySystemSettings;
    }

    /**
     * Streaming is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED or
     * PLAYING; a QUEUED item can still be streamed.
     */
    private boolean canStream(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        if (status != CacheItem.Status.STREAMING &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True for any non-null file except the one last marked bad; a null file is refused by the
     * null test.
     */
    private boolean canTry7Html(String urlString)
    {
        return urlString != null && !urlString.equals(mLastBad7Html);
    }

    /**
     * Share text comes from the first source that applies. First is the service's now-playing text
     * while it is alive, plus the item's file in podcast mode or for isShoutcast() items. Next is
     * the playlist's current item, formatted by getShareTextForItem. Last is listening_to with
     * this activity's title. For example, a live service with text 'Song A' on a plain file shares
     * listening_to('Song A').
     */
    private Intent createShareIntent()
    {
        String shareText = "";
        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null &&
                    nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem currentItem = mService.getCurrentItem();
            if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + currentItem.getFile();
            }
        }
        else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            AudioItem currentItem = mPlaylist.getCurrentItem();
            shareText = getShareTextForItem(currentItem);
        }

        if (shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Builds a plain-text share intent for one row, falling back to the activity title when no
     * text results. It returns null and shows a toast when there is no playlist or no item at that
     * index.
     */
    private Intent createShareIntent(int trackIndex)
    {
        Intent shareIntent = null;
        if (mPlaylist != null) {
            AudioItem item = mPlaylist.getItem(trackIndex);
            if (item != null) {
                String shareText = getShareTextForItem(item);
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return shareIntent;
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, then applies the new mode with a
     * toast naming it; an unknown mode leaves everything unchanged.
     */
    private void cycleRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        int idResText = R.string.repeat_is_off;
        switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                idResText = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                idResText = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                idResText = R.string.repeat_is_off;
                break;
            default:
                return;
        }
        setRepeatMode(newRepeatMode, getString(idResText));
    }

    /**
     * Builds an item-less playlist carrying the folder and current modes, and hands it to the
     * playlist manager through its static setter. It then starts an EXPAND with the four track
     * resource arrays. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and both
     * stop the progress started here.
     */
    private void expandRemotePlaylistItems()
    {
        Intent intent = new Intent("org.velreria.app08.Audio44593.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44593_PlaylistManager.class);
        // The builder gets no items; the manager fills them from the resource arrays passed in the
        // intent below.
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44593/playlist_360840_57219_44593")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null) {
            Audio44593_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44593_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44593_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44593_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44593_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44593_playlist.json");
            // The manager saves the expanded playlist to the same file name that loadPlaylist and
            // savePlaylist use.
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            startProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Formats milliseconds as counter text through MathUtils.
     */
    private static String formatCounterString(int ms)
    {
        return MathUtils.formatCounterStringFromMillisecs(ms);
    }

    /**
     * Activity class name recorded in the playlist: a fixed name string in podcast mode, otherwise
     * this runtime class.
     */
    private String getActivityClassNameForPlaylist() {
        return isInPodcastMode() ? "org.velreria.app08.Audio44593" : this.getClass().getName();
    }

    private String getFirebaseActivityTypeEventName() {
        String analyticsActivityType;
        analyticsActivityType = ACTIVITY_TYPE.toLowerCase() + "_event";
        return analyticsActivityType;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id when
     * a playlist is given, the playlist manager prefix and an optional title. It also carries a
     * PendingIntent that starts the manager's load of the saved playlist file with max age 0.
     * RequestCode.getNext() gives that PendingIntent its own request code, so it is not merged
     * with another built for an equal intent.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist,
                                                      int playerType, int trackIndex, String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44593_PlaylistManager.getPlaylistManagerPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Audio44593_PlaylistManager.getLoadIntent(context, "Audio44593_playlist.json", 0L);
        if (loadPlaylistIntent != null) {
            PendingIntent pendingIntent = PendingIntent.getService(context, RequestCode.getNext(), loadPlaylistIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        }

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and flags.
     * The download-and-play action passes it to the cache service as its autoplay intent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist,
                                                     int playerType, int trackIndex, String title,
                                                     int requestCode, int flags) {
        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        }
        return pendingIntent;
    }

    /**
     * The activity that plays a track: this class, or in podcast mode the class named by the
     * string, falling back to this class if that lookup fails.
     */
    private Class<?> getPlayActivityClass()
    {
        Class<?> playActivityClass = Audio44593.class;
        if (isInPodcastMode()) {
            try {
                playActivityClass = Class.forName("org.velreria.app08.Audio44593");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return playActivityClass;
    }

    /**
     * AUTOMATIC playback in audio mode, which applies here, and MANUAL otherwise.
     */
    private Playlist.PlaybackMode getPlaybackMode()
    {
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
     * In music mode the mode comes from preferences, which default to SEQUENTIAL, so the fallback
     * chain below runs only when no preferences object is returned. Other modes always use
     * SEQUENTIAL. The fallback prefers mPlaylist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        if (isInMusicMode())
        {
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

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistMode name.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Named preference file for the shuffle and repeat settings. It is separate from
     * Activity.getPreferences(int), which the list-position methods use and which is private to
     * this activity class.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences(isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes always use OFF. Otherwise preferences decide, defaulting to OFF. The
     * playlist, then the service, then OFF are used only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (isInRadioMode() || isInPodcastMode()) {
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

    /**
     * As for the playlist mode: the stored name is read with a default of OFF, and valueOf throws
     * on an unknown name.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Display name for a RingtoneManager type, used in the error toasts of setAsRingtone; any
     * other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int ringtoneType)
    {
        int resid = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    /**
     * Formats 'Title (Artist, Album, Date)' with only the parts present, adds the file for podcast
     * or isShoutcast() items, and wraps the result in listening_to. Podcast mode shows dates as
     * abbreviated dates; other modes show them as given. For example, title 'Song', artist 'A', no
     * album and year '1999' gives listening_to('Song (A, 1999)'). With no title the file is used
     * alone.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null)
        {
            shareText = audioItem.getTitle();
            if (shareText != null && shareText.length() > 0)
            {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getDate();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    shareText = shareText + " (";
                    if (haveArtist) {
                        shareText = shareText + artist;
                        if (haveAlbum) {
                            shareText = shareText + ", " + album;
                        }
                        if (haveDate) {
                            if (isInPodcastMode()) {
                                Date date = DateHelper.parseDate(year);
                                shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            else {
                                shareText = shareText + ", " + year;
                            }
                        }
                    } else if (haveAlbum) {
                        shareText = shareText + album;
                        if (haveDate) {
                            if (isInPodcastMode()) {
                                Date date = DateHelper.parseDate(year);
                                shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            else {
                                shareText = shareText + ", " + year;
                            }
                        }
                    } else if (haveDate) {
                        if (isInPodcastMode()) {
                            Date date = DateHelper.parseDate(year);
                            shareText = shareText + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        else {
                            shareText = shareText + year;
                        }
                    }
                    shareText = shareText + ")";
                }
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.getFile();
                }
            }
            else {
                String file = audioItem.getFile();
                if (file != null && file.length() > 0) {
                    shareText = audioItem.getFile();
                }
            }
        }
        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Fetches info for one item along one of three paths. isShoutcast() items query SevenTask
     * unless the file was marked bad. Asset files are read through AssetMediaMetadataTask from the
     * playlist folder, and other files through MediaMetadataTask. Successful paths remove the
     * progress dialog, fill the mTrackInfo fields and show DIALOG_TRACK_INFO. onPrepareDialog
     * calls this for the progress dialog.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener()
                    {
                        @Override
                        public void onCompleted(SevenData sevenData)
                        {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String file, int error)
                        {
                            // Only these two errors mark the file bad; other errors leave it
                            // eligible for a later attempt.
                            if (error == SevenTask.ERROR_NO_SEVEN_HTML || error == SevenTask.ERROR_BAD_SPEC) {
                                mLastBad7Html = file;
                            }
                        }
                    };
                    SevenTask task = new SevenTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
                else {
                    // A file already marked bad is shown at once with empty data, which gives just
                    // the title and description.
                    SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            }
            else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener()
                {
                    @Override
                    public void onCompleted(MediaMetadata metadata)
                    {
                        // Runs when the metadata task completes. A null result still shows the
                        // dialog with title and description only, and the other fields are blanked
                        // so values from a previous item do not appear.
                        Audio44593.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
                        AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                                "MediaMetadata", null);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    AssetFileDescriptor afd = null;
                    try {
                        String fileString = audioItem.getFile();
                        // Assets are opened relative to the playlist folder when it is set: folder
                        // 'music' and file 'a.mp3' give 'music/a.mp3'. A null or empty folder uses
                        // the file name as is.
                        String playlistFolder = mPlaylist.getFolder();
                        String assetFilePath = null;
                        if (playlistFolder == null || "".equals(playlistFolder)) {
                            assetFilePath = fileString;
                        } else {
                            assetFilePath = playlistFolder + "/" + fileString;
                        }
                        afd = getAssets().openFd(assetFilePath);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        // If the asset cannot be opened, the dialog still appears with title and
                        // description only. The work is posted because this runs inside
                        // onPrepareDialog of the progress dialog, so the dialog is removed after
                        // that call returns.
                        if (mHandler != null) {
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio44593.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
                                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                                            "Error (AssetFileDescriptor)", null);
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
            // A null item removes the progress dialog and reports that no track info is available.
            if (mHandler != null) {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Audio44593.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44593.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                    "Error (AudioItem null)", null);
        }
    }

    /**
     * In audio mode, inflates the music controls into their ViewStub, then makes this activity the
     * click listener of each control present. Buttons missing from the layout are skipped.
     */
    private void initializeActivity()
    {
        if (isInAudioMode())
        {
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
                viewStub.setInflatedId(-1);
                View viewInflated = viewStub.inflate();
                if (viewInflated == null) {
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
     * Both indicators follow the modes returned by getPlaylistMode and getRepeatMode.
     */
    private void initializeIndicators()
    {
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Creates the row adapter once, matching the mode, and afterwards only swaps its playlist and
     * cache. It then restores the scroll position. If a playlist and a service are both present,
     * it consumes any pending autoplay with the same rule as onServiceConnected: start only if the
     * service is stopped or paused on another playlist.
     */
    private void initializeList()
    {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode())
            {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist,
                        mAudioCacheService, R.layout.audio_list_row_audio44593));
            }
            else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist,
                        R.layout.audio_list_row_audio44593));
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
        if (mPlaylist == null) {
            return;
        }
        if (mService == null) {
            return;
        }
        if (mAutoPlayTrack >= 0) {
            boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
            if (mService.isStopped()) {
                playTrack(mAutoPlayTrack);
            }
            else if (mService.isPaused() && !samePlaylist) {
                playTrack(mAutoPlayTrack);
            }
            mAutoPlayTrack = -1;
            mAutoplayFirstTrack = false;
        }
        else if (mAutoplayFirstTrack) {
            boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
            if (mService.isStopped()) {
                playTrack(0);
            }
            else if (mService.isPaused() && !samePlaylist)
            {
                playTrack(0);
            }
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * True only for DOWNLOADING; the context menu offers cancellation on that basis, so QUEUED
     * items get no cancel entry.
     */
    private boolean isDownloading(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        if (status == CacheItem.Status.DOWNLOADING) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isDownloadingOrQueued(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Mounted or read-only mounted media can be read; only fully mounted media can be written,
     * which setAsRingtone requires.
     */
    private static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static boolean isExternalStorageWriteable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Fixed mode answer: audio mode is on, so preferences use AUDIO_PREFS_NAME and playback is
     * AUTOMATIC.
     */
    private boolean isInAudioMode()
    {
        return true;
    }

    /**
     * Music mode is on, so shuffle and repeat come from preferences and the seek bar is used.
     */
    private boolean isInMusicMode() {
        return true;
    }

    /**
     * Podcast mode is off, so the cache, download and podcast adapter branches are not taken.
     */
    private boolean isInPodcastMode() {
        return false;
    }

    /**
     * Radio mode is off, so counter-only paths such as attachCurrentTime return without effect.
     */
    private boolean isInRadioMode() {
        return false;
    }

    /**
     * Sound-board mode is off; the options menu uses the music resource.
     */
    private boolean isInSoundBoardMode() {
        return false;
    }

    /**
     * Counts the device as a phone when it reports any phone type other than PHONE_TYPE_NONE, and
     * also when no TelephonyManager is returned.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True when a service is bound and its playlist has the same ids as mPlaylist; false with no
     * service or no playlist. Most control paths use it to decide whether the service's state
     * belongs to this screen.
     */
    private boolean isSamePlaylist()
    {
        boolean isSamePlaylist = false;
        if (mService != null && mPlaylist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            isSamePlaylist = mPlaylist.hasSameIds(servicePlaylist);
        }
        return isSamePlaylist;
    }

    /**
     * Looks through the running services for one with this exact class name; a null or empty name
     * gives false.
     */
    private boolean isServiceRunning(String serviceClassName)
    {
        if (serviceClassName == null || "".equals(serviceClassName)) {
            return false;
        }

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("org.velreria.app08.Audio44593.PlaylistManager.action.LOAD", null, this,
                Audio44593_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44593_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Marks the track as current, fetches the item from the adapter, hands the playlist to the
     * service and starts it with a play intent for that index. In podcast mode it adds the cached
     * seek position. Nothing plays when the adapter has no item there or no service is bound yet,
     * though the current track still moves. Clearing mTitle makes setStatusText look up the title
     * view again.
     */
    private void playTrack(int trackIndex)
    {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(trackIndex);
        }

        AudioItem audioItem = null;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null)
        {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(0);
                mService.setUseAudioCache(isInPodcastMode());
                Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
                if (isInPodcastMode()) {
                    if (mAudioCacheService != null) {
                        int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
                        if (seekTo >= 0) {
                            intent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                        }
                    }
                }
                startService(intent);
                mTitle = null;
                // If not bound, binds with the play intent itself so onServiceConnected attaches
                // the controls; otherwise the seek bar is re-attached at once for the new track.
                if (!mBound) {
                    mBinding = true;
                    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    attachSeekBar();
                }
            }
        }
    }

    /**
     * Starts a new reconciliation on every call; an earlier task is not cancelled here, only
     * replaced in the field.
     */
    private void refreshAudioCache()
    {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Registers for the cache service's broadcasts with the default category, once only, guarded
     * by the null field.
     */
    private void registerAudioCacheServiceReceiver()
    {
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
     * Registers for the audio service's state, now-playing, position, track and error broadcasts.
     */
    private void registerAudioServiceReceiver()
    {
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
     * Registers for the playlist manager's loaded, not-loaded, saved, expanded and error
     * broadcasts.
     */
    private void registerPlaylistManagerReceiver()
    {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44593.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Registers the ringtone result receiver for the SetRingtoneService broadcasts.
     */
    private void registerSetRingtoneReceiver()
    {
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    /**
     * Stores the pending request first. If storage write permission is missing, it shows the
     * rationale dialog when the platform asks for one (OK there issues the request), or requests
     * at once. The request code is the request type, and the answer continues in
     * onRequestPermissionsResult. If permission is already held, the matching ringtone type is set
     * immediately and the pending request is cleared.
     */
    private void requestWriteExternalStoragePermission(final int requestType, final int trackIndex)
    {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // mPermissionRequestType is read at click time, so it
                                        // still holds the request stored above unless another
                                        // request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio44593.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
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
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            switch (requestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's own
     * preferences, along with the playlist's player state and current track.
     * setListPositionFromPrefs reads listIndex back when the list is next initialised.
     */
    private void saveListPositionToPrefs()
    {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (mPlaylist != null) {
                        AudioService.State playerState = mPlaylist.getPlayerState();
                        editor.putString("playerState", playerState.name());

                        int currentTrack = mPlaylist.getCurrentTrack();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Passes mPlaylist to the playlist manager through its static setter, then starts a SAVE to
     * the playlist file. The playlist travels through that setter, not in the intent, so the
     * setter has to come first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("org.velreria.app08.Audio44593.PlaylistManager.action.SAVE", null, this,
                Audio44593_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44593_playlist.json");
        Audio44593_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode)
    {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode)
    {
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
     * Checks, in order: writable storage, a playlist, a valid index, that the item's track type is
     * not isShoutcast(), and that a ringtone is only set on a phone. Each failure shows a toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidTrack(trackIndex)) {
                    audioItem = mPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the saved listIndex, or 0 when none is stored.
     */
    private void setListPositionFromPrefs()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * -1 means no colour was given, so the toolbar theme's primary text colour is used, or the
     * current colour is kept when there is no such theme. The disabled colour derived from it
     * tints the shuffle and repeat indicators. All other controls are tinted with SRC_IN in the
     * normal colour.
     */
    private void setMediaControlColors(int color)
    {
        if (color == -1) {
            int themeResid = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResid != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeResid);
                mediaControlsColor = ThemeUtils.getTextColorPrimary(context);
            }
        }
        else {
            mediaControlsColor = color;
        }
        mediaControlsColorDisabled = mediaControlsColor;

        int themeResid = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResid != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeResid);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(context, mediaControlsColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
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
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * -1 leaves the background unchanged; any other colour is remembered and applied to the music
     * controls layout when it is found.
     */
    private void setMediaControlsBackgroundColor(int color)
    {
        if (color != -1) {
            mediaControlsBackgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * In music mode, sets the mode on both the activity and the service playlist. For SHUFFLE the
     * activity playlist is shuffled and the service playlist copies that order, shuffling on its
     * own only if copying fails or there is no activity playlist. The indicator and preferences
     * are updated, and a non-empty toast is shown. Radio mode sets and saves the mode without
     * shuffling or updating the indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusToast)
    {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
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
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    if (mPlaylist == null || !servicePlaylist.copySequence(mPlaylist)) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (statusToast != null && statusToast.length() > 0) {
                statusToast(statusToast);
            }
        }
        else if (isInRadioMode()) {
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
            if (statusToast != null && statusToast.length() > 0) {
                statusToast(statusToast);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain icon in the disabled colour. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the normal colour.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity playlist where present, then updates the
     * indicator and preferences and shows a non-empty toast. Menu selections pass null, so they
     * get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusToast) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);
        if (statusToast != null && statusToast.length() > 0) {
            statusToast(statusToast);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the disabled colour; SHUFFLE only
     * changes the tint to the normal colour and keeps the current drawable.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the text even when the title view is absent, so later checks of mStatusText and
     * onSaveInstanceState still see it.
     */
    private void setStatusText(String text)
    {
        mStatusText = text;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(mStatusText);
        }
    }

    /**
     * Looks up the counter view once and caches it; if the view is missing the call does nothing.
     */
    private void setTimeCurrent(String counterString)
    {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(counterString);
        }
    }

    private void setTimeTotal(String counterString)
    {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(counterString);
        }
    }

    /**
     * Builds the dialog text from SevenTask data. The title is the item title, followed after a
     * blank line by the song title when one is given. A block of status, listener count and
     * bitrate lines follows. Null data, or the instance returned by SevenData.emptyItem(), gives
     * the title alone and an empty block. Artist, album and year are blanked for these items.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData)
    {
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            String NEWLINE = System.getProperty("line.separator");
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + NEWLINE + NEWLINE + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }

            // Any non-zero stream status counts as online.
            mTrackInfoShoutcast = getString(sevenData.getStreamStatus() != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            mTrackInfoShoutcast += NEWLINE;

            mTrackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    sevenData.getCurrentListeners(), sevenData.getUniqueListeners());
            mTrackInfoShoutcast += NEWLINE;

            mTrackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    sevenData.getPeakListeners());
            mTrackInfoShoutcast += NEWLINE;

            mTrackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    sevenData.getMaxListeners());
            mTrackInfoShoutcast += NEWLINE;

            mTrackInfoShoutcast += getString(R.string.metadata_bitrate, sevenData.getBitrate());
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
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the task references immediately and posts the dialog switch to the main thread. The
     * analytics label records whether the file has been marked bad by then.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio44593.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    Audio44593.this.showDialog(DIALOG_TRACK_INFO);
                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator. If the options menu does
     * not exist yet, it records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    private void startTimeBlink()
    {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Ignores null or empty text; the toast is created once and its text is replaced on later
     * calls.
     */
    private void statusToast(String text)
    {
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
     * Collapses the progress view if present and drops any deferred start, so a menu created later
     * does not show progress.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the seek bar and counter to zero, first looking up the bar again if onStop cleared
     * it.
     */
    private void stopSeekBar()
    {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Stops the blink only once the counter view is known, and forces the counter visible in case
     * the blink left it hidden.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aligns the given playlist with what the service plays, then hands it to the service. If the
     * playlists differ beyond player state but share ids, the current track comes from the service
     * playlist's index when that index points at the service's current file. Otherwise it is found
     * by item, then by file; an invalid result keeps the old track. Different ids return early
     * without handing over. Example: service index 2 on file x while playing x gives current track
     * 2.
     */
    private void synchronizeWithService(Playlist appPlaylist)
    {
        if (mService != null) {
            if (appPlaylist != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.logOutGuts(appPlaylist, servicePlaylist);
                    if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                        if (!servicePlaylist.hasSameIds(appPlaylist)) {
                            return;
                        }
                        int servcePlaylistCurrentTrack = servicePlaylist.getCurrentTrack();
                        boolean currentTrackMatch = servcePlaylistCurrentTrack != -1 &&
                                AudioItem.haveSameFile(servicePlaylist.getItem(servcePlaylistCurrentTrack),
                                                        mService.getCurrentItem());
                        int appPlaylistCurrentTrack = -1;
                        if (!currentTrackMatch) {
                            AudioItem currentAudioItem = mService.getCurrentItem();
                            if (currentAudioItem != null) {
                                appPlaylistCurrentTrack = appPlaylist.find(currentAudioItem);
                                if (appPlaylistCurrentTrack == -1) {
                                    appPlaylistCurrentTrack =
                                            appPlaylist.findByFile(currentAudioItem.getFile());
                                }
                            }
                        }
                        else {
                            appPlaylistCurrentTrack = servcePlaylistCurrentTrack;
                        }
                        if (appPlaylist.isValidTrack(appPlaylistCurrentTrack)) {
                            appPlaylist.setCurrentTrack(appPlaylistCurrentTrack);
                        }
                    }
                    // The service's player state is copied even when the playlists already
                    // matched, so the rows show it.
                    appPlaylist.setPlayerState(mService.getState());
                }
                mService.setPlaylist(appPlaylist);
                mService.setPlayerType(0);
            }
        }
    }

    /**
     * Unbinds only when bound, then clears both flags and the service reference so the next bind
     * starts over.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    private void unbindFromAudioService()
    {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // call is guarded by mBound or a pending mBinding. Both flags are reset so the next onStart
        // binds again.
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * Unregisters and clears the field, so the matching register helper will register afresh on
     * the next start.
     */
    private void unregisterAudioCacheServiceReceiver()
    {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver()
    {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver()
    {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver()
    {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    /**
     * Shows the pause button only when playing is true and the service is on this playlist; every
     * other case shows play. For example, playing true with the service on another playlist still
     * shows play.
     */
    private void updatePlayPauseMediaButtons(boolean playing)
    {
        boolean samePlaylist = playing && isSamePlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (samePlaylist) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (samePlaylist) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the row menu with the action as group id and the row index as item id. In music mode
     * it offers track info, the ringtone, notification and alarm entries when switched on
     * (ringtone only on a phone), and share; with the current switches that is track info and
     * share. Podcast rows instead get download, stream, play, pause, stop, rewind and delete
     * entries according to cache status and player state.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int itemIndex)
    {
        if (mPlaylist != null && mPlaylist.isValidTrack(itemIndex)) {
            AudioItem audioItem = mPlaylist.getItem(itemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode())
            {
                if (mAudioCacheService != null) {
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast() &&
                            !mAudioCacheService.isCached(audioItem.getFile())) {
                        // Pause, stop and rewind for the service apply only when this row is the
                        // current track of the playlist the service holds.
                        boolean havePlaylist = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean currentTrack = havePlaylist && mPlaylist.isCurrentTrack(itemIndex);
                        if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                            CacheItem.Status status = mAudioCacheService.getStatus(audioItem.getFile());
                            if (status != CacheItem.Status.STREAMING) {
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, itemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, itemIndex, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, itemIndex, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        if (currentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, itemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (currentTrack && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, itemIndex, 0,
                                    R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            // For a row that is not playing or paused, rewind is offered when the
                            // cache holds a saved seek position above zero.
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        boolean havePlaylist = mService != null &&  mPlaylist.hasSameIds(mService.getPlaylist());
                        boolean currentTrack = havePlaylist && mPlaylist.isCurrentTrack(itemIndex);
                        AudioService.State state = mPlaylist.getPlayerState();
                        // For a cached or non-streaming podcast row, play is offered unless the
                        // row is the current track and already playing; delete appears only when
                        // the file is cached.
                        if (!currentTrack || state != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, itemIndex, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (currentTrack) {
                            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, itemIndex, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, itemIndex, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
            else {
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, itemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, itemIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio44593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentCheck with the fixed 'material' argument.
     */
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Negative indexes are ignored. Outside podcast mode the row plays directly and play events
     * are logged. Podcast mode instead opens the play activity with the index, handing the
     * playlist over through the manager's static setter and possibly showing an interstitial ad
     * first.
     */
    @Override
    public void itemClicked(int itemIndex)
    {
        if (itemIndex < 0) {
            return;
        }
        if (isInPodcastMode()) {
            Intent intent = new Intent(this, getPlayActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Audio44593_PlaylistManager.setPlaylist(mPlaylist);
            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
        }
        else {
            playTrack(itemIndex);
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(),
                    "action", "Play");
            AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44593", null);
        }
    }

    /**
     * After the write-settings screen returns, a pending request continues to the storage
     * permission step only if write access was granted; otherwise it is dropped. The superclass
     * still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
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
     * Handles the media controls. Play hands mPlaylist to the service and plays its current track.
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * the playlist's current track and redraw the rows, without playing. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(0);
                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // Without a playlist, index 0 is sent; a playlist with no current track sends
                    // its -1 as is.
                    int trackIndex = mPlaylist != null ? mPlaylist.getCurrentTrack() : 0;
                    intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play");
                    AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44593", null);
                }
            }
            else if (itemId == R.id.pause) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev) {
                // isSamePlaylist() is true only when mService is non-null, so the service calls
                // below are guarded.
                if (isSamePlaylist()) {
                    Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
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
            else if (itemId == R.id.next) {
                if (isSamePlaylist()) {
                    Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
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
            else if (itemId == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. Ringtone-type actions first
     * check that system settings may be written, then go through the storage permission flow.
     * Handled groups return true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean useSuper = false;
            int groupId = item.getGroupId();
            if (groupId == ID_CONTEXT_MENU_RINGTONE) {
                if (bContextRingtoneEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                    else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_NOTIFICATION_SOUND) {
                if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                    else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_ALARM_SOUND) {
                if (bContextAlarmSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                    else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_SHARE) {
                if (bContextShareEnabled) {
                    Intent shareIntent = createShareIntent(itemId);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_TRACK_INFO) {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // then starts the fetch for mGettingTrackInfo.
                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_STREAM || groupId == ID_CONTEXT_MENU_PLAY) {
                playTrack(itemId);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");
                AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44593", null);
            }
            else if (groupId == ID_CONTEXT_MENU_PAUSE) {
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean currentTrack = samePlaylist && mPlaylist.isCurrentTrack(itemId);
                    if (currentTrack) {
                        mService.setPlayerType(0);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_STOP) {
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean currentTrack = samePlaylist && mPlaylist.isCurrentTrack(itemId);
                    if (currentTrack) {
                        mService.setPlayerType(0);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(intent);
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_DOWNLOAD) {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                            }
                            else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY) {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            // The play request is wrapped in a PendingIntent with a fresh request
                            // code and given to the cache service. It goes directly when the
                            // service is bound, or through a DOWNLOAD intent with AUTOPLAY set
                            // otherwise.
                            int requestCode = RequestCode.getNext();
                            PendingIntent pendingPlayIntent =
                                        getPendingLoadAndPlayIntent(this, mPlaylist, 0,
                                                                    itemId, audioItem.getTitle(), requestCode, 0);
                            if (pendingPlayIntent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true,
                                           pendingPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }
                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                        "activity_name", getActivityTitleForAnalytics(),
                                        "action", "Play");
                                AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44593", null);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_CANCEL_DOWNLOAD) {
                if (mPlaylist != null) {
                    if (mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                        }
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_DELETE) {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        }
                        else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            startService(intent);
                        }
                    }
                }
            }
            else if (groupId == ID_CONTEXT_MENU_REWIND) {
                // Rewinding the current track seeks the service to 0 and clears the saved cache
                // seek. For any other row only the saved seek is cleared, and only when a cache
                // service is bound. The rows are redrawn when either happened.
                boolean playlistStop = false;
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean currentTrack = samePlaylist && mPlaylist.isCurrentTrack(itemId);
                    if (currentTrack) {
                        mService.setPlayerType(0);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(itemId), 0);
                        }
                        playlistStop = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(itemId), 0);
                        playlistStop = true;
                    }
                    if (playlistStop) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else {
                useSuper = true;
            }
            if (!useSuper) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views and the list, restores the track-info and status state, and reads the
     * autoplay extra. It then gets the playlist: a load through the playlist manager when the
     * track arrays contain expandable items, or an immediate build from the arrays otherwise. When
     * a load or expansion is already running, it waits for that broadcast and shows progress while
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers any receiver with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44593_activity_title);
        this.initializeActivity();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The index is looked up only once per instance.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    R.array.activity_000_classes);
        }
        boolean showingTrackInfo = false;
        // A saved GettingTrackInfo means a fetch was interrupted. It counts as showing track info,
        // which also makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            // The saved status text is put back into the title view at once.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intentParameter = this.getIntent();
        if (intentParameter != null) {
            mAutoPlayTrack = intentParameter.getIntExtra("AutoPlayTrack", -1);
            intentParameter.getBooleanExtra("fromNotification", false);
        }
        mAutoplayFirstTrack = false;

        // Three cases: no load or expansion running, a fresh start while one is running, or a
        // recreation while one is running. In the first case, expandable arrays start a load and
        // plain arrays build mPlaylist at once. In the others the playlist arrives through
        // PlaylistManagerReceiver, and only the progress indicator is restored while expanding.
        boolean isExpandingOrLoading = Audio44593_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpandingOrLoading) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44593_track_types, R.array.Audio44593_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // With the track info dialog being restored, the load gets max age 0; otherwise it
                // gets one day, 86,400,000 ms.
                long maxAgeMillisecs = showingTrackInfo ? 0 : MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44593/playlist_360840_57219_44593")
                        .setItems(this, R.array.Audio44593_track_files,
                                R.array.Audio44593_track_titles,
                                R.array.Audio44593_track_descriptions,
                                R.array.Audio44593_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        }
        else if (savedInstanceState == null) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44593_track_types, R.array.Audio44593_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
            }

            boolean isExpanding = Audio44593_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startProgress();
            }
        }
        else if (Audio44593_PlaylistManager.isExpanding(this)) {
            startProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        final boolean reverseStacking = false;
        AdManager.insertBannerAd(this, innerLayout, reverseStacking);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 asks setMediaControlColors to take the toolbar theme's text colour.
        int color = -1;
        int textColor = color;
        setMediaControlColors(textColor);
    }

    /**
     * Creates the managed dialogs. The track info dialog keeps its inflated view in mTrackInfoView
     * for onPrepareDialog and onSaveInstanceState, and OK or cancel mark it as no longer showing.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog, so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
                alertDialogBuilder.setView(mTrackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                mShowingTrackInfo = false;
                            }
                        });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        mShowingTrackInfo = false;
                    }
                });
                dialog = alertDialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialog = gettingTrackInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu for the current mode, which is the music menu here. Share is forced to an
     * always-shown action with its icon, or removed when switched off. The refresh item is kept
     * and remembered only while mNeedRefreshAction is set, and any deferred progress starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int optionsMenuResourceId = isInMusicMode() ? R.menu.audio_list_options_menu : isInRadioMode() ?
                R.menu.radio_list_options_menu : isInPodcastMode() ? R.menu.podcast_list_options_menu :
                R.menu.soundboard_list_options_menu;
        inflater.inflate(optionsMenuResourceId, menu);
        if (bOptionsMenuShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        return super.onCreateOptionsMenu(inflater, menu,
                isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        final boolean reverseStacking = false;
        AdManager.insertBannerAd(this, innerLayout, reverseStacking);
    }

    /**
     * Cancels a running metadata fetch and drops the item and service references before the
     * superclass is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;

        super.onDestroy();

    }

    /**
     * useSuper true means this method handled the item and returns true; false passes the item to
     * the superclass. Refresh saves the scroll position and re-expands the playlist. Repeat items
     * need a playlist. Shuffle items apply the mode and then still go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean useSuper = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (!samePlaylist || currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, getPlayActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44593_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                else {
                    useSuper = false;
                }
                break;
            case R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                AnalyticsUtils.trackUserEvent("Audio", "Refresh", "Audio44593", null);
                AnalyticsUtils.trackAndromoEvent("Audio", "Refresh", null, null);
                break;
            case R.id.stop:
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    useSuper = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    useSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    useSuper = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                useSuper = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                useSuper = false;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;
            default:
                useSuper = false;
                break;
        }
        if (!useSuper) {
            if (super.onOptionsItemSelected(item)) return true;
            else return false;
        }
        else {
            return true;
        }
    }

    /**
     * Saves the scroll position on every pause, so it survives a trip to another screen.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Fills the track info dialog each time it is shown. Each section, with its heading and
     * divider, appears only when its text is non-empty, and the description's scroll offset is
     * restored after layout via post. For the progress dialog it starts the fetch, so a progress
     * dialog restored after recreation fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView trackInfoTitleTextView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleTextView != null) {
                    String titleText = mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                            mTrackInfoTitle : getString(R.string.track_has_no_title);
                    trackInfoTitleTextView.setText(titleText);
                }
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setText(mTrackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setText(mTrackInfoAlbum);
                        trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setText(mTrackInfoYear);
                        trackInfoYearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setText(mTrackInfoShoutcast);
                        trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setText(mTrackInfoDescription);
                        trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. The sound-board
     * branch maps no ALL_TRACKS entry. In podcast mode the go-to-current-track item shows only
     * while the service holds this playlist with a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = null;
        SubMenu subMenu = null;
        if (isInMusicMode()) {
            menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    int id = R.id.shuffle_mode_on;
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        id = R.id.shuffle_mode_off;
                    }
                    menuItem = subMenu.findItem(id);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    int id = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: id = R.id.repeat_mode_off; break;
                        case ONE_TRACK: id = R.id.repeat_mode_single; break;
                        case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                        default: break;
                    }
                    menuItem = subMenu.findItem(id);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInSoundBoardMode()) {
            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    int id = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: id = R.id.repeat_mode_off; break;
                        case ONE_TRACK: id = R.id.repeat_mode_single; break;
                        default: break;
                    }
                    menuItem = subMenu.findItem(id);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInPodcastMode()) {
            menuItem = menu.findItem(R.id.goto_current_track);
            if (menuItem != null) {
                boolean gotoCurrentTrackInPlaylist = false;
                if (mPlaylist != null && mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (samePlaylist && currentTrack != -1) {
                        gotoCurrentTrackInPlaylist = true;
                    }
                }
                menuItem.setVisible(gotoCurrentTrackInPlaylist);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted permission sets the stored track as the requested type; a denial or an empty
     * result does nothing. The pending request is cleared in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults)
    {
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
    protected void onRestart()
    {
        super.onRestart();
        // On restart the playlist is refreshed only when it is expandable. An EXPANDED status
        // re-expands it, and SAVED reloads it with the one-day maximum age.
        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44593_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            }
            else {
                if (status == PlaylistManagerStatus.SAVED) {
                    long maxAgeMillisecs = MAX_AGE_MILLISECS;
                    loadPlaylist(maxAgeMillisecs);
                }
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
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the last bad file, the status text and the progress and playlist
     * flags under the keys that onCreate reads back. The description scroll offset is read from
     * the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Reads the default play mode, binds the service, registers the receivers and attaches the
     * seek bar. The bar is attached now with whatever mService holds, and attached again when
     * onServiceConnected runs.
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
     * Saves an expandable playlist, cancels the cache task, unbinds, stops the blink and
     * unregisters the receivers. It also clears the cached title and seek bar, which are looked up
     * again after the next start, and stops the progress indicator.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so no second save starts while
        // one is running.
        if (mPlaylistIsExpandable && !Audio44593_PlaylistManager.isSavingOrExpanding(this)) {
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
     * Applies the toolbar colours to the controls' background and tint; -1 for either keeps the
     * current values.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        setMediaControlsBackgroundColor(bgColor);
        setMediaControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Content layout for this activity; initializeActivity and the colour setters look up their
     * controls in it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
