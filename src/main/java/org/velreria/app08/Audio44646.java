/*
 * Shows a fixed audio playlist in a RecyclerView and drives a bound AudioService that does the
 * actual playback, plus an AudioCacheService for downloaded files when the activity runs in
 * podcast mode. The playlist is either built at once from resource arrays or loaded and expanded
 * by the Audio44646_PlaylistManager service. Its results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both. On connection the activity's playlist and the service's playlist are reconciled, so
 * whichever copy belongs to the same playlist carries the current track and player state. The
 * media controls (seek bar, play/pause, shuffle and repeat indicators, status text) follow the
 * service through state broadcasts and a self-rescheduling one-second runnable. Permission flows
 * for setting ringtones keep the pending action in mPermissionRequestType and
 * mPermissionRequestPosition until a dialog or system callback resolves it.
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
import java.util.Date;

/**
 * Implements the click and context-menu callbacks of both AudioAdapter and PodcastAdapter, so
 * either adapter can be installed by initializeList and route row events back here. Which branches
 * run is decided by the isIn*Mode methods further down.
 */
public class Audio44646 extends AndromoActivity
    implements View.OnClickListener,
    AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
    PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

	private static final String TAG = "AudioActivity";

    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is sent as the max-age extra of the
     * playlist manager's LOAD request, from onCreate and onRestart. onCreate sends 0 instead while
     * track info is shown or being fetched.
     */
    static final long MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Name of the cache map file the cache service is switched to on every connection. The older
     * per-activity file is merged into it and then deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44646_cache.dat";

    private static final String PLAYLIST = "PLAYLIST";

	/**
	 * Keys for the saved shuffle and repeat modes. Enum names are stored so valueOf can rebuild
	 * them; AUDIO_PREFS_NAME or SOUNDBOARD_PREFS_NAME picks the file through getPreferences().
	 */
	public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String REPEAT_MODE = "REPEAT_MODE";
	public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
	public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    /**
     * Counter text shown whenever the service reports a position of -1 or playback is reset.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

	/**
	 * Request codes for the runtime storage permission. The same values are also stored in
	 * mPermissionRequestType, so onRequestPermissionsResult and the already-granted path can tell
	 * which ringtone type to set.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Layout manager kept so the first fully visible row can be saved in onPause and restored
     * after the list is rebuilt.
     */
    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    /**
     * Context-menu ids are used as the group id of each entry, while the item id carries the row
     * position. onContextItemSelected switches on the group and uses the item id as the track
     * index.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = Menu.FIRST;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = Menu.FIRST + 1;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = Menu.FIRST + 2;
    private static final int ID_CONTEXT_MENU_SHARE = Menu.FIRST + 3;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = Menu.FIRST + 4;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = Menu.FIRST + 5;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = Menu.FIRST + 11;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
    private static final int ID_CONTEXT_MENU_STREAM = Menu.FIRST + 13;
    private static final int ID_CONTEXT_MENU_PLAY = Menu.FIRST + 14;
    private static final int ID_CONTEXT_MENU_PAUSE = Menu.FIRST + 15;
    private static final int ID_CONTEXT_MENU_STOP = Menu.FIRST + 16;
    private static final int ID_CONTEXT_MENU_REWIND = Menu.FIRST + 17;
    private static final int ID_CONTEXT_MENU_DELETE = Menu.FIRST + 18;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

	/**
	 * Ids for the managed dialogs shown through showDialog. Preparing DIALOG_GETTING_TRACK_INFO is
	 * what starts the metadata lookup, and DIALOG_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Playlist shown in the list. It is replaced by the service's copy when both have the same
	 * playlist id, and by the manager's copy when a load or expand finishes.
	 */
	private Playlist mPlaylist;

    /**
     * Background task that reconciles cache entries with storage and player state. onStop cancels
     * it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

	/**
	 * Set when the resource arrays contain expandable items. It keeps the refresh action in the
	 * options menu.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * Records that startProgress ran before the refresh menu item existed, so onCreateOptionsMenu
	 * starts the progress view once the item is found. It is saved across recreation.
	 */
	private boolean mStartProgressWhenActionReady;

	/**
	 * Refresh menu item whose action view is expanded as the busy indicator while the playlist is
	 * being expanded.
	 */
	private MenuItem mRefresh;

    /**
     * Request to play track 0 once both playlist and service are available. It is consumed by the
     * service connection or by initializeList, whichever gets there first.
     */
    private boolean mAutoplayFirstTrack;

    /**
     * Static switch that must be true for download entries to appear in the podcast context menu.
     */
    private static boolean mDownloadEnabled = true;

	/**
	 * Player type passed unchanged to the service in every bind, play and reconciliation call.
	 */
	private static final int mPlayerType = 0;

	private SeekBar mSeekBar;

	private TextView mTitle;
	private TextView mTimeCurrent;
	private TextView mTimeTotal;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;

	/**
	 * Whichever metadata task is currently running (SevenTask, AssetMediaMetadataTask or
	 * MediaMetadataTask). It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	private CancellableTask mTrackInfoMetadataTask;

	/**
	 * Obtained in onCreate before any receiver is registered. All four receivers go through it, so
	 * only broadcasts sent inside this process arrive.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered. The register methods
     * test it to avoid registering twice, and the unregister methods null it.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

	/**
	 * mBinding is set when bindService is called and mBound when the connection arrives.
	 * unbindFromAudioService clears both, so a bind still in flight can also be undone.
	 */
	private boolean mBound = false;
	private boolean mBinding = false;
	/**
	 * Same pair for the cache service, set in bindToAudioCache and onServiceConnected.
	 */
	private boolean mBoundToCache;
	private boolean mBindingToCache;

    /**
     * Last text put in the title view. attachSeekBar and the state broadcasts compare it with the
     * no-track placeholder, and it survives recreation through the instance state.
     */
    private String mStatusText;

	/**
	 * Tint for controls and the dimmed tint for inactive indicators. setMediaControlColors
	 * recomputes both from the toolbar swatch or the theme.
	 */
	private int mediaControlsColor = 0xDFFFFFFF;
	private int mediaControlsColorDisabled = 0xDFFFFFFF;
	private int mediaControlsBackgroundColor;

	/**
	 * Single toast reused by statusToast, so a new status message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast mToast = null;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears just
     * mBound. Most callers test it for null before use.
     */
    private AudioService mService;
    private AudioCacheService mAudioCacheService;
    private AudioCache mAudioCache;

	/**
	 * Snapshot shown by DIALOG_TRACK_INFO. The metadata listeners fill it before calling
	 * showDialog, and it is saved and restored across recreation so the dialog can be rebuilt.
	 */
	private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
	private String mTrackInfoShoutcast;
	private String mTrackInfoDescription;
	/**
	 * Scroll offset of the description area. It is read from the live dialog in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	private int mTrackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it.
	 */
	private boolean mShowingTrackInfo;
	/**
	 * Item whose track info is being fetched. If it is still set when state is saved, onCreate
	 * treats the lookup as interrupted and asks the playlist manager with a max age of 0.
	 */
	private AudioItem mGettingTrackInfo;
	/**
	 * URL whose status lookup failed with a bad-spec or missing-page error. canTry7Html refuses
	 * that URL afterwards, so later requests show item-only info without a network call.
	 */
	private volatile String mLastBad7Html;
	/**
	 * Inflated content of the track info dialog, created in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View mTrackInfoView;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode mDefaultPlayMode = PlayMode.STREAM;

	/**
	 * True when the resource arrays contain expandable entries. It makes onStop save the playlist
	 * and onRestart reload or re-expand it.
	 */
	private boolean mPlaylistIsExpandable;

	/**
	 * Position of this activity in the activity_000 arrays, looked up in onCreate while it is -1.
	 * It is used for the fallback share title.
	 */
	int mActivityIndex = -1;

	/**
	 * Switches for the optional context-menu entries. With the ringtone, notification and alarm
	 * switches false, createContextMenu adds none of those entries, and onContextItemSelected
	 * ignores their groups.
	 */
	private boolean bContextRingtoneEnabled = false;
	private boolean bContextNotificationSoundEnabled = false;
	private boolean bContextAlarmSoundEnabled = false;
	private boolean bContextShareEnabled = true;

	private boolean bOptionsMenuShareEnabled = true;

	/**
	 * Current phase of the time blink, flipped by mBlinker. mHandler posts dialog work to the
	 * thread that created the activity.
	 */
	private boolean blinkOn = false;
	private final Handler mHandler = new Handler();

    /**
     * On connection, the activity's playlist and the service's playlist are reconciled, then the
     * controls are refreshed and any pending autoplay runs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
			private static final String TAG = "AudioServiceConnection";

			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// The binder is cast to LocalBinder, which works only when the service runs in
				// this process.
				mService = (AudioService)((LocalBinder)service).getService();
                mBound = true;

				// At this point the seek bar compares the service with the activity's own
				// playlist, before the reconciliation below.
				attachSeekBar();

				if (isInRadioMode()) {
					attachCurrentTime();
				}

				// A paused service on this playlist makes the elapsed time blink, as the Paused
				// state broadcast does.
				if (mService != null && isSamePlaylist()) {
					if (mService.getState() == AudioService.State.Paused)
						startTimeBlink();
				}

				if ((mPlaylist != null) && (mService != null)) {
					Playlist remotePlaylist = mService.getPlaylist();

                    // A service already holding a non-empty playlist keeps it. The local copy is
                    // replaced by the service's copy only when the playlist ids match, so the
                    // current track and player state come from the service.
                    if ((remotePlaylist != null) && (remotePlaylist.size() != 0)) {
                        if (mPlaylist.hasSamePlaylistId(remotePlaylist)) {
                            mPlaylist = remotePlaylist;

                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());

                            if (isInPodcastMode()) {
                                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(remotePlaylist);
                            } else {
                                AudioAdapter adapter = (AudioAdapter)mRecyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(remotePlaylist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, receives this activity's
                        // playlist and settings.
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                    }

                    // The cache refresh needs the playlist and service set above, because it
                    // compares cache entries against the service's current item.
                    if (isInPodcastMode()) {
                        // Bring the CacheItem objects up to date with the files on storage and kick off downloads for queued items.
                        refreshAudioCache();
                    }

                    // The autoplay index comes from the launching intent. It starts only when the
                    // service is stopped, or paused on a different playlist, so a track already
                    // playing here is not restarted. The index is reset either way; for example,
                    // AutoPlayTrack=3 with the service already playing this playlist does nothing
                    // and then clears the request.
                    if (mAutoPlayTrack >= 0) {
                        // Play the track pointed to by an extra in the Intent.

                        if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
                            playTrack(mAutoPlayTrack);
                        }
                        mAutoPlayTrack = -1;
                        mAutoplayFirstTrack = false;
                    } else if (mAutoplayFirstTrack) {
                        // There was no AutoPlayTrack extra but we were told to autoplay the first track.

                        playTrack(0);
                        mAutoplayFirstTrack = false;
                    }
                }

                // Indicators are set last so they reflect the modes as they stand after any
                // playlist replacement.
                initializeIndicators();
			}

			// Only the flag is cleared; mService keeps its last reference until onDestroy.
			public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
			}
        };

    /**
     * Connection to the cache service. On connect the map file is selected and the old file
     * merged, and in podcast mode the adapter receives the cache and a refresh starts.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioCacheService = (AudioCacheService)((LocalBinder)service).getService();
            mBoundToCache = true;

            // The current map file is selected before the old one is merged into it.
            // bindToAudioCache repeats both steps when it finds the service already bound.
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);

	        // Merge and delete audio cache data from Audio44646.

	        mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                // The service is told to use the cache only when it is playing this same playlist.
                if (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
                    mService.setUseAudioCache(true);
                }

                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioCache(mAudioCacheService);

                // Bring the CacheItem objects up to date with the files on storage and kick off downloads for queued items.
                refreshAudioCache();
            }
        }

        // Drops the cache from the adapter so rows stop reading download status from a service
        // that is gone.
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundToCache = false;
            mAudioCache = null;

            if (isInPodcastMode()) {
                PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.setAudioCache(null);
            }
        }
    };

    /**
     * Every 500 ms it toggles the elapsed-time view between visible and invisible. stopTimeBlink
     * forces it back to visible so the blink cannot leave it hidden.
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
     * Updates the seek bar and elapsed time from the service and reposts itself after 1000 ms only
     * while the service is playing. Once playback stops the chain ends, and attachSeekBar or
     * attachCurrentTime must post it again.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int pos = mService.getCurrentPosition();
                    // A position of -1 means the service has none. setProgress clamps the -1 to
                    // the bar's minimum, and the counter shows the initial text.
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(formatCounterString(pos));
                    } else {
                        mSeekBar.setProgress(pos);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int pos = mService.getCurrentPosition();
                    if (pos != -1)
                        setTimeCurrent(formatCounterString(pos));
                    else
                        setTimeCurrent(INITIAL_COUNTER_STRING);

                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate. mOrientationChanging is set when a configuration
     * change retains state and cleared again in onPause.
     */
    private int mOriginalRotation = -1;
    private int mAutoPlayTrack = -1;
	private boolean mOrientationChanging;

	/**
	 * Shared across instances; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * The pending ringtone action and row, kept while a permission dialog or the system settings
     * screen is open. -1 in either means nothing is pending, and each outcome resets both.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     * Ringtone entries are offered only when this is true.
     */
    private boolean isPhone() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	    return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

    /**
     * Read-only mounted storage also counts as readable, while writing needs a fully mounted
     * volume.
     */
    private static boolean isExternalStorageReadable() {
	    String externalStorageState = Environment.getExternalStorageState();

	    return (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
    }

    private static boolean isExternalStorageWriteable() {
	    String externalStorageState = Environment.getExternalStorageState();

	    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Scans the running services for an exact class-name match. A null or empty name returns false
     * without querying.
     */
    private boolean isServiceRunning(String className) {
	    if ((className != null) && !"".equals(className)) {
		    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			    if (className.equals(service.service.getClassName()))
				    return true;
		    }
	    }

        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service resolves exists. The refresh task uses it to correct stale cached flags.
     */
    private boolean cacheFileExists(String cacheFile) {
	    return ((mAudioCacheService != null) && (cacheFile != null) && (cacheFile.length() > 0) &&
		    new File(mAudioCacheService.getCacheFilePath(cacheFile)).exists());
    }

    private static String formatCounterString(int millisecs) {
	    return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * Share text is built in priority order. First comes a live service's now-playing text (unless
     * it is the no-track placeholder), with the item's file appended for podcast or isShoutcast
     * items. Next comes the playlist's current item, and last the activity title.
     */
    private Intent createShareIntent() {
	    String shareText = "";

	    if ((mService != null) && (mService.isAlive())) {
	        String nowPlaying = mService.getNowPlayingText();

		    // The placeholder is excluded so the share does not read like the text of an actual
		    // track.
		    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
			    shareText = getString(R.string.listening_to, nowPlaying);

		    AudioItem audioItem = mService.getCurrentItem();
		    if ((audioItem != null) && (isInPodcastMode() || audioItem.isShoutcast())) {
			    if (shareText.length() > 0)
				    shareText = shareText + " ";

			    shareText = shareText + audioItem.getFile();
		    }
	    } else if ((mPlaylist != null) && (mPlaylist.getCurrentTrack() != -1)) {
		    AudioItem audioItem = mPlaylist.getCurrentItem();
			shareText = getShareTextForItem(audioItem);
		}

	    // Fallback example: with nothing playing and no current track, the text becomes
	    // listening_to applied to this activity's title from the titles array.
	    if (shareText.length() == 0)
		    shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));

	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

	    return shareIntent;
    }

    /**
     * Builds the share intent for one row. On a missing item or playlist it shows a toast and
     * returns null, which the context-menu handler checks before starting an activity.
     */
    private Intent createShareIntent(int position) {
	    if (mPlaylist != null) {
		    AudioItem audioItem = mPlaylist.getItem(position);
	        if (audioItem != null) {
		        String shareText = getShareTextForItem(audioItem);
		        if (shareText.length() == 0)
			        shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));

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
	 * The action view can only be expanded once onCreateOptionsMenu has found the refresh item.
	 * Before that the request is remembered in mStartProgressWhenActionReady.
	 */
	private void startProgress() {
		mStartProgressWhenActionReady = false;

		if (mRefresh != null)
			MenuItemCompat.expandActionView(mRefresh);
		else
			mStartProgressWhenActionReady = true;
	}

	/**
	 * Also clears the deferred request, so a menu created later does not start a spinner that is
	 * no longer wanted.
	 */
	private void stopProgress() {
		if (mRefresh != null)
			MenuItemCompat.collapseActionView(mRefresh);

		mStartProgressWhenActionReady = false;
	}

	/**
	 * The title view is looked up lazily. playTrack and onStop null mTitle so the next call finds
	 * the view again, and the text is stored even when no view exists yet.
	 */
	private void setStatusText(String statusString) {
        mStatusText = statusString;

		if (mTitle == null) {
			mTitle = (TextView) findViewById(R.id.track_title);
		}

		if (mTitle != null) {
			mTitle.setText(mStatusText);
		}
	}

	/**
	 * The time view is made visible after stopping, because the blink may have stopped in its
	 * hidden phase.
	 */
	private void stopTimeBlink() {
		if (mBlinker != null && mTimeCurrent != null) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	/**
	 * A null URL is never tried; any other URL is tried unless it is the one recorded as bad.
	 */
	private boolean canTry7Html(String url) {
	    return ((url != null) && !url.equals(mLastBad7Html));
	}

	/**
	 * Called from onPrepareDialog for the progress dialog, and it takes one of three routes.
	 * isShoutcast items use the status lookup, assets use a file-descriptor metadata task, and
	 * other items use a metadata task on their file or URL. Each route fills the track info fields
	 * before showing DIALOG_TRACK_INFO, because onPrepareDialog reads them when the dialog
	 * appears.
	 */
	private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
	        if (audioItem.getTrackType().isShoutcast()) {

		        // For SHOUTcast streams, use 7.html unless it has already failed for this URL.

		        if (canTry7Html(audioItem.getFile())) {
			        // Marked in progress so a recreation during the lookup can tell from the saved
			        // state that it was interrupted.
			        mGettingTrackInfo = audioItem;

			        SevenTask.Listener sevenTaskListener = new SevenTask.Listener() {
				        public void onCompleted(SevenData sevenData) {
					        showShoutcastTrackInfo(audioItem, sevenData);
				        }

				        // Only these two statuses mark the URL, so later lookups for it go
				        // straight to item-only info. Other errors leave the URL eligible for
				        // another try.
				        public void onError(String url, int status) {
				            if ((status == SevenTask.ERROR_BAD_SPEC) || (status == SevenTask.ERROR_NO_SEVEN_HTML))
				                mLastBad7Html = url;
				        }
			        };

			        SevenTask task = new SevenTask(sevenTaskListener);
			        mTrackInfoMetadataTask = task;
			        task.execute(audioItem.getFile());
		        } else {

			        // The 7.html of this stream is known to be bad, so show only what the item itself provides.

			        showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
		        }

	        } else {
		        mGettingTrackInfo = audioItem;

				// One listener serves both metadata tasks. A null result still shows the dialog,
				// with empty artist, album and year so those sections are hidden.
				MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
					public void onCompleted(final MediaMetadata mediaMetadata) {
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

						// The dialog is shown only after every field is assigned, because
						// onPrepareDialog copies them into the views.
						showDialog(DIALOG_TRACK_INFO);

						AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
					}
				};

		        // Asset files live under the playlist folder: folder "music" and file "a.mp3" open
		        // as "music/a.mp3". An empty or null folder leaves the name unchanged.
		        if (audioItem.isAsset()) {
				    AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
				    mTrackInfoMetadataTask = task;

					try {
					    String filename = audioItem.getFile();
						String folder = mPlaylist.getFolder();

						if (folder != null && !"".equals(folder))
							filename = folder + "/" + filename;

						task.execute(getAssets().openFd(filename));
					} catch (IOException e) {
					    e.printStackTrace();

						mTrackInfoMetadataTask = null;
						mGettingTrackInfo = null;

					    // Dialog changes are posted rather than run inline, because this code runs
					    // inside onPrepareDialog of the progress dialog. The post lets that call
					    // return before the dialog is removed.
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

									AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
						        }
					        });
					    }
				    }
		        } else {
					// Non-asset items pass their file string to the task, which may be a URL.
					MediaMetadataTask task = new MediaMetadataTask(listener);
					mTrackInfoMetadataTask = task;
					task.execute(audioItem.getFile());
		        }
	        }
        } else {
	        // A null item produces only a toast after the progress dialog is removed; no info
	        // dialog is shown.
	        if (mHandler != null) {
	        	mHandler.post(new Runnable() {
			        public void run() {
				        removeDialog(DIALOG_GETTING_TRACK_INFO);

				        Toast.makeText(Audio44646.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			        }
		        });
	        }

			AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

	/**
	 * Lazy lookup like setStatusText, so calls made before the controls are inflated do nothing.
	 */
	private void setTimeCurrent(String currentString) {
		if (mTimeCurrent == null) {
			mTimeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (mTimeCurrent != null) {
			mTimeCurrent.setText(currentString);
		}
	}

	private void setTimeTotal(String totalString) {
		if (mTimeTotal == null) {
			mTimeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (mTimeTotal != null) {
			mTimeTotal.setText(totalString);
		}
	}

	/**
	 * Unbinds while a bind is still pending too, since bindService has already registered the
	 * connection by then.
	 */
	private void unbindFromAudioService() {
		if (mBound || mBinding) {
		    unbindService(mConnection);
			mBound = false;
			mBinding = false;
		}
	}

	/**
	 * Clears both cache flags and the service reference together, so the next bindToAudioCache
	 * starts a fresh bind.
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
	 * The guard prevents a second bind while one is pending or active. BIND_AUTO_CREATE creates
	 * the service if needed, and the intent carries the player type.
	 */
	private void bindToAudioService() {
		if (!mBound && !mBinding) {
		    mBinding = true;

			Intent serviceIntent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

			bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * startService comes before bindService so the cache service stays started after this activity
	 * unbinds. If already bound, only the map file selection and merge are repeated.
	 */
	private void bindToAudioCache() {
		if (!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;

			Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			startService(serviceIntent);

			bindService(serviceIntent, mAudioCacheConnection, BIND_AUTO_CREATE|BIND_IMPORTANT);
		} else if (mBoundToCache) {
			if (mAudioCacheService != null) {
				mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);

				// Merge and delete audio cache data from Audio44646.

				mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this playlist, so a service playing another playlist leaves play visible here.
	 */
	private void updatePlayPauseMediaButtons(boolean isPlaying) {
	    boolean isAlive = (isPlaying && isSamePlaylist());

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}

		if (mPlayButton != null) {
		    if (isAlive) {
			    mPlayButton.setVisibility(View.GONE);
		    } else {
			    mPlayButton.setVisibility(View.VISIBLE);
		    }
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (mPauseButton != null) {
		    if (isAlive) {
			    mPauseButton.setVisibility(View.VISIBLE);
		    } else {
			    mPauseButton.setVisibility(View.GONE);
		    }
		}
	}

	/**
	 * Resets the bar to 0 and the counter to the initial text, finding the bar first if it is not
	 * cached yet.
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
	 * False when either side is null. The broadcast receiver uses it to ignore events about other
	 * playlists, and the controls use it to stay idle.
	 */
	private boolean isSamePlaylist() {
		return ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
	}

	// For radio streams, set the controls appropriate for a single, infinitely playing track.

	private void attachCurrentTime() {
		// Only runs in radio mode for the service's current playlist. It shows the elapsed
		// counter, starts the one-second updates while playing, and syncs the play/pause buttons.
		if (isInRadioMode() && (mService != null) && isSamePlaylist()) {
			if (mService.isAlive()) {
				// The title is filled from the service only when the view has not been looked up
				// yet.
				if (mTitle == null)
					setStatusText(mService.getNowPlayingText());

				int pos = mService.getCurrentPosition();
				if (pos != -1) {
					setTimeCurrent(formatCounterString(pos));
				} else {
					setTimeCurrent(INITIAL_COUNTER_STRING);
				}

				if (mService.isPlaying() && mTimeCurrent != null) {
					mTimeCurrent.postDelayed(onEverySecond, 1000);
				}
			} else {
				setTimeCurrent("0:00");
			}

			updatePlayPauseMediaButtons(mService.isPlaying());
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop nulls it. When the service is
	 * missing or plays another playlist, every control is reset to the idle state and the method
	 * returns before the change listener is installed.
	 */
	private void attachSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);

		if (mSeekBar != null) {
			if ((mService == null) || !isSamePlaylist()) {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
		        updatePlayPauseMediaButtons(false);
				setTimeCurrent(INITIAL_COUNTER_STRING);
				setTimeTotal(INITIAL_COUNTER_STRING);
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();

				// The rows are redrawn so no row keeps showing a playing state that no longer
				// applies.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			mSeekBar.setEnabled(true);

			if (mService.isAlive()) {
				// The bar's range is the track duration, in the same millisecond units as the
				// positions passed to formatCounterString.
				mSeekBar.setMax(mService.getDuration());

				// Service text replaces the title only when the view is not cached, no text is
				// set, or the placeholder shows, so other text already shown stays.
				if ((mTitle == null) || (mStatusText == null) || mStatusText.equals(getString(R.string.no_track)))
					setStatusText(mService.getNowPlayingText());

				int pos = mService.getCurrentPosition();
				if (pos != -1) {
					mSeekBar.setProgress(pos);
					setTimeCurrent(formatCounterString(pos));
				} else {
					mSeekBar.setProgress(0);
					setTimeCurrent(INITIAL_COUNTER_STRING);
				}

				pos = mService.getDuration();
				if (pos != -1)
					setTimeTotal(formatCounterString(pos));
				else
					setTimeTotal(INITIAL_COUNTER_STRING);

				// Starts the one-second chain only while playing. A paused track shows its
				// position without ticking.
				if (mService.isPlaying()) {
					mSeekBar.postDelayed(onEverySecond, 1000);
				}
			} else {
				mSeekBar.setProgress(0);
			}

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. The programmatic setProgress calls
                        // elsewhere arrive with fromUser false, so they cannot loop back into
                        // seekTo.
                        if (fromUser && mService != null) {
                            if (isSamePlaylist())
							    mService.seekTo(progress);

							setTimeCurrent(formatCounterString(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		    updatePlayPauseMediaButtons(mService.isPlaying());
		}
	}

    /**
     * Creates the adapter once and later only swaps in the current playlist, which keeps the
     * RecyclerView's scroll and views intact. It then restores the saved scroll position and runs
     * a pending autoplay if the service is already connected.
     */
    private void initializeList() {

        if (mRecyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

        // Create the adapter.

        if (adapter == null) {
            if (isInPodcastMode()) {
                // Podcast mode uses PodcastAdapter, which also reads download status from the
                // cache service; other modes use AudioAdapter.
                mRecyclerView.setAdapter(
                    new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44646));
            } else {
                mRecyclerView.setAdapter(
                    new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44646));
            }
        } else {

            // Reuse the adapter.

            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter = (PodcastAdapter)adapter;
                if (podcastAdapter != null) {
                    podcastAdapter.setPlaylist(mPlaylist);

                    if (mAudioCacheService != null)
                        podcastAdapter.setAudioCache(mAudioCacheService);
                }
            } else {
                AudioAdapter audioAdapter = (AudioAdapter)adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(mPlaylist);
                }
            }
        }

        setListPositionFromPrefs();

        // Autoplay here covers the case where the service connected before the playlist existed.
        // The same stopped-or-paused-elsewhere rule as in the connection callback prevents
        // restarting a track already playing.
        if ((mPlaylist != null) && (mService != null)) {
            if (mAutoPlayTrack >= 0) {

                // Play the track pointed to by an extra in the Intent.

                boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
                mAutoplayFirstTrack = false;
            } else if (mAutoplayFirstTrack) {

                // There was no AutoPlayTrack extra but we were told to autoplay the first track.

                boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                mAutoplayFirstTrack = false;
            }
        }
    }

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app08.Audio44646.PlaylistManager.action.LOAD", null, this, Audio44646_PlaylistManager.class);
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44646_playlist.json");
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}

	/**
	 * This is Activity.getPreferences, a file private to this activity. It is separate from the
	 * mode-based preferences returned by the private getPreferences() overload.
	 */
	private void setListPositionFromPrefs() {

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row. NO_POSITION, for an empty list or a row taller than the
	 * screen, is stored as 0, along with the playlist's player state and current track.
	 */
	private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
	        int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();

	        if (index == RecyclerView.NO_POSITION)
		        index = 0;

	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
		        SharedPreferences.Editor editor = settings.edit();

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
	}

    /**
     * In podcast mode the class name is a fixed string, otherwise the runtime class. Playlists
     * built here record it as their activity class name.
     */
    private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
    	    return "org.velreria.app08.Audio44646";
        } else {
	        return getClass().getName();
        }
    }

    /**
     * Resolves the same podcast class by name and falls back to this class if the lookup fails.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44646");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44646.class;
            }
        }

        return Audio44646.class;
    }

	/**
	 * Builds an empty playlist with the current modes and hands it to the manager through its
	 * static setPlaylist. It then asks for expansion from the resource arrays, saving the result
	 * to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandRemotePlaylistItems() {
		Intent intent = new Intent("org.velreria.app08.Audio44646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44646_PlaylistManager.class);

		Playlist playlist = new Playlist.Builder(this)
			.setFolder("Audio44646/playlist_360840_57219_44646")
			.setPlaybackMode(getPlaybackMode())
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getActivityClassNameForPlaylist())
		    .build();

		if (playlist != null) {
		    Audio44646_PlaylistManager.setPlaylist(playlist);

			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44646_track_files);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44646_track_titles);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44646_track_descriptions);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44646_track_types);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44646_playlist.json");
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// The spinner starts here and stops in the PLAYLIST_EXPANDED or ERROR_EXPANDING
			// handling.
			startProgress();
		} else {
            // If no playlist could be built, the list is initialised with whatever playlist is
            // already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
	}

    /**
     * The playlist is handed over through a static field before the SAVE request, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44646.PlaylistManager.action.SAVE", null, this, Audio44646_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44646_playlist.json");

	    Audio44646_PlaylistManager.setPlaylist(mPlaylist);

        startService(intent);
    }

	/**
	 * Listens for the service's state, text, position, track and error broadcasts. A second call
	 * while registered does nothing.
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

	private void unregisterAudioServiceReceiver() {
	    if (mAudioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
		    mAudioServiceReceiver = null;
	    }
	}

	/**
	 * The receiver for ringtone results is registered and unregistered with the other receivers in
	 * onStart and onStop.
	 */
	private void registerSetRingtoneReceiver() {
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

	private void unregisterSetRingtoneReceiver() {
		if (mSetRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
	}

	/**
	 * Listens for the manager's load, expand, save and error results while the activity is
	 * started.
	 */
	private void registerPlaylistManagerReceiver() {
    	if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44646.PlaylistManager.broadcast.ERROR");
     		filter.addCategory(Intent.CATEGORY_DEFAULT);

	    	mPlaylistManagerReceiver = new PlaylistManagerReceiver();
	    	if (mPlaylistManagerReceiver != null) {
	    	    localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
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
	 * Registers the cache broadcast receiver under the same null-guard pattern as the other
	 * receivers.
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

	private void unregisterAudioCacheServiceReceiver() {
	    if (mAudioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
		    mAudioCacheServiceReceiver = null;
	    }
	}

    /**
     * The mode is stored by enum name and written with commit, so it is on disk before the method
     * returns.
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

	/**
	 * The stored string must match a PlaylistMode constant, since Enum.valueOf throws
	 * IllegalArgumentException otherwise. A missing key yields SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPreferences();

		if (prefs != null)
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));

		return playlistMode;
    }

    /**
     * Music mode reads the saved mode, and other modes use SEQUENTIAL. The playlist, then the
     * service, then SEQUENTIAL are consulted only if that value is null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;

		if (isInMusicMode())
	        playlistMode = getPlaylistModeFromPrefs();
		else
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;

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
     * Audio modes advance automatically through the playlist, while the remaining podcast mode
     * plays items manually.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        return (isInAudioMode() ? Playlist.PlaybackMode.AUTOMATIC : Playlist.PlaybackMode.MANUAL);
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
	 * Same storage rule as the playlist mode, with OFF as the default when nothing is saved.
	 */
	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences();

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		return repeatMode;
    }

    /**
     * Radio and podcast modes force OFF. Other modes use the saved value, falling back to the
     * playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		if (isInRadioMode() || isInPodcastMode())
			repeatMode = Playlist.RepeatMode.OFF;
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
	 * The mode flags are fixed. Only music mode returns true here, so isInAudioMode is true,
	 * playback is AUTOMATIC and preferences come from AUDIO_PREFS_NAME.
	 */
	private boolean isInMusicMode() {
        return true;
    }

	private boolean isInRadioMode() {
	    return false;
    }

	private boolean isInSoundBoardMode() {
		return false;
	}

	private boolean isInPodcastMode() {
		return false;
	}

	private boolean isInAudioMode() {
	    return (isInMusicMode() || isInRadioMode() || isInSoundBoardMode());
    }

	/**
	 * Audio modes and the soundboard keep their modes in separate preference files.
	 */
	private SharedPreferences getPreferences() {
	    return getSharedPreferences((isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME), MODE_PRIVATE);
    }

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon at full tint,
	 * and ALL_TRACKS shows the plain icon at full tint. An unknown mode is drawn like OFF.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					int color = ThemeUtils.getColor(this, R.attr.colorPrimary);

					repeatImageView.setColorFilter(color);
					repeatImageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is already set, while SEQUENTIAL
	 * and unknown modes reset the drawable and dim it.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * Reads the effective modes through the getters, so the indicators follow the same
	 * pref-then-fallback rules.
	 */
	private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
	}

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences in
     * turn. A toast shows only for non-empty status text, so menu selections pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {

		if (mService != null)
			mService.setRepeatMode(repeatMode);

	    if (mPlaylist != null)
		    mPlaylist.setRepeatMode(repeatMode);

		setRepeatIndicator(repeatMode);

        saveRepeatModeToPrefs(repeatMode);

		if (statusText != null && statusText.length() > 0)
			statusToast(statusText);
	}

    /**
     * Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new state. For any other value
     * nothing is changed.
     */
    private void cycleRepeatMode() {
		Playlist.RepeatMode newRepeatMode = getRepeatMode();
		int stringId = -1;
		boolean setMode = true;

		switch (newRepeatMode) {
			case OFF:
				stringId = R.string.repeating_current_song;
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				break;

			case ONE_TRACK:
				stringId = R.string.repeating_all_songs;
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				break;

			case ALL_TRACKS:
				stringId = R.string.repeat_is_off;
				newRepeatMode = Playlist.RepeatMode.OFF;
				break;

			default:
				setMode = false;
				break;
		}

		if (setMode)
			setRepeatMode(newRepeatMode, getString(stringId));
	}

    /**
     * In music mode, shuffling reorders the local playlist first. The service's copy then copies
     * that sequence, so the list and the player agree on the order, and it shuffles on its own
     * only when there is nothing to copy from or the copy fails. Radio mode only records the mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusText) {
		if (isInMusicMode()) {
			if (mPlaylist != null) {
				mPlaylist.setPlaylistMode(playlistMode);

		        if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
			        mPlaylist.shuffleSequence();
	        }

			Playlist playerPlaylist = (mService != null ? mService.getPlaylist() : null);

			if (playerPlaylist != null) {
				playerPlaylist.setPlaylistMode(playlistMode);

		        if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {

		    		// mPlaylist can be null.

			        if ((mPlaylist == null) || !playerPlaylist.copySequence(mPlaylist))
				        playerPlaylist.shuffleSequence();
		        }
	        }

	        setShuffleIndicator(playlistMode);

            savePlaylistModeToPrefs(playlistMode);

		    if (statusText != null && statusText.length() > 0)
			    statusToast(statusText);
        } else if (isInRadioMode()) {
			if (mPlaylist != null)
				mPlaylist.setPlaylistMode(playlistMode);

			Playlist playerPlaylist = (mService != null ? mService.getPlaylist() : null);

			if (playerPlaylist != null)
				playerPlaylist.setPlaylistMode(playlistMode);

			savePlaylistModeToPrefs(playlistMode);

			if (statusText != null && statusText.length() > 0)
				statusToast(statusText);
		}
	}

    /**
     * -1 means the toolbar swatch gave no color, and the current background is kept.
     */
    private void setMediaControlsBackgroundColor(int mediaControlsBackgroundColor_) {
        if (mediaControlsBackgroundColor_ != -1) {
		    mediaControlsBackgroundColor = mediaControlsBackgroundColor_;

	        LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (mediaControlsLayout != null)
                mediaControlsLayout.setBackgroundColor(mediaControlsBackgroundColor);
        }
    }

    /**
     * Without a swatch color the tint comes from the toolbar theme's primary text color. The
     * dimmed tint is then derived from whichever tint was chosen, and is used for the shuffle and
     * repeat indicators.
     */
    private void setMediaControlColors(int mediaControlsColor_) {
        if (mediaControlsColor_ != -1)
            mediaControlsColor = mediaControlsColor_;
        else {
	        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	        if (themeId != 0)
	            mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeId));
        }

		mediaControlsColorDisabled = mediaControlsColor;

	    int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
	    if (themeId != 0)
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, themeId), mediaControlsColor);

	    ImageView playButton = (ImageView)findViewById(R.id.play);
	    if (playButton != null)
	        playButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

	    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	    if (pauseButton != null)
	        pauseButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

	    TextView trackTitle = (TextView)findViewById(R.id.track_title);
	    if (trackTitle != null)
	        trackTitle.setTextColor(mediaControlsColor);

	    TextView currentTime = (TextView)findViewById(R.id.time_current);
	    if (currentTime != null)
	        currentTime.setTextColor(mediaControlsColor);

	    ImageView prevButton = (ImageView)findViewById(R.id.prev);
	    if (prevButton != null)
	        prevButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

	    ImageView nextButton = (ImageView)findViewById(R.id.next);
	    if (nextButton != null)
	        nextButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);

	    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null)
	        shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);

	    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null)
	        repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);

	    TextView totalTime = (TextView)findViewById(R.id.time_total);
	    if (totalTime != null)
	        totalTime.setTextColor(mediaControlsColor);
    }

    /**
     * Marks the track as current, then needs both the adapter's item and a connected service. It
     * pushes the playlist and settings to the service and starts it with the play action and track
     * index. In podcast mode it adds a saved seek position when one exists (pos >= 0).
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null)
            mPlaylist.setCurrentTrack(trackIndex);

        AudioItem audioItem;

        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem)adapter.getItem(trackIndex);
        } else {
            AudioAdapter adapter = (AudioAdapter)mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem != null && (mService != null)) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);

            if (isInPodcastMode() && (mAudioCacheService != null)) {
                int pos = mAudioCacheService.getSeek(audioItem.getFile());

                if (pos >= 0)
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", pos);
            }

            startService(intent);

            // Forces setStatusText to look the title view up again.
            mTitle = null;

			// Binding with the same play intent connects this activity if it was not bound. When
			// bound, the controls are refreshed straight away.
			if (!mBound) {
				mBinding = true;

				bindService(intent, mConnection, BIND_AUTO_CREATE);
			} else {
			    attachSeekBar();
			}
        }
    }

    /**
     * Download is offered unless the file is queued, downloading, downloaded or playing. Without a
     * bound cache service nothing is offered.
     */
    private boolean canDownload(String file) {

        // Downloading is offered unless the file is queued, downloading, downloaded or playing.

        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) &&
            (status != CacheItem.Status.PLAYING));
    }

    /**
     * Only an active download counts; queued files do not.
     */
    private boolean isDownloading(String file) {

        // Return true if and only if the file is currently being downloaded.

        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Queued and active downloads both count.
     */
    private boolean isDownloadingOrQueued(String file) {

        // Return true if the file is queued or is currently being downloaded.

        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
    }

    /**
     * Stream is offered unless the file is streaming, downloading, downloaded or playing.
     */
    private boolean canStream(String file) {

        // Streaming is offered unless the file is streaming, downloading, downloaded or playing.

        if (mAudioCacheService == null)
            return false;

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) &&
            (status != CacheItem.Status.PLAYING));
    }

    /**
     * Checks run in this order: writable storage, a playlist, a valid item, not an isShoutcast
     * item, and, for the ringtone type, a phone. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. Each failed check shows its own toast and stops.
     */
    private void setAsRingtone(int position, int type) {
		if (isExternalStorageWriteable()) {
			AudioItem audioItem = null;

			if (mPlaylist != null) {
				if (mPlaylist.isValidTrack(position))
					audioItem = (AudioItem)mPlaylist.getItem(position);

				if (audioItem != null) {

					// Live streams can't be used as ringtones.

					if (audioItem.getTrackType().isShoutcast()) {
						Toast.makeText(
							this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
		            intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException. The callers pass only these three.
	 */
	private String getRingtoneTypeAsString(int ringtoneType) {
		int stringId = -1;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

    /**
     * The pending action is recorded first so later callbacks know what to do. Without the
     * permission, a rationale dialog or a direct request follows. With it already granted, the
     * action runs at once, using the type just stored, and then the pending state is cleared.
     */
    private void requestWriteExternalStoragePermission(final int requestCode, int position) {
	    mPermissionRequestType = requestCode;
	    mPermissionRequestPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The stored type is reused as the request code, so
                                                    // onRequestPermissionsResult can map it back to a
                                                    // ringtone type.
                                                    ActivityCompat.requestPermissions(Audio44646.this,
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
                                        public void onCancel(DialogInterface dialog) {
                                            mPermissionRequestType = -1;
                                            mPermissionRequestPosition = -1;
                                        }
                                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted.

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
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps, which reach neither button.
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
     * From API 23 (M) the system-settings write permission must be granted through the settings
     * screen. On older versions it is assumed.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the pending action, then offers to open the write-settings screen for this package.
     * The answer comes back in onActivityResult with SYSTEM_SETTINGS_WRITE_REQUEST; declining
     * clears the pending action.
     */
    private void askToModifySystemSettings(int ringtoneType, int position) {
	    mPermissionRequestType = ringtoneType;
	    mPermissionRequestPosition = position;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:org.velreria.app08"));
                                            startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                        }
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

    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Builds "title (artist, album, date)" with only the parts that are present, then wraps the
     * result in the listening_to string. For example, title "Song", artist "A" and date "2001"
     * give "Song (A, 2001)". Podcast dates are parsed and reformatted, an item without a title
     * falls back to its file, and podcast or isShoutcast items get the file appended.
     */
    private String getShareTextForItem(AudioItem item) {
	    String titleString = "";

	    if (item != null) {
		    String title = item.getTitle();

		    if (title != null && title.length() > 0) {
			    String artist = item.getArtist();
			    String album = item.getAlbum();
				String date = item.getDate();

			    boolean haveArtist = (artist != null && artist.length() > 0);
			    boolean haveAlbum = (album != null && album.length() > 0);
			    boolean haveDate = (date != null && date.length() > 0);

				titleString = title;

				if (haveArtist || haveAlbum || haveDate) {
					titleString = title + " (";

					if (haveArtist) {
						titleString = titleString + artist;

						if (haveAlbum) {
							titleString = titleString + ", ";
							titleString = titleString + album;
						}

						if (haveDate) {
							if (isInPodcastMode()) {
								Date publishedDate = DateHelper.parseDate(date);

								titleString = titleString + ", ";
								titleString = titleString + DateUtils.formatDateTime(
									this, publishedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							} else {
								titleString = titleString + ", ";
								titleString = titleString + date;
							}
						}
					} else if (haveAlbum) {
						titleString = titleString + album;

						if (haveDate) {
							if (isInPodcastMode()) {
								Date publishedDate = DateHelper.parseDate(date);

								titleString = titleString + ", ";
								titleString = titleString + DateUtils.formatDateTime(
									this, publishedDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
							} else {
								titleString = titleString + ", ";
								titleString = titleString + date;
							}
						}
					} else if (haveDate) {
						if (isInPodcastMode()) {
							Date publishedDate = DateHelper.parseDate(date);

							titleString = titleString + DateUtils.formatDateTime(this, publishedDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						} else {
							titleString = titleString + date;
						}
			    	}

					titleString = titleString + ")";
				}

			    if (isInPodcastMode() || item.isShoutcast()) {
					if (titleString.length() > 0)
						titleString = titleString + " ";

					titleString = titleString + item .getFile();
				}
			} else {
			    String file = item.getFile();

			    if (file != null && file.length() > 0)
			        titleString = item.getFile();
			}
	    }

		return getString(R.string.listening_to, titleString);
	}

	/**
	 * Class names of the parent activities, used by the parent navigation check.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * When the settings screen returns with write access granted, the stored ringtone request
	 * moves on to the storage permission step. Without access, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
	            if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1))
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
            } else {
	            mPermissionRequestType = -1;
	            mPermissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Each of the three codes sets its ringtone type only when the first result is granted. Other
	 * codes go to the superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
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
	    }

	    mPermissionRequestType = -1;
	    mPermissionRequestPosition = -1;
    }

	/**
	 * The order matters. The broadcast manager is obtained before any receiver can register, and
	 * the controls are inflated before the views are looked up. Saved state is restored before the
	 * playlist decision, because it decides the max age of the load.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio44646.this);

		setToolbarTitle(R.string.Audio44646_activity_title);
        initializeActivity();

	    mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
	    mRecyclerView.setHasFixedSize(true);

	    mLayoutManager = new LinearLayoutManager(this);
	    mRecyclerView.setLayoutManager(mLayoutManager);

	    if (mActivityIndex == -1)
		    mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);

		boolean resettingTrackInfo = false;

        // Restore state.

		if (savedInstanceState != null) {
			// Restores the track-info snapshot and flags saved by onSaveInstanceState. A saved
			// in-progress item marks the lookup as interrupted.
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");

			mGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (mGettingTrackInfo != null)
				resettingTrackInfo = true;

			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");

            // Puts the saved status back in the title view right away rather than waiting for a
            // service broadcast.
            if (mStatusText != null)
            	setStatusText(mStatusText);

	        mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

		Intent intent = getIntent();

		if (intent != null) {
			// The index of the track to play automatically, or -1 when the intent has none. The
			// service connection or initializeList consumes it.
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		mAutoplayFirstTrack = false;

		// When the manager is idle, the playlist is either requested from it (expandable arrays)
		// or built directly from the resources. When it is busy, the result will arrive by
		// broadcast.
		if (!Audio44646_PlaylistManager.isLoadingOrExpanding(this)) {
		    mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(
		        this, R.array.Audio44646_track_types, R.array.Audio44646_track_files);

			if (mPlaylistIsExpandable) {
			    // The refresh action is kept because an expandable playlist can be re-expanded
			    // from the menu, and the load result arrives later through
			    // PlaylistManagerReceiver.
			    mNeedRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being shown or fetched.

				loadPlaylist((!mShowingTrackInfo && !resettingTrackInfo) ? MAX_AGE_MILLISECS : 0);
			} else {
		    	// A plain playlist is built synchronously from the four resource arrays and shown
		    	// at once.
		    	mPlaylist = new Playlist.Builder(this)
			        .setFolder("Audio44646/playlist_360840_57219_44646")
					.setItems(this, R.array.Audio44646_track_files, R.array.Audio44646_track_titles, R.array.Audio44646_track_descriptions, R.array.Audio44646_track_types)
			        .setPlaybackMode(getPlaybackMode())
			        .setPlaylistMode(getPlaylistMode())
			        .setRepeatMode(getRepeatMode())
			        .setActivityClassName(getActivityClassNameForPlaylist())
			        .build();

                initializeList();
		    }
		} else {
            // On a fresh start the flags are computed here. After recreation they already came
            // from the saved state.
            if (savedInstanceState == null)
			    mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(
				    this, R.array.Audio44646_track_types, R.array.Audio44646_track_files);

			// A running expansion shows the spinner again; it is deferred if the menu does not
			// exist yet.
			if (Audio44646_PlaylistManager.isExpanding(this))
				startProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.insertBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), false);

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
		    mOriginalRotation = display.getRotation();

	    // -1 selects theme-derived colors until onToolbarSwatchReady supplies real ones.
	    setMediaControlColors(-1);
	}

	/**
	 * In audio modes the stub is replaced by the music-controls layout. setInflatedId(-1) leaves
	 * the inflated root with its own id, and the stub is hidden if inflation returns nothing.
	 * Every control button found is then routed to onClick.
	 */
	private void initializeActivity() {
		if (isInAudioMode()) {
            ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.music_controls);
                viewStub.setInflatedId(-1);

                View controlsView = viewStub.inflate();
                if (controlsView == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }

		if (mPlayButton == null)
		    mPlayButton = (ImageButton)findViewById(R.id.play);

		if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);

		if (mPauseButton == null)
		    mPauseButton = (ImageButton)findViewById(R.id.pause);

		if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);


		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
            shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
            repeat.setOnClickListener(this);
	}

	@Override
	protected boolean isParentReachable() {
		return mParentCheck.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44646_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Play restarts the service on this playlist at its current track, or 0 when there is no
     * playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * only the local selection moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (mService != null) {
	                mService.setPlaylist(mPlaylist);
	                mService.setPlayerType(mPlayerType);

		            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
		            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentTrack() : 0));
		            intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
		            startService(intent);

					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(),
						"action", "Play");

		            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44646", null);
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
	                startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
	                startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.prev) {
	            if (isSamePlaylist()) {
		            startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
		            mPlaylist.goToPreviousTrack();

			        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			        if (adapter != null)
				        adapter.notifyDataSetChanged();
		        } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
            } else if (id == R.id.next) {
	            if (isSamePlaylist()) {
		            startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
		            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

			        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			        if (adapter != null)
				        adapter.notifyDataSetChanged();
		        } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
            } else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
				cycleRepeatMode();
			}
        }
    }

	/**
	 * attachSeekBar runs immediately so the controls show the idle state until the service
	 * connection arrives and refreshes them.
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
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * refresh task is cancelled before the service is unbound, and the cached views are nulled so
	 * onStart looks them up again.
	 */
	@Override
	protected void onStop() {
	    super.onStop();

		if (mPlaylistIsExpandable && !Audio44646_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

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
     * Picks the menu for the current mode, pins share to the toolbar, and keeps the refresh item
     * only when needed. A progress start requested earlier runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
		int menuLayoutId;

		if (isInMusicMode())
			menuLayoutId = R.menu.audio_list_options_menu;
		else if (isInRadioMode())
			menuLayoutId = R.menu.radio_list_options_menu;
		else if (isInPodcastMode())
			menuLayoutId = R.menu.podcast_list_options_menu;
		else
			menuLayoutId = R.menu.soundboard_list_options_menu;

        menuInflater.inflate(menuLayoutId, menu);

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

			if (mStartProgressWhenActionReady)
				startProgress();
		} else {
			mRefresh = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, (isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled()));
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes. The soundboard menu
     * only knows OFF and ONE_TRACK, and podcast mode shows "go to current track" only when this
     * playlist has a current track in the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (isInMusicMode()) {
            MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeMenuItem != null) {
		        SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
		        if (shuffleModeSubMenu != null) {
		            int itemId = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		            MenuItem shuffleMenuItem = shuffleModeSubMenu.findItem(itemId);
		            if (shuffleMenuItem != null)
		                shuffleMenuItem.setChecked(true);
	            }
            }

	        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
	        if (repeatModeMenuItem != null) {
		        SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
		        if (repeatModeSubMenu != null) {
			        Playlist.RepeatMode repeatMode = getRepeatMode();
		            int itemId = R.id.repeat_mode_off;

					switch (repeatMode) {
						case OFF:
					        itemId = R.id.repeat_mode_off;
                            break;

						case ONE_TRACK:
							itemId = R.id.repeat_mode_single;
							break;

						case ALL_TRACKS:
					        itemId = R.id.repeat_mode_all;
                            break;
					}

	                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(itemId);
	                if (repeatMenuItem != null)
		                repeatMenuItem.setChecked(true);
	            }
			}
        } else if (isInSoundBoardMode()) {
	        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
	        if (repeatModeMenuItem != null) {
		        SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
		        if (repeatModeSubMenu != null) {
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

	                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(itemId);
	                if (repeatMenuItem != null)
		                repeatMenuItem.setChecked(true);
	            }
			}
		} else if (isInPodcastMode()) {
			MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
			if (gotoItem != null)
				gotoItem.setVisible((mPlaylist != null) && (mService != null) &&
					(mPlaylist.hasSameIds(mService.getPlaylist())) && (mPlaylist.getCurrentTrack() != -1));
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id selects the action and the item id is the row position. An item id of -1 is
     * left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

        int menuItemId = item.getItemId();
        int groupId = item.getGroupId();

        switch (groupId) {
            case ID_CONTEXT_MENU_RINGTONE:
				if (bContextRingtoneEnabled) {
					// Without system-settings write access the user is first sent to the settings
					// screen, and the storage permission step follows when access is granted.
					if (canModifySystemSettings())
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
                    else
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);

				    return true;
				}
				break;


			case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (bContextNotificationSoundEnabled) {
					if (canModifySystemSettings())
					    requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);
                    else
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);

					return true;
                }
                break;

			case ID_CONTEXT_MENU_ALARM_SOUND:
				if (bContextAlarmSoundEnabled) {
					if (canModifySystemSettings())
					    requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);
                    else
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);

					return true;
                }
                break;

			case ID_CONTEXT_MENU_SHARE:
				if (bContextShareEnabled) {
					Intent shareIntent = createShareIntent(menuItemId);
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
				    }
			    }
				break;

			case ID_CONTEXT_MENU_TRACK_INFO:
				if (mPlaylist != null) {
				    AudioItem audioItem = (AudioItem)mPlaylist.getItem(menuItemId);
					if (audioItem != null) {
						audioItem.getTrackType().isShoutcast();

						mGettingTrackInfo = audioItem;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// lookup for mGettingTrackInfo.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

		        return true;

			case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
	                    // A fresh request code keeps this PendingIntent from matching one already
	                    // created for another track.
	                    int requestCode = RequestCode.getNext();
						PendingIntent loadAndPlayIntent = getPendingLoadAndPlayIntent(
							this, mPlaylist, mPlayerType, menuItemId, audioItem.getTitle(), requestCode, 0);

	                    if (loadAndPlayIntent != null) {
		                    // With the cache service bound, the download is requested directly,
		                    // and the PendingIntent starts playback when it finishes. Otherwise
		                    // the same request goes out as a DOWNLOAD intent with autoplay extras.
		                    if (mAudioCacheService != null) {
		                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, loadAndPlayIntent);
		                    } else {
		                        Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
		                        intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
	    	                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
		                        startService(intent);
		                    }

							AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(),
								"action", "Play");
							AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44646", null);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

						return true;
                    }
                }

				break;

			case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(menuItemId);
                    if ((audioItem != null) && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
		                // A plain download without autoplay, sent directly or through a DOWNLOAD
		                // intent.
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

                break;

            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null) {
                    // Reads the field once so the service cannot disappear between the check and
                    // the call.
                    AudioCacheService audioCacheService = mAudioCacheService;
                    if (audioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getFile());

                            return true;
                        }
                    }
                }

                // The selection is consumed even when no download could be cancelled.
                return true;

            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(menuItemId);

				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(),
					"action", "Play");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44646", null);

                return true;

            case ID_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (mService != null && (mPlaylist != null)) {

			        boolean sameTrack = (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(menuItemId));
			        if (sameTrack) {
		                mService.setPlayerType(mPlayerType);
		                mService.setUseAudioCache(isInPodcastMode());

                        Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
	                    startService(intent);
                    }

                    return true;
                }

                break;

            case ID_CONTEXT_MENU_STOP:
                if (mService != null && (mPlaylist != null)) {
	                boolean sameTrack = (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(menuItemId));

			        if (sameTrack) {
		                mService.setPlayerType(mPlayerType);
		                mService.setUseAudioCache(isInPodcastMode());

		                Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
	                    startService(intent);
	                }

	                return true;
	            }
	        	break;

			// For the current track, playback seeks to 0 and the stored resume position is
			// cleared. For any other row, only the stored resume position is cleared. Either way
			// the rows are redrawn.
			case ID_CONTEXT_MENU_REWIND:
	            if (mService != null && (mPlaylist != null)) {
		            boolean sameTrack = (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(menuItemId));
			        boolean shouldNotify = false;

			        if (sameTrack) {
		                mService.setPlayerType(mPlayerType);
		                mService.setUseAudioCache(isInPodcastMode());

		                mService.seekTo(0);

					    if (mAudioCacheService != null)
						    mAudioCacheService.setSeek(mPlaylist.getFile(menuItemId), 0);

			            shouldNotify = true;
			        } else if (mAudioCacheService != null) {
				        mAudioCacheService.setSeek(mPlaylist.getFile(menuItemId), 0);
			            shouldNotify = true;
			        }

			        if (shouldNotify) {
			            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();
				            return true;
			            }
			        }
		        }

		        break;

			// Deletes the downloaded file directly or through a DELETE intent when the cache
			// service is not bound.
			case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
	                        mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                            return true;
                        } else {
		                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
		                    startService(intent);
		                }
                    }
                }

                return true;

			default:
				return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // The list position is saved first, so the rebuilt list scrolls back to the same row
            // after expansion.
            case R.id.refresh:
	            saveListPositionToPrefs();
				expandRemotePlaylistItems();

				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(),
					"action", "Refresh");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44646", null);
				AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);

                handled = true;
			    break;

			case R.id.stop:
	            if (mService != null) {
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
	            }

	            handled = true;
			    break;

			case R.id.share:
				intent = createShareIntent();

			    if (intent != null) {
			        startActivity(intent);
			        handled = true;
			    }

				break;

	        // The shuffle items leave handled false, so the superclass also receives them after
	        // the mode is set.
	        case R.id.shuffle_mode_off:
		        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			// Repeat changes need a playlist; without one the item falls through to the
			// superclass.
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

			// Relaunches this activity with CLEAR_TOP and the current track index, handing the
			// playlist over through the manager's static field. A toast is shown instead when
			// nothing is current.
			case R.id.goto_current_track:
				intent = null;

				if ((mPlaylist != null) && (mService != null) && isInPodcastMode()) {
					boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					int currentTrack = mPlaylist.getCurrentTrack();

					if (isSamePlaylist && (currentTrack != -1)) {
						intent = new Intent(this, Audio44646.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Audio44646_PlaylistManager.setPlaylist(mPlaylist);
					}
				}

				if (intent != null)
					startActivity(intent);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Only podcast mode has a preferences screen here.
			case R.id.preferences:
				if (isInPodcastMode()) {
					intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);

					handled = true;
				}

				break;
        }

        if (!handled) {
	        if (super.onOptionsItemSelected(item))
		        return true;
	        else
		        return false;
        }

        return true;
    }

    /**
     * Static so it can be built without a live activity. The PLAY intent carries the track, player
     * type, playlist id, manager prefix and an optional title. It also wraps a load request for
     * the saved JSON playlist with a max age of 0 in a PendingIntent, so the service can reload
     * the playlist itself.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title) {
        Intent serviceIntent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);

        serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);

	    if (playlist != null)
		    serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());

        serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44646_PlaylistManager.getPlaylistManagerPrefix());

	    if (title != null && !title.isEmpty())
		    serviceIntent.putExtra("org.velreria.app08.extra.TITLE", title);

	    Intent loadIntent = Audio44646_PlaylistManager.getLoadIntent(context, "Audio44646_playlist.json", 0L);

	    if (loadIntent != null)
		    serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));

        return serviceIntent;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and flags.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title,
	    int requestCode, int flags) {
	    Intent serviceIntent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);

	    if (serviceIntent != null)
		    return PendingIntent.getService(context, requestCode, serviceIntent, flags);

	    return null;
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		    String action = intent.getAction();

			if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Don't care.
			} else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not handled here.
			}
		}
	}

	/**
	 * Applies manager results. A loaded or expanded playlist replaces the local one, takes the
	 * current modes, picks up the service's track and state, and is shown. A failed load falls
	 * back to expanding from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		    String action = intent.getAction();

			if ("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced. A service with no playlist also counts as
                // the same, so it will receive the new one.
                boolean isSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist)));
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.PlaylistMode playlistMode = getPlaylistMode();

			    Playlist playlist = Audio44646_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    // The preferred modes are applied on top of the loaded playlist, so saved
                    // shuffle and repeat choices win over the file's values.
                    mPlaylist = playlist;
	                mPlaylist.setRepeatMode(repeatMode);
	                mPlaylist.setPlaylistMode(playlistMode);

				    // Carry the current track and player state over from the service.

			        synchronizeWithService(mPlaylist);

				    // The list is rebuilt after synchronising, so rows show the track and state
				    // taken from the service.
				    initializeList();

		            initializeIndicators();
	                // The loaded playlist is saved straight back, including the state just taken
	                // from the service.
	                savePlaylist();

	                if (isSamePlaylist) {

	                    // Hand the new playlist to the service.

				        mService.setPlaylist(mPlaylist);
				        mService.setPlayerType(mPlayerType);
	                }

                    if (isInMusicMode())
                        attachSeekBar();

                    if (isInRadioMode())
                        attachCurrentTime();

					if (mService != null && isSamePlaylist()) {
						if (mService.getState() == AudioService.State.Paused)
							startTimeBlink();
					}

				    if (isInPodcastMode())
					    supportInvalidateOptionsMenu();
                }
			} else if ("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expanding the resource
				// arrays.
				expandRemotePlaylistItems();
			} else if ("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist)));
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.PlaylistMode playlistMode = getPlaylistMode();

			    Playlist playlist = Audio44646_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
	                mPlaylist.setRepeatMode(repeatMode);
	                mPlaylist.setPlaylistMode(playlistMode);

				    // Carry the current track and player state over from the service.

				    synchronizeWithService(mPlaylist);

				    initializeList();

		            initializeIndicators();

	                if (isSamePlaylist) {

	                    // Hand the new playlist to the service.

				        mService.setPlaylist(mPlaylist);
				        mService.setPlayerType(mPlayerType);
	                }

				    if (isInPodcastMode())
					    supportInvalidateOptionsMenu();
                }

				// The spinner stops after an expansion result even when no playlist arrived.
				stopProgress();
            } else if ("org.velreria.app08.Audio44646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't care.
            } else if ("org.velreria.app08.Audio44646.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status string must name a PlaylistManagerStatus constant. Only an
					// expansion error needs action, because it has to stop the spinner.
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);

					switch (playlistManagerStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							// Nothing to do.
							break;

						case ERROR_EXPANDING:
							stopProgress();
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onRestart() {
	    super.onRestart();

		// The manager's last status decides: after an expand the playlist is expanded again, and
		// after a save it is reloaded with the one-day limit.
		if (mPlaylistIsExpandable) {
			PlaylistManagerStatus loadExpandStatus = Audio44646_PlaylistManager.getStatus(this);

			if (loadExpandStatus == PlaylistManagerStatus.EXPANDED)
				expandRemotePlaylistItems();
			else if (loadExpandStatus == PlaylistManagerStatus.SAVED)
				loadPlaylist(MAX_AGE_MILLISECS);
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
    * Saves the scroll position whenever the activity leaves the foreground, so it survives even
    * when the activity is not destroyed.
    */
   @Override
	protected void onPause() {
	    super.onPause();

	    saveListPositionToPrefs();

		mOrientationChanging = false;
	}

	/**
	 * The scroll offset is read from the live dialog view only while the dialog is showing.
	 * Otherwise the value already held stays unsaved, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		 if (mGettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);

		savedInstanceState.putString("LastBad7Html", mLastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

		if ((mShowingTrackInfo) && (mTrackInfoView != null)) {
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Negative positions are ignored. Podcast mode opens this activity for the row after an
	 * interstitial ad, and other modes play the row directly.
	 */
	@Override
	public void itemClicked(int position) {
	    if (position < 0)
		    return;

	    if (isInPodcastMode()) {
			Intent intent = new Intent(this, Audio44646.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);

			Audio44646_PlaylistManager.setPlaylist(mPlaylist);

			AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
	    } else {
		    playTrack(position);

			AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(),
				"action", "Play");

		    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44646", null);
	    }
    }

	/**
	 * Gives "audio_event" for this activity type.
	 */
	private String getFirebaseActivityTypeEventName() {
		return (ACTIVITY_TYPE.toLowerCase() + "_event");
	}

	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}

	/**
	 * The swatch's title color tints the controls background, and its body color tints the buttons
	 * and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
	    setMediaControlsBackgroundColor(titleColor);
	    setMediaControlColors(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.insertBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), false);
	}

	/**
	 * Flags that the activity is being recreated for a configuration change rather than closed.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps the controls in step with the service, but only for broadcasts while the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		    String action = intent.getAction();

		    // Only broadcasts about the playlist shown here matter.

		    if (!isSamePlaylist())
			    return;

			// Paused starts the blink, Playing reattaches the counters, Preparing resets them to
			// zero, and Stopped clears the bar. Every state ends with a redraw of the rows.
			if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("org.velreria.app08.extra.STATE");
				intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
				AudioService.State state = AudioService.State.valueOf(statusString);

				switch (state) {
			        case Paused:
				        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
					    break;

				    case Playing:
				        if (isInMusicMode())
				            attachSeekBar();
                        else if (isInRadioMode())
                            attachCurrentTime();
		                updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
					    break;

				    case Preparing:
					    if (mService != null)
						    setStatusText(mService.getNowPlayingText());

					    updatePlayPauseMediaButtons(true);
					    stopTimeBlink();
					    if (mSeekBar != null)
						    mSeekBar.setProgress(0);
					    setTimeCurrent(INITIAL_COUNTER_STRING);
	                    break;

	                case Stopped:
                        stopSeekBar();
	                    updatePlayPauseMediaButtons(false);
                        stopTimeBlink();

                        // Stopping blanks the status only when real text is shown, so the no-track
                        // placeholder stays visible.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
	                        setStatusText("");

					    break;
				}

				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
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
					String statusString = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the placeholder. While stopped, new text is blanked
					// unless the placeholder is showing: with "Song" on screen and the service
					// stopped, the title becomes "".
					if (statusString == null || statusString.length() == 0) {
						statusString = getString(R.string.no_track);
					} else {
					    if ((mService != null) && (mService.getState() == AudioService.State.Stopped)) {
                            if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
				                statusString = "";
                        }
                    }

					setStatusText(statusString);
				}
			} else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
				// Error messages replace the status text; a missing message leaves it unchanged.
				String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}

	/**
	 * Empty or null messages are ignored. The single toast is created on first use and then
	 * reused.
	 */
	private void statusToast(String sMessage) {
	    if (sMessage != null && sMessage.length() > 0) {
			if (mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (mToast != null) {
			    mToast.setText(sMessage);
			    mToast.show();
			}
	    }
	}

	/**
	 * Reacts to cache events only in podcast mode: status changes redraw the rows, deletions of
	 * playlist files are announced, and errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		    if (!isInPodcastMode())
			    return;

		    String action = intent.getAction();

		    if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
		    		("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
		        String fromFile = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
		        if ((fromFile != null) && (fromFile.length() > 0)) {
			        if (mPlaylist != null) {
				        mPlaylist.findByFile(fromFile);
				    }
			    }
		    } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
			    String fromFile = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

			    if ((fromFile != null) && (fromFile.length() > 0)) {
					if (mPlaylist != null) {
						int track = mPlaylist.findByFile(fromFile);

						if (track != -1) {
							Toast.makeText(Audio44646.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
			    }
	        } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
			    String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
		        if (message != null && message.length() > 0)
			        Toast.makeText(Audio44646.this, message, Toast.LENGTH_LONG).show();
			} else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");

				if (filename != null) {
					if (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME)) {
						refreshAudioCache();

					    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					    if (adapter != null)
						    adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The identity check only matches the shared object SevenData.emptyItem returns, which selects
	 * title-only info. With data, a title "Station" and song "Tune" become "Station", two line
	 * breaks, then "Tune", followed by status and listener lines. Any non-zero stream status
	 * counts as online.
	 */
	private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
		if ((sevenData != null) && (sevenData != SevenData.emptyItem())) {

			// Put the 7.html info into the track info dialog.

			String newline = System.getProperty("line.separator");

			if (sevenData.getSongTitle().length() > 0)
				mTrackInfoTitle = audioItem.getTitle() + newline + newline + sevenData.getSongTitle();
			else
				mTrackInfoTitle = audioItem.getTitle();

			mTrackInfoShoutcast = getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			mTrackInfoShoutcast = mTrackInfoShoutcast + newline +
				getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners());

			mTrackInfoShoutcast = mTrackInfoShoutcast + newline +
				getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners());

			mTrackInfoShoutcast = mTrackInfoShoutcast + newline +
				getString(R.string.metadata_max_listeners, sevenData.getMaxListeners());

			mTrackInfoShoutcast = mTrackInfoShoutcast + newline +
				getString(R.string.metadata_bitrate, sevenData.getBitrate());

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
	 * Clears the in-progress markers at once and posts the dialog work to the handler. It then
	 * runs on the thread that created the activity, after the current callback returns.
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

					// The label is computed after the lookup, so a URL just marked bad is reported
					// as invalid.
					AnalyticsUtils.trackAndromoEvent(
							ACTIVITY_TYPE, "Show Track Info", (canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html"), null);
				}
			});
		}
	}

	/**
	 * Managed dialogs are created once per id and reused. The track info dialog keeps its view in
	 * mTrackInfoView, and both its buttons clear mShowingTrackInfo. Cancelling the progress dialog
	 * cancels the running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(Audio44646.this)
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

			case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog, and it
                        // stays managed until removed elsewhere.
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

		return super.onCreateDialog(id);
    }

	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides those with no
	 * text. For the progress dialog it starts the lookup for mGettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (mShowingTrackInfo && (mTrackInfoView != null)) {
					TextView titleText = (TextView)mTrackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
					View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);

					if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null) {
							artistText.setText(mTrackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
					View albumLine = mTrackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);

					if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null) {
							albumText.setText(mTrackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
					View yearLine = mTrackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);

					if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null) {
							yearText.setText(mTrackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);

					if ((mTrackInfoShoutcast != null) &&	(mTrackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null) {
							shoutcastText.setText(mTrackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)mTrackInfoView.findViewById(R.id.description_text);

					if ((mTrackInfoDescription != null) &&	(mTrackInfoDescription.length() > 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null) {
							descriptionText.setText(mTrackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The restored scroll offset is applied in a post, after the text has
							// been laid out, so the offset can be reached.
							final ScrollView scrollview = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:
				getTrackInfo(mGettingTrackInfo);

				break;
		}
	}

	/**
	 * Cancels any metadata lookup so no dialog is shown after the activity is gone, and drops the
	 * service reference.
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
	 * No menu is built for an invalid position. Outside podcast mode it offers track info and the
	 * enabled ringtone and share entries. In podcast mode the entries depend on cache status, on
	 * whether the row is the service's current track, and on the stored resume position.
	 */
	@Override
	public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if ((mPlaylist == null) || !mPlaylist.isValidTrack(position))
		    return;

	    AudioItem item = mPlaylist.getItem(position);

	    if (item != null) {
		    menu.setHeaderTitle(item.getTitle());

			if (isInAudioMode())
				menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (!isInPodcastMode()) {
			if (bContextRingtoneEnabled) {
			    if (isPhone())
				    menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (bContextNotificationSoundEnabled)
				menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (bContextAlarmSoundEnabled)
				menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (bContextShareEnabled)
				menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		} else {
			if (mAudioCacheService != null) {

				// Remote, non-SHOUTcast items that aren't cached yet get the download and stream entries.

				if ((item != null) && item.isStreaming() && !item.isShoutcast() && !mAudioCacheService.isCached(item.getFile())) {
					// Download entries need the download switch and an item that is not queued,
					// downloading, downloaded or playing. Download-and-play is also withheld while
					// the file streams.
					if (mDownloadEnabled && canDownload(item.getFile())) {
						if (mAudioCacheService.getStatus(item.getFile()) != CacheItem.Status.STREAMING)
							menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);

			            menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}

					if (isDownloading(item.getFile()))
						menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

					if (canStream(item.getFile()))
		                menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

					// The row is the current track only when the service holds this playlist and
					// the row is its current index.
					boolean sameTrack = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position));

					if (sameTrack && mService.isPlaying())
		                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

					// Stop appears for a playing or paused current track, and rewind only when it
					// has moved past 0. Other rows get rewind when a resume position above 0 is
					// stored.
					if (sameTrack && (mService.isPlaying() || mService.isPaused())) {
						menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

				        if ((mService != null) && (mService.getCurrentPosition() > 0))
					        menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				    } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
						menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
	            } else {
					// Cached or local items use the player state stored in the playlist instead of
					// asking the service.
					boolean sameTrack = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(position));
					AudioService.State state = mPlaylist.getPlayerState();

					// Play is offered unless this very row is already playing.
					if (!sameTrack || (state != AudioService.State.Playing))
			            menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);

					if (sameTrack) {
						if ((state == AudioService.State.Playing) || (state == AudioService.State.Preparing))
				            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

						if (state != AudioService.State.Stopped)
							menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

				        if ((mService != null) && (mService.getCurrentPosition() > 0))
					        menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				    } else if (mAudioCacheService.getSeek(item.getFile()) > 0) {
						menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

				    // Delete is offered only for files the cache holds.
				    if ((item != null) && mAudioCacheService.isCached(item.getFile()))
					    menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}

			if (bContextShareEnabled)
				menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Runs off the UI thread in three levels. It fixes cached flags against files on storage,
	 * restarts queued downloads and stops stale playing entries, then marks the current track with
	 * the player's state. It returns whether any entry changed, so the list is redrawn only when
	 * needed.
	 */
	class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
	    }

		@Override
		protected Boolean doInBackground(Void... procParameters) {
		    boolean resetList = false;

			if ((mPlaylist != null) && (mAudioCacheService != null)) {
			    boolean hasReadAccess = FileUtils.isExternalStorageReadable();
			    boolean hasWriteAccess = FileUtils.isExternalStorageWriteable();

				boolean hasSameIds = false;
				AudioItem currentItem = null;

			    if (mService != null) {
				    hasSameIds = mPlaylist.hasSameIds(mService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as its
					// current item; the third level needs hasSameIds anyway.
					currentItem = hasSameIds ? mService.getCurrentItem() : AudioItem.emptyItem();
			    }

				int count = mPlaylist.size();

				// The loop checks isCancelled on each item, so cancel(true) from onStop ends it
				// between items.
				for (int index = 0; (index < count) && !isCancelled(); ++index) {
					AudioItem playlistItem = mPlaylist.getItem(index);

					if (playlistItem == null)
						continue;

					String file = playlistItem.getFile();
					boolean isCurrentTrack = (mService != null) && playlistItem.hasSameFileAs(currentItem);

					if (mAudioCacheService.containsKey(file)) {
						CacheItem cacheItem = mAudioCacheService.get(file);

						/* First level. Fix bad isCached states from deleted or restored files. */

						if (cacheItem.isCached()) {
							// Without read access the file counts as missing, so the cached flag
							// is cleared.
							boolean exists = (hasReadAccess && cacheFileExists(cacheItem.getCacheFile()));

							if (!exists) {
								mAudioCacheService.setIsCached(file, false);
								resetList = true;
							}
						} else {
							// DOWNLOADED without the cached flag is settled by the file: it is
							// marked cached if present, or reset to NONE if absent.
							if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
								boolean exists = (hasReadAccess && cacheFileExists(cacheItem.getCacheFile()));

								if (exists)
									mAudioCacheService.setIsCached(file, true);
								else
									mAudioCacheService.setStatus(file, CacheItem.Status.NONE);

								resetList = true;
							}
						}

						/* Second level. Restart queued downloads and mark items that are no longer current as stopped. */

						if (mService != null) {
							CacheItem.Status status = cacheItem.getStatus();

							// Queued downloads restart only with write access and for remote items
							// that are not isShoutcast.
							if (hasWriteAccess && (status == CacheItem.Status.QUEUED)) {
							    if (playlistItem.isStreaming() && !playlistItem.getTrackType().isShoutcast())
						        	mAudioCacheService.downloadAndAddToCache(playlistItem.getFile(), false, false);
							} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
								!(hasSameIds && isCurrentTrack)) {
								// PLAYING or STREAMING on anything but the service's current track
								// is left over from earlier playback and becomes STOPPED.
								mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
								resetList = true;
							}
						}
					}

					/* Third level. Reflect the player state for the current track. */

					if (hasSameIds && isCurrentTrack) {
						// A playing track becomes STREAMING or PLAYING depending on whether the
						// service reads a remote source, and a paused track becomes PAUSED.
						if (mService.isPlaying()) {
							if (mService.isRemoteDataSource())
								mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
							else
								mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);

						    resetList = true;
						} else if (mService.isPaused()) {
							mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
							resetList = true;
						}
					}
				}
			}

			return resetList;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && result && (mRecyclerView != null)) {
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each call starts a new task and keeps only the latest in the field, which onStop cancels.
	 */
	private void refreshAudioCache() {
		mRefreshAudioCacheTask = new RefreshAudioCacheTask();

		if (mRefreshAudioCacheTask != null)
	 	    mRefreshAudioCacheTask.execute();
	}

	/**
	 * Brings the local playlist in line with the service before it is handed over. When the two
	 * differ beyond player state but share ids, the current track is taken from the service. The
	 * service's state is copied, and the local playlist then replaces the service's.
	 */
	private void synchronizeWithService(Playlist localPlaylist) {
	    if ((mService != null) && (localPlaylist != null)) {
		    Playlist playlist = mService.getPlaylist();

		    if (playlist != null) {
			    Playlist.logOutGuts(localPlaylist, playlist);

		        // Callers pass mPlaylist itself, so this comparison and the later ones on
		        // localPlaylist concern the same object.
		        if (!playlist.equalsIgnorePlayerState(mPlaylist)) {

		            // A service working on a different playlist is left alone.

		            if (!playlist.hasSameIds(localPlaylist))
		                return;

				    // The service playlist's index is trusted only if its item has the same file
				    // as the service's current item. Otherwise that item is searched in the local
				    // playlist, first by equality and then by file.
				    int currentTrack = playlist.getCurrentTrack();
					AudioItem fromService;

				    if ((currentTrack == -1) ||
							!AudioItem.haveSameFile(playlist.getItem(currentTrack), mService.getCurrentItem())) {
						fromService = mService.getCurrentItem();

			            currentTrack = -1;

					    if (fromService != null) {
						    currentTrack = localPlaylist.find(fromService);

						    if (currentTrack == -1)
						        currentTrack = localPlaylist.findByFile(fromService.getFile());
						}
					}

				    // An index of -1 or one out of range leaves the local current track unchanged.
				    if (localPlaylist.isValidTrack(currentTrack))
				        localPlaylist.setCurrentTrack(currentTrack);
			    }

			    localPlaylist.setPlayerState(mService.getState());
			}

		    // Reached when the ids match or the service has no playlist; a service on a different
		    // playlist returned earlier.
		    mService.setPlaylist(localPlaylist);
		    mService.setPlayerType(mPlayerType);
		}
	}
}
