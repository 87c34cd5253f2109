/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * seek bar, time counters, play/pause buttons and the shuffle and repeat indicators in step with
 * the service. The track list is built directly from resource arrays, or, when those arrays hold
 * expandable items, it is loaded and expanded by Audio44487_PlaylistManager, whose results come
 * back as local broadcasts that replace mPlaylist. onStart binds the service and registers the
 * broadcast receivers, and onStop saves the playlist when needed, unbinds and unregisters them.
 * Playback state reaches the screen in three ways: ServiceConnection callbacks, state and position
 * broadcasts, and a runnable that repeats once a second while playing. Long-pressing a row opens a
 * context menu for play, share and track info, plus cache downloads or set-as-ringtone actions
 * depending on the mode flags.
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
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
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
 * The activity implements the click and context-menu listener interfaces of both adapters. That is
 * why initializeList passes the same instance three times to whichever adapter it builds, and
 * isInPodcastMode decides which adapter type the RecyclerView holds. Code that casts getAdapter()
 * must use the same mode test, or the cast fails.
 */
public class Audio44487 extends AndromoActivity
	implements OnClickListener,
	           AudioAdapter.ItemClickListener,
	           AudioAdapter.CreateContextMenuListener,
	           PodcastAdapter.ItemClickListener,
	           PodcastAdapter.CreateContextMenuListener {

	private static final String TAG = "AudioActivity";
    /**
     * Name of the shared-preferences file that the no-argument getPreferences() picks when
     * isInAudioMode is true. The REPEAT_MODE and PLAYLIST_MODE entries live in this file.
     */
    public static final String AUDIO_PREFS_NAME =
            "org.velreria.app08.AudioActivity";

    /**
     * Preferences file that getPreferences() uses instead of the audio one when isInAudioMode
     * returns false.
     */
    public static final String SOUNDBOARD_PREFS_NAME =
            "org.velreria.app08.SoundBoardActivity";
    /**
     * Preference keys whose values are written with Enum.name() and read back with valueOf.
     * Renaming a Playlist.RepeatMode or Playlist.PlaylistMode constant therefore makes a
     * previously stored value throw IllegalArgumentException when it is read.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Category passed to the analytics helpers. Lower-cased, it is also the base of the event
     * name: "Audio" becomes "audio_event" in getFirebaseActivityTypeEventName.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Index of this class in the activity_000_classes array. onCreate computes it while it is
     * still -1, and the share helpers use it to look up the activity title for their fallback
     * text.
     */
    int mActivityIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" style name.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences at the beginning of each onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms, one day. It is sent as the MAX_AGE_MILLISECS extra of the
	 * playlist LOAD request on a normal create and on restart. onCreate sends 0 instead while
	 * track info is showing or being restored.
	 */
	static final long MAX_AGE_MILLISECS = 24 * DateUtils.HOUR_IN_MILLIS;
    /**
     * Player type 0 is sent to the service with play requests and with each playlist hand-off.
     * Because it is a static final constant, nothing can change it at run time.
     */
    private static final int mPlayerType = 0;

    /**
     * A Handler built without a Looper argument attaches to the thread creating the activity,
     * which is the main thread. Runnables posted here by the track-info callbacks therefore run
     * where dialogs and toasts may be touched.
     */
    private final Handler mHandler = new Handler();

    /**
     * Current cache map file. Each time the cache service connects, or the binding is reused, the
     * service is told to use this file and to merge in the older file named below and delete it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44487_cache.dat";

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private TextView mTitle;
    /**
     * Last text given to setStatusText. It is kept even when the title view is missing, so it can
     * be compared against the no_track placeholder and saved in onSaveInstanceState.
     */
    private String mStatusText;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * Obtained in onCreate. Every register and unregister helper goes through it, so none of them
     * may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Switches for context-menu entries: ringtone, notification and alarm are off, and share is
     * on. onContextItemSelected checks the same flag again before acting, so turning a flag off
     * also disables an entry that is already built.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Static: shared by all instances and read by createContextMenu before it offers download
     * entries.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * The activity's own playlist. On connect it is replaced by the service's copy when their
     * playlist ids match, and it is replaced by the playlist manager's result after a load or an
     * expand. Checks for "does the service hold our playlist" go through hasSameIds.
     */
    private Playlist mPlaylist;
    /**
     * True when the track-type and file arrays contain expandable items. In that case the list
     * comes from the playlist manager instead of being built in onCreate, the refresh menu item is
     * kept, onRestart reloads or re-expands the list, and onStop saves it.
     */
    private boolean mPlaylistIsExpandable;
    private AudioService mService;
    private AudioCacheService mAudioCacheService;
    private AudioCache mAudioCache;
    /**
     * Track index read from the AutoPlayTrack intent extra, or -1 when the extra is absent.
     * Whichever of onServiceConnected or initializeList first has both a playlist and a service
     * consumes it and resets it to -1, so the request plays at most once.
     */
    private int mAutoPlayTrack = -1;
    private boolean mAutoplayFirstTrack;

    /**
     * mBinding is set when bindService is requested and mBound when the connection arrives.
     * unbindFromAudioService unbinds when either flag is set, so a bind that is still pending is
     * released too.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    /**
     * Cache-service counterparts of mBound and mBinding, managed by bindToAudioCache, the cache
     * connection and unbindFromAudioCache.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and survives recreation through the saved state.
     */
    private boolean mNeedRefreshAction;
    /**
     * Set by startProgress when the refresh item does not exist yet. onCreateOptionsMenu then
     * starts the progress as soon as it finds mRefresh.
     */
    private boolean mStartProgressWhenActionReady;
    private MenuItem mRefresh;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean mOrientationChanging;

	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. It is kept
	 * apart from codes 1 to 3, which are runtime-permission request codes.
	 */
	private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
	/**
	 * Each code also serves as the value kept in mPermissionRequestType and as the request code
	 * given to requestPermissions. That lets onRequestPermissionsResult switch directly on the
	 * request type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Context-menu group ids. createContextMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected reads getGroupId for the action and
     * getItemId for the position.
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
    /**
     * Managed dialog ids for showDialog and removeDialog. Preparing DIALOG_GETTING_TRACK_INFO
     * starts the metadata fetch, and a completed fetch removes that dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Contents of the track info dialog. The metadata callbacks or setTrackInfoFromSevenData fill
     * them, and they are saved and restored so a recreated activity can show the dialog again with
     * the same text and scroll position.
     */
    private int mTrackInfoScrollY;
    private boolean mShowingTrackInfo;
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Layout inflated for DIALOG_TRACK_INFO in onCreateDialog. onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * The fetch currently running for the info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and the completion paths clear it.
     */
    private CancellableTask mTrackInfoMetadataTask;
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Item whose info is being fetched. It is parcelled on save so that onCreate can treat a
     * recreated activity as restoring track info.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Last file for which the SevenTask listener reported ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC.
     * While it holds that value, canTry7Html refuses the same file and the dialog opens with empty
     * data instead. It is saved across recreation.
     */
    private volatile String mLastBad7Html;
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Tints for enabled controls and for inactive shuffle and repeat indicators. Both start with
     * the same value, and setMediaControlColors recomputes them from the toolbar theme or from the
     * toolbar swatch.
     */
    private int mediaControlsColor = 0xDEFFFFFF;
    private int mediaControlsColorDisabled = 0xDEFFFFFF;
    private int mediaControlsBackgroundColor;
    /**
     * Visibility the blinker applies on its next run. It flips after each run, so the current-time
     * text alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Shown whenever no position or duration is known, including when the service reports -1.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    private int mOriginalRotation = -1;
    /**
     * The pending set-as-sound request, with -1 meaning none. It survives the round trip through
     * the settings screen and the permission prompt, and each path that completes or abandons the
     * request resets both fields to -1.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * A single Toast reused by statusToast, which replaces its text before each show.
     */
    private Toast mToast = null;

    /**
     * The blink runnable does nothing until mTimeCurrent exists; after that each run applies
     * blinkOn and flips it. startTimeBlink uses it while playback is paused, and stopTimeBlink
     * makes the counter visible again.
     */
    private Blink mBlinker = new Blink(500, new Runnable() {
        public void run() {

            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * First step of set-as-sound when the app may not write system settings. It stores the pending
     * request and offers to open this package's write-settings screen. onActivityResult gets the
     * answer under SYSTEM_SETTINGS_WRITE_REQUEST and continues with the storage permission if
     * access was granted. Cancel, dismissal or any other button clears the pending request.
     */
    private void askToModifySystemSettings(int permissionType, int position) {
        mPermissionRequestType = permissionType;
        mPermissionRequestPosition = position;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showMessageOKCancel attaches this one listener to both buttons, so the
                        // button id in which decides between opening settings and giving up.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
     * Counterpart of attachSeekBar for modes without a seek bar. It exits at once unless
     * isInRadioMode is true, and it updates only the time text and the play/pause buttons. While
     * playing, it posts the once-a-second tick on the time view instead of on the bar.
     */
    private void attachCurrentTime() {
        if (!isInRadioMode()) {
            return;
        }

        // Another playlist playing in the service must not drive these controls, so nothing is
        // updated unless the service holds this playlist.
        if (mService != null && isSamePlaylist()) {
            if (mService.isAlive()) {

                if (mTitle == null) {
                    setStatusText(mService.getNowPlayingText());
                }

                // getCurrentPosition returns -1 when no position is known. The counter then stays
                // at "0:00" instead of formatting -1.
                String timeCurrentString = INITIAL_COUNTER_STRING;

                int currentSeek = mService.getCurrentPosition();

                if (currentSeek != -1) {
                    timeCurrentString = formatCounterString(currentSeek);
                }

                setTimeCurrent(timeCurrentString);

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
     * The seek bar is looked up again on each call because onStop nulls mSeekBar. The bar is then
     * synced with the service when it holds this playlist; otherwise every control is reset to
     * idle. Callers include onStart, the service connection, playTrack once bound, the Playing
     * broadcast and a completed playlist load.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            // For example, while another screen's playlist is playing, isSamePlaylist is false.
            // The bar is disabled, the counters show "0:00" and the title shows no_track.
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);

                if (mService.isAlive()) {
                    // The bar's maximum is the service's duration, so progress values,
                    // getCurrentPosition and seekTo all use the same units.
                    mSeekBar.setMax(mService.getDuration());

                    // The status text is replaced only when there is no title view, no text yet,
                    // or the no_track placeholder. A now-playing text that arrived by broadcast is
                    // not overwritten.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    String timeCurrentString = INITIAL_COUNTER_STRING;

                    int currentSeek = mService.getCurrentPosition();

                    if (currentSeek != -1) {
                        mSeekBar.setProgress(currentSeek);
                        timeCurrentString = formatCounterString(currentSeek);
                    } else {
                        mSeekBar.setProgress(0);
                    }

                    setTimeCurrent(timeCurrentString);

                    String timeTotalString = INITIAL_COUNTER_STRING;
                    int duration = mService.getDuration();

                    if (duration != -1) {
                        timeTotalString = formatCounterString(duration);
                    }

                    setTimeTotal(timeTotalString);

                    // The tick is started only while playing. onEverySecond reposts itself only
                    // while isPlaying stays true, so each chain ends when playback pauses or
                    // stops.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // Only drags by the user are forwarded. Progress set by code, from ticks and
                // POSITION_CHANGED broadcasts, arrives with fromUser false, so it is not seeked
                // back into the service.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (mService != null) {
                                // If the service holds another playlist, the drag moves only the
                                // counter label and never seeks the other playback.
                                if (isSamePlaylist()) {
                                    mService.seekTo(progress);
                                }

                                setTimeCurrent(formatCounterString(progress));
                            }
                        }
                    }
                });

                // mService is known to be non-null here because this branch needs isSamePlaylist,
                // which returns false without a service.
                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);

                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so they no longer reflect a playing state that no longer
                // applies to this playlist.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the cache service and binds to it only once. While a bind is pending, a second call
     * does nothing; once bound, a call repeats the map-file setup that onServiceConnected does.
     * startService is called before bindService, so the service can keep running after this
     * activity unbinds.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            final Intent intent = new Intent("org.velreria.app08.AudioCache.action.START",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);

            startService(intent);

            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE |
                                                       Context.BIND_IMPORTANT);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Binds without starting the service. The service is started by playTrack's startService,
     * which is what lets playback outlive this activity's binding. The PLAYER_TYPE extra travels
     * with the bind intent.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;

            final Intent intent = new Intent("org.velreria.app08.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);

            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Resolves the cache path for a source URI through the cache service and checks that the file
     * is on disk. It returns false without a bound service or for a null or empty string.
     */
    private boolean cacheFileExists(String strFromUri) {
        if (mAudioCacheService == null) {
            return false;
        }

        if (strFromUri == null || strFromUri.length() <= 0) {
            return false;
        }

        final File file =
                new File(mAudioCacheService.getCacheFilePath(strFromUri));

        return file.exists();
    }

    /**
     * A download is allowed unless the item is queued, downloading, already downloaded or playing,
     * and never without a bound cache service. For example, an item in STREAMING may still be
     * downloaded, while canStream refuses it.
     */
    private boolean canDownload(String strFromUri) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(strFromUri);

        return status != CacheItem.Status.QUEUED &&
               status != CacheItem.Status.DOWNLOADING &&
               status != CacheItem.Status.DOWNLOADED &&
               status != CacheItem.Status.PLAYING;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Older releases have no runtime gate for
     * this, so the method reports true there.
     */
    private boolean canModifySystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    /**
     * Streaming is refused while the item already streams, downloads, is downloaded or plays.
     * QUEUED still allows a stream.
     */
    private boolean canStream(String strFromUri) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(strFromUri);

        return status != CacheItem.Status.STREAMING &&
               status != CacheItem.Status.DOWNLOADING &&
               status != CacheItem.Status.DOWNLOADED &&
               status != CacheItem.Status.PLAYING;
    }

    /**
     * A null file is never tried. Otherwise the file is refused only if it equals the last one
     * that failed with a bad or missing result.
     */
    private boolean canTry7Html(String html) {
        return html != null && !html.equals(mLastBad7Html);
    }

    /**
     * Builds the long-press menu for the row at position, putting the action in the group id and
     * the position in the item id. Nothing is added for a missing playlist or an invalid position.
     * In podcast mode the cache and transport entries depend on the item's cache status and on
     * whether the row is the service's current track. In the other modes the set-as-sound entries
     * and share are offered.
     */
    @Override
    public void createContextMenu(final ContextMenu menu,
                                  final View view,
                                  final ContextMenu.ContextMenuInfo menuInfo,
                                  final int position) {

        if (mPlaylist == null || !mPlaylist.isValidTrack(position)) {
            return;
        }

        AudioItem audioItem = mPlaylist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.getTitle());

            // The track info entry is offered only in audio mode, and only when the row has an
            // item.
            if (isInAudioMode())
            {
                menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (isInPodcastMode()) {
            if (mAudioCacheService != null) {
                // This branch covers remote files that are not live streams and not yet cached;
                // the else branch covers cached or local items.
                if (audioItem != null &&
                    audioItem.isStreaming() &&
                    !audioItem.isShoutcast() &&
                    !mAudioCacheService.isCached(audioItem.getFile())) {

                    // Download-and-play is hidden while the item is already streaming, but a plain
                    // download is still offered.
                    if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                        if (mAudioCacheService.getStatus(audioItem.getFile()) !=
                                CacheItem.Status.STREAMING) {
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                     position,
                                     0,
                                     R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(ID_CONTEXT_MENU_DOWNLOAD,
                                 position,
                                 0,
                                 R.string.audio_context_menu_download);
                    }

                    if (isDownloading(audioItem.getFile())) {
                        menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD,
                                 position,
                                 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    if (canStream(audioItem.getFile())) {
                        menu.add(ID_CONTEXT_MENU_STREAM,
                                 position,
                                 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // The row is the service's current track only when the service holds a
                    // playlist with the same ids and that row is current in it.
                    boolean samePlaylist = mService != null &&
                            mPlaylist.hasSameIds(mService.getPlaylist());

                    boolean isCurrentTrack = samePlaylist &&
                            mPlaylist.isCurrentTrack(position);

                    // isCurrentTrack implies a bound service, because samePlaylist is false when
                    // mService is null.
                    if (isCurrentTrack && mService.isPlaying()) {
                        menu.add(ID_CONTEXT_MENU_PAUSE,
                                 position,
                                 0,
                                 R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                        menu.add(ID_CONTEXT_MENU_STOP,
                                 position,
                                 0,
                                 R.string.audio_context_menu_stop);

                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A row that is not the current track is offered rewind when the cache
                        // remembers a resume position greater than 0.
                        if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For cached or local items, playback state is read from
                    // mPlaylist.getPlayerState instead of asking the service.
                    boolean samePlaylist = mService != null &&
                            mPlaylist.hasSameIds(mService.getPlaylist());

                    boolean isCurrentTrack = samePlaylist &&
                            mPlaylist.isCurrentTrack(position);

                    AudioService.State mPlayerState = mPlaylist.getPlayerState();

                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrentTrack || mPlayerState != AudioService.State.Playing) {
                        menu.add(ID_CONTEXT_MENU_PLAY,
                                 position,
                                 0,
                                 R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {

                        if (mPlayerState == AudioService.State.Playing ||
                                mPlayerState == AudioService.State.Preparing) {
                            menu.add(ID_CONTEXT_MENU_PAUSE,
                                     position,
                                     0,
                                     R.string.audio_context_menu_pause);
                        }

                        if (mPlayerState != AudioService.State.Stopped) {
                            menu.add(ID_CONTEXT_MENU_STOP,
                                     position,
                                     0,
                                     R.string.audio_context_menu_stop);
                        }

                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND,
                                     position,
                                     0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items that have a cached copy.
                    if (audioItem != null &&
                        mAudioCacheService.isCached(audioItem.getFile())) {
                        menu.add(ID_CONTEXT_MENU_DELETE,
                                 position,
                                 0,
                                 R.string.audio_context_menu_delete);
                    }

                }
            }

            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        } else {

            // The ringtone entry also needs isPhone, so tablets that report no phone type do not
            // see it.
            if (bContextRingtoneEnabled && isPhone()) {
                menu.add(ID_CONTEXT_MENU_RINGTONE,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (bContextNotificationSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (bContextAlarmSoundEnabled) {
                menu.add(ID_CONTEXT_MENU_ALARM_SOUND,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Delegates millisecond formatting to MathUtils; "0:00" is the value the class shows when
     * there is nothing to format.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * When the service connects, the activity adopts it and first refreshes the controls. It then
     * reconciles playlists: an empty service playlist receives ours, and a service playlist with
     * the same playlist id replaces ours so the rows reflect the service's current track. A
     * different playlist is left alone. Pending auto-play is honoured next, and the indicators are
     * set last.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;

            mService = (AudioService) localBinder.getService();
            mBound = true;

            attachSeekBar();

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // A paused track of this playlist makes the counter blink, as the Paused broadcast
            // would.
            if (mService != null
                && isSamePlaylist()
                && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Without a playlist, which may still be loading, there is nothing to reconcile; only
            // the indicators are set.
            if (mPlaylist == null || mService == null) {
                initializeIndicators();
                return;
            }

            Playlist mServicePlaylist;

            mServicePlaylist = mService.getPlaylist();

            // An idle service takes our playlist, so the next play request has the right list.
            if (mServicePlaylist == null || mServicePlaylist.size() == 0) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(isInPodcastMode());
            } else if (mPlaylist.hasSamePlaylistId(mServicePlaylist)) {
                mPlaylist = mServicePlaylist;
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(isInPodcastMode());

                if (isInPodcastMode()) {
                    PodcastAdapter adapter =
                            (PodcastAdapter) mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(mServicePlaylist);
                    }
                } else {
                    AudioAdapter adapter =
                            (AudioAdapter) mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(mServicePlaylist);
                    }
                }
            }

            if (isInPodcastMode()) {
                refreshAudioCache();
            }

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a track of this playlist that is already running or paused is not
            // restarted. The request is cleared whether or not it played.
            if (mAutoPlayTrack >= 0) {
                if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
                mAutoplayFirstTrack = false;
            } else {
                if (mAutoplayFirstTrack) {
                    playTrack(0);
                    mAutoplayFirstTrack = false;
                }
            }

            initializeIndicators();
        }

        // Only mBound is cleared. mService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Once-a-second tick. It prefers the seek bar; without one, and in radio mode, it updates only
     * the time text. It reposts itself only while the service is playing, so pausing or stopping
     * ends the chain.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    String timeCurrentString = INITIAL_COUNTER_STRING;

                    int currentSeek = mService.getCurrentPosition();

                    if (currentSeek != -1) {
                        mSeekBar.setProgress(currentSeek);
                        timeCurrentString = formatCounterString(currentSeek);
                    } else {
                        mSeekBar.setProgress(currentSeek);
                    }

                    setTimeCurrent(timeCurrentString);

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    String timeCurrentString = INITIAL_COUNTER_STRING;

                    int currentSeek = mService.getCurrentPosition();

                    if (currentSeek != -1) {
                        timeCurrentString = formatCounterString(currentSeek);
                    }

                    setTimeCurrent(timeCurrentString);

                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the cache service connects, its map file is set and the older file is merged in. In
     * podcast mode, the player is also told to use the cache when it holds this playlist, the
     * cache is handed to the adapter, and a cache refresh is started. On disconnect the binding
     * flag is cleared and the adapter is detached from the cache.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;

            mAudioCacheService = (AudioCacheService) localBinder.getService();
            mBoundToCache = true;
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                if (mService != null) {

                    if (mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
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

        public void onServiceDisconnected(ComponentName className) {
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
     * The share text comes from the first source that has one. First is the service's now-playing
     * text, unless it is empty or the no_track placeholder, followed by the file for podcast or
     * live items. Next comes the playlist's current item, and last the "listening to" text with
     * the activity title. For example, a live service playing "Song A" from a local file yields
     * listening_to("Song A") with no file attached.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();

            if (nowPlayingText != null &&
                nowPlayingText.length() > 0 &&
                !nowPlayingText.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = mService.getCurrentItem();

            if (audioItem != null &&
                (isInPodcastMode() || audioItem.isShoutcast())) {

                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += audioItem.getFile();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
            AudioItem audioItem = mPlaylist.getCurrentItem();

            shareText = getShareTextForItem(audioItem);
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarUtils.getActivityTitleFromIndex(this,
                                                             mActivityIndex,
                                                             R.array.activity_000_titles));
        }

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return sendIntent;
    }

    /**
     * Share intent for a single row. When there is no playlist or no item, it shows a toast and
     * returns null. onContextItemSelected then skips startActivity but still reports the menu
     * event as handled.
     */
    private Intent createShareIntent(int position) {
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                String shareText = getShareTextForItem(audioItem);

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          ActionBarUtils.getActivityTitleFromIndex(this,
                                                                                   mActivityIndex,
                                                            R.array.activity_000_titles));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                return sendIntent;
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return null;
    }

    /**
     * Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. In the ALL_TRACKS case repeatMsg still
     * holds its initial repeat_is_off string, which is the right message for the wrap back to OFF.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
        int repeatMsg = R.string.repeat_is_off;

        switch (repeatMode) {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                repeatMsg = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                repeatMsg = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(repeatMsg));
                return;
            default:
                return;
        }

        setRepeatMode(newMode, getString(repeatMsg));
    }

    /**
     * Builds a playlist with no items, using the current folder and modes, and passes it to the
     * playlist manager through its static setPlaylist. It then starts the EXPAND action with the
     * resource ids of the four track arrays and asks the manager to save afterwards. The answer
     * comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver; meanwhile the refresh
     * item shows progress.
     */
    private void expandRemotePlaylistItems() {
        final Intent startPlaylistManagerIntent =
                new Intent("org.velreria.app08.Audio44487.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio44487_PlaylistManager.class);
        Playlist expandablePlaylist =
                new Playlist.Builder(this)
                        .setFolder("Audio44487/playlist_360840_57219_44487")
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

        // If no playlist can be built, a toast explains it and the list is initialised with
        // whatever mPlaylist holds.
        if (expandablePlaylist != null) {
            Audio44487_PlaylistManager.setPlaylist(expandablePlaylist);

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio44487_track_files);

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio44487_track_titles);

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio44487_track_descriptions);

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio44487_track_types);

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.FILENAME",
                    "Audio44487_playlist.json");

            startPlaylistManagerIntent.putExtra(
                    "org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(startPlaylistManagerIntent);

            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Class name stored in the playlist. Podcast mode uses a fixed name; other modes use this
     * object's runtime class.
     */
    private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
            return "org.velreria.app08.Audio44487";
        }

        return getClass().getName();
    }

    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Static and package-visible, so the intent can be built without an activity instance. It
     * creates a PLAY intent for AudioService carrying the track, player type, playlist id and
     * manager prefix, plus a PendingIntent that loads this screen's saved playlist file through
     * the playlist manager. Taking a fresh RequestCode keeps each load PendingIntent distinct
     * instead of matching an earlier one with the same intent.
     */
    static Intent getLoadAndPlayServiceIntent(Context from,
                                              Playlist playlist,
                                              int playerType,
                                              int trackIndex,
                                              String title) {

        final Intent startServiceIntent =
                new Intent("org.velreria.app08.audio.action.PLAY",
                           null,
                           from,
                           AudioService.class);

        startServiceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        startServiceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);

        if (playlist != null) {
            startServiceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        startServiceIntent.putExtra(
                "org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
                Audio44487_PlaylistManager.getPlaylistManagerPrefix());

        // The title extra is added only when it has text.
        if (title != null && !title.isEmpty()) {
            startServiceIntent.putExtra("org.velreria.app08.extra.TITLE", title);
        }

        final Intent startPlaylistManagerIntent =
                Audio44487_PlaylistManager.getLoadIntent(from, "Audio44487_playlist.json", 0);

        if (startPlaylistManagerIntent != null) {
            PendingIntent pendingLoadIntent = PendingIntent.getService(
                    from,
                    RequestCode.getNext(),
                    startPlaylistManagerIntent,
                    0);

            startServiceIntent.putExtra(
                    "org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
                    pendingLoadIntent);
        }

        return startServiceIntent;
    }

    /**
     * Wraps the load-and-play intent in a service PendingIntent with the caller's request code and
     * flags. Download-and-play hands this PendingIntent to the cache service so playback can start
     * later.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context from,
                                                     Playlist playlist,
                                                     int playerType,
                                                     int trackIndex,
                                                     String title,
                                                     int requestCode,
                                                     int intentFlags) {

        final Intent startServiceIntent =
                getLoadAndPlayServiceIntent(from,
                                            playlist,
                                            playerType,
                                            trackIndex,
                                            title);
        PendingIntent pendingLoadAndPlayIntent = null;

        if (startServiceIntent != null) {
            pendingLoadAndPlayIntent = PendingIntent.getService(
                    from,
                    requestCode,
                    startServiceIntent,
                    intentFlags);
        }

        return pendingLoadAndPlayIntent;
    }

    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * In podcast mode the class is looked up by name, falling back to this class if the lookup
     * fails. Both outcomes name this same activity.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44487");
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                return org.velreria.app08.Audio44487.class;
            }
        }

        return Audio44487.class;
    }

    /**
     * Audio mode lets tracks advance automatically (AUTOMATIC); the other modes wait for the user
     * (MANUAL).
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        return isInAudioMode() ? Playlist.PlaybackMode.AUTOMATIC :
                                 Playlist.PlaybackMode.MANUAL;
    }

    /**
     * Only music mode keeps a shuffle setting; every other mode gets SEQUENTIAL. The music value
     * comes from preferences, which default to SEQUENTIAL when the key is missing. The playlist
     * and service fallbacks are used only if no preferences object is available.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();

            if (playlistMode == null) {
                if (mPlaylist != null) {
                    playlistMode = mPlaylist.getPlaylistMode();
                } else if (mService != null) {
                    playlistMode = mService.getPlaylistMode();
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name of the
     * enum.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            String playlistModeString =
                    prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }

        return playlistMode;
    }

    /**
     * Picks the mode-named file for repeat and shuffle. This is separate from
     * Activity.getPreferences(int), the per-activity store used for the list position and player
     * state.
     */
    private SharedPreferences getPreferences() {
        final String prefsName = isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME;

        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Radio and podcast modes use OFF. The other modes read preferences, which default to OFF, and
     * fall back to the playlist or the service only when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        if (!(isInRadioMode() || isInPodcastMode())) {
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

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            String repeatModeString =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Label for the sound type in error toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        int typeResourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResourceId);
    }

    /**
     * Produces "Title (artist, album, date)", adding the parenthesis only when at least one of the
     * three is present. It falls back to the bare file when the title is empty, appends the file
     * for podcast or live items, and wraps everything in the listening_to string. Example: title
     * "Intro", artist "Band", album "Live" gives "Intro (Band, Live)", while album alone gives
     * "Intro (Live)". A null item yields listening_to of an empty text.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String shareableText = "";
        String trackTitle = null;
        String trackFile = null;

        if (audioItem != null) {
            trackTitle = audioItem.getTitle();

            if (trackTitle == null || trackTitle.length() <= 0) {
                trackFile = audioItem.getFile();

                if (trackFile != null && trackFile.length() > 0) {
                    shareableText = audioItem.getFile();
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    trackTitle += " (";

                    Date songDate;

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasDate) {
                            // Podcast dates are parsed and reformatted with an abbreviated month;
                            // other modes print the stored date string as it is.
                            if (isInPodcastMode()) {
                                songDate = DateHelper.parseDate(date);
                                trackTitle += ", " +
                                        DateUtils.formatDateTime(
                                                this,
                                                songDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_MONTH);
                            } else {
                                trackTitle += ", " + date;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;

                            if (hasDate) {
                                if (isInPodcastMode()) {
                                    songDate = DateHelper.parseDate(date);
                                    trackTitle += ", " +
                                            DateUtils.formatDateTime(
                                                    this,
                                                    songDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH);
                                } else {
                                    trackTitle += ", " + date;
                                }
                            }
                        } else {
                            if (hasDate) {
                                if (isInPodcastMode()) {
                                    songDate = DateHelper.parseDate(date);
                                    trackTitle +=
                                            DateUtils.formatDateTime(
                                                    this,
                                                    songDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH);
                                } else {
                                    trackTitle += date;
                                }
                            }
                        }
                    }

                    trackTitle += ")";
                }

                shareableText = trackTitle;

                // For podcast and live items the source file follows the title, separated by one
                // space.
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (trackTitle.length() > 0) {
                        shareableText += " ";
                    }

                    shareableText += audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, shareableText);
    }

    /**
     * Fetches the track info dialog's data; onPrepareDialog of the progress dialog calls it.
     * Non-live items read their metadata asynchronously, through an asset descriptor for bundled
     * files and by file path otherwise. Live items go through SevenTask unless their file last
     * failed. Successful paths remove the progress dialog and show DIALOG_TRACK_INFO; a null item
     * gets a toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (!audioItem.getTrackType().isShoutcast()) {
                mGettingTrackInfo = audioItem;

                MediaMetadataTaskCompletedListener listener =
                        new MediaMetadataTaskCompletedListener() {
                            @Override
                            public void onCompleted(MediaMetadata mediaMetadata) {
                                // removeDialog, rather than dismissDialog, discards the managed
                                // progress dialog, so the next request builds and prepares it
                                // again. Null metadata leaves the artist, album and year sections
                                // empty.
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

                                AnalyticsUtils.trackAndromoEvent(
                                        ACTIVITY_TYPE,
                                        "Show Track Info",
                                        "MediaMetadata",
                                        null);
                            }
                        };

                // Bundled files are opened from the assets under the playlist's folder, e.g.
                // "folder/file" when a folder is set and the bare file name otherwise.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetMediaMetadataTask =
                            new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = assetMediaMetadataTask;

                    try {
                        String filename = audioItem.getFile();
                        String folder = mPlaylist.getFolder();

                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor assetFileDescriptor =
                                getAssets().openFd(filename);

                        assetMediaMetadataTask.execute(assetFileDescriptor);
                    } catch (IOException ex) {
                        ex.printStackTrace();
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
                    MediaMetadataTask mediaMetadataTask =
                            new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaMetadataTask;

                    mediaMetadataTask.execute(audioItem.getFile());
                }
            } else {
                // Live items skip the metadata reader. A file that already failed is shown at once
                // with empty data.
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener sevenTaskListener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String html, int errorType) {
                            // Only these two error types remember the file. Other errors leave the
                            // way open for a later try.
                            switch (errorType) {
                                case SevenTask.ERROR_NO_SEVEN_HTML:
                                case SevenTask.ERROR_BAD_SPEC:
                                    mLastBad7Html = html;
                                    break;
                            }
                        }
                    };

                    SevenTask sevenTask = new SevenTask(sevenTaskListener);
                    mTrackInfoMetadataTask = sevenTask;

                    sevenTask.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            }
        } else {
            // A null item ends with the progress dialog removed and a toast, posted through
            // mHandler.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        Toast.makeText(Audio44487.this,
                                       R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(
                    ACTIVITY_TYPE,
                    "Show Track Info",
                    "Error (AudioItem null)",
                    null);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44487_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" style name.
     */
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * In audio mode, inflates the music controls from their ViewStub. Each control button found in
     * the layout is then wired to onClick, and buttons missing from the layout are skipped.
     * Passing -1 (View.NO_ID) to setInflatedId lets the inflated root keep the id from its own
     * layout file.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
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
            mPlayButton.setOnClickListener((OnClickListener) this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener((OnClickListener) this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener((OnClickListener) this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener((OnClickListener) this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener((OnClickListener) this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener((OnClickListener) this);
        }
    }

    /**
     * Reads the effective shuffle and repeat modes, which may come from preferences, and paints
     * both indicators.
     */
    private void initializeIndicators() {
        Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    /**
     * Creates the adapter on the first call; later calls hand it the current playlist and, in
     * podcast mode, the cache. The saved scroll position is restored next. Once both a playlist
     * and a service exist, pending auto-play runs under the same stopped-or-paused-elsewhere rule
     * as onServiceConnected.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(
                        new PodcastAdapter(this,
                                           this,
                                           this,
                                           mPlaylist,
                                           mAudioCacheService,
                                           R.layout.audio_list_row_audio44487));
            } else {
                mRecyclerView.setAdapter(
                        new AudioAdapter(this,
                                         this,
                                         this,
                                         mPlaylist,
                                         R.layout.audio_list_row_audio44487));
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter adapter =
                        (PodcastAdapter) mRecyclerView.getAdapter();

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

        if (mPlaylist == null || mService == null) {
            return;
        }

        if (mAutoPlayTrack >= 0) {
            boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

            // A paused track of this playlist is not restarted; a paused track of another playlist
            // is replaced.
            if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                playTrack(mAutoPlayTrack);
            }

            mAutoPlayTrack = -1;
            mAutoplayFirstTrack = false;
        } else {
            if (mAutoplayFirstTrack) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                mAutoplayFirstTrack = false;
            }
        }
    }

    /**
     * True only while the bound cache service reports DOWNLOADING; QUEUED does not count here.
     */
    private boolean isDownloading(String strFromUri) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(strFromUri);

        return status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloadingOrQueued(String strFromUri) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(strFromUri);

        return status == CacheItem.Status.QUEUED ||
               status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Readable when external storage is mounted either read-write or read-only.
     */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) ||
               Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Writable only when mounted read-write. setAsRingtone requires this before copying a sound
     * out.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Fixed mode flags that select branches throughout the class: audio and music return true, and
     * radio, podcast and soundboard return false.
     */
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

    private boolean isInSoundBoardMode() {
        return false;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist has the same
     * ids as ours.
     */
    private boolean isSamePlaylist() {
        if (mService == null || mPlaylist == null) {
            return false;
        }

        return mPlaylist.hasSameIds(mService.getPlaylist());
    }

    /**
     * Scans up to Integer.MAX_VALUE running services for a matching class name. It returns false
     * for a null or empty name.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if (serviceClassName != null && !"".equals(serviceClassName)) {
            ActivityManager manager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {

                if (serviceClassName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles row taps. Podcast mode opens the play screen for the row behind an interstitial;
     * other modes play the row directly and log a Play event. Negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    public void itemClicked(int position) {
        if (position < 0) {
            return;
        }

        if (isInPodcastMode()) {
            Intent startPlayActivityIntent = new Intent(this, getPlayActivityClass());

            // CLEAR_TOP brings an existing instance of the target activity to the front, closing
            // anything above it, instead of stacking a new one.
            startPlayActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startPlayActivityIntent.putExtra("TRACK_INDEX", position);

            // The playlist reaches the play screen through the manager's static slot, not through
            // intent extras.
            Audio44487_PlaylistManager.setPlaylist(mPlaylist);

            AdManager.showInterstitialAndRun(
                    this,
                    new ActivityLauncher(this, startPlayActivityIntent));
        } else {
            playTrack(position);

            AndromoFirebaseAnalytics.recordEvent(
                    getFirebaseActivityTypeEventName(),
                    "activity_name",
                    getActivityTitleForAnalytics(),
                    "action",
                    "Play");

            AnalyticsUtils.trackUserEvent(
                    ACTIVITY_TYPE,
                    "Play",
                    "Audio44487",
                    null);
        }
    }

    /**
     * Requests the saved playlist file from the playlist manager with the given maximum age. The
     * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the list instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent startPlaylistManagerIntent =
                new Intent("org.velreria.app08.Audio44487.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio44487_PlaylistManager.class);

        startPlaylistManagerIntent.putExtra(
                "org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44487_playlist.json");

        startPlaylistManagerIntent.putExtra(
                "org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(startPlaylistManagerIntent);
    }

    /**
     * Marks the row current, reads its item from the adapter, gives the whole playlist to the
     * service and sends a PLAY intent with the row index. In podcast mode the cached resume
     * position is added. startService keeps playback running after this screen unbinds. Nothing is
     * sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem audioItem;

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();

            audioItem = adapter == null ? null : (AudioItem)adapter.getItem(position);
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();

            audioItem = adapter == null ? null : (AudioItem)adapter.getItem(position);
        }

        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(),
                                       null,
                                       this,
                                       mService.getClass());

            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

            if (isInPodcastMode() && mAudioCacheService != null) {
                int seek = mAudioCacheService.getSeek(audioItem.getFile());

                // Negative resume positions are not sent, so the service starts from its own
                // default.
                if (seek >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
                }
            }

            startService(intent);

            // Clearing mTitle makes the next attachSeekBar take the service's now-playing text,
            // replacing the previous track's title.
            mTitle = null;

            if (!mBound) {
                mBinding = true;
                // If the bind in onStart has not completed, this binds with the same intent, and
                // onServiceConnected then refreshes the controls.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * Starts a new RefreshAudioCacheTask each time it is called. onStop cancels the one stored in
     * mRefreshAudioCacheTask.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute((Void)null);
        }
    }

    /**
     * The field guards against registering twice. The matching unregister nulls it, so the
     * register and unregister calls can pair up across start and stop.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            return;
        }

        IntentFilter audioCacheServiceIntentFilter = new IntentFilter();
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
        audioCacheServiceIntentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
        audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();

        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver,
                    audioCacheServiceIntentFilter);
        }
    }

    /**
     * Listens for the service's state, now-playing text, position, track and error broadcasts.
     * AudioServiceReceiver then drops any that concern another playlist.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            return;
        }

        IntentFilter audioServiceIntentFilter = new IntentFilter();
        audioServiceIntentFilter.addAction("org.velreria.app08.broadcast.STATE_CHANGED");
        audioServiceIntentFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioServiceIntentFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
        audioServiceIntentFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
        audioServiceIntentFilter.addAction("org.velreria.app08.broadcast.ERROR");
        audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mAudioServiceReceiver = new AudioServiceReceiver();

        if (mAudioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(mAudioServiceReceiver,
                    audioServiceIntentFilter);
        }
    }

    /**
     * Listens for the playlist manager's load, not-loaded, saved, expanded and error broadcasts,
     * which are the only way a loaded or expanded list reaches this activity.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            return;
        }

        IntentFilter playlistManagerIntentFilter = new IntentFilter();
        playlistManagerIntentFilter.addAction(
                "org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistManagerIntentFilter.addAction(
                "org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistManagerIntentFilter.addAction(
                "org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistManagerIntentFilter.addAction(
                "org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistManagerIntentFilter.addAction(
                "org.velreria.app08.Audio44487.PlaylistManager.broadcast.ERROR");
        playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mPlaylistManagerReceiver = new PlaylistManagerReceiver();

        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(mPlaylistManagerReceiver,
                    playlistManagerIntentFilter);
        }
    }

    /**
     * Listens for the outcome broadcasts of SetRingtoneService.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            return;
        }

        IntentFilter setRingtoneIntentFilter = new IntentFilter();
        setRingtoneIntentFilter.addAction("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
        setRingtoneIntentFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
        setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mSetRingtoneReceiver = new SetRingtoneReceiver();

        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(mSetRingtoneReceiver,
                    setRingtoneIntentFilter);
        }
    }

	/**
	 * Second step of set-as-sound. If WRITE_EXTERNAL_STORAGE is already granted, it calls
	 * setAsRingtone immediately and clears the pending request. Otherwise it asks for the
	 * permission, first showing an explanation when the platform says one is due. The request code
	 * is the pending type, so onRequestPermissionsResult receives 1, 2 or 3.
	 */
	private void requestWriteExternalStoragePermission(int permissionType, int position) {
        mPermissionRequestType = permissionType;
        mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // mPermissionRequestType is read when the button is
                                        // pressed, so it must still hold the type stored on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio44487.this,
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
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Already granted: the type chooses the RingtoneManager constant for the copy.
            switch (mPermissionRequestType) {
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
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state and current track, into Activity.getPreferences. That is a different store from the
     * mode-named file used for repeat and shuffle. commit writes synchronously before returning.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager == null) {
            return;
        }

        int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * Hands mPlaylist to the manager's static slot and asks it to save the playlist under this
     * screen's file name.
     */
    private void savePlaylist() {
        final Intent startPlaylistManagerIntent =
                new Intent("org.velreria.app08.Audio44487.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio44487_PlaylistManager.class);

        startPlaylistManagerIntent.putExtra(
                "org.velreria.app08.PlaylistManager.extra.FILENAME",
                "Audio44487_playlist.json");

        Audio44487_PlaylistManager.setPlaylist(mPlaylist);

        startService(startPlaylistManagerIntent);
    }

    /**
     * Stored as the enum name; getPlaylistModeFromPrefs reads it back with valueOf.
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
     * Checks run before the item is passed to SetRingtoneService: writable external storage, a
     * playlist and a valid item, a track that is not a live stream, and, for ringtones, a device
     * with a phone type. Each failed check shows its own toast and returns. The outcome comes back
     * as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageWriteable()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeAsString(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = null;

        if (mPlaylist != null) {
            if (mPlaylist.isValidTrack(position)) {
                audioItem = mPlaylist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.getTrackType().isShoutcast()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeAsString(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                 .show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Scrolls to the listIndex saved by saveListPositionToPrefs, which is 0 when nothing has been
     * saved yet.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means there is no swatch color: the enabled tint then comes from the toolbar theme's
     * primary text color, if that theme attribute resolves. The disabled tint is derived from the
     * enabled color through the same theme, or equals it when there is no theme. Play, pause,
     * prev, next and the texts get the enabled tint; shuffle and repeat start with the disabled
     * tint until their indicator setters recolor them.
     */
    private void setMediaControlColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarThemeResId =
                    ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                Context themedContext =
                        ThemeUtils.getThemedContext(this, toolbarThemeResId);

                mediaControlsColor = ThemeUtils.getTextColorPrimary(themedContext);
            }
        } else {
            mediaControlsColor = primaryColor;
        }

        mediaControlsColorDisabled = mediaControlsColor;

        final int toolbarThemeResId =
                ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            Context themedContext =
                    ThemeUtils.getThemedContext(this, toolbarThemeResId);

            mediaControlsColorDisabled =
                    ThemeUtils.getDisabledColor(
                            themedContext,
                            mediaControlsColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(mediaControlsColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(mediaControlsColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    /**
     * -1 means there is no swatch color and leaves the controls' background unchanged.
     */
    private void setMediaControlsBackgroundColor(int primaryColor) {
        if (primaryColor == -1) {
            return;
        }

        mediaControlsBackgroundColor = primaryColor;

        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setBackgroundColor(mediaControlsBackgroundColor);
        }
    }

    /**
     * Decodes entries built by createContextMenu: the group id is the action and the item id the
     * row position. Item id -1 is not one of those entries and goes to the superclass. Unknown
     * group ids also go to the superclass. Known actions whose preconditions fail break out of the
     * switch and still return true.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case ID_CONTEXT_MENU_RINGTONE:
                // The chain is: write-settings access (API 23 and later), then the storage
                // permission, then setAsRingtone. Each step can pause for the user and resumes
                // from the pending request fields.
                if (bContextRingtoneEnabled) {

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
                    final Intent sendIntent = createShareIntent(position);

                    if (sendIntent != null) {
                            startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // mGettingTrackInfo must be set before showDialog, because onPrepareDialog of the
            // progress dialog passes it to getTrackInfo.
            case ID_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);

                    if (audioItem != null) {
                        audioItem.getTrackType().isShoutcast();

                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            // Downloads a remote, non-live item and plays it once it is cached. The PendingIntent
            // loads the saved playlist and plays this row. It goes directly to the bound cache
            // service, or as AUTOPLAY extras in a DOWNLOAD intent that starts the service when it
            // is not bound.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);

                    if (audioItem != null && audioItem.isStreaming() &&
                        !audioItem.getTrackType().isShoutcast()) {

                        Context context = this;
                        final int requestCode = RequestCode.getNext();
                        final int intentFlags = 0;
                        final PendingIntent pendingLoadAndPlayIntent =
                                getPendingLoadAndPlayIntent(
                                        context,
                                        mPlaylist,
                                        mPlayerType,
                                        position,
                                        audioItem.getTitle(),
                                        requestCode,
                                        intentFlags);

                        if (pendingLoadAndPlayIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(
                                        audioItem.getFile(),
                                        false,
                                        true,
                                        pendingLoadAndPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "org.velreria.app08.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "org.velreria.app08.extra.FROM_URI",
                                        audioItem.getFile());
                                downloadIntent.putExtra(
                                        "org.velreria.app08.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "org.velreria.app08.extra.AUTOPLAY_INTENT",
                                        pendingLoadAndPlayIntent);

                                startService(downloadIntent);
                            }

                            AndromoFirebaseAnalytics.recordEvent(
                                    getFirebaseActivityTypeEventName(),
                                    "activity_name",
                                    getActivityTitleForAnalytics(),
                                    "action",
                                    "Play");

                            AnalyticsUtils.trackUserEvent(
                                    ACTIVITY_TYPE,
                                    "Play",
                                    "Audio44487",
                                    null);
                        } else {
                            // If the PendingIntent cannot be built, the toast reports that the
                            // audio service cannot be started and nothing is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download with autoplay off, sent by direct call or by starting the service, as
            // for download-and-play.
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);

                    if (audioItem != null && audioItem.isStreaming() &&
                        !audioItem.getTrackType().isShoutcast()) {

                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(
                                    audioItem.getFile(),
                                    false,
                                    false);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "org.velreria.app08.extra.FROM_URI",
                                    audioItem.getFile());
                            downloadIntent.putExtra(
                                    "org.velreria.app08.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);

                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getFile());
                        return true;
                    }
                }
                break;
            // Stream and play share one path: playTrack decides how the item is played.
            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(position);

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(),
                        "activity_name",
                        getActivityTitleForAnalytics(),
                        "action",
                        "Play");

                AnalyticsUtils.trackUserEvent(
                        ACTIVITY_TYPE,
                        "Play",
                        "Audio44487",
                        null);
                return true;
            // Pause is sent only when this row is the current track of the service's playlist, so
            // a stale menu cannot pause another screen's playback.
            case ID_CONTEXT_MENU_PAUSE:
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist &&
                            mPlaylist.isCurrentTrack(position);

                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent intent = new Intent(
                                mService.getPauseAction(),
                                null,
                                this,
                                mService.getClass());

                        startService(intent);
                        return true;
                    }
                }
                break;
            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist &&
                            mPlaylist.isCurrentTrack(position);

                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent intent = new Intent(
                                mService.getStopAction(),
                                null,
                                this,
                                mService.getClass());

                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the current track, rewinding seeks the service to 0 and clears the cached resume
            // position. For other rows only the cached position is cleared. The list is then
            // redrawn so resume markers update.
            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist &&
                            mPlaylist.isCurrentTrack(position);
                    boolean changedSeek = false;

                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        changedSeek = true;

                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        }
                    } else {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            changedSeek = true;
                        }
                    }

                    if (changedSeek) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, by direct call when the cache service is bound and
            // otherwise through a DELETE intent that starts it.
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);

                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            return true;
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "org.velreria.app08.extra.FROM_URI",
                                    audioItem.getFile());

                            startService(downloadIntent);
                            return true;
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
     * Media-control buttons. Play resends the whole playlist and its current track; pause and stop
     * send their actions. Prev and next go to the service when it holds this playlist; otherwise
     * they move the local current track and redraw the list. Shuffle toggles and repeat cycles.
     * Service actions are sent as startService intents, not direct calls.
     */
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}

    	final int viewId = view.getId();

    	if (viewId == R.id.play) {
    		if (mService != null) {
    	        mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);

                Intent intent = new Intent(mService.getPlayAction(),
                                           null,
                                           this,
                                           mService.getClass());

                // The index sent is the playlist's current track, or 0 when there is no playlist.
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX",
			                    mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);

                intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                startService(intent);

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(),
                        "activity_name",
                        getActivityTitleForAnalytics(),
                        "action",
                        "Play");

                AnalyticsUtils.trackUserEvent(
                        ACTIVITY_TYPE,
                        "Play",
                        "Audio44487",
                        null);
    		}
    	} else if (viewId == R.id.pause) {
    		if (mService != null) {
                Intent intent = new Intent(mService.getPauseAction(),
                                           null,
                                           this,
                                           mService.getClass());

                startService(intent);
    		}
    	} else if (viewId == R.id.stop) {
    		if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(),
                                           null,
                                           this,
                                           mService.getClass());

                startService(intent);
    		}
    	} else if (viewId == R.id.prev) {
    	    // isSamePlaylist returns true only with a non-null mService, so the service calls
    	    // below are covered.
    	    if (isSamePlaylist()) {
    	        Intent intent = new Intent(mService.getRewindAction(),
                                           null,
                                           this,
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
    	    }
    	} else if (viewId == R.id.next) {
    	    if (isSamePlaylist()) {
                Intent intent = new Intent(mService.getSkipAction(),
                                           null,
                                           this,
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaylistMode playlistMode = getPlaylistMode();

            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * Order matters here. The broadcast manager must exist before any receiver is registered, and
     * the RecyclerView and its layout manager must exist before initializeList. After saved state
     * is restored, the playlist is built from resources or requested from the playlist manager,
     * unless a load or expand is already running; its broadcast will then deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44487_activity_title);

        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this,
                    R.array.activity_000_classes);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info dialog fields, the status text and the refresh-menu flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = restoringTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress at save time also counts as restoring track info, which
            // changes the max age passed to loadPlaylist.
            if (mGettingTrackInfo != null) {
                restoringTrackInfo = true;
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

        // When the manager is idle, the arrays decide between requesting the list from the manager
        // and building it from resources here.
        if (!Audio44487_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                    R.array.Audio44487_track_types,
                    R.array.Audio44487_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;

                // Normally the one-day maximum age is passed; while the info dialog is showing or
                // being restored, 0 is passed instead.
                loadPlaylist(!mShowingTrackInfo && !restoringTrackInfo ? MAX_AGE_MILLISECS : 0);
            } else {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44487/playlist_360840_57219_44487")
                        .setItems(this,
                                  R.array.Audio44487_track_files,
                                  R.array.Audio44487_track_titles,
                                  R.array.Audio44487_track_descriptions,
                                  R.array.Audio44487_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

                initializeList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags; a recreated
            // activity has them from saved state.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
                        R.array.Audio44487_track_types,
                        R.array.Audio44487_track_files);
            }

            // An expansion in progress shows progress on the refresh item. If the menu does not
            // exist yet, startProgress defers this to onCreateOptionsMenu.
            if (Audio44487_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, contentAdLayout, false);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // Applies the theme-based tints; onToolbarSwatchReady may later replace them with swatch
        // colors.
        setMediaControlColors(-1);
    }

    /**
     * The menu is chosen by the first mode flag that is true, in the order music, radio, podcast,
     * soundboard. Share is pinned to the bar or removed according to its flag. Refresh is kept
     * only when needed, and deferred progress starts now that mRefresh exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(isInMusicMode() ? R.menu.audio_list_options_menu :
                         isInRadioMode() ? R.menu.radio_list_options_menu :
                         isInPodcastMode() ? R.menu.podcast_list_options_menu: R.menu.soundboard_list_options_menu,
                         menu);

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

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // The extra flag tells the superclass whether to offer preferences: in podcast mode, or
        // when global preferences are enabled.
        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() ||
                                                         PreferenceUtils.areGlobalPrefsEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, contentAdLayout, false);
    }

    /**
     * The track info dialog keeps its inflated layout in mTrackInfoView, and both OK and cancel
     * clear mShowingTrackInfo. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                final View layout =
                        LayoutInflater.from(this)
                                      .inflate(R.layout.audio_track_info,
                                               null);

                mTrackInfoView = layout;

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        mShowingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        mShowingTrackInfo = false;
                                    }
                                })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only has an effect while a fetch task exists.
                                if (mTrackInfoMetadataTask != null) {
                                    mTrackInfoMetadataTask.cancel(true);
                                    mTrackInfoMetadataTask = null;
                                    mGettingTrackInfo = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
        }

		return super.onCreateDialog(id);
	}

    /**
     * Cancels any pending fetch and drops the service reference. Unbinding has already happened in
     * onStop.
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

    /**
     * Items handled here return true. shuffle_mode_on and shuffle_mode_off set the mode and then
     * also go to the superclass. Repeat items fall through when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean isHandled = true;
        Intent intent;

	    switch (item.getItemId()) {
            case R.id.share:
                intent = createShareIntent();

                if (intent != null) {
                    startActivity(intent);
                }
                break;
	        // The scroll position is saved first, because the expanded list replaces the adapter's
	        // data and initializeList restores the saved listIndex.
	        case R.id.refresh:
	            saveListPositionToPrefs();
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(),
                        "activity_name",
                        getActivityTitleForAnalytics(),
                        "action",
                        "Refresh");

                AnalyticsUtils.trackUserEvent(
                        ACTIVITY_TYPE,
                        "Refresh",
                        "Audio44487",
                        null);


                AnalyticsUtils.trackAndromoEvent(
                        ACTIVITY_TYPE,
                        "Refresh",
                        null,
                        null);
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.stop:
                if (mService != null) {
                    Intent stopIntent = new Intent(mService.getStopAction(),
                            null,
                            this,
                            mService.getClass());

                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // Opening the current track requires podcast mode, the service holding this
                // playlist, and a current track other than -1; otherwise a toast says there is
                // none.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    boolean isMine = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currTrack = mPlaylist.getCurrentTrack();

                    if (isMine && currTrack != -1) {
                        Intent startPlayActivityIntent = new Intent(this, getPlayActivityClass());

                        startPlayActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startPlayActivityIntent.putExtra("TRACK_INDEX", currTrack);

                        Audio44487_PlaylistManager.setPlaylist(mPlaylist);

                        startActivity(startPlayActivityIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    isHandled = false;
                }
                break;
            default:
                isHandled = false;
                break;
        }

	    if (!isHandled) {
		    if (super.onOptionsItemSelected(item)) {
			    return true;
		    }
	    } else {
		    return true;
	    }

        return false;
    }

	/**
	 * Saves the visible row position each time the screen leaves the foreground.
	 */
	protected void onPause() {
        super.onPause();

        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills the title and
	 * hides every section that has no text, together with its heading and divider. For the
	 * progress dialog it starts the fetch for mGettingTrackInfo.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    final String emptyTitle =
                            mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                    mTrackInfoTitle : getString(R.string.track_has_no_title);

                    titleText.setText(emptyTitle);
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
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would be clamped against the old height.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * Checks the submenu items that match the current modes, and in podcast mode shows the
     * go-to-current item only when the service holds this playlist with a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playMode;

        if (isInRadioMode()) {
        } else if (isInMusicMode()) {
            playMode = menu.findItem(R.id.shuffle_mode);

            if (playMode != null) {
                SubMenu playModeSubMenu = playMode.getSubMenu();

                if (playModeSubMenu != null) {
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    int menuItemId =
                        playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on;
                    MenuItem menuItem =
                        playModeSubMenu.findItem(menuItemId);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }

            playMode = menu.findItem(R.id.repeat_mode);

            if (playMode != null) {
                SubMenu playModeSubMenu = playMode.getSubMenu();

                if (playModeSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // For example, ONE_TRACK checks repeat_mode_single, and any value other than
                    // OFF or ONE_TRACK checks repeat_mode_all.
                    int menuItemId =
                        repeatMode == Playlist.RepeatMode.OFF ?
                                        R.id.repeat_mode_off :
                        repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                                        R.id.repeat_mode_single :
                                        R.id.repeat_mode_all;
                    MenuItem menuItem =
                        playModeSubMenu.findItem(menuItemId);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoCurrent =
                    menu.findItem(R.id.goto_current_track);

            if (gotoCurrent != null) {
                boolean enabled = false;
                Playlist mCurrentPlaylist = mPlaylist;

                if (mCurrentPlaylist != null && mService != null) {
                    boolean isMine =
                            mCurrentPlaylist.hasSameIds(mService.getPlaylist());
                    int currTrack = mCurrentPlaylist.getCurrentTrack();

                    enabled = isMine && currTrack != -1;
                }

                gotoCurrent.setVisible(enabled);
            }
        } else if (isInSoundBoardMode()) {
            playMode = menu.findItem(R.id.repeat_mode);

            if (playMode != null) {
                SubMenu playModeSubMenu = playMode.getSubMenu();

                if (playModeSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int menuItemId =
                            repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                                    R.id.repeat_mode_single :
                                    R.id.repeat_mode_off;
                    MenuItem menuItem =
                        playModeSubMenu.findItem(menuItemId);

                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * On a grant, the stored position is set as the sound type matching the request code. Denial
	 * or an empty result does nothing, and every outcome clears the pending request.
	 */
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
			    if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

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
	 * Runs only with an expandable playlist. An expanded list is expanded again; a saved one is
	 * reloaded with the usual maximum age.
	 */
	protected void onRestart() {
	    super.onRestart();

	    if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status =
                    Audio44487_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onResume(){
		super.onResume();
	}

	/**
	 * Returning from the settings screen: if write access is still missing the request is dropped;
	 * if it was granted and a request is pending, the storage-permission step runs.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (!canModifySystemSettings()) {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            } else {
                if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when a configuration change recreates the activity, so the flag marks that case until
     * the next onPause.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The scroll offset is read from the live dialog view, so a recreated dialog reopens at the
	 * same place.
	 */
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && mTrackInfoView != null) {
            final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);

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
	 * Each start reloads the default play mode, binds the player, registers the receivers and
	 * refreshes the controls from whatever the service reports.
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
     * Saves the expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds, stops blinking and unregisters the receivers that
     * onStart registered. mSeekBar is nulled so attachSeekBar finds the bar again after the next
     * start.
     */
    protected void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable && !Audio44487_PlaylistManager.isSavingOrExpanding(this)) {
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

    protected void onUserLeaveHint() {
    }

    /**
     * The primary color paints the controls' background, and the dark variant tints the controls
     * and texts.
     */
    protected void onToolbarSwatchReady(int primaryColor,
                                        int primaryColorDark) {
        setMediaControlsBackgroundColor(primaryColor);
        setMediaControlColors(primaryColorDark);
    }

    /**
     * In music mode the mode goes to both the local playlist and the service's playlist. On
     * shuffle, the local list draws a new order and the service copy takes that same order through
     * copySequence, shuffling on its own only if the copy fails. The mode is saved to preferences
     * and the indicator updated. Radio mode only stores the mode, without reshuffling or changing
     * the indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist mCurrentPlaylist = mService != null ? mService.getPlaylist() : null;

            if (mCurrentPlaylist != null) {
                mCurrentPlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean didCopySequence = false;

                    if (mPlaylist != null) {
                        didCopySequence = mCurrentPlaylist.copySequence(mPlaylist);
                    }

                    if (!didCopySequence) {
                        mCurrentPlaylist.shuffleSequence();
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

            Playlist mCurrentPlaylist = mService != null ? mService.getPlaylist() : null;

            if (mCurrentPlaylist != null) {
                mCurrentPlaylist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if (message != null && message.length() > 0) {
                statusToast(message);
            }
        }
    }

    /**
     * OFF shows the repeat icon with the disabled tint. ONE_TRACK shows the repeat-one icon with
     * the enabled tint. ALL_TRACKS shows the repeat icon with the enabled tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOneIcon);
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatAllIcon);
                    final int accentColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable repeatOffIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatOffIcon);
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to the service and to the local playlist where they exist, then updates the
     * indicator, saves the mode to preferences and shows the optional message.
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
     * SHUFFLE only recolors the current drawable; SEQUENTIAL also resets the icon before dimming
     * it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The layout is set through this override, and onCreate looks up its views after
     * super.onCreate.
     */
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * The text is stored even when no title view exists, and the view is looked up lazily on first
     * use.
     */
    private void setStatusText(final String text) {
        mStatusText = text;

        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }

        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    private void setTimeCurrent(String timeString) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeString);
        }
    }

    private void setTimeTotal(String timeString) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(timeString);
        }
    }

	/**
	 * The shared SevenData.emptyItem() instance, compared by reference, counts as "no data". With
	 * data, the song title follows the item title after a blank line, and the live section lists
	 * online status, listener counts and bitrate. A stream status of 0 is reported as offline.
	 */
	private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
	    if (sevenData != null && sevenData != SevenData.emptyItem()) {
            final String lineSeparator = System.getProperty("line.separator");

            mTrackInfoTitle = sevenData.getSongTitle().length() > 0 ?
                              audioItem.getTitle() + lineSeparator + lineSeparator + sevenData.getSongTitle() :
                              audioItem.getTitle();

            final StringBuilder shoutcastBuilder = new StringBuilder();
            final int streamStatus = sevenData.getStreamStatus();

            shoutcastBuilder
                    .append(getString(streamStatus != 0 ? R.string.metadata_status_online :
                                                          R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            sevenData.getCurrentListeners(), sevenData.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, sevenData.getBitrate()));

            mTrackInfoShoutcast = shoutcastBuilder.toString();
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
	 * The same click listener serves both buttons, so its handler must switch on the button id.
	 */
	private void showMessageOKCancel(final String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelLister) {
	    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
               listener)
            .setNegativeButton(android.R.string.cancel,
                listener)
            .setOnCancelListener(cancelLister)
            .create()
            .show();
	}

    /**
     * Clears the fetch state and posts the dialog work through mHandler, so removeDialog and
     * showDialog run on the handler's thread. The analytics label checks canTry7Html again when it
     * runs, so it reflects whether mLastBad7Html matches this file at that point.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem,
                                        final SevenData sevenData) {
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

                    AnalyticsUtils.trackAndromoEvent(
                            ACTIVITY_TYPE,
                            "Show Track Info",
                            canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html",
                            null);
                }
            });
        }
    }

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records that
	 * onCreateOptionsMenu should do it.
	 */
	private void startProgress() {
        if (mRefresh != null) {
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
     * Ignores empty messages and reuses one Toast, replacing its text before each show.
     */
    private void statusToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (mToast != null) {
            mToast.setText(message);
            mToast.show();
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred start, so a later menu creation
     * does not restart the progress.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }

        mStartProgressWhenActionReady = false;
    }

    /**
     * Used on the Stopped state: the bar returns to 0 and the counter to "0:00", while the
     * duration label keeps its value.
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
     * Does nothing until the time view exists; stopping leaves the counter visible whatever phase
     * the blink was in.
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
     * Hands a freshly loaded playlist to the service. When the service's list differs from ours
     * but has the same ids, the service's current item is located in the new list, first by find
     * and then by file, and made current there. A service list with other ids is left untouched.
     * The new list then takes the service's player state and replaces the service's playlist.
     */
    private void synchronizeWithService(Playlist newPlaylist) {
        if (mService == null || newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = mService.getPlaylist();

        if (oldPlaylist != null) {

            Playlist.logOutGuts(newPlaylist, oldPlaylist);

            if (!oldPlaylist.equalsIgnorePlayerState(mPlaylist)) {

                if (!oldPlaylist.hasSameIds(newPlaylist)) {
                    return;
                }

                // The old index is kept only while it still points at the item the service is
                // playing; otherwise the item is searched for by content.
                int index = oldPlaylist.getCurrentTrack();

                if (index == -1 ||
                        !AudioItem.haveSameFile(oldPlaylist.getItem(index), mService.getCurrentItem())) {

                    AudioItem currentItem = mService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.find(currentItem);

                        if (index == -1) {
                            index = newPlaylist.findByFile(currentItem.getFile());
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidTrack(index)) {
                    newPlaylist.setCurrentTrack(index);
                }
            }

            newPlaylist.setPlayerState(mService.getState());
        }

        mService.setPlaylist(newPlaylist);
        mService.setPlayerType(mPlayerType);
    }

    /**
     * Unbinds only when bound, then clears the flags and the service reference.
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
     * Also unbinds while a bind is still pending, so a bind requested in onStart is always
     * released in onStop.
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
     * The pause button is shown and play hidden only while the service is playing this playlist;
     * another screen's playback leaves play visible here.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean isOurs = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (isOurs) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (isOurs) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles the cache map with the disk and the player for each playlist
     * item. Cached entries whose file vanished are unmarked; DOWNLOADED entries are marked cached
     * or reset to NONE. Queued downloads restart when storage is writable, and stale PLAYING or
     * STREAMING marks become STOPPED. The service's current item gets PLAYING, STREAMING or
     * PAUSED, and the list is redrawn afterwards if anything changed.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG =
                "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
        }

        protected Boolean doInBackground(Void... filenames) {
            boolean isCacheChanged = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                final boolean isExternalStorageReadable = FileUtils.isExternalStorageReadable();
                final boolean isExternalStorageWriteable = FileUtils.isExternalStorageWriteable();

                if (mService != null) {
                    boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row
                    // matches the current file.
                    AudioItem currentItem = samePlaylist ?
                            mService.getCurrentItem() : AudioItem.emptyItem();
                    final int COUNT = mPlaylist.size();

                    for (int i = 0; i < COUNT; i++) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // pass between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);

                        if (item != null) {
                            String file = item.getFile();
                            boolean haveSameFile = item.hasSameFileAs(currentItem);

                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);

                                if (cacheItem.isCached()) {
                                    boolean fileExists = isExternalStorageReadable &&
                                            cacheFileExists(cacheItem.getCacheFile());

                                    if (fileExists) {
                                    } else {
                                        mAudioCacheService.setIsCached(file, false);
                                        isCacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.getStatus() ==
                                            CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = isExternalStorageReadable &&
                                                cacheFileExists(cacheItem.getCacheFile());

                                        if (fileExists) {
                                            mAudioCacheService.setIsCached(file, true);
                                        } else {
                                            mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                        }

                                        isCacheChanged = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.getStatus();

                                if (isExternalStorageWriteable && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {

                                    if (!samePlaylist || !haveSameFile) {
                                        mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                                        isCacheChanged = true;
                                    }
                                }
                            }

                            // The row the service is playing gets STREAMING for a remote source
                            // and PLAYING otherwise, or PAUSED while paused.
                            if (samePlaylist && haveSameFile) {
                                if (mService.isPlaying()) {
                                    CacheItem.Status status =
                                            mService.isRemoteDataSource() ?
                                                    CacheItem.Status.STREAMING :
                                                    CacheItem.Status.PLAYING;
                                    mAudioCacheService.setStatus(file, status);
                                    isCacheChanged = true;
                                } else if (mService.isPaused()) {
                                    CacheItem.Status status = CacheItem.Status.PAUSED;
                                    mAudioCacheService.setStatus(file, status);
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the disk checks run, and play states are left
                    // as they are.
                    final int COUNT = mPlaylist.size();

                    for (int i = 0; i < COUNT; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);

                        if (item != null) {
                            String file = item.getFile();

                            if (mAudioCacheService.containsKey(file)) {
                                CacheItem cacheItem = mAudioCacheService.get(file);

                                if (cacheItem.isCached()) {
                                    boolean fileExists = isExternalStorageReadable &&
                                            cacheFileExists(cacheItem.getCacheFile());

                                    if (fileExists) {
                                    } else {
                                        mAudioCacheService.setIsCached(file, false);
                                        isCacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.getStatus() ==
                                            CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = isExternalStorageReadable &&
                                                cacheFileExists(cacheItem.getCacheFile());

                                        if (fileExists) {
                                            mAudioCacheService.setIsCached(file, true);
                                        } else {
                                            mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                                        }

                                        isCacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(isCacheChanged);
        }

        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass; the redraw is skipped after cancellation or when
         * nothing changed.
         */
        protected void onPostExecute(Boolean isCacheChanged) {
            if (!isCancelled() && isCacheChanged.booleanValue()) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Acts only in podcast mode. STATUS_CHANGE redraws the rows. DELETED toasts when the file
     * belongs to this playlist. LOADED of one of this screen's map files starts a refresh. ERROR
     * toasts the message it carries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (!isInPodcastMode()) {
                return;
            }

            String action = intent.getAction();

            if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                    mPlaylist.findByFile(fromUri);
                }

            } else if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "org.velreria.app08.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                    if (mPlaylist.findByFile(fromUri) != -1) {
                        Toast.makeText(Audio44487.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");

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
                String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Audio44487.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored while the service holds another playlist, so another screen's
     * playback does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if (!isSamePlaylist()) {
    	        return;
    	    }

        	if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
	    		intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
	    		// valueOf throws when the STATE extra is null or not a constant name.
	    		AudioService.State state = AudioService.State.valueOf(stateString);

	    		switch (state) {
					// Preparing shows the new title and the pause button and resets the position,
					// so the old track's progress does not linger.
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
					// Playing resyncs the bar or the counter, which also restarts the
					// once-a-second tick.
					case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }

                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
					// Stopped resets the position and clears the title, unless it already shows
					// the no_track placeholder.
					case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();

                        if (mStatusText != null &&
                            !mStatusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
					default:
						break;
				}

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	    	} else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeCurrent(formatCounterString(seekPosition));
                } else if (isInRadioMode()) {
                    int seekPosition =
                            intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(seekPosition));
                }
	    	} else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String text = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");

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
	    	} else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
	    		String displayErrorMsg = intent.getStringExtra(
				    "org.velreria.app08.extra.ERROR_MESSAGE");

                if (displayErrorMsg != null) {
                    setStatusText(displayErrorMsg);
                }
	    	}
    	}
    }

    /**
     * setMe is computed before mPlaylist is replaced, so it compares the service with the previous
     * list. LOADED adopts the list, syncs it with the service, refreshes the screen and saves it
     * back. NOT_LOADED starts an expansion instead. EXPANDED adopts the list the same way, without
     * saving or resyncing the controls, then stops the progress. Only expansion errors stop the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setMe =
                        mService != null &&
                        (mService.getPlaylist() == null ||
                         mService.getPlaylist().hasSameIds(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio44487_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    // The loaded list takes the modes from preferences, so a stored file does not
                    // override the user's current shuffle and repeat choices.
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    savePlaylist();

                    if (setMe) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    }

                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    if (mService != null
                        && isSamePlaylist()
                        && mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setMe =
                        mService != null &&
                        (mService.getPlaylist() == null ||
                         mService.getPlaylist().hasSameIds(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio44487_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    if (setMe) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }

                stopProgress();
            } else if ("org.velreria.app08.Audio44487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.velreria.app08.Audio44487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "org.velreria.app08.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistManagerStatus name.
                    PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
