/*
 * Runs an audio list screen: it builds or loads a Playlist from resource arrays, shows it in a
 * RecyclerView, and drives playback through a bound AudioService, mirroring the service's state in
 * play/pause buttons, a seek bar, a time counter and a title line. onStart binds the service and
 * registers local broadcast receivers. The ServiceConnection callback then reconciles this
 * activity's playlist with the service's one and may autoplay a track, later service broadcasts
 * keep the controls current, and onStop saves, unbinds and unregisters. Playlists with expandable
 * items are loaded, expanded and saved by the Audio44645_PlaylistManager service, whose results
 * return as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes persist in named
 * SharedPreferences, the list scroll position in the activity's own preferences, and track-info
 * dialog state in the saved instance Bundle.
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

public class Audio44645 extends AndromoActivity
        implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener, PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {
    private static final String TAG = "AudioActivity";

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Category passed to every analytics call here; lower-cased and given the suffix "_event" it
     * also forms the custom event name, so "Audio" becomes "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * getPreferences() picks AUDIO_PREFS_NAME because isInAudioMode returns true;
     * SOUNDBOARD_PREFS_NAME is only the other branch of that choice.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    /**
     * Keys inside those preferences; the values are enum names written with name() and read back
     * with valueOf().
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    private static final String PLAYLIST = "PLAYLIST";

    /**
     * The cache service is pointed at CACHE_FILENAME as its current map file and told to merge and
     * delete OLD_CACHE_FILENAME; a LOADED broadcast naming either file triggers a cache refresh.
     */
    private static final String OLD_CACHE_FILENAME = "Audio44645_cache.dat";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Shown in both time fields whenever the position is unknown (-1), playback stops, or no track
     * of this playlist is attached.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Passed to the playlist manager as the maximum age of a saved playlist on load; onCreate
     * passes 0 instead when a track-info dialog is showing or being fetched.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;

    private static final int DIALOG_LOADING         = 1;
    /**
     * DIALOG_GETTING_TRACK_INFO is a progress dialog whose onPrepareDialog starts the metadata
     * fetch; a completed fetch removes it and shows DIALOG_TRACK_INFO with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO      = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Always use the MediaPlayer-based player
    private static final int mPlayerType = 0;

    // Permission request codes
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Codes 1 to 3 double as the values of mPermissionRequestType and as permission request codes,
     * so both requestWriteExternalStoragePermission and onRequestPermissionsResult map them back
     * to ringtone, notification or alarm.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Separate code for the system write-settings screen; onActivityResult resumes the pending
     * storage request only if the app may now write settings.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * -1 means no request is pending. Both are set before any dialog or permission request is
     * shown and are read when the answer arrives, then reset to -1 on each exit path so a stale
     * position is never reused.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; onCreate sets it when the
     * track arrays contain expandable items, and it survives recreation through the Bundle.
     */
    private boolean mNeedRefreshAction;

    /**
     * Resolved once in onCreate from the class-names array; used to look up the activity title for
     * the share-text fallback.
     */
    int mActivityIndex = -1;

    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private SeekBar mSeekBar;
    private TextView mTitle;
    private TextView mTimeTotal;
    private TextView mTimeCurrent;

    /**
     * Last text given to setStatusText, kept even when no title view exists; it is saved in the
     * Bundle, compared against the no_track string, and decides whether attachSeekBar may
     * overwrite the title.
     */
    private String mStatusText;

    /**
     * Null until the options menu is built with a refresh item; startProgress records a deferred
     * request in mStartProgressWhenActionReady while this is null.
     */
    private MenuItem mRefresh;

    /**
     * One Toast reused by statusToast so that a new status message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast mToast = null;

    /**
     * Both colours start equal; setMediaControlColors replaces them, deriving the disabled colour
     * from the enabled one through the toolbar theme.
     */
    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    private int mediaControlsBackgroundColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean mOrientationChanging;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind done in
     * onStop.
     */
    private AudioService mService;
    private boolean mBound = false;
    /**
     * True from the bind request until the binding is dropped, so bindToAudioService never issues
     * a second bind while one is pending or active.
     */
    private boolean mBinding = false;

    private AudioCacheService mAudioCacheService;
    private boolean mBoundToCache = false;
    /**
     * Same pending/active pair as for the audio service, guarding bindToAudioCache against a
     * duplicate bind.
     */
    private boolean mBindingToCache = false;

    private AudioCache mAudioCache;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * fill the rows and read the scroll offset.
     */
    private View mTrackInfoView;
    /**
     * True while the track-info dialog is meant to be open; its OK button and cancel listener
     * clear it, and while true the scroll offset is saved.
     */
    private boolean mShowingTrackInfo = false;
    /**
     * Vertical scroll of the description; reset to 0 for a new dialog and restored after
     * recreation so the reader keeps their place.
     */
    private int mTrackInfoScrollY;

    /**
     * Filled by the metadata listeners or setTrackInfoFromSevenData and read by onPrepareDialog,
     * which hides any row whose value is null or empty.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;

    /**
     * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean mStartProgressWhenActionReady;

    private static boolean mDownloadEnabled = true;

    /**
     * Gate the ringtone-type context items; only the share flags start true, so the menu offers
     * share but not the three ringtone-type actions.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;

    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Context items use these values as their group ID and the list position as their item ID;
     * onContextItemSelected switches on the group and reads the position back from the item ID.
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
     * URL whose 7.html fetch last failed with a no-page or bad-spec error; canTry7Html rejects
     * only that URL, so its track info is shown from an empty SevenData without another fetch.
     * Saved across recreation.
     */
    private volatile String mLastBad7Html;

    /**
     * Phase flag for the blinker: true means the next run makes the counter visible.
     */
    private boolean blinkOn = false;

    /**
     * Holds the running metadata fetch so the progress dialog's cancel listener and onDestroy can
     * cancel it; nulled when the fetch completes.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Item whose info is being fetched; parcelled in onSaveInstanceState so a recreated activity
     * fetches it again when the progress dialog is re-prepared.
     */
    private AudioItem mGettingTrackInfo;

    /**
     * The list shown here; it may be replaced by the service's playlist on connection or by the
     * manager's result on load or expansion.
     */
    private Playlist mPlaylist;
    /**
     * True when the track arrays contain items that must be expanded remotely; controls loading in
     * onCreate, onRestart and saving in onStop.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Kept only so onStop can cancel a refresh that is still running.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * mAutoPlayTrack comes from the "AutoPlayTrack" launch extra (-1 for none) and is consumed
     * once by whichever of initializeList or onServiceConnected first finds both playlist and
     * service ready.
     */
    private boolean mAutoplayFirstTrack;
    private int mAutoPlayTrack = -1;

    // Blinks the current time while playback is paused
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            // The counter view is found lazily by setTimeCurrent, so it can still be null when the
            // blinker first runs.
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // Each run flips visibility, so repeated runs make the paused counter blink;
                // stopTimeBlink forces it back to VISIBLE so a stop in the hidden phase doesn't
                // leave it blank.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Display rotation at creation time, recorded in onCreate.
     */
    private int mOriginalRotation = -1;

    /**
     * Set at the start of onCreate; every register and unregister method goes through it, so
     * receivers can only be registered after onCreate, which onStart satisfies.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Records the pending request first so onActivityResult, after the user returns from the
     * write-settings screen, can resume it with requestWriteExternalStoragePermission; the package
     * URI opens that screen for this app.
     */
    private void askToModifySystemSettings(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showMessageOKCancel gives the same listener to both buttons, so which
                        // tells them apart; anything but the positive button drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "org.velreria.app08"));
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
                        // Dismissing the dialog by back or outside touch drops the pending request
                        // the same way as Cancel.
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    // Applies the toolbar palette colors to the media controls
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleTextColor) {
        // The background colour ignores -1, while setMediaControlColors treats -1 as "use the
        // toolbar theme's primary text colour".
        setMediaControlsBackgroundColor(bodyColor);
        setMediaControlColors(titleTextColor);
    }

    /**
     * Radio-mode counterpart of attachSeekBar that shows only the elapsed time; because
     * isInRadioMode returns false, the body is skipped when called here.
     */
    private void attachCurrentTime() {
        if (isInRadioMode() && mService != null && isSamePlaylist()) {
            if (mService.isAlive()) {
                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }

                // getCurrentPosition reports -1 when no position is known, which is shown as
                // "0:00" rather than formatted.
                int msecs = mService.getCurrentPosition();
                String time = (msecs != -1) ? formatCounterString(msecs) : INITIAL_COUNTER_STRING;
                setTimeCurrent(time);

                if (mService.isPlaying()) {
                    if (mTimeCurrent != null) {
                        // Starts the once-a-second onEverySecond loop; the loop reposts itself
                        // only while the service keeps playing.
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

    /**
     * Re-finds the seek bar every time because onStop clears mSeekBar. The bar is bound to the
     * service only while the service plays this activity's playlist; otherwise all controls are
     * reset to a no-track state.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);

                if (mService.isAlive()) {
                    // Max and progress are both in milliseconds, so a bar position maps straight
                    // to seekTo: a 180000 ms track gives max 180000, and dragging to the middle
                    // seeks to 90000, shown as 1:30.
                    mSeekBar.setMax(mService.getDuration());
                    // Only replaces the title when none has been shown or it still reads no_track,
                    // so a newer now-playing text from a broadcast isn't overwritten.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int msecs = mService.getCurrentPosition();
                    if (msecs != -1) {
                        mSeekBar.setProgress(msecs);
                    }
                    else {
                        mSeekBar.setProgress(0);
                    }
                    
                    String time = (msecs != -1) ? formatCounterString(msecs) : INITIAL_COUNTER_STRING;
                    setTimeCurrent(time);
                    
                    // The same -1 convention applies to the duration, so an unknown length shows
                    // "0:00" as the total.
                    msecs = mService.getDuration();
                    time = (msecs != -1) ? formatCounterString(msecs) : INITIAL_COUNTER_STRING;
                    setTimeTotal(time);

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by onEverySecond and by
                        // broadcasts, which would otherwise seek the player to where it already
                        // is.
                        if (fromUser && mService != null) {
                            // Seeks only when the service plays this playlist, but the counter
                            // follows the drag either way.
                            if (isSamePlaylist())
                                mService.seekTo(progress);
                            String time = formatCounterString(progress);
                            setTimeCurrent(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play versus pause visibility is derived from the service state each time the bar
                // is attached.
                updatePlayPauseMediaButtons(mService.isPlaying());
            }
            else {
                // The service is absent or on another playlist: disable the bar and reset time,
                // title and blink so no stale values remain, then rebind all rows.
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
     * Starts the cache service before binding so it keeps running after this activity unbinds; a
     * call while already bound just re-points the map file and merges the old file again.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (mBoundToCache && mAudioCacheService != null) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
        }
    }

    /**
     * Binds without starting, so this binding alone only keeps the service alive while bound; play
     * intents sent with startService are what start it.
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
     * Resolves the name through the cache service's path; false when the service isn't bound or
     * the name is null or empty.
     */
    private boolean cacheFileExists(String filename) {
        boolean exists = false;
        if (mAudioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                File cacheFile = new File(mAudioCacheService.getCacheFilePath(filename));
                exists = cacheFile.exists();
            }
        }
        return exists;
    }

    /**
     * Download is offered unless the cache has the file queued, downloading, downloaded or
     * playing; with no cache service bound nothing can be downloaded.
     */
    private boolean canDownload(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so true is reported; from M
     * onward Settings.System.canWrite decides.
     */
    private boolean canModifySystemSettings() {
        boolean canModify = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModify = Settings.System.canWrite(this);
        }
        return canModify;
    }

    /**
     * Streaming is offered unless the file is already streaming, downloading, downloaded or
     * playing; false when no cache service is bound.
     */
    private boolean canStream(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        return (status != CacheItem.Status.STREAMING) &&
                (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) &&
                (status != CacheItem.Status.PLAYING);
    }
    /**
     * Null never qualifies; any other URL qualifies unless it equals the last failed one, so only
     * the most recent failure is remembered.
     */
    private boolean canTry7Html(String urlstr) {
        if (urlstr == null)
            return false;
        return !urlstr.equals(mLastBad7Html);
    }

    /**
     * Builds share text in tiers: the service's now-playing text, with the file URL appended for
     * podcast or isShoutcast items; else the playlist's current item via getShareTextForItem; else
     * "listening to" the activity title.
     */
    private Intent createShareIntent() {
        String message = "";
        if (mService != null && mService.isAlive()) {
            String nowPlaying = mService.getNowPlayingText();
            // The no_track string is a placeholder, not a title, so it never becomes share text.
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = mService.getCurrentItem();
            if (item != null && (isInPodcastMode() || item.isShoutcast()) ) {
                // A space separates the now-playing text from the URL; with no text the URL stands
                // alone.
                if (message.length() > 0)
                    message = message + " ";
                message = message + item.getFile();
            }
        }
        else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1){
            AudioItem item = mPlaylist.getCurrentItem();
            message = getShareTextForItem(item);
        }

        // Reached when nothing usable was found, e.g. the service is alive but has no text and
        // plays a local file.
        if (message.length() == 0) {
            message = getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                            org.velreria.app08.R.array.activity_000_titles));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        return sendIntent;
    }

    /**
     * Returns null and shows a toast when there is no playlist or no item at the position; the
     * caller must check for null before starting the share.
     */
    private Intent createShareIntent(int position) {
        Intent sendIntent = null;
        String message = "";

        String error = "";
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                message = getShareTextForItem(audioItem);
            }
            else {
                error = getString(R.string.error_could_not_get_selected_item);
            }
        }
        else {
            error = getString(R.string.error_no_playlist);
        }

        if (error.length() == 0) {
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex,
                                org.velreria.app08.R.array.activity_000_titles));
            }

            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        }
        else {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }

        return sendIntent;
    }

    /**
     * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode; any other value
     * returns without changing anything.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        String message = "";

        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                break;

            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                break;

            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                break;

            default:
                return;
        }

        setRepeatMode(newRepeatMode, message);
    }

    /**
     * Builds an empty playlist shell carrying the current modes, parks it in the manager's static
     * slot, and asks the manager service to fill it from the four track arrays and save it as
     * JSON. The result comes back as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
     * started here.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent(
                "org.velreria.app08.Audio44645.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44645_PlaylistManager.class
        );

        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44645/playlist_360840_57219_44645")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();

        if (playlist != null) {
            Audio44645_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44645_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44645_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44645_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44645_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44645_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        }
        else {
            // Without a shell to expand, the list is shown from whatever mPlaylist already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    private static String formatCounterString(int ms) {
        return MathUtils.formatCounterStringFromMillisecs(ms);
    }

    /**
     * Podcast mode names this class explicitly; otherwise the runtime class name is used, which
     * differs from it only for a subclass.
     */
    private String getActivityClassNameForPlaylist() {
        String className;
        if (isInPodcastMode()) {
            className = "org.velreria.app08.Audio44645";
        }
        else {
            className = getClass().getName();
        }
        return className;
    }

    // Firebase Analytics custom event related stuff
    private String getFirebaseActivityTypeEventName() {
        // From ACTIVITY_TYPE "Audio" this yields "audio_event".
        String eventName = ACTIVITY_TYPE.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Static so it can build the play intent without an activity instance. Besides the track
     * index, player type, playlist ID and manager prefix it carries a PendingIntent for the
     * manager's load intent for the saved JSON file with max age 0.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist,
                                              int requestedPlayerType, int requestedTrackIndex,
                                              String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", requestedTrackIndex);
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", requestedPlayerType);
        if (playlist != null)
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44645_PlaylistManager.getPlaylistManagerPrefix());
        // The title extra is added only when non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }
        Intent loadIntent = Audio44645_PlaylistManager.getLoadIntent(context,
                "Audio44645_playlist.json", 0L);
        if (loadIntent != null) {
            // A fresh request code keeps this PendingIntent from being matched to an earlier one
            // built from an equal Intent.
            PendingIntent pendingIntent = PendingIntent.getService(context,
                    RequestCode.getNext(), loadIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        }
        return intent;
    }

    /**
     * Wraps the load-and-play intent so the cache service can start playback after a download;
     * null only if no intent was built.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context,
                       Playlist playlist, int requestedPlayerType,
                       int requestedTrackIndex, String title,
                       int requestCodeIn, int flags) {
        PendingIntent pendingIntent = null;
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, requestedPlayerType,
                requestedTrackIndex, title);
        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCodeIn, intent, flags);
        }
        return pendingIntent;
    }

    private Class<?> getPlayActivityClass() {
        Class<?> playActivityClass = null;
        if (isInPodcastMode()) {
            try {
                playActivityClass = Class.forName("org.velreria.app08.Audio44645");
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
                playActivityClass = Audio44645.class;
            }
        }
        else {
            playActivityClass = Audio44645.class;
        }
        return playActivityClass;
    }

    /**
     * Audio mode advances through tracks automatically; manual mode is the other branch.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        Playlist.PlaybackMode playbackMode;
        if (isInAudioMode())
            playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        else
            playbackMode = Playlist.PlaybackMode.MANUAL;
        return playbackMode;
    }

    /**
     * Music mode takes the mode from preferences, other modes are sequential; if that yields null,
     * the live playlist's mode, then the service's, then SEQUENTIAL is used.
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
            if (mPlaylist != null)
                playlistMode = mPlaylist.getPlaylistMode();
            else if (mService != null)
                playlistMode = mService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stored as an enum name with SEQUENTIAL as the default; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String playlistModeString = settings.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }
        return playlistMode;
    }

    /**
     * Named preferences chosen by mode, unlike getPreferences(int) used for the list position,
     * which is private to this activity class.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences preferences = null;
        String preferencesName = isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME;
        preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Radio and podcast never repeat; other modes read preferences, falling back to the playlist's
     * mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        else {
            repeatMode = getRepeatModeFromPrefs();

            if (repeatMode == null) {
                if (mPlaylist != null)
                    repeatMode = mPlaylist.getRepeatMode();
                else if (mService != null)
                    repeatMode = mService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stored as an enum name with OFF as the default; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String repeatModeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Decorates the title with whichever of artist, album and year are present, then wraps it in
     * the listening_to string. Title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)"; with none of the three the title stays bare. Podcast mode formats the year as
     * an abbreviated date.
     */
    private String getShareTextForItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    // Opens the parenthesis; the parts are joined with ", " and the closing
                    // bracket is added after all branches.
                    message = title + " (";
                    if (haveArtist) {
                        message = message + artist;
                        if (haveAlbum) {
                            message = message + ", " + album;
                            if (haveYear) {
                                message = !isInPodcastMode() ? 
                                    (message + ", " + year) :
                                    (message + ", " + DateUtils.formatDateTime(this, 
                                        DateHelper.parseDate(year).getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                        else {
                            if (haveYear) {
                                message = isInPodcastMode() ?
                                    (message + ", " + DateUtils.formatDateTime(this, 
                                        DateHelper.parseDate(year).getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)) :
                                    (message + ", " + year);
                            }
                        }
                    }
                    else if (haveAlbum) {
                        message = message + album;
                        if (haveYear) {
                            message = !isInPodcastMode() ? 
                                (message + ", " + year) : (message + ", " + DateUtils.formatDateTime(this, 
                                    DateHelper.parseDate(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else {
                        if (haveYear) {
                            message = isInPodcastMode() ? 
                                (message + DateUtils.formatDateTime(this, 
                                    DateHelper.parseDate(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)) : 
                                (message + year);
                        }
                    }
                    // The decorated title replaces the bare one so the branch below uses it.
                    title = message + ")";
                }
                // Podcast and isShoutcast items also share their file URL after the title,
                // separated by a space.
                if (isInPodcastMode() || item.isShoutcast()) {
                    message = (title.length() > 0 ? title + " " : title) + item.getFile();
                }
                else {
                    message = title;
                }
            }
            else {    // No title, fall back to the file URL or file name
                // With no title the file name or URL is shared instead; if that is empty too, the
                // message stays empty.
                String filename = item.getFile();
                if (filename != null && filename.length() > 0) {
                    message = item.getFile();
                }
            }
        }
        // Always wrapped, even when empty, so the result is never just the raw title.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Runs from onPrepareDialog while the progress dialog is up. isShoutcast items fetch a
     * SevenData page via SevenTask unless the URL failed before; asset items read tags from the
     * asset's file descriptor; other items read tags from their file URL. Successful paths remove
     * the progress dialog and show DIALOG_TRACK_INFO.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {               
                if (canTry7Html(audioItem.getFile())) {
                    // Recorded so the fetch can be repeated if the activity is recreated before it
                    // finishes.
                    mGettingTrackInfo = audioItem;

                    final SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int errorcode) {
                            switch (errorcode) {
                                // For error codes -3 and -1 the URL is kept in mLastBad7Html.
                                // It is also saved across recreation and checked by canTry7Html.
                                case SevenTask.ERROR_NO_SEVEN_HTML:
                                case SevenTask.ERROR_BAD_SPEC:
                                    // Remembering the URL makes canTry7Html send later requests
                                    // for it straight to the empty-data path.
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
                    // A known-bad URL skips the fetch and shows the info from an empty SevenData,
                    // i.e. the item's own title and description.
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            }
            else {
                mGettingTrackInfo = audioItem;
                // Captured so the anonymous listeners can call the dialog methods on this
                // activity.
                final Audio44645 activity = this;

                final MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata mediaMetadata) {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                        mGettingTrackInfo = null;

                        mTrackInfoTitle = audioItem.getTitle();

                        // A null metadata result still shows the dialog, just with empty artist,
                        // album and year rows, which onPrepareDialog hides.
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

                        // A new dialog starts scrolled to the top; only a restored dialog uses the
                        // saved offset.
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;

                        mTrackInfoMetadataTask = null;
                        activity.showDialog(DIALOG_TRACK_INFO);
                        // Analytics/Dimension: Show Track Info
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                "MediaMetadata", null);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    try {
                        String filename = audioItem.getFile();
                        // Assets are stored under the playlist folder, so the file is opened as
                        // folder/file: folder "f" and file "a.mp3" open "f/a.mp3"; an empty folder
                        // leaves the name unchanged.
                        String folder = mPlaylist.getFolder();
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(getAssets().openFd(filename));
                    }
                    catch (IOException e) {
                        // When the descriptor can't be opened, the dialog still appears with the
                        // item's title and description and no tags; the work is posted so it runs
                        // after the current onPrepareDialog call returns.
                        e.printStackTrace();

                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;

                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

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

                                    activity.showDialog(DIALOG_TRACK_INFO);
                                    // Analytics: Show Track Info
                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                                            "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                }
                else {
                    MediaMetadataTask task = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = task;
                    task.execute(audioItem.getFile());
                }
            }
        }
        else {
            // No item means nothing to fetch: the progress dialog is removed and a toast explains,
            // again posted to run after onPrepareDialog.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44645.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Analytics: Show Track Info
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                    "Error (AudioItem null)", null);
        }
    }

    /**
     * Inflates the music-controls stub in audio mode, then wires every control to onClick; each
     * lookup is null-checked because a layout may lack a control.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // -1 (View.NO_ID) leaves the inflated root with the ID declared in its own layout.
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Play and pause are cached because updatePlayPauseMediaButtons toggles them often; the
        // other buttons only need their listener.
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
     * Reads the effective modes and paints the shuffle and repeat icons; called after the service
     * connects and after a playlist load or expansion.
     */
    private void initializeIndicators() {
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Pending autoplay runs here when the playlist arrives after the service, and
     * in onServiceConnected when the service arrives after the playlist.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {            
            if (isInPodcastMode())
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44645));
            else
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44645));
        }
        else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null)
                        adapter.setAudioCache(mAudioCacheService);
                }
            }
            else {
                AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(mPlaylist);
            }
        }

        // Scroll restoration happens on every call, so each playlist load or expansion returns to
        // the saved row.
        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                // Autoplay only when the service is stopped, or paused on another playlist, so
                // playback the user left running is never interrupted: a service paused on this
                // same list is left alone.
                if (mService.isStopped() || (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }

                // Consumed once whether or not playback started, so later list refreshes don't
                // restart the track.
                mAutoPlayTrack = -1;
            }
            else if (mAutoplayFirstTrack) {
                boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                if (mService.isStopped() || (mService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared once the service and playlist are both known, so first-track autoplay is
            // attempted at most once.
            mAutoplayFirstTrack = false;
        }
    }

    private boolean isDownloading(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }
        return mAudioCacheService.getStatus(filename) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Either status means the cache already owns a transfer for the file.
     */
    private boolean isDownloadingOrQueued(String filename) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(filename);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * A read-only mount counts as readable but, in the method below, not as writeable.
     */
    private static boolean isExternalStorageReadable() {
        boolean readable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
        }
        return readable;
    }

    private static boolean isExternalStorageWriteable() {
        boolean writeable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writeable = true;
        }
        return writeable;
    }

    /**
     * Fixed mode switches consulted throughout: audio and music report true, while podcast, radio
     * and soundboard report false, so branches guarded by those three are not taken.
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

    // Whether the device has a phone radio (assumed when it can't be determined);
    // only phones can change the default ringtone
    private boolean isPhone() {
        boolean phone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            phone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phone;
    }

    /**
     * The central check that the service is playing this activity's list: it needs a service, a
     * playlist, and matching IDs between the two playlists.
     */
    private boolean isSamePlaylist() {
        return (mService != null) && (mPlaylist != null) &&
                mPlaylist.hasSameIds(mService.getPlaylist());
    }

    /** Checks if a given service is running. */
    private boolean isServiceRunning(String serviceClassName){
        // Compares only class names among the running services; a null or empty name gives false
        // without querying.
        if (serviceClassName != null) {
            if (!"".equals(serviceClassName)) {
                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo runningServiceInfo :
                        activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "org.velreria.app08.Audio44645.PlaylistManager.action.LOAD", null,
                this, Audio44645_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44645_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the track current, hands the whole playlist to the service and sends it a play intent
     * for that index. A missing adapter or item, or no service, does nothing beyond moving the
     * current track.
     */
    private void playTrack(int position) {
        if (mPlaylist != null)
            mPlaylist.setCurrentTrack(position);

        AudioItem audioItem = null;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
        }
        else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);

            mService.setUseAudioCache(isInPodcastMode());

            Intent i = new Intent(mService.getPlayAction(), null,
                    this, mService.getClass());
            i.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);
            // Podcast items resume from the offset the cache recorded; a negative value means none
            // is stored.
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seek = mAudioCacheService.getSeek(audioItem.getFile());
                if (seek >= 0)
                    i.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
            }
            startService(i);

            // Clearing mTitle makes attachSeekBar treat the title as not yet shown, so it takes
            // the service's now-playing text for the new track.
            mTitle = null;

            // Not yet bound: binding with the same intent delivers mService later and
            // onServiceConnected attaches the bar. Already bound: attach now.
            if (!mBound) {
                mBinding = true;
                bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * The field lets onStop cancel the task while it runs.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * The null check makes registration idempotent; the matching unregister clears the field so
     * the next onStart registers afresh.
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
     * Covers every action that AudioServiceReceiver handles; it is registered in onStart and
     * unregistered in onStop, so the controls only update while visible.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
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
     * Registered in onStart, so a playlist load started in onCreate reports back to this receiver.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Registered alongside the others in onStart and dropped in onStop.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    /**
     * Stores the pending request, then follows one of three paths: permission already granted runs
     * setAsRingtone at once; a rationale shows an explanation whose OK button asks; otherwise the
     * system is asked directly. The request type is the request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestWriteExternalStoragePermission(final int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;

        // Check whether we have permission to write to external storage
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The type comes from the field, since the listener runs
                                        // later and the field still holds the pending request.
                                        ActivityCompat.requestPermissions(Audio44645.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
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
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Permission already granted: the stored type picks the ringtone kind and the pending
            // pair is cleared afterwards.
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
     * Saves the first fully visible row, or 0 when none is fully visible, together with the player
     * state and current track, in this activity's own preferences; commit writes synchronously
     * before returning.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition reports -1 when no row is completely on
            // screen, for example with an empty list.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Parks mPlaylist in the manager's static slot before starting the save so the service can
     * pick it up; the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44645.PlaylistManager.action.SAVE",
                null, this, Audio44645_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44645_playlist.json");
        Audio44645_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * commit writes synchronously, so the mode is on disk before the method returns.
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
     * Checks that storage is writeable, a playlist exists, the position is valid, the track isn't
     * a live stream and, for TYPE_RINGTONE, that the device is a phone; only then is
     * SetRingtoneService started with the item, its folder and the type.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        boolean canWriteToStorage = isExternalStorageWriteable();
        if (canWriteToStorage) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    // Only a phone can change the default ringtone
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the row saved by saveListPositionToPrefs; 0 when nothing was saved.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Sets the colors for the media controls
    private void setMediaControlColors(int textColor) {
        // A color of -1 means: use the primary text color of the toolbar theme
        if (textColor == -1) {
            // If the theme attribute doesn't resolve, mediaControlsColor keeps its previous value.
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColorPrimary(themedContext);
                mediaControlsColor = textColor;
            }
        }
        else {
            mediaControlsColor = textColor;
        }

        // The disabled colour starts equal to the enabled one and becomes the theme's disabled
        // variant when a toolbar theme exists; shuffle and repeat start with it until
        // initializeIndicators repaints them.
        mediaControlsColorDisabled = mediaControlsColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(themedContext, mediaControlsColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(mediaControlsColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(mediaControlsColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(mediaControlsColor);
    }

    // Sets the background color of the media controls views
    private void setMediaControlsBackgroundColor(int bodyColor) {
        // -1 means no body colour was supplied, so the current background stays.
        if (bodyColor != -1) {
            mediaControlsBackgroundColor = bodyColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(mediaControlsBackgroundColor);
        }
    }

    /**
     * Music mode applies the mode to both this playlist and the service's; on SHUFFLE the service
     * copies this list's shuffled order so both agree on the sequence, shuffling its own only if
     * the copy fails.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            Playlist servicePlaylist = mService != null ? mService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean copiedSequence = false;
                    if (mPlaylist != null) {
                        copiedSequence = servicePlaylist.copySequence(mPlaylist);
                    }
                    if (!copiedSequence) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);

            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        }
        else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }
            Playlist servicePlaylist = mService != null ? mService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }
            savePlaylistModeToPrefs(playlistMode);
            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        }
    }

    /**
     * OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in the enabled colour,
     * ALL_TRACKS the plain icon in the enabled colour.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);                    
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to service, playlist, indicator and preferences; the menu items pass null,
     * so only the repeat button shows a toast.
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
     * SHUFFLE only changes the tint and keeps whatever image is set; SEQUENTIAL and unknown modes
     * reset the image and dim it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the text even when no title view exists, so it can be saved and compared later.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    /**
     * The view is looked up lazily because onStop doesn't clear it but the layout may lack it.
     */
    private void setTimeCurrent(String current) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(current);
        }
    }

    private void setTimeTotal(String total) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(total);
        }
    }

    /**
     * A null result or the emptyItem() instance, compared by reference, leaves only the item's
     * title. Otherwise the song title is appended after a blank line, so "Radio" and "Tune" give
     * "Radio", two line separators and "Tune", and the stream statistics fill the extra row.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        if (sevenData == null ||
            sevenData == SevenData.emptyItem()) {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }
        else {
            String separator = System.getProperty("line.separator");
            String title = audioItem.getTitle();
            if (sevenData.getSongTitle().length() > 0) {
                title = title + separator + separator + sevenData.getSongTitle();
            }
            mTrackInfoTitle = title;

            // Stream statistics reported by the Shoutcast 7.html page
            mTrackInfoShoutcast =
                    getString(sevenData.getStreamStatus() != 0 ? 
                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, 
                        sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) +
                    separator +
                    getString(R.string.metadata_peak_listeners, 
                        sevenData.getPeakListeners()) +
                    separator +
                    getString(R.string.metadata_max_listeners, 
                        sevenData.getMaxListeners()) +
                    separator +
                    getString(R.string.metadata_bitrate,
                        sevenData.getBitrate());
        }

        // Streams carry no tags, so these rows are always blanked and hidden.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * The same listener serves OK and Cancel and receives which; the cancel listener covers
     * back-press and outside touches.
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

    /**
     * Clears the task fields at once, then posts the dialog work through mHandler so it runs on
     * the handler's thread after the callback returns.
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
                    // Track Info for Analytics
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html",
                            null);
                }
            });
        }
    }

    /**
     * onCreateOptionsMenu calls this again once mRefresh exists, honouring the deferred request.
     */
    private void startProgress() {
        // If the Refresh action hasn't been made yet,
        // the progress is started as soon as it has been
        boolean show = mRefresh == null;
        mStartProgressWhenActionReady = show;
        if (!show) {
            MenuItemCompat.expandActionView(mRefresh);
        }
    }

    private void startTimeBlink() {
        if (mBlinker != null)
            mBlinker.start();
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to stay silent.
     */
    private void statusToast(String message) {
        if (message != null && message.length() > 0) {
            // Display the message as a Toast
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Also clears any deferred request so a rebuilt menu won't restart the spinner.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Used on Stopped: the bar and counter return to zero but stay enabled, unlike the reset in
     * attachSeekBar.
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
     * Forces the counter visible, since the blinker may have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aligns a newly loaded playlist with the service's. When the two differ beyond player state
     * but share IDs, the current track comes from the service: its playlist's index if that still
     * holds the service's current file, else the service's item found in the new list, first as an
     * item and then by file. Service track "b.mp3" at index 3, moved to 5 after expansion, gives
     * 5.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (servicePlaylist.hasSameIds(playlist)) {
                        // First try the current track of the service's Playlist
                        int position = servicePlaylist.getCurrentTrack();
                        if (position == -1 ||
                                !AudioItem.haveSameFile(servicePlaylist.getItem(position),
                                        mService.getCurrentItem())) {
                            // If that didn't work, try to find the service's current item
                            // in the given Playlist
                            AudioItem audioItem = mService.getCurrentItem();
                            if (audioItem != null) {
                                position = playlist.find(audioItem);
                                if (position == -1) {
                                    // Fall back to matching by file
                                    position = playlist.findByFile(audioItem.getFile());
                                }
                            }
                            else {
                                position = -1;
                            }
                        }

                        // An invalid or -1 position leaves the new playlist's current track as
                        // loaded.
                        if (playlist.isValidTrack(position)) {
                            playlist.setCurrentTrack(position);
                        }
                    }
                    else {
                        // Different IDs mean the service plays another list, which is left
                        // untouched.
                        return;
                    }
                }
                // The new list takes the service's player state so rows show the same playing
                // status.
                playlist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Clearing the service reference stops other methods from using the cache after the unbind.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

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
     * Pause is shown only when playing this playlist; a service on another list shows play, and
     * onClick then hands this list to the service.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean show = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (show) {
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
            if (show) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the seek bar and the current time once a second while playing
    private Runnable onEverySecond = new Runnable() {
        // The seek-bar branch returns early, so the radio branch runs only when there is no seek
        // bar. Each run reposts itself a second later only while the service plays, so pausing or
        // stopping ends the loop.
        public void run() {
            if (mService == null)
                return;

            int msecs;
            if (mSeekBar != null) {
                msecs = mService.getCurrentPosition();

                if (msecs != -1) {
                    mSeekBar.setProgress(msecs);
                    String time = formatCounterString(msecs);
                    setTimeCurrent(time);
                }
                else {
                    // -1 is passed to the bar, which clamps it to its minimum.
                    mSeekBar.setProgress(msecs);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }

                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(onEverySecond, 1000);
                }

                return;
            }

            if (isInRadioMode()) {
                msecs = mService.getCurrentPosition();

                if (msecs != -1) {
                    String time = formatCounterString(msecs);
                    setTimeCurrent(time);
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

    /**
     * Podcast mode builds download, stream and playback items from the cache status; other modes
     * offer the enabled ringtone-type items and share. Every item carries the row position as its
     * item ID, and invalid positions get no menu.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    // Track info is offered in audio mode whenever the row has an item.
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // Only on-demand remote files that aren't cached get download and stream
                    // items; cached or local files take the else branch.
                    if (audioItem != null &&
                            audioItem.isStreaming() &&
                            !audioItem.isShoutcast() &&
                            !mAudioCacheService.isCached(audioItem.getFile())) {
                        if (mDownloadEnabled) {
                            if (canDownload(audioItem.getFile())) {
                                // Don't offer the chance to download and play
                                // if we're already streaming the file chosen
                                CacheItem.Status status =
                                        mAudioCacheService.getStatus(audioItem.getFile());
                                // An item already streaming isn't offered download-and-play, only
                                // plain download.
                                if (status != CacheItem.Status.STREAMING) {
                                    menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                            position, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, position, 0,
                                    R.string.audio_context_menu_stream);
                        }

                        // Whether this is the service's current track
                        boolean isCurrentTrack = mService != null &&
                                mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position);

                        // Pause needs the row to be the service's current track and the service to
                        // be playing.
                        if (isCurrentTrack && mService.isPlaying()) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        // Stop and rewind apply to the current track; rewinding any other row
                        // instead resets the offset the cache saved for it.
                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        boolean isCurrentTrack = mService != null &&
                                mPlaylist.hasSameIds(mService.getPlaylist()) &&
                                mPlaylist.isCurrentTrack(position);

                        AudioService.State state = mPlaylist.getPlayerState();
                        // Play is offered unless this row is the one already playing.
                        if (!isCurrentTrack || state != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, position, 0,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrack) {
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
                        }
                        else {
                            if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is added regardless of the cache service being bound.
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
            else {
                // Ringtone additionally requires a phone radio, as setAsRingtone also checks.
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
        return getString(R.string.Audio44645_activity_title);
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
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void itemClicked(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        // Podcast mode opens this class for the tapped item, passing the launch to AdManager as an
        // ActivityLauncher; other modes play the track directly.
        if (isInPodcastMode()) {
            // Show the corresponding detail activity for the selected item
            final Intent intent = new Intent(this, Audio44645.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The playlist travels through the manager's static slot rather than the intent.
            Audio44645_PlaylistManager.setPlaylist(mPlaylist);

            final Context context = this;
            AdManager.showInterstitialAndRun(this,
                    new ActivityLauncher(context, intent));
        }
        else {
            playTrack(position);

            // Firebase Analytics: Play
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(),
                    "action", "Play");

            // Google Analytics: Play
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44645", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                // Returning from the write-settings screen resumes the storage step only if
                // writing is now allowed and a request is pending; otherwise the pending pair is
                // dropped.
                if (canModifySystemSettings()) {
                    if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                        requestWriteExternalStoragePermission(mPermissionRequestType,
                                mPermissionRequestPosition);
                    }
                }
                else {
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
                break;

            default:
                break;
        }
        // Every request code, including this one, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the whole playlist back to the service so it plays this list even if
                // it held another; the index is the current track, or 0 without a playlist.
                case R.id.play:
                    if (mService != null) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        Intent i = new Intent(mService.getPlayAction(), null,
                                this, mService.getClass());
                        int track = mPlaylist != null ? mPlaylist.getCurrentTrack() : 0;
                        i.putExtra("org.velreria.app08.extra.TRACK_INDEX", track);
                        i.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                        startService(i);

                        // Firebase Analytics: Play
                        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                "activity_name", getActivityTitleForAnalytics(),
                                "action", "Play");

                        // Google Analytics: Play
                        AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44645", null);
                    }
                    break;

                case R.id.pause:
                    if (mService != null) {
                        Intent i = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (mService != null) {
                        Intent i = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this list, prev rewinds it; otherwise only the local
                    // current track moves and the rows redraw, without starting playback.
                    if (isSamePlaylist()) {
                        Intent i = new Intent(mService.getRewindAction(), null,
                                this, mService.getClass());
                        startService(i);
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
                    break;

                case R.id.next:
                    // Mirrors prev: skip on the service's list, or a manual advance of the local
                    // current track otherwise.
                    if (isSamePlaylist()) {
                        Intent i = new Intent(mService.getSkipAction(), null,
                                this, mService.getClass());
                        startService(i);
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
                    break;

                case R.id.indicator_shuffle:
                    Playlist.PlaylistMode newPlaylistMode;
                    String message;

                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always
                    // lands on one of the two.
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        newPlaylistMode = Playlist.PlaylistMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        newPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaylistMode(newPlaylistMode, message);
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
        boolean handled = false;

        // The row position travels as the item ID; items with ID -1 aren't from this menu and go
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean isCurrentTrack = false;

        switch (item.getGroupId()) {
            case ID_CONTEXT_MENU_RINGTONE:
                if (bContextRingtoneEnabled) {
                    // Write-settings access is checked first, then storage permission; the chain
                    // ends in setAsRingtone with the stored position.
                    if (canModifySystemSettings()) {
                        // Ask for permission to write to external storage if needed
                        requestWriteExternalStoragePermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                    else {
                        // Ask for permission to write to system settings first
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        // Ask for permission to write to external storage if needed
                        requestWriteExternalStoragePermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                    else {
                        // Ask for permission to write to system settings first
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (bContextAlarmSoundEnabled) {
                    if (canModifySystemSettings()) {
                        // Ask for permission to write to external storage if needed
                        requestWriteExternalStoragePermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                    else {
                        // Ask for permission to write to system settings first
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                handled = true;
                break;

            case  ID_CONTEXT_MENU_SHARE:
                if (bContextShareEnabled) {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_STOP_PLAYBACK:
                break;

            case ID_CONTEXT_MENU_TRACK_INFO:
                // Shows the progress dialog only; its onPrepareDialog starts the fetch through
                // getTrackInfo using mGettingTrackInfo.
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.getTrackType().isShoutcast();
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isStreaming() &&
                            !audioItem.getTrackType().isShoutcast()) {
                        // Only on-demand remote files qualify; the PendingIntent lets the cache
                        // service start playback of this row once the download completes.
                        int requestCode = RequestCode.getNext();
                        PendingIntent autoPlayIntent = getPendingLoadAndPlayIntent(this,
                                mPlaylist, mPlayerType,
                                position, audioItem.getTitle(), requestCode, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise an intent starts
                            // the service with the same request.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
                                        false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            // Firebase Analytics: Play
                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                                    "activity_name", getActivityTitleForAnalytics(),
                                    "action", "Play");

                            // Google Analytics: Play
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44645", null);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isStreaming() &&
                            !audioItem.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                        }
                        else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getFile());
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                // Stream and play share one path: playTrack decides how the service reaches the
                // file.
                playTrack(position);

                // Firebase Analytics: Play
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play");

                // Google Analytics: Play
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44645", null);
                handled = true;
                break;

            case ID_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when this row is the service's current track on this
                // same list.
                if (mService != null && mPlaylist != null &&
                        mPlaylist.hasSameIds(mService.getPlaylist())) {
                    isCurrentTrack = mPlaylist.isCurrentTrack(position);
                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null &&
                        mPlaylist.hasSameIds(mService.getPlaylist())) {
                    isCurrentTrack = mPlaylist.isCurrentTrack(position);
                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean update = false;
                    isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist()) &&
                            mPlaylist.isCurrentTrack(position);
                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        // Rewinding the current track seeks the player to 0 and resets the cached
                        // offset so a later resume starts from the beginning.
                        mService.seekTo(0);
                        // Update the seek position of the current track
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        }
                        update = true;
                    }
                    else if (mAudioCacheService != null) {
                        // Reset the saved position of a track that isn't playing
                        mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        update = true;
                    }
                    // Rows are redrawn only when an offset was reset, so the shown position
                    // updates.
                    if (update) {
                        // Refresh the list to show the reset position
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        }
                        else {
                            Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                break;
        }
        // Unmatched groups, including ID_CONTEXT_MENU_STOP_PLAYBACK, go to the superclass.
        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any receiver registration, which first happens in onStart.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Setup toolbar label to the proper activity name
        setToolbarTitle(R.string.Audio44645_activity_title);

        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's contents don't change the RecyclerView's own size, so item changes avoid a
        // full relayout.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    org.velreria.app08.R.array.activity_000_classes);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog state and flags; the dialogs themselves are recreated by the
        // managed-dialog mechanism, whose onPrepareDialog reads these fields.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was in flight, which also forces a fresh playlist load
            // below.
            if (mGettingTrackInfo != null) gettingTrackInfo = true;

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

        // Autoplay of the first track is off on creation; only mAutoPlayTrack from the launch
        // intent can start playback.
        mAutoplayFirstTrack = false;

        // If the manager is already loading or expanding, for example after rotation, no new
        // request is made; its broadcast delivers the playlist.
        boolean isListLoadingOrExpanding = Audio44645_PlaylistManager.isLoadingOrExpanding(this);

        if (!isListLoadingOrExpanding) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44645_track_types, R.array.Audio44645_track_files);
            if (mPlaylistIsExpandable) {
                // Faking out the Refresh action so that it will start
                // the progress spinner as soon as it has been made
                mNeedRefreshAction = true;
                // With a track-info dialog involved, max age 0 is passed instead of the one-day
                // limit.
                long maxAge = (mShowingTrackInfo || gettingTrackInfo) ?
                        0L : MAX_AGE_MILLISECS;
                loadPlaylist(maxAge);
            }
            else {
                // Plain playlists are built directly from the resource arrays and shown at once.
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44645/playlist_360840_57219_44645")
                        .setItems(this,
                                R.array.Audio44645_track_files,
                                R.array.Audio44645_track_titles,
                                R.array.Audio44645_track_descriptions,
                                R.array.Audio44645_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        }
        else {
            // A fresh start recomputes the flags; on recreation the restored values already hold.
            if (savedInstanceState == null) {
                // Faking out the Refresh action so that it will start
                // the progress spinner as soon as it has been made
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                        R.array.Audio44645_track_types, R.array.Audio44645_track_files);
            }

            if (Audio44645_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert the ad banner
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's primary text colour until onToolbarSwatchReady supplies
        // palette colours.
        setMediaControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in the field for onPrepareDialog and
                // onSaveInstanceState.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog so it is built afresh
                        // next time; with no task running the cancel does nothing here.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        int menuId;

        // Each mode inflates its own options menu; with music mode on, the audio list menu is
        // used.
        if (isInMusicMode()) {
            menuId = R.menu.audio_list_options_menu;
        }
        else if (isInRadioMode()) {
            menuId = R.menu.radio_list_options_menu;
        }
        else if (isInPodcastMode()) {
            menuId = R.menu.podcast_list_options_menu;
        }
        else {
            // soundboard
            menuId = R.menu.soundboard_list_options_menu;
        }

        inflater.inflate(menuId, menu);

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

        // The refresh item survives only when needed; a spinner requested earlier starts now that
        // the item exists.
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            // Show the progress in place of the Refresh item
            // if it was requested before the item existed
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    // Called when the ads we've requested are ready
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding fetch so its callback can't show a dialog on a destroyed
        // activity.
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        // Cases set handled and may set an intent, which is started after the switch; the shuffle
        // items leave handled false, so after applying the mode the item also goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean showingCurrentTrack = false;

                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    // Podcast mode only: opens this class for the service's current track when the
                    // service plays this list.
                    if (hasSamePlaylist && currentTrack != -1) {
                        // Show the detail activity for the current track
                        showingCurrentTrack = true;
                        intent = new Intent(Audio44645.this, Audio44645.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44645_PlaylistManager.setPlaylist(mPlaylist);
                    }
                }

                if (!showingCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.preferences:    // List preferences
                handled = true;

                // Outside podcast mode the preferences item isn't handled here and falls through
                // to the superclass.
                if (isInPodcastMode()) {
                    intent = new Intent(Audio44645.this, PodcastPreferences.class);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The position is saved first so the list returns to the same row after expansion.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                handled = true;
                // Firebase Analytics: Refresh (list)
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh");
                // Google Analytics: Refresh List (button)
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh",
                        "Audio44645", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                break;

            case R.id.share:
                intent = createShareIntent();

                handled = true;
                break;

            case R.id.repeat_mode_off:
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

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (mService != null) {
                    Intent i = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position through rotation, backgrounding and process death.
        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation: the info dialog is
     * filled from the fields and rows with empty values are hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView textView = null;

                textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string rather
                    // than an empty line.
                    String title = 
                            mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                    mTrackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted because the ScrollView has no content height before layout,
                            // so an immediate scrollTo would be ignored.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch, so a dialog restored after
            // recreation refetches the item saved in the Bundle.
            getTrackInfo(mGettingTrackInfo);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem parentItem = null;

            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    // Any mode other than SEQUENTIAL checks the shuffle-on item.
                    boolean shuffle = getPlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL;
                    parentItem = subMenu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                    if (parentItem != null) {
                        parentItem.setChecked(true);
                    }
                }
            }

            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    int id;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    parentItem = subMenu.findItem(id);
                    if (parentItem != null) {
                        parentItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInSoundBoardMode()) {
            MenuItem parentItem = null;

            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    int id;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The soundboard menu has only single and off, so ALL_TRACKS shows as off.
                    switch (repeatMode) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;

                        case OFF:
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    parentItem = subMenu.findItem(id);
                    if (parentItem != null) {
                        parentItem.setChecked(true);
                    }
                }
            }
        }
        else if (isInPodcastMode()) {
            MenuItem item = menu.findItem(R.id.goto_current_track);
            if (item != null) {
                boolean enableMenuItem = false;

                // Go-to-current-track is visible only when the service plays this list and a track
                // is current.
                if (mPlaylist != null && mService != null) {
                    boolean hasSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (hasSamePlaylist && currentTrack != -1) {
                        enableMenuItem = true;
                    }
                }
                item.setVisible(enableMenuItem);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write to external storage permission was granted
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write to external storage permission was granted
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write to external storage permission was granted
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the result, so a denied request isn't retried
        // later.
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expanded list is expanded again, and a saved one is reloaded with the one-day max
        // age.
        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44645_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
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
        // Marks the coming recreation as a configuration change before the superclass builds the
        // retained object.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The scroll offset is read from the live view, since the field holds only the value from
        // the last restore.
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

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so preference changes made elsewhere take effect.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding comes before the receivers; attachSeekBar runs with whatever service reference
        // is held and again once onServiceConnected fires.
        bindToAudioService();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();

        attachSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (mPlaylistIsExpandable) {
            if (!Audio44645_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }

        // Unbinding while the service plays doesn't stop it when a play intent started it.
        unbindFromAudioService();
        stopTimeBlink();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        // Cleared so the next onStart looks up the views again.
        mTitle = null;
        mSeekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Connection to the AudioService; synchronizes the playlist
    // and the media controls once bound
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast directly to LocalBinder, which works because the service runs in
            // this process.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            // The seek bar is attached before reconciling playlists, so it reflects the service's
            // current list immediately.
            attachSeekBar();

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // Start up the blinker when the service
            // is paused on the same playlist
            if (mService != null && isSamePlaylist()) {
                // A service paused on this playlist resumes the blinking counter.
                if (mService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                // Use the service's playlist if it has the same one
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = mPlaylist.hasSamePlaylistId(servicePlaylist);
                    if (samePlaylist) {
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
                }
                else {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                }

                // Update audio cache to show accurate track download-related status
                if (isInPodcastMode()) {
                    // Podcast rows show download status, which is reconciled with the cache once
                    // the service is known.
                    refreshAudioCache();
                }

                if (mAutoPlayTrack >= 0) {
                    // Playback left running by the user is never replaced; the launch extra is
                    // consumed either way.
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

            // Indicators are painted last, after the playlist may have been swapped for the
            // service's.
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mService keeps its reference until onDestroy.
            mBound = false;
        }
    };

    // Receives AudioCacheService broadcasts and updates the list accordingly
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only in podcast mode, so broadcasts arriving in other modes are ignored.
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Repaint the list view to show the status change
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    // Extract the filename from the Intent
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 &&
                            mPlaylist != null) {
                        mPlaylist.findByFile(filename);
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    // Extract the filename from the Intent
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    // A deletion is announced only when the file belongs to this playlist.
                    if (filename != null && filename.length() > 0 &&
                            mPlaylist != null && mPlaylist.findByFile(filename) != -1) {
                        Toast.makeText(Audio44645.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    // The AudioCacheService has loaded the default cache file
                    // or this list's alternate cache file
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    if (filename != null) {
                        // Either cache file name counts, since the old one is merged into the
                        // current one on connection.
                        if (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME)) {
                            refreshAudioCache();

                            // Update the current view to show the correct download status
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // Nothing to do
                }
                else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Audio44645.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Connection to the AudioCacheService, which downloads and caches
    // streaming audio files
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The cache is pointed at the current map file and the old file is merged before
            // anything reads cache status.
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;

            // Set the file we're using for saving AudioCache state data
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);

            // Merge and delete the old cache file if and when it's there
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                // Let the service use the cache when it's playing this playlist
                if (mService != null) {
                    // The service may use the cache only while it plays this playlist.
                    boolean samePlaylist = mPlaylist != null;
                    if (samePlaylist) {
                        samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    }
                    if (samePlaylist) {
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
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache reference so rows stop querying a disconnected service.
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
     * Reconciles cache records with files on disk and with the service's playback state, off the
     * main thread; returns true when any row's displayed status changed so onPostExecute redraws
     * the list.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean refreshListingNow = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                boolean isExternalReadable = FileUtils.isExternalStorageReadable();
                boolean isExternalWriteable = FileUtils.isExternalStorageWriteable();

                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // With another playlist playing, the empty item matches no row, so no track
                    // counts as current.
                    AudioItem item = samePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();

                    int trackCount = mPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each row so onStop's cancel ends the loop promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.getFile();

                            boolean isCurrentTrack = audioItem.hasSameFileAs(item);

                            if (mAudioCacheService.containsKey(filename)) {
                                CacheItem cacheItem = mAudioCacheService.get(filename);
                                // A cached file missing from storage, or unreadable storage, marks
                                // the row uncached.
                                if (cacheItem.isCached()) {
                                    boolean exists = isExternalReadable && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(filename, false);
                                        refreshListingNow = true;
                                    }
                                }
                                else {
                                    // A download reported complete becomes cached if its file
                                    // exists; otherwise the status falls back to NONE so the row
                                    // can be downloaded again.
                                    if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = isExternalReadable && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(filename, true);
                                        }
                                        else {
                                            mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                        }
                                        refreshListingNow = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // Queued downloads are restarted only when storage is writeable
                                // and the item is an on-demand remote file.
                                if (isExternalWriteable && status == CacheItem.Status.QUEUED) {
                                    // Restart a queued download
                                    if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(
                                                audioItem.getFile(), false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING ||
                                         status == CacheItem.Status.STREAMING ) {
                                    // Marked as playing, but not the service's current track
                                    if (!samePlaylist || !isCurrentTrack) {
                                        // A row marked playing or streaming that isn't the
                                        // service's current track is demoted to STOPPED.
                                        mAudioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                        refreshListingNow = true;
                                    }
                                }
                            }

                            // Reflect the service's state on the current track
                            if (samePlaylist && isCurrentTrack) {
                                // The current track shows STREAMING or PLAYING by data source, or
                                // PAUSED; a stopped service leaves its status unchanged.
                                if (mService.isPlaying()) {
                                    if (mService.isRemoteDataSource()) {
                                        mAudioCacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        mAudioCacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                    }
                                    refreshListingNow = true;
                                }
                                else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(filename, CacheItem.Status.PAUSED);
                                    refreshListingNow = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run; playback statuses are left as
                    // recorded.
                    int trackCount = mPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.getFile();

                            if (mAudioCacheService.containsKey(filename)) {
                                CacheItem cacheItem = mAudioCacheService.get(filename);
                                if (cacheItem.isCached()) {
                                    boolean exists = isExternalReadable && cacheFileExists(cacheItem.getCacheFile());
                                    if (!exists) {
                                        mAudioCacheService.setIsCached(filename, false);
                                        refreshListingNow = true;
                                    }
                                }
                                else {
                                    if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = isExternalReadable && cacheFileExists(cacheItem.getCacheFile());
                                        if (exists) {
                                            mAudioCacheService.setIsCached(filename, true);
                                        }
                                        else {
                                            mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                        }
                                        refreshListingNow = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshListingNow);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean refreshListing) {
            // A cancelled task never touches the list, which may belong to a stopped activity.
            if (!isCancelled()) {
                if (refreshListing && mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Listens for the Audio service
    // and updates the seek bar and track info fields accordingly
    private AudioServiceReceiver mAudioServiceReceiver;
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the service is playing a different playlist than the one
            // displayed here, its broadcasts don't concern us
            if (!isSamePlaylist()) {
                return;
            }

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause at once and zeroes the counter, so the controls react
                    // before audio starts.
                    case Preparing:
                        if (mService != null) {
                            setStatusText(mService.getNowPlayingText());
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                        break;

                    case Playing:
                        // With music mode on, Playing re-attaches the seek bar, which also
                        // restarts the once-a-second loop.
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
                        // Pausing freezes the counter and makes it blink.
                        startTimeBlink();
                        break;

                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // Clear the status text unless it shows "no track"
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    default:
                        break;
                }

                // Repaint the list view to show the new state
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position extra is in milliseconds, like the seek bar, so 65000 shows as
                    // 1:05.
                    int seekTo = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekTo);
                    String time = formatCounterString(seekTo);
                    setTimeCurrent(time);
                }
                else if (isInRadioMode()) {
                    int seconds = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    String time = formatCounterString(seconds);
                    setTimeCurrent(time);
                }
            }
            else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlaying = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while stopped, a cleared title stays empty
                    // rather than showing stale text.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    // Keep the status cleared while playback is stopped
                    else if (mService != null && mService.getState() == AudioService.State.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setStatusText(nowPlaying);
                }
            }
            else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                // Errors replace the title line rather than appearing as a toast.
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    // Receives SetRingtoneService results; no action is taken on them
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

    private SetRingtoneReceiver mSetRingtoneReceiver;

    // Receives the results of loading, expanding and saving the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced: sync when the service has no playlist or
                // shares IDs with the old list.
                boolean synchronizeWithService = mService != null && (mService.getPlaylist() == null ||
                    mService.getPlaylist().hasSameIds(mPlaylist));

                // Keep the current repeat and playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the replacement because their fallbacks consult
                // mPlaylist.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio44645_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();

                    // A freshly loaded playlist is saved again.
                    savePlaylist();

                    if (synchronizeWithService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    // Start up the blinker when the service is paused on the same playlist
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

            else if ("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the items are expanded from their remote sources
                // instead.
                expandRemotePlaylistItems();
            }

            else if ("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }

            else if ("org.velreria.app08.Audio44645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronizeWithService = mService != null && (mService.getPlaylist() == null ||
                    mService.getPlaylist().hasSameIds(mPlaylist));

                // Keep the current repeat and playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio44645_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();

                    if (synchronizeWithService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopProgress();
            }

            else if ("org.velreria.app08.Audio44645.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the spinner; save and load errors are ignored
                        // here.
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

    private PlaylistManagerReceiver mPlaylistManagerReceiver;
}
