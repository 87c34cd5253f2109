/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending action intents to a
 * bound AudioService. It builds the playlist from resource arrays, or gets it from
 * Audio44598_PlaylistManager through PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts; each such
 * broadcast replaces mPlaylist and syncs it with the service's playlist. onStart binds the service
 * and registers the local receivers, and onStop undoes both. UI updates from the service therefore
 * arrive only while the screen is started. The mode methods return fixed values: music and audio
 * are on, podcast, radio and soundboard are off. Those values choose the menus, the adapter type,
 * the context entries and whether the audio cache is used.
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
import android.widget.AdapterView;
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
 * Receives row clicks and long-press menu callbacks from both list adapters, and clicks from the
 * media control buttons inflated into the layout.
 */
public class Audio44598 extends AndromoActivity
	implements AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
		PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener, View.OnClickListener {

	private static final String TAG = "AudioActivity";
	/**
	 * Category name for analytics; getFirebaseActivityTypeEventName lowercases it and adds
	 * "_event", giving "audio_event".
	 */
	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * getPreferences picks between these two SharedPreferences files using isInAudioMode, which
	 * returns true, so the repeat and shuffle choices are stored under the audio name.
	 */
	public static final String	AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
	public static final String	SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
	/**
	 * Preference keys that hold enum constant names; they are read back with valueOf, so a stored
	 * string must match a constant name exactly.
	 */
	public static final String	REPEAT_MODE = "REPEAT_MODE";
	public static final String	PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String	PLAYLIST = "PLAYLIST";
	private static final String	SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

	/**
	 * Current cache map file name. Whenever the cache service binds or is re-pointed, the older
	 * per-activity file is merged into this one and then deleted.
	 */
	private static final String	CACHE_FILENAME = "audio_cache.dat";
	private static final String	OLD_CACHE_FILENAME = "Audio44598_cache.dat";
	/**
	 * One day in milliseconds (24 x 60 x 60 x 1000 = 86400000), used as the maximum age of a saved
	 * playlist when loading; an age of 0 forces a reload.
	 */
	static final long			MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Counter text used whenever the service reports no position (-1), on stop, and when another
	 * playlist is playing.
	 */
	private static final String	INITIAL_COUNTER_STRING = "0:00";

	/**
	 * Ids for the showDialog mechanism, handled in onCreateDialog and onPrepareDialog;
	 * EPISODE_ACTIVITY_RESULT is a separate activity result code.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int EPISODE_ACTIVITY_RESULT = 1;
	/**
	 * Player type sent with every bind, play intent and service sync, so the service always gets
	 * the same value from this screen.
	 */
	private static final int mPlayerType = 0;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group id and reads the row
	 * position from the item id, so these values must stay distinct from each other.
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
	 * Permission request codes. Each one also names the ringtone slot to fill, so
	 * onRequestPermissionsResult can map a grant straight to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the pending ringtone request.
	 */
	private static final int	SYSTEM_SETTINGS_WRITE_REQUEST = 50;

	/**
	 * Position of this screen in the activity_000 arrays. onCreate looks it up while it is still
	 * -1, and the share text uses it to fetch the screen title.
	 */
	int			mActivityIndex = -1;

	/**
	 * The ringtone request waiting on dialogs, the settings screen or the permission prompt. Both
	 * fields go back to -1 when the request finishes or is refused.
	 */
	private int mPermissionRequestType = -1;
	private int mPermissionRequestPosition = -1;

	private PlayMode	mDefaultPlayMode = PlayMode.STREAM;
	private Toast		mToast = null;
	/**
	 * Keeps the refresh action in the toolbar. It is true only when the playlist arrays contain
	 * expandable items, and it is saved across recreation.
	 */
	private boolean		mNeedRefreshAction;
	/**
	 * Set when startProgress runs before the refresh menu item exists; onCreateOptionsMenu sees it
	 * and starts the progress once the item is there.
	 */
	private boolean		mStartProgressWhenActionReady;
	private boolean		mPlaylistIsExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready. onCreate sets it
	 * false, and it is cleared again after any autoplay attempt.
	 */
	private boolean		mAutoplayFirstTrack;

	private MenuItem	mRefresh;
	private TextView	mTimeCurrent;
	private TextView	mTimeTotal;
	private TextView	mTitle;
	private SeekBar		mSeekBar;

	/**
	 * Tints for the media controls. The disabled tint marks shuffle and repeat as off. Both stay
	 * at these defaults until setMediaControlColors or a toolbar swatch replaces them.
	 */
	private int			mediaControlsBackgroundColor;
	private int			mediaControlsColor = 0xDFFFFFFF;
	private int			mediaControlsColorDisabled = 0xDFFFFFFF;
	private ImageButton	mPauseButton;
	private ImageButton	mPlayButton;
	private ImageButton	mStopButton;

	/**
	 * The last text given to setStatusText. It is kept even when the title view is missing, so
	 * later code can compare it with the no-track string and restore it after recreation.
	 */
	private String		mStatusText;

	/**
	 * mBinding covers the time between bindService and onServiceConnected, so bindToAudioService
	 * does not bind twice. Unbinding clears both flags.
	 */
	private boolean 	mBound = false;
    private boolean 	mBinding = false;

	protected RecyclerView 				mRecyclerView;
	protected LinearLayoutManager 		mLayoutManager;

	/**
	 * Switches for optional context and toolbar entries. Ringtone, notification and alarm start
	 * off, so those menu entries are added only if these flags are changed.
	 */
	private boolean		bContextRingtoneEnabled = false;
	private boolean		bContextNotificationSoundEnabled = false;
	private boolean		bContextAlarmSoundEnabled = false;
	private boolean		bContextShareEnabled = true;
	private boolean		bOptionsMenuShareEnabled = true;
	/**
	 * The item whose metadata is being fetched. It is saved as a Parcelable so a recreated
	 * activity can reopen the progress dialog, and the dialog restarts the fetch.
	 */
	private AudioItem	mGettingTrackInfo;
	/**
	 * The playlist the list shows. It can be a different object from the service's playlist;
	 * hasSameIds decides whether the two count as the same playlist for UI updates.
	 */
	private Playlist	mPlaylist;
	private AudioService 		mService;
	private AudioCacheService	mAudioCacheService;
	private AudioCache			mAudioCache;

	/**
	 * Flipped by mBlinker on each run, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean	blinkOn = false;
	/**
	 * Main-thread handler that metadata callbacks use to remove and show dialogs.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Display rotation captured in onCreate. mOrientationChanging is set when a non-config
	 * instance is retained and cleared again in onPause.
	 */
	private int 	mOriginalRotation = -1;
	private boolean	mOrientationChanging;
	/**
	 * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can save
	 * them and onPrepareDialog can refill a recreated dialog view.
	 */
	private boolean	mShowingTrackInfo;
	private int		mTrackInfoScrollY;
	private String	mTrackInfoAlbum;
	private String	mTrackInfoArtist;
	private String	mTrackInfoYear;
	private String	mTrackInfoTitle;
	private String	mTrackInfoShoutcast;
	private String	mTrackInfoDescription;
	
	private View			mTrackInfoView;
	/**
	 * Metadata task in progress. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when it completes.
	 */
	private CancellableTask mTrackInfoMetadataTask;
	/**
	 * URL whose SevenTask last failed with a no-data or bad-spec error. canTry7Html skips that
	 * URL, so a repeat request shows basic info without fetching again.
	 */
	private volatile String	mLastBad7Html;

	private boolean	mBindingToCache;
	private boolean	mBoundToCache;

	/**
	 * Track index from the AutoPlayTrack intent extra. It is played once the playlist and service
	 * are both ready, then reset to -1, whether or not playback actually started.
	 */
	private int		mAutoPlayTrack = -1;

	private AudioCacheServiceReceiver 	mAudioCacheServiceReceiver;
	private AudioServiceReceiver 		mAudioServiceReceiver;
	private SetRingtoneReceiver 		mSetRingtoneReceiver;
	private PlaylistManagerReceiver		mPlaylistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager	localBroadcastManager;

	/**
	 * Static, so every instance of this activity shares one parent-reachability checker.
	 */
	private static ParentCheck mParentCheck = new ParentCheck();
	private static boolean	mDownloadEnabled = true;

	/**
	 * Connection to AudioService. On connect it either adopts the service's playlist (same
	 * playlist id) or gives its own playlist to a service that has none. It then refreshes the
	 * controls and runs any pending autoplay.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		private static final String TAG = "AudioServiceConnection";

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to LocalBinder to reach the service object itself, so the
			// activity can call its methods directly instead of sending intents.
			mService = (AudioService) ((LocalBinder) binder).getService();
			mBound = true;

			attachSeekBar();
			if (Audio44598.this.isInRadioMode()) {
				attachCurrentTime();
			}

			// A service paused on this same playlist gets a blinking time counter, matching what
			// the Paused broadcast would have shown.
			if (mService != null && Audio44598.this.isSamePlaylist()
					&& mService.getState() == AudioService.State.Paused) {
				startTimeBlink();
			}

			if (mPlaylist != null && mService != null) {
				Playlist servicePlaylist = mService.getPlaylist();
				// An empty service receives this playlist. A service with the same playlist id
				// keeps its own, and that becomes mPlaylist, so the list and the player share one
				// object and one current track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(Audio44598.this.isInPodcastMode());
				} else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
					mPlaylist = servicePlaylist;
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(Audio44598.this.isInPodcastMode());

					if (Audio44598.this.isInPodcastMode()) {
						//updates gui to reflect playlist
						PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					} else {
						//updates gui to reflect playlist
						AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The cache refresh runs only in podcast mode, which isInPodcastMode answers with
				// a fixed value.
				if (Audio44598.this.isInPodcastMode()) {
					Audio44598.this.refreshAudioCache();
				}

				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a track already paused on this playlist is left alone. The request is cleared
				// either way.
				if (mAutoPlayTrack >= 0) {
					if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist())) {
						Audio44598.this.playTrack(mAutoPlayTrack);
					}
					mAutoPlayTrack = -1;
					mAutoplayFirstTrack = false;
				} else if (mAutoplayFirstTrack) {
					Audio44598.this.playTrack(0);
					mAutoplayFirstTrack = false;
				}
			}

			// Shuffle and repeat icons are redrawn now that the service, which getPlaylistMode and
			// getRepeatMode may fall back to, is known.
			Audio44598.this.initializeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; mService keeps its last reference until onDestroy.
			mBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Every connect points the service at CACHE_FILENAME and
	 * folds in the old map file. In podcast mode it also hands the cache to the adapter and
	 * refreshes cache states.
	 */
	private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
		private static final String TAG = "AudioCacheConnection";

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mAudioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
			mBoundToCache = true;

			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

			if (Audio44598.this.isInPodcastMode()) {
				// The player is told to use the cache only when its playlist has the same ids as
				// the list's playlist.
				if (mService != null&& mPlaylist != null) {
					Playlist servicePlaylist = mService.getPlaylist();
					if (mPlaylist.hasSameIds(servicePlaylist)) {
						mService.setUseAudioCache(true);
					}
				}

				//updates gui to reflect playlist
				PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setAudioCache(mAudioCacheService);
				}

				Audio44598.this.refreshAudioCache();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and cache reference, and in podcast mode takes the cache away
			// from the adapter, so rows stop querying a disconnected service.
			mBoundToCache = false;
			mAudioCache = null;

			if (Audio44598.this.isInPodcastMode()) {
				//updates gui to reflect playlist and cache
				PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setAudioCache(null);
				}
			}
		}
	};

	/**
	 * Scans the running services for an exact class-name match; Integer.MAX_VALUE asks for every
	 * entry. A null or empty name returns false without querying.
	 */
	private boolean isServiceRunning(String className) {
		boolean value = false;

		if (className != null && (! "".equals(className))) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (className.equals(service.service.getClassName())) {
					value = true;
					break;
				}
			}
		}

		return value;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed, and the START action and player type travel
	 * with the bind intent. The guard flags turn repeated calls into no-ops until
	 * unbindFromAudioService runs.
	 */
	private void bindToAudioService() {
		if (mBound == false && mBinding == false) {
			mBinding = true;
			Intent serviceIntent = new Intent("org.velreria.app08.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The service is started as well as bound so it keeps running after unbind. BIND_IMPORTANT
	 * raises its priority while bound. When already connected, the call only re-points the map
	 * file and merges the old one.
	 */
	private void bindToAudioCache() {
		if (mBoundToCache == false && mBindingToCache == false) {
			mBindingToCache = true;
			Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(serviceIntent);
			bindService(serviceIntent, mAudioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (mBoundToCache && mAudioCacheService != null) {
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
		}
	}

	/**
	 * Also unbinds while a bind is still pending, since bindService registered the connection when
	 * it was called.
	 */
	private void unbindFromAudioService() {
		if (mBound || mBinding) {
			unbindService(mConnection);
			mBound = false;
			mBinding = false;
		}
	}

	/**
	 * Acts only when the cache connection completed: it unbinds, then clears both flags and the
	 * service reference.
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
	 * Brings the seek bar, counters, status text and play/pause buttons in line with the service.
	 * It runs from onStart, onServiceConnected, Playing broadcasts, playTrack and playlist loads.
	 * When the service plays another playlist or is unknown, the controls go back to the no-track
	 * state instead.
	 */
	private void attachSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService != null && isSamePlaylist()) {
				mSeekBar.setEnabled(true);
				// isAlive guards the duration and position queries; a service without a live
				// player leaves the bar at 0.
				if (mService.isAlive()) {
					mSeekBar.setMax(mService.getDuration());

					// The now-playing text is taken only when the title view is not cached yet or
					// the status is empty or the no-track string. This keeps an error text from a
					// broadcast in place.
					if (mTitle == null || (mStatusText == null || mStatusText.equals(getString(R.string.no_track)))) {
						setStatusText(mService.getNowPlayingText());
					}

					int position = mService.getCurrentPosition();
					// The service reports -1 when it has no position; that shows as the initial
					// 0:00 counter with the bar at 0.
					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeCurrent(formatCounterString(position));
					} else {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}

					int duration = mService.getDuration();
					if (duration != -1) {
						setTimeTotal(formatCounterString(duration));
					} else {
						setTimeTotal(INITIAL_COUNTER_STRING);
					}

					// Starts the one-second refresh chain. onEverySecond keeps reposting itself
					// only while the service is playing.
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else {
					mSeekBar.setProgress(0);
				}

				// A fresh listener is set on every call. Only drags by the user seek, and only
				// while the service plays this playlist. The code's own setProgress calls pass
				// fromUser false, so they never seek back.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && mService != null) {

							if (isSamePlaylist()) {
								mService.seekTo(progress);
							}

							setTimeCurrent(Audio44598.formatCounterString(progress));
						}
					}
				});

				updatePlayPauseMediaButtons(mService.isPlaying());
			} else {
				//not the same playlist so reset ui elements
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseMediaButtons(false);

				setTimeCurrent(INITIAL_COUNTER_STRING);
				setTimeTotal(INITIAL_COUNTER_STRING);
				setStatusText(getString(R.string.no_track));

				stopTimeBlink();

				// Rows are rebound so they redraw against the new service state.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Radio-mode counterpart without a seek bar. It keeps only the elapsed counter running,
	 * posting onEverySecond on the counter view.
	 */
	private void attachCurrentTime() {
		if (isInRadioMode() && mService != null && isSamePlaylist()) {
			if (mService.isAlive()) {
				if (mTitle == null) {
					setStatusText(mService.getNowPlayingText());
				}

				int position = mService.getCurrentPosition();
				if (position != -1) {
					setTimeCurrent(formatCounterString(position));
				} else {
					setTimeCurrent(INITIAL_COUNTER_STRING);
				}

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
	 * Play shows when this playlist is not playing, pause when it is. A service playing another
	 * playlist counts as not playing here. The views are looked up lazily because they come from
	 * the inflated ViewStub.
	 */
	private void updatePlayPauseMediaButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist = isPlaying && isSamePlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}

		if (mPlayButton != null) {
			if (isPlayingCurrentPlaylist) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (mPauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both playlists exist and share ids. Nearly every service-driven UI update,
	 * and the AudioServiceReceiver, is gated on this.
	 */
	private boolean isSamePlaylist() {
		return mService != null && mPlaylist != null &&
				mPlaylist.hasSameIds(mService.getPlaylist());
	}

	/**
	 * The text is stored before the view is looked up, so it survives even when the title view is
	 * absent.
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
	 * The view lookup is retried on each call while it is missing. onStop clears mTitle and
	 * mSeekBar so they are looked up again after a restart.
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
	 * Input is in milliseconds, as returned by the service position and duration calls.
	 */
	private static String formatCounterString(int millisecs) {
		return MathUtils.formatCounterStringFromMillisecs(millisecs);
	}
	
	/**
	 * Used on Stopped: the bar and elapsed counter reset, while the total time is left showing the
	 * last track's length.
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

	private void startTimeBlink() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}

	/**
	 * The counter is forced visible after stopping, so it is not left hidden halfway through a
	 * blink.
	 */
	private void stopTimeBlink() {
		if (mBlinker != null && mTimeCurrent != null) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blink runs this repeatedly, given 500 as its first argument. Each run flips the counter's
	 * visibility through blinkOn.
	 */
	private Blink mBlinker = new Blink(500, new Runnable() {
		@Override
		public void run() {
			if (mTimeCurrent != null) {
				mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Polls the service position. After each run it reposts itself 1000 ms later only while the
	 * service is playing, so the chain ends by itself on pause or stop. With a seek bar it posts
	 * on the bar; in radio mode without one it posts on the counter.
	 */
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					int position = mService.getCurrentPosition();

					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeCurrent(Audio44598.formatCounterString(position));
					} else {
						// A -1 position reaches setProgress here; ProgressBar clamps values below
						// zero to 0.
						mSeekBar.setProgress(position);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}

					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else if (isInRadioMode()){
					int position = mService.getCurrentPosition();

					if (position != -1) {
						setTimeCurrent(Audio44598.formatCounterString(position));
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
	 * Inflates the menu for the current mode; isInMusicMode returns true, so the audio list menu
	 * is the one used. Share and refresh are removed when disabled. Refresh is kept in mRefresh so
	 * startProgress can expand its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(isInMusicMode() ? R.menu.audio_list_options_menu
				: (isInRadioMode() ? R.menu.radio_list_options_menu
				: (isInPodcastMode() ? R.menu.podcast_list_options_menu
				: R.menu.soundboard_list_options_menu)), menu);

		if (bOptionsMenuShareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (mNeedRefreshAction) {
			mRefresh = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now that the refresh item
			// can be expanded.
			if (mStartProgressWhenActionReady) {
				startProgress();
			}
		} else {
			mRefresh = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class also receives whether podcast mode or the global preferences are on.
		return super.onCreateOptionsMenu(mi, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
	}

	/**
	 * Progress shows as the expanded refresh action view. If the item does not exist yet, the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void startProgress() {
		boolean bNeedToStart = true;
		if (mRefresh != null) {
			MenuItemCompat.expandActionView(mRefresh);
			bNeedToStart = false;
		}

		//if true, progress is started once the refresh action is ready
		mStartProgressWhenActionReady = bNeedToStart;
	}

	/**
	 * Also clears any stored request, so a later menu creation does not start the progress again.
	 */
	private void stopProgress() {
		if (mRefresh != null) {
			MenuItemCompat.collapseActionView(mRefresh);
		}

		mStartProgressWhenActionReady = false;
	}

	/**
	 * Checks the submenu items that match the current modes each time the menu opens.
	 * getPlaylistMode and getRepeatMode read the preferences first, so the checks follow the last
	 * saved choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isInMusicMode()) {
			MenuItem item = menu.findItem(R.id.shuffle_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					Playlist.PlaylistMode playlistMode = getPlaylistMode();
					item = submenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

					if (item != null) {
						item.setChecked(true);
					}
				}
			}

			item = menu.findItem(R.id.repeat_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					int repeatMode = R.id.repeat_mode_off;
					switch (getRepeatMode()) {
						case ONE_TRACK:
							repeatMode = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							repeatMode = R.id.repeat_mode_all;
							break;
						case OFF:
						default:
					}

					item = submenu.findItem(repeatMode);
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
					int repeatMode = R.id.repeat_mode_off;
					switch (getRepeatMode()) {
						case ONE_TRACK:
							repeatMode = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
						case OFF:
						default:
					}

					item = submenu.findItem(repeatMode);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		} else if (isInPodcastMode()) {
			// Go-to-current-track is visible only when the service plays this playlist and a track
			// is selected.
			MenuItem item = menu.findItem(R.id.goto_current_track);
			if (item != null) {
				boolean bVisible = true;
				if (mPlaylist == null || mService == null) {
					bVisible = false;
				} else {
					bVisible = mPlaylist.hasSameIds(mService.getPlaylist());
					int track = mPlaylist.getCurrentTrack();
					bVisible = bVisible && track != -1;
				}

				item.setVisible(bVisible);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Anything left unhandled goes to the base class. The shuffle cases leave bHandled false, so
	 * after changing the mode they still reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
    	int id = item.getItemId();
    	
    	switch (id) {
	        case R.id.share:
	        	Intent shareIntent = createShareIntent();
	        	if (shareIntent != null) {
					bHandled = true;
					startActivity(shareIntent);
	        	}
	            break;
    		case R.id.refresh:
    			// The scroll position is saved first: expansion ends in initializeList, which
    			// scrolls back to the stored index.
    			saveListPositionToPrefs();
    			expandRemotePlaylistItems();

				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
						"activity_name", getActivityTitleForAnalytics(),
						"action", "Refresh");

				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh",
						"Audio44598", null);

				AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh",
						null, null);

    			bHandled = true;
    			break;
    		case R.id.stop:
    			// Stop goes through startService with the service's stop action, not a direct
    			// method call.
    			if (mService != null) {
    				Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());    				 
    				startService(intent);
    			}
    			bHandled = true;
    			break;
    		case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
    			break;
    		case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
    			break;
    		case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one the item falls through to the base
				// class.
				if (mPlaylist != null) {				
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}
    			break;
    		case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}
    			break;
    		case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}
    			break;
    		case R.id.preferences:
    			if (isInPodcastMode()) {
    				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
    				startActivity(preferencesIntent);
    				bHandled = true;
    			}
    			break;
    		// Relaunches this activity with CLEAR_TOP and the current track index. The playlist
    		// travels through the manager's static holder, not the intent.
    		case R.id.goto_current_track:
				if (mPlaylist != null && mService != null && isInPodcastMode()) {
					boolean bVisible = mPlaylist.hasSameIds(mService.getPlaylist());
					int track = mPlaylist.getCurrentTrack();
					if (bVisible && track != -1) {
    					Intent intent = new Intent(this, Audio44598.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
						Audio44598_PlaylistManager.setPlaylist(mPlaylist);

						startActivity(intent);
						bHandled = true;
						break;
					}
				}

				// Reached only when the checks above fail, since the success path breaks out of
				// the switch first.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			bHandled = true;
				break;
    	}

    	if (bHandled == false) {
			if (super.onOptionsItemSelected(item)) {
				bHandled = true;
			}
    	}
    	
    	return bHandled;
	}

	/**
	 * Builds plain-text share content. It uses the now-playing text while the service is alive,
	 * else the selected track, else the screen title. For example, playing "Song" gives
	 * listening_to formatted with "Song". Podcasts and Shoutcast items add their file URL after a
	 * space.
	 */
	private Intent createShareIntent() {
		String subjectString = "";

		if (mService != null && mService.isAlive()) {
			String nowPlayingText = mService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				subjectString = getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem currentItem = mService.getCurrentItem();
			if (currentItem != null && (isInPodcastMode() || currentItem.isShoutcast())) {
				if (subjectString.length() > 0) {
					subjectString += " ";
				}

				subjectString += currentItem.getFile();
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
			subjectString = getShareTextForItem(mPlaylist.getCurrentItem());
		}

		// If nothing usable was found, the share falls back to listening_to with the screen title
		// from the activity_000 titles.
		if (subjectString.length() == 0) {
			String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
			subjectString = getString(R.string.listening_to, activityTitle);
		}

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, subjectString);

		return share;
	}

	/**
	 * Shares one row. It returns null after a toast when the playlist or item is missing, and the
	 * caller checks for null before starting an activity.
	 */
	private Intent createShareIntent(int position) {
		Intent share = null;
		String subjectString = "";

		if (mPlaylist != null) {
			AudioItem audioItem = mPlaylist.getItem(position);
			if (audioItem != null) {
				subjectString = getShareTextForItem(audioItem);
				if (subjectString.length() == 0) {
					String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
					subjectString = getString(R.string.listening_to, activityTitle);
				}

				share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, subjectString);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		return share;
	}

	/**
	 * Formats "title (artist, album, date)" from whichever parts exist. Title T with album B and
	 * date D but no artist gives "T (B, D)"; a bare title gives "T". Podcast dates are parsed and
	 * shown abbreviated. An item with no title uses its file. Every result is wrapped in
	 * listening_to.
	 */
	private String getShareTextForItem(AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();

				boolean bHaveArtist = artist != null && artist.length() > 0;
				boolean bHaveAlbum = album != null && album.length() > 0;
				boolean bHaveDate = date != null && date.length() > 0;

				//title is required, artist, album and date are optional extras
				if (bHaveArtist || bHaveAlbum || bHaveDate) {
					shareText = title + " (";

					if (bHaveArtist) {
						shareText += artist;

						if (bHaveAlbum) {
							shareText += ", " + album;
						}

						if (bHaveDate) {
							if (isInPodcastMode()) {
								Date publishDate = DateHelper.parseDate(date);
								String parsedDate = DateUtils.formatDateTime(this, publishDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								shareText += ", " + parsedDate;
							} else {
								shareText += ", " + date;
							}
						}
					} else {
						if (bHaveAlbum) {
							shareText += album;

							if (bHaveDate) {
								if (isInPodcastMode()) {
									Date publishDate = DateHelper.parseDate(date);
									String parsedDate = DateUtils.formatDateTime(this, publishDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									shareText += ", " + parsedDate;
								} else {
									shareText += ", " + date;
								}
							}
						} else {
							if (bHaveDate) {
								if (isInPodcastMode()) {
									Date publishDate = DateHelper.parseDate(date);
									String parsedDate = DateUtils.formatDateTime(this, publishDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									shareText += parsedDate;
								} else {
									shareText += date;
								}
							}
						}
					}

					shareText += ")";
				} else {
					shareText = title;
				}

				// Podcasts and Shoutcast items also carry their file URL, so the shared text
				// points to the source.
				if (isInPodcastMode() || item.isShoutcast()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += item.getFile();
				}
			} else {
				// An item with no title and no file leaves shareText empty, which still goes
				// through listening_to.
				String file = item.getFile();
				if (file != null && file.length() > 0) {
					shareText = item.getFile();
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, no older than
	 * maxAgeMilliSecs. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent serviceIntent = new Intent("org.velreria.app08.Audio44598.PlaylistManager.action.LOAD", null,this, Audio44598_PlaylistManager.class);
		serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44598_playlist.json");
		serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}

	/**
	 * Builds a playlist with the folder and current modes but no items set here, puts it in the
	 * manager's static holder, and asks the service to fill it from the resource arrays and save
	 * it. Progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandRemotePlaylistItems() {
		Intent serviceIntent = new Intent("org.velreria.app08.Audio44598.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio44598_PlaylistManager.class);

		Playlist playlist = new Playlist.Builder(this)
				.setFolder("Audio44598/playlist_360840_57219_44598")
				.setPlaybackMode(getPlaybackMode()).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setActivityClassName(getActivityClassNameForPlaylist())
				.build();

		if (playlist != null) {
			Audio44598_PlaylistManager.setPlaylist(playlist);
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44598_track_files);
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44598_track_titles);
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44598_track_descriptions);
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44598_track_types);
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44598_playlist.json");
			serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);

			startProgress();
		} else {
			// If the builder gives nothing, the list is set up with whatever mPlaylist already
			// holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			initializeList();
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("org.velreria.app08.Audio44598.PlaylistManager.action.SAVE", null,this, Audio44598_PlaylistManager.class);
		serviceIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44598_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's holder before the request starts.
		Audio44598_PlaylistManager.setPlaylist(mPlaylist);
		startService(serviceIntent);
	}

	private void refreshAudioCache() {
		// Each call stores a new task in mRefreshAudioCacheTask; onStop cancels whichever task is
		// stored at that moment.
		mRefreshAudioCacheTask = new RefreshAudioCacheTask();
		if (mRefreshAudioCacheTask != null) {
			mRefreshAudioCacheTask.execute();
		}
	}

	private RefreshAudioCacheTask mRefreshAudioCacheTask;
	/**
	 * Background pass that reconciles cache entries with the files on storage and with the
	 * service's current track. It returns true if any entry changed, so the list is redrawn once
	 * at the end, not per entry.
	 */
	class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "RefreshAudioCacheTask";

		public RefreshAudioCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bChanged = false;

			if (mPlaylist != null && mAudioCacheService != null) {
				boolean bReadableExternalStorage = FileUtils.isExternalStorageReadable();
				boolean bWritableExternalStorage = FileUtils.isExternalStorageWriteable();

				// With a service it also marks the playing track PLAYING, STREAMING or PAUSED, and
				// moves other tracks left as PLAYING or STREAMING to STOPPED.
				if (mService != null) {
					boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.emptyItem().
					AudioItem currentAudioItem = bSamePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();

					int size = mPlaylist.size();
					// isCancelled is in the loop condition, so a cancel from onStop ends the pass
					// between items.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem audioItem = mPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.getFile();
							boolean bSameAudioItem = audioItem.hasSameFileAs(currentAudioItem);

							if (mAudioCacheService.containsKey(fromUri)) {
								CacheItem cacheItem = mAudioCacheService.get(fromUri);
								// An entry marked cached whose file is gone, or whose storage
								// cannot be read, is unmarked. A DOWNLOADED entry becomes cached
								// when its file exists and goes back to NONE when it does not.
								if (cacheItem.isCached()) {
									boolean bCached = bReadableExternalStorage && cacheFileExists(cacheItem.getCacheFile());
									if (bCached == false) {
										mAudioCacheService.setIsCached(fromUri, false);
										bChanged = true;
									}
								} else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
									boolean bCached = bReadableExternalStorage && cacheFileExists(cacheItem.getCacheFile());
									if (bCached) {
										mAudioCacheService.setIsCached(fromUri, true);
									} else {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}

									bChanged = true;
								}

								CacheItem.Status cacheStatus = cacheItem.getStatus();
								// QUEUED entries restart their download only when storage is
								// writable and the item is a stream that is not Shoutcast.
								if (bWritableExternalStorage && (cacheStatus == CacheItem.Status.QUEUED)) {
									if (audioItem.isStreaming() && ! audioItem.getTrackType().isShoutcast()) {
										mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
									}
								} else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
										&& ! (bSamePlaylist && bSameAudioItem)) {
									mAudioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									bChanged = true;
								}
							}

							if (bSamePlaylist && (bSameAudioItem)) {
								if (mService.isPlaying()) {
									// isRemoteDataSource decides between STREAMING and PLAYING for
									// the track the service is on.
									CacheItem.Status streamingStatus = mService.isRemoteDataSource()
											? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
									mAudioCacheService.setStatus(fromUri, streamingStatus);
									bChanged = true;
								} else if (mService.isPaused()) {
									mAudioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									bChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run. Entries whose flag already
					// matches the disk skip ahead with continue, so bChanged counts real changes
					// only.
					int size = mPlaylist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem audioItem = mPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.getFile();
							if (mAudioCacheService.containsKey(fromUri)) {
								CacheItem cacheItem = mAudioCacheService.get(fromUri);
								if (cacheItem.isCached()) {
									boolean bCached = bReadableExternalStorage && cacheFileExists(cacheItem.getCacheFile());
									if (bCached) {
										continue;
									}

									mAudioCacheService.setIsCached(fromUri, false);
								} else {
									if (cacheItem.getStatus() != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									boolean bCached = bReadableExternalStorage && cacheFileExists(cacheItem.getCacheFile());
									if (bCached) {
										mAudioCacheService.setIsCached(fromUri, true);
									} else {
										mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}

								bChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(bChanged);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Runs on the main thread. It redraws only when something changed, the task was not
		 * cancelled and the list still exists.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (isCancelled() == false) {
				if (result) {
					if (mRecyclerView == null) {
						return;
					}

					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Resolves the cache path through the service. A null or empty name, or no bound service,
	 * counts as missing.
	 */
	private boolean cacheFileExists(String file) {
		boolean bCacheFileExists = false;
		if (mAudioCacheService != null && file != null && file.length() > 0) {
			String cacheFilePath = mAudioCacheService.getCacheFilePath(file);
			File cacheFile = new File(cacheFilePath);
			bCacheFileExists =cacheFile.exists();
		}

		return bCacheFileExists;
	}

	/**
	 * Download is offered unless the item is already queued, downloading, downloaded or playing.
	 * Without a cache service nothing can be downloaded.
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
	 * Streaming is offered unless the item is streaming, downloading, downloaded or playing.
	 * Without a cache service the answer is false.
	 */
	private boolean canStream(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
				&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
	}

	private boolean isDownloading(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		return mAudioCacheService.getStatus(file) == CacheItem.Status.DOWNLOADING;
	}

	private boolean isDownloadingOrQueued(String file) {
		if (mAudioCacheService == null) {
			return false;
		}

		CacheItem.Status status = mAudioCacheService.getStatus(file);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * A null file cannot be tried, and the last URL that failed is skipped so the dialog can show
	 * basic info at once.
	 */
	private boolean canTry7Html(String file) {
		return file != null && !file.equals(mLastBad7Html);
	}

	private boolean canModifySystemSettings() {
		// Before API 23 (M) there was no separate write-settings grant, so older devices always
		// pass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Readable covers read-only mounts too; writable needs a full read-write mount.
	 */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	private static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Mode switches with fixed return values. Together they choose menus, adapter type, context
	 * entries, playback mode and whether the cache is used.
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
	 * A device counts as a phone when it reports any telephony radio type. A missing
	 * TelephonyManager is also treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getFirebaseActivityTypeEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Podcast mode resolves the class by name and falls back to the literal class if the lookup
	 * throws, so every path returns this activity's class.
	 */
	private Class<?> getPlayActivityClass() {
		if (isInPodcastMode()) {
			try {
				return Class.forName("org.velreria.app08.Audio44598");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return Audio44598.class;
			}
		}

		return Audio44598.class;
	}

	/**
	 * Audio mode gives AUTOMATIC playback; isInAudioMode returns true, so MANUAL is not returned
	 * here.
	 */
	private Playlist.PlaybackMode getPlaybackMode() {
		if (isInAudioMode()) {
			return Playlist.PlaybackMode.AUTOMATIC;
		}

		return Playlist.PlaybackMode.MANUAL;
	}

	/**
	 * Builds the AudioService PLAY intent with track index, player type, playlist id and manager
	 * prefix. It also attaches a PendingIntent for a manager LOAD with age 0, so the service can
	 * reload the saved playlist itself. Download-and-play gives this intent to the cache service
	 * to use as its autoplay intent.
	 */
	static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex,
			String title) {
		Intent intent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
		}

		intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX",
				Audio44598_PlaylistManager.getPlaylistManagerPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("org.velreria.app08.extra.TITLE", title);
		}

		//lets the service reload the saved playlist before playing
		Intent loadIntent = Audio44598_PlaylistManager.getLoadIntent(context, "Audio44598_playlist.json", 0L);
		if (loadIntent != null) {
			// RequestCode.getNext gives this PendingIntent its own request code, so the system
			// does not treat it as an earlier one with an equal intent.
			intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
		}

		return intent;
	}

	static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
			int trackIndex, String title, int requestCode, int flags) {
		Intent serviceIntent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
		if (serviceIntent != null) {
			// Wraps the service intent so another component can fire it later with the caller's
			// request code and flags.
			return PendingIntent.getService(context, requestCode, serviceIntent, flags);
		}

		return null;
	}

	/**
	 * Stores the first fully visible row (0 when none), plus player state and current track.
	 * getPreferences(int) is the Activity method, a private file separate from the mode prefs
	 * returned by the no-argument overload below.
	 */
	private void saveListPositionToPrefs() {
		if (mLayoutManager != null) {
			int checkedPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (checkedPosition == RecyclerView.NO_POSITION) {
				checkedPosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", checkedPosition);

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
	 * Scrolls to the saved row, 0 when none was saved. It runs every time initializeList runs.
	 */
	private void setListPositionFromPrefs() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listPosition = settings.getInt("listIndex", 0);

			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Creates the adapter once; later calls only hand it the new playlist, so the RecyclerView
	 * keeps its adapter and scroll state. It then restores the saved row and, if the service is
	 * already bound, runs any pending autoplay; otherwise onServiceConnected does that.
	 */
	private void initializeList() {
		if (mRecyclerView == null) {
			return;
		}

		if (mRecyclerView.getAdapter() == null) {
			if (isInPodcastMode()) {
				mRecyclerView.setAdapter(new PodcastAdapter(this, this, this,mPlaylist,
						mAudioCacheService, R.layout.audio_list_row_audio44598));
			} else {
				mRecyclerView.setAdapter(new AudioAdapter(this, this, this,
						mPlaylist, R.layout.audio_list_row_audio44598));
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
				boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
				// Same rule as on connect: autoplay starts only when the service is stopped, or
				// paused on another playlist.
				if (mService.isStopped() || (mService.isPaused() && bSamePlaylist == false)) {
					playTrack(mAutoPlayTrack);
				}

				mAutoPlayTrack = -1;
				mAutoplayFirstTrack = false;
			} else if (mAutoplayFirstTrack) {
				boolean bSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
				if (mService.isStopped() || (mService.isPaused() && bSamePlaylist == false)) {
					playTrack(0);
				}

				mAutoplayFirstTrack = false;
			}
		}
	}

	private void initializeIndicators() {
		setShuffleIndicator(getPlaylistMode());
		setRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves dialog and refresh state. The info dialog's scroll offset is read from the live view
	 * at this moment.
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
			View v = mTrackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				mTrackInfoScrollY = v.getScrollY();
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		mOrientationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Order matters here: initializeActivity inflates the controls before any view lookups, saved
	 * state is restored next, then the playlist source is picked. When the manager is busy the
	 * activity waits for its broadcast. Expandable arrays load the saved JSON. Other arrays are
	 * built straight into mPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio44598_activity_title);
		initializeActivity();

		RecyclerView layout = (RecyclerView) findViewById(R.id.recycler);

		mRecyclerView = layout;
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mActivityIndex == -1) {
			mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
		}

		boolean bShowingTrackInfo = false;

		if (savedInstanceState != null) {
			bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = bShowingTrackInfo;

			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts like an open dialog, so the reload below ignores
			// the age limit in that case too.
			bShowingTrackInfo = bShowingTrackInfo || mGettingTrackInfo != null;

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
			// -1 when the extra is absent, which leaves autoplay off.
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		mAutoplayFirstTrack = false;

		// The manager is already loading or expanding, for example after recreation, so no new
		// request is sent and the result arrives by broadcast. Expandability is computed again
		// only on a fresh start, because saved state restores it otherwise.
		if (Audio44598_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44598_track_types, R.array.Audio44598_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}

			if (Audio44598_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		} else {
			mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44598_track_types, R.array.Audio44598_track_files);

			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;

				long maxAgeMilliSecs = 0; //force load
				// The one-day age limit applies only when no track info dialog is open or pending.
				if ((! mShowingTrackInfo) && (! bShowingTrackInfo)) {
					maxAgeMilliSecs = MAX_AGE_MILLISECS;
				}

				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Non-expandable arrays are built into a playlist synchronously, so the list can
				// be set up right away.
				mPlaylist = new Playlist.Builder(this)
						.setFolder("Audio44598/playlist_360840_57219_44598")
						.setItems(this, R.array.Audio44598_track_files, R.array.Audio44598_track_titles,
								R.array.Audio44598_track_descriptions, R.array.Audio44598_track_types)
						.setPlaybackMode(getPlaybackMode()).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setActivityClassName(getActivityClassNameForPlaylist())
						.build();

				initializeList();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			mOriginalRotation = display.getRotation();
		}

		setMediaControlColors(-1); //-1 means default
	}

	/**
	 * Inflates the music controls stub in audio mode and wires each control button to onClick.
	 * setInflatedId(-1) (View.NO_ID) lets the inflated root keep the id from its own layout.
	 */
	private void initializeActivity() {
		if (isInAudioMode()) {
			ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setLayoutResource(R.layout.music_controls);
				layout.setInflatedId(-1);

				View inflatedLayout = layout.inflate();
				if (inflatedLayout == null) {
					layout.setVisibility(View.GONE);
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
	 * This is called when activity is stopped
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache pass, unbinds, stops blinking and removes the receivers. The cached
		// title and seek bar are cleared so onStart looks them up again.
		super.onStop();

		if (mPlaylistIsExpandable && (! Audio44598_PlaylistManager.isSavingOrExpanding(this))) {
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
	 * This is called when activity is started to display it to use
	 */
	@Override
	protected void onStart() {
		// Binding and receivers are set up before attachSeekBar. The control refresh runs again
		// from onServiceConnected once the bind completes.
		super.onStart();

		mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		bindToAudioService();
		registerAudioServiceReceiver();
		registerSetRingtoneReceiver();
		registerPlaylistManagerReceiver();

		attachSeekBar();
	}
	
	/**
	 * Runs only for expandable playlists. It continues from the manager's last status: EXPANDED
	 * expands again, SAVED loads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistIsExpandable) {
			PlaylistManagerStatus playlistManagerStatus = Audio44598_PlaylistManager.getStatus(this);
			if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
				expandRemotePlaylistItems();
			} else if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position each time the screen leaves the foreground, so initializeList
		// can restore it later.
		saveListPositionToPrefs();
		mOrientationChanging = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its callbacks do not show dialogs on a destroyed activity.
		if (mTrackInfoMetadataTask != null) {
			mTrackInfoMetadataTask.cancel(true);
			mTrackInfoMetadataTask = null;
		}

		mGettingTrackInfo = null;
		mService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);		
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
    	return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio44598_activity_title);
    }

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean isParentReachable() {
		return mParentCheck.isParentReachable(this, "material");
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// The toolbar's colors become the control bar background and the tint for buttons and
		// counters.
		setMediaControlsBackgroundColor(bgColor);
		setMediaControlColors(textColor);
	}

	/**
	 * -1 means no color was given, and the background is then left unchanged.
	 */
	private void setMediaControlsBackgroundColor(int bgColor) {
		if (bgColor != -1) {
			mediaControlsBackgroundColor = bgColor;

			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(mediaControlsBackgroundColor);
			}
		}
	}

	/**
	 * Works out the main tint: -1 means the toolbar theme's primary text color, otherwise the
	 * given color. The disabled tint comes from the theme. Buttons and counters get the main tint,
	 * while shuffle and repeat start with the disabled one until their indicator methods recolor
	 * them.
	 */
	private void setMediaControlColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				color = ThemeUtils.getTextColorPrimary(themedContext);

				mediaControlsColor = color;
			}
		} else {
			mediaControlsColor = color;
		}

		// With no toolbar theme, the disabled tint stays equal to the main tint.
		mediaControlsColorDisabled = mediaControlsColor;

		int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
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
	 * {@inheritDoc}.
	 */
	@Override
	public void createContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, int position) {
    	// Builds the long-press menu for one row. Each entry's group id names the action and its
    	// item id carries the row position, which onContextItemSelected decodes. An invalid
    	// position or a missing playlist gives an empty menu.
    	if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
    		AudioItem audioItem = mPlaylist.getItem(position);
    		if (audioItem != null) {
    			menu.setHeaderTitle(audioItem.getTitle());

				if (isInAudioMode()) {
					menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
			} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

			// Podcast rows split here. Uncached streams that are not Shoutcast get download,
			// stream, pause, stop and rewind by cache status. Other rows get play, pause, stop,
			// rewind and delete by player state.
			if (isInPodcastMode()) {
				if (mAudioCacheService != null) {
					if (audioItem != null && audioItem.isStreaming() && (! audioItem.isShoutcast()) &&
							(! mAudioCacheService.isCached(audioItem.getFile()))) {
						if (mDownloadEnabled) {
							if (canDownload(audioItem.getFile())) {
								// Download-and-play is left out while the item is already
								// streaming.
								if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
									menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
								}

								menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
							}
						}

						if (isDownloading(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
						}

						if (canStream(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
						}

						boolean bMyPlaylist = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
						boolean bCurrentTrack = bMyPlaylist && mPlaylist.isCurrentTrack(position);
						if (bCurrentTrack && mService.isPlaying()) {
							menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (bCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
							menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

							// Rewind appears only when there is progress to discard: the service
							// position for the current track, or the saved seek for other rows.
							if (mService != null && mService.getCurrentPosition() > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
							menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}

					} else {
						boolean bMyPlaylist = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
						boolean bCurrentTrack = bMyPlaylist && mPlaylist.isCurrentTrack(position);

						AudioService.State state = mPlaylist.getPlayerState();
						// Play is hidden only while this very row is playing on this playlist.
						if (! (bCurrentTrack && state == AudioService.State.Playing)) {
								menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
						}

						if (bCurrentTrack && (state == AudioService.State.Playing || state == AudioService.State.Preparing)) {
							menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (bCurrentTrack && state != AudioService.State.Stopped) {
							menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (bCurrentTrack) {
							if (mService != null && mService.getCurrentPosition() > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
                        } else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
							menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

						if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
							menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                        }
					}
				}

				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			} else {
				// The ringtone entry needs a telephony device; notification and alarm entries do
				// not.
				if (bContextRingtoneEnabled) {
					if (isPhone()) {
						menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (bContextNotificationSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (bContextAlarmSoundEnabled) {
					menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
    	}
	}

	/**
	 * {@inheritDoc}.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The group id picks the action and the item id is the row position. Entries not from this
    	// menu go to the base class. bHandled stays true for this menu's own groups even when
    	// nothing happens.
    	boolean bHandled = true;
    	int position = item.getItemId();

		if (position != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				case ID_CONTEXT_MENU_RINGTONE:
					if (bContextRingtoneEnabled) {
						// The settings grant comes first. Without it the user is sent to the
						// settings screen, and onActivityResult continues with the storage
						// permission step on return.
						if (canModifySystemSettings()) {
							requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}

					}
					break;
				case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
					if (bContextNotificationSoundEnabled) {
						if (canModifySystemSettings()) {
							requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}

					}
					break;
				case ID_CONTEXT_MENU_ALARM_SOUND:
					if (bContextAlarmSoundEnabled) {
						if (canModifySystemSettings()) {
							requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						} else {
							askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				case ID_CONTEXT_MENU_TRACK_INFO:
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null) {
							audioItem.getTrackType().isShoutcast();

							// Showing the progress dialog is what starts the fetch:
							// onPrepareDialog for DIALOG_GETTING_TRACK_INFO calls getTrackInfo
							// with this item.
							mGettingTrackInfo = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case ID_CONTEXT_MENU_SHARE:
					if (bContextShareEnabled) {
						// The item id is the row position, so it selects the row to share.
						Intent intent = createShareIntent(item.getItemId());
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null && audioItem.isStreaming() && (!audioItem.getTrackType().isShoutcast())) {
							// Download-and-play hands the cache service a PendingIntent that
							// starts playback. Without a bound cache service, the same request is
							// sent as a DOWNLOAD intent with the AUTOPLAY extras.
							int pendingIntentRequestCode = RequestCode.getNext();
							PendingIntent loadAndPlayIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType,
									position, audioItem.getTitle(), pendingIntentRequestCode, 0);

							if (loadAndPlayIntent != null) {
								if (mAudioCacheService != null) {
									mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true,
											loadAndPlayIntent);
								} else {
									Context appContext = getApplicationContext();

									Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
											null, appContext, AudioCacheService.class);
									serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
									serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
									serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
									startService(serviceIntent);
								}

								AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
										"activity_name", getActivityTitleForAnalytics(),
										"action", "Play");

								AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
										"Audio44598", null);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case ID_CONTEXT_MENU_PLAY:
				case ID_CONTEXT_MENU_STREAM:
					playTrack(position);
					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
							"activity_name", getActivityTitleForAnalytics(),
							"action", "Play");

					AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
							"Audio44598", null);

					break;
                case ID_CONTEXT_MENU_PAUSE:
					// Pause acts only when this row is the service's current track on this
					// playlist; the player type and cache flag are sent again first.
					if (mService != null && mPlaylist != null &&
							mPlaylist.hasSameIds(mService.getPlaylist()) &&
							mPlaylist.isCurrentTrack(position)) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());

						Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
						startService(intent);
					}
                    break;
				case ID_CONTEXT_MENU_STOP:
					if (mService != null && mPlaylist != null &&
							mPlaylist.hasSameIds(mService.getPlaylist()) &&
							mPlaylist.isCurrentTrack(position)) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());

						Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
						startService(intent);
					}
					break;
				case ID_CONTEXT_MENU_REWIND:
					// For the current track, the service seeks to 0 and the saved seek is cleared.
					// Other rows only lose their saved seek. The list is then redrawn.
					if (mService != null && mPlaylist != null) {
						boolean bMyPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
						boolean bCurrentTrack = bMyPlaylist && mPlaylist.isCurrentTrack(position);

						boolean bRestorePosition = false;
						if (bCurrentTrack) {
							mService.setPlayerType(mPlayerType);
							mService.setUseAudioCache(isInPodcastMode());

							mService.seekTo(0);
							if (mAudioCacheService != null) {
								mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
							}

							bRestorePosition = true;
						} else if (mAudioCacheService != null){
							mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
							bRestorePosition = true;
						}

						if (bRestorePosition) {
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case ID_CONTEXT_MENU_DOWNLOAD:
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						// Only streams that are not Shoutcast can be downloaded. Without a bound
						// cache service the request is sent as a DOWNLOAD intent with autoplay
						// off.
						if (audioItem != null && audioItem.isStreaming() && (! audioItem.getTrackType().isShoutcast())) {
							if (mAudioCacheService != null) {
								mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
							} else {
								Context appContext = getApplicationContext();

								Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
										null, appContext, AudioCacheService.class);
								serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
								serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
						break;
				case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling a download needs a bound cache service; there is no intent
					// fallback here.
					if (mPlaylist != null && mAudioCacheService != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null) {
							mAudioCacheService.cancelDownload(audioItem.getFile());
						}
					}
					break;
				case ID_CONTEXT_MENU_DELETE:
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null) {
							// Deleting uses the bound service when there is one, otherwise a
							// DELETE intent to AudioCacheService.
							if (mAudioCacheService != null) {
								mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
							} else {
								Context appContext = getApplicationContext();

								Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DELETE",
										null, appContext, AudioCacheService.class);
								serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					bHandled = super.onContextItemSelected(item);
					break;
			}
		} else {
			bHandled = super.onContextItemSelected(item);
		}

    	return bHandled;
	}

	/**
	 * Runs on every showDialog. For track info it fills the view from the mTrackInfo fields and
	 * hides each heading, rule and text group whose value is empty. For the progress dialog it
	 * starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (mShowingTrackInfo && mTrackInfoView != null) {
					TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the no-title string instead of a blank
						// line.
						String trackInfoTitle = (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
								? mTrackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(trackInfoTitle);
					}

					View headingView = mTrackInfoView.findViewById(R.id.artist_heading);
					View lineView = mTrackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
					if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(mTrackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = mTrackInfoView.findViewById(R.id.album_heading);
					lineView = mTrackInfoView.findViewById(R.id.album_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
					if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(mTrackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = mTrackInfoView.findViewById(R.id.year_heading);
					lineView = mTrackInfoView.findViewById(R.id.year_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
					if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(mTrackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
					if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(mTrackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = mTrackInfoView.findViewById(R.id.description_heading);
					lineView = mTrackInfoView.findViewById(R.id.description_line);
					textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(mTrackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the dialog is
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, mTrackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				getTrackInfo(mGettingTrackInfo);
				break;
		}
	}

	/**
	 * Called once per id until removeDialog runs. The info view is kept in mTrackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Closing it by OK or cancel clears
	 * mShowingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog1, int id1) {
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog2) {
								mShowingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request builds a
				// fresh one; this happens only when a task exists.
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

				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * There are three paths. Shoutcast streams fetch SevenData unless the URL failed before. Asset
	 * files read metadata through an AssetFileDescriptor under the playlist folder. Other files
	 * use MediaMetadataTask. Each successful path removes the progress dialog, fills the
	 * mTrackInfo fields and shows DIALOG_TRACK_INFO.
	 */
	private void getTrackInfo(final AudioItem audioItem) {
		if (audioItem != null) {
			if (audioItem.getTrackType().isShoutcast()) {
				if (canTry7Html(audioItem.getFile())) {
					mGettingTrackInfo = audioItem;
					SevenTask.Listener listener = new SevenTask.Listener() {
						@Override
						public void onCompleted(SevenData sevenData) {
							showShoutcastTrackInfo(audioItem, sevenData);
						}

						@Override
						public void onError(String url, int errorCode) {
							// These two error codes mark the URL, so later requests skip the fetch
							// through canTry7Html.
							switch (errorCode) {
								case SevenTask.ERROR_NO_SEVEN_HTML:
								case SevenTask.ERROR_BAD_SPEC:
									mLastBad7Html = url;
									break;
							}
						}
					};

					SevenTask sevenTask = new SevenTask(listener);
					mTrackInfoMetadataTask = sevenTask;
					sevenTask.execute(audioItem.getFile());
				} else {
					// A URL that failed before goes straight to basic info with the empty
					// SevenData.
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
					AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
					mTrackInfoMetadataTask = task;
					try {
						String file = audioItem.getFile();
						String folder = mPlaylist.getFolder();
						// Folder "a" and file "b.mp3" open "a/b.mp3"; a null or empty folder opens
						// the file name alone.
						String path = (folder != null && ! "".equals(folder)) ? folder + "/" + file : file ;

						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
						task.execute(assetFileDescriptor);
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
				} else {
					MediaMetadataTask task = new MediaMetadataTask(listener);
					mTrackInfoMetadataTask = task;
					task.execute(audioItem.getFile());
				}
			}
		} else {
			// A null item removes the progress dialog and shows a toast, posted through the
			// handler.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio44598.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
					"Error (AudioItem null)", null);
		}
	}

	/**
	 * Clears the pending state at once, then does the dialog work through mHandler. The analytics
	 * label reads canTry7Html after any error marking, so a URL that just failed reports as
	 * invalid.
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
					AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info",
							canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
				}
			});
		}
	}

	/**
	 * Non-empty data adds the song title after two line breaks and builds a status block with one
	 * line per figure. Null, or the object returned by SevenData.emptyItem() (compared by
	 * reference), leaves just the title.
	 */
	private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
		if (sevenData != null && sevenData != SevenData.emptyItem()) {
			String endlSeparator = System.getProperty("line.separator");
			mTrackInfoTitle = sevenData.getSongTitle().length() > 0
					? audioItem.getTitle() + endlSeparator + endlSeparator + sevenData.getSongTitle() : audioItem.getTitle();

			// A non-zero stream status counts as online.
			mTrackInfoShoutcast = getString(sevenData.getStreamStatus() != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + endlSeparator +
					getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + endlSeparator +
					getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + endlSeparator +
					getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + endlSeparator +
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
     * Podcast mode opens this activity for the tapped track after an interstitial ad; other modes
     * play the row directly. Negative positions are ignored.
     */
    @Override
    public void itemClicked(int position) {
    	if (position >= 0) {
			if (isInPodcastMode()) {
				Intent intent = new Intent(this, Audio44598.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", position);

				Audio44598_PlaylistManager.setPlaylist(mPlaylist);

				//launches the activity after the interstitial ad
				AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
			} else {
				playTrack(position);

				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
						"activity_name", getActivityTitleForAnalytics(),
						"action", "Play");

				AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
						"Audio44598", null);
			}
    	}
    }

    /**
     * Selects the track in mPlaylist, gives the playlist to the service and sends PLAY with the
     * index. Podcast items also resume from their saved seek. If not bound, it binds with the play
     * intent and onServiceConnected refreshes the controls; if bound, it refreshes them now.
     */
    private void playTrack(int position) {
    	if (mPlaylist != null) {
    		mPlaylist.setCurrentTrack(position);
    	}

    	// The item comes from the adapter for the current mode. With no adapter yet, nothing is
    	// sent to the service.
    	AudioItem audioItem = isInPodcastMode()
				?  mRecyclerView.getAdapter() == null ? null : (AudioItem) ((PodcastAdapter) mRecyclerView.getAdapter()).getItem(position)
				: mRecyclerView.getAdapter() == null ? null : (AudioItem) ((AudioAdapter) mRecyclerView.getAdapter()).getItem(position);

    	if (audioItem != null && mService != null) {
			mService.setPlaylist(mPlaylist);    			
			mService.setPlayerType(mPlayerType);
			mService.setUseAudioCache(isInPodcastMode());

			Intent intent = new Intent(mService.getPlayAction(), 
					null, this, mService.getClass());
			intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

			if (isInPodcastMode() && mAudioCacheService != null) {
				int seek = mAudioCacheService.getSeek(audioItem.getFile());
				// A seek of 0 is sent too, so only negative values leave the start position to the
				// service.
				if (seek >= 0) {
					intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
				}
			}

			startService(intent);
			// Clearing mTitle makes attachSeekBar take the new now-playing text.
			mTitle = null;

			if (mBound == false) {
	            mBinding = true;
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				attachSeekBar();
			}
		}
    }

	/**
	 * Media buttons. Play restarts the playlist's current track, or index 0 when there is no
	 * playlist. Prev and next go through the service when it plays this playlist; otherwise they
	 * only move the selection in mPlaylist and redraw. Shuffle toggles and repeat cycles.
	 */
	@Override
	public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		Intent intent;
    		
    		if (id == R.id.play) {
				if (mService != null) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);

    				intent = new Intent(mService.getPlayAction(), 
			    			null, this, mService.getClass());

	    			intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
	    			intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

					startService(intent);

					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
							"activity_name", getActivityTitleForAnalytics(),
							"action", "Play");

					AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
							"Audio44598", null);
	    		}
    		} else if (id == R.id.pause) {
    			if (mService != null) {
    				intent = new Intent(mService.getPauseAction(), 
			    			null, this, mService.getClass());
    				startService(intent);
    			}
    		} else if (id == R.id.stop) {
    			if (mService != null) {
    				intent = new Intent(mService.getStopAction(), 
			    			null, this, mService.getClass());
    				startService(intent);
    			}
    		} else if (id == R.id.prev) {
				if (isSamePlaylist()) {
					intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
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
					intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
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
	 * Stores the request, then offers the system write-settings screen for this package. Any
	 * answer but OK drops the request.
	 */
	private void askToModifySystemSettings(int type, int position) {
		mPermissionRequestType = type;
		mPermissionRequestPosition = position;

		showMessageOKCancel(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:org.velreria.app08"));
								startActivityForResult(i, SYSTEM_SETTINGS_WRITE_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								mPermissionRequestType = -1;
								mPermissionRequestPosition = -1;
								break;
							default:
								//we only care about positive
								mPermissionRequestType = -1;
								mPermissionRequestPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						mPermissionRequestType = -1;
						mPermissionRequestPosition = -1;
					}
				});
	}

	/**
	 * If the permission is already granted, the ringtone is set at once and the request cleared.
	 * Otherwise the user is asked, with an explanation first when the system says one is due. The
	 * result comes to onRequestPermissionsResult, with the type as the request code.
	 */
	private void requestWriteExternalStoragePermission(int type, int position) {
    	mPermissionRequestType = type;
		mPermissionRequestPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMessageOKCancel(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio44598.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPermissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										mPermissionRequestType = -1;
										mPermissionRequestPosition = -1;
										break;
									default:
										//we only care about positive
										mPermissionRequestType = -1;
										mPermissionRequestPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								mPermissionRequestType = -1;
								mPermissionRequestPosition = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		switch (type) {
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
	 * OK and Cancel share one listener, which tells them apart by the which argument.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a new grant continues the pending request through
		// the storage permission step; otherwise the request is dropped.
		if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
			if (canModifySystemSettings()) {
				if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
					requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
				}

			} else {
				mPermissionRequestType = -1;
				mPermissionRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes double as ringtone types. The pending request is cleared afterwards whatever
	 * the outcome, including for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		mPermissionRequestType = -1;
		mPermissionRequestPosition = -1;
	}

	/**
	 * Podcast mode names this class explicitly; other modes use the runtime class.
	 */
	private String getActivityClassNameForPlaylist() {
    	return isInPodcastMode() ? Audio44598.class.getName() : getClass().getName();
	}

	/**
	 * Checks for writable storage, a valid row and a track that is not a live Shoutcast stream.
	 * Ringtones also need a phone, while notification and alarm sounds do not. SetRingtoneService
	 * does the work with the item, folder and type.
	 */
	private void setAsRingtone(int position, int type) {
    	if (isExternalStorageWriteable()) {
			AudioItem selectedItem;
			if (mPlaylist != null) {
				selectedItem = mPlaylist.isValidTrack(position) ? mPlaylist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.getTrackType().isShoutcast()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
						serviceIntent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);

						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws, so callers must pass one of
	 * these three RingtoneManager types.
	 */
	private String getRingtoneTypeAsString(int ringtoneType) {
		int resId;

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
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it. The
	 * null check on the field keeps it from being registered twice.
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
	 * Registered in onStart and removed in onStop, so service broadcasts update the UI only while
	 * the screen is started.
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
	 * Podcast mode only. It redraws on status changes, shows toasts for deleted tracks of this
	 * playlist and for errors, and refreshes the cache after the map file loads.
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
				} else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
						mPlaylist.findByFile(fromUri);
					}
				} else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && mPlaylist != null && mPlaylist.findByFile(fromUri) != -1) {
						Toast.makeText(Audio44598.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
					// Either cache file name counts, since the old file is merged into the current
					// one.
					if (filename != null && (filename.equals(CACHE_FILENAME)
							|| filename.equals(OLD_CACHE_FILENAME))) {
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
						Toast.makeText(Audio44598.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED sets the
	 * buttons, blinking and counters and then redraws the list. Position, now-playing text and
	 * error broadcasts update the status area.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isSamePlaylist()) {
				return;
			}

			if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("org.velreria.app08.extra.STATE");
				intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is null or not a State name.
				switch (AudioService.State.valueOf(stateText)) {
					case Preparing:
						if (mService != null) {
							setStatusText(mService.getNowPlayingText());
						}

						// Preparing already shows the pause button and resets the counter to 0:00.
						updatePlayPauseMediaButtons(true);
						stopTimeBlink();

						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}

						setTimeCurrent(INITIAL_COUNTER_STRING);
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
						// Pausing shows play and starts the blinking counter, which Preparing,
						// Playing and Stopped all stop again.
						startTimeBlink();
						break;
					case Stopped:
						stopSeekBar();
						updatePlayPauseMediaButtons(false);
						stopTimeBlink();

						// On stop the status is cleared, unless it already shows the no-track
						// string.
						if (mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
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
					// A missing extra reads as position 0.
					int position  = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setTimeCurrent(Audio44598.formatCounterString(position));
				} else if (isInRadioMode()) {
					int position  = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
					setTimeCurrent(Audio44598.formatCounterString(position));
				}
			} else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if (isInAudioMode()) {
					String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// Text arriving while stopped is blanked, unless the status already shows
						// the no-track string.
						if (mService != null && (mService.getState() == AudioService.State.Stopped)
								&& mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setStatusText(nowPlayingText);
				}
			} else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");

				// Errors replace the status text; a null message leaves the status unchanged.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's result and error broadcasts, using the same register-once
	 * guard as the other receivers.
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

	private void registerPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("org.velreria.app08.Audio44598.PlaylistManager.broadcast.ERROR");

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
	 * Makes a freshly loaded playlist agree with the service. It compares with mPlaylist, which
	 * callers set to the same object first. With the same ids, the current track is carried over
	 * from the service's index if it still matches the playing item, else found by item, then by
	 * file. A different playlist returns without handing it over.
	 */
	private void synchronizeWithService(Playlist playlist) {
		if (mService != null && playlist != null) {
			//set up player state
			Playlist servicePlaylist = mService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logOutGuts(playlist, servicePlaylist);

				// Playlists equal apart from player state need no track matching; they only get
				// the service's state below.
				if (! servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
					if (servicePlaylist.hasSameIds(playlist)) {
						//set track to new playlist
						int currentTrack = servicePlaylist.getCurrentTrack();
						if (currentTrack == -1 || (AudioItem.haveSameFile(
								servicePlaylist.getItem(currentTrack), mService.getCurrentItem()) == false)) {
							AudioItem currentItem = mService.getCurrentItem();
							currentTrack = currentItem != null
									? playlist.find(currentItem) : -1;

							if (currentTrack == -1 && currentItem != null) {
								currentTrack = playlist.findByFile(currentItem.getFile());
							}
						}

						if (playlist.isValidTrack(currentTrack)) {
							playlist.setCurrentTrack(currentTrack);
						}
					} else {
						return;
					}
				}

				// With no service playlist this step is skipped and the playlist is handed over as
				// loaded.
				playlist.setPlayerState(mService.getState());
			}

			mService.setPlaylist(playlist);
			mService.setPlayerType(mPlayerType);
		}
	}

	/**
	 * In music mode the mode goes to both playlists. Shuffling reshuffles mPlaylist and makes the
	 * service copy that order, shuffling on its own only if the copy fails or mPlaylist is
	 * missing, so list and player share one order. Then the indicator, preferences and toast
	 * follow.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusText) {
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
					if (mPlaylist == null ? true : (servicePlaylist.copySequence(mPlaylist) == false)) {
						servicePlaylist.shuffleSequence();
					}
				}
			}

			setShuffleIndicator(playlistMode);
			savePlaylistModeToPrefs(playlistMode);

			if (statusText != null && statusText.length() > 0) {
				statusToast(statusText);
			}
		} else if (isInRadioMode()) {
			if (mPlaylist != null) {
				mPlaylist.setPlaylistMode(playlistMode);
			}

			Playlist servicePlaylist = mService != null ? mService.getPlaylist() : null;
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(playlistMode);
			}

			savePlaylistModeToPrefs(playlistMode);

			if (statusText != null && statusText.length() > 0) {
				statusToast(statusText);
			}
		}
	}

	/**
	 * Shuffle on uses the main tint; off resets the icon and uses the disabled tint.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SHUFFLE:
					button.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
 					break;
				}
			}
		}
	}

	/**
	 * Single and all repeat use the main tint with their own icons; off uses the plain repeat icon
	 * with the disabled tint.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The new mode goes to the service and the playlist, then to the indicator and preferences, so
	 * the next getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (mService != null) {
			mService.setRepeatMode(repeatMode);
		}

		if (mPlaylist != null) {
			mPlaylist.setRepeatMode(repeatMode);
		}

		setRepeatIndicator(repeatMode);
		saveRepeatModeToPrefs(repeatMode);

		if (statusText != null && statusText.length() > 0) {
			statusToast(statusText);
		}
	}

	/**
	 * Radio and podcast never repeat. Otherwise the preferences decide, defaulting to OFF. The
	 * playlist and service fallbacks run only when the preference read returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		if (isInRadioMode() || isInPodcastMode()) {
			repeatMode = Playlist.RepeatMode.OFF;
		} else {
			repeatMode = getRepeatModeFromPrefs();
			if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else {
                    if (mService != null) {
                        repeatMode = mService.getRepeatMode();
                    } else {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                }
			}
		}

		return repeatMode;
	}

	/**
	 * Outside music mode the mode is SEQUENTIAL. In music mode the preferences decide, defaulting
	 * to SEQUENTIAL, with the same playlist-then-service fallback on null.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode PlaylListMode = Playlist.PlaylistMode.SEQUENTIAL;
		if (isInMusicMode()) {
			PlaylListMode = getPlaylistModeFromPrefs();
		} else {
			PlaylListMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		if (PlaylListMode == null) {
			if (mPlaylist != null) {
				PlaylListMode = mPlaylist.getPlaylistMode();
			} else {
				if (mService != null) {
					PlaylListMode = mService.getPlaylistMode();
				} else {
					PlaylListMode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return PlaylListMode;
	}

	/**
	 * Mode preferences file, separate from the activity-private file that holds the list position.
	 */
	private SharedPreferences getPreferences() {
		SharedPreferences prefs = getSharedPreferences(isInAudioMode()
				? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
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

	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			// A missing key reads as OFF; a stored name that is not an enum constant makes valueOf
			// throw.
			String repeatModeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		} else {
			repeatMode = null;
		}

		return repeatMode;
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

	private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
		Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; a stored name that is not an enum constant makes
			// valueOf throw.
			String playlistModeString = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
		} else {
			playlistMode = null;
		}

		return playlistMode;
	}

	/**
	 * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast text.
	 */
	private void cycleRepeatMode() {
		Playlist.RepeatMode repeatMode = getRepeatMode();

		String statusText = "";
		switch (repeatMode) {
			case ALL_TRACKS:
				//actually turn off
				repeatMode = Playlist.RepeatMode.OFF;
				statusText = getString(R.string.repeat_is_off);
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				statusText = getString(R.string.repeating_all_songs);
				break;

			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				statusText = getString(R.string.repeating_current_song);
				break;

			default:
				return;
		}

		setRepeatMode(repeatMode, statusText);
	}

	/**
	 * Reuses one Toast, so quick taps replace the message instead of queuing several toasts.
	 */
	private void statusToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (mToast != null) {
				mToast.setText(statusText);
				mToast.show();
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
	 * LOADED and EXPANDED replace mPlaylist with the manager's playlist, reapply the stored modes,
	 * sync it with the service and rebuild the list and indicators. A failed load starts expansion
	 * from the resources. EXPANDED and expansion errors end the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before mPlaylist is replaced, so it compares the service with the
				// previous playlist. It is also true when the service has no playlist.
				boolean bAutoplaying = mService != null &&
						(mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				Playlist playlist = Audio44598_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setPlaylistMode(playlistMode);

					synchronizeWithService(mPlaylist);
					initializeList();
					initializeIndicators();

					// The loaded playlist, now carrying current modes and service state, is
					// written back through the manager.
					savePlaylist();

					if (bAutoplaying) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}

					if (isInMusicMode()) {
						attachSeekBar();
					}

					if (isInRadioMode()) {
						attachCurrentTime();
					}

					// A service paused on this playlist gets the blinking counter once the
					// controls are reattached.
					if (mService != null && isSamePlaylist()) {
						if (mService.getState() == AudioService.State.Paused) {
							startTimeBlink();
						}
					}

					//force menu because it isn't initialized on every resume
					if (isInPodcastMode()) {
						Audio44598.this.supportInvalidateOptionsMenu();
					}
				}
			} else if ("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandRemotePlaylistItems();
			} else if ("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean bAutoplaying = mService != null &&
						(mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				Playlist playlist = Audio44598_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.setRepeatMode(repeatMode);
					mPlaylist.setPlaylistMode(playlistMode);

					synchronizeWithService(mPlaylist);
					initializeList();
					initializeIndicators();

					if (bAutoplaying) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}

					//force menu because it isn't initialized on every resume
					if (isInPodcastMode()) {
						Audio44598.this.supportInvalidateOptionsMenu();
					}
				}

				// The progress stops even if the manager returned no playlist.
				stopProgress();
			} else if ("org.velreria.app08.Audio44598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("org.velreria.app08.Audio44598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status string that is not a PlaylistManagerStatus
					// constant.
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
					switch (playlistManagerStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
