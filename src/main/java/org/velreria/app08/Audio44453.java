/*
 * Lists an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a download cache service and a playlist manager service beside it. The playlist is built from
 * resource arrays or, when they hold expandable items, loaded or expanded by the manager, whose
 * local broadcasts replace mPlaylist and sync it into the service. Clicks and menu items become
 * intents started on the service, and its broadcasts update the seek bar, time labels and
 * play/pause buttons. onStart binds and registers receivers and onStop undoes both, so service and
 * view references may be null outside that span.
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
 * Implements the adapters' click and context-menu callbacks for both list kinds, so rows report
 * their position here and that position is used directly as the playlist track index.
 */
public class Audio44453 extends AndromoActivity
	implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
	PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

	private static final String TAG = "AudioActivity";
	
	// Activity type
	private static final String ACTIVITY_TYPE = "Audio";
	
	// Key for preferences file that includes SharedPreferences
	public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
	/**
	 * Chosen by getPreferences when isInAudioMode() is false; audio mode uses AUDIO_PREFS_NAME
	 * instead, so playlist and repeat modes are kept in separate files for the two activity kinds.
	 */
	public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

	// Preferences keys
	public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Both keys store an enum's name(); the readers parse it back with valueOf, which throws
	 * IllegalArgumentException if the stored text is not a constant of that enum.
	 */
	public static final String REPEAT_MODE = "REPEAT_MODE";

	// Current time string for initialization
	private static final String INITIAL_COUNTER_STRING = "0:00";

	// Dialog ids
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing DIALOG_GETTING_TRACK_INFO is what starts a lookup: onPrepareDialog calls
	 * getTrackInfo for mGettingTrackInfo each time that dialog is prepared, and the result path
	 * removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group ids
	private static final int ID_CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each context menu entry is added with one of these as its group id and the row position as
	 * its item id; onContextItemSelected switches on the group id, so the values must stay
	 * distinct from each other.
	 */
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

	// Request codes
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * The first three codes go to requestPermissions and return in onRequestPermissionsResult;
	 * this one is an activity-result code for the write-settings screen and returns in
	 * onActivityResult, which then resumes the storage permission step.
	 */
	private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

	// Index for player type in service
	private static final int mPlayerType = 0;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

	private AudioService mService;
	/**
	 * mBinding is raised when bindService is called and mBound when onServiceConnected runs;
	 * bindToAudioService skips binding while either is set, and unbindFromAudioService unbinds
	 * when either is set.
	 */
	private boolean mBound = false;
	private boolean mBinding = false;
	
	// Playlist manager
	private static final String PLAYLIST = "PLAYLIST";
	/**
	 * Map file name given to the cache service on every connection; the cache LOADED broadcast is
	 * matched against this name and OLD_CACHE_FILENAME.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The activity's playlist; onServiceConnected and synchronizeWithService may swap in or
	 * reconcile with the service's copy, and the list adapter is pointed at whichever object ends
	 * up here.
	 */
	private Playlist mPlaylist;

	private AudioCache mAudioCache;
	private AudioCacheService mAudioCacheService;
	/**
	 * Same pair of bound and binding flags as for the audio service, used by bindToAudioCache and
	 * unbindFromAudioCache.
	 */
	private boolean mBoundToCache = false;
	private boolean mBindingToCache = false;
	
	protected RecyclerView mRecyclerView;
	/**
	 * Kept so saveListPositionToPrefs can read the first fully visible row and
	 * setListPositionFromPrefs can scroll back to it.
	 */
	protected LinearLayoutManager mLayoutManager;
	
	private SeekBar mSeekBar;
	/**
	 * Views are looked up lazily with findViewById by the setters and cached here; onStop clears
	 * mTitle and mSeekBar, and playTrack clears mTitle, so the next use finds them again in the
	 * current layout.
	 */
	private TextView mTitle;
	private TextView mTimeCurrent;
	private TextView mTimeTotal;
	/**
	 * The last text given to setStatusText, kept even when no title view exists; it is compared
	 * with the no-track string to decide whether to overwrite it, and it is saved across
	 * recreation.
	 */
	private String mStatusText;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;

	/**
	 * Each receiver field is null while unregistered; the register methods create and register one
	 * only when it is null and the unregister methods null it again, so repeated calls never
	 * register a receiver twice.
	 */
	private AudioServiceReceiver mAudioServiceReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;

	/**
	 * Set in onCreate before any receiver is registered; every register and unregister method
	 * dereferences it.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Index of this activity in the class-name array, resolved once in onCreate; used to look up
	 * the activity title for share text when nothing else gives any.
	 */
	int mActivityIndex = -1;

	/**
	 * Pending system-sound request: one of the REQUEST_WRITE_EXTERNAL_STORAGE_* codes and the row
	 * position, kept while the settings screen or a permission dialog is open; -1 in both means
	 * nothing is pending.
	 */
	private int mPermissionRequestType = -1;
	private int mPermissionRequestPosition = -1;

	/**
	 * Feature switches for the context and options menus; as initialised here the three
	 * system-sound entries are off and both share entries are on, and onContextItemSelected checks
	 * the same flag again before acting.
	 */
	private boolean bContextRingtoneEnabled = false;
	private boolean bContextNotificationSoundEnabled = false;
	private boolean bContextAlarmSoundEnabled = false;
	private boolean bContextShareEnabled = true;
	private boolean bOptionsMenuShareEnabled = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * reset in onPause.
	 */
	private boolean mOrientationChanging;
	private static boolean mDownloadEnabled = true;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed to loadPlaylist as the maximum age for
	 * the saved playlist file.
	 */
	static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
	/**
	 * Older map file name; each cache connection merges its entries into CACHE_FILENAME and
	 * deletes it.
	 */
	private static final String OLD_CACHE_FILENAME = "Audio44453_cache.dat";
	/**
	 * mNeedRefreshAction keeps the refresh menu item and is set when the playlist is expandable;
	 * mStartProgressWhenActionReady remembers a progress start requested before that menu item
	 * existed.
	 */
	private boolean mNeedRefreshAction;
	private boolean mPlaylistIsExpandable;
	private boolean mStartProgressWhenActionReady;
	/**
	 * The refresh menu item; its action view is expanded to show progress during expansion and
	 * collapsed when expansion ends or fails.
	 */
	private MenuItem mRefresh;
	private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
	/**
	 * Track info dialog state: the inflated view, whether the dialog is up, the running metadata
	 * task, the text for each section and the description's scroll offset. All but the view and
	 * the task are saved in onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	private View mTrackInfoView;
	private boolean mShowingTrackInfo;
	private CancellableTask mTrackInfoMetadataTask;
	private String mTrackInfoTitle;
	private String mTrackInfoAlbum;
	private String mTrackInfoArtist;
	private String mTrackInfoYear;
	private String mTrackInfoShoutcast;
	private String mTrackInfoDescription;
	private int mTrackInfoScrollY;
	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private PlayMode mDefaultPlayMode = PlayMode.STREAM;
	/**
	 * One Toast reused by statusToast, so a new status message replaces the text of the toast
	 * already created instead of building another one.
	 */
	private Toast mToast = null;
	/**
	 * Tint for enabled media controls; setMediaControlColors overwrites it and derives
	 * mediaControlsColorDisabled, which the shuffle and repeat indicators use when their mode is
	 * off.
	 */
	private int mediaControlsColor = 0xDFFFFFFF;
	private int mediaControlsColorDisabled = 0xDFFFFFFF;
	private int mediaControlsBackgroundColor;

	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up. It is parcelled
	 * in onSaveInstanceState, and after recreation onPrepareDialog passes it to getTrackInfo
	 * again.
	 */
	private AudioItem mGettingTrackInfo;

	/**
	 * Latest cache refresh task; onStop cancels it.
	 */
	private RefreshAudioCacheTask mRefreshAudioCacheTask;
	/**
	 * URL of a stream whose 7.html request failed with no page or a bad format; canTry7Html
	 * refuses that URL, so the dialog shows basic info without another request. Saved across
	 * recreation.
	 */
	private volatile String mLastBad7Html;
	private static final int EPISODE_ACTIVITY_RESULT = 1;
	/**
	 * Visibility phase flipped on each blink run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch dialogs and
	 * views there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int mOriginalRotation = -1;

	// For auto-playing specific track when activity created
	private int mAutoPlayTrack = -1;
	/**
	 * Set false in onCreate; when true, the first track is played once the service and playlist
	 * are both ready, and the flag is then cleared.
	 */
	private boolean mAutoplayFirstTrack;

	/**
	 * Connection for AudioService: on connect it takes the service from the binder, attaches the
	 * seek bar and labels to it and reconciles the two playlists before any pending auto-play.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "AudioServiceConnection";

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			mService = (AudioService) binder.getService();
			mBound = true;
			// The seek bar and, in radio mode, the time label read position and duration from the
			// service, so they can only be attached once it is connected.
			attachSeekBar();
			if (isInRadioMode()) {
				attachCurrentTime();
			}
			// Restart blinking if AudioService player state is paused
			if (mService != null && isSamePlaylist()) {
				if (mService.getState() == AudioService.State.Paused) {
					startTimeBlink();
				}
			}
			if (mPlaylist != null && mService != null) {
				Playlist servicePlaylist = mService.getPlaylist();
				// An empty service playlist means the service has nothing loaded, so it takes the
				// activity's playlist; a non-empty playlist with other ids is left in the service
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());
				} else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
					// Same playlist as in AudioService, so use the service's copy
					mPlaylist = servicePlaylist;
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());
					if (isInPodcastMode()) {
						// The adapter still holds the old object, so it is repointed at the
						// service's copy in whichever adapter type the mode created.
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
				if (isInPodcastMode()) {
					refreshAudioCache();
				}
				// A track index from the launching intent plays only when the service is stopped,
				// or paused on another playlist; the request is consumed either way, so a later
				// reconnect does not replay it.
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
			// Runs even without a playlist, since getPlaylistMode and getRepeatMode fall back to
			// preferences.
			initializeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mService keeps its last reference until onDestroy.
			mBound = false;
		}
	};
	
	/**
	 * Connection for the cache service: it points the service at the current map file, folds in
	 * the old one and, in podcast mode, hands the service to the adapter and refreshes cache
	 * states.
	 */
	private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
		private static final String TAG = "AudioCacheConnection";

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			mAudioCacheService = (AudioCacheService) binder.getService();
			mBoundToCache = true;
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
			if (isInPodcastMode()) {
				if (mService != null && mPlaylist != null) {
					Playlist servicePlaylist = mService.getPlaylist();
					// The audio service is told to use the cache only when it holds a playlist
					// with the same ids as this one.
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

		@Override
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
	 * Blink receives 500 and a runnable that flips the current-time label between visible and
	 * invisible on each run; startTimeBlink and stopTimeBlink drive it while playback is paused,
	 * and stopTimeBlink leaves the label visible.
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
	 * Polling callback for the position: it posts itself again 1000 ms later only while the
	 * service reports playing, so the loop ends by itself on pause or stop and is restarted by
	 * attachSeekBar or attachCurrentTime.
	 */
	private Runnable onEverySecond=new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					int currentPosition = mService.getCurrentPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setTimeCurrent(formatCounterString(currentPosition));
					} else {
						// A position of -1 means none is known; setProgress clamps it to the bar's
						// minimum and the label shows 0:00.
						mSeekBar.setProgress(currentPosition);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else if (isInRadioMode()) {
					// Update current time display in real time for streams
					int currentPosition = mService.getCurrentPosition();
					if (currentPosition != -1) {
						setTimeCurrent(formatCounterString(currentPosition));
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
	 * First step of the system-sound flow when the app may not write system settings: it records
	 * the pending request and asks the user; OK opens the write-settings screen for this package,
	 * whose result returns to onActivityResult as SYSTEM_SETTINGS_WRITE_REQUEST.
	 */
	private void askToModifySystemSettings(int requestType, int position) {
		mPermissionRequestType = requestType;
		mPermissionRequestPosition = position;
		showMessageOKCancel(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showMessageOKCancel gives both buttons this listener, so which tells them apart;
				// any answer other than OK, like a cancel, clears the pending request.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						mPermissionRequestType = -1;
						mPermissionRequestPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:org.velreria.app08"));
						startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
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
	 * Radio-mode counterpart of attachSeekBar: with no seek bar, only the title, elapsed time and
	 * buttons follow the service, and only while the service holds this playlist.
	 */
	private void attachCurrentTime() {
		if (isInRadioMode() && mService != null && isSamePlaylist()) {
			if (mService.isAlive()) {
				if (mTitle == null) {
					setStatusText(mService.getNowPlayingText());
				}
				int currentPosition = mService.getCurrentPosition();
				setTimeCurrent(currentPosition != -1 ? formatCounterString(currentPosition) : INITIAL_COUNTER_STRING);
				if (mService.isPlaying() && mTimeCurrent != null) {
					mTimeCurrent.postDelayed(onEverySecond, 1000);
				}
			} else {
				setTimeCurrent(INITIAL_COUNTER_STRING);
			}
			updatePlayPauseMediaButtons(mService.isPlaying());
		}
	}

	/**
	 * When the service holds this playlist, sets the bar's max to the duration, copies position
	 * and labels, starts polling and seeks on user drags. Otherwise it disables and zeroes the
	 * bar, resets labels and status, stops the blink and rebinds the list rows.
	 */
	private void attachSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService != null && isSamePlaylist()) {
				mSeekBar.setEnabled(true);
				if (mService.isAlive()) {
					mSeekBar.setMax(mService.getDuration());
					// The title is replaced only when the title view is not resolved yet, no
					// status has been set, or the status still reads no-track, so text set by a
					// broadcast is kept.
					if (mTitle == null || mStatusText == null
						|| mStatusText.equals(getString(R.string.no_track))) {
						setStatusText(mService.getNowPlayingText());
					}
					int currentPosition = mService.getCurrentPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setTimeCurrent(formatCounterString(currentPosition));
					} else {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					int duration = mService.getDuration();
					setTimeTotal(duration != -1 ? formatCounterString(duration) : INITIAL_COUNTER_STRING);
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else {
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code arrives with fromUser false
						// and would otherwise feed back into seekTo. The label follows the drag
						// even if the service has switched playlists meanwhile.
						if (fromUser && mService != null) {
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
			} else {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseMediaButtons(false);
				setTimeCurrent(INITIAL_COUNTER_STRING);
				setTimeTotal(INITIAL_COUNTER_STRING);
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();
				// Rows are rebound so they reflect the reset state.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts the cache service as well as binding, so it keeps running after unbind, and
	 * BIND_IMPORTANT raises its priority while bound. When already bound it only reselects the map
	 * file and merges the old one.
	 */
	private void bindToAudioCache() {
		if (!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;
			Intent intent = new Intent(
				"org.velreria.app08.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (mBoundToCache && mAudioCacheService != null) {
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
		}
	}

	/**
	 * Binds without starting, so the service lives only while bound unless something starts it;
	 * playTrack and the button handlers start it with startService.
	 */
	private void bindToAudioService() {
		if (!mBound && !mBinding) {
			mBinding = true;
			Intent intent = new Intent(
				"org.velreria.app08.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * False when the cache service is missing or the name is null or empty; otherwise checks the
	 * file at the path the service derives from the name.
	 */
	private boolean cacheFileExists(String cacheFile) {
		return mAudioCacheService != null && cacheFile != null && cacheFile.length() > 0
			&& new File(mAudioCacheService.getCacheFilePath(cacheFile)).exists();
	}

	/**
	 * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false with no
	 * cache service.
	 */
	private boolean canDownload(String file) {
		if (mAudioCacheService == null) {
			return false;
		}
		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
			&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer there is true.
	 */
	private boolean canModifySystemSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Same shape as canDownload, but STREAMING instead of QUEUED blocks it.
	 */
	private boolean canStream(String file) {
		if (mAudioCacheService == null) {
			return false;
		}
		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
			&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
	}

	/**
	 * False for null and for the one URL held in mLastBad7Html; after a failure on URL u,
	 * canTry7Html(u) is false while any other URL still returns true.
	 */
	private boolean canTry7Html(String url) {
		return url != null && !url.equals(mLastBad7Html);
	}

	/**
	 * Uses the first source with text: the service's now-playing text wrapped in listening_to,
	 * followed by the file for podcasts or isShoutcast items (the file alone if that text is
	 * empty); else the playlist's current item; else the activity title wrapped in listening_to.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (mService != null && mService.isAlive()) {
			String nowPlayingText = mService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
				&& !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem currentItem = mService.getCurrentItem();
			if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += currentItem.getFile();
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
			shareText = getShareTextForItem(mPlaylist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
				ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Share intent for one row; returns null after a toast when there is no playlist or no item at
	 * that position, so callers must check.
	 */
	private Intent createShareIntent(int position) {
		int errorResId;
		if (mPlaylist != null) {
			AudioItem audioItem = mPlaylist.getItem(position);
			if (audioItem != null) {
				String shareText = getShareTextForItem(audioItem);
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				return intent;
			}
			errorResId = R.string.error_could_not_get_selected_item;
		} else {
			errorResId = R.string.error_no_playlist;
		}
		Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
		return null;
	}

	/**
	 * Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
	 */
	private void cycleRepeatMode() {
		switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a playlist holding only folder and modes, hands it to the manager through its static
	 * setter and starts expansion with the resource array ids; the manager fills and saves it and
	 * answers with PLAYLIST_EXPANDED or ERROR, while the refresh progress runs.
	 */
	private void expandRemotePlaylistItems() {
		Intent intent = new Intent(
			"org.velreria.app08.Audio44453.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio44453_PlaylistManager.class);
		Playlist playlist = new Playlist.Builder(this)
			.setFolder("Audio44453/playlist_360840_57219_44453")
			.setPlaybackMode(getPlaybackMode())
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getActivityClassNameForPlaylist())
			.build();
		if (playlist != null) {
			Audio44453_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44453_track_files);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44453_track_titles);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44453_track_descriptions);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44453_track_types);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44453_playlist.json");
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			initializeList();
		}
	}

	/**
	 * Builds the long-press menu for row id, which is also the track index. Audio mode offers
	 * track info plus the enabled system-sound and share entries; podcast mode offers cache and
	 * transport actions chosen by the item's cache status and whether it is the service's current
	 * track.
	 */
	@Override
	public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int id) {
		// An invalid index leaves the menu empty.
		if (mPlaylist != null && mPlaylist.isValidTrack(id)) {
			AudioItem audioItem = mPlaylist.getItem(id);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				if (isInAudioMode()) {
					// Track info
					menu.add(ID_CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (isInPodcastMode()) {
				// Download
				if (mAudioCacheService != null) {
					// Play, download and play, and stop only for streaming items
					if (audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast() && !mAudioCacheService.isCached(audioItem.getFile())) {
						// Download and play, if not already being played or downloaded
						if (mDownloadEnabled && canDownload(audioItem.getFile())) {
							CacheItem.Status status = mAudioCacheService.getStatus(audioItem.getFile());
							if (status != CacheItem.Status.STREAMING) {
								menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, id, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ID_CONTEXT_MENU_DOWNLOAD, id, 0, R.string.audio_context_menu_download);
						}
						// Cancel download
						if (isDownloading(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, id, 0, R.string.audio_context_menu_cancel_download);
						}
						// Stream
						// Play, if streaming item is not already being played or downloaded
						if (canStream(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_STREAM, id, 0, R.string.audio_context_menu_stream);
						}
						// Pause only if track is current track of the currently playing
						// service playlist
						boolean sameIds = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
						// Pause and stop are offered only for the service's current track in a
						// playlist with the same ids.
						boolean isCurrentTrack = (sameIds && mPlaylist.isCurrentTrack(id));
						if (isCurrentTrack && mService.isPlaying()) {
							menu.add(ID_CONTEXT_MENU_PAUSE, id, 0, R.string.audio_context_menu_pause);
						}
						// Stop only if paused or playing and is_current_track
						if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
							menu.add(ID_CONTEXT_MENU_STOP, id, 0, R.string.audio_context_menu_stop);
							// Rewind
							if (mService != null && mService.getCurrentPosition() > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							// Rewind
							int seek = mAudioCacheService.getSeek(audioItem.getFile());
							// A stored resume position above 0 offers rewind even when the item is
							// not playing.
							if (seek > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// Selected item is not streaming item or is already cached.
						// Play only if track is not the current track of the service playlist
						// or the state is not Playing.
						boolean sameIds = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
						boolean isCurrentTrack = (sameIds && mPlaylist.isCurrentTrack(id));
						// Uses the player state recorded in the playlist rather than a live query
						// of the service.
						AudioService.State state = mPlaylist.getPlayerState();
						if (!isCurrentTrack || state != AudioService.State.Playing) {
							menu.add(ID_CONTEXT_MENU_PLAY, id, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack) {
							// Pause only if state is Playing or Preparing
							if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
								menu.add(ID_CONTEXT_MENU_PAUSE, id, 0, R.string.audio_context_menu_pause);
							}
							// Stop only if state is not Stopped
							if (state != AudioService.State.Stopped) {
								menu.add(ID_CONTEXT_MENU_STOP, id, 0, R.string.audio_context_menu_stop);
							}
							// Rewind
							if (mService != null && mService.getCurrentPosition() > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							// Rewind
							int seek = mAudioCacheService.getSeek(audioItem.getFile());
							if (seek > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
							}
						}
						// Delete only if selected item is already cached
						if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
							// Delete
							menu.add(ID_CONTEXT_MENU_DELETE, id, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				// Share
				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
				}
			} else {
				// Set ringtone
				if (bContextRingtoneEnabled && isPhone()) {
					menu.add(ID_CONTEXT_MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
				}

				// Set as notification sound
				if (bContextNotificationSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
				}

				// Set as alarm sound
				if (bContextAlarmSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
				}
				// Share
				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44453_activity_title);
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
		// Passes the fixed string "material" to the shared checker.
		return mParentCheck.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private static String formatCounterString(int millisecs) {
		return MathUtils.formatCounterStringFromMillisecs(millisecs);
	}
	
	/**
	 * Podcast mode names a fixed class; otherwise the runtime class is passed to the playlist
	 * builder.
	 */
	private String getActivityClassNameForPlaylist() {
		if (isInPodcastMode()) {
			return "org.velreria.app08.Audio44453";
		} else {
			return getClass().getName();
		}
	}
	
	/**
	 * Lowercases ACTIVITY_TYPE, giving "audio_event".
	 */
	private String getFirebaseActivityTypeEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds the PLAY intent used when a download finishes: track index, player type, playlist id,
	 * manager prefix and an optional title, plus a PendingIntent that reloads the saved playlist
	 * file with max age 0. RequestCode.getNext gives that PendingIntent its own request code, so
	 * it is not matched with an earlier one of equal intent.
	 */
	static Intent getLoadAndPlayServiceIntent(Context context,
		Playlist playlist, int playerType, int trackIndex, String streamTitle) {
		
		Intent intent = new Intent(
			"org.velreria.app08.audio.action.PLAY",
			null, context, AudioService.class);
		intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
		}
		// Needed for service to know what playlist manager class to call
		intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44453_PlaylistManager.getPlaylistManagerPrefix());
			
		if (streamTitle != null && !streamTitle.isEmpty()) {
			intent.putExtra("org.velreria.app08.extra.TITLE", streamTitle);
		}

		Intent loadIntent = Audio44453_PlaylistManager.getLoadIntent(context, "Audio44453_playlist.json", 0L);
		if (loadIntent != null) {
			intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
					context, RequestCode.getNext(),
					loadIntent, 0));
		}
		return intent;
	}

	/**
	 * Wraps that intent for a service start with the caller's request code and flags; null only if
	 * the intent is null.
	 */
	static PendingIntent getPendingLoadAndPlayIntent(Context context,
		Playlist playlist, int playerType, int trackIndex, String streamTitle, int requestCode, int flags) {
		PendingIntent playIntent = null;
		Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, streamTitle);
		if (intent != null) {
			playIntent = PendingIntent.getService(context, requestCode, intent, flags);
		}
		return playIntent;
	}

	/**
	 * Podcast mode resolves the class by name and falls back to this class if the lookup throws.
	 */
	private Class<?> getPlayActivityClass() {
		if (isInPodcastMode()) {
			try {
				return Class.forName("org.velreria.app08.Audio44453");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return Audio44453.class;
			}
		} else {
			return Audio44453.class;
		}
	}

	/**
	 * AUTOMATIC in audio mode, MANUAL otherwise.
	 */
	private Playlist.PlaybackMode getPlaybackMode() {
		Playlist.PlaybackMode playbackMode = Playlist.PlaybackMode.AUTOMATIC;

		boolean inAudioMode = isInAudioMode();
		if (!inAudioMode) {
			playbackMode = Playlist.PlaybackMode.MANUAL;
		}
		return playbackMode;
	}

	/**
	 * Music mode reads the stored mode, defaulting to SEQUENTIAL; other modes get SEQUENTIAL. The
	 * playlist and service fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode;
		boolean mode = isInMusicMode();
		if (mode) {
			playlistMode = getPlaylistModeFromPrefs();
		} else {
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		if (playlistMode != null) {
			return playlistMode;
		} else if (mPlaylist != null) {
			return mPlaylist.getPlaylistMode();
		} else if (mService != null) {
			return mService.getPlaylistMode();
		}
		return Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Returns null only when getPreferences returns null; a missing key yields SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			return Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Named file chosen by mode; unlike Activity.getPreferences(int), which holds the list
	 * position, this file is opened by name and so shared with any code using the same name.
	 */
	private SharedPreferences getPreferences() {
		String prefsName;
		// Restore preferences
		boolean inAudioMode = isInAudioMode();
		if (inAudioMode) {
			prefsName = AUDIO_PREFS_NAME;
		} else {
			prefsName = SOUNDBOARD_PREFS_NAME;
		}
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Radio and podcast modes always use OFF; the others read preferences, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (isInRadioMode() || isInPodcastMode()) {
			return Playlist.RepeatMode.OFF;
		}
		Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
		if (repeatMode != null) {
			return repeatMode;
		} else if (mPlaylist != null) {
			return mPlaylist.getRepeatMode();
		} else if (mService != null) {
			return mService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getRingtoneTypeAsString(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (artist, album, date)" leaving out empty parts: title "T", empty artist, album
	 * "B", date "2001" gives "T (B, 2001)", a date alone gives "T (2001)". Podcast mode reformats
	 * the date; podcasts and isShoutcast items get the file appended. An empty title uses the file
	 * name. The result is wrapped in listening_to.
	 */
	private String getShareTextForItem(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String date = audioItem.getDate();
				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isAlbum = (album != null && album.length() > 0);
				boolean isDate = (date != null && date.length() > 0);

				trackTitle = title;
				if (isArtist || isAlbum || isDate) {
					trackTitle += " (";
					if (isArtist) {
						trackTitle += artist;
						if (isAlbum) {
							trackTitle += ", " + album;
						}
						if (isDate) {
							if (!isInPodcastMode()) {
								trackTitle += ", " + date;
							} else {
								Date episodeDate = DateHelper.parseDate(date);
								trackTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					} else if (isAlbum) {
						trackTitle += album;
						if (isDate) {
							if (!isInPodcastMode()) {
								trackTitle += ", " + date;
							} else {
								Date episodeDate = DateHelper.parseDate(date);
								trackTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					} else {
						if (isDate) {
							if (!isInPodcastMode()) {
								trackTitle += date;
							} else {
								Date episodeDate = DateHelper.parseDate(date);
								trackTitle += DateUtils.formatDateTime(this, episodeDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					trackTitle += ")";
				}
				if (isInPodcastMode() || audioItem.isShoutcast()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.getFile();
				}
			} else {
				String file = audioItem.getFile();
				if (file != null && file.length() > 0) {
					trackTitle = audioItem.getFile();
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Fills the track info fields by one of three routes: a SevenTask for isShoutcast items, an
	 * asset metadata task for bundled files, or a metadata task on the file otherwise. Each
	 * completion removes the progress dialog and shows DIALOG_TRACK_INFO; a null item only removes
	 * it with a toast.
	 */
	private void getTrackInfo(final AudioItem audioItem) {
		if (audioItem == null) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio44453.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
			return;
		}

		if (audioItem.getTrackType().isShoutcast()) {
			// A URL whose 7.html already failed skips the request and shows basic info built from
			// SevenData.emptyItem().
			if (canTry7Html(audioItem.getFile())) {
				mGettingTrackInfo = audioItem;
				SevenTask sevenTask = new SevenTask(new SevenTask.Listener() {
					@Override
					public void onCompleted(SevenData sevenData) {
						showShoutcastTrackInfo(audioItem, sevenData);
					}

					@Override
					public void onError(String url, int errorCode) {
						// Remember the stream whose 7.html could not be read
						if (errorCode == SevenTask.ERROR_NO_SEVEN_HTML || errorCode == SevenTask.ERROR_BAD_SPEC) {
							mLastBad7Html = url;
						}
					}
				});
				mTrackInfoMetadataTask = sevenTask;
				sevenTask.execute(new String[] { audioItem.getFile() });
			} else {
				showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
			}
			return;
		}

		mGettingTrackInfo = audioItem;
		// One listener serves the asset and the file metadata tasks; a null result leaves artist,
		// album and year empty so those sections are hidden.
		MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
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

		if (audioItem.isAsset()) {
			AssetMediaMetadataTask assetTask = new AssetMediaMetadataTask(listener);
			mTrackInfoMetadataTask = assetTask;
			try {
				String file = audioItem.getFile();
				String folder = mPlaylist.getFolder();
				// A non-empty folder is prefixed: folder "f" and file "a.mp3" open "f/a.mp3",
				// while a null or empty folder opens "a.mp3".
				String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
				assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
			} catch (IOException e) {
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
							AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
								"Error (AssetFileDescriptor)", null);
						}
					});
				}
			}
			return;
		}

		MediaMetadataTask metadataTask = new MediaMetadataTask(listener);
		mTrackInfoMetadataTask = metadataTask;
		metadataTask.execute(new String[] { audioItem.getFile() });
	}

	/**
	 * Inflates the music controls into their stub in audio mode, then wires the transport and
	 * indicator buttons that exist in the layout to onClick.
	 */
	private void initializeActivity() {
		// Only inflate the music controls in audio mode
		if (isInAudioMode()) {
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// NO_ID leaves the inflated root with the id from its own layout instead of one
				// given by the stub.
				stub.setInflatedId(View.NO_ID);
				View inflatedView = stub.inflate();
				if (inflatedView == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
	}
	
	private void initializeIndicators() {
		setShuffleIndicator(getPlaylistMode());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * Creates the adapter the first time and afterwards only repoints it at mPlaylist and the
	 * cache service, then restores the scroll position. If the service is already bound, it also
	 * runs a pending auto-play under the same stopped-or-paused-elsewhere rule as
	 * onServiceConnected.
	 */
	private void initializeList() {
		if (mRecyclerView == null) {
			return;
		}
		if (mRecyclerView.getAdapter() == null) {
			if (isInPodcastMode()) {
				mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44453));
			} else {
				mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44453));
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
		// Scroll to saved position
		setListPositionFromPrefs();

		if (mPlaylist != null && mService != null) {
			if (mAutoPlayTrack >= 0) {
				Playlist servicePlaylist = mService.getPlaylist();
				boolean playlistsMatch = mPlaylist.hasSameIds(servicePlaylist);
				if (mService.isStopped() || (mService.isPaused() && !playlistsMatch)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
				mAutoplayFirstTrack = false;
			} else if (mAutoplayFirstTrack) {
				Playlist servicePlaylist = mService.getPlaylist();
				boolean playlistsMatch = mPlaylist.hasSameIds(servicePlaylist);
				if (mService.isStopped() || (mService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
				mAutoplayFirstTrack = false;
			}
		}
	}

	private boolean isDownloading(String file) {
		if (mAudioCacheService == null) {
			return false;
		}
		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Unlike isDownloading, QUEUED also counts.
	 */
	private boolean isDownloadingOrQueued(String file) {
		if (mAudioCacheService == null) {
			return false;
		}
		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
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
	 * The mode predicates return fixed values: audio and music true, podcast, radio and sound
	 * board false. Every mode-dependent branch in this class is selected through them.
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
	 * True when no TelephonyManager is available or the phone type is anything but NONE; a device
	 * reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only when the service is bound and its playlist has the same ids as mPlaylist;
	 * broadcasts and controls use this to ignore playback of other playlists.
	 */
	private boolean isSamePlaylist() {
		boolean sameIds = (
			mService != null && mPlaylist != null &&
			mPlaylist.hasSameIds(mService.getPlaylist())
			);
		return sameIds;
	}

	/**
	 * Compares the class name with every running service; a null or empty name gives false.
	 */
	private boolean isServiceRunning(String className) {
		if (className != null && !"".equals(className)) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (className.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
			"org.velreria.app08.Audio44453.PlaylistManager.action.LOAD",
			null, this, Audio44453_PlaylistManager.class);
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44453_playlist.json");
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Makes id the playlist's current track, hands the playlist to the service and starts its play
	 * action with that index; podcast mode adds the stored resume position. Nothing starts without
	 * an adapter item and a service. mTitle is cleared so the title view is found again, then the
	 * seek bar is reattached, or the service bound if not bound yet.
	 */
	private void playTrack(int id) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentTrack(id);
		}
		AudioItem audioItem = null;
		if (isInPodcastMode()) {
			PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
			if (podcastAdapter != null) {
				audioItem = (AudioItem) podcastAdapter.getItem(id);
			}
		} else {
			AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
			if (audioAdapter != null) {
				audioItem = (AudioItem) audioAdapter.getItem(id);
			}
		}
		if (audioItem != null && mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.setPlayerType(mPlayerType);
			mService.setUseAudioCache(isInPodcastMode());
			Intent intent = new Intent(
				mService.getPlayAction(),
				null, this, mService.getClass());
			intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", id);
			if (isInPodcastMode() && mAudioCacheService != null) {
				// Start at last position
				int lastSeek = mAudioCacheService.getSeek(audioItem.getFile());
				if (lastSeek >= 0) {
					intent.putExtra("org.velreria.app08.extra.SEEK_TO", lastSeek);
				}
			}
			startService(intent);
			// Always re-attach title
			mTitle = null;
			if (!mBound) {
				mBinding = true;
				// Binds with the play intent; onServiceConnected then attaches the seek bar and
				// labels.
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				attachSeekBar();
			}
		}
	}

	/**
	 * Each call starts a new task and replaces the field, so onStop cancels only the latest.
	 */
	private void refreshAudioCache() {
		mRefreshAudioCacheTask = new RefreshAudioCacheTask();
		if (mRefreshAudioCacheTask != null) {
			mRefreshAudioCacheTask.execute();
		}
	}

	/**
	 * Registers with LocalBroadcastManager, so only broadcasts sent inside this process arrive;
	 * the actions cover download, status, delete, load, cancel and error events.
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
	 * Manager replies for this playlist: loaded, not loaded, saved, expanded and error;
	 * PlaylistManagerReceiver has branches for all but PLAYLIST_SAVED.
	 */
	private void registerPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("org.velreria.app08.Audio44453.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
	}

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

	/**
	 * With storage permission already granted it acts at once on the pending request and clears
	 * it. Otherwise it asks, first showing a rationale dialog when the platform says one is due;
	 * the answer comes to onRequestPermissionsResult with this request code.
	 */
	private void requestWriteExternalStoragePermission(int requestCode, int position) {
		mPermissionRequestType = requestCode;
		mPermissionRequestPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMessageOKCancel(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								mPermissionRequestType = -1;
								mPermissionRequestPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio44453.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mPermissionRequestType);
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
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			// The callback method gets the result of the request.
		} else {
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
	 * Saves the first fully visible row (0 when none is) plus the playlist's player state and
	 * current track to the activity's own preferences; commit writes them before returning.
	 */
	private void saveListPositionToPrefs() {
		if (mLayoutManager != null) {
			// Save the first completely visible item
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
	}

	/**
	 * The manager reads the playlist from its static holder, so setPlaylist comes before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"org.velreria.app08.Audio44453.PlaylistManager.action.SAVE",
			null, this, Audio44453_PlaylistManager.class);
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44453_playlist.json");
		Audio44453_PlaylistManager.setPlaylist(mPlaylist);
		startService(intent);
	}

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
	 * Checks in order: mounted external storage, a playlist, an item at position, an item that is
	 * not isShoutcast, and a phone when the type is ringtone; each failure shows a toast.
	 * Otherwise SetRingtoneService receives the item, the folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageWriteable()) {
			if (mPlaylist != null) {
				AudioItem audioItem = null;
				if (mPlaylist.isValidTrack(position)) {
					audioItem = mPlaylist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isShoutcast()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeAsString(type)),
							Toast.LENGTH_LONG).show();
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeAsString(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scrolls to the saved row, 0 if none was saved.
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
	 * -1 takes the primary text colour of the toolbar theme; any other value is used as given, and
	 * the disabled tint is derived from it through the theme. Shuffle and repeat start in the
	 * disabled tint until the indicators repaint them. -1 is the same int as opaque white,
	 * 0xFFFFFFFF, so that colour also selects the theme path.
	 */
	private void setMediaControlColors(int mainColor) {
		int themeResId;
		if (mainColor == -1) {
			themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.mediaControlsColor = mainColor;
		}

		this.mediaControlsColorDisabled = this.mediaControlsColor;
		themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.mediaControlsColorDisabled = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, themeResId), this.mediaControlsColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.mediaControlsColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.mediaControlsColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.mediaControlsColor);
		}
	}

	/**
	 * -1 leaves the background unchanged.
	 */
	private void setMediaControlsBackgroundColor(int color) {
		if (color != -1) {
			this.mediaControlsBackgroundColor = color;
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(this.mediaControlsBackgroundColor);
			}
		}
	}

	/**
	 * Music mode sets the mode on both playlists and, for SHUFFLE, gives the service the
	 * activity's shuffled order; radio mode only sets the mode. Both save it and toast the
	 * message.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusMessage) {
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
				// The service shuffles on its own only when the order cannot be copied: SHUFFLE
				// with no activity playlist, or copySequence returning false; SEQUENTIAL leaves
				// the flag false so nothing is shuffled.
				boolean somethingWrong = playlistMode == Playlist.PlaylistMode.SHUFFLE;
				if (playlistMode == Playlist.PlaylistMode.SHUFFLE && mPlaylist != null) {
					// Use the same shuffled sequence as the activity playlist
					somethingWrong = !servicePlaylist.copySequence(mPlaylist);
				}
				if (somethingWrong) {
					servicePlaylist.shuffleSequence();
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
			Playlist servicePlaylist = null;
			if (mService != null) {
				servicePlaylist = mService.getPlaylist();
			}
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(playlistMode);
			}
			savePlaylistModeToPrefs(playlistMode);
			if (statusMessage != null && statusMessage.length() > 0) {
				statusToast(statusMessage);
			}
		}
	}

	/**
	 * OFF uses the plain icon in the disabled tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the enabled tint.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(primaryColor);
					imageView.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity playlist, whichever exist, then updates the
	 * indicator and preferences.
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
	 * SHUFFLE only retints and keeps whatever drawable the button already has.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the text even when no title view is found, so it can be saved and restored.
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
	 * SevenData.emptyItem() is compared by reference as the no-data marker. With data, the song
	 * title follows the item title after two line separators, and the stream section lists online
	 * or offline (a non-zero status means online), listeners, peak, maximum and bitrate. Artist,
	 * album and year are always cleared.
	 */
	private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
		String newLine;
		if (sevenData != null && sevenData != SevenData.emptyItem()) {
			newLine = System.getProperty("line.separator");
			mTrackInfoTitle = sevenData.getSongTitle().length() > 0 ? (audioItem.getTitle() + newLine + newLine + sevenData.getSongTitle()) : audioItem.getTitle();
			mTrackInfoShoutcast =
				getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + newLine +
				getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + newLine +
				getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + newLine +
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
	 * Both buttons share okClickListener, which must switch on which; a back press or outside
	 * touch goes to cancelListener.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
 	
	/**
	 * Clears the task and pending item at once, then builds and shows the dialog through mHandler.
	 * The analytics label reads invalid when the URL is the remembered bad one, as on the path
	 * that skipped the request.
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
					boolean canTry7Html = canTry7Html(audioItem.getFile());
					showDialog(DIALOG_TRACK_INFO);
					AnalyticsUtils.trackAndromoEvent(
						ACTIVITY_TYPE,
						"Show Track Info",
						canTry7Html ? "Valid 7.html" : "Invalid 7.html",
						null);
				}
			});
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in mStartProgressWhenActionReady
	 * and onCreateOptionsMenu starts it once the item is found.
	 */
	private void startProgress() {
		mStartProgressWhenActionReady = true;
		if (mRefresh != null) {
			mStartProgressWhenActionReady = false;
			MenuItemCompat.expandActionView(mRefresh);
		}
	}

	private void startTimeBlink() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	/**
	 * Null or empty messages are ignored.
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
	
	private void stopProgress() {
		if (mRefresh != null) {
			MenuItemCompat.collapseActionView(mRefresh);
		}
		mStartProgressWhenActionReady = false;
	}

	/**
	 * Resets the bar and the elapsed label to zero without touching the total.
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
	 * Needs the label; while mTimeCurrent is still null the blinker is left running.
	 */
	private void stopTimeBlink() {
		if (mBlinker != null && mTimeCurrent != null) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles an updated playlist with the service before handing it over. If they differ apart
	 * from player state and have other ids, the service keeps its own. With the same ids, the
	 * service's index is kept when its entry and the playing item share a file; otherwise the
	 * playing item is looked up in the updated playlist, by item then by file. The service's state
	 * is copied and the updated playlist installed.
	 */
	private void synchronizeWithService(Playlist updatedPlaylist) {
		if (mService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logOutGuts(updatedPlaylist, servicePlaylist);
				// Compared with mPlaylist, which both callers pass as updatedPlaylist.
				boolean playlistsMatch = servicePlaylist.equalsIgnorePlayerState(mPlaylist);
				if (!playlistsMatch) {
					if (!servicePlaylist.hasSameIds(updatedPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentTrack();
					boolean sameFile = false;
					if (currentTrack != -1) {
						AudioItem servicePlaylistItem = servicePlaylist.getItem(currentTrack);
						sameFile = AudioItem.haveSameFile(servicePlaylistItem, mService.getCurrentItem());
					}
					if (!sameFile) {
						currentTrack = -1;
						AudioItem audioItem = mService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = updatedPlaylist.find(audioItem);
							if (currentTrack == -1) {
								String file = audioItem.getFile();
								currentTrack = updatedPlaylist.findByFile(file);
							}
						}
					}
					if (updatedPlaylist.isValidTrack(currentTrack)) {
						updatedPlaylist.setCurrentTrack(currentTrack);
					}
				}
				updatedPlaylist.setPlayerState(mService.getState());
			}
			mService.setPlaylist(updatedPlaylist);
			mService.setPlayerType(mPlayerType);
		}
	}
	
	/**
	 * Clears the service reference, so cache actions fall back to starting the service with
	 * intents.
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
	 * Unbinds even if only a bind request is pending.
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
	 * Pause is shown only while the service plays this playlist; otherwise play is shown.
	 */
	private void updatePlayPauseMediaButtons(boolean isPlaying) {
		boolean sameIds = (isPlaying && isSamePlaylist());
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(sameIds ? View.GONE : View.VISIBLE);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(sameIds ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Negative positions are ignored. Podcast mode relaunches this activity class with CLEAR_TOP
	 * and TRACK_INDEX after an interstitial, passing the playlist through the manager's static
	 * holder; audio mode plays the row directly and records analytics events.
	 */
	@Override
	public void itemClicked(int position) {
		if (position < 0) {
			return;
		}
		if (isInPodcastMode()) {
			Intent intent = new Intent(this, Audio44453.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Audio44453_PlaylistManager.setPlaylist(mPlaylist);
			AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
			return;
		}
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
			"Audio44453",
			null);
	}

	/**
	 * After the write-settings screen, granted access resumes a pending request with the storage
	 * step; otherwise the request is dropped. Every result also goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next use the service's rewind and skip actions when it holds this playlist;
	 * otherwise they only move the playlist's current track and rebind rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent playIntent;
			switch (v.getId()) {
				case R.id.play:
					if (mService != null) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
						playIntent = new Intent(
							mService.getPlayAction(),
							null, Audio44453.this, mService.getClass());
						// Uses the playlist's current track, which elsewhere in this class is -1
						// when none is set, or 0 with no playlist.
						playIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX",
								(mPlaylist != null ? mPlaylist.getCurrentTrack() : 0));
						playIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
						startService(playIntent);
						AndromoFirebaseAnalytics.recordEvent(
							getFirebaseActivityTypeEventName(),
							"activity_name",
							getActivityTitleForAnalytics(),
							"action",
							"Play");
						AnalyticsUtils.trackUserEvent(
							ACTIVITY_TYPE,
							"Play",
							"Audio44453",
							null);
					}
					break;
				case R.id.pause:
					if (mService != null) {
						playIntent = new Intent(
							mService.getPauseAction(),
							null, Audio44453.this, mService.getClass());
						startService(playIntent);
					}
					break;
				case R.id.stop:
					if (mService != null) {
						playIntent = new Intent(
							mService.getStopAction(),
							null, Audio44453.this, mService.getClass());
						startService(playIntent);
					}
					break;
				case R.id.prev:
					if (isSamePlaylist()) {
						playIntent = new Intent(
							mService.getRewindAction(),
							null, Audio44453.this, mService.getClass());
						// Be sure to use startService() instead of bindService()
						startService(playIntent);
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
						playIntent = new Intent(
							mService.getSkipAction(),
							null, Audio44453.this, mService.getClass());
						// Be sure to use startService() instead of bindService()
						startService(playIntent);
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
					// Toggle between sequential and shuffle
					Playlist.PlaylistMode playlistMode = getPlaylistMode();
					if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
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
	 * The item id carries the row index and the group id the action; id -1 and unknown groups go
	 * to the superclass. The system-sound actions need settings write access first, then storage
	 * permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent shareIntent;
		Intent intent;

		switch (item.getGroupId()) {
			case ID_CONTEXT_MENU_RINGTONE:
				if (bContextRingtoneEnabled) {
					if (canModifySystemSettings()) {
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					} else {
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				break;

			case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (bContextNotificationSoundEnabled) {
					if (canModifySystemSettings()) {
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					} else {
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				}
				break;

			case ID_CONTEXT_MENU_ALARM_SOUND:
				if (bContextAlarmSoundEnabled) {
					if (canModifySystemSettings()) {
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					} else {
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				break;

			case ID_CONTEXT_MENU_SHARE:
				if (bContextShareEnabled) {
					shareIntent = createShareIntent(index);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case ID_CONTEXT_MENU_TRACK_INFO:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						// The lookup itself starts in onPrepareDialog when the progress dialog
						// appears.
						mGettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					// A pending play intent for this index is built first so the cache can start
					// playback when the download ends; without a bound cache service the same
					// request is sent as a DOWNLOAD intent.
					if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
						int requestCode = RequestCode.getNext();
						PendingIntent playIntent = getPendingLoadAndPlayIntent(
							this, mPlaylist, 0,
							index, audioItem.getTitle(), requestCode, 0);
						if (playIntent != null) {
							if (mAudioCacheService != null) {
								mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
									false, true, playIntent);
							} else {
								intent = new Intent(
									"org.velreria.app08.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
								intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
								intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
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
								"Audio44453",
								null);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_DOWNLOAD:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
								false, false);
						} else {
							intent = new Intent(
								"org.velreria.app08.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
							intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						mAudioCacheService.cancelDownload(audioItem.getFile());
					}
				}
				break;

			case ID_CONTEXT_MENU_STREAM:
			case ID_CONTEXT_MENU_PLAY:
				// Stream and play both go through playTrack.
				playTrack(index);
				AndromoFirebaseAnalytics.recordEvent(
					getFirebaseActivityTypeEventName(),
					"activity_name",
					getActivityTitleForAnalytics(),
					"action",
					"Play");
				AnalyticsUtils.trackUserEvent(
					ACTIVITY_TYPE,
					"Play",
					"Audio44453",
					null);
				break;

			case ID_CONTEXT_MENU_PAUSE:
				if (mService != null && mPlaylist != null) {
					if (mPlaylist.hasSameIds(mService.getPlaylist())) {
						// Pause is sent only for the service's current track in a playlist with
						// the same ids.
						if (mPlaylist.isCurrentTrack(index)) {
							mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());
							intent = new Intent(
								mService.getPauseAction(),
								null, Audio44453.this, mService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_STOP:
				if (mService != null && mPlaylist != null) {
					if (mPlaylist.hasSameIds(mService.getPlaylist())) {
						if (mPlaylist.isCurrentTrack(index)) {
							mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());
							intent = new Intent(
								mService.getStopAction(),
								null, Audio44453.this, mService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_REWIND:
				if (mService != null && mPlaylist != null) {
					boolean invalidate = false;
					// For the service's current track the player seeks to 0 and the stored resume
					// point is reset; any other track only has its stored point reset.
					if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(index)) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());
						mService.seekTo(0);
						if (mAudioCacheService != null) {
							mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
						}
						invalidate = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setSeek(mPlaylist.getFile(index), 0);
						invalidate = true;
					}
					if (invalidate) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_DELETE:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
						} else {
							intent = new Intent(
								"org.velreria.app08.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart, where the receivers are registered through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio44453_activity_title);

		initializeActivity();

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mActivityIndex == -1) {
			mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(
				this, R.array.activity_000_classes);
		}

		// True when a track info lookup was in progress at recreation; it forces a fresh load
		// below.
		boolean savedStateShowingTrackInfo = false;

		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mGettingTrackInfo != null) {
				savedStateShowingTrackInfo = true;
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

		// If the manager is already loading or expanding, its broadcast will deliver the playlist;
		// otherwise this chooses between asking the manager and building the playlist straight
		// from the resource arrays.
		if (!Audio44453_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
				R.array.Audio44453_track_types,
				R.array.Audio44453_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// Max age 0 is passed while a track info dialog is open or pending, one day
				// otherwise.
				loadPlaylist(mShowingTrackInfo || savedStateShowingTrackInfo ? 0 : MAX_AGE_MILLISECS);
			} else {
				mPlaylist = new Playlist.Builder(this)
					.setFolder("Audio44453/playlist_360840_57219_44453")
					.setItems(this, R.array.Audio44453_track_files,
						R.array.Audio44453_track_titles,
						R.array.Audio44453_track_descriptions,
						R.array.Audio44453_track_types)
					.setPlaybackMode(getPlaybackMode())
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getActivityClassNameForPlaylist())
					.build();
				initializeList();
			}
		} else {
			// Restored state already carries these flags, so they are computed only on a fresh
			// start.
			if (savedInstanceState == null) {
				mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
					R.array.Audio44453_track_types,
					R.array.Audio44453_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			if (Audio44453_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.insertBannerAd(this, contentAdLayout, false);

		// Rotation at creation time is kept in mOriginalRotation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			mOriginalRotation = defaultDisplay.getRotation();
		}
		// -1 selects the theme colour until onToolbarSwatchReady supplies one.
		setMediaControlColors(-1);
	}

	/**
	 * The track info dialog is built once and refilled in onPrepareDialog; OK or cancel clears
	 * mShowingTrackInfo. Cancelling the progress dialog cancels a running metadata task and drops
	 * the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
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
					public void onCancel(DialogInterface arg0) {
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
	 * Music mode uses the audio list menu; radio, podcast and sound board have their own. The
	 * refresh item stays only when mNeedRefreshAction is set, and a deferred progress request
	 * starts once it is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int menuResourceId = R.menu.audio_list_options_menu;
		if (isInMusicMode()) {
			menuResourceId = R.menu.audio_list_options_menu;
		} else if (isInRadioMode()) {
			menuResourceId = R.menu.radio_list_options_menu;
		} else if (isInPodcastMode()) {
			menuResourceId = R.menu.podcast_list_options_menu;
		} else {
			menuResourceId = R.menu.soundboard_list_options_menu;
		}
		menuInflater.inflate(menuResourceId, menu);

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

		// The flag passed to the superclass is true in podcast mode or when global preferences are
		// enabled.
		return super.onCreateOptionsMenu(menuInflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.insertBannerAd(this, contentAdLayout, false);
	}
	
	/**
	 * Cancels a running metadata task and drops the pending item; the binding itself was already
	 * undone in onStop.
	 */
	@Override
	protected void onDestroy() {
		// Cancel download of metadata
		if (mTrackInfoMetadataTask != null) {
			mTrackInfoMetadataTask.cancel(true);
			mTrackInfoMetadataTask = null;
		}
		mGettingTrackInfo = null;
		
		mService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave result false also go to the superclass; the shuffle items act here and
	 * still pass through.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				if (mPlaylist != null && mService != null && isInPodcastMode()) {
					boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
					int currentTrack = mPlaylist.getCurrentTrack();
					if (sameIds && currentTrack != -1) {
						intent = new Intent(this, Audio44453.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Audio44453_PlaylistManager.setPlaylist(mPlaylist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				if (isInPodcastMode()) {
					intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				} else {
					result = false;
				}
				break;
			case R.id.refresh:
				// Save scroll position so it can be reset later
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
					"Audio44453",
					null);
				AnalyticsUtils.trackAndromoEvent(
					ACTIVITY_TYPE,
					"Refresh",
					null, null);
				break;
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.share:
				intent = createShareIntent();
				startActivity(intent);
				break;
			case R.id.stop:
				if (mService != null) {
					intent = new Intent(
						mService.getStopAction(),
						null, Audio44453.this, mService.getClass());
					startService(intent);
				}
				break;
			default:
				result = false;
		}
		
		if (!result) { 
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Saves the scroll position on every pause so initializeList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the scroll position of the list.
		saveListPositionToPrefs();
		
		mOrientationChanging = false;
	}
	
	/**
	 * Fills each section of the info dialog and hides heading, rule and text of any empty one. For
	 * the progress dialog, preparing it starts getTrackInfo, so the lookup also restarts when the
	 * dialog is recreated.
	 */
	@Override    
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView textView;

				textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = "";
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						title = mTrackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				
				// Hide entire artist section if mTrackInfoArtist not set
				final View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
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
				} else {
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
				
				// Hide entire album section if mTrackInfoAlbum not set
				final View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				final View albumLine = mTrackInfoView.findViewById(R.id.album_line);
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
				} else {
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
				
				// Hide entire year section if mTrackInfoYear not set
				final View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				final View yearLine = mTrackInfoView.findViewById(R.id.year_line);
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
				} else {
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
				
				// Hide entire shoutcast section if mTrackInfoShoutcast not set
				final View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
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
				} else {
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
		
				// Hide entire description section if mTrackInfoDescription not set
				final View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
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
							// Scrolling is posted so it runs after the new text has been laid out.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			getTrackInfo(mGettingTrackInfo);
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; podcast mode
	 * shows go-to-current only when the service holds this playlist and a track is current.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isInMusicMode()) {
			MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleItem != null) {
				SubMenu shuffleMenu = shuffleItem.getSubMenu();
				if (shuffleMenu != null) {
					Playlist.PlaylistMode playlistMode = getPlaylistMode();
					int id = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					MenuItem playlistModeItem =
						shuffleMenu.findItem(id);
					if (playlistModeItem != null) {
						playlistModeItem.setChecked(true);
					}
				}
			}
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) {
				SubMenu repeatMenu = repeatItem.getSubMenu();
				if (repeatMenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int itemId;
					switch (repeatMode) {
						case ALL_TRACKS:
							itemId = R.id.repeat_mode_all;
							break;
						case ONE_TRACK:
							itemId = R.id.repeat_mode_single;
							break;
						default:
						case OFF:
							itemId = R.id.repeat_mode_off;
							break;
					}
					MenuItem repeatModeItem = repeatMenu.findItem(itemId);
					if (repeatModeItem != null) {
						repeatModeItem.setChecked(true);
					}
				}
			}
		} else if (isInSoundBoardMode()) {
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) {
				SubMenu repeatMenu = repeatItem.getSubMenu();
				if (repeatMenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int itemId;
					switch (repeatMode) {
						case ONE_TRACK:
							itemId = R.id.repeat_mode_single;
							break;
						default:
						case OFF:
							itemId = R.id.repeat_mode_off;
							break;
					}
					MenuItem repeatModeItem = repeatMenu.findItem(itemId);
					if (repeatModeItem != null) {
						repeatModeItem.setChecked(true);
					}
				}
			}
		} else if (isInPodcastMode()) {
			MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
			if (gotoCurrentTrackItem != null) {
				boolean visible = false;
				if (mPlaylist != null && mService != null) {
					boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
					int currentTrack = mPlaylist.getCurrentTrack();
					if (sameIds && currentTrack != -1) {
						visible = true;
					}
				}
				gotoCurrentTrackItem.setVisible(visible);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only a granted first result sets the sound; every outcome clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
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
		// Only with an expandable playlist. Depending on the manager status, the expansion is run
		// again or the saved file is reloaded.
		if (mPlaylistIsExpandable) {
			PlaylistManagerStatus status = Audio44453_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandRemotePlaylistItems();
			} else if (status == PlaylistManagerStatus.SAVED) {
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
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is under way.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mOrientationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state, the status text and the playlist flags; the description's scroll
	 * offset is read from the live view only while the dialog shows, otherwise TrackInfoScrollY is
	 * absent and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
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
	 * Reads the default play mode, binds the service, registers the service, ringtone and manager
	 * receivers and attaches the seek bar; onStop undoes the binding and registrations.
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
	 * An expandable playlist is saved unless the manager is already saving or expanding, and the
	 * cache task is cancelled before the service is unbound.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mPlaylistIsExpandable && !Audio44453_PlaylistManager.isSavingOrExpanding(this)) {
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
	 * Background first, then the control colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int menuColor) {
		setMediaControlsBackgroundColor(backgroundColor);
		setMediaControlColors(menuColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the set-ringtone results; nothing on screen depends on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to update when a ringtone was set or could not be set
		}
	}

	/**
	 * Installs the playlist the manager loaded or expanded. updateService is decided before
	 * mPlaylist is replaced: true when the service has no playlist or one with the old playlist's
	 * ids. A loaded playlist is also saved back; NOT_LOADED starts expansion, and an expansion
	 * error ends the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = mService != null && (mService.getPlaylist() == null
					|| mService.getPlaylist().hasSameIds(mPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio44453_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setPlaylistMode(playlistMode);
					synchronizeWithService(mPlaylist);
					initializeList();
					initializeIndicators();
					savePlaylist();
					if (updateService) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}
					if (isInMusicMode()) {
						attachSeekBar();
					}
					if (isInRadioMode()) {
						attachCurrentTime();
					}
					if (mService != null && isSamePlaylist()
						&& mService.getState() == AudioService.State.Paused) {
						startTimeBlink();
					}
					if (isInPodcastMode()) {
						supportInvalidateOptionsMenu();
					}
				}
			} else if ("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandRemotePlaylistItems();
			} else if ("org.velreria.app08.Audio44453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = mService != null && (mService.getPlaylist() == null
					|| mService.getPlaylist().hasSameIds(mPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio44453_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setPlaylistMode(playlistMode);
					synchronizeWithService(mPlaylist);
					initializeList();
					initializeIndicators();
					if (updateService) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}
					if (isInPodcastMode()) {
						supportInvalidateOptionsMenu();
					}
				}
				stopProgress();
			} else if ("org.velreria.app08.Audio44453.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a name that is not a PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					if (status == PlaylistManagerStatus.ERROR_EXPANDING) {
						stopProgress();
					}
				}
			}
		}
	}

	/**
	 * Handles cache events only in podcast mode: status changes rebind rows, deletion of one of
	 * this playlist's files shows a toast, a load of either map file refreshes states and rows,
	 * and errors show their message.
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
			} else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && mPlaylist != null
					&& mPlaylist.findByFile(fromUri) != -1) {
					Toast.makeText(Audio44453.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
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
			} else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Audio44453.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Drops every broadcast while the service holds another playlist, then maps service state to
	 * the controls: preparing resets the position and shows pause, stopped resets and clears the
	 * status, playing reattaches the seek bar or time label, paused blinks the time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isSamePlaylist()) {
				return;
			}
			if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("org.velreria.app08.extra.STATE");
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.State.valueOf(state)) {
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
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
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
					default:
						break;
				}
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
					String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Missing or empty text shows no-track; non-empty text arriving while the
						// service is stopped is blanked when the current status is not the
						// no-track string.
						if (mService != null && mService.getState() == AudioService.State.Stopped
							&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setStatusText(nowPlayingText);
				}
			} else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache map with files on external storage and with the
	 * service's state for each playlist item. It reads activity fields from its worker thread and
	 * reports whether anything changed, so onPostExecute rebinds rows only then.
	 */
	class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "RefreshAudioCacheTask";

		public RefreshAudioCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cachesModified = false;

			if (mPlaylist != null && mAudioCacheService != null) {
				boolean canReadAudioCache = FileUtils.isExternalStorageReadable();
				boolean canWriteAudioCache = FileUtils.isExternalStorageWriteable();

				// Refresh playlist and audioitem, taking into account state of audio service
				if (mService != null) {
					boolean sameIds = mPlaylist.hasSameIds(mService.getPlaylist());
					// emptyItem stands for no current item, so no row matches when the playlists
					// differ.
					AudioItem serviceAudioItem =
						(sameIds ? mService.getCurrentItem() : AudioItem.emptyItem());

					int size = mPlaylist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = mPlaylist.getItem(i);
						if (audioItem != null) {
							String file = audioItem.getFile();
							boolean sameFile = audioItem.hasSameFileAs(serviceAudioItem);
							if (mAudioCacheService.containsKey(file)) {
								CacheItem cacheItem = mAudioCacheService.get(file);
								// A cached entry whose file is gone, or whose storage cannot be
								// read, is marked uncached.
								if (cacheItem.isCached()) {
									// This item was deleted
									boolean exists = canReadAudioCache && cacheFileExists(cacheItem.getCacheFile());
									if (!exists) {
										mAudioCacheService.setIsCached(file, false);
										cachesModified = true;
									}
								} else {
									// An entry marked DOWNLOADED but not cached is marked cached
									// again if its file exists, or reset to NONE if not.
									if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
										// This item was restored
										boolean exists = canReadAudioCache && cacheFileExists(cacheItem.getCacheFile());
										if (exists) {
											mAudioCacheService.setIsCached(file, true);
										} else {
											mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
										}
										cachesModified = true;
									}
								}
								CacheItem.Status status = cacheItem.getStatus();
								// Queued downloads restart only with writable storage and for
								// streaming items that are not isShoutcast; PLAYING or STREAMING
								// on an item the service is not playing becomes STOPPED.
								if (canWriteAudioCache && status == CacheItem.Status.QUEUED) {
									if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
										mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
									}
								} else if (status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING) {
									if (!sameIds || !sameFile) {
										mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
										cachesModified = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// depending on isRemoteDataSource, or PAUSED while paused; any other
							// state leaves it as is.
							if (sameIds && sameFile) {
								CacheItem.Status newStatus;
								if (mService.isPlaying()) {
									newStatus =
										(mService.isRemoteDataSource()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								} else if (mService.isPaused()) {
									newStatus = CacheItem.Status.PAUSED;
								} else {
									continue;
								}
								mAudioCacheService.setStatus(file, newStatus);
								cachesModified = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback statuses are left as
					// they are.
					int size = mPlaylist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = mPlaylist.getItem(i);
						if (audioItem != null) {
							String file = audioItem.getFile();
							if (mAudioCacheService.containsKey(file)) {
								CacheItem cacheItem = mAudioCacheService.get(file);
								if (cacheItem.isCached()) {
									boolean exists = canReadAudioCache && cacheFileExists(cacheItem.getCacheFile());
									if (!exists) {
										// This item was deleted
										mAudioCacheService.setIsCached(file, false);
										cachesModified = true;
									}
								} else {
									if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
										boolean exists = canReadAudioCache && cacheFileExists(cacheItem.getCacheFile());
										if (exists) {
											// This item was restored
											mAudioCacheService.setIsCached(file, true);
										} else {
											mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
										}
										cachesModified = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cachesModified);
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean cachesModified) {
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && cachesModified && mRecyclerView != null) {
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
