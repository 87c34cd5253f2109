/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * time counter. The playlist is built directly from resource arrays, or, when those arrays contain
 * expandable items, it is loaded or expanded by Audio44410_PlaylistManager and delivered back
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The connection callback
 * reconciles the local playlist with the service's playlist and then runs any pending autoplay.
 * Ringtone, notification and alarm actions first pass a write-settings and storage-permission
 * flow, which keeps the pending request in two fields until a result callback consumes it.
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
import android.graphics.Color;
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
import java.util.List;

/**
 * Receives clicks from the media buttons (View.OnClickListener) and item clicks and context-menu
 * creation from whichever list adapter is installed; the fixed mode predicates below decide which
 * adapter and which menu branches are used.
 */
public class Audio44410 extends AndromoActivity implements View.OnClickListener,
		AudioAdapter.ItemClickListener, AudioAdapter.CreateContextMenuListener,
		PodcastAdapter.ItemClickListener, PodcastAdapter.CreateContextMenuListener {
	/**
	 * Sent as the PLAYER_TYPE extra with every service start and passed to setPlayerType whenever
	 * the playlist is pushed to the service, so the service and this screen always agree on it.
	 */
	private static final int mPlayerType = 0;
	/**
	 * getPreferences stores the PLAYLIST_MODE and REPEAT_MODE keys in the file named here when
	 * isInAudioMode is true and in SOUNDBOARD_PREFS_NAME otherwise; each value is saved as an enum
	 * name() and read back with valueOf.
	 */
	public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
	public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
	public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String ACTIVITY_TYPE = "Audio";
	private static final int EPISODE_ACTIVITY_RESULT = 1;
	private static final String TAG = "AudioActivity";

    /**
     * These three codes do double duty: they are the request codes passed to
     * ActivityCompat.requestPermissions and also the request types kept in mPermissionRequestType,
     * so onRequestPermissionsResult can tell which sound slot to set from the code alone.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored storage-permission request once the user returns.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * -1 in both fields means no request is pending; they are filled before any dialog or
     * permission prompt and reset to -1 on every cancel, denial and completion path, so a stale
     * position is not applied to a later request.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

	/**
	 * Context-menu items are added with one of these constants as the group id and the list
	 * position as the item id; onContextItemSelected switches on the group id and reads the
	 * position back from the item id.
	 */
	private static final int ID_CONTEXT_MENU_RINGTONE = 1;
	private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int ID_CONTEXT_MENU_SHARE = 4;
	private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
	private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * STREAM and PLAY share a single case in onContextItemSelected, and both call playTrack with
	 * the row position.
	 */
	private static final int ID_CONTEXT_MENU_STREAM = 14;
	private static final int ID_CONTEXT_MENU_PLAY = 15;
	private static final int ID_CONTEXT_MENU_PAUSE = 16;
	private static final int ID_CONTEXT_MENU_STOP = 17;
	private static final int ID_CONTEXT_MENU_REWIND = 18;
	private static final int ID_CONTEXT_MENU_DELETE = 19;
	private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * removeDialog discards a cached instance so the next showDialog builds it again.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Shown whenever the service reports position or duration -1, when playback stops, and when no
	 * track of this playlist is loaded.
	 */
	private static final String INITIAL_COUNTER_STRING = "0:00";

	/**
	 * Replaced in onStart from PodcastPreferences.getDefaultPlayMode, so the initial value only
	 * holds until the first start.
	 */
	private PlayMode mDefaultPlayMode = PlayMode.STREAM;
	
	private View mTrackInfoView;
	/**
	 * Static, so it is shared by every instance; in podcast mode it gates the Download and
	 * Download-and-play context entries.
	 */
	private static boolean mDownloadEnabled = true;

	/**
	 * When the cache service connects, the current map file is set to CACHE_FILENAME and the map
	 * stored under OLD_CACHE_FILENAME is merged in and deleted; a LOADED broadcast for either name
	 * triggers a cache refresh.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String OLD_CACHE_FILENAME = "Audio44410_cache.dat";
	private static final String PLAYLIST = "PLAYLIST";
	private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; sent as the MAX_AGE_MILLISECS extra when
	 * loading the saved playlist, except in onCreate while track info is being restored, where 0
	 * is sent.
	 */
	static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	private SeekBar mSeekBar;
	private TextView mTimeCurrent;
	private TextView mTimeTotal;

	/**
	 * mNeedRefreshAction keeps the refresh menu item in the options menu;
	 * mStartProgressWhenActionReady records a progress request made before that item existed, so
	 * onCreateOptionsMenu can start it later. All three flags survive rotation through
	 * onSaveInstanceState.
	 */
	private boolean mNeedRefreshAction;
	private boolean mPlaylistIsExpandable;
	private boolean mStartProgressWhenActionReady;
	private MenuItem mRefresh;

	/**
	 * mBinding is set before bindService and mBound once onServiceConnected runs;
	 * bindToAudioService checks both so a second bind is never issued while one is pending, and
	 * unbindFromAudioService unbinds when either is set.
	 */
	private AudioService mService;
	private AudioCacheService mAudioCacheService;
	private AudioCache mAudioCache;
	private boolean mBound = false;
	private boolean mBinding = false;
	private boolean mBoundToCache;
	private boolean mBindingToCache;
	private boolean mAutoplayFirstTrack;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * and reset to -1 by whichever of initializeList or onServiceConnected sees both a playlist
	 * and a service first.
	 */
	private int mAutoPlayTrack = -1;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private TextView mTitle;
	private String mStatusText;
	private Playlist mPlaylist;
	/**
	 * Written by the SevenTask error callback and saved in instance state; canTry7Html refuses a
	 * string equal to it, so a stream that failed with one of those two error codes is not queried
	 * again.
	 */
	private volatile String mLastBad7Html;
	/**
	 * The running metadata task, if any; the progress dialog's cancel listener and onDestroy
	 * cancel it, and each completion path sets it back to null.
	 */
	private CancellableTask mTrackInfoMetadataTask;
	private boolean mOrientationChanging;
	private Toast mToast = null;

	/**
	 * Static, so all instances share a single ParentCheck; isParentReachable asks it with the
	 * "material" argument.
	 */
	private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();
	/**
	 * Resolved once in onCreate from activity_000_classes and used to look up this screen's title
	 * when share text falls back to the activity name.
	 */
	int mActivityIndex = -1;

	/**
	 * mediaControlsColor tints the enabled controls; mediaControlsColorDisabled is derived from it
	 * through the toolbar theme in setMediaControlColors and tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int mediaControlsColor = 0xDFFFFFFF;
	private int mediaControlsColorDisabled = 0xDFFFFFFF;
	private int mediaControlsBackgroundColor;
	
	/**
	 * Feature switches for the context and options menus: the three system-sound entries start off
	 * and both share entries start on, and onContextItemSelected checks them again before acting.
	 */
	private boolean bContextRingtoneEnabled = false;
	private boolean bContextNotificationSoundEnabled = false;
	private boolean bContextAlarmSoundEnabled = false;
	private boolean bContextShareEnabled = true;
	private boolean bOptionsMenuShareEnabled = true;

	/**
	 * Visibility phase for the blinking counter; the blink runnable flips it after each tick.
	 */
	private boolean blinkOn = false;
	private final Handler mHandler = new Handler();

	private int mOriginalRotation = -1;

	// Toggles the current-time counter while playback is paused.
	private Blink mBlinker = new Blink(500, new Runnable() {
		@Override
		public void run() {
			if(mTimeCurrent != null) {
				if(blinkOn) {
					mTimeCurrent.setVisibility(View.VISIBLE);
				} else {
					mTimeCurrent.setVisibility(View.INVISIBLE);
				}
				// Flipped after the visibility is applied, so the next tick shows the opposite
				// state; stopTimeBlink forces VISIBLE after stopping, so the counter is never left
				// hidden.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polling loop for playback position: each run reads the service position into the seek bar
	 * and counter, then reposts itself one second later only while the service is playing, so a
	 * pause or stop ends the chain. attachSeekBar, attachCurrentTime and the Playing broadcast
	 * start it again.
	 */
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			if(mService != null) {
				if(mSeekBar != null) {
					int currentPosition = mService.getCurrentPosition();
					// -1 from getCurrentPosition means there is no position, so the counter shows
					// 0:00 instead of formatting -1.
					if(currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setTimeCurrent(formatCounterString(currentPosition));
					} else {
						mSeekBar.setProgress(currentPosition);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					if(mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else if(isInRadioMode()) {
					int currentPosition = mService.getCurrentPosition();
					if(currentPosition != -1) {
						setTimeCurrent(formatCounterString(currentPosition));
					} else {
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					if(mService.isPlaying()) {
						mTimeCurrent.postDelayed(onEverySecond, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background task that reconciles the cache service's record for each playlist item with the
	 * files actually on storage and, when the playback service is bound, with what it is playing.
	 * doInBackground returns true whenever it changed a record, and onPostExecute then redraws the
	 * list.
	 */
	class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "RefreshAudioCacheTask";

		public RefreshAudioCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if(mPlaylist != null && mAudioCacheService != null) {
				boolean readable = FileUtils.isExternalStorageReadable();
				boolean writeable = FileUtils.isExternalStorageWriteable();
				if(mService != null) {
					// The current item is read only when the service plays this same playlist;
					// otherwise isCurrentItem is computed against an empty placeholder item.
					boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					AudioItem currentItem = AudioItem.emptyItem();
					if(isSamePlaylist) {
						currentItem = mService.getCurrentItem();
					}
					int size = mPlaylist.size();
					// The loop checks isCancelled on every item, so the cancel in onStop ends the
					// scan early.
					for(int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = mPlaylist.getItem(i);
						if(item != null) {
							String fromUri = item.getFile();
							boolean isCurrentItem = item.hasSameFileAs(currentItem);
							if(mAudioCacheService.containsKey(fromUri)) {
								CacheItem cacheItem = mAudioCacheService.get(fromUri);
								// An entry flagged as cached whose file can no longer be found, or
								// that cannot be checked because storage is unreadable, is flagged
								// as not cached.
								if(cacheItem.isCached()) {
									boolean fileExists = false;
									if(readable) {
										String filename = cacheItem.getCacheFile();
										fileExists = cacheFileExists(filename);
									}
									if(!fileExists) {
										mAudioCacheService.setIsCached(fromUri, false);
										result = true;
									}
								} else if(cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = false;
									if(readable) {
										String filename = cacheItem.getCacheFile();
										fileExists = cacheFileExists(filename);
									}
									if(fileExists) {
										mAudioCacheService.setIsCached(fromUri, true);
									} else {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status status = cacheItem.getStatus();
								// A download left QUEUED is restarted, but only when storage is
								// writable and the item streams without being a live stream.
								if(writeable && status == CacheItem.Status.QUEUED) {
									if(item.isStreaming() && !item.getTrackType().isShoutcast()) {
										mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
									}
								} else if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!isSamePlaylist || !isCurrentItem) {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// The current item's status mirrors the service: STREAMING for a
							// remote data source, PLAYING for a local one, PAUSED when paused; a
							// stopped service leaves it unchanged.
							if(isSamePlaylist && isCurrentItem) {
								if(mService.isPlaying()) {
									if (mService.isRemoteDataSource()) {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									} else {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
									result = true;
								} else if(mService.isPaused()) {
									mAudioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the file-existence checks run, so no
					// playback status is touched.
					int size = mPlaylist.size();
					for(int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = mPlaylist.getItem(i);
						if(item != null) {
							String fromUri = item.getFile();
							if(mAudioCacheService.containsKey(fromUri)) {
								CacheItem cacheItem = mAudioCacheService.get(fromUri);
								if(cacheItem.isCached()) {
									boolean fileExists = false;
									if(readable) {
										String filename = cacheItem.getCacheFile();
										fileExists = cacheFileExists(filename);
									}
									if(!fileExists) {
										mAudioCacheService.setIsCached(fromUri, false);
										result = true;
									}
								} else if(cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = false;
									if(readable) {
										String filename = cacheItem.getCacheFile();
										fileExists = cacheFileExists(filename);
									}
									if(fileExists) {
										mAudioCacheService.setIsCached(fromUri, true);
									} else {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if(mPlaylist != null) {
				AudioCacheService service = mAudioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A task cancelled by onStop, or one that changed nothing, leaves the adapter alone.
			if(!isCancelled() && result) {
				if(mRecyclerView != null) {
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private RefreshAudioCacheTask mRefreshAudioCacheTask;

	private String mTrackInfoTitle;
	private String mTrackInfoAlbum;
	private String mTrackInfoArtist;
	private String mTrackInfoYear;
	private String mTrackInfoDescription;
	private String mTrackInfoShoutcast;
	private boolean mShowingTrackInfo;
	private int mTrackInfoScrollY;
	private AudioItem mGettingTrackInfo;
	
	@Override
	protected void onUserLeaveHint() {
		// This happens when the home key is pressed; nothing to do here.
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen;
	 * onActivityResult continues the request with the stored values once the screen returns. A
	 * negative answer or a cancel clears both fields.
	 */
	private void askToModifySystemSettings(int requestType, final int position) {
		mPermissionRequestType = requestType;
		mPermissionRequestPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		showMessageOKCancel(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showMessageOKCancel gives this listener to both buttons, so the button
						// is told apart by which.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								mPermissionRequestType = -1;
								mPermissionRequestPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI makes ACTION_MANAGE_WRITE_SETTINGS open the
								// toggle for this app's own package.
								intent.setData(Uri.parse("package:org.velreria.app08"));
								startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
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
	 * Radio-mode counterpart of attachSeekBar: with no seek bar, it only refreshes the status
	 * text, the counter and the play/pause buttons, and starts the one-second poll while playing.
	 */
	private void attachCurrentTime() {
		if(isInRadioMode()) {
			if (mService != null && isSamePlaylist()) {
				if (mService.isAlive()) {
					if (mTitle == null) {
						String newStatusText = mService.getNowPlayingText();
						setStatusText(newStatusText);
					}
					int currentPosition = mService.getCurrentPosition();
					String counterString;
					if (currentPosition != -1) {
						counterString = formatCounterString(currentPosition);
					} else {
						counterString = INITIAL_COUNTER_STRING;
					}
					setTimeCurrent(counterString);
					if (mService.isPlaying()) {
						if (mTimeCurrent != null) {
							mTimeCurrent.postDelayed(onEverySecond, 1000);
						}
					}
				} else {
					setTimeCurrent(INITIAL_COUNTER_STRING);
				}
				boolean isPlaying = mService.isPlaying();
				updatePlayPauseMediaButtons(isPlaying);
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call because onStop sets the field to null. When the
	 * service plays this playlist, the bar is enabled and synced to the service (range equals the
	 * duration in milliseconds, for example setMax(180000) for a three-minute track); otherwise
	 * the bar is disabled and all controls are reset to the no-track state.
	 */
	private void attachSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if(mSeekBar != null) {
			if (mService != null && isSamePlaylist()) {
				mSeekBar.setEnabled(true);
				if (mService.isAlive()) {
					mSeekBar.setMax(mService.getDuration());
					// Status text is refreshed from the service only when no title view is cached,
					// no text is set, or the no-track placeholder is showing, so an error message
					// shown earlier is not overwritten.
					if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
						String newStatusText = mService.getNowPlayingText();
						setStatusText(newStatusText);
					}
					String counterString;
					int currentPosition = mService.getCurrentPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						counterString = formatCounterString(currentPosition);
					} else {
						mSeekBar.setProgress(0);
						counterString = INITIAL_COUNTER_STRING;
					}
					setTimeCurrent(counterString);
					int duration = mService.getDuration();
					if (duration != -1) {
						counterString = formatCounterString(duration);
					} else {
						counterString = INITIAL_COUNTER_STRING;
					}
					setTimeTotal(counterString);
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				}
				else {
					mSeekBar.setProgress(0);
				}
				// The listener is replaced on each attach; only user drags seek, and only on the
				// same playlist, while the counter follows the thumb in either case.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser) {
							if (mService != null) {
								if(isSamePlaylist()) {
									mService.seekTo(progress);
								}
								String counterString = formatCounterString(progress);
								setTimeCurrent(counterString);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = mService.isPlaying();
				updatePlayPauseMediaButtons(isPlaying);
			}
			else {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseMediaButtons(false);
				setTimeCurrent(INITIAL_COUNTER_STRING);
				setTimeTotal(INITIAL_COUNTER_STRING);
				setStatusText(getString(R.string.no_track));
				stopTimeBlink();
				// Relies on onCreate having set mRecyclerView; redrawing the rows clears any
				// playing markers that no longer apply.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The cache service is started as well as bound, so it keeps running after this screen
	 * unbinds. When the binding already exists, the map-file switch and merge done on connection
	 * are applied again.
	 */
	private void bindToAudioCache() {
		if(!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;
			Intent audioCacheServiceIntent = new Intent("org.velreria.app08.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(audioCacheServiceIntent);
			bindService(audioCacheServiceIntent, mAudioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (mBoundToCache && mAudioCacheService != null) {
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
		}
	}

	/**
	 * Bound without startService, so the binding alone keeps the service alive; the PLAYER_TYPE
	 * extra rides on the bind intent.
	 */
	private void bindToAudioService() {
		if(!mBound && !mBinding) {
			mBinding = true;
			Intent audioServiceIntent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
			bindService(audioServiceIntent, mConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Returns false for a null or empty name or with no cache service; otherwise it tests whether
	 * the path the cache service derives from the name exists.
	 */
	private boolean cacheFileExists(String fromUri) {
		boolean result = false;
		if(mAudioCacheService != null) {
			if (fromUri != null && fromUri.length() > 0) {
                File file = new File(mAudioCacheService.getCacheFilePath(fromUri));
                result = file.exists();
			}
		}
		return result;
	}

	/**
	 * Download is offered only when the item is not already queued, downloading, downloaded or
	 * playing; with no cache service it returns false. For example, NONE or STOPPED returns true.
	 */
	private boolean canDownload(String fromUri) {
		boolean result = false;
		if(mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
			result = !(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING);
		}
		return result;
	}

	/**
	 * Settings.System.canWrite exists only from API 23; older releases grant write-settings at
	 * install time, so they always pass.
	 */
	private boolean canModifySystemSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Streaming is refused while the item is already streaming, downloading, downloaded or
	 * playing; with no cache service it returns false.
	 */
	private boolean canStream(String fromUri) {
		boolean result = false;
		if(mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
			result = !(status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING);
		}
		return result;
	}

	/**
	 * A null URL is never tried.
	 */
	private boolean canTry7Html(String urlString) {
		return urlString != null && !urlString.equals(mLastBad7Html);
	}

	/**
	 * Share text is chosen in this order: the service's now-playing text (with the stream URL
	 * appended for podcast or live items), then the playlist's current item, then "listening to"
	 * plus the screen title. This method never returns null.
	 */
	private Intent createShareIntent() {
		String activityName = "";
		if(mService != null && mService.isAlive()) {
			String nowPlayingText = mService.getNowPlayingText();
			// The no-track placeholder counts as no text, so sharing never reports "listening to"
			// the placeholder.
			if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				activityName = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem currentItem = mService.getCurrentItem();
			if (currentItem != null) {
				if (isInPodcastMode() || currentItem.isShoutcast()) {
					if (activityName.length() > 0) {
						activityName += " ";
					}
					activityName += currentItem.getFile();
				}
			}
		} else if(mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
			AudioItem audioItem = mPlaylist.getCurrentItem();
			activityName = getShareTextForItem(audioItem);
		}
		if(activityName.length() == 0) {
			String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
			activityName = getString(R.string.listening_to, activityTitle);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, activityName);
		return shareIntent;
	}

	/**
	 * Per-row share used by the context menu; it returns null after showing a toast when there is
	 * no playlist or the row has no item, and the caller skips startActivity in that case.
	 */
	private Intent createShareIntent(int position) {
		if(mPlaylist != null) {
			AudioItem audioItem = mPlaylist.getItem(position);
			if (audioItem != null) {
				String activityName = getShareTextForItem(audioItem);
				if (activityName.length() == 0) {
					String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
					activityName = getString(R.string.listening_to, activityTitle);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, activityName);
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
	 * Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the matching message; an unknown mode
	 * returns without changing anything.
	 */
	private void cycleRepeatMode() {
		int messageId = R.string.repeat_is_off;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		switch(repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				messageId = R.string.repeating_current_song;
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				messageId = R.string.repeating_all_songs;
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				messageId = R.string.repeat_is_off;
				break;
			default:
				return;
		}
		setRepeatMode(repeatMode, getString(messageId));
	}

	/**
	 * Builds an empty playlist with the current folder and modes and hands it to the manager
	 * through its static setter, then starts the manager with the resource ids of the track
	 * arrays. The expanded list comes back as a PLAYLIST_EXPANDED broadcast, and the refresh
	 * progress started here is stopped there or on ERROR_EXPANDING.
	 */
	private void expandRemotePlaylistItems() {
		Intent intent = new Intent("org.velreria.app08.Audio44410.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio44410_PlaylistManager.class);
		Playlist playlist = new Playlist.Builder(this)
				.setFolder("Audio44410/playlist_360840_57219_44410")
				.setPlaybackMode(getPlaybackMode())
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setActivityClassName(getActivityClassNameForPlaylist())
				.build();
		if (playlist != null) {
			Audio44410_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44410_track_files);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44410_track_titles);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44410_track_descriptions);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44410_track_types);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44410_playlist.json");
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			initializeList();
		}
	}

	/**
	 * Delegates to MathUtils; the input is milliseconds from the service or the seek bar.
	 */
	private static String formatCounterString(int millisecs) {
		return MathUtils.formatCounterStringFromMillisecs(millisecs);
	}

	/**
	 * Outside podcast mode the runtime class name is used, so a subclass would record its own name
	 * in the playlist.
	 */
	private String getActivityClassNameForPlaylist() {
		String activityClassName = "org.velreria.app08.Audio44410";
		if(!isInPodcastMode()) {
			activityClassName = this.getClass().getName();
		}
		return activityClassName;
	}

	/**
	 * ACTIVITY_TYPE "Audio" lowercased plus "_event" gives "audio_event", the event name used for
	 * every analytics record from this screen.
	 */
	private String getFirebaseActivityTypeEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Static so it can be built without an activity instance. It carries the track index, player
	 * type, playlist id and manager prefix, an optional notification title (skipped when null or
	 * empty), and a PendingIntent wrapping the manager's load intent for the saved playlist file
	 * with max age 0.
	 */
	static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String notificationTitle) {
		Intent serviceIntent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
		if(playlist != null) {
			serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
		}
		serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44410_PlaylistManager.getPlaylistManagerPrefix());
		if(notificationTitle != null && !notificationTitle.isEmpty()) {
			serviceIntent.putExtra("org.velreria.app08.extra.TITLE", notificationTitle);
		}
		Intent loadIntent = Audio44410_PlaylistManager.getLoadIntent(context, "Audio44410_playlist.json", 0L);
		if(loadIntent != null) {
			serviceIntent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
		}
		return serviceIntent;
	}

	/**
	 * Wraps the service intent in a service PendingIntent with the caller's request code and
	 * flags; the download-and-play action passes it to the cache so playback can start after the
	 * download.
	 */
	static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String notificationTitle, int requestCode, int flags) {
		PendingIntent pendingIntent = null;
		Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, notificationTitle);
		if(intent != null) {
			pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
		}
		return pendingIntent;
	}

	private Class<?> getPlayActivityClass() {
		Class<?> activityClass = null;
		if(isInPodcastMode()) {
			try {
				activityClass = Class.forName("org.velreria.app08.Audio44410");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				activityClass = Audio44410.class;
			}
		} else {
			activityClass = Audio44410.class;
		}
		return activityClass;
	}

	/**
	 * Audio mode advances through tracks automatically; every other mode needs a manual choice.
	 */
	private Playlist.PlaybackMode getPlaybackMode() {
		Playlist.PlaybackMode playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		if(!isInAudioMode()) {
			playbackMode = Playlist.PlaybackMode.MANUAL;
		}
		return playbackMode;
	}

	/**
	 * In music mode the stored mode wins, and it defaults to SEQUENTIAL when nothing was saved.
	 * The fallback chain (local playlist, service playlist, SEQUENTIAL) applies only when no value
	 * came back from the preferences.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		if(isInMusicMode()) {
			playlistMode = getPlaylistModeFromPrefs();
		}
		if(playlistMode == null) {
			if(mPlaylist != null) {
				playlistMode = mPlaylist.getPlaylistMode();
			} else if(mService != null) {
				playlistMode = mService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences sharedPreferences = getPreferences();
		if(sharedPreferences != null) {
			String playlistModeString = sharedPreferences.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
			// constant.
			playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
		}
		return playlistMode;
	}

	/**
	 * This file is chosen by mode and differs from Activity.getPreferences(int), which
	 * saveListPositionToPrefs and setListPositionFromPrefs use and which resolves to a file
	 * private to this activity class.
	 */
	private SharedPreferences getPreferences() {
		String prefsName = AUDIO_PREFS_NAME;
		if (!isInAudioMode()) {
			prefsName = SOUNDBOARD_PREFS_NAME;
		}
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}
	
	/**
	 * Radio and podcast modes always report OFF; other modes read the preference first and fall
	 * back to the local playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		if(!isInRadioMode() && !isInPodcastMode()) {
			repeatMode = getRepeatModeFromPrefs();
			if(repeatMode == null) {
				if (mPlaylist != null) {
					repeatMode = mPlaylist.getRepeatMode();
				} else if(mService != null) {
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
		SharedPreferences sharedPreferences = getPreferences();
		if(sharedPreferences != null) {
			String repeatModeString = sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeAsString(int type) {
		int resId = R.string.ringtone;
		switch(type) {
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
	 * Builds "title (artist, album, date)" with only the parts present, then wraps it in the
	 * listening_to format. Example: title "Song", artist "A", no album, date "2001" gives "Song
	 * (A, 2001)". In podcast mode dates are parsed and reformatted as abbreviated dates, and the
	 * file URL is appended for podcast or live items. An item with no title uses its file.
	 */
	private String getShareTextForItem(AudioItem item) {
		String activityName = "";
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				activityName = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveDate = (date != null && date.length() > 0);
				if(haveArtist || haveAlbum || haveDate) {
					activityName += " (";
					int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					if(haveArtist) {
						activityName += artist;
						if (haveAlbum) {
							activityName += ", " + album;
						}
						if (haveDate) {
							if(!isInPodcastMode()) {
								activityName += ", " + date;
							} else {
								Date dateObject = DateHelper.parseDate(date);
								activityName += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), flags);
							}
						}
					} else if(haveAlbum) {
						activityName += album;
						if (haveDate) {
							if(!isInPodcastMode()) {
								activityName += ", " + date;
							} else {
								Date dateObject = DateHelper.parseDate(date);
								activityName += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), flags);
							}
						}
					} else if(haveDate) {
						if(!isInPodcastMode()) {
							activityName += date;
						} else {
							Date dateObject = DateHelper.parseDate(date);
							activityName += DateUtils.formatDateTime(this, dateObject.getTime(), flags);
						}
					}
					activityName += ")";
				}
				if(isInPodcastMode() || item.isShoutcast()) {
					if(activityName.length() > 0) {
						activityName += " ";
					}
					activityName += item.getFile();
				}
			} else {
				String file = item.getFile();
				if(file != null && file.length() > 0) {
					activityName = item.getFile();
				}
			}
		}
		activityName = getString(R.string.listening_to, activityName);
		return activityName;
	}

	/**
	 * Runs from onPrepareDialog of the progress dialog. Live-stream items query SevenTask unless
	 * the URL was flagged earlier, in which case info is shown with an empty data item at once;
	 * other items read media metadata from an asset descriptor or from the file path. Every
	 * successful path ends by removing the progress dialog and showing DIALOG_TRACK_INFO.
	 */
	private void getTrackInfo(final AudioItem audioItem) {
		if(audioItem != null) {
			if (audioItem.getTrackType().isShoutcast()) {
				boolean tryIt = canTry7Html(audioItem.getFile());
				if(tryIt) {
					mGettingTrackInfo = audioItem;
					SevenTask.Listener listener = new SevenTask.Listener() {
						@Override
						public void onCompleted(SevenData sevenData) {
							showShoutcastTrackInfo(audioItem, sevenData);
						}

						@Override
						public void onError(String badHtml, int errorCode) {
							// Only these two error codes record the string, so other failures can
							// be retried on a later request.
							if (errorCode == SevenTask.ERROR_NO_SEVEN_HTML || errorCode == SevenTask.ERROR_BAD_SPEC) {
								mLastBad7Html = badHtml;
							}
						}
					};
					SevenTask sevenTask = new SevenTask(listener);
					// Stored so that cancelling the progress dialog or destroying the activity can
					// cancel the task.
					mTrackInfoMetadataTask = sevenTask;
					sevenTask.execute(new String[]{audioItem.getFile()});
				} else {
					showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
				}
			} else {
				mGettingTrackInfo = audioItem;
				MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
					@Override
					public void onCompleted(MediaMetadata mediaMetadata) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						mGettingTrackInfo = null;
						mTrackInfoTitle = audioItem.getTitle();
						if(mediaMetadata != null) {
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
						// A fresh dialog starts scrolled to the top; onSaveInstanceState later
						// overwrites this from the live scroll view.
						mTrackInfoScrollY = 0;
						mShowingTrackInfo = true;
						mTrackInfoMetadataTask = null;
						showDialog(DIALOG_TRACK_INFO);
						AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
					}
				};
				if(audioItem.isAsset()) {
					AssetMediaMetadataTask assetTask = new AssetMediaMetadataTask(listener);
					mTrackInfoMetadataTask = assetTask;
					try {
						String filename = audioItem.getFile();
						// Assets sit under the playlist folder, so a file "track.mp3" in folder F
						// is opened as "F/track.mp3"; an empty or null folder leaves the name as
						// it is.
						String folder = mPlaylist.getFolder();
						if(folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					} catch (IOException e) {
						e.printStackTrace();
						mTrackInfoMetadataTask = null;
						mGettingTrackInfo = null;
						if(mHandler != null) {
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
					}
				} else {
					MediaMetadataTask mediaTask = new MediaMetadataTask(listener);
					mTrackInfoMetadataTask = mediaTask;
					mediaTask.execute(new String[] {audioItem.getFile()});
				}
			}
		} else {
			// A null item only happens when no track was recorded, for example after the state was
			// restored; the progress dialog is removed and a toast explains.
			if(mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio44410.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
		}
	}
	
	/**
	 * In audio mode the controls stub is inflated first, so the findViewById calls below can reach
	 * the buttons it contains. setInflatedId(View.NO_ID) leaves the inflated root with the id from
	 * its own layout, which setMediaControlsBackgroundColor later looks up.
	 */
	private void initializeActivity() {
		if(isInAudioMode()) {
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}
		// Play and pause are cached in fields because updatePlayPauseMediaButtons swaps their
		// visibility often; the other buttons are only wired to onClick here.
		if(mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if(mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if(mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(mPauseButton != null) {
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
	 * Reads the effective modes (preferences first), so the indicators match what the next
	 * playback will use.
	 */
	private void initializeIndicators() {
		setShuffleIndicator(getPlaylistMode());
		setRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. A pending autoplay starts only when the service is stopped, or paused on
	 * another playlist, so it never interrupts playback of this list. The autoplay flags are
	 * cleared even when nothing plays, so they apply at most once.
	 */
	private void initializeList() {
		if(mRecyclerView == null) {
			return;
		}
		if (mRecyclerView.getAdapter() == null) {
			if(isInPodcastMode()) {
				mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44410));
			} else {
				mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44410));
			}
		} else {
			if(isInPodcastMode()) {
				PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
				if(podcastAdapter != null) {
					podcastAdapter.setPlaylist(mPlaylist);
					if(mAudioCacheService != null) {
						podcastAdapter.setAudioCache(mAudioCacheService);
					}
				}
			} else {
				AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(mPlaylist);
				}
			}
		}
		setListPositionFromPrefs();
		if(mPlaylist != null && mService != null) {
			if(mAutoPlayTrack >= 0) {
				boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
				if(mService.isStopped() || (mService.isPaused() && !isSamePlaylist)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
				mAutoplayFirstTrack = false;
			} else if(mAutoplayFirstTrack) {
				boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
				if(mService.isStopped() || (mService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				mAutoplayFirstTrack = false;
			}
		}
	}
	
	/**
	 * Only an active download counts, not a queued one; this decides whether Cancel download is
	 * offered.
	 */
	private boolean isDownloading(String fromUri) {
		boolean result = false;
		if(mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
			result = (status == CacheItem.Status.DOWNLOADING);
		}
		return result;
	}

	private boolean isDownloadingOrQueued(String fromUri) {
		boolean result = false;
		if(mAudioCacheService != null) {
			CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
			result = (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
		}
		return result;
	}

	/**
	 * A read-only mount still counts as readable, whereas the writable check accepts only a full
	 * mount.
	 */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	private static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * These mode predicates return fixed values, and together they decide which branch runs in
	 * every mode switch in this class, such as the menu resource, preference file and adapter
	 * type.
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
	 * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE hides the
	 * ringtone entry and blocks ringtone setting.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when both the service and the local playlist exist and carry the same ids;
	 * broadcasts and controls use it to act only on this screen's playlist.
	 */
	private boolean isSamePlaylist() {
		if(mService != null && mPlaylist != null) {
			return mPlaylist.hasSameIds(mService.getPlaylist());
		}
		return false;
	}

	/**
	 * Scans every running service for a class name equal to the argument; a null or empty name
	 * returns false without querying ActivityManager.
	 */
	private boolean isServiceRunning(String className) {
		boolean result = false;
		if(className != null && !"".equals(className)) {
			List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
			for(ActivityManager.RunningServiceInfo serviceInfo : services) {
				ComponentName componentName = serviceInfo.service;
				String serviceName = componentName.getClassName();
				if(className.equals(serviceName)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Asynchronous: the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * triggers an expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("org.velreria.app08.Audio44410.PlaylistManager.action.LOAD", null, this, Audio44410_PlaylistManager.class);
		loadPlaylistIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44410_playlist.json");
		loadPlaylistIntent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}
	
	/**
	 * When the service connects, the seek bar and counter are attached and the blink starts if it
	 * is paused on this playlist. A service with an empty playlist receives ours; a service
	 * holding a playlist with the same id has its instance adopted, along with its current track
	 * and state. Pending autoplay then runs, and the indicators are refreshed at the end.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "AudioServiceConnection";
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mService = (AudioService) ((LocalBinder) binder).getService();
			mBound = true;
			attachSeekBar();
			if(isInRadioMode()) {
				attachCurrentTime();
			}
			if(mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
				startTimeBlink();
			}
			if(mPlaylist != null && mService != null) {
				Playlist playlist = mService.getPlaylist();
				if(playlist == null || playlist.size() == 0) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());
				} else if(mPlaylist.hasSamePlaylistId(playlist)) {
					mPlaylist = playlist;
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());
					if(isInPodcastMode()) {
						PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
						if (podcastAdapter != null) {
							podcastAdapter.setPlaylist(playlist);
						}
					} else {
						AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(playlist);
						}
					}
				}
				if(isInPodcastMode()) {
					refreshAudioCache();
				}
				if(mAutoPlayTrack >= 0) {
					if(mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
						playTrack(mAutoPlayTrack);
					}
					mAutoPlayTrack = -1;
					mAutoplayFirstTrack = false;
				} else if (mAutoplayFirstTrack) {
					playTrack(0);
					mAutoplayFirstTrack = false;
				}
			}
			initializeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the service reference stays in place until onDestroy.
			mBound = false;
		}
	};

	/**
	 * On connection the cache map file is set and the old map merged; in podcast mode the cache is
	 * then enabled on the service if it plays this playlist, handed to the adapter, and reconciled
	 * by refreshAudioCache.
	 */
	private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
		private static final String TAG = "AudioCacheConnection";

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
			mBoundToCache = true;
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
			if(isInPodcastMode()) {
				if (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
					mService.setUseAudioCache(true);
				}
				PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (podcastAdapter != null) {
					podcastAdapter.setAudioCache(mAudioCacheService);
				}
				refreshAudioCache();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBoundToCache = false;
			mAudioCache = null;
			if(isInPodcastMode()) {
				PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (podcastAdapter != null) {
					podcastAdapter.setAudioCache(null);
				}
			}
		}
	};
	
    /**
     * Play pushes the local playlist before starting the service, so the service plays this list
     * even if it held another; the start index is the playlist's current track, or 0 without a
     * playlist. Prev and next go through the service only when it plays this playlist; otherwise
     * they move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
    	if(view != null) {
	    	int id = view.getId();
	    	if(id == R.id.play) {
				if(mService != null) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
					serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
					startService(serviceIntent);
					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
					AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44410", null);
				}
			} else if(id == R.id.pause) {
				if(mService != null) {
					Intent serviceIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
					startService(serviceIntent);
				}
			} else if(id == R.id.stop) {
				if(mService != null) {
					Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
					startService(serviceIntent);
				}
			} else if(id == R.id.prev) {
				// isSamePlaylist implies mService is non-null, so the service call below is
				// reached only with a bound service.
				if(isSamePlaylist()) {
					Intent serviceIntent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
					startService(serviceIntent);
				} else if (mPlaylist != null) {
					mPlaylist.goToPreviousTrack();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isSamePlaylist()) {
					Intent serviceIntent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
					startService(serviceIntent);
				} else if(mPlaylist != null) {
					mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				cycleRepeatMode();
			}
    	}
    }
	
    /**
     * The menu item's id carries the row position and its group id the action, as added in
     * createContextMenu. For example, long-pressing row 3 and choosing Ringtone gives group 1 and
     * id 3. An item id of -1 is not one of ours and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if(id != -1) {
        	int position = id;
        	id = item.getGroupId();
        	switch(id) {
        		case ID_CONTEXT_MENU_RINGTONE:
        			if (bContextRingtoneEnabled) {
                        // System sounds need write-settings first; without it the user is sent to
                        // the settings screen, and the storage-permission request resumes in
                        // onActivityResult.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    consumed = true;
        			break;
        		case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
        			if(bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
        			}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_ALARM_SOUND:
        			if(bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
            		}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_SHARE:
        			if(bContextShareEnabled) {
        				Intent shareIntent = createShareIntent(position);
	        			if(shareIntent != null) {
		        			startActivity(shareIntent);
	        			}
        			}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_TRACK_INFO:
        			// Only records the item and shows the progress dialog; onPrepareDialog for
        			// that dialog starts the actual metadata fetch.
        			if (mPlaylist != null) {
        				AudioItem item2 = mPlaylist.getItem(position);
        				if(item2 != null) {
        					item2.getTrackType().isShoutcast();
        					mGettingTrackInfo = item2;
        					showDialog(DIALOG_GETTING_TRACK_INFO);
        				}
				    }
				    consumed = true;
        			break;
        		case ID_CONTEXT_MENU_PLAY:
        		case ID_CONTEXT_MENU_STREAM:
        			playTrack(position);
					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
					AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44410", null);
        			consumed = true;
        			break;
        		// Download-and-play applies only to streaming items that are not live streams. The
        		// PendingIntent built here loads this playlist at this position once the download
        		// finishes; without a bound cache service, the same request is sent as a DOWNLOAD
        		// intent to start the service.
        		case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        			if(mPlaylist != null) {
        				AudioItem item2 = mPlaylist.getItem(position);
        				if(item2 != null && item2.isStreaming() && !item2.getTrackType().isShoutcast()) {
        					int requestCode = RequestCode.getNext();
        					PendingIntent pendingLoadAndPlayIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, position, item2.getTitle(), requestCode, 0);
        					if (pendingLoadAndPlayIntent != null) {
        						if(mAudioCacheService != null) {
	        						mAudioCacheService.downloadAndAddToCache(item2.getFile(), false, true, pendingLoadAndPlayIntent);
                                } else {
									Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", item2.getFile());
									downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
									downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingLoadAndPlayIntent);
									startService(downloadIntent);
                               }
                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44410", null);
        					} else {
        						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        					}
        				}
        			}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_DOWNLOAD:
        			if(mPlaylist != null) {
        				AudioItem item2 = mPlaylist.getItem(position);
        				if(item2 != null && item2.isStreaming() && !item2.getTrackType().isShoutcast()) {
				    		if(mAudioCacheService != null) {
				    		    mAudioCacheService.downloadAndAddToCache(item2.getFile(), false, false);
				    		} else {
								Intent downloadIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", item2.getFile());
								downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
								startService(downloadIntent);
				    		}
        				}
        			}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
        			if(mPlaylist != null && mAudioCacheService != null) {
        				AudioItem item2 = mPlaylist.getItem(position);
        				if(item2 != null) {
							mAudioCacheService.cancelDownload(item2.getFile());
        				}
        			}
        			consumed = true;
        			break;
        		case ID_CONTEXT_MENU_PAUSE:
        			// Pause and stop act only when the row is the current track of the playlist
        			// the service is playing; otherwise the menu selection is consumed with no
        			// effect.
        			if (mService != null && mPlaylist != null) {
        			    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
				    
					    if(isSamePlaylist && isCurrentTrack) {
				    		mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());
							Intent serviceIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
							startService(serviceIntent);
				    	}
    				}
    				consumed = true;
        			break;
        		case ID_CONTEXT_MENU_STOP:
        			if (mService != null && mPlaylist != null) {
        			    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
				    
					    if(isSamePlaylist && isCurrentTrack) {
				    		mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());
							Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
							startService(serviceIntent);
				    	}
    				}
    				consumed = true;
    				break;
        		// For the playing track, rewind seeks the service to 0 and clears the stored
        		// resume point; for any other track only the stored resume point is cleared. The
        		// list redraws in either case so rewind markers update.
        		case ID_CONTEXT_MENU_REWIND:
        			if (mService != null && mPlaylist != null) {
        				boolean refresh = false;
        			    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
				    
					    if(isSamePlaylist && isCurrentTrack) {
				    		mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());
							mService.seekTo(0);
							if(mAudioCacheService != null) {
								mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
							}
							refresh = true;
				    	} else if(mAudioCacheService != null) {
							mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
							refresh = true;
                        }
        				if(refresh) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
    				}
    				consumed = true;
    				break;
        		case ID_CONTEXT_MENU_DELETE:
        			if(mPlaylist != null) {
        				AudioItem item2 = mPlaylist.getItem(position);
        				if(item2 != null) {
					        if (mAudioCacheService != null) {
    	    					mAudioCacheService.deleteAndRemoveFromCache(item2.getFile());
                            } else {
								Intent deleteIntent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("org.velreria.app08.extra.FROM_URI", item2.getFile());
								startService(deleteIntent);
					        }
        				}
        			}
        			consumed = true;
        			break;
        		default:
        			consumed = super.onContextItemSelected(item);
        	}
        } else {
        	consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * After the write-settings screen returns, the stored storage-permission request continues
     * only if write access is now granted and a request is still pending; otherwise both fields
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST: {
                if(canModifySystemSettings()) {
                    if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                        requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                    }
                } else {
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: the controls and the recycler must exist before the saved state is
     * applied, because setStatusText and initializeList both touch views. The playlist source is
     * decided last: either an async load by the manager, or a playlist built directly from
     * resource arrays that is shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44410_activity_title);
        initializeActivity();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if(mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }
        Intent intent = getIntent();
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
        	mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	mLastBad7Html = savedInstanceState.getString("LastBad7Html");
        	mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A restored metadata request means the progress dialog comes back and fetches again,
        	// and the playlist load below then passes 0 as max age instead of a day.
        	if(mGettingTrackInfo != null) {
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
        	if(mStatusText != null) {
        		setStatusText(mStatusText);
        	}
			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		if(intent != null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mAutoplayFirstTrack = false;
		// When the manager is already loading or expanding, no second request is issued; its
		// broadcast will deliver the playlist. On a fresh start the expandable flag is recomputed,
		// and a running expand shows progress.
		if(!Audio44410_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44410_track_types, R.array.Audio44410_track_files);
			if(mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				long maxAgeMillisecs = (!mShowingTrackInfo && !showingTrackInfo) ? MAX_AGE_MILLISECS : 0;
				loadPlaylist(maxAgeMillisecs);
			} else {
				mPlaylist = new Playlist.Builder(this)
						.setFolder("Audio44410/playlist_360840_57219_44410")
						.setItems(this, R.array.Audio44410_track_files, R.array.Audio44410_track_titles, R.array.Audio44410_track_descriptions, R.array.Audio44410_track_types)
						.setPlaybackMode(getPlaybackMode())
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setActivityClassName(getActivityClassNameForPlaylist())
						.build();
				initializeList();
			}
		} else {
			if(savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44410_track_types, R.array.Audio44410_track_files);
			}
			if(Audio44410_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.insertBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), false);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            mOriginalRotation = display.getRotation();
        }
        // White is the value that setMediaControlColors replaces with the toolbar theme's primary
        // text color; onToolbarSwatchReady later applies the real swatch colors.
        setMediaControlColors(Color.WHITE);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44410_activity_title);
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

	/**
	 * Delegates to the shared static ParentCheck with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return mParentCheck.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * The progress dialog's cancel stops the metadata task and forgets the item, so a rotation
     * will not fetch again. The info dialog inflates mTrackInfoView, which onPrepareDialog fills;
     * OK and cancel clear mShowingTrackInfo, so the dialog is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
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
            }
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog2) {
                                mShowingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Music mode is checked first, so the fixed mode predicates always select the audio menu.
     * Share is pinned to the action bar with its icon when enabled; refresh is kept only for
     * expandable playlists, and a progress request made before the menu existed is started now
     * that mRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = true;
    	MenuInflater menuInflater = getMenuInflater();
    	int menuResId = R.menu.audio_list_options_menu;
    	if(isInMusicMode()) {
    		menuResId = R.menu.audio_list_options_menu;
    	} else if(isInRadioMode()) {
    		menuResId = R.menu.radio_list_options_menu;
    	} else if(isInPodcastMode()) {
    		menuResId = R.menu.podcast_list_options_menu;
    	} else {
    		menuResId = R.menu.soundboard_list_options_menu;
    	}
    	menuInflater.inflate(menuResId, menu);
    	if(bOptionsMenuShareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	if(mNeedRefreshAction) {
			mRefresh = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startProgress();
			}
		} else {
			mRefresh = null;
			menu.removeItem(R.id.refresh);
		}
    	// The third argument passed to the superclass is true in podcast mode or when global
    	// preferences are enabled.
    	result = super.onCreateOptionsMenu(menuInflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
        return result;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.insertBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), false);
	}

	/**
	 * Cancels any pending metadata task so its completion cannot show a dialog on a destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
    	if(mTrackInfoMetadataTask != null) {
    		mTrackInfoMetadataTask.cancel(true);
    		mTrackInfoMetadataTask = null;
    	}
		mGettingTrackInfo = null;
		mService = null;
		super.onDestroy();
    }
	
    /**
     * Items not consumed here go to the superclass. Refresh saves the list position first, because
     * the expanded playlist rebuilds the list and initializeList restores the position from
     * preferences. Repeat choices need a playlist; shuffle choices are applied without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
            	// Go to current track is only meaningful in podcast mode with this playlist
            	// playing; otherwise it shows a toast and consumes the item.
            	if(mPlaylist == null || mService == null || !isInPodcastMode()) {
		            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                } else {
            		boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
            		int currentTrack = mPlaylist.getCurrentTrack();
            		if(!isSamePlaylist || currentTrack == -1) {
			            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        consumed = true;
                    } else {
						Intent intent = new Intent(this, Audio44410.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Audio44410_PlaylistManager.setPlaylist(mPlaylist);
						startActivity(intent);
                        consumed = true;
                    }
                }
                break;
            case R.id.preferences:
            	if(isInPodcastMode()) {
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					consumed = true;
            	}
            	break;
            case R.id.refresh:
            	saveListPositionToPrefs();
				expandRemotePlaylistItems();
				consumed = true;
				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44410", null);
				AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
				break;
            case R.id.share:
            	Intent shareIntent = createShareIntent();
            	if(shareIntent != null) {
    	    		startActivity(shareIntent);
    	    		consumed = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if(mPlaylist != null) {
	            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            	setRepeatMode(repeatMode, null);
	            	consumed = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if(mPlaylist != null) {
	            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
	            	setRepeatMode(repeatMode, null);
	            	consumed = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if(mPlaylist != null) {
	            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	            	setRepeatMode(repeatMode, null);
	            	consumed = true;
            	}
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            	break;
            case R.id.shuffle_mode_on:
            	setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            	break;
			case R.id.stop:
            	if(mService != null) {
					Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
					startService(serviceIntent);
				}
				consumed = true;
				break;
            default:
                break;
        }
        if(!consumed) {
        	boolean result = super.onOptionsItemSelected(item);
        	if(result) {
        		consumed = true;
        	}
        }
        return consumed;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list reopens at the same row after the activity is
        // recreated.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream statistics, description) is
     * shown with its heading and divider only when its text is non-empty, and hidden entirely
     * otherwise; an empty title shows track_has_no_title. The progress dialog instead starts the
     * metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo) {
                if (mTrackInfoView != null) {
                	TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                	if(tv != null) {
                		tv.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle :
                				getString(R.string.track_has_no_title));
                	}
                	View viewLabel = mTrackInfoView.findViewById(R.id.artist_heading);
                	View viewHr = mTrackInfoView.findViewById(R.id.artist_line);
                	TextView viewTrackInfo = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                	if(mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.VISIBLE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.VISIBLE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setText(mTrackInfoArtist);
	                		viewTrackInfo.setVisibility(View.VISIBLE);
	                	}
                	} else {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.GONE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.GONE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setVisibility(View.GONE);
	                	}
                	}
                	viewLabel = mTrackInfoView.findViewById(R.id.album_heading);
                	viewHr = mTrackInfoView.findViewById(R.id.album_line);
                	viewTrackInfo = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                	if(mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.VISIBLE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.VISIBLE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setText(mTrackInfoAlbum);
	                		viewTrackInfo.setVisibility(View.VISIBLE);
	                	}
                	} else {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.GONE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.GONE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setVisibility(View.GONE);
	                	}
                	}
                	viewLabel = mTrackInfoView.findViewById(R.id.year_heading);
                	viewHr = mTrackInfoView.findViewById(R.id.year_line);
                	viewTrackInfo = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                	if(mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.VISIBLE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.VISIBLE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setText(mTrackInfoYear);
	                		viewTrackInfo.setVisibility(View.VISIBLE);
	                	}
                	} else {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.GONE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.GONE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setVisibility(View.GONE);
	                	}
                	}
                	viewLabel = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                	viewHr = mTrackInfoView.findViewById(R.id.shoutcast_line);
                	viewTrackInfo = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                	if(mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.VISIBLE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.VISIBLE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setText(mTrackInfoShoutcast);
	                		viewTrackInfo.setVisibility(View.VISIBLE);
	                	}
                	} else {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.GONE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.GONE);
                		}
	                	if(viewTrackInfo != null) {
	                		viewTrackInfo.setVisibility(View.GONE);
	                	}
                	}
                	viewLabel = mTrackInfoView.findViewById(R.id.description_heading);
                	viewHr = mTrackInfoView.findViewById(R.id.description_line);
                	viewTrackInfo = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                	if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.VISIBLE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.VISIBLE);
                		}
                		if(viewTrackInfo != null) {
	                		viewTrackInfo.setText(mTrackInfoDescription);
	                		viewTrackInfo.setVisibility(View.VISIBLE);
	                		// Restore scroll position.
		                	final ScrollView scrollview = ((ScrollView) mTrackInfoView.findViewById(R.id.scrollview));
		                	if(scrollview != null) {
				                // Scrolling is posted because the ScrollView has no laid-out
				                // content yet while the dialog is being prepared; running later
				                // restores the saved offset.
				                scrollview.post(new Runnable() { 
				                    public void run() { 
				                    	scrollview.scrollTo(0, mTrackInfoScrollY);
				                    } 
				                });
		                	}
                		}
                	} else {
                		if(viewLabel != null) {
                			viewLabel.setVisibility(View.GONE);
                		}
                		if(viewHr != null) {
                			viewHr.setVisibility(View.GONE);
                		}
                		if(viewTrackInfo != null) {
	                		viewTrackInfo.setVisibility(View.GONE);
                		}
                	}
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
        	// Because preparing the progress dialog starts the fetch, a dialog re-shown after
        	// rotation fetches again for the item restored in onCreate.
        	getTrackInfo(mGettingTrackInfo);
        }
    }

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu opens; the soundboard branch has no ALL_TRACKS entry, and podcast mode only toggles Go
	 * to current track.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (isInMusicMode()) {
			MenuItem item = menu.findItem(R.id.shuffle_mode);
			if (item != null) {
				SubMenu subMenu = item.getSubMenu();
				if (subMenu != null) {
					Playlist.PlaylistMode playlistMode = getPlaylistMode();
					int resId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					item = subMenu.findItem(resId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
	        item = menu.findItem(R.id.repeat_mode);
	        if(item != null) {
	        	SubMenu subMenu = item.getSubMenu();
	        	if(subMenu != null) {
		        	Playlist.RepeatMode repeatMode = getRepeatMode();
		        	int resId = R.id.repeat_mode_off;
		        	switch(repeatMode) {
		        		case OFF:
		        			resId = R.id.repeat_mode_off;
		        			break;
		        		case ONE_TRACK:
		        			resId = R.id.repeat_mode_single;
		        			break;
		        		case ALL_TRACKS:
		        			resId = R.id.repeat_mode_all;
		        			break;
		        		default:
		        			break;
		        	}
		        	item = subMenu.findItem(resId);
		        	if(item != null) {
		        		item.setChecked(true);
		        	}
	        	}
	        }
		} else if(isInSoundBoardMode()) {
	        MenuItem item = menu.findItem(R.id.repeat_mode);
	        if(item != null) {
	        	SubMenu subMenu = item.getSubMenu();
	        	if(subMenu != null) {
		        	Playlist.RepeatMode repeatMode = getRepeatMode();
		        	int resId = R.id.repeat_mode_off;
		        	switch(repeatMode) {
		        		case OFF:
		        			resId = R.id.repeat_mode_off;
		        			break;
		        		case ONE_TRACK:
		        			resId = R.id.repeat_mode_single;
		        			break;
		        		default:
		        			break;
		        	}
		        	item = subMenu.findItem(resId);
		        	if(item != null) {
		        		item.setChecked(true);
		        	}
	        	}
	        }
		} else if(isInPodcastMode()) {
	        MenuItem item = menu.findItem(R.id.goto_current_track);
	        if(item != null) {
	            boolean visible = false;
	            if(mPlaylist != null && mService != null) {
	            	boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
	            	int currentTrack = mPlaylist.getCurrentTrack();
	            	visible = isSamePlaylist && currentTrack != -1;
	            }
	            item.setVisible(visible);
	        }
		}
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant applies the sound to the stored row; denials do nothing. Both fields are cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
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
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

	/**
	 * On return to an expandable playlist, the manager's last status chooses the next step:
	 * EXPANDED asks for a new expand, SAVED reloads the saved file with a one-day max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if(mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44410_PlaylistManager.getStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	mOrientationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while it is showing; otherwise the
	 * last stored value is saved. The remaining track-info strings are saved so the dialog can be
	 * rebuilt without fetching again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mGettingTrackInfo != null) {
        	outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
    	outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if(mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = (View) mTrackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
     * Binding, receiver registration and the seek-bar attach happen on each start; until the
     * service connects, attachSeekBar sees no service and shows the no-track state, and
     * onServiceConnected attaches again.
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
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache refresh and tears down the binding and receivers. The title and seek-bar fields
     * are cleared so they are looked up again after the next start, and refresh progress is
     * collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(mPlaylistIsExpandable && !Audio44410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(mRefreshAudioCacheTask != null) {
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
	 * The swatch's background tints the controls bar and its text color tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
        setMediaControlsBackgroundColor(color);
        setMediaControlColors(textColor);
	}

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
	 * Each register method is guarded by its receiver field and each unregister clears that field,
	 * so onStart and onStop can pair them across repeated cycles without registering twice.
	 */
	private void registerAudioServiceReceiver() {
		if(mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
			filter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
			filter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
			filter.addAction("org.velreria.app08.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if(mAudioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
			}
		}
	}

    private void registerPlaylistManagerReceiver() {
        if(mPlaylistManagerReceiver == null) {
            IntentFilter intentFilterAll = new IntentFilter("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilterAll.addAction("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilterAll.addAction("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilterAll.addAction("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilterAll.addAction("org.velreria.app08.Audio44410.PlaylistManager.broadcast.ERROR");
            intentFilterAll.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if(mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilterAll);
            }
        }
    }

	private void registerSetRingtoneReceiver() {
		if(mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
			filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if(mSetRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
	}

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the rationale
     * dialog or the system prompt follows, with the request type as the request code, and
     * onRequestPermissionsResult finishes the job. If it is already granted, the sound is set at
     * once and the pending fields are cleared.
     */
    private void requestWriteExternalStoragePermission(int requestType, final int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;
        int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type serves as the request code, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // right sound slot.
                                        ActivityCompat.requestPermissions(Audio44410.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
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
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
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
	 * Records the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
	 * The playlist's player state and current track are written as well, and commit writes them
	 * synchronously.
	 */
	private void saveListPositionToPrefs() {
		if(mLayoutManager != null) {
			int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if(sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(mPlaylist != null) {
						editor.putString("playerState", mPlaylist.getPlayerState().name());
						editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist through its static setter, so the setter must run before
	 * startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("org.velreria.app08.Audio44410.PlaylistManager.action.SAVE", null, this, Audio44410_PlaylistManager.class);
		saveIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44410_playlist.json");
        Audio44410_PlaylistManager.setPlaylist(mPlaylist);
		startService(saveIntent);
	}

	private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
		SharedPreferences sharedPreferences = getPreferences();
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
	}
	
	private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
		SharedPreferences sharedPreferences = getPreferences();
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Checks run in order: writable storage, a playlist, a valid row, not a live stream, and not a
	 * ringtone on a device without telephony. Only then is SetRingtoneService started with the
	 * item, its folder and the ringtone type; each failure shows its own toast.
	 */
	private void setAsRingtone(int position, int type) {
		if(isExternalStorageWriteable()) {
			if(mPlaylist != null) {
				AudioItem item = null;
				if(mPlaylist.isValidTrack(position)) {
					item = mPlaylist.getItem(position);
				}
				if(item != null) {
					if(item.getTrackType().isShoutcast()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setListPositionFromPrefs() {
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if(sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if(mLayoutManager != null) {
				mLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * White is treated as "use the toolbar theme's primary text color" when the theme attribute
	 * resolves; any other color is used as given. The disabled color is then derived from the
	 * enabled one through the same theme, and if the attribute does not resolve, both stay equal.
	 */
	private void setMediaControlColors(int color) {
        if(color == Color.WHITE) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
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
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(themedContext, mediaControlsColor);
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
	 * White is ignored, so a light swatch does not paint the controls bar white.
	 */
	private void setMediaControlsBackgroundColor(int color) {
        if(color != Color.WHITE) {
            mediaControlsBackgroundColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

	/**
	 * In music mode a switch to SHUFFLE shuffles the local playlist, and the service playlist
	 * copies that sequence so both agree on the order; it shuffles on its own only when there is
	 * no local playlist or the copy fails. The mode is then shown on the indicator, saved to
	 * preferences, and announced when a message is given.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
		if(isInMusicMode()) {
			if(mPlaylist != null) {
				mPlaylist.setPlaylistMode(playlistMode);
				if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
					mPlaylist.shuffleSequence();
				}
			}
			Playlist servicePlaylist = null;
			if(mService != null) {
				servicePlaylist = mService.getPlaylist();
			}
			if(servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(playlistMode);
				if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
					if(mPlaylist == null || !servicePlaylist.copySequence(mPlaylist)) {
						servicePlaylist.shuffleSequence();
					}
				}
			}
			setShuffleIndicator(playlistMode);
			savePlaylistModeToPrefs(playlistMode);
			if(message != null && message.length() > 0) {
				statusToast(message);
			}
		} else if(isInRadioMode()) {
			if(mPlaylist != null) {
				mPlaylist.setPlaylistMode(playlistMode);
			}
			Playlist servicePlaylist = null;
			if(mService != null) {
				servicePlaylist = mService.getPlaylist();
			}
			if(servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(playlistMode);
			}
			savePlaylistModeToPrefs(playlistMode);
			if(message != null && message.length() > 0) {
				statusToast(message);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the enabled color; every other mode resets the
	 * drawable and uses the disabled color.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(playlistMode) {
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
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the normal repeat drawable in
	 * the enabled color, and OFF the same drawable in the disabled color.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The text is kept in mStatusText even when the title view is missing, so later checks and
	 * instance state still see it; the view is looked up lazily because onStop and playTrack clear
	 * the field.
	 */
	private void setStatusText(String statusText) {
		mStatusText = statusText;
		if(mTitle == null) {
			mTitle = (TextView) findViewById(R.id.track_title);
		}
		if(mTitle != null) {
			mTitle.setText(mStatusText);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then updates the indicator and the
	 * stored preference; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(mService != null) {
			mService.setRepeatMode(repeatMode);
		}
		if(mPlaylist != null) {
			mPlaylist.setRepeatMode(repeatMode);
		}
		setRepeatIndicator(repeatMode);
		saveRepeatModeToPrefs(repeatMode);
		if(message != null && message.length() > 0) {
			statusToast(message);
		}
	}

	private void setTimeCurrent(String timeCurrent) {
		if(mTimeCurrent == null) {
			mTimeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if(mTimeCurrent != null) {
			mTimeCurrent.setText(timeCurrent);
		}
	}

	private void setTimeTotal(String timeTotal) {
		if(mTimeTotal == null) {
			mTimeTotal = (TextView) findViewById(R.id.time_total);
		}
		if(mTimeTotal != null) {
			mTimeTotal.setText(timeTotal);
		}
	}
	
	/**
	 * Compares against the empty sentinel by identity. With data, the song title is placed two
	 * line breaks under the station title and a status block is built: online or offline, current
	 * and unique listeners, peak, maximum, bitrate. Artist, album and year are always blanked
	 * because these streams do not supply them.
	 */
	private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
		StringBuffer stringBuffer = null;
		String lineBreak = System.getProperty("line.separator");
		if (sevenData != null && sevenData != SevenData.emptyItem()) {
			stringBuffer = new StringBuffer();
			String songTitle = sevenData.getSongTitle();
			if(songTitle.length() > 0) {
				mTrackInfoTitle = audioItem.getTitle() + lineBreak + lineBreak + sevenData.getSongTitle();
			} else {
				mTrackInfoTitle = audioItem.getTitle();
			}
			stringBuffer.append(getString(sevenData.getStreamStatus() != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak);
			stringBuffer.append(getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners())).append(lineBreak);
			stringBuffer.append(getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners())).append(lineBreak);
			stringBuffer.append(getString(R.string.metadata_max_listeners, sevenData.getMaxListeners())).append(lineBreak);
			stringBuffer.append(getString(R.string.metadata_bitrate, sevenData.getBitrate()));
		} else {
			mTrackInfoTitle = audioItem.getTitle();
		}
		mTrackInfoShoutcast = stringBuffer != null ? stringBuffer.toString() : "";
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = audioItem.getDescription();
	}
	
	/**
	 * The same listener serves both buttons, so callers switch on which; dismissing by back or an
	 * outside touch reaches cancelListener instead.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * The task fields are cleared at once, while the dialog work is posted through mHandler,
	 * created as a field of this activity, so it runs on the thread that built the activity.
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
					// Re-evaluated after the task has finished, so the analytics label reflects
					// any URL just flagged by onError.
					boolean validHtml = canTry7Html(audioItem.getFile());
					AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html", null);
				}
			});
		}
	}

	/**
	 * With the refresh item present, the action view expands now; otherwise the request is
	 * remembered and onCreateOptionsMenu starts it once the item exists.
	 */
	private void startProgress() {
		boolean startWhenReady = true;
		if(mRefresh != null) {
			MenuItemCompat.expandActionView(mRefresh);
			startWhenReady = false;
		}
		mStartProgressWhenActionReady = startWhenReady;
	}

	private void startTimeBlink() {
		if(mBlinker != null) {
			mBlinker.start();
		}
	}

	/**
	 * Reuses one Toast, so quick successive mode changes replace the text instead of queueing
	 * several toasts; null or empty text is ignored.
	 */
	private void statusToast(String status) {
		if(status != null && status.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(mToast != null) {
				mToast.setText(status);
				mToast.show();
			}
		}
	}

	private void stopProgress() {
		if(mRefresh != null) {
			MenuItemCompat.collapseActionView(mRefresh);
		}
		mStartProgressWhenActionReady = false;
	}

	/**
	 * Resets the bar and counter to zero after a stop, looking the bar up if onStop cleared it.
	 */
	private void stopSeekBar() {
		if(mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeCurrent(INITIAL_COUNTER_STRING);
	}

	/**
	 * Needs the counter view: if it has never been looked up, the blinker is not stopped here.
	 */
	private void stopTimeBlink() {
		if(mBlinker != null && mTimeCurrent != null) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the service's playlist differs from the local one only in content and they share ids,
	 * the service's current track is located in the new playlist: first by the service index if it
	 * still names the item being played, then by item, then by file. It is applied only if valid.
	 * Example: the service plays file F at index 2, the new list has F at 4, so current becomes 4.
	 * The player state is copied and the playlist pushed to the service; a playlist with different
	 * ids returns early without pushing.
	 */
	private void synchronizeWithService(Playlist playlist) {
		if(mService != null && playlist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.logOutGuts(playlist, servicePlaylist);
				if(!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
					if(!servicePlaylist.hasSameIds(playlist)) {
						return;
					}
					int serviceCurrentTrack = servicePlaylist.getCurrentTrack();
					if (serviceCurrentTrack == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(serviceCurrentTrack), mService.getCurrentItem())) {
						AudioItem currentItem = mService.getCurrentItem();
						if(currentItem != null) {
							serviceCurrentTrack = playlist.find(currentItem);
							if(serviceCurrentTrack == -1) {
								serviceCurrentTrack = playlist.findByFile(currentItem.getFile());
							}
						} else {
							serviceCurrentTrack = -1;
						}
					}
					if(playlist.isValidTrack(serviceCurrentTrack)) {
						playlist.setCurrentTrack(serviceCurrentTrack);
					}
				}
				playlist.setPlayerState(mService.getState());
			}
			mService.setPlaylist(playlist);
			mService.setPlayerType(mPlayerType);
		}
	}
	
	/**
	 * Clears the flags together with the reference, so bindToAudioCache can bind again.
	 */
	private void unbindFromAudioCache() {
		if(mBoundToCache) {
			unbindService(mAudioCacheConnection);
			mBoundToCache = false;
			mBindingToCache = false;
			mAudioCacheService = null;
		}
	}

	/**
	 * Unbinds even while a bind is still pending, so a connection requested just before onStop is
	 * released as well.
	 */
	private void unbindFromAudioService() {
		if(mBound || mBinding) {
			unbindService(mConnection);
			mBound = false;
			mBinding = false;
		}
	}

	private void unregisterAudioCacheServiceReceiver() {
		if(mAudioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}
	}

	private void unregisterAudioServiceReceiver() {
		if(mAudioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
	}

    private void unregisterPlaylistManagerReceiver() {
        if(mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

	private void unregisterSetRingtoneReceiver() {
		if(mSetRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
	}

    /**
     * Pause is shown only while playing this screen's playlist; another playlist playing in the
     * service leaves Play visible here.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean showPauseStop = isPlaying;
        if(isPlaying) {
            showPauseStop = isSamePlaylist();
        }
        if(mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if(mPlayButton != null) {
            if(showPauseStop) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if(mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(mPauseButton != null) {
            if(showPauseStop) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * The menu is rebuilt on each long press from current state, and only for valid rows. Outside
	 * podcast mode it offers track info (audio mode), ringtone (phones only), notification, alarm
	 * and share according to the feature flags. In podcast mode the entries depend on the cache
	 * status and on whether this row is the service's current track.
	 */
	@Override
	public void createContextMenu(ContextMenu menu, View child, ContextMenu.ContextMenuInfo contextMenuInfo, int position) {
		if(mPlaylist != null && mPlaylist.isValidTrack(position)) {
			AudioItem audioItem = mPlaylist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				if(isInAudioMode()) {
					menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(isInPodcastMode()) {
				if(mAudioCacheService != null) {
					// An uncached streaming item offers download, cancel and stream according to
					// its cache status, and rewind when either the player or the stored resume
					// point is past zero.
					if(audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast() && !mAudioCacheService.isCached(audioItem.getFile())) {
						if (mDownloadEnabled && canDownload(audioItem.getFile())) {
							CacheItem.Status status = mAudioCacheService.getStatus(audioItem.getFile());
							// Download-and-play is withheld while the same item is already
							// streaming.
							if (status != CacheItem.Status.STREAMING) {
								menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
						if (isDownloading(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
						}
						if (canStream(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
						}
						boolean isSamePlaylist = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
						boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
						if(isSamePlaylist && isCurrentTrack && mService.isPlaying()) {
							menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if(isSamePlaylist && isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
							menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
							if(mService != null && mService.getCurrentPosition() > 0) {
			        			menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
			        		}
						} else {
							if(mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
		        				menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
		        			}
						}
					} else {
						// Cached, local or live items get play, pause, stop and rewind based on
						// the playlist's recorded player state, plus delete when the file is in
						// the cache.
						boolean isSamePlaylist = (mService != null && mPlaylist.hasSameIds(mService.getPlaylist()));
						boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
						AudioService.State state = mPlaylist.getPlayerState();
						if (!isSamePlaylist || !isCurrentTrack || state != AudioService.State.Playing) {
							menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
						}
						if(isSamePlaylist && isCurrentTrack) {
							if(state == AudioService.State.Playing || state == AudioService.State.Preparing) {
								menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
							}
							if(state != AudioService.State.Stopped) {
								menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
							}
                            if(mService != null && mService.getCurrentPosition() > 0) {
	        					menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
	        				}
						} else {
							if(mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
		        				menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
		        			}
						}
						if(audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				if(bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			} else {
				if(bContextRingtoneEnabled && isPhone()) {
					menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if(bContextNotificationSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(bContextAlarmSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Negative positions are ignored. In podcast mode a click reopens this activity on top with
	 * the track index after an interstitial, handing over the playlist through the manager's
	 * static setter; otherwise the track plays at once.
	 */
	@Override
	public void itemClicked(int position) {
		if(position < 0) {
			return;
		}
		if(isInPodcastMode()) {
			Intent intent = new Intent(this, Audio44410.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Audio44410_PlaylistManager.setPlaylist(mPlaylist);
			AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
		} else {
			playTrack(position);
			AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
			AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44410", null);
		}
	}
    
    /**
     * Sets the local current track, reads the item through the adapter, and starts the service on
     * that index only if both the item and the service exist. In podcast mode the stored resume
     * point, when 0 or more, goes along as SEEK_TO. If the service is not yet bound, it binds with
     * the same intent so onServiceConnected attaches the controls; otherwise they are attached
     * directly.
     */
    private void playTrack(int position) {
		if(mPlaylist != null) {
			mPlaylist.setCurrentTrack(position);
		}
		AudioItem audioItem = null;
		if(isInPodcastMode()) {
            PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
            if(podcastAdapter != null) {
                audioItem = (AudioItem) podcastAdapter.getItem(position);
            }
        } else {
			AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
			if(audioAdapter != null) {
				audioItem = (AudioItem) audioAdapter.getItem(position);
			}
		}
		if(audioItem != null && mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.setPlayerType(mPlayerType);
			mService.setUseAudioCache(isInPodcastMode());
			Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
			serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);
			if(isInPodcastMode()) {
				if(mAudioCacheService != null) {
					int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
                    if (seekTo >= 0) {
                        serviceIntent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                    }
				}
			}
			startService(serviceIntent);
			// Cleared so the next setStatusText looks the title view up again.
			mTitle = null;
			if(!mBound) {
				mBinding = true;
				bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
			} else {
				attachSeekBar();
			}
		}
	}

	/**
	 * Each call starts a new task and keeps only the latest in mRefreshAudioCacheTask, which is
	 * the one onStop cancels.
	 */
	private void refreshAudioCache() {
		mRefreshAudioCacheTask = new RefreshAudioCacheTask();
		if(mRefreshAudioCacheTask != null) {
			mRefreshAudioCacheTask.execute();
		}
	}

	/**
	 * Whether the service may receive the new playlist is decided before mPlaylist is replaced, by
	 * comparing the service with the old local playlist; a service without a playlist counts as a
	 * match. Loaded or expanded playlists keep the saved shuffle and repeat modes, are reconciled
	 * with the service, and rebuild the list. Only a load is saved again, and only an expand stops
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                if(mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44410_PlaylistManager.getPlaylist();
                if(playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    savePlaylist();
                    if(isSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
        				mService.setPlayerType(mPlayerType);
                    }
                    if(isInMusicMode()) {
                        attachSeekBar();
                    }
					if(isInRadioMode()) {
						attachCurrentTime();
					}
					if(mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
						startTimeBlink();
					}
                    if(isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
			} else if("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the remote items are expanded instead; that answer
                // arrives as PLAYLIST_EXPANDED.
                expandRemotePlaylistItems();
			} else if("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if(mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44410_PlaylistManager.getPlaylist();
                if(playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if(isSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
        				mService.setPlayerType(mPlayerType);
                    }
                    if(isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                stopProgress();
            } else if("org.velreria.app08.Audio44410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("org.velreria.app08.Audio44410.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist. State changes
	 * update the buttons, blink, counter and status, then redraw the rows so their markers follow;
	 * position broadcasts move the bar and counter; now-playing and error broadcasts set the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isSamePlaylist()) {
				return;
			}
			if("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
				intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch(state) {
					// A stop clears the status text unless it already shows the no-track
					// placeholder.
					case Stopped:
						stopSeekBar();
						updatePlayPauseMediaButtons(false);
						stopTimeBlink();
						if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						if(isInMusicMode()) {
							attachSeekBar();
						} else if(isInRadioMode()) {
							attachCurrentTime();
						}
						updatePlayPauseMediaButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseMediaButtons(false);
						startTimeBlink();
						break;
					// Preparing shows the new track's text and the Pause button right away and
					// resets the bar and counter to zero, before playback actually starts.
					case Preparing:
						if(mService != null) {
							setStatusText(mService.getNowPlayingText());
						}
						updatePlayPauseMediaButtons(true);
						stopTimeBlink();
						if(mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setTimeCurrent(INITIAL_COUNTER_STRING);
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
				if(mSeekBar != null) {
			    	int seekPos = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
			        mSeekBar.setProgress(seekPos);
					String counterString = formatCounterString(seekPos);
					setTimeCurrent(counterString);
				} else if(isInRadioMode()) {
			    	int seekPos = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
					String counterString = formatCounterString(seekPos);
					setTimeCurrent(counterString);
				}
			} else if("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if(isInAudioMode()) {
			    	String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
			    	// Empty text shows the no-track placeholder; while stopped, any other text is
			    	// blanked so a stopped service does not keep showing the old track.
			    	if(nowPlayingText == null || nowPlayingText.length() == 0) {
			    		nowPlayingText = getString(R.string.no_track);
			    	} else if(mService != null && mService.getState() == AudioService.State.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setStatusText(nowPlayingText);
				}
			} else if("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("org.velreria.app08.broadcast.ERROR".equals(action)) {
			    String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
			    if(errorMessage != null) {
					setStatusText(errorMessage);
			    }
			}
		}
	}

	/**
	 * Reacts only in podcast mode: status changes and cache loads redraw the list, a cache load of
	 * either map file also reconciles it, a deleted file in this playlist shows a toast, and
	 * errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isInPodcastMode()) {
				String action = intent.getAction();
				if("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) || "org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)) {
					String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(mPlaylist != null) {
							mPlaylist.findByFile(fromUri);
						}
					}
				} else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
					    if(mPlaylist != null) {
							int trackIndex = mPlaylist.findByFile(fromUri);
							if(trackIndex != -1) {
							    Toast.makeText(Audio44410.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
					String fromDisk = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
					if(fromDisk != null && (fromDisk.equals(CACHE_FILENAME) || fromDisk.equals(OLD_CACHE_FILENAME))) {
						refreshAudioCache();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
				} else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
					    Toast.makeText(Audio44410.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
